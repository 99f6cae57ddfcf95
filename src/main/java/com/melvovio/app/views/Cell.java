/*
 * Builds a horizontal row in code: an ImageView and an arrow TextView, both hidden at first,
 * around a TextView that takes the remaining width. Both constructors call construct() first,
 * because setText and the visibility changes act on the child views it creates.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.UI;

/**
 * Row of a screen's list of actions and details: an optional icon, the text, and an optional
 * arrow telling that a tap opens another screen. Built in code, so it needs no layout.
 */
public class Cell extends LinearLayout {
	private ImageView icon;
	private TextView tv;
	private TextView arrow;

	/**
	 * A text row; showArrow adds the arrow at the end.
	 */
	public Cell(Context context, String text, boolean showArrow) {
		super(context);
		// Must run before setText and the visibility call below, since the child views do not
		// exist until construct() has made them.
		construct();
		setText(text);
		arrow.setVisibility(showArrow ? View.VISIBLE : View.GONE);
	}

	/**
	 * A text row with the icon in front; a null icon leaves it out.
	 */
	public Cell(Context context, String text, Drawable drawable) {
		super(context);
		construct();
		setText(text);
		if (drawable != null) {
			icon.setImageDrawable(drawable);
			icon.setVisibility(View.VISIBLE);
		}
	}

	private void construct() {
		Context c = getContext();
		// 16 dp is the side padding and the gap after the icon. The top and bottom padding are
		// half of it, 8 dp.
		int pad = Converter.convertDpToPixel(16, c);
		int iconSize = Converter.convertDpToPixel(24, c);

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// The icon's 24 dp plus 8 dp of padding above and below is 40 dp, so this 48 dp minimum
		// sets the height of one-line rows.
		setMinimumHeight(Converter.convertDpToPixel(48, c));
		setPadding(pad, pad / 2, pad, pad / 2);
		setBackgroundDrawable(UI.getBackground());

		icon = new ImageView(c);
		icon.setVisibility(View.GONE);
		LayoutParams lpIcon = new LayoutParams(iconSize, iconSize);
		lpIcon.rightMargin = pad;
		addView(icon, lpIcon);

		tv = new TextView(c);
		tv.setTextSize(15);
		tv.setTextColor(LO.getLo("textcolor"));
		// Width 0 with weight 1 lets the text take whatever the icon and arrow leave, so long text
		// wraps instead of pushing the arrow off the row.
		addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		arrow = new TextView(c);
		arrow.setText("\u203A");
		arrow.setTextSize(22);
		arrow.setTextColor(LO.getLo("textcolor"));
		// Only the text-row constructor can show it; the icon constructor always leaves it hidden.
		arrow.setVisibility(View.GONE);
		LayoutParams lpArrow = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpArrow.leftMargin = pad / 2;
		addView(arrow, lpArrow);

		UI.setFont(this);
	}

	/**
	 * Takes any CharSequence, so styled text (e.g. from Html.fromHtml) keeps its styles.
	 */
	public void setText(CharSequence text) {
		tv.setText(text);
	}
}
