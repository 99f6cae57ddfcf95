/*
 * Downloads the check-in totals for the current event on a background thread and replaces the
 * event's rows in the checkincount table. The handlers start it after every check-in reply. When
 * it finishes, it broadcasts "<package>.checkin_count_updated" and reports to the optional
 * LoadingCallback.
 */
package com.melvovio.app.modules.checkin.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.database.DB;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetCheckinCountTask extends AsyncTask<Void, Boolean, String> {

	Context context;
	CheckinUtil.LoadingCallback callback;

	public GetCheckinCountTask(Context context) {
		this.context = context;
		this.callback = null;
	}

	public GetCheckinCountTask(Context context, CheckinUtil.LoadingCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(callback != null) {
			callback.loadingStarted();
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		String error = null;
		if(this.context != null) {

			List<NameValuePair> postparams = new ArrayList<>();
			String eventid = Event.getInstance().getId();
			postparams.add(new BasicNameValuePair("eventid", eventid));

			String response = Internet.request("checkin/checkincount", postparams, context);

			try {
				JSONObject json = new JSONObject(response);

				// Unlike CheckinRequest, the status is read as an int.
				if(json.has("status") && json.getInt("status") == 200) {

					JSONArray data = json.getJSONArray("data");

					// The old rows are dropped only after a 200 reply, so a failed request keeps
					// the cached totals. Dropping them first means totals no longer in the reply
					// do not linger.
					DB.remove("checkincount", "eventid", eventid);

					for(int i = 0; i < data.length(); ++i){
						JSONObject jo = data.getJSONObject(i);
						Parser.parseAndStore("checkincount", jo);
					}
				} else {
					if(json.has("error")) {
						error = json.getString("error");
					} else {
						error = "Something went wrong";
					}
				}


			} catch(Exception e) {
				e.printStackTrace();
				error = e.getLocalizedMessage();
			}


		}
		// A null result means success. Otherwise it holds the server error or the exception
		// message.
		return error;
	}

	@Override
	protected void onPostExecute(String error) {
		super.onPostExecute(error);
		if(this.context != null) {
			// Sent even when the request failed, so listeners re-read the counts either way.
			Intent broadcast = new Intent(context.getPackageName() + ".checkin_count_updated");
			context.sendBroadcast(broadcast);
		}


		if(callback != null) {
			if(error != null) {
				callback.loadingError(error);
			} else {
				callback.loadingCompleted();
			}
		}
	}
}
