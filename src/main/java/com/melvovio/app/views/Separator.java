/*
 * A section header that inflates a layout holding one text view and styles it with the font and
 * with background and text colours looked up in LO. Its text comes from the constructor, from the
 * XML attribute, or from a later setText call.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.UI;
import com.melvovio.linaro20165914.R;

public class Separator extends LinearLayout{
	private TextView tv;

	public Separator(Context context) {
		super(context);
		construct();
	}
	public Separator(Context context, String string) {
		super(context);
		construct();
		tv.setText(string);
	}

	/**
	 * Used from XML. The text attribute is shown when it is non-empty; setText can set it later.
	 */
	public Separator(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Index 0 reads the first attribute of the separator styleable. The array is recycled
		// before construct, since only the string is kept.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.separator);
		String string = a.getString(0);
		a.recycle();
		construct();
		
		// A null or empty attribute leaves the layout's own text in place.
		if(string!=null && !string.equals("")){
			tv.setText(string);
		}
	}
	
	public void setText(String text){
		tv.setText(text);
	}

	private void construct() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.separator, this);
		tv = (TextView) findViewById(R.id.text);
		UI.setFont(tv);
		tv.setBackgroundColor(LO.getLo("seperatorBackgroundColor"));
		tv.setTextColor(LO.getLo("separatorTextColor"));
	}

}
