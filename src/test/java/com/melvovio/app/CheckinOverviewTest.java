/*
 * Tests the check-in overview against the stub server. Each test opens the overview through the
 * launcher and changes state in one of two ways: as another device would, by posting straight to
 * the server, or as a user would, through the search screen and the menu. It then waits for the
 * counters, pages or local database rows to match. The helpers after the tests are shared with
 * other test classes. counters reads the three dashboard numbers as one string, so a whole state
 * can be awaited with one condition.
 */
package com.melvovio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvovio.app.modules.checkin.CheckinAttendeeDetail;
import com.melvovio.app.modules.checkin.CheckinDetailFragment;
import com.melvovio.app.modules.checkin.util.CheckinUtil;
import com.melvovio.app.modules.checkin.util.GetCheckinsTask;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.linaro20165914.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The check-in overview of event 1 ("Check-in" on its grid). */
public class CheckinOverviewTest extends AppTest {

	@Test
	public void refreshShowsTheServerCountsAndTheDashboard() throws Exception {
		Activity overview = openCheckin();
		// other devices check in three attendees and check one out
		post("checkin/checkinRegistrant", "scancode", "1001", "parenttype", "event", "parentid", "1");
		post("checkin/checkinRegistrant", "scancode", "1002", "parenttype", "event", "parentid", "1");
		post("checkin/checkinRegistrant", "scancode", "1003", "parenttype", "event", "parentid", "1");
		post("checkin/checkoutRegistrant", "scancode", "1002", "parenttype", "event", "parentid", "1");
		clickMenu(overview, "refresh");
		// Three check-ins and one check-out read as 3 checked in, 2 currently in and 1 checked
		// out.
		waitFor(() -> counters(overview).equals("3/2/1"));
		assertEquals("3", ((TextView) overview.findViewById(R.id.total_counter)).getText().toString());
	}

	@Test
	public void dashboardOfASessionShowsCountOfRegistrationsAndNoCheckoutHidesItsParts() throws Exception {
		// disablecheckout: no "check out all", no currently-in/checked-out counters, no checked-out page
		server.data().getJSONArray("checkinsettings").getJSONObject(0).put("disablecheckout", "1");
		Activity overview = openCheckin();
		waitFor(() -> menuItem(overview, "refresh") != null);
		assertNull(menuItem(overview, "Check out all attendees"));
		assertFalse(overview.findViewById(R.id.checkins_out_ll).isShown());
		assertFalse(overview.findViewById(R.id.checkins_in_ll).isShown());
		assertFalse(overview.findViewById(R.id.checkins_counter_border_1).isShown());
		assertFalse(overview.findViewById(R.id.checkins_counter_border_2).isShown());
		// Without checkout the pager has two pages; the checked-out page, position 2 in the other
		// tests, is gone.
		assertEquals(2, ((ViewPager) overview.findViewById(R.id.pager)).getAdapter().getCount());

		post("checkin/checkinRegistrant", "scancode", "1001", "parenttype", "session", "parentid", "1");
		post("checkin/checkinRegistrant", "scancode", "1004", "parenttype", "session", "parentid", "1");
		Intent intent = new Intent().putExtra("eventid", "1").putExtra("parenttype", "session").putExtra("parentid", "1");
		// Opens the dashboard of session 1 directly, with the extras naming its parent type and
		// id.
		Navigation.open(overview, intent, CheckinDetailFragment.class, "Opening keynote");
		Activity session = follow(overview);
		// A session's counter reads check-ins over registrations, here 2 of 120, and the progress
		// bar carries the same two numbers.
		waitFor(() -> "2/120".equals(((TextView) session.findViewById(R.id.total_counter)).getText().toString()));
		ProgressBar bar = session.findViewById(R.id.progressBar);
		assertEquals(120, bar.getMax());
		assertEquals(2, bar.getProgress());
	}

