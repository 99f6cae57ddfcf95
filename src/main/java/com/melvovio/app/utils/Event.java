/*
 * Holds one shared, app-wide current event id that any code reaches through getInstance(), and
 * setId stores "" in place of null.
 */
package com.melvovio.app.utils;

/**
 * The event the app currently shows.
 */
public class Event {
	private static Event instance = new Event();
	private String id = "";

	public static Event getInstance() {
		return instance;
	}

	/** The current event's id, "" when none is chosen. */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id == null ? "" : id;
	}
}
