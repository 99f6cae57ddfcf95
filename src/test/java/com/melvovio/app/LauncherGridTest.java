/*
 * Robolectric tests of the event launcher's module grid, run against the seeded test server
 * reached through the inherited server field. Each test opens an event screen, then acts on a grid
 * cell, the pager or the options menu. It checks the Intent the launcher starts next, read through
 * started. Changes to the seed, as in removeLauncher, must come before the event is opened,
 * because the grid is built from what the app loads then. Two flows restart the launcher: an event
 * with a single module, and a module reached through Login, which comes back with a link to it.
 */
package com.melvovio.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.modules.checkin.CheckinDetailFragment;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.profile.ProfileFragment;
import com.melvovio.app.modules.settings.SettingsFragment;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.linaro20165914.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Shadows;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The grid opens every module, pages with markers, badges, the Settings item, one-module events, links. */
public class LauncherGridTest extends AppTest {

	/** The next screen that was started, not yet built. */
	static Intent started(Activity from) {
		// The one-element array lets the lambda pass the intent out, since a lambda may only
		// capture effectively final locals. Each call takes one intent off the shadow's queue, so
		// consecutive calls see consecutive starts.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Removes the seed's launcher with that id from the server before the app loads. */
	void removeLauncher(String id) throws Exception {
		JSONArray launchers = server.data().getJSONArray("launchers");
		// Walks backwards so that removing entry i does not shift the entries still to be checked.
		// Every entry with a matching id is removed, and an id that is not there leaves the array
		// unchanged.
		for (int i = launchers.length() - 1; i >= 0; i--) {
			if (launchers.getJSONObject(i).getString("id").equals(id)) {
				launchers.remove(i);
			}
		}
	}

	@Test
	public void everyModuleOpensItsScreenAndOneNeedingLoginOpensLogin() {
		Launcher event = openEvent("Melvovio Summit");
		// LinkedHashMap keeps insertion order, so the cells are clicked in a fixed order and a
		// failing assertion names its module through the message argument.
		Map<String, Class<?>> screens = new LinkedHashMap<>();
		screens.put("Check-in", CheckinDetailFragment.class);
		screens.put("Attendees", Navigation.REGISTRANTS);
		screens.put("Travel details", Navigation.TRAVEL_DETAILS);
		screens.put("Speakers", Navigation.REGISTRANTS);
		screens.put("Settings", SettingsFragment.class);
		screens.put("Door check-in", CheckinDetailFragment.class);
		screens.put("Exhibitors", Navigation.REGISTRANTS);
		screens.put("Leads", Navigation.REGISTRANTS);
		screens.put("Hotel", Navigation.TRAVEL_DETAILS);
		screens.put("Registrants", Navigation.REGISTRANTS);
		for (Map.Entry<String, Class<?>> module : screens.entrySet()) {
			// The click goes to the title's parent view, the grid cell, rather than to the
			// TextView that findText returns.
			click((View) findText(event, module.getKey()).getParent());
			Intent intent = started(event);
			// The fragment extra holds only a class name, and several modules share one screen
			// class, so the title extra is what tells them apart.
			assertEquals(module.getKey(), module.getValue().getName(), intent.getStringExtra(Navigation.KEY_FRAGMENT));
			assertEquals(module.getKey(), intent.getStringExtra(Navigation.KEY_TITLE));
		}
		// The check-in screen gets its event as parent.
		click((View) findText(event, "Check-in").getParent());
		Intent checkin = started(event);
		// Check-in is clicked a second time because the loop already consumed its intent. Event
		// "1" is passed both as the event id and as the parent id.
		assertEquals("1", checkin.getStringExtra("eventid"));
		assertEquals("event", checkin.getStringExtra("parenttype"));
		assertEquals("1", checkin.getStringExtra("parentid"));
		// My profile needs a login first; modules without a screen are not shown.
		click((View) findText(event, "My profile").getParent());
		// A module needing login starts Login itself instead of a module screen, so the component
		// class is checked rather than the fragment extra.
		assertEquals(Login.class.getName(), started(event).getComponent().getClassName());
		assertNull(findText(event, "Coming soon"));
		assertNull(findText(event, "Inbox"));
		// The profile module holds the settings, so the launcher has no Settings item.
		assertNull(Shadows.shadowOf(event).getOptionsMenu().findItem(416));
	}

	@Test
	public void modulesBeyondOnePageGetMarkersThatFollowThePage() {
		Launcher event = openEvent("Melvovio Summit");
		// The marker row and the pager are looked up under these ids as they stand. Two pages here
		// mean two markers.
		LinearLayout markers = event.findViewById(R.id.pager);
		ViewPager pager = event.findViewById(R.id.viewerpager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, markers.getChildCount());
		// Exactly one marker is active at a time, and it follows setCurrentItem in both
		// directions.
		assertTrue(active(markers, 0) && !active(markers, 1));
		pager.setCurrentItem(1);
		assertTrue(!active(markers, 0) && active(markers, 1));
		pager.setCurrentItem(0);
		assertTrue(active(markers, 0) && !active(markers, 1));
	}

	private static boolean active(LinearLayout markers, int i) {
		// Compares ConstantState identity. Drawables loaded from the same resource share their
		// constant state, so this tells the active marker drawable from any other background
		// without comparing pixels.
		return markers.getChildAt(i).getBackground().getConstantState()
				== markers.getResources().getDrawable(R.drawable.viewpager_marker_active).getConstantState();
	}

	@Test
	public void leadModulesShowTheUnsyncedLeadsAsBadge() {
		Launcher list = startLauncher(new Intent(Intent.ACTION_MAIN));
		for (String[] lead : new String[][]{{"1", "0"}, {"2", "0"}, {"3", "1"}}) {
			ContentValues cv = new ContentValues();
			cv.put("id", lead[0]);
			cv.put("synced", lead[1]);
			DB.insert("leads", cv);
		}
		// The leads are stored after the list screen starts but before the event opens, so the
		// grid built here sees them. Of the three, two have synced "0", so the badge reads "2".
		Launcher event = openEvent(list, "Melvovio Summit");
		for (String title : new String[]{"Leads", "Registrants"}) {
			// The badge sits in the same cell as the title, under id number in the title's parent.
			TextView badge = ((View) findText(event, title).getParent()).findViewById(R.id.number);
			assertEquals(View.VISIBLE, badge.getVisibility());
			assertEquals("2", badge.getText().toString());
		}
		// Attendees gets no badge: its number view stays GONE even with unsynced leads stored.
		assertEquals(View.GONE, ((View) findText(event, "Attendees").getParent()).findViewById(R.id.number).getVisibility());
	}

	@Test
	public void anEventWithOneModuleOpensItDirectly() {
		Launcher list = startLauncher(new Intent(Intent.ACTION_MAIN));
		// The test waits for the Meetup row to appear before clicking it.
		waitFor(() -> findText(list, "Melvovio Meetup") != null);
		click(findText(list, "Melvovio Meetup"));
		Launcher event = (Launcher) follow(list);
		// Melvovio Meetup has the single module Guests, so the launcher starts its screen without
		// any grid click and finishes itself.
		Intent guests = started(event);
		assertEquals(Navigation.REGISTRANTS.getName(), guests.getStringExtra(Navigation.KEY_FRAGMENT));
		assertEquals("Guests", guests.getStringExtra(Navigation.KEY_TITLE));
		assertTrue(event.isFinishing());
	}

	@Test
	public void theSettingsItemOfAnEventWithoutProfileModuleOpensSettings() throws Exception {
		// Launcher 12 is the one the link "/launcherId:12" opens as My profile in the login test.
		// Without it the event has no profile module, so the menu gains item 416.
		removeLauncher("12");
		Launcher event = openEvent("Melvovio Summit");
		assertEquals("Settings", Shadows.shadowOf(event).getOptionsMenu().findItem(416).getTitle().toString());
		Shadows.shadowOf(event).clickMenuItem(416);
		Activity settings = follow(event);
		assertEquals(SettingsFragment.class, screenOf(settings));
		// The Settings screen receives the event id of the event it came from, "1" here.
		assertEquals("1", settings.getIntent().getStringExtra("eventid"));
	}

	@Test
	public void aModuleNeedingLoginOpensThroughItsLinkAfterTheLogin() {
		Launcher event = openEvent("Melvovio Summit");
		click((View) findText(event, "My profile").getParent());
		Activity login = follow(event);
		assertTrue(login instanceof Login);
		((EditText) login.findViewById(R.id.login)).setText("anna@example.com");
		((EditText) login.findViewById(R.id.password)).setText("anna123");
		click(login.findViewById(R.id.login_button));
		// Login must finish before back returns to the event, whose restart is checked next.
		waitFor(login::isFinishing);
		back(login, event);
		// 415 with a link: the launcher starts again for its event and opens the linked module.
		assertTrue(event.isFinishing());
		Activity restarted = follow(event);
		assertEquals("1", restarted.getIntent().getStringExtra("eventid"));
		// The link names launcher 12, which the restarted launcher resolves to the profile module.
		assertEquals("/launcherId:12", restarted.getIntent().getStringExtra("linktomodule"));
		Intent profile = started(restarted);
		assertEquals(ProfileFragment.class.getName(), profile.getStringExtra(Navigation.KEY_FRAGMENT));
		assertEquals("My profile", profile.getStringExtra(Navigation.KEY_TITLE));
		assertNotNull(profile.getStringExtra("launcherid"));
		// Unlike the one-module event, the restarted launcher stays open after starting the linked
		// module.
		assertFalse(restarted.isFinishing());
	}
}
