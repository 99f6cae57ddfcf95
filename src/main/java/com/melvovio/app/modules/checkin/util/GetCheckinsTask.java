/*
 * Runs the download on a background thread and reports progress to a LoadingCallback that must not
 * be null, since none of its calls are guarded. Merging by server_id means running the task again
 * updates existing rows instead of adding duplicates. Downloaded rows are marked synced so
 * SyncThread does not send them back. A null result from the background step means success.
 */
package com.melvovio.app.modules.checkin.util;

import android.content.Context;
import android.os.AsyncTask;

import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the server for the event's check-ins and stores them, each under the local row that holds
 * its server_id or under a new local id. A failed request reaches the callback's loadingError.
 */
public class GetCheckinsTask extends AsyncTask<Void, Boolean, String> {

	Context context;
	CheckinUtil.LoadingCallback loadingCallback;

	public GetCheckinsTask(Context context, CheckinUtil.LoadingCallback loadingCallback){
		this.context = context;
		this.loadingCallback = loadingCallback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		loadingCallback.loadingStarted();
	}

	@Override
	protected String doInBackground(Void... params) {
		String error = null;
		if(this.context != null) {
			List<NameValuePair> postparams = new ArrayList<>();
			postparams.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
			String response = Internet.request("checkin/getcheckins", postparams, context);

			try {
				JSONObject json = new JSONObject(response);

				if(json.has("status") && json.getInt("status") == 200) {
					JSONArray data = json.getJSONArray("data");
					for(int i = 0; i < data.length(); ++i) {
						// As CheckinRequest stores a reply: the server's id moves to server_id.
						JSONObject jo = data.getJSONObject(i);
						TCObject local = DB.getFirstObject("checkins", "server_id", jo.getString("id"));
						jo.put("server_id", jo.getString("id"));
						// getNextId reads the table each time, so each new row must be stored
						// before the next iteration, or two downloads would share one local id.
						jo.put("id", local.has("id") ? local.get("id") : CheckinUtil.getNextId());
						jo.put("synced", "1");
						Parser.parseAndStore("checkins", jo);
					}
				} else {
					error = json.has("error") ? json.getString("error") : "Something went wrong";
				}
			} catch(Exception e) {
				e.printStackTrace();
				error = e.getLocalizedMessage();
			}
		}
		return error;
	}

	@Override
	protected void onPostExecute(String error) {
		super.onPostExecute(error);
		if(error == null) {
			loadingCallback.loadingCompleted();
		} else {
			loadingCallback.loadingError(error);
		}
	}
}
