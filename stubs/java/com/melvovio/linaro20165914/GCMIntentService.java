/*
 * Creates one random id, keeps it in preferences, and returns it thereafter.
 */
package com.melvovio.linaro20165914;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the GCM push registration (GCM is not served): getRegid gives a plain
 * registration id, made once and kept in the preferences.
 */
public class GCMIntentService {
	private static final String PREFS = "gcm";
	private static final String REGID = "regid";

	public static String getRegid(Activity act) {
		SharedPreferences pref = act.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String regid = pref.getString(REGID, "");
		if (regid.length() == 0) {
			regid = "standin-" + UUID.randomUUID().toString();
			pref.edit().putString(REGID, regid).commit();
		}
		return regid;
	}
}
