/*
 * Holds the data for one cell of the launcher grid as values set once in the constructor; getText
 * returns the title.
 */
package com.melvovio.app.utils;

/**
 * One module cell of the launcher grid: its launcher id, title, icon and badge count.
 */
public class TCLauncherItem {
	private String id;
	private String title;
	private String iconurl;
	private int noticount;

	public TCLauncherItem(String id, String title, String iconurl, int noticount) {
		this.id = id;
		this.title = title;
		this.iconurl = iconurl;
		this.noticount = noticount;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return title;
	}

	public String getIconurl() {
		return iconurl;
	}

	public int getNoticount() {
		return noticount;
	}
}