	@Test
	public void checkOutAllChecksOutEveryoneCheckedIn() throws Exception {
		Activity overview = openCheckin();
		checkInFromSearch(overview, "Anna");
		checkInFromSearch(overview, "Bram");
		post("checkin/checkinRegistrant", "scancode", "1003", "parenttype", "event", "parentid", "1");
		clickMenu(overview, "refresh");
		// Two check-ins from this device plus one posted by another device make 3 in total, all
		// still in.
		waitFor(() -> counters(overview).equals("3/3/0"));

		clickMenu(overview, "Check out all attendees");
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button confirms; the server's count then shows all three checked out.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> eventCount().getString("checkoutcount").equals("3"));
		clickMenu(overview, "refresh");
		// After the refresh: 3 checked in, 0 in and 3 out.
		waitFor(() -> counters(overview).equals("3/0/3"));
		// this device's two check-ins got their checkouts, listed on the checked-out page
		((ViewPager) overview.findViewById(R.id.pager)).setCurrentItem(2);
		waitFor(() -> findText(page(overview, 2), "Anna Peeters") != null && findText(page(overview, 2), "Bram De Smet") != null);
		// The attendee checked in by the other device's post is not listed.
		assertNull(findText(page(overview, 2), "Clara Janssens"));
		// No row is left unsynced, so the check-outs have reached the server.
		waitFor(() -> DB.getSize("checkins", "synced", "0") == 0);

		// swiping Anna's check-out away on her detail deletes it on the server too
		click(findText(page(overview, 2), "Anna Peeters"));
		CheckinAttendeeDetail detail = fragment(follow(overview));
		ListView rows = detail.getListView();
		waitFor(() -> rows.getCount() == 2);
		// The detail lists a check-in row and a check-out row. The index of the one whose texts
		// include Checked out is dismissed, as a swipe would do.
		detail.onDismiss(rows, new int[]{texts(rows.getChildAt(0)).toString().contains("Checked out") ? 0 : 1});
		waitFor(() -> eventCount().getString("checkoutcount").equals("2"));
		// The server is back to two check-outs, and this device's four rows drop to three, all
		// synced.
		waitFor(() -> DB.getSize("checkins") == 3 && DB.getSize("checkins", "synced", "0") == 0);
	}

	@Test
	public void checkOutAllMarksEveryUnsyncedCheckOutSynced() throws Exception {
		Activity overview = openCheckin();
		// two check-outs scanned while offline: the server has not named their attendees yet
		for (String code : new String[]{"1001", "1002"}) {
			// Rows written straight into the local table with synced 0, as an offline scan would
			// leave them.
			UtilsTest.row("checkins", "id", code, "scancode", code, "time", String.valueOf(System.currentTimeMillis()),
					"ischeckin", "0", "deleted", "0", "synced", "0", "parenttype", "event", "parentid", "1");
		}
		clickMenu(overview, "Check out all attendees");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Check out all must leave none of these rows unsynced.
		waitFor(() -> DB.getSize("checkins", "synced", "0") == 0);
	}

	@Test
	public void theLatestRowByNumberDecidesTheCheckinStateAndGetCheckinsStoresTheServersRows() throws Exception {
		openCheckin();
		// this device checked 1001 in as row 9 and out as row 10
		UtilsTest.row("checkins", "id", "9", "scancode", "1001", "ischeckin", "1");
		UtilsTest.row("checkins", "id", "10", "scancode", "1001", "ischeckin", "0");
		// Row 10, the higher id, is a check-out, so 1001 reads as not checked in.
		assertFalse(new CheckinUtil(RuntimeEnvironment.getApplication(), "event", "1").isCheckedIn("1001"));

		// another device's check-in is stored once, under a new local id, as synced
		post("checkin/checkinRegistrant", "scancode", "1003", "parenttype", "event", "parentid", "1");
		assertEquals("done", getCheckins());
		// The second run must not store the server's row again.
		assertEquals("done", getCheckins());
		assertEquals(1, DB.getSize("checkins", "scancode", "1003"));
		// Ids 9 and 10 are taken locally, so the stored row gets 11.
		assertEquals("11", DB.getFirstObject("checkins", "scancode", "1003").get("id"));
		assertEquals("1", DB.getFirstObject("checkins", "scancode", "1003").get("synced"));
		assertTrue(new CheckinUtil(RuntimeEnvironment.getApplication(), "event", "1").isCheckedIn("1003"));
		// the server's error reaches the callback
		Event.getInstance().setId("99");
		// An id the stub server does not know makes it answer with an error, and the task passes
		// that text to loadingError.
		assertEquals("Unknown event 99", getCheckins());
		// Set back so later calls in this test act on event 1 again.
		Event.getInstance().setId("1");
	}

