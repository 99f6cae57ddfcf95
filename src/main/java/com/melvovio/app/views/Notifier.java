/*
 * A banner that pins itself to the bottom of a RelativeLayout parent and shows the message text
 * and background colour held in App. The resource argument picks the indicator: zero shows the
 * progress view, and any other value is set as the icon image.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.utils.App;
import com.melvovio.linaro20165914.R;

public class Notifier extends RelativeLayout {

	public Notifier(Context context, int resource) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		
		inflater.inflate(R.layout.notifier, this);
		
		TextView tv = (TextView) findViewById(R.id.text);
		tv.setText(App.notify);
		
		if (resource == 0)
			findViewById(R.id.prog).setVisibility(View.VISIBLE);
		else
			((ImageView) findViewById(R.id.icon)).setImageResource(resource);
		
		findViewById(R.id.notificationmain).setBackgroundColor(App.notifycolor);
		
		// A RelativeLayout's default params are RelativeLayout.LayoutParams, which is what makes
		// this cast and addRule valid.
		LayoutParams params = (LayoutParams) generateDefaultLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		setLayoutParams(params);
	}
	
}
