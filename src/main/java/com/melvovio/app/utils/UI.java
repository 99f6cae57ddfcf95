/*
 * Static helpers that shape views: SRC_IN tints for drawables, pressed-state backgrounds, a
 * sans-serif typeface pushed through a view tree, a text bar pinned to the bottom of the
 * activity's content frame, and cells appended to a screen's R.id.container. The bar is found
 * again by its tag on each call, so showLoadingBar and hideLoadingBar pair up without any field
 * holding the view. Metadata cells come from DB rows that are sorted in memory by their sortorder
 * column before they are added.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvovio.app.views.Cell;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.views.GenericCell;
import com.melvovio.linaro20165914.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Static helpers for the look of the screens: tinted icons, pressable backgrounds, fonts, the
 * status bar at the bottom of a screen and cells added to a screen's container.
 */
public class UI {
	/**
	 * The tag by which showLoadingBar and hideLoadingBar find the same bar inside the content
	 * view, since no reference to it is kept.
	 */
	private static final String LOADING_BAR_TAG = "ui_loading_bar";
	/** Laid over a background while it is pressed. */
	private static final int PRESSED_OVERLAY = 0x33000000;

	/**
	 * The drawable resource tinted with color. It is not mutated, so every use of the resource
	 * shows the tint.
	 */
	public static Drawable getColorOverlay(Context context, int res, int color) {
		Drawable d = ContextCompat.getDrawable(context, res);
		// A null drawable is handed back untinted.
		if (d != null)
			d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return d;
	}

	/**
	 * Tints the drawable (mutated first) with color, keeping its shape. Null stays null.
	 */
	public static Drawable getColorOverlay(Drawable d, int color) {
		if (d == null)
			return null;
		// mutate gives the drawable its own state, so the filter does not reach other drawables
		// loaded from the same resource.
		d = d.mutate();
		// SRC_IN keeps the drawable's alpha and replaces its colours, so an icon on a clear
		// background becomes a solid shape in the colour.
		d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return d;
	}

	/**
	 * Clear background that darkens while pressed.
	 */
	public static Drawable getBackground() {
		return getBackground(Color.TRANSPARENT);
	}

	/**
	 * Background of the colour that darkens while pressed. Each call gives a new drawable, as a
	 * drawable must not be shared by views.
	 */
	public static Drawable getBackground(int color) {
		StateListDrawable sld = new StateListDrawable();
		// A StateListDrawable uses the first state set that matches, so the pressed entry must be
		// added before the empty set below; in the other order the empty set would match every
		// state and the overlay would never show.
		sld.addState(new int[] { android.R.attr.state_pressed },
				new LayerDrawable(new Drawable[] { new ColorDrawable(color), new ColorDrawable(PRESSED_OVERLAY) }));
		sld.addState(new int[] {}, new ColorDrawable(color));
		return sld;
	}

