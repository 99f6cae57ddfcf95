/*
 * Static fields that every screen reads. load sets them from the string resource and the app row.
 * TCApplication runs it at start and AppParser after each stored getEvent, so the values change
 * once new data arrives.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Color;

import com.melvovio.app.utils.database.DB;
import com.melvovio.linaro20165914.R;

/**
 * The app's settings: id from the string resource app_id, the rest from the app table.
 */
public class App {
	public static String id = "";
	public static String typeid = "";
	public static String notify = "";
	public static int notifycolor = Color.parseColor("#323232");

	/** Reads the id and the app row; call it before the first getEvent and after each load. */
	public static void load(Context context) {
		id = context.getString(R.string.app_id);
		TCObject app = DB.getFirstObject("app", "id", id);
		typeid = app.get("typeid");
		notify = app.get("notify");
		// Reset first, so a colour from an earlier load does not survive when the row no longer
		// has one or it cannot be parsed.
		notifycolor = Color.parseColor("#323232");
		try {
			if (app.has("notifycolor")) {
				String color = app.get("notifycolor");
				notifycolor = Color.parseColor(color.startsWith("#") ? color : "#" + color);
			}
		} catch (IllegalArgumentException e) {
			// keeps the default colour
		}
	}
}
