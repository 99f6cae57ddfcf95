/*
 * Robolectric unit tests that first insert database rows through row() and then call the utilities
 * with the application context, checking only returned values, generated bitmaps and view state.
 * The date test switches the current event on the Event singleton, and the assertions show that
 * the format then follows the selected event's row, or the app row when the event has none. The
 * icon test reads the marker's private fields by reflection because that class offers no getters.
 * The view test attaches a RoundedImageView to a throwaway activity so that touch events reach it.
 */
package com.melvovio.app;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.DistanceUnit;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.IconProvider;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.Separator;
import com.melvovio.linaro20165914.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of Dateparser, DistanceUnit and IconProvider, and the views' own behaviour. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private final Context c = RuntimeEnvironment.getApplication();

	/**
	 * Columns and values alternate in pairs, and an odd count runs past the end of the array and
	 * throws.
	 */
	static void row(String table, String... pairs) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			cv.put(pairs[i], pairs[i + 1]);
		}
		DB.insert(table, cv);
	}

	@Test
	public void dateparserMapsTheEventOrAppFormatInTheUsersLanguage() throws Exception {
		// This is the app format; the assertions below show YY as the four-digit year, mm as a
		// numeric month, dd as the day, HH as the hour and ii as the minutes.
		row("app", "id", "1", "datetimeformat", "YY-mm-dd HH:ii");
		row("events", "id", "dp1", "datetimeformat", "dd/MM/YY HH:ii");
		row("events", "id", "dp2");
		row("events", "id", "dp3", "datetimeformat", "dd FF YY HH:ii");
		row("events", "id", "dp4", "datetimeformat", "dd/MM/YY");
		String time = "2016-09-14 15:05:00";

		// MM is a short month name; the date part ends at the first space.
		Event.getInstance().setId("dp1");
		assertEquals("14/Sep/2016", Dateparser.toDate(c, time));
		assertEquals("15:05", Dateparser.toTime(c, time));
		assertEquals("14/Sep/2016 15:05", Dateparser.toDateTime(c, time));
		// Java formats the Dutch (Belgium) month name here rather than the test spelling it out,
		// so the check does not depend on the platform's locale data.
		Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2016-09-14");
		assertEquals("14/" + new SimpleDateFormat("MMM", new Locale("nl", "BE")).format(date) + "/2016", Dateparser.toDate(c, date, "nl_BE"));
		// A date not in the stored "yyyy-MM-dd" form gives an empty string rather than an
		// exception.
		assertEquals("", Dateparser.toDate(c, "14.09.2016"));

		// An event without a format takes the app's; mm is a numeric month there.
		Event.getInstance().setId("dp2");
		assertEquals("2016-09-14", Dateparser.toDate(c, time));
		assertEquals("15:05", Dateparser.toTime(c, time));

		// FF is the full month; a format without a time part gives no time.
		Event.getInstance().setId("dp3");
		assertEquals("14 September 2016 15:05", Dateparser.toDateTime(c, time));
		Event.getInstance().setId("dp4");
		assertEquals("", Dateparser.toTime(c, time));
	}

	@Test
	public void distanceUnitFollowsTheCountryAndLabelsFromLocalization() {
		// The US, the UK and Myanmar count as imperial, and so does a null locale; other countries
		// are metric.
		assertEquals(DistanceUnit.IMPERIAL, DistanceUnit.getByLocale(Locale.US).toString());
		assertEquals(DistanceUnit.IMPERIAL, DistanceUnit.getByLocale(Locale.UK).toString());
		assertEquals(DistanceUnit.IMPERIAL, DistanceUnit.getByLocale(new Locale("my", "MM")).toString());
		assertEquals(DistanceUnit.IMPERIAL, DistanceUnit.getByLocale(null).toString());
		assertEquals(DistanceUnit.METRIC, DistanceUnit.getByLocale(new Locale("nl", "BE")).toString());

		row("localization", "id", "settings_metric_miles", "value", "Miles");
		row("localization", "id", "settings_metric_miles_short", "value", "mi");
		row("localization", "id", "settings_metric_kilometers", "value", "Kilometers");
		row("localization", "id", "settings_metric_kilometers_short", "value", "km");
		assertEquals("Miles", new DistanceUnit(DistanceUnit.IMPERIAL).getUnit(c));
		assertEquals("mi", new DistanceUnit(DistanceUnit.IMPERIAL).getShortUnit(c));
		assertEquals("Kilometers", new DistanceUnit(DistanceUnit.METRIC).getUnit(c));
		// A unit name that matches neither constant gets the kilometre labels.
		assertEquals("km", new DistanceUnit("other").getShortUnit(c));
		// Without a context the label is empty.
		assertEquals("", new DistanceUnit(DistanceUnit.METRIC).getUnit(null));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void iconProviderDrawsTheCountOnACopyOfTheClusterIcon() {
		IconProvider provider = new IconProvider(c);
		MarkerOptions seven = provider.getIconData(7);
		// The cluster icon is centred on its point. The default anchorV of this MarkerOptions is
		// 1, so IconProvider must set the anchor itself.
		assertEquals(0.5f, (float) ReflectionHelpers.getField(seven, "anchorU"), 0f);
		assertEquals(0.5f, (float) ReflectionHelpers.getField(seven, "anchorV"), 0f);

		// This is the untouched cluster bitmap that the provider draws on.
		Bitmap base = ((BitmapDrawable) c.getResources().getDrawable(R.drawable.cluster)).getBitmap();
		Bitmap icon = icon(seven);
		assertEquals(base.getWidth(), icon.getWidth());
		assertEquals(base.getHeight(), icon.getHeight());
		// The comparison uses an ARGB_8888 copy so that pixels, not bitmap configuration, decide
		// the result. A difference means the count was drawn onto a new bitmap.
		assertFalse(icon.sameAs(base.copy(Bitmap.Config.ARGB_8888, false)));
		assertFalse(icon.sameAs(icon(provider.getIconData(8))));
		// The same count gives identical pixels and a different count gives different ones, so the
		// drawing depends only on the number.
		assertTrue(icon.sameAs(icon(provider.getIconData(7))));
	}

	@Test
	public void aRoundImageIsTappableAndFitsItsRoomAndASeparatorFromXmlTakesItsText() {
		RoundedImageView image = new RoundedImageView(c);
		boolean[] tapped = {false};
		image.setOnClickListener(v -> tapped[0] = true);
		// Attaching the view to an activity gives it a window, so it can receive the touch events
		// below.
		Robolectric.setupActivity(android.app.Activity.class).setContentView(image);
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		// View posts the click to the main looper on ACTION_UP, so the looper must run before the
		// flag is checked.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tapped[0]);

		// wrap_content in 200 px, measured twice
		image.setBorderWidth(4);
		int spec = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST);
		// Calling forceLayout before each pass stops View from reusing its cached measurement, so
		// the second pass really measures again with the same spec.
		for (int i = 0; i < 2; i++) {
			image.forceLayout();
			image.measure(spec, spec);
		}
		assertEquals(200, image.getMeasuredWidth());
		assertEquals(202, image.getMeasuredHeight());

		// The empty attribute set builds the Separator as if inflated from XML without attributes,
		// and setText must still reach its R.id.text child.
		Separator separator = new Separator(c, Robolectric.buildAttributeSet().build());
		separator.setText("Travel");
		assertEquals("Travel", ((TextView) separator.findViewById(R.id.text)).getText().toString());
	}

	private static Bitmap icon(MarkerOptions options) {
		// This helper reaches through the private fields icon and bitmap, so renaming either field
		// breaks these assertions.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(options, "icon"), "bitmap");
	}
}
