package com.melvovio.app.modules.checkin.util;

import android.content.Context;
import android.os.AsyncTask;

import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Asks the server for the event's check-ins. doInBackground always returns null, so the callback
 * always gets loadingCompleted.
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
		// loadingCallback is used without a null check here and in onPostExecute, so it must not
		// be null.
		loadingCallback.loadingStarted();
	}

	@Override
	protected String doInBackground(Void... params) {
		if(this.context != null) {
			List<NameValuePair> postparams = new ArrayList<>();
			postparams.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
			Internet.request("checkin/getcheckins", postparams, context);
		}
		return null;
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