	/**
	 * Gives every TextView in the tree the app's font, keeping its bold or italic style.
	 */
	public static void setFont(View view) {
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			Typeface current = tv.getTypeface();
			// getTypeface can be null when none was set; that case is taken as NORMAL.
			int style = current == null ? Typeface.NORMAL : current.getStyle();
			// Typeface.create keeps the bold and italic bits of the old style on the sans-serif
			// family.
			tv.setTypeface(Typeface.create(Typeface.SANS_SERIF, style));
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setFont(group.getChildAt(i));
			}
		}
	}

	/**
	 * Shows a bar with the text on color at the bottom of the activity's content. A bar already
	 * shown gets the new text and colour.
	 */
	public static void showLoadingBar(Activity act, String text, int color) {
		if (act == null)
			return;
		// android.R.id.content is the activity's content frame, a FrameLayout, which the
		// FrameLayout params with Gravity.BOTTOM below rely on.
		ViewGroup content = (ViewGroup) act.findViewById(android.R.id.content);
		if (content == null)
			return;
		TextView bar = (TextView) content.findViewWithTag(LOADING_BAR_TAG);
		if (bar == null) {
			bar = new TextView(act);
			bar.setTag(LOADING_BAR_TAG);
			bar.setGravity(Gravity.CENTER);
			bar.setTextColor(Color.WHITE);
			bar.setTextSize(14);
			int pad = Converter.convertDpToPixel(8, act);
			bar.setPadding(pad, pad, pad, pad);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			content.addView(bar, lp);
			// Run after the bar is added, so the bar gets the same typeface as the rest of the
			// screen.
			setFont(bar);
		}
		bar.setText(text);
		bar.setBackgroundColor(color);
		bar.setVisibility(View.VISIBLE);
		// Views added after the bar was first shown would draw over it; bringToFront moves it to
		// the top again on every call.
		bar.bringToFront();
	}

	public static void hideLoadingBar(Activity act) {
		if (act == null)
			return;
		ViewGroup content = (ViewGroup) act.findViewById(android.R.id.content);
		if (content == null)
			return;
		View bar = content.findViewWithTag(LOADING_BAR_TAG);
		// Removed rather than hidden, so the next showLoadingBar builds a fresh bar.
		if (bar != null)
			content.removeView(bar);
	}

	/**
	 * Sets up an image button of the fragment's view: its icon, a clear pressable background and
	 * the click listener. A missing button is skipped.
	 */
	public static void tidyUpImageButton(Fragment fragment, int id, int res, View.OnClickListener listener) {
		View root = fragment.getView();
		// Looks in the fragment's own view first and then in the whole activity, so the button may
		// sit outside the fragment's layout.
		View view = root != null ? root.findViewById(id) : null;
		if (view == null && fragment.getActivity() != null)
			view = fragment.getActivity().findViewById(id);
		// instanceof is also false for null, so a missing id or a view of another type leaves
		// everything unchanged.
		if (!(view instanceof ImageButton))
			return;
		ImageButton ib = (ImageButton) view;
		ib.setImageResource(res);
		// Each button gets its own drawable, as getBackground builds a new one on every call.
		ib.setBackgroundDrawable(getBackground());
		ib.setOnClickListener(listener);
	}

	/**
	 * Adds a cell with an icon to the parent itself.
	 */
	public static Cell addCell(ViewGroup parent, String text, View.OnClickListener listener, Drawable icon) {
		Cell c = new Cell(parent.getContext(), text, icon);
		if (listener != null)
			c.setOnClickListener(listener);
		// The cell spans the parent's width and is as tall as its content.
		parent.addView(c, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return c;
	}

	/**
	 * Adds a cell with an icon to R.id.container of the root.
	 */
	public static Cell addCell(View root, String text, View.OnClickListener listener, Drawable icon) {
		// Through getContainer, a root without R.id.container gets the cell itself, so such a root
		// has to be a ViewGroup.
		return addCell(getContainer(root), text, listener, icon);
	}

	/**
	 * Adds a text cell (any CharSequence, e.g. from Html.fromHtml) to R.id.container of the root.
	 */
	public static Cell addCell(View root, CharSequence text) {
		ViewGroup container = getContainer(root);
		Cell c = new Cell(container.getContext(), "", false);
		c.setText(text);
		container.addView(c, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return c;
	}

	/**
	 * Adds a cell per metadata row of table whose fkCol is fkVal to R.id.container of the root:
	 * the row's name as label, its value as hint, in sortorder. Rows without a value are left out.
	 */
	public static void AddMetaData2017(Fragment fragment, String table, String fkCol, String fkVal, View root) {
		// getActivity is null once the fragment is detached; then, and for a null root or key
		// value, nothing is added.
		Context context = fragment.getActivity();
		if (context == null || root == null || fkVal == null)
			return;
		ViewGroup container = getContainer(root);

		List<TCObject> rows = DB.getListFromDb(table, fkCol, fkVal);
		Collections.sort(rows, new Comparator<TCObject>() {
			@Override
			public int compare(TCObject a, TCObject b) {
				// sortorder is read as text and compared as an int: a missing column gives "0" and
				// a non-numeric value gives 0 through toInt, so "10" sorts after "9", and rows
				// without it sit among the zeros. Collections.sort is stable, so rows with equal
				// sortorder keep the order the database returned them in.
				return Integer.compare(toInt(a.get("sortorder", "0")), toInt(b.get("sortorder", "0")));
			}
		});

		for (TCObject row : rows) {
			// has is false for a missing, NULL or empty value, so such rows add no cell.
			if (!row.has("value"))
				continue;
			// Added with the container's default layout params, unlike the addCell variants.
			container.addView(new GenericCell(context, R.layout.cell_info_data_hint)
					.setTextView(R.id.text, row.get("name"))
					.setTextView(R.id.hint, row.get("value")));
		}
	}

	public static void hide(int id, View root) {
		// GONE also frees the view's space; a null root or a missing id is ignored.
		View view = root == null ? null : root.findViewById(id);
		if (view != null)
			view.setVisibility(View.GONE);
	}

	public static void setText(int id, String text, View root) {
		View view = root == null ? null : root.findViewById(id);
		// Missing ids and views that are not TextViews are skipped.
		if (view instanceof TextView)
			((TextView) view).setText(text);
	}

	/**
	 * R.id.container inside the root, or the root itself when it has none.
	 */
	private static ViewGroup getContainer(View root) {
		View container = root.findViewById(R.id.container);
		if (container instanceof ViewGroup)
			return (ViewGroup) container;
		// The cast throws ClassCastException when the root is not a ViewGroup.
		return (ViewGroup) root;
	}

	private static int toInt(String s) {
		try {
			// trim lets " 3 " parse as 3; text that is not an int, including a number past int
			// range, gives 0.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
