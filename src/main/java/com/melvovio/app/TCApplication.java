/*
 * Runs once per process before any activity. The database is opened first because App.load reads
 * the app row from it. A NetworkChangeReceiver is then registered for connectivity changes for the
 * life of the process.
 */
package com.melvovio.app;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.LocalizationRequest;

/**
 * The application: opens the database and listens for network changes.
 */
public class TCApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		DB.openDataBase(this);
		App.load(this);
		registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Loads the texts of the language that the user chose. */
	public static void updatelanguage(final Activity act, final String eventid) {
		// LocalizationRequest.update runs off the main thread, and the caller gets no notice when
		// it finishes.
		new Thread() {
			public void run() {
				LocalizationRequest.update(act, eventid);
			}
		}.start();
	}
}
