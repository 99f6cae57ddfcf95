/*
 * Tests the settings screen opened from the event launcher's menu, and the device settings screen
 * shown when required services are off. Tests edit the server seed through launcher() before the
 * app loads it. openSettings clicks menu item 416 and checks which screen opens, and choose taps a
 * settings row and picks an entry from the list dialog it opens. Language and logout changes are
 * checked through the chain of results: settings finishes, the event launcher passes result 415
 * up, and the root launcher starts again on event 1.
 */
package com.melvovio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.settings.DeviceSettingsFragment;
import com.melvovio.app.modules.settings.SettingsFragment;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.linaro20165914.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Settings (version, language, distance unit, logout) and device settings. */
public class SettingsTest extends AppTest {

	/** The seed's launcher with that id on the server. */
	JSONObject launcher(String id) throws Exception {
		// Searches the seed's launchers array by id, and an unknown id fails the test with that id
		// as the message. The object returned is the one stored in the array, so puts on it change
		// the seed.
		JSONArray launchers = server.data().getJSONArray("launchers");
		for (int i = 0; i < launchers.length(); i++) {
			if (launchers.getJSONObject(i).getString("id").equals(id)) {
				return launchers.getJSONObject(i);
			}
		}
		throw new AssertionError(id);
	}

	/** Opens the Settings item of the launcher's menu. */
	static Activity openSettings(Launcher event) {
		// Fails early if the menu has no item 416, instead of clicking nothing.
		assertNotNull(Shadows.shadowOf(event).getOptionsMenu().findItem(416));
		Shadows.shadowOf(event).clickMenuItem(416);
		Activity settings = follow(event);
		assertEquals(SettingsFragment.class, screenOf(settings));
		return settings;
	}

	/** Taps a settings row and picks the item with that title from its context menu. */
	static void choose(Activity settings, int row, String title) {
		click(settings.findViewById(row));
		Dialog menu = ShadowDialog.getLatestDialog();
		// The row's menu is the latest dialog, and its entries are read from its ListView.
		ListView items = ((AlertDialog) menu).getListView();
		// Entries may fill in after the dialog shows, so the title is awaited before the click.
		// The dialog is then expected to close.
		waitFor(() -> findText(items, title) != null);
		click(findText(items, title));
		waitFor(() -> !menu.isShowing());
	}

	@Test
	public void settingsShowVersionLanguageAndTheChosenUnit() throws Exception {
		launcher("12").put("eventid", "2"); // the event's settings are in the launcher's menu without a profile module
		Activity settings = openSettings(openEvent("Melvovio Summit"));
		assertNotNull(findText(settings, "Version 1.0"));
		assertNotNull(findText(settings, "English"));
		// The logout row is hidden while no one is logged in.
		assertEquals(View.GONE, settings.findViewById(R.id.logout_container).getVisibility()); // logged out

		choose(settings, R.id.metric, "Miles");
		assertNotNull(findText(settings, "Miles"));
		// Choosing Miles stores the imperial unit.
		assertEquals("imperial", User.getDistanceUnit(settings).toString());
		choose(settings, R.id.metric, "Kilometers");
		assertNotNull(findText(settings, "Kilometers"));
		// After switching back to Kilometers, the row no longer shows Miles.
		assertNull(findText(settings, "Miles"));
	}

