/*
 * Holds one list row's data and supplies the shared parts for showing such rows. TextFilter
 * matches rows on their text and rewrites an adapter's contents, and TCListObjectAdapter builds
 * the row views in code. Each adapter gives the filter a full copy of its rows, kept apart from
 * the rows it shows, so filtering can shrink and regrow the visible list. toString returns the
 * text, which is what the filter searches.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.views.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One row of a simple list: an id, a text, a line under it and an image url.
 */
public class TCListObject {
	private String id;
	private String text;
	private String sub1;
	private String sub2;
	private String img;

	/**
	 * sub2 is a second line under the text; the screens pass null.
	 */
	public TCListObject(String id, String text, String sub1, String sub2, String img) {
		this.id = id;
		this.text = text;
		this.sub1 = sub1;
		this.sub2 = sub2;
		this.img = img;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	/** Never null: "" when there is no image. */
	public String getImg() {
		return img == null ? "" : img;
	}

	String getSub1() {
		return sub1;
	}

	String getSub2() {
		return sub2;
	}

	@Override
	public String toString() {
		// Null text reads as "", so filtering never fails on a row without text.
		return text == null ? "" : text;
	}

	/**
	 * Keeps the rows whose text contains the typed text (any case) and shows them in the adapter.
	 * All rows are kept aside, so a shorter query brings rows back.
	 */
	static class TextFilter extends Filter {
		private ArrayAdapter<Object> adapter;
		private List<Object> all;

		TextFilter(ArrayAdapter<Object> adapter, List<Object> all) {
			this.adapter = adapter;
			this.all = all;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// The query is trimmed and lower-cased with the default locale, as each row's text is,
			// so "  ANN " finds "Anna".
			String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
			List<Object> matches = new ArrayList<>();
			// performFiltering runs on the filter's worker thread while remove may change the
			// list, so both lock on it.
			synchronized (all) {
				for (Object o : all) {
					// An empty query keeps every row.
					if (query.length() == 0 || o.toString().toLowerCase(Locale.getDefault()).contains(query))
						matches.add(o);
				}
			}
			FilterResults results = new FilterResults();
			results.values = matches;
			results.count = matches.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Notifications are off so that clear and addAll cause no separate redraws;
			// notifyDataSetChanged then redraws once and turns them back on.
			adapter.setNotifyOnChange(false);
			adapter.clear();
			adapter.addAll((List<Object>) results.values);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rows of TCListObjects: the text with sub1 under it. Type 1 puts the image in front, or the
	 * initial of the text when there is no image. getFilter() filters on the text.
	 */
	public static class TCListObjectAdapter extends ArrayAdapter<Object> {
		public static final int TYPE_TEXT = 0;
		public static final int TYPE_IMAGE = 1;

		private final List<Object> all;
		private int type;
		private TextFilter filter;
		private FastImageLoader fil;

		public TCListObjectAdapter(Context context, List<Object> objects) {
			this(context, objects, TYPE_TEXT);
		}

		public TCListObjectAdapter(Context context, List<Object> objects, int type) {
			super(context, 0, new ArrayList<Object>(objects));
			// A separate copy from the one handed to super, which the filter clears and refills.
			this.all = new ArrayList<Object>(objects);
			this.type = type;
			this.fil = new FastImageLoader(context);
		}

		/** Removes the row for good, also from the rows the filter keeps aside. */
		@Override
		public void remove(Object object) {
			synchronized (all) {
				all.remove(object);
			}
			// super.remove changes only the shown rows, and it runs after the lock is released.
			super.remove(object);
		}

		@Override
		public Filter getFilter() {
			if (filter == null)
				filter = new TextFilter(this, all);
			return filter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are made once per recycled row and their parts are kept in a Holder tag, so
			// scrolling only rebinds texts and images.
			Holder h;
			if (convertView == null) {
				h = new Holder();
				convertView = buildRow(h);
				convertView.setTag(h);
			} else {
				h = (Holder) convertView.getTag();
			}

			TCListObject tlo = (TCListObject) getItem(position);
			h.text.setText(tlo.getText());
			setLine(h.sub1, tlo.getSub1());
			setLine(h.sub2, tlo.getSub2());

			// Only rows built for type 1 have image and initial views; in type 0 they stay null,
			// and this check guards them.
			if (type == TYPE_IMAGE) {
				if (tlo.getImg().equals("")) {
					h.image.setVisibility(View.GONE);
					h.initial.setVisibility(View.VISIBLE);
					h.initial.setText(Converter.getInitial(tlo.getText()));
				} else {
					h.initial.setVisibility(View.GONE);
					h.image.setVisibility(View.VISIBLE);
					// Clears the image the recycled view showed last, so it does not appear while
					// the new one loads.
					h.image.setImageDrawable(null);
					fil.DisplayImage(tlo.getImg(), h.image);
				}
			}
			return convertView;
		}

		/**
		 * Null or empty lines are hidden, so a row without sub1 takes up no space for it.
		 */
		private void setLine(TextView tv, String value) {
			if (value == null || value.length() == 0) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setVisibility(View.VISIBLE);
				tv.setText(value);
			}
		}

		private View buildRow(Holder h) {
			Context c = getContext();
			int pad = Converter.convertDpToPixel(16, c);
			// On a 2.0 density screen this gives 32 px of padding, an 88 px avatar and a 112 px
			// minimum row height.
			int size = Converter.convertDpToPixel(44, c);

			LinearLayout row = new LinearLayout(c);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setMinimumHeight(Converter.convertDpToPixel(56, c));
			row.setPadding(pad, pad / 2, pad, pad / 2);

			if (type == TYPE_IMAGE) {
				FrameLayout frame = new FrameLayout(c);
				LinearLayout.LayoutParams lpFrame = new LinearLayout.LayoutParams(size, size);
				lpFrame.rightMargin = pad;
				row.addView(frame, lpFrame);

				h.image = new RoundedImageView(c);
				// The image and the initial fill the same frame, one on top of the other; getView
				// shows only one of them.
				frame.addView(h.image, new FrameLayout.LayoutParams(size, size));

				h.initial = new TextView(c);
				h.initial.setGravity(Gravity.CENTER);
				h.initial.setTextColor(Color.WHITE);
				h.initial.setTextSize(18);
				GradientDrawable circle = new GradientDrawable();
				circle.setShape(GradientDrawable.OVAL);
				circle.setColor(Color.parseColor("#BDBDBD"));
				h.initial.setBackgroundDrawable(circle);
				frame.addView(h.initial, new FrameLayout.LayoutParams(size, size));
			}

			LinearLayout texts = new LinearLayout(c);
			texts.setOrientation(LinearLayout.VERTICAL);
			// Zero width with weight 1 gives the texts all the width left beside the avatar.
			row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

			h.text = new TextView(c);
			h.text.setTextSize(16);
			h.text.setTextColor(LO.getLo("textcolor"));
			texts.addView(h.text);

			h.sub1 = new TextView(c);
			h.sub1.setTextSize(13);
			h.sub1.setTextColor(Color.GRAY);
			texts.addView(h.sub1);

			h.sub2 = new TextView(c);
			h.sub2.setTextSize(13);
			h.sub2.setTextColor(Color.GRAY);
			texts.addView(h.sub2);

			UI.setFont(row);
			return row;
		}

		private static class Holder {
			RoundedImageView image;
			TextView initial;
			TextView text;
			TextView sub1;
			TextView sub2;
		}
	}
}