	/** Runs GetCheckinsTask: "done" or the error it reports. */
	private static String getCheckins() {
		String[] result = new String[1];
		// The callback writes the outcome into the array, which waitFor polls; either an error or
		// completion ends the wait.
		new GetCheckinsTask(RuntimeEnvironment.getApplication(), new CheckinUtil.LoadingCallback() {
			public void loadingStarted() {}
			public void loadingError(String error) { result[0] = error; }
			public void loadingCompleted() { result[0] = "done"; }
		}).execute();
		waitFor(() -> result[0] != null);
		return result[0];
	}

	@Test
	public void aRecreatedOverviewKeepsItsPagesAndRefreshes() throws Exception {
		Activity overview = openCheckin();
		checkInFromSearch(overview, "Clara");
		// A second overview is built from the first one's intent and then recreated, as after a
		// configuration change.
		org.robolectric.android.controller.ActivityController<ScreenActivity> recreated = Robolectric.buildActivity(ScreenActivity.class, overview.getIntent()).setup();
		recreated.recreate();
		Activity again = recreated.get();
		// The checked-in page must show the earlier check-in again without a refresh.
		waitFor(() -> findText(page(again, 1), "Clara Janssens") != null);
		clickMenu(again, "refresh");
		waitFor(() -> counters(again).equals("1/1/0"));
		assertEquals("1", ((TextView) again.findViewById(R.id.total_counter)).getText().toString());
	}

	@Test
	public void checkedInPageListsTheAttendeesCheckedInHere() throws Exception {
		Activity overview = openCheckin();
		checkInFromSearch(overview, "Clara");
		checkInFromSearch(overview, "Dirk");
		((ViewPager) overview.findViewById(R.id.pager)).setCurrentItem(1);
		waitFor(() -> findText(page(overview, 1), "Clara Janssens") != null && findText(page(overview, 1), "Dirk Maes") != null);
		// A registrant never checked in here stays off the page.
		assertNull(findText(page(overview, 1), "Anna Peeters"));
	}

	@Test
	public void checkinsMadeOfflineSyncWhenTheNetworkComesBack() throws Exception {
		Activity overview = openCheckin();
		Activity search = search(overview, "ters");
		waitFor(() -> row(search, "Anna") != null && row(search, "Eva") != null);
		// the network goes away
		server.stop();
		setOnline(false);
		waitFor(() -> findText(search, "No internet connection") != null);
		click(row(search, "Anna").findViewById(R.id.checkin));
		click(row(search, "Eva").findViewById(R.id.checkin));
		// Both check-ins are kept locally, unsynced.
		waitFor(() -> DB.getSize("checkins", "synced", "0") == 2);
		leave(search, overview);
		waitFor(() -> findText(overview, "No internet connection") != null);
		// Offline, the search entry cannot be clicked, and the refresh icon shows that unsynced
		// items wait.
		assertFalse(overview.findViewById(R.id.search).isClickable());
		waitFor(() -> iconOf(menuItem(overview, "refresh")) == R.drawable.navbar_sync_unsynceditems);

		// back online, with a server that no longer knows Anna's code: Eva's check-in is sent,
		// Anna's rejected one is dropped, and the refresh icon no longer shows unsynced items
		server = StubServer.start(android.net.Uri.parse(overview.getString(R.string.base_api_url)).getPort());
		// Changing the first registrant's code makes the server reject that pending check-in.
		server.data().getJSONArray("registrants").getJSONObject(0).put("scancode", "9999");
		setOnline(true);
		waitFor(() -> DB.getSize("checkins", "synced", "0") == 0);
		assertEquals("1", eventCount().getString("checkincount"));
		// The only row left is the other check-in, with code 1005, so the rejected one was removed
		// locally.
		assertEquals(1, DB.getSize("checkins", "scancode", "1005"));
		assertEquals(1, DB.getSize("checkins"));
		assertTrue(overview.findViewById(R.id.search).isClickable());
		assertNull(findText(overview, "No internet connection"));
		waitFor(() -> iconOf(menuItem(overview, "refresh")) == R.drawable.navbar_sync);
	}

	static int iconOf(MenuItem item) {
		// The resource id the icon was made from, so icons are compared as drawable resources.
		return Shadows.shadowOf(item.getIcon()).getCreatedFromResId();
	}