	@Test
	public void anotherLanguageReloadsTheLauncherInThatLanguage() throws Exception {
		Launcher list = startLauncher(new Intent(Intent.ACTION_MAIN));
		Launcher event = openEvent(list, "Melvovio Summit");
		// The list opened the event for a result.
		Shadows.shadowOf(event).setCallingActivity(list.getComponentName());
		Activity settings = openModule(event, "Settings");
		choose(settings, R.id.lang, "Dutch");
		// The language is stored per event, here for event 1.
		assertEquals("nl", User.getLanguage(settings, "1"));
		back(settings, event);
		// The event's launcher passes 415 up to the root launcher, which starts again on that event.
		assertEquals(415, Shadows.shadowOf(event).getResultCode());
		back(event, list);
		// The root launcher finishes and starts its replacement, which opens the event, so follow
		// runs twice.
		assertTrue(list.isFinishing());
		Launcher dutch = (Launcher) follow(follow(list));
		assertEquals("1", dutch.getIntent().getStringExtra("eventid"));
		// The launcher shows the Dutch labels, and the English Check-in is gone.
		waitFor(() -> findText(dutch, "Inchecken") != null);
		assertNotNull(findText(dutch, "Mijn profiel"));
		assertNull(findText(dutch, "Check-in"));
	}

	@Test
	public void logoutWarnsWhileCheckinsAreUnsyncedAndRestartsLoggedOut() throws Exception {
		launcher("12").put("eventid", "2");
		// Launcher 13 now requires login, so tapping Attendees opens the login screen first.
		launcher("13").put("loginrequired", "1");
		Launcher event = openEvent("Melvovio Summit");
		click((View) findText(event, "Attendees").getParent());
		Activity login = follow(event);
		((EditText) login.findViewById(R.id.login)).setText("anna@example.com");
		((EditText) login.findViewById(R.id.password)).setText("anna123");
		click(login.findViewById(R.id.login_button));
		waitFor(login::isFinishing);
		back(login, event);
		Launcher loggedIn = (Launcher) follow(event);
		Shadows.shadowOf(loggedIn).getNextStartedActivity(); // the attendees it links to
		waitFor(() -> findText(loggedIn, "Check-in") != null);

		Activity settings = openSettings(loggedIn);
		// An unsynced check-in row is inserted just before logout, so the warning path is taken.
		ContentValues unsynced = new ContentValues();
		unsynced.put("id", "c1");
		unsynced.put("synced", "0");
		DB.insert("checkins", unsynced);
		assertNotNull(findText(settings, "Log out"));
		click(settings.findViewById(R.id.logout));
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		// Showing the warning does not log out. Only its positive button does.
		assertTrue(UserModule.isLoggedIn(settings));
		click(warning.getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> !UserModule.isLoggedIn(settings));
		back(settings, loggedIn);
		Launcher loggedOut = (Launcher) follow(loggedIn);
		assertEquals("1", loggedOut.getIntent().getStringExtra("eventid"));
		waitFor(() -> findText(loggedOut, "Check-in") != null);
		// After the restart the logout row is hidden again.
		assertEquals(View.GONE, openSettings(loggedOut).findViewById(R.id.logout_container).getVisibility());
	}

	@Test
	public void deviceSettingsShowAPagePerMissingServiceAndCloseWhenNoneIsMissing() throws Exception {
		// Launchers 13 and 14 now require Bluetooth and location, and both services are switched
		// off, so opening the event shows the device settings screen first.
		launcher("13").put("bluetoothrequired", "1");
		launcher("14").put("locationservicesrequired", "1");
		Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		Launcher list = startLauncher(new Intent(Intent.ACTION_MAIN));
		waitFor(() -> findText(list, "Melvovio Summit") != null);
		click(findText(list, "Melvovio Summit"));
		Launcher event = (Launcher) follow(list);
		Activity device = follow(event);
		assertEquals(DeviceSettingsFragment.class, screenOf(device));
		ViewPager pages = device.findViewById(R.id.viewerpager);
		// There is one page per missing service, so two pages.
		assertEquals(2, pages.getAdapter().getCount());
		// The first page's button opens the system Bluetooth settings.
		click(pages.getChildAt(0).findViewById(R.id.button));
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, Shadows.shadowOf(device).getNextStartedActivity().getAction());

		Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Settings.Secure.putInt(device.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		// With both services on again, a new device settings screen finishes as soon as it is set
		// up.
		assertTrue(Robolectric.buildActivity(ScreenActivity.class, device.getIntent()).setup().get().isFinishing());
	}
}
