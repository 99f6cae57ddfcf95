/*
 * Builds the upload address from the base_api_url string resource, escaped so that the result can
 * later go through format.
 */
package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.linaro20165914.R;

/**
 * Addresses on the server other than the plain API calls.
 */
public class UrlUtil {
	private static final String UPLOAD = "upload/";

	/**
	 * The image upload address: base_api_url + "upload/" + path. The path may hold format
	 * specifiers (ProfileRequest formats the result), so any '%' of the base is escaped.
	 */
	public static String streamUrl(Context context, String path) {
		// A base holding "a%b" becomes "a%%b", which formatting turns back into "a%b".
		return context.getString(R.string.base_api_url).replace("%", "%%") + UPLOAD + path;
	}
}
