/*
 * Each screen gets its loading dialog and up-button setting once its activity is created. Its two
 * network listeners are registered with the local broadcasts only between onResume and onPause, so
 * a paused screen gets no offline or online calls. Subclasses assign the listener fields before
 * onResume; a field left null is skipped by register and unregister.
 */
package com.melvovio.app;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.melvovio.app.receiver.NetworkChangeReceiver;

/**
 * Base of the app's screens: keeps the view across re-creation, a loading dialog, and the
 * listeners for the network broadcasts of NetworkChangeReceiver while the screen is resumed.
 */
public class BaseFragment extends Fragment {
	/** Argument: false hides the action bar's up button. */
	public static final String KEY_SHOW_HOME_AS_UP = "showHomeAsUp";

	protected View v;
	protected boolean retained;
	protected ProgressDialog loading;
	protected BroadcastReceiver networkChangedOfflineListener;
	protected BroadcastReceiver networkChangedOnlineListener;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here rather than in onCreate because setup needs the attached activity for its
		// action bar and for the dialog.
		loading = NetworkChangeReceiver.setup(this, getArguments());
	}

	@Override
	public void onResume() {
		super.onResume();
		NetworkChangeReceiver.register(getActivity(), networkChangedOfflineListener, networkChangedOnlineListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		NetworkChangeReceiver.unregister(getActivity(), networkChangedOfflineListener, networkChangedOnlineListener);
	}
}
