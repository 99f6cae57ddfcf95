/*
 * Reads texts from the localization table, keyed by id, and sets them on TextViews or as hints. A
 * missing or empty row falls back to a string resource; the database is read first on every call,
 * so downloaded texts override the app's resources.
 */
package com.melvovio.app.utils.localization;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.utils.database.DB;

/**
 * Texts from the localization table (id, value) in the user's language. A key missing there
 * falls back to the given string resource, else to the string resource named like the key,
 * else to "".
 */
public class Localization {

	public static String getStringByName(Context context, String key) {
		return getStringByName(context, key, 0);
	}

	public static String getStringByName(Context context, String key, int fallbackRes) {
		String value = DB.getFirstObject("localization", "id", key).get("value");
		// Without a context no resource can be read, so the database value is returned even when
		// it is "".
		if (value.length() > 0 || context == null) {
			return value;
		}
		if (fallbackRes != 0) {
			return context.getString(fallbackRes);
		}
		// Looks up a string resource named exactly like the key; a null key or an unknown name
		// gives "".
		int res = key == null ? 0 : context.getResources().getIdentifier(key, "string", context.getPackageName());
		return res != 0 ? context.getString(res) : "";
	}

	public static void setText(View root, int id, String key) {
		setText(root, id, key, 0);
	}

	public static void setText(View root, int id, String key, int fallbackRes) {
		View view = root == null ? null : root.findViewById(id);
		// Buttons and EditTexts are TextViews too; a null root, a missing id or another view type
		// is skipped.
		if (view instanceof TextView) {
			((TextView) view).setText(getStringByName(root.getContext(), key, fallbackRes));
		}
	}

	public static void setHint(EditText editText, String key, int fallbackRes) {
		if (editText != null) {
			editText.setHint(getStringByName(editText.getContext(), key, fallbackRes));
		}
	}

	public static void setHint(View root, int id, String key, int fallbackRes) {
		View view = root == null ? null : root.findViewById(id);
		if (view instanceof TextView) {
			((TextView) view).setHint(getStringByName(root.getContext(), key, fallbackRes));
		}
	}
}
