/*
 * Keeps the logged-in user's credentials and ids in the "usermodule" preferences and reads their
 * registrant row from the database by external id. A user counts as logged in exactly while a
 * userid is stored; store sets it after the server accepts a login, and logout clears every key at
 * once.
 */
package com.melvovio.app.utils.usermodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;

/**
 * The attendee that is logged in, kept in the preferences "usermodule".
 */
public class UserModule {
	public static final String PREFS = "usermodule";

	private static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static boolean isLoggedIn(Context c) {
		// Logged in exactly when a userid is stored; logout's clear makes this false.
		return getUserId(c) != null;
	}

	public static String getUserId(Context c) {
		return prefs(c).getString("userid", null);
	}

	public static String getExternalUserId(Context c) {
		return prefs(c).getString("external_id", null);
	}

	public static String getAttendeeId(Context c) {
		return prefs(c).getString("attendeeid", null);
	}

	public static TCObject getRegistrant(Context c) {
		// With no external id stored the query is "external_id IS NULL", and no match gives an
		// empty row.
		return DB.getFirstObject("registrant", "external_id", getExternalUserId(c));
	}

	public static String getPermissions(Context c) {
		// A missing value reads as "loginenabled".
		return prefs(c).getString("permissions", "loginenabled");
	}

	/** Stores the user that the server let in. */
	public static void store(Context c, String login, String password, boolean stayLoggedIn, String userid, TCObject registrant) {
		// commit writes synchronously, so isLoggedIn is true once this returns; attendeeid is null
		// when the registrant has no id or an empty one.
		prefs(c).edit().putString("login", login).putString("password", password).putBoolean("stayloggedin", stayLoggedIn)
				.putString("userid", userid).putString("external_id", registrant.get("external_id"))
				.putString("attendeeid", registrant.get("id", null)).commit();
	}

	/** True when the launcher's module asks for a login that hasn't happened. */
	public static boolean doLogin(Activity act, String launcherId) {
		// Only a loginrequired of exactly "1" asks for a login; a missing launcher gives "" and
		// none.
		return !isLoggedIn(act) && DB.getFirstObject("launchers", "id", launcherId).get("loginrequired").equals("1");
	}

	/** Opens Login; after it the launcher opens the module through its link. */
	public static void login(Activity act, Fragment fragment, String launcherId, String title) {
		Intent intent = new Intent(act, Login.class);
		intent.putExtra("homebutton", true);
		intent.putExtra("launcherid", launcherId);
		intent.putExtra("title", title);
		// Started with request code 0 on the activity, so the result comes to the activity's
		// onActivityResult.
		act.startActivityForResult(intent, 0);
	}

	public static void logout(Context c) {
		// Clears every key, saved login and password included; database rows are left to
		// DB.logout.
		prefs(c).edit().clear().commit();
	}
}
