/*
 * Launches app screens, each of which is a fragment class. open starts a ScreenActivity whose
 * intent carries the fragment's class name under KEY_FRAGMENT and the title under KEY_TITLE, next
 * to any extras the caller already added. The class constants name the fragments other code can
 * open, and NavigationObject bundles an intent, screen and title to be passed to open later.
 * finish and forwardResult let a fragment close its host and receive the results its activity got.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.melvovio.app.ScreenActivity;
import com.melvovio.app.modules.attendees.AttendeeListFragment;
import com.melvovio.app.modules.checkin.CheckinAttendeeDetail;
import com.melvovio.app.modules.checkin.CheckinRegistrantList;
import com.melvovio.app.modules.checkin.CheckinScanFragment;
import com.melvovio.app.modules.help.HelpFragment;
import com.melvovio.app.modules.help.WebFragment;
import com.melvovio.app.modules.info.TravelDetailsFragment;
import com.melvovio.app.modules.profile.EditProfileFragment;
import com.melvovio.app.modules.profile.ProfileInterestsFragment;
import com.melvovio.app.modules.profile.ProfileStatusFragment;
import com.melvovio.app.modules.registrants.RegistrantDetailFragment;
import com.melvovio.app.modules.settings.DeviceSettingsFragment;
import com.melvovio.app.modules.settings.SettingsFragment;

/**
 * Opens a screen: its fragment hosted in a ScreenActivity, with the intent's extras as the
 * fragment's arguments.
 */
public class Navigation {
	public static final Class<?> SETTINGS = SettingsFragment.class;
	public static final Class<?> SETTINGS_DEVICE = DeviceSettingsFragment.class;
	public static final Class<?> CHECKIN_SCAN = CheckinScanFragment.class;
	public static final Class<?> CHECKIN_REGISTRANTLIST = CheckinRegistrantList.class;
	public static final Class<?> CHECKIN_ATTENDEEDETAIL = CheckinAttendeeDetail.class;
	public static final Class<?> HELP_SCREEN = HelpFragment.class;
	public static final Class<?> PROFILE_EDIT = EditProfileFragment.class;
	public static final Class<?> PROFILE_INTERESTS = ProfileInterestsFragment.class;
	public static final Class<?> PROFILE_MOOD = ProfileStatusFragment.class;
	public static final Class<?> TRAVEL_DETAILS = TravelDetailsFragment.class;
	public static final Class<?> WEBVIEW = WebFragment.class;
	public static final Class<?> REGISTRANTS = AttendeeListFragment.class;
	public static final Class<?> REGISTRANT_DETAIL = RegistrantDetailFragment.class;

	/**
	 * These keys share the extras with the caller's own, so a caller extra with the same name is
	 * overwritten.
	 */
	public static final String KEY_FRAGMENT = "navigation_fragment";
	public static final String KEY_TITLE = "navigation_title";

	public static void open(Activity act, Intent intent, Class<?> screen, String title) {
		// setClass replaces any target the intent had, so any Intent can be passed in, even an
		// empty one.
		intent.setClass(act, ScreenActivity.class);
		intent.putExtra(KEY_FRAGMENT, screen.getName());
		intent.putExtra(KEY_TITLE, title);
		// Started for a result with request code 0, so the opener's onActivityResult runs when the
		// screen closes.
		act.startActivityForResult(intent, 0);
	}

	/** Closes the screen that hosts the fragment. */
	public static void finish(Fragment fragment) {
		// A detached fragment has no activity, and then nothing happens.
		if (fragment.getActivity() != null) {
			fragment.getActivity().finish();
		}
	}

	/** Hands a result that the activity asked for itself to its fragments. */
	public static void forwardResult(FragmentActivity act, int requestCode, int resultCode, Intent data) {
		// Every fragment in the manager gets the same result, so each one must check requestCode
		// itself.
		for (Fragment fragment : act.getSupportFragmentManager().getFragments()) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static class NavigationObject {
		public Intent intent;
		public Class<?> clazz;
		public String title;

		public NavigationObject(Intent intent, Class<?> clazz, String title) {
			this.intent = intent;
			this.clazz = clazz;
			this.title = title;
		}
	}
}
