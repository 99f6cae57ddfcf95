/*
 * A row view that inflates a checkbox-and-label layout into itself and styles it with the app's
 * font, text colour and background helpers. A tap anywhere on the row flips the checkbox. Any
 * listener attached through setOnCheckChangeListener therefore fires for row taps as well as for
 * direct taps on the box.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.UI;
import com.melvovio.linaro20165914.R;

public class CheckboxCell extends LinearLayout implements View.OnClickListener {
	private TextView tv;
	private CheckBox checkbox;

	public CheckboxCell(Context context) {
		super(context);
		construct();
	}
	
	public CheckboxCell (Context context, String text, CompoundButton.OnCheckedChangeListener listener, boolean isChecked ) {
		super(context);
		construct();
		setText(text);
		// The initial state is applied before the listener is attached, so building the cell does
		// not fire the listener.
		setChecked(isChecked);
		setOnCheckChangeListener(listener);
	}
	
	private void construct() {
		LayoutInflater.from(getContext()).inflate(R.layout.cell_checkbox, this);
		UI.setFont(this);
		setOnClickListener(this);
		
		checkbox = (CheckBox) findViewById(R.id.checkbox);
		
		tv = (TextView) findViewById(R.id.text);
		tv.setTextSize(15);
		tv.setTextColor(LO.getLo("textcolor"));
		
		findViewById(R.id.innerwrapper).setBackgroundDrawable(UI.getBackground());
	}

	public void setText(String text) {
		tv.setText(text);
	}
	
	public void setOnCheckChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		checkbox.setOnCheckedChangeListener(listener);
	}
	
	public void setChecked(boolean isChecked) {
		checkbox.setChecked(isChecked);
	}
	
	@Override
	public void onClick(View v) {
		// toggle flips the box and notifies the registered OnCheckedChangeListener, just as a
		// direct tap on the checkbox would.
		checkbox.toggle();
	}
	
}
