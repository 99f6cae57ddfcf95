/*
 * Shows the settings screen for an event: version label, current language, distance unit and a
 * logout row, with the language and the unit changed through context menus opened from their rows.
 * onActivityCreated reads the arguments, then setupView fills the labels and setClicks wires this
 * fragment as the click listener; both are skipped when the view was retained. Picking another
 * language saves it, refreshes localization and leaves with result 415 through LangRunnable, while
 * picking a unit saves it and refreshes the labels. logout first warns if unsynced content is
 * queued, then either clears local data or hands the logout to the launcher activity.
 */
package com.melvovio.app.modules.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppParser;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DistanceUnit;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.localization.LocalizationRequest;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.linaro20165914.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SettingsFragment extends BaseFragment implements View.OnClickListener{
	/**
	 * Read only on first view creation; the language lookups, menus and LangRunnable all depend on
	 * it.
	 */
	private String eventid;
	private boolean fromMyProfile;
	/**
	 * Set once the user confirms the unsynced-content warning, so the re-entered logout() skips
	 * the warning; it is never reset, so later logouts from this instance skip the warning too.
	 */
	private boolean continueLogout;
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(v == null) {
			v = inflater.inflate(R.layout.layout_settings, container, false);
		} else {
			if (v.getParent() != null)
				((ViewGroup)v.getParent()).removeView(v);
			retained = true;
		}
		return v;
	}

	public void onActivityCreated(Bundle savedInstanceState){
		AdHelper.showAds(this, null);
		super.onActivityCreated(savedInstanceState);
		// A retained view already has its texts and listeners, so setup runs only on first
		// creation, and eventid keeps the value read then.
		if(!retained){
			Localization.setText(v, R.id.langtitle, "settings_action_language", R.string.language);
			Localization.setText(v, R.id.logouttxt, "settings_action_logout", R.string.logout);
			Localization.setText(v, R.id.metrictitle, "settings_action_metric");
			
			eventid = getArguments().getString("eventid");
			fromMyProfile = getArguments().getBoolean("from_my_profile");
			setupView();
			setClicks();
		}
	}
	
	public void setupView(){
		//Label settings
		TextView version = (TextView)v.findViewById(R.id.version);
		// Fills a localized format string with the package versionName; if the package lookup
		// fails, the label keeps its layout text.
		try {
			version.setText(String.format(
					Localization.getStringByName(getActivity(), "settings_label_version_android", R.string.version), 
					getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		//Lang
		TextView lang = (TextView)v.findViewById(R.id.language);
		lang.setText(getLang(User.getLanguage(getActivity(), eventid)));
		
		//My profile
		int myProfileCount = DB.getSize("launchers", "moduletypeid = '90' AND eventid", Event.getInstance().getId());
				
		//Metric
		TextView metricunit = (TextView)v.findViewById(R.id.metricunit);
		DistanceUnit distanceUnit = User.getDistanceUnit(getActivity());
		metricunit.setText(distanceUnit.getUnit(getContext()));
		
		// Logout is hidden when no user is logged in, or when the count above finds any launcher
		// with moduletypeid 90 for the current event.
		if(!UserModule.isLoggedIn(getActivity()) || myProfileCount > 0) {
			v.findViewById(R.id.logout_container).setVisibility(View.GONE);
		}
	}
	
	public void setClicks(){
		v.findViewById(R.id.lang).setOnClickListener(this);
		v.findViewById(R.id.lang).setBackgroundDrawable(UI.getBackground());
		
		v.findViewById(R.id.logout).setOnClickListener(this);
		v.findViewById(R.id.logout).setBackgroundDrawable(UI.getBackground());
		
		v.findViewById(R.id.metric).setOnClickListener(this);
		v.findViewById(R.id.metric).setBackgroundDrawable(UI.getBackground());
	}
	
	/**
	 * Turns a language code into its display name by looking up key "lang_" plus a normalised
	 * code: "zh-Hant" becomes "zh_Hant", then "zh_TW", giving "lang_zh_TW", and "en-US" gives
	 * "lang_en_US". onContextItemSelected matches these names against menu titles.
	 */
	private String getLang(String shortLang){
		String s = shortLang.replace("-", "_").replace("zh_Hans", "zh").replace("zh_Hant", "zh_TW");
		return Localization.getStringByName(getContext(), "lang_"+s);
		
	}
	
	/**
	 * Clicks from any view other than the three rows are ignored.
	 */
	public void onClick(View v){
		switch(v.getId()){
		case R.id.lang:
			lang(v);
			return;
		case R.id.metric:
			metric(v);
			return;
		case R.id.logout:
			logout();
			return;
		}
	}
	
	public void lang(View v){
		// Opens only when the global and event language counts together exceed 1; for example, one
		// global language and no event languages leaves the row inert. The menu itself lists only
		// one of the two tables.
		if(DB.getSize("languages") + DB.getSize("eventlanguages", "eventid", eventid) > 1){
			// Registering only around openContextMenu opens the menu on a plain click and removes
			// the registration right after.
			registerForContextMenu(v);
			getActivity().openContextMenu(v);
			unregisterForContextMenu(v);
		}
	}
	
	public void metric(View v){
		registerForContextMenu(v);
		getActivity().openContextMenu(v);
		unregisterForContextMenu(v);
	}
	
	public void logout() {
		// On the first call with items still queued, this shows a warning and returns. The
		// positive button sets continueLogout and calls logout again, which then goes ahead, while
		// cancel leaves everything unchanged.
		if(!continueLogout && !NetworkChangeReceiver.isQueueClear(getActivity())) {
			new AlertDialog.Builder(getActivity())
				.setMessage(Localization.getStringByName(getActivity(), "settings_alert_message_not_all_content_synced", R.string.not_all_content_has_been_synced))
				.setPositiveButton(Localization.getStringByName(getActivity(), "settings_action_logout", R.string.logout), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						continueLogout = true;
						SettingsFragment.this.logout();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
			return;
		}
		
		String permission = UserModule.getPermissions(getActivity());
		// Only "loginenabled" clears the user and the local data here; any other value goes to
		// BaseLauncher.logout or finishes with result 245.
		if(permission.equals("loginenabled")){
			//Clear data
			UserModule.logout(getActivity());
			DB.logout();
			
			// Inside a launcher the activity restarts itself; otherwise it finishes with 415, the
			// same result set after a language change or a data reload.
			if(getActivity() instanceof BaseLauncher) {
				((BaseLauncher) getActivity()).restart(null);
			} else {
				getActivity().setResult(415);
				getActivity().finish();
			}
		} else {
			if(getActivity() instanceof BaseLauncher) {
				((BaseLauncher) getActivity()).logout();
			} else {
				getActivity().setResult(245);
				getActivity().finish();
			}
		}
	}
	
	/**
	 * Filled when the language menu is built and read back in onContextItemSelected to map the
	 * chosen title to its code; it stays null until that menu has opened once.
	 */
	private List<TCObject> langs;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if(v.getId() == R.id.lang) {
			// Event languages take precedence, and the global list is used only when the event
			// defines none. Every item gets id 0 and order 0, so a selection is matched by its
			// title, not its id.
			langs = DB.getListFromDb("eventlanguages", "eventid", eventid); 
			if(langs.size() == 0)
				langs = DB.getListFromDb("languages");
			
			for(TCObject object : langs)
				 menu.add(R.id.lang, 0, 0, getLang(object.get("language")));
		}
		else if(v.getId() == R.id.metric) {
			ArrayList<DistanceUnit> list = DistanceUnit.getAvailableUnits();
			Context c = getContext();
			// With no context the unit menu is left empty.
			if (c!=null){
				for(DistanceUnit du: list){
					menu.add(R.id.metric, 0, 0, du.getUnit(c));
				}
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(item.getGroupId() == R.id.lang) {
			// Starting from the current language means an unmatched title changes nothing; if
			// several codes share a title, the last one in langs wins.
			String lang = User.getLanguage(getActivity(), eventid);
			String clicked = lang;
			for(TCObject l : langs)
				if(getLang(l.get("language")).equals(item.getTitle()))
					clicked = l.get("language");
			
			// The change runs through a runnable posted to the view, so it happens after this
			// callback returns, and only when the choice differs from the current language.
			if(!lang.equals(clicked))
				getView().post(new LangRunnable(clicked));
		}
		else if(item.getGroupId() == R.id.metric){
			Context c = getContext();
			if (c!=null){
				ArrayList<DistanceUnit> list = DistanceUnit.getAvailableUnits();
				for(DistanceUnit du: list){
					String localisedName= du.getUnit(c);
					// Units are matched by their localized name, so the stored value is the unit
					// whose getUnit text equals the chosen title.
					if(localisedName.equals(item.getTitle().toString()))
						User.setDistanceUnit(getContext(), du.toString());
				}
			}
			// Rebuilds the labels so the unit row shows the new choice.
			setupView();
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Applies the chosen language in order: save the preference, update localization for the
	 * event, clear the stored timestamp, then leave with result 415.
	 */
	public class LangRunnable implements Runnable {
		String lang;
		public LangRunnable(String lang) {
			this.lang = lang;
		}

		@Override
		public void run() {
			User.setPref(getActivity(), "language", lang);
			TCApplication.updatelanguage(getActivity(), eventid);
			DB.clearTimestamp();
			getActivity().setResult(415);
			getActivity().onBackPressed();
		}
	}
	
	/**
	 * Reloads the event behind a modal progress dialog, then leaves with result 415 like a
	 * language change. The dialog is created in onPreExecute and dismissed in onPostExecute, so
	 * both must run on the same activity.
	 */
	public class LoadDataTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog dialog;
		String eventid;
		
		public LoadDataTask(String eventid) {
			this.eventid = eventid;
		}
		
		protected void onPreExecute() {
			String name = DB.getFirstObject("app", "id", App.id).get("name");
			String text = Localization.getStringByName(getActivity(), "general_alert_message_loading", R.string.loading);
			dialog = ProgressDialog.show(getActivity(), name, text, false, false);
		};

		@Override
		protected Boolean doInBackground(Void... args) {
			// Seconds since the epoch, cut to int; it is sent as currenttimestamp and also mixed
			// into the login hash, so the hash changes from one request second to the next.
			String curtime = String.valueOf((int) (System.currentTimeMillis() / 1000));
			List<NameValuePair> postparams = new ArrayList<NameValuePair>();
			postparams.add(new BasicNameValuePair("appid", App.id));
			postparams.add(new BasicNameValuePair("eventid", eventid));
			postparams.add(new BasicNameValuePair("bundleid", getActivity().getPackageName()));
			postparams.add(new BasicNameValuePair("lang", User.getLanguage(getActivity(), eventid)));
			postparams.add(new BasicNameValuePair("currenttimestamp", curtime));
			postparams.add(new BasicNameValuePair("timestamp", DB.getFirstObject("events", "id", eventid).get("timestamp")));
			
			SharedPreferences pref = getActivity().getSharedPreferences("usermodule", Context.MODE_PRIVATE);
			boolean stayLogged = pref.getBoolean("stayloggedin", false);
			// Credentials are added only when the user chose to stay logged in, and the password
			// itself is never sent, only login and hash.
			if (stayLogged) {
				String salt = "YOUR_HASH_SALT";
				String login = pref.getString("login", "");
				String password = pref.getString("password", "");
				// Hashes twice: hash = md5(login + curtime + md5(password + salt) + salt), so the
				// server side must derive the same value from the same curtime.
				String passhash = Converter.md5(password + salt);
				String hash = Converter.md5(login + curtime + passhash + salt);
				postparams.add(new BasicNameValuePair("login", login));
				postparams.add(new BasicNameValuePair("hash", hash));
			}
			
			// The response is parsed for this event before localization is refreshed and the map
			// list is read, so the image downloads below work from the freshly parsed maps.
			new AppParser(getActivity()).parseGetEvent(Internet.requestInputstream("getEvent", postparams, getActivity(), true), eventid);
			LocalizationRequest.update(getActivity(), eventid);
			List<TCObject> maps = DB.getListFromDb("map", "eventid", eventid);
			FastImageLoader fil = new FastImageLoader(getActivity());
			// Downloads each map image that is not already present.
			for (TCObject o : maps)
				fil.downloadIfNotExists(o.get("imageurl"));

			// Always reports success; onPostExecute does not look at the result.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			// The dialog is dismissed only while it is still showing, before the activity leaves
			// with 415.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			getActivity().setResult(415);
			getActivity().onBackPressed();
		}
	}
	
	
}
