/*
 * Supplies map cluster markers whose icon is the cluster drawable with the cluster's marker count
 * drawn in its center. The constructor prepares the base bitmap once, along with a white, bold,
 * centered paint 18dp high. Each getIconData call copies that bitmap, draws the count on the copy
 * and returns marker options anchored at the icon's center.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melvovio.linaro20165914.R;

import pl.mg6.android.maps.extensions.ClusteringSettings;

public class IconProvider implements ClusteringSettings.IconDataProvider {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	Context context;
	Bitmap base;
	int five;

	public IconProvider(Context context) {
		super();
		this.context = context;

		// The resource bitmap is kept unchanged and copied on each call, so counts never build up
		// on it.
		base = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.cluster)).getBitmap();

		int fontsize = 18;
		int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontsize, context.getResources()
				.getDisplayMetrics());
		// Holds 5dp converted to pixels for the current display density.
		five = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources()
				.getDisplayMetrics());

		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setAntiAlias(true);
		paint.setARGB(255, 255, 255, 255);
	}

	@Override
	public MarkerOptions getIconData(int markersCount) {
		// The copy is mutable ARGB_8888, so it can be drawn on while the base stays unchanged.
		Bitmap bmp = base.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bmp);
		// Integer division runs before widening, so an odd width of 41 gives 20.0.
		float x = canvas.getWidth() / 2;
		int cy = canvas.getHeight() / 2;
		// vertically center the text on the bitmap
		float y = (int) (cy - (paint.descent() + paint.ascent()) / 2);


		canvas.drawText(String.valueOf(markersCount), x, y, paint);
		MarkerOptions options = new MarkerOptions();
		// Centers the icon on the cluster position rather than placing its bottom edge there.
		options.anchor(0.5f, 0.5f);

		BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bmp);
		options.icon(descriptor);

		return options;
	}

}
