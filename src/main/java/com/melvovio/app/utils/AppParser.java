/*
 * Reads the whole getEvent reply as UTF-8 text and checks its status and data. It then walks the
 * data's keys and hands each one that Parser accepts as a table to Parser.parseAndStore as an
 * array of rows. Finally App.load refreshes the app settings from what was stored.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.util.Log;

import com.melvovio.app.utils.database.DB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the getEvent reply: every key of its data that names a table is stored in that table.
 */
public class AppParser {
	private static final String TAG = "AppParser";
	private Context context;

	public AppParser(Context context) {
		this.context = context;
	}

	/**
	 * Reads and closes the stream. The reply's timestamp goes into events.timestamp of every
	 * event it holds. False when nothing was stored (no
	 * connection, an error reply or unreadable JSON).
	 */
	public boolean parseGetEvent(InputStream in, String eventid) {
		if (in == null) {
			return false;
		}
		try {
			JSONObject json = new JSONObject(read(in));
			if (!json.optString("status").equals("200")) {
				Log.w(TAG, "getEvent: " + json.optString("error"));
				return false;
			}
			JSONObject data = json.optJSONObject("data");
			if (data == null) {
				return false;
			}
			// The data's own timestamp wins. When it is null or missing, the reply's top-level one
			// is used, and with neither no event gets one.
			String timestamp = data.isNull("timestamp") ? json.optString("timestamp", null) : data.optString("timestamp");

			Iterator<String> keys = data.keys();
			while (keys.hasNext()) {
				String table = keys.next();
				if (!Parser.isTable(table)) {
					continue;
				}
				Object value = data.opt(table);
				JSONArray rows;
				if (value instanceof JSONArray) {
					rows = (JSONArray) value;
				} else if (value instanceof JSONObject) {
					// A single object is wrapped as a one-row array; any other value, such as a
					// string, is skipped.
					rows = new JSONArray().put(value);
				} else {
					continue;
				}
				if (table.equals("events") && timestamp != null) {
					for (int i = 0; i < rows.length(); i++) {
						JSONObject event = rows.optJSONObject(i);
						if (event != null) {
							// BaseLauncher tests this timestamp to tell an event that is loaded
							// from one still to load.
							event.put("timestamp", timestamp);
						}
					}
				}
				Parser.parseAndStore(table, rows);
			}

			App.load(context);
			return true;
		} catch (Exception e) {
			Log.w(TAG, "getEvent: " + e);
			return false;
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
