/*
 * Keeps the user's language, distance unit and a per-installation id in the private "user"
 * preferences, falling back to database rows or the locale where nothing was chosen.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.utils.database.DB;

import java.util.Locale;
import java.util.UUID;

/**
 * The user's preferences on this device, kept in one preferences file.
 */
public class User {
	private static final String PREFS = "user";
	private static final String LANGUAGE = "language";
	private static final String DISTANCE_UNIT = "distanceunit";
	private static final String DEVICE_ID = "deviceid";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * The chosen language, else the event's first language, else the app's first language,
	 * else "en".
	 */
	public static String getLanguage(Context context, String eventid) {
		// An empty stored value counts as not chosen, the same as a missing one.
		String lang = prefs(context).getString(LANGUAGE, "");
		if (lang.length() > 0) {
			return lang;
		}
		// getFirstObject gives an empty row when nothing matches, so get returns "" and the next
		// fallback is tried; a null eventid matches rows whose eventid IS NULL.
		lang = DB.getFirstObject("eventlanguages", "eventid", eventid).get("language");
		if (lang.length() == 0) {
			lang = DB.getFirstObject("languages").get("language");
		}
		return lang.length() > 0 ? lang : "en";
	}

	public static void setPref(Context context, String key, String value) {
		// apply writes to disk in the background; the in-memory value is readable at once.
		prefs(context).edit().putString(key, value).apply();
	}

	/** The chosen unit, else the one of the device's locale. */
	public static DistanceUnit getDistanceUnit(Context context) {
		String type = prefs(context).getString(DISTANCE_UNIT, "");
		if (type.length() > 0) {
			return new DistanceUnit(type);
		}
		// Used only while no unit was stored, so a later locale change is followed until the user
		// picks one.
		return DistanceUnit.getByLocale(Locale.getDefault());
	}

	public static void setDistanceUnit(Context context, String type) {
		setPref(context, DISTANCE_UNIT, type);
	}

	/** An id made once for this installation. */
	public static String getDeviceId(Activity act) {
		SharedPreferences pref = prefs(act);
		String id = pref.getString(DEVICE_ID, "");
		if (id.length() == 0) {
			// A random UUID; clearing the app's data loses it and the next call makes a new one.
			id = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is on disk before it is returned.
			pref.edit().putString(DEVICE_ID, id).commit();
		}
		return id;
	}
}
