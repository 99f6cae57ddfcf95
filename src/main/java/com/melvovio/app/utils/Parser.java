package com.melvovio.app.utils;

import android.content.ContentValues;

import com.melvovio.app.utils.database.DB;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores JSON rows from the server in the table of the same name.
 */
public class Parser {
	/** Column names per table, read once from the schema. */
	private static final Map<String, Set<String>> columns = new HashMap<String, Set<String>>();

	/** Stores the registrant in "registrant" and in "tmp_registrant", so both readers see it. */
	public static void registrantJSONToDb(JSONObject registrant) {
		parseAndStore("registrant", registrant);
		parseAndStore("tmp_registrant", registrant);
	}

	public static void parseAndStore(String table, JSONArray rows) {
		if (rows == null) {
			return;
		}
		for (int i = 0; i < rows.length(); i++) {
			// Elements that are not objects, such as numbers or nulls, are skipped.
			JSONObject row = rows.optJSONObject(i);
			if (row != null) {
				parseAndStore(table, row);
			}
		}
	}

	/**
	 * Inserts the row, replacing one with the same id. Only keys that are columns of the table
	 * are stored; JSON null becomes SQL NULL, true/false become "1"/"0", nested objects and
	 * arrays are skipped.
	 */
	public static void parseAndStore(String table, JSONObject row) {
		Set<String> cols = getColumns(table);
		// An unknown table has no columns, so its rows are silently dropped.
		if (row == null || cols.isEmpty()) {
			return;
		}
		ContentValues cv = new ContentValues();
		Iterator<String> keys = row.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (!cols.contains(key)) {
				continue;
			}
			Object value = row.opt(key);
			if (value == null || value == JSONObject.NULL) {
				cv.putNull(key);
			} else if (value instanceof JSONObject || value instanceof JSONArray) {
				continue;
			} else if (value instanceof Boolean) {
				cv.put(key, ((Boolean) value) ? "1" : "0");
			} else {
				cv.put(key, value.toString());
			}
		}
		// A row with no matching column is not inserted at all.
		if (cv.size() > 0) {
			DB.insert(table, cv);
		}
	}

	/** True when the schema has a table of this name. */
	public static boolean isTable(String table) {
		return !getColumns(table).isEmpty();
	}

	/** The table's column names (empty for an unknown table). */
	static synchronized Set<String> getColumns(String table) {
		Set<String> cols = columns.get(table);
		if (cols == null) {
			cols = new HashSet<String>();
			// a table name can't be a bound parameter of PRAGMA, so only plain names are asked for
			if (table != null && table.matches("[A-Za-z0-9_]+")) {
				for (TCObject col : DB.getQueryFromDb("PRAGMA table_info(" + table + ")")) {
					cols.add(col.get("name"));
				}
			}
			// Only non-empty sets are cached, so a table created later is still found on the next
			// call.
			if (!cols.isEmpty()) {
				columns.put(table, cols);
			}
		}
		return cols;
	}
}
