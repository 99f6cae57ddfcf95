/*
 * Acts as the generic host for a module screen: onCreate instantiates the fragment class named in
 * the intent's extras, passes those same extras as its arguments and titles the activity from
 * them. The up button always shows and just finishes. Results of requests the activity started
 * itself are handed on to Navigation or to the fragments rather than handled here.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.melvovio.app.utils.Navigation;
import com.melvovio.linaro20165914.R;

/**
 * Hosts the fragment that Navigation.open names, with the intent's extras as its arguments.
 */
public class ScreenActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);
		setTitle(getIntent().getStringExtra(Navigation.KEY_TITLE));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Only on a fresh start; after re-creation the fragment manager restores the fragment
		// itself, and replacing it again would lose its state.
		if (savedInstanceState == null) {
			Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra(Navigation.KEY_FRAGMENT), getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(R.id.contentbox1, fragment).commit();
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Requests made by a fragment itself carry its index in the upper bits and reach it
		// through super.
		if ((requestCode & 0xffff0000) != 0) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Navigation.forwardResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if ((requestCode & 0xffff0000) != 0) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			// A permission result with a plain request code goes to every fragment, so each one
			// must check the code itself.
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}
}
