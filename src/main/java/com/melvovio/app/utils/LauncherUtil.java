/*
 * Maps a launcher row to the screen of its module type and opens it. getScreen picks the fragment
 * class from moduletypeid, getIntent packs the launcher's ids and title as extras, and open joins
 * both through Navigation. A launcher whose type has no screen is ignored instead of opened.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;

import com.melvovio.app.modules.checkin.CheckinDetailFragment;
import com.melvovio.app.modules.profile.ProfileFragment;
import com.melvovio.app.utils.database.DB;

/**
 * Opens the screen of a launcher's module.
 */
public class LauncherUtil {

	/** The screen of the launcher's module type, or null when this app has none for it. */
	public static Class<?> getScreen(TCObject launcher) {
		switch (launcher.get("moduletypeid")) {
			case ModuleUtil.LAUNCHER_CHECKIN:
				return CheckinDetailFragment.class;
			case ModuleUtil.LAUNCHER_MY_PROFILE:
				return ProfileFragment.class;
			case ModuleUtil.LAUNCHER_ATTENDEES:
			// Attendee and registrant launchers share the same list screen.
			case ModuleUtil.LAUNCHER_REGISTRANTS:
				return Navigation.REGISTRANTS;
			case ModuleUtil.LAUNCHER_TRAVEL:
				return Navigation.TRAVEL_DETAILS;
			case ModuleUtil.LAUNCHER_SETTINGS:
				return Navigation.SETTINGS;
			default:
				return null;
		}
	}

	/**
	 * Lets callers skip launchers that open would silently ignore.
	 */
	public static boolean hasFragment(TCObject launcher) {
		return getScreen(launcher) != null;
	}

	public static void open(Activity act, String launcherId) {
		TCObject launcher = DB.getFirstObject("launchers", "id", launcherId);
		Class<?> screen = getScreen(launcher);
		if (screen != null) {
			Navigation.open(act, getIntent(launcher), screen, launcher.get("title"));
		}
	}

	/** The arguments that the module's screen reads. */
	public static Intent getIntent(TCObject launcher) {
		Intent intent = new Intent();
		intent.putExtra("launcherid", launcher.get("id"));
		intent.putExtra("eventid", launcher.get("eventid"));
		intent.putExtra("title", launcher.get("title"));
		// The parent is always the launcher's event, so eventid is sent twice, the second time as
		// parentid.
		intent.putExtra("parenttype", "event");
		intent.putExtra("parentid", launcher.get("eventid"));
		return intent;
	}
}
