/*
 * A small coloured label TextView with a filled, outlined background. Every constructor goes
 * through init, which sets the text, padding, wrap-content LinearLayout params with a right margin
 * of 10, the text colour, and a GradientDrawable outlined in the text colour. The Preset
 * constructor picks localized text and a background colour for four session states, always with
 * white text and rounded corners.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.localization.Localization;

public class Tag extends TextView {
	public enum Type{
		ROUND,
		ROUNDED_CORNERS
	}
	
	public enum Preset {
		FULL, CLOSED, REGISTRATION_REQUIRED, REGISTERED
	}
	
	private int backgroundColor;
	private int textColor;
	private String text;
	
	public Tag(Context context, String text) {
		// Defaults to black text on white.
		this(context, text, Color.BLACK, Color.WHITE);
	}
	
	public Tag(Context context, String text, int textcolor, int backgroundcolor) {
		super(context);
		init(context, text, textcolor, backgroundcolor, Type.ROUNDED_CORNERS);
	}

	public Tag(Context context, String text, int textcolor, int backgroundcolor, Type type) {
		super(context);
		init(context, text, textcolor, backgroundcolor, type);
	}


	public Tag(Context context, Preset preset) {
		super(context);
		
		// The checks run in order; REGISTERED and a null preset both fall through to the final
		// branch.
		if (preset == Preset.FULL) {
			init(context, Localization.getStringByName(context, "session_label_full"), 
					Color.WHITE, Color.rgb(231, 76, 60), Type.ROUNDED_CORNERS); // red: E74C3C
		}
		else if (preset == Preset.CLOSED) {
			init(context, Localization.getStringByName(context, "session_label_closed"), 
					Color.WHITE, Color.rgb(231, 76, 60), Type.ROUNDED_CORNERS); // red: E74C3C
		}
		
		else if (preset == Preset.REGISTRATION_REQUIRED) {
			init(context, Localization.getStringByName(context, "session_label_registrationrequired"), 
					Color.WHITE, Color.rgb(243, 156, 18), Type.ROUNDED_CORNERS); // orange: F39C12
		}
		else {
			init(context, Localization.getStringByName(context, "session_label_registered"), 
					Color.WHITE, Color.rgb(46, 204, 113), Type.ROUNDED_CORNERS); // green: 2ECC71
		}
	}	
	
	public void setMargin(int mw, int mh){
		// This cast expects LinearLayout params, which init sets. The new margins replace the
		// right margin of 10 and apply mw to both sides and mh to top and bottom.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
		lp.setMargins(mw, mh, mw, mh);
		setLayoutParams(lp);
	}
	
	private void init(Context context, String text, int textcolor, int backgroundcolor, Type type) {
		setText(text);
		setPadding(8, 8, 12, 12);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.rightMargin = 10;
		setLayoutParams(lp);
		setTextColor(textcolor);
		UI.setFont(this);
		
		GradientDrawable gd = new GradientDrawable();
       gd.setColor(backgroundcolor);
       // ROUND uses a radius of 100, which gives fully rounded ends to any tag less than 200
       // pixels tall.
       if(type == Type.ROUNDED_CORNERS)
    	   gd.setCornerRadius(10);
       else
    	   gd.setCornerRadius(100);
       gd.setStroke(2, textcolor);
       setBackgroundDrawable(gd);   
	}

}
