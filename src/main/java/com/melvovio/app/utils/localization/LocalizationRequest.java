/*
 * Posts the app id, event id and language to the server and, on a "200" status, swaps the whole
 * localization table for the returned rows. The network call blocks, and any failure is logged and
 * reported as false.
 */
package com.melvovio.app.utils.localization;

import android.content.Context;
import android.util.Log;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Loads the texts of the user's language from the server (call it off the main thread).
 */
public class LocalizationRequest {
	private static final String TAG = "LocalizationRequest";
	private static final String GET = "localization/get";

	/** Replaces the localization table with the server's texts; false when they could not be had. */
	public static boolean update(Context context, String eventid) {
		// App.id is loaded on demand when it is still empty.
		if (App.id.length() == 0) {
			App.load(context);
		}
		List<NameValuePair> postparams = new ArrayList<NameValuePair>();
		postparams.add(new BasicNameValuePair("appid", App.id));
		postparams.add(new BasicNameValuePair("eventid", eventid));
		// The same language getLanguage picks for the screens, so the stored texts match it.
		postparams.add(new BasicNameValuePair("lang", User.getLanguage(context, eventid)));

		String response = Internet.request(GET, postparams, context);
		try {
			JSONObject json = new JSONObject(response);
			// status is compared as a string, so a reply must give "200" exactly.
			if (json.getString("status").equals("200")) {
				// The table is emptied first, so keys the server no longer sends do not linger.
				DB.remove("localization", null, null);
				Parser.parseAndStore("localization", json.getJSONArray("data"));
				return true;
			}
			Log.w(TAG, json.optString("error"));
		} catch (Exception e) {
			Log.w(TAG, e.toString());
		}
		return false;
	}
}
