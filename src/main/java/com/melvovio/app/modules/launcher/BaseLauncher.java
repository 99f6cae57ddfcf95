/*
 * onCreate first decides what the launcher shows and whether the stored data is usable. It then
 * either loads the data from the server on a background thread, or opens the linked module or the
 * device settings. After loading, restart finishes the activity and starts a new one with the same
 * eventid and link, so onCreate runs again on the stored data. onActivityResult turns result 415
 * into a restart and 245 into a logout.
 */
package com.melvovio.app.modules.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.melvovio.app.modules.settings.DeviceSettingsFragment;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppParser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.PathHelper;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.localization.LocalizationRequest;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.linaro20165914.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: loads the app's data from the server when it has none for what it
 * shows, and hosts the launcher fragment and the ads. type and typeid name the launchers it
 * shows: those of one event ("eventid") or, for an app of type 3, the app's events ("appid").
 */
public class BaseLauncher extends AppCompatActivity {
	/**
	 * Either "eventid" or "appid". It also chooses the table read for the title, events or app.
	 */
	protected String type;
	protected String typeid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);

		String eventid = getIntent().getStringExtra("eventid");
		// Without an eventid, only an app whose typeid is "3" and that holds more than one event
		// shows the app level. Otherwise the first stored event is opened directly.
		if (eventid == null && App.typeid.equals("3") && DB.getSize("events") > 1) {
			type = "appid";
			typeid = App.id;
		} else {
			type = "eventid";
			typeid = eventid != null ? eventid : DB.getFirstObject("events").get("id");
			// Records the chosen event in Event, which Login reads for its eventid parameter.
			Event.getInstance().setId(typeid);
		}
		setTitle(DB.getFirstObject(type.equals("eventid") ? "events" : "app", "id", String.valueOf(typeid)).get("name", getString(R.string.app_name)));

		// Loads when no event is stored, or when a stored event has no timestamp, which
		// parseGetEvent sets only on events it stored from a full reply.
		if (DB.getSize("events") == 0 || DB.getSize("events", "timestamp", null) > 0) {
			load();
		} else if (savedInstanceState == null) {
			String link = getIntent().getStringExtra("linktomodule");
			Navigation.NavigationObject navObj = link == null ? null : PathHelper.getNavigationObject(this, link);
			if (navObj != null) {
				Navigation.open(this, navObj.intent, navObj.clazz, navObj.title);
			} else if (type.equals("eventid")) {
				DeviceSettingsFragment.openSettings(this, typeid);
			}
		}
	}

	/** Posts getEvent and the texts, then starts again on what was stored, with this launcher's link. */
	private void load() {
		// A launcher at app level posts an empty eventid.
		final String eventid = type.equals("eventid") ? typeid : "";
		new Thread() {
			public void run() {
				// Seconds since the epoch, cast to int.
				String curtime = String.valueOf((int) (System.currentTimeMillis() / 1000));
				List<NameValuePair> postparams = new ArrayList<NameValuePair>();
				postparams.add(new BasicNameValuePair("appid", App.id));
				postparams.add(new BasicNameValuePair("eventid", eventid));
				postparams.add(new BasicNameValuePair("bundleid", getPackageName()));
				postparams.add(new BasicNameValuePair("lang", User.getLanguage(BaseLauncher.this, eventid)));
				postparams.add(new BasicNameValuePair("currenttimestamp", curtime));
				postparams.add(new BasicNameValuePair("timestamp", DB.getFirstObject("events", "id", eventid).get("timestamp")));
				new AppParser(BaseLauncher.this).parseGetEvent(Internet.requestInputstream("getEvent", postparams, BaseLauncher.this, true), eventid);
				LocalizationRequest.update(BaseLauncher.this, eventid);
				runOnUiThread(new Runnable() {
					public void run() {
						// The onCreate test inverted: it restarts only on complete data. A failed
						// load therefore shows a toast instead of restarting into another load.
						if (DB.getSize("events") > 0 && DB.getSize("events", "timestamp", null) == 0) {
							restart(getIntent());
						} else {
							Toast.makeText(BaseLauncher.this, Localization.getStringByName(BaseLauncher.this, "general_alert_message_no_internet", R.string.no_internet), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}.start();
	}

	/** The ad strip: ads are not part of this app, so it stays empty. */
	public Fragment getAdFragment() {
		return new Fragment();
	}

	/** Starts this launcher again, on the event and opening the module that the data names. */
	public void restart(Intent data) {
		Intent intent = new Intent(this, getClass());
		// An eventid from the result wins over this launcher's own. With neither, the new launcher
		// chooses as onCreate does.
		if (data != null && data.hasExtra("eventid")) {
			intent.putExtra("eventid", data.getStringExtra("eventid"));
		} else if (getIntent().hasExtra("eventid")) {
			intent.putExtra("eventid", getIntent().getStringExtra("eventid"));
		}
		if (data != null && data.hasExtra("linktomodule")) {
			intent.putExtra("linktomodule", data.getStringExtra("linktomodule"));
		}
		finish();
		startActivity(intent);
	}

	/** Logs the user out and starts again logged out. */
	public void logout() {
		UserModule.logout(this);
		// restart(null) keeps this launcher's eventid but drops any module link.
		DB.logout();
		restart(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Upper 16 bits set mark a request that a fragment started; super routes those results
		// back to that fragment.
		if ((requestCode & 0xffff0000) != 0) {
			super.onActivityResult(requestCode, resultCode, data);
		} else if (resultCode == 415 && (getCallingActivity() == null || data != null)) {
			restart(data);
		} else if (resultCode == 245) {
			logout();
		} else {
			Navigation.forwardResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}
