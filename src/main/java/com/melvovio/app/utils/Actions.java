/*
 * Builds an implicit intent for a mail address, a phone number or a place and encodes the value
 * into its URI. It starts the intent through the activity or, for a call, through an attached
 * fragment. A missing activity or a missing app is swallowed, and the exception is printed.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Hands an address, a phone number or a place to the apps of the device.
 */
public class Actions {

	public static void doMail(Activity act, String address) {
		// Uri.encode escapes characters such as spaces or "+", so the value stays one part of the
		// URI.
		start(act, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(address))));
	}

	/**
	 * Opens the dialer with the number filled in; the user places the call, so no permission is
	 * needed. The fragment starts it when attached.
	 */
	public static void doCall(Activity act, String number, Fragment fragment) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number)));
		if (fragment != null && fragment.isAdded()) {
			try {
				fragment.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			start(act, intent);
		}
	}

	public static void doNavigate(Activity act, String address) {
		// A geo URI at 0,0 with a q query asks a map app to search for the address rather than
		// show a point.
		start(act, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
	}

	/** A device without a matching app leaves the tap without effect. */
	private static void start(Activity act, Intent intent) {
		if (act == null)
			return;
		try {
			act.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
