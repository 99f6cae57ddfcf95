/*
 * Sends form-encoded POST requests to the server whose base URL comes from the app's string
 * resources, with the given path appended. request reads the whole reply as a UTF-8 string, and
 * requestInputstream hands back a stream that it unzips when the reply says it is gzip-encoded.
 * Both go through post and turn every failure into a logged empty result instead of an exception.
 * Each call blocks until the reply arrives or the timeout passes.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.util.Log;

import com.melvovio.linaro20165914.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * POSTs form-encoded parameters to the server at base_api_url + path.
 */
public class Internet {
	private static final String TAG = "Internet";
	/**
	 * Milliseconds, used both for connecting and for each wait on reply data, so a stalled server
	 * fails after 20 seconds.
	 */
	private static final int TIMEOUT = 20000;

	/**
	 * The reply body, whatever its HTTP status. When the server can't be reached the result is ""
	 * (never null): the callers treat "" as a connection failure, and CheckinRequest keeps an
	 * unsynced check-in only when the reply can't be parsed (a "400" reply would delete it).
	 */
	public static String request(String path, List<NameValuePair> params, Context context) {
		try {
			HttpEntity entity = post(path, params, context, false).getEntity();
			// A reply with no body also gives "".
			return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
		} catch (Exception e) {
			Log.w(TAG, path + ": " + e);
			return "";
		}
	}

	/**
	 * The reply body as a stream (the caller closes it), or null when the server can't be
	 * reached. With gzip the reply may come gzip-compressed (large data loads like getEvent);
	 * the stream returned is always the plain body.
	 */
	public static InputStream requestInputstream(String path, List<NameValuePair> params, Context context, boolean gzip) {
		try {
			HttpEntity entity = post(path, params, context, gzip).getEntity();
			if (entity == null) {
				return null;
			}
			InputStream in = entity.getContent();
			Header encoding = entity.getContentEncoding();
			// The server may ignore the Accept-Encoding hint, so only a reply that declares gzip
			// is wrapped; plain replies are returned as they are.
			if (encoding != null && encoding.getValue().toLowerCase().contains("gzip")) {
				in = new GZIPInputStream(in);
			}
			return in;
		} catch (Exception e) {
			Log.w(TAG, path + ": " + e);
			return null;
		}
	}

	private static HttpResponse post(String path, List<NameValuePair> params, Context context, boolean gzip) throws IOException {
		// A new client is made for each request, so calls share no connection or cookies.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

		HttpPost post = new HttpPost(context.getString(R.string.base_api_url) + path);
		// A null list posts an empty form body instead of failing.
		post.setEntity(new UrlEncodedFormEntity(params == null ? new ArrayList<NameValuePair>() : params, "UTF-8"));
		if (gzip) {
			post.addHeader("Accept-Encoding", "gzip");
		}
		return client.execute(post);
	}
}
