/*
 * Holds one row as column name to text; get gives the default for a missing column and for an
 * empty value alike.
 */
package com.melvovio.app.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * One database row, column name to value. A missing column reads as "".
 */
public class TCObject {
	public Map<String, String> vars = new HashMap<String, String>();

	public String get(String key) {
		return get(key, "");
	}

	/** The value of key, or def when it is missing or empty. */
	public String get(String key, String def) {
		String value = vars.get(key);
		return value == null || value.equals("") ? def : value;
	}

	public boolean has(String key) {
		// False both for a missing column and for one whose value is empty or SQL NULL.
		return !get(key).equals("");
	}
}
