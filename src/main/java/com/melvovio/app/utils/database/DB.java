/*
 * Wraps one static SQLiteDatabase, opened by openDataBase before any query, and reads rows as
 * TCObjects. The list, first-row and count helpers all build "SELECT ... FROM table" plus an
 * optional WHERE from where(col, value), binding only the value through args. Each first-row
 * helper gives an empty TCObject when nothing matches, so callers can chain get without null
 * checks. Writes go straight to the database, with insert replacing rows that conflict.
 */
package com.melvovio.app.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvovio.app.utils.TCObject;
import com.melvovio.linaro20165914.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The local SQLite database, with the schema of res/raw/schema.sql. A "col" argument may be SQL
 * that ends in a column name: the query is "WHERE col = ?" with the value bound.
 */
public class DB {
	private static final String NAME = "tc.db";
	/**
	 * Shared by all methods; null until openDataBase has run, and every query needs it.
	 */
	private static SQLiteDatabase db;
	private static Context appContext;

	public static synchronized void openDataBase(Context context) {
		Context app = context.getApplicationContext();
		// A second call with the same application context reuses the open database.
		if (db != null && db.isOpen() && app == appContext) {
			return;
		}
		appContext = app;
		db = new SQLiteOpenHelper(app, NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase database) {
				// onCreate runs only when the database file does not exist yet; the schema is
				// split on ';', so a statement in it cannot itself hold a ';'.
				InputStream in = appContext.getResources().openRawResource(R.raw.schema);
				Scanner scanner = new Scanner(in, "UTF-8").useDelimiter(";");
				while (scanner.hasNext()) {
					String statement = scanner.next().trim();
					if (statement.length() > 0) {
						database.execSQL(statement);
					}
				}
				scanner.close();
			}

			@Override
			public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	public static TCObject getFirstObject(String table) {
		return first(getListFromDb(table, null, null, null));
	}

	public static TCObject getFirstObject(String table, String orderBy) {
		return first(getListFromDb(table, null, null, orderBy));
	}

	public static TCObject getFirstObject(String table, String col, String value) {
		return first(getListFromDb(table, col, value, null));
	}

	public static TCObject getFirstObject(String table, String col, String value, String orderBy) {
		return first(getListFromDb(table, col, value, orderBy));
	}

	private static TCObject first(List<TCObject> list) {
		// An empty row rather than null, so get on it gives "" or the default.
		return list.isEmpty() ? new TCObject() : list.get(0);
	}

	public static List<TCObject> getListFromDb(String table) {
		return getListFromDb(table, null, null, null);
	}

	public static List<TCObject> getListFromDb(String table, String col, String value) {
		return getListFromDb(table, col, value, null);
	}

	public static List<TCObject> getListFromDb(String table, String col, String value, String orderBy) {
		// Only value is bound as a parameter; table, col and orderBy go into the SQL text as they
		// are.
		return getQueryFromDb("SELECT * FROM " + table + where(col, value) + (orderBy == null ? "" : " ORDER BY " + orderBy), args(col, value));
	}

	/** Runs a query, with its "?" taking the given values. */
	public static List<TCObject> getQueryFromDb(String sql, String... selectionArgs) {
		List<TCObject> list = new ArrayList<TCObject>();
		Cursor c = db.rawQuery(sql, selectionArgs);
		try {
			while (c.moveToNext()) {
				TCObject tco = new TCObject();
				for (int i = 0; i < c.getColumnCount(); i++) {
					// A NULL column is stored as null, which TCObject reads as "".
					tco.vars.put(c.getColumnName(i), c.getString(i));
				}
				list.add(tco);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public static int getSize(String table) {
		return getSize(table, null, null);
	}

	public static int getSize(String table, String col, String value) {
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table + where(col, value), args(col, value));
		try {
			// COUNT(*) always yields one row; the 0 covers a cursor that has none.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/** Inserts the row, replacing one with the same id. */
	public static long insert(String table, ContentValues cv) {
		// CONFLICT_REPLACE deletes any row that breaks a unique or primary key constraint and then
		// inserts; the result is the new row id, or -1 on failure.
		return db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static int update(String table, ContentValues cv, String where) {
		// where is raw SQL with no bound arguments, and a null where updates every row.
		return db.update(table, cv, where, null);
	}

	/** Removes the matching rows; a null col empties the table. */
	public static int remove(String table, String col, String value) {
		// A null value becomes "IS NULL", since "= NULL" never matches in SQL.
		return db.delete(table, col == null ? null : col + (value == null ? " IS NULL" : " = ?"), col == null || value == null ? null : new String[]{value});
	}

	/**
	 * Drops what belongs to the logged-in user. Interests and moods stay: they are read per
	 * registrant, and only getEvent brings them back.
	 */
	public static void logout() {
		remove("messages", null, null);
		remove("traveldetails", null, null);
	}

	/** Makes every event load anew from the server. */
	public static void clearTimestamp() {
		ContentValues cv = new ContentValues();
		cv.putNull("timestamp");
		// A null where clause clears the timestamp on every row of events.
		db.update("events", cv, null, null);
	}

	private static String where(String col, String value) {
		return col == null ? "" : " WHERE " + col + (value == null ? " IS NULL" : " = ?");
	}

	private static String[] args(String col, String value) {
		return col == null || value == null ? null : new String[]{value};
	}
}