	// ---- helpers (also used by RegistrantSearchTest) ----

	static Activity openCheckin() {
		return openModule(openEvent("Melvovio Summit"), "Check-in");
	}

	/** "checked in/currently in/checked out" as the overview's counters read. */
	static String counters(Activity a) {
		return ((TextView) a.findViewById(R.id.checkins_total)).getText() + "/" + ((TextView) a.findViewById(R.id.checkins_in)).getText()
				+ "/" + ((TextView) a.findViewById(R.id.checkins_out)).getText();
	}

	/** The view of the overview's pager page at the position. */
	static View page(Activity overview, int position) {
		// Pager pages are found by the tag FragmentPagerAdapter gives its fragments, built from
		// the pager's id and the position.
		return fragment(overview).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
	}

	/** Posts to the stub server as another device would; the reply's data. */
	static Object post(String path, String... kv) throws Exception {
		List<NameValuePair> params = new ArrayList<>();
		// Arguments come as key, value pairs.
		for (int i = 0; i < kv.length; i += 2) {
			params.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		}
		// Goes through the app's own request code, so the reply comes from the same server the app
		// uses. Any status other than 200 fails with the whole reply as the message.
		JSONObject reply = new JSONObject(Internet.request(path, params, RuntimeEnvironment.getApplication()));
		assertEquals(reply.toString(), "200", reply.getString("status"));
		return reply.get("data");
	}

	/** The server's count row of event 1. */
	static JSONObject eventCount() throws Exception {
		// data is an array whose first object holds the counts as strings, such as checkincount
		// and checkoutcount.
		return ((JSONArray) post("checkin/checkincount", "eventid", "1")).getJSONObject(0);
	}

	/** Switches the device's network and sends the connectivity broadcast. */
	static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		// The broadcast tells the app's receivers about the change, and idling the looper delivers
		// it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Finishes the screen and resumes the one under it. */
	static void leave(Activity screen, Activity under) {
		screen.finish();
		// The screen below is resumed by hand, then the looper runs what it posts.
		new android.app.Instrumentation().callActivityOnResume(under);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the search screen from the overview and submits the query. */
	static Activity search(Activity overview, String query) {
		click(overview.findViewById(R.id.search));
		Activity search = follow(overview);
		// The overview is paused as it would be under the new screen, so the resume in leave is a
		// real return.
		new android.app.Instrumentation().callActivityOnPause(overview);
		submit(search, query);
		return search;
	}

	static void submit(Activity search, String query) {
		waitFor(() -> find(search.getWindow().getDecorView(), SearchView.class) != null);
		// true submits the query at once.
		find(search.getWindow().getDecorView(), SearchView.class).setQuery(query, true);
	}

	/** Searches the name, checks the registrant in from its row, and goes back to the overview. */
	static void checkInFromSearch(Activity overview, String name) throws Exception {
		Activity search = search(overview, name);
		waitFor(() -> row(search, name) != null);
		// Counted before the click, so the wait checks for exactly one new synced row, meaning the
		// check-in reached the server.
		int before = DB.getSize("checkins", "synced", "1");
		click(row(search, name).findViewById(R.id.checkin));
		waitFor(() -> DB.getSize("checkins", "synced", "1") == before + 1);
		leave(search, overview);
	}

	/** The result row whose name starts with the text. */
	static View row(Activity search, String name) {
		ListView list = search.findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(R.id.text);
			// Only rows already on screen are searched. Matching is by prefix, so a first name
			// finds the full name.
			if (text.getText().toString().startsWith(name)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The action bar's menu item (its rebuild waits for the next frame). */
	static MenuItem menuItem(Activity a, String title) {
		// Runs 50 ms of the main looper first, so a pending menu rebuild has taken place.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Menu menu = find(a.getWindow().getDecorView(), Toolbar.class).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	static void clickMenu(Activity a, String title) {
		waitFor(() -> menuItem(a, title) != null);
		// The item is looked up again after the wait and run through the toolbar's menu as a tap
		// would.
		find(a.getWindow().getDecorView(), Toolbar.class).getMenu().performIdentifierAction(menuItem(a, title).getItemId(), 0);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends View> T find(View view, Class<T> type) {
		// Depth-first: the view itself, then each child in order, and the first match is returned.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
