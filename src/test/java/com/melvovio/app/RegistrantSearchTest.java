/*
 * Drives the registrant search reached from the check-in overview, using the overview helpers
 * imported from CheckinOverviewTest. Each test runs a query, acts on the listed rows, and then
 * checks three things: what the screen shows, the local checkins table and the overview's
 * counters. The tests change the shared server seed, such as a registrant's scancode, before the
 * app acts on it. names reads the visible rows. swipe feeds a hand-built touch gesture to a list
 * and then runs the main looper so the app's reaction settles before the test asserts.
 */
package com.melvovio.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.modules.checkin.CheckinRegistrantList;
import com.melvovio.app.utils.database.DB;
import com.melvovio.linaro20165914.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.melvovio.app.CheckinOverviewTest.leave;
import static com.melvovio.app.CheckinOverviewTest.checkInFromSearch;
import static com.melvovio.app.CheckinOverviewTest.counters;
import static com.melvovio.app.CheckinOverviewTest.eventCount;
import static com.melvovio.app.CheckinOverviewTest.openCheckin;
import static com.melvovio.app.CheckinOverviewTest.page;
import static com.melvovio.app.CheckinOverviewTest.row;
import static com.melvovio.app.CheckinOverviewTest.search;
import static com.melvovio.app.CheckinOverviewTest.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Registrant search (from the overview's search button) and the attendee detail. */
public class RegistrantSearchTest extends AppTest {

	@Test
	public void searchListsTheMatchesAndChecksOneInFromItsRow() throws Exception {
		Activity overview = openCheckin();
		Activity search = search(overview, "es");
		// event 1's Dirk Maes and Frank Claes; event 2's Hugo Willems is not listed
		waitFor(() -> row(search, "Dirk") != null);
		assertEquals(Arrays.asList("Dirk Maes", "Frank Claes"), names(search));

		View dirk = row(search, "Dirk");
		click(dirk.findViewById(R.id.checkin));
		// The check-in shows as a ColorDrawable background of exactly this ARGB colour. The
		// instanceof test comes first because the cast would otherwise throw while the row still
		// has another background or none.
		waitFor(() -> dirk.getBackground() instanceof ColorDrawable && ((ColorDrawable) dirk.getBackground()).getColor() == Color.parseColor("#995cb85c"));
		leave(search, overview);
		// The counters read 1/1/0 once the overview is in front again, so the check-in made from
		// the search reached the overview's totals.
		waitFor(() -> counters(overview).equals("1/1/0"));
	}

	@Test
	public void noMatchEmptySearchAndServerErrorAreShown() throws Exception {
		Activity overview = openCheckin();
		Activity search = search(overview, "zzz");
		// An unmatched query is reported by an alert dialog, so the test reads the latest dialog's
		// message. String.valueOf turns a null message into the text "null", so equals returns
		// false instead of throwing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "No results".equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertTrue(names(search).isEmpty());

		submit(search, "Frank");
		waitFor(() -> row(search, "Frank") != null);
		assertNull(findText(search, "Start typing a name"));
		// an empty search brings the placeholder back
		((CheckinRegistrantList) fragment(search)).onQueryTextSubmit("");
		assertNotNull(findText(search, "Start typing a name"));

		// the server no longer knows Frank's code: its error shows in the panel, OK closes it
		server.data().getJSONArray("registrants").getJSONObject(5).put("scancode", "9999");
		// Only the server's copy of Frank's code was changed, so the app still sends 1006 and the
		// server's error names that code.
		click(row(search, "Frank").findViewById(R.id.checkin));
		waitFor(() -> findText(search, "Unknown scancode 1006") != null);
		click(search.findViewById(R.id.error_ok_btn));
		assertTrue(search.findViewById(R.id.error).getVisibility() == View.GONE);
		// A rejected check-in stores nothing locally.
		assertEquals(0, DB.getSize("checkins"));
	}

	@Test
	public void attendeeDetailShowsTheCheckinsAndASwipeDeletesOne() throws Exception {
		Activity overview = openCheckin();
		checkInFromSearch(overview, "Anna");
		((ViewPager) overview.findViewById(R.id.pager)).setCurrentItem(1);
		waitFor(() -> findText(page(overview, 1), "Anna Peeters") != null);
		click(findText(page(overview, 1), "Anna Peeters"));
		Activity detail = follow(overview);
		waitFor(() -> findText(detail, "Melvovio Summit") != null);
		assertEquals("A", ((TextView) detail.findViewById(R.id.initial)).getText().toString());
		assertEquals("Anna Peeters", ((TextView) detail.findViewById(R.id.name)).getText().toString());
		assertEquals("Designer, Studio Noord", ((TextView) detail.findViewById(R.id.sub)).getText().toString());

		swipe(detail.findViewById(android.R.id.list), 0);
		// Swiping the first row deletes Anna's only check-in. The detail then no longer lists the
		// event, and the server's count for it is back to 0.
		waitFor(() -> DB.getSize("checkins") == 0);
		assertNull(findText(detail, "Melvovio Summit"));
		assertEquals("0", eventCount().getString("checkincount"));
	}

	/** The names listed on the search screen. */
	static List<String> names(Activity search) {
		// Reads only the children the ListView has laid out, so rows scrolled off screen are not
		// included. Each row's R.id.text holds the full name.
		ListView list = search.findViewById(android.R.id.list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
		}
		return names;
	}

	/** Drags the row at the position most of the list's width to the right. */
	static void swipe(ListView list, int position) {
		View row = list.getChildAt(position);
		// The vertical middle of the row, so every event of the gesture lands on the same row.
		float y = row.getTop() + row.getHeight() / 2f;
		// The x positions start near the left edge, pass 30 % and end at 80 % of the width. On a
		// 480 px wide list these are 10, 144 and 384.
		float[] xs = {10, list.getWidth() * 0.3f, list.getWidth() * 0.8f};
		// All four events share down time t and are 50 ms apart, so they form one 150 ms gesture.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, xs[1], y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, xs[2], y, 0));
		// The UP reuses the last x, so the release adds no further movement.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, xs[2], y, 0));
		// Advancing the main looper by a simulated second lets the work the swipe scheduled run
		// before the test checks the database.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
