/*
 * onReceive connects the system connectivity broadcast to the app's screens. It checks the
 * network, re-sends the state as a local OFFLINE or ONLINE broadcast, and when online starts the
 * check-in sync. The base fragments call the static helpers: setup in onActivityCreated, register
 * in onResume and unregister in onPause, each time with the same two listeners so each unregister
 * matches a register.
 */
package com.melvovio.app.receiver;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.util.CheckinRequest;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.linaro20165914.R;

/**
 * Listens for connectivity changes: tells the screens that the app went offline or online, and
 * once online sends what is not synced yet.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
	public static final String OFFLINE = "com.melvovio.app.OFFLINE";
	public static final String ONLINE = "com.melvovio.app.ONLINE";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The state is read again from ConnectivityManager rather than taken from the intent's
		// extras.
		boolean online = Check.isConnectedToInternet(context);
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(online ? ONLINE : OFFLINE));
		if (online) {
			CheckinRequest.sync(context);
		}
	}

	/** True when every check-in has reached the server. */
	public static boolean isQueueClear(Context context) {
		// Counts the check-in rows whose synced column is "0".
		return DB.getSize("checkins", "synced", "0") == 0;
	}

	/** The screen's loading dialog, and its up button unless the arguments turn it off. */
	public static ProgressDialog setup(Fragment fragment, Bundle arguments) {
		// Skips the up button when the host is not an AppCompatActivity or has no action bar.
		// Missing arguments, or arguments without the key, show the button.
		if (fragment.getActivity() instanceof AppCompatActivity && ((AppCompatActivity) fragment.getActivity()).getSupportActionBar() != null) {
			((AppCompatActivity) fragment.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(arguments == null || arguments.getBoolean(BaseFragment.KEY_SHOW_HOME_AS_UP, true));
		}
		ProgressDialog loading = new ProgressDialog(fragment.getActivity());
		loading.setMessage(Localization.getStringByName(fragment.getActivity(), "general_alert_message_loading", R.string.loading));
		// Not cancelable, so back does not dismiss it; the screen must dismiss it itself.
		loading.setCancelable(false);
		return loading;
	}

	/** Registers a screen's listeners, telling the offline one at once when there is no network. */
	public static void register(Context context, BroadcastReceiver offline, BroadcastReceiver online) {
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
		if (offline != null) {
			manager.registerReceiver(offline, new IntentFilter(OFFLINE));
			// A local broadcast comes only on a change, so a screen resumed while already offline
			// would otherwise never hear of it. The online listener gets no such call.
			if (!Check.isConnectedToInternet(context)) {
				offline.onReceive(context, new Intent(OFFLINE));
			}
		}
		if (online != null) {
			manager.registerReceiver(online, new IntentFilter(ONLINE));
		}
	}

	/**
	 * Must be given the same listener objects that were passed to register.
	 */
	public static void unregister(Context context, BroadcastReceiver offline, BroadcastReceiver online) {
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
		if (offline != null) {
			manager.unregisterReceiver(offline);
		}
		if (online != null) {
			manager.unregisterReceiver(online);
		}
	}
}
