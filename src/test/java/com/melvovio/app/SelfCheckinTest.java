/*
 * Tests self check-in by a logged-in user, both from the event launcher's menu and from the
 * profile module. openEvent can remove the seed launcher with id 12 before starting the root
 * launcher, and then opens the first event. The root launcher is kept in list because the login
 * result is handed back through it. Results travel step by step: login finishes with 415, answer
 * passes it to the event launcher, that launcher passes it to list, and list starts the event
 * again. Menu items are found by title and chosen through onMenuItemSelected.
 */
package com.melvovio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.modules.checkin.util.CheckinUtil;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.profile.ProfileFragment;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.linaro20165914.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SelfCheckinTest extends AppTest {
	/**
	 * The root launcher, set by openEvent and read by openEventFromList, logIn and the tests.
	 */
	private Launcher list;

	/** The event list, then the first event's launcher; without a my-profile module its menu offers self check-in. */
	private Launcher openEvent(boolean withProfile) throws Exception {
		JSONArray launchers = server.data().getJSONArray("launchers");
		// Runs only when withProfile is false. JSONArray.remove shifts the later entries down by
		// one.
		for (int i = 0; !withProfile && i < launchers.length(); i++) {
			if (launchers.getJSONObject(i).getString("id").equals("12")) launchers.remove(i);
		}
		list = startLauncher(new Intent(Intent.ACTION_MAIN));
		return openEventFromList();
	}

	private Launcher openEventFromList() {
		Launcher event = openEvent(list, "Melvovio Summit");
		// Marks the root launcher as the caller, so answer can later hand the event's result to
		// list.
		shadowOf(event).setCallingActivity(list.getComponentName());
		return event;
	}

	/** Logs in from the menu item: the list starts again on the event. */
	private Launcher logIn(Launcher event) {
		choose(event, item(event, "Check in"));
		Activity login = follow(event);
		submit(login, "anna@example.com", "anna123");
		waitFor(login::isFinishing);
		// Each answer hands one finished activity's result to the activity below it: login to
		// event, then event to list.
		answer(login, event);
		answer(event, list);
		Launcher again = (Launcher) follow(list);
		// The restarted launcher carries eventid 1, so it opens directly on the event.
		assertEquals("1", again.getIntent().getStringExtra("eventid"));
		// Waiting for Check-in means the event's modules have loaded before the caller uses the
		// menu.
		waitFor(() -> findText(again, "Check-in") != null);
		return again;
	}

	private static void submit(Activity login, String name, String password) {
		((EditText) login.findViewById(R.id.login)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText(password);
		click(login.findViewById(R.id.login_button));
	}

	/** Hands the result of the finished activity to the one that started it. */
	private static void answer(Activity from, Activity to) {
		assertTrue(from.isFinishing());
		// The finished activity's own intent stands in as the request intent, and the result code
		// and data are read from its shadow.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private static MenuItem item(Activity activity, String title) {
		// The options menu may not exist until the activity has created it, so the lookup waits
		// first. It returns null when no item has that title.
		waitFor(() -> shadowOf(activity).getOptionsMenu() != null);
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) return menu.getItem(i);
		}
		return null;
	}

	private static void choose(Activity activity, MenuItem item) {
		// Calls onMenuItemSelected with the options panel feature, as a tap in the options menu
		// would.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	private static String dialogMessage() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert dialog has been shown.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void loginNeedsBothFieldsAndTheRightPasswordThenRestartsTheLauncher() throws Exception {
		Launcher event = openEvent(false);
		choose(event, item(event, "Check in"));
		Activity login = follow(event);
		assertEquals(Login.class, login.getClass());
		TextView error = (TextView) login.findViewById(R.id.error);
		submit(login, "anna@example.com", "");
		// An empty password fails immediately with the fill-in-all-fields text.
		assertEquals(login.getString(R.string.fill_in_all_fields), error.getText().toString());
		submit(login, "anna@example.com", "wrong");
		// A wrong password comes back as this message, and nothing is saved to the user
		// preferences.
		waitFor(() -> error.getText().toString().equals("Wrong login or password"));
		SharedPreferences prefs = login.getSharedPreferences(UserModule.PREFS, 0);
		assertTrue(prefs.getAll().isEmpty());
		((android.widget.CheckBox) login.findViewById(R.id.stayloggedin)).setChecked(true);
		submit(login, "anna@example.com", "anna123");
		waitFor(login::isFinishing);
		// A good login finishes with result code 415. With stay-logged-in checked, the login, the
		// password and the flag are all stored.
		assertEquals(415, shadowOf(login).getResultCode());
		assertEquals("anna@example.com", prefs.getString("login", null));
		assertEquals("anna123", prefs.getString("password", null));
		assertTrue(prefs.getBoolean("stayloggedin", false));
		// The user's registrant is stored as well, with scancode 1001.
		assertEquals("1001", UserModule.getRegistrant(login).get("scancode"));
		// the event launcher passes 415 on; the root launcher starts again on that event
		answer(login, event);
		answer(event, list);
		assertEquals("1", follow(list).getIntent().getStringExtra("eventid"));
	}

	@Test
	public void selfCheckinThanksTheUserAndTheItemThenChecksOut() throws Exception {
		Launcher event = logIn(openEvent(false));
		MenuItem item = item(event, "Check in");
		choose(event, item);
		waitFor(() -> "Thanks, you are checked in at Melvovio Summit.".equals(dialogMessage()));
		// Checking in relabels the same MenuItem object as Check out.
		assertEquals("Check out", item.getTitle().toString());
		CheckinUtil counts = new CheckinUtil(event, "event", "1");
		// Checking in raises both the checked-in and the currently-in count for event 1 to 1.
		waitFor(() -> counts.getCheckedInCount() == 1 && counts.getCurrentlyInCount() == 1);
		// the event opened anew offers Check out
		Launcher again = openEventFromList();
		// Finding the item by the title Check out shows the new state survived reopening the
		// event.
		item = item(again, "Check out");
		choose(again, item);
		waitFor(() -> "Thanks, you are checked out of Melvovio Summit.".equals(dialogMessage()));
		assertEquals("Check in", item.getTitle().toString());
		// Checking out raises the checked-out count to 1 and brings currently-in back to 0.
		waitFor(() -> counts.getCheckedOutCount() == 1 && counts.getCurrentlyInCount() == 0);
	}

	@Test
	public void logoutFromTheSettingsReturnsToTheLoggedOutState() throws Exception {
		Launcher event = logIn(openEvent(false));
		assertTrue(UserModule.isLoggedIn(event));
		choose(event, item(event, "Settings"));
		Activity settings = follow(event);
		click(settings.findViewById(R.id.logout));
		// Logout takes effect at once and clears every stored user preference.
		assertFalse(UserModule.isLoggedIn(event));
		assertTrue(event.getSharedPreferences(UserModule.PREFS, 0).getAll().isEmpty());
		answer(settings, event);
		Launcher again = (Launcher) follow(event);
		choose(again, item(again, "Check in"));
		// After logout the event restarts, and Check in leads to the login screen again.
		assertEquals(Login.class, follow(again).getClass());
	}

	@Test
	public void theProfileOffersTheSelfCheckinCell() throws Exception {
		Launcher event = openEvent(true);
		// with a my-profile module the menu has no self check-in
		assertNull(item(event, "Check in"));
		// Opening My profile while logged out starts the login screen.
		Activity login = openModule(event, "My profile");
		submit(login, "anna@example.com", "anna123");
		waitFor(login::isFinishing);
		answer(login, event);
		// The login result restarts the event launcher, and that launcher opens the profile, hence
		// the two follows.
		Activity profile = follow(follow(event));
		assertEquals(ProfileFragment.class, screenOf(profile));
		waitFor(() -> findText(profile, "Check in") != null);
		// The click goes to the text's parent, the cell that carries the listener.
		click((android.view.View) findText(profile, "Check in").getParent());
		waitFor(() -> "Thanks, you are checked in at Melvovio Summit.".equals(dialogMessage()));
		waitFor(() -> findText(profile, "Check out") != null);
	}
}
