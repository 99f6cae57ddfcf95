/*
 * Robolectric tests of the profile reached through the launcher's My profile module. Each test
 * logs in against the seeded test server through openProfile, then checks server rows, the local
 * database and the shown views. openProfile runs the whole path: tap the module, fill Login, come
 * back to the event, follow the restarted launcher and then the profile it opens. It keeps that
 * restarted launcher in launcher for the logout test. Sub-screens are opened with open, which taps
 * a row and follows whatever starts next.
 */
package com.melvovio.app;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.profile.ProfileFragment;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.linaro20165914.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {
	/**
	 * The device's media provider, which Robolectric lacks: below target SDK 30 the camera's file
	 * is scanned into it on the way out, and this scanner leaves the file's URI as it is.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			// Every method name and any extras get the same answer: arg is taken as a file path
			// and returned as a file URI under EXTRA_STREAM.
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(arg)));
			return scanned;
		}
		/**
		 * onCreate returns true so the provider counts as started; the remaining operations return
		 * null or zero.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	/**
	 * Set by openProfile to the launcher restarted after login, so the logout test can return to
	 * it.
	 */
	private Launcher launcher;

	/**
	 * Starts from Melvovio Summit. The overload below lets the logout test log in again from a
	 * launcher it already holds.
	 */
	private Activity openProfile(String login, String password) {
		return openProfile(openEvent("Melvovio Summit"), login, password);
	}

	/** Taps My profile on event 1 logged out, logs in on Login and follows the restarted launcher to the profile. */
	private Activity openProfile(Launcher event, String login, String password) {
		Activity loginScreen = openModule(event, "My profile");
		// The user must start logged out; otherwise My profile would not open Login and this
		// assertion fails.
		assertEquals(Login.class, loginScreen.getClass());
		((EditText) loginScreen.findViewById(R.id.login)).setText(login);
		((EditText) loginScreen.findViewById(R.id.password)).setText(password);
		click(loginScreen.findViewById(R.id.login_button));
		// After Login closes, the event restarts itself. launcher is that restarted one, and the
		// profile is the screen it starts next.
		back(loginScreen, event);
		launcher = (Launcher) follow(event);
		Activity profile = follow(launcher);
		assertEquals(ProfileFragment.class, screenOf(profile));
		return profile;
	}

	/** Taps the row that holds the text and returns the screen it opens. */
	private static Activity open(Activity screen, String text) {
		tap(screen, text);
		return follow(screen);
	}

	private Set<String> serverRows(String table, String name) throws Exception {
		JSONArray rows = server.data().getJSONArray(table);
		Set<String> names = new HashSet<>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			// Only rows of registrant 1, the user the tests log in as, count, and only while
			// isdeleted is the string "0".
			if (row.getString("registrantid").equals("1") && row.getString("isdeleted").equals("0")) {
				names.add(row.getString(name));
			}
		}
		// A set ignores order and duplicate names, so the assertions compare contents only.
		return names;
	}

	private static Set<String> set(String... names) {
		return new HashSet<>(Arrays.asList(names));
	}

	@Test
	public void myProfileLogsInAndShowsTheProfile() {
		Activity profile = openProfile("anna@example.com", "anna123");
		// The interests line shows up after the profile, so the test waits for it before
		// collecting all texts.
		waitFor(() -> findText(profile, "Design, Music") != null);
		List<String> texts = texts(profile.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Anna Peeters", "Designer", "Studio Noord", "AP", "1001",
				"Personal info", "Having a great time", "Twitter", "@annapeeters", "Travel details", "Log out")));
		assertNotNull(((ImageView) profile.findViewById(R.id.barcode)).getDrawable());
	}

	@Test
	public void editSavesTwoFieldsAndAPhoto() throws Exception {
		Activity profile = openProfile("anna@example.com", "anna123");
		Activity edit = open(profile, "Personal info");
		((EditText) edit.findViewById(R.id.et_function)).setText("Art director");
		((EditText) edit.findViewById(R.id.et_company)).setText("Studio Zuid");
		// Registered before the camera flow, because the camera's file is scanned through
		// MediaStore on its way out.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		click(edit.findViewById(R.id.picture));
		// Item 0 of the picture dialog starts the camera, and item 1 the gallery, as the intents
		// checked below show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// the manifest declares the camera: it is asked for first, and the granted answer opens it
		ShadowActivity.PermissionsRequest asked = shadowOf(edit).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
		// The permission request is also queued as a started activity, so it is taken off here and
		// the next entry is the camera intent.
		shadowOf(edit).getNextStartedActivityForResult(); // the system's permission dialog
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		// Robolectric does not answer the request on its own. The grant is set on the application
		// and then delivered by calling onRequestPermissionsResult directly.
		edit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the gallery shows the device's photos
		click(edit.findViewById(R.id.picture));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Taking the gallery intent off the queue leaves nothing pending; only its data URI is
		// checked.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(edit).getNextStartedActivityForResult().intent.getData());
		// A real 40x40 PNG is written to the camera's EXTRA_OUTPUT path. The result below carries
		// null data, so that file is the only photo available.
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.image).getVisibility());
		// Menu item 769 sends the edits; back then waits for the return to the profile.
		shadowOf(edit).clickMenuItem(769);
		back(edit, profile);

		// Entry 0 of the server's registrants is the logged-in user. The photo check only needs
		// the uploaded image URL to serve at least one byte.
		JSONObject anna = server.data().getJSONArray("registrants").getJSONObject(0);
		assertEquals("Art director", anna.getString("function"));
		assertEquals("Studio Zuid", anna.getString("company"));
		try (InputStream photo = new URL(anna.getString("imageurl")).openStream()) {
			assertTrue(photo.read() >= 0);
		}
		assertNotNull(findText(profile, "Art director"));
		assertNotNull(findText(profile, "Studio Zuid"));
		// Once a photo is set, it replaces the initial on the profile.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.image).getVisibility());
		assertEquals(View.GONE, profile.findViewById(R.id.initial).getVisibility());
	}

	@Test
	public void savesTheServerRejectsAreReportedAndKeepTheStoredProfile() throws Exception {
		Activity profile = openProfile("anna@example.com", "anna123");
		Activity edit = open(profile, "Personal info");
		((EditText) edit.findViewById(R.id.et_function)).setText("Art director");
		// The local user keeps id 1 while the server row becomes 101, so the save finds no
		// matching registrant and is rejected.
		server.data().getJSONArray("registrants").getJSONObject(0).put("id", "101"); // the server no longer knows Anna
		shadowOf(edit).clickMenuItem(769);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// A rejected save keeps the edit screen open, and the local database still holds the old
		// function.
		assertFalse(edit.isFinishing());
		assertEquals("Designer", DB.getFirstObject("registrant", "id", "1").get("function"));
		edit.finish();

		// the status screen is left while its save runs; the failure then shows nothing
		Activity status = open(profile, "Having a great time");
		// The server still lacks id 1, so this status save is rejected as well.
		click(findText(status, "Busy"));
		shadowOf(status).clickMenuItem(1);
		((FragmentActivity) status).getSupportFragmentManager().beginTransaction().remove(fragment(status)).commitNow();
		// commitNow removed the fragment synchronously, before the request answered. The test ends
		// once the loading dialog closes with no exception.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void anAttendeeWithoutFirstNameSeesTheInitialOfTheSurname() throws Exception {
		// With an empty first name, the initial falls back to the surname's first letter, "P"
		// here. All three screens must agree.
		server.data().getJSONArray("registrants").getJSONObject(0).put("firstname", "");
		Activity profile = openProfile("anna@example.com", "anna123");
		assertEquals("P", ((TextView) profile.findViewById(R.id.initial)).getText().toString());
		Activity edit = open(profile, "Personal info");
		assertEquals("P", ((TextView) edit.findViewById(R.id.initial)).getText().toString());
		edit.finish();
		Activity status = open(profile, "Having a great time");
		assertEquals("P", ((TextView) status.findViewById(R.id.initial)).getText().toString());
	}

	@Test
	public void screensShownAgainKeepTheirView() {
		Activity profile = openProfile("anna@example.com", "anna123");
		showAgain(profile);
		Activity edit = open(profile, "Personal info");
		showAgain(edit);
		edit.finish();
		showAgain(open(profile, "Travel details"));
	}

	/** Takes the screen's fragment off and puts it back, as coming back from the back stack does. */
	private static void showAgain(Activity screen) {
		// Two separate transactions with commitNow, so the detach is complete before the attach
		// starts, as when a fragment returns from the back stack.
		FragmentManager fm = ((FragmentActivity) screen).getSupportFragmentManager();
		Fragment shown = fragment(screen);
		View view = shown.getView();
		fm.beginTransaction().detach(shown).commitNow();
		fm.beginTransaction().attach(shown).commitNow();
		// The fragment must keep the same view object instead of inflating a new one, and that
		// view must be shown again.
		assertSame(view, shown.getView());
		assertTrue(view.isShown());
	}

	@Test
	public void interestsAreAddedAsTagsAndDeletedInEditMode() throws Exception {
		Activity profile = openProfile("anna@example.com", "anna123");
		Activity interests = open(profile, "Design, Music");
		EditText input = (EditText) interests.findViewById(R.id.et_interests);
		input.setText("Art, Travel");
		// Done on the keyboard submits the text. The comma-separated input becomes two tags, and
		// both reach the server.
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> findText(interests, "Art") != null && findText(interests, "Travel") != null);
		assertEquals(set("Design", "Music", "Art", "Travel"), serverRows("interests", "name"));

		// Menu item 1 switches to edit mode, where each tag's label ends in six spaces and an X.
		// Tapping such a label deletes that interest.
		shadowOf(interests).clickMenuItem(1);
		click(findText(interests, "Art      X"));
		waitFor(() -> findText(interests, "Art      X") == null);
		assertEquals(set("Design", "Music", "Travel"), serverRows("interests", "name"));

		// An interest the server no longer holds stays, with the server's error.
		server.data().getJSONArray("interests").remove(0);
		click(findText(interests, "Design      X"));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Interest 1 not found", ShadowToast.getTextOfLatestToast());
		assertNotNull(findText(interests, "Design      X"));
	}

	@Test
	public void aPresetStatusIsSavedAndShownOnTheProfile() throws Exception {
		Activity profile = openProfile("anna@example.com", "anna123");
		Activity status = open(profile, "Having a great time");
		click(findText(status, "Busy"));
		shadowOf(status).clickMenuItem(1);
		back(status, profile);
		// Only the chosen preset is stored as a mood row for registrant 1, and the profile shows
		// it after the return.
		assertEquals(set("Busy"), serverRows("mood", "name"));
		assertNotNull(findText(profile, "Busy"));
	}

	@Test
	public void travelDetailsShowAHotelAndAFlight() {
		Activity travel = open(openProfile("anna@example.com", "anna123"), "Travel details");
		waitFor(() -> findText(travel, "Hotel Antwerp Central") != null);
		List<String> texts = texts(travel.getWindow().getDecorView());
		// Dates appear as day, abbreviated month and year. The flight shows its route, time,
		// carrier and number.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("14/Sep/2016", "16/Sep/2016", "Brussels to Lisbon", "18:30", "Blue Wings", "BW 1234")));
		assertEquals(View.GONE, travel.findViewById(R.id.no_content).getVisibility());
	}

	@Test
	public void anAttendeeWithoutTravelDetailsSeesNoContent() {
		Activity travel = open(openProfile("bram@example.com", "bram123"), "Travel details");
		waitFor(() -> findText(travel, "No travel details") != null);
		// The second seeded attendee has no travel rows, so the content view is hidden and the
		// empty message shows instead.
		assertEquals(View.GONE, travel.findViewById(R.id.view).getVisibility());
	}

	@Test
	public void thePushSwitchRegistersAndUnregistersTheDevice() {
		Activity profile = openProfile("anna@example.com", "anna123");
		SwitchCompat push = (SwitchCompat) profile.findViewById(R.id.switchview);
		// Push starts on. Switching off and on again proves that turning on registers exactly this
		// device, whatever the server held before.
		assertTrue(push.isChecked());
		String device = User.getDeviceId(profile);
		toggle(push, false);
		toggle(push, true);
		assertEquals(set(device), server.pushDevices());
		toggle(push, false);
		assertTrue(server.pushDevices().isEmpty());
		// The switch state is stored in preferences named by ProfileFragment.class.toString(). The
		// default true is seen only when nothing has been stored.
		assertFalse(profile.getSharedPreferences(ProfileFragment.class.toString(), 0).getBoolean("push", true));
	}

	/** Switches and waits until the request is done (its loading dialog closes). */
	private static void toggle(SwitchCompat push, boolean on) {
		// setChecked fires the switch's listener. Waiting for the loading dialog to close keeps
		// one toggle's request from overlapping the next.
		push.setChecked(on);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void logoutLeavesTheProfileLoggedOutAndALoginShowsItAgain() {
		Activity profile = openProfile("anna@example.com", "anna123");
		tap(profile, "Log out");
		// Logging out ends the profile with result code 415. The launcher it returns to restarts
		// without a link, so no module opens by itself.
		assertEquals(415, shadowOf(profile).getResultCode());
		assertFalse(UserModule.isLoggedIn(profile));
		back(profile, launcher);
		Launcher loggedOut = (Launcher) follow(launcher);
		assertNull(loggedOut.getIntent().getStringExtra("linktomodule"));
		// logged in again, the profile shows the interests and the status that the server holds
		Activity again = openProfile(loggedOut, "anna@example.com", "anna123");
		waitFor(() -> findText(again, "Design, Music") != null);
		assertNotNull(findText(again, "Having a great time"));
	}
}
