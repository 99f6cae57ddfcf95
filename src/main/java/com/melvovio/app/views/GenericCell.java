/*
 * A row view that inflates any layout resource given to it. Callers fill its TextViews and set its
 * click handler through chained calls, each of which returns the same cell.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.UI;

import java.util.HashMap;

public class GenericCell extends LinearLayout {
	private int layoutId;
	private HashMap<Integer, String> textViewBindings;
	
	public GenericCell(Context context, int layoutId) {
		super(context);
		this.layoutId = layoutId;
		construct();
	}
	
	private void construct() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		
		inflater.inflate(this.layoutId, this);
		UI.setFont(this);
	}
	
	public GenericCell setTextView(int id, String value) {
		// The id must name a TextView inside the inflated layout. Another view type fails the
		// cast, and an unknown id gives null, so setText throws.
		TextView tv = (TextView) findViewById(id);
		tv.setText(value);
		
		return this;
	}
	
	public GenericCell onClickListener(View.OnClickListener listener) {
		setOnClickListener(listener);
		return this;
	}
	

}
