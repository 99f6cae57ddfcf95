/*
 * Answers whether a module type exists among the launchers, either overall or for one event, and
 * finds the id of an event's launcher of a given type. The constants are the moduletypeid values
 * that are matched.
 */
package com.melvovio.app.utils;

import com.melvovio.app.utils.database.DB;

import java.util.List;

/**
 * The module types of the launchers table.
 */
public class ModuleUtil {
	public static final String LAUNCHER_CHECKIN = "1";
	public static final String LAUNCHER_ATTENDEES = "2";
	public static final String LAUNCHER_TRAVEL = "3";
	public static final String LAUNCHER_SETTINGS = "5";
	public static final String LAUNCHER_REGISTRANTS = "91";
	public static final String LAUNCHER_MY_PROFILE = "90";

	public static boolean hasModule(String type, String eventid) {
		return getIdByModuleType(type, eventid) != null;
	}

	public static boolean hasModule(String type) {
		return DB.getSize("launchers", "moduletypeid", type) > 0;
	}

	/** The id of the event's first launcher of that module type, or null. */
	public static String getIdByModuleType(String type, String eventid) {
		// "+0" makes SQLite compare order_value as a number, so "10" ranks above "9". The highest
		// value comes first, and ties are ordered by id.
		List<TCObject> list = DB.getQueryFromDb("SELECT id FROM launchers WHERE moduletypeid = ? AND eventid = ? ORDER BY order_value +0 DESC, id", type, String.valueOf(eventid));
		return list.isEmpty() ? null : list.get(0).get("id");
	}
}
