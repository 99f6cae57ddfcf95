/*
 * Gives list screens the same lifecycle as BaseFragment: a loading dialog from
 * NetworkChangeReceiver.setup once the activity exists, and the offline and online listeners
 * registered in onResume and removed in onPause. The fields are separate copies, since this class
 * extends ListFragment rather than BaseFragment, so a change to one class must be repeated in the
 * other.
 */
package com.melvovio.app;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;

import com.melvovio.app.receiver.NetworkChangeReceiver;

/**
 * BaseFragment for list screens.
 */
public class BaseListFragment extends ListFragment {
	protected View v;
	protected boolean retained;
	protected ProgressDialog loading;
	protected BroadcastReceiver networkChangedOfflineListener;
	protected BroadcastReceiver networkChangedOnlineListener;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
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
