/*
 * Converts sizes and text for display and lookups: dp values become rounded pixels through the
 * context's display metrics, strings become MD5 hex digests, and names become a single upper-case
 * initial. All methods are static and keep no state.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.util.TypedValue;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small conversions: dp to pixels, md5 hashes and initials.
 */
public class Converter {

	public static int convertDpToPixel(int dp, Context context) {
		// Widens to float and uses the rounding overload, so both overloads give the same pixel
		// count.
		return convertDpToPixel((float) dp, context);
	}

	/**
	 * Rounds to the nearest pixel. For example, 48 dp on a 2.0 density screen gives 96.
	 */
	public static int convertDpToPixel(float dp, Context context) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	/**
	 * Lower-case hex of the MD5 of the UTF-8 bytes, 32 characters. A null text hashes as "".
	 */
	public static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Falls back to an empty text, so a null input gives the digest of zero bytes instead
			// of an exception.
			byte[] hash = digest.digest((text == null ? "" : text).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				// Masking gives 0..255, so each byte prints as exactly two hex digits, e.g. -1 as
				// "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both checked exceptions are rethrown unchecked, so callers need no try block.
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The first letter, upper case: " anna" gives "A". Null or blank gives "".
	 */
	public static String getInitial(String text) {
		if (text == null)
			return "";
		String trimmed = text.trim();
		if (trimmed.length() == 0)
			return "";
		return trimmed.substring(0, 1).toUpperCase();
	}
}
