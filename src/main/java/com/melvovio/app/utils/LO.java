/*
 * Resolves the app's theme values by looking up each key as a row of the lo table and reading its
 * trimmed value either as a colour or as an image URL. getLo falls back to a built-in default
 * colour for each key, and to dark text for keys with no default, so it always returns a colour.
 */
package com.melvovio.app.utils;

import android.graphics.Color;

import com.melvovio.app.utils.database.DB;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's look (colours and background images), from the lo table (id, value).
 */
public class LO {
	private static final String DARK_TEXT = "#212121";
	private static final String PRIMARY = "#1976D2";
	private static final String WHITE = "#FFFFFF";

	/** Used for keys missing from the table: dark text on light screens, white on the primary colour. */
	private static final Map<String, String> defaults = new HashMap<String, String>();
	static {
		defaults.put("launcherBackgroundColor", WHITE);
		defaults.put("launcherTextColor", DARK_TEXT);
		defaults.put("buttonBackgroundColor", PRIMARY);
		defaults.put("textcolorButtons", WHITE);
		defaults.put("textcolor", DARK_TEXT);
		defaults.put("navbarColor", PRIMARY);
		defaults.put("navigationColor", WHITE);
		defaults.put("actionbarBackgroundColor", PRIMARY);
		defaults.put("actionbarContentColor", WHITE);
		defaults.put("actionImageOverlayColor", PRIMARY);
		defaults.put("titleBackgroundColor", PRIMARY);
		defaults.put("titleFontColor", WHITE);
		defaults.put("topTabBackgroundcolor", PRIMARY);
		defaults.put("topTabBackgroundcolorHigh", WHITE);
		defaults.put("topTabTextColor", WHITE);
		defaults.put("seperatorBackgroundColor", "#EEEEEE");
		defaults.put("separatorTextColor", "#616161");
	}

	/** The colour of key; its default when the table lacks it or it is no colour. */
	public static int getLo(String key) {
		String value = getValue(key);
		if (value.length() > 0) {
			try {
				// The table may store colours without a leading "#": "1976D2" becomes "#1976D2".
				return Color.parseColor(value.startsWith("#") ? value : "#" + value);
			} catch (IllegalArgumentException e) {
				// not a colour: the default below
			}
		}
		// Reached for an empty value and for any value that Color.parseColor rejects.
		String def = defaults.get(key);
		return Color.parseColor(def == null ? DARK_TEXT : def);
	}

	/** The value of key when it is an http(s) URL, else null. */
	public static String getLoUrl(String key) {
		String value = getValue(key);
		String lower = value.toLowerCase();
		// The prefix test ignores case, but the value is returned unchanged because the rest of a
		// URL can be case-sensitive.
		return lower.startsWith("http://") || lower.startsWith("https://") ? value : null;
	}

	private static String getValue(String key) {
		return DB.getFirstObject("lo", "id", key).get("value").trim();
	}
}
