/*
 * Static yes-or-no checks with no shared state, each answering from one source: the system network
 * service, the event's modules, a view reference or the package's manifest.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;


/**
 * Checks on the device, the data and the manifest.
 */
public class Check {

	public static boolean isConnectedToInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that is still connecting, counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * The launcher shows its own Settings item unless the event has a my-profile module (type
	 * "90"), which holds the settings itself.
	 */
	public static boolean showSettingsOnLauncher(String typeid) {
		return !ModuleUtil.hasModule(ModuleUtil.LAUNCHER_MY_PROFILE, typeid);
	}

	/**
	 * True when the fragment's view still has to be inflated.
	 */
	public static boolean inflateView(View v) {
		return v == null;
	}

	/**
	 * Whether the manifest asks for the permission. A short name matches the full one, so
	 * "CAMERA" matches "android.permission.CAMERA".
	 */
	public static boolean hasPermissionInManifest(Context context, String permission) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions == null)
				return false;
			for (String p : info.requestedPermissions) {
				// The dot before the short name stops a partial match, so "CAMERA" does not match
				// a name ending in "XCAMERA".
				if (p.equals(permission) || p.endsWith("." + permission))
					return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package name falls through to false.
			e.printStackTrace();
		}
		return false;
	}
}
