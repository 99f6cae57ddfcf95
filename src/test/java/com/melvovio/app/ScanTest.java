/*
 * Exercises the scan screen reached from the check-in overview. openScan walks the camera
 * permission request, type enters a code through the manual input dialog, and banner reads the
 * newest popup reporting a check-in or check-out. openScan sets the overview field, so it must run
 * before a test reads the overview. The tests cover typed codes, a rotation and a recreation of
 * the scan activity, the check-out tab and its swipe confirmation, a synthetic camera frame, and
 * errors from the server and while offline. They also cover the torch and the help menu.
 */
package com.melvovio.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.melvovio.app.modules.help.HelpFragment;
import com.melvovio.app.utils.BarcodeEncoder;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.linaro20165914.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanTest extends AppTest {

	/**
	 * Set by openScan and used afterwards to read the overview's counters.
	 */
	private Activity overview;

	/** The check-in overview of the first event, then its scan button: the camera permission is asked first. */
	private Activity openScan() {
		overview = openModule(openEvent("Melvovio Summit"), "Check-in");
		click(overview.findViewById(R.id.scan));
		// The request is read from the shadow, and its request code and permission list are fed
		// back to onRequestPermissionsResult below.
		ShadowActivity.PermissionsRequest asked = shadowOf(overview).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
		shadowOf(overview).getNextStartedActivity(); // the system's permission dialog
		// a denial opens nothing; the granted answer reaches the overview, which opens the scan
		overview.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		// A denial starts no activity, so peek finds nothing queued.
		assertNull(shadowOf(overview).peekNextStartedActivity());
		// The grant is recorded on the shadow application too, so a later permission check by the
		// app agrees with the granted result passed next.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		overview.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		return follow(overview);
	}

	/** Types the code in the manual input dialog and confirms it. */
	private static void type(Activity scan, String code) {
		click(scan.findViewById(R.id.scan_manual_input));
		// The manual input dialog is the latest alert dialog once the button has been clicked.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's EditText is found by walking its view tree, because the test has no id for
		// it.
		editText(dialog.getWindow().getDecorView()).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Depth-first search: returns the view itself if it is an EditText, otherwise the first
	 * EditText among its children in order. It returns null when there is none, and a leaf that is
	 * not a ViewGroup ends the loop at once.
	 */
	private static EditText editText(View view) {
		if (view instanceof EditText) return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	private static String banner(Activity scan) {
		ViewGroup popups = (ViewGroup) scan.findViewById(R.id.popupcontainer);
		// Null while no popup is shown, otherwise the text of the last child, which is the most
		// recently added popup.
		return popups.getChildCount() == 0 ? null : ((TextView) popups.getChildAt(popups.getChildCount() - 1)).getText().toString();
	}

	@Test
	public void typedCodeChecksInShowsTheBannerAndTheOverviewCountsIt() {
		Activity scan = openScan();
		type(scan, "1001");
		waitFor(() -> banner(scan) != null);
		// The banner puts the registrant's name in capitals on the first line and the tags on the
		// second.
		assertEquals("ANNA PEETERS CHECKED IN\nVIP, SPEAKER", banner(scan));
		waitFor(() -> ((TextView) scan.findViewById(R.id.checkins_in)).getText().toString().equals("1"));
		// back on the overview, its next refresh (every 30 s) shows the count
		scan.finish();
		// Advancing the looper clock by exactly that interval lets one refresh run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
		waitFor(() -> ((TextView) overview.findViewById(R.id.checkins_total)).getText().toString().equals("1"));
	}

	@Test
	public void aTurnOfTheDeviceKeepsTheScannerWorking() {
		// A second scan activity is built from the intent of the one openScan returned, so its
		// controller can drive configuration changes.
		ActivityController<ScreenActivity> turned = Robolectric.buildActivity(ScreenActivity.class, openScan().getIntent()).setup();
		Configuration landscape = new Configuration(turned.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The landscape configuration is delivered to the running activity, and a typed code must
		// still produce the banner afterwards.
		turned.configurationChange(landscape);
		type(turned.get(), "1001");
		waitFor(() -> "ANNA PEETERS CHECKED IN\nVIP, SPEAKER".equals(banner(turned.get())));
	}

	@Test
	public void aRecreatedScanScreenStillChecksIn() {
		ActivityController<ScreenActivity> recreated = Robolectric.buildActivity(ScreenActivity.class, openScan().getIntent()).setup();
		// recreate() destroys and rebuilds the activity, and the rebuilt instance returned by
		// get() must still check in.
		recreated.recreate();
		type(recreated.get(), "1001");
		waitFor(() -> "ANNA PEETERS CHECKED IN\nVIP, SPEAKER".equals(banner(recreated.get())));
	}

	@Test
	public void aSwipeToTheOtherTabAsksOnceAndNoGoesBack() {
		Activity scan = openScan();
		ViewPager pager = scan.findViewById(R.id.pager);
		// The dialogs shown so far are counted so the swipe's confirmation can be checked as
		// exactly one more.
		int shown = ShadowDialog.getShownDialogs().size();
		pager.beginFakeDrag();
		// Four drags of -60 px move the pager 240 px to the left, enough for it to settle on the
		// second page.
		for (int i = 0; i < 4; i++) pager.fakeDragBy(-60);
		pager.endFakeDrag();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(1, pager.getCurrentItem());
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// Answering No returns the pager to the first tab, and that return move shows no second
		// dialog.
		assertEquals(0, pager.getCurrentItem());
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void theCheckOutTabChecksOut() {
		Activity scan = openScan();
		// 1002 is checked in first, so the check-out tab has a check-in to reverse.
		type(scan, "1002");
		waitFor(() -> banner(scan) != null);
		((ViewPager) scan.findViewById(R.id.pager)).setCurrentItem(1);
		type(scan, "1002");
		waitFor(() -> banner(scan).equals("BRAM DE SMET CHECKED OUT\nPRESS"));
		waitFor(() -> ((TextView) scan.findViewById(R.id.checkins_out)).getText().toString().equals("1"));
		// The in counter reads 0 again once the same registrant has checked out.
		assertEquals("0", ((TextView) scan.findViewById(R.id.checkins_in)).getText().toString());
	}

	@Test
	public void aCameraFrameWithTheBarcodeChecksIn() throws Exception {
		Activity scan = openScan();
		// Robolectric's camera delivers 640x480 NV21 frames: the code's luminance, grey colour planes
		Bitmap code = BarcodeEncoder.encodeAsBitmap("1005", BarcodeFormat.QR_CODE, 640, 480);
		// NV21 holds width*height luminance bytes followed by half as many interleaved colour
		// bytes: 640*480*3/2 = 460800.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// A value of 128 in the colour bytes means no colour, so only the luminance carries the
		// code. The luminance bytes are overwritten below.
		java.util.Arrays.fill(frame, (byte) 128);
		// Luminance is stored row by row, so pixel (x, y) sits at y*640 + x. Black modules become
		// 0 and every other pixel 255.
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 640; x++)
				frame[y * 640 + x] = (byte) (code.getPixel(x, y) == Color.BLACK ? 0 : 255);
		((ZXingScannerView) scan.findViewById(R.id.scanner)).onPreviewFrame(frame, null);
		waitFor(() -> "EVA WOUTERS CHECKED IN\nSPEAKER".equals(banner(scan)));
	}

	@Test
	public void errorsShowThePanelOrTheAlertAndStoreNothing() {
		Activity scan = openScan();
		// an empty input sends nothing
		type(scan, "  ");
		// idle() runs all queued main-thread work, so anything the blank input triggered has
		// finished before the table is counted.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, DB.getSize("checkins"));
		// the server's error text for an unknown code; the panel's OK closes it
		type(scan, "9999");
		View panel = scan.findViewById(R.id.error);
		waitFor(() -> panel.getVisibility() == View.VISIBLE);
		// The panel shows the server's error text, which names the unknown code.
		assertEquals("Unknown scancode 9999", ((TextView) scan.findViewById(R.id.error_msg)).getText().toString());
		assertEquals(0, DB.getSize("checkins"));
		click(scan.findViewById(R.id.error_ok_btn));
		assertEquals(View.GONE, panel.getVisibility());
		// offline in a restricted event: the alert, nothing stored
		DB.update("checkinsettings", contentValues("restrict", "1"), "eventid == '1'");
		ConnectivityManager cm = (ConnectivityManager) scan.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// The active network becomes a disconnected Wi-Fi network, so the app sees no connection.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.DISCONNECTED));
		type(scan, "1001");
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The alert is already showing right after typing, with no check-in stored and no banner.
		assertTrue(alert.isShowing());
		assertEquals(0, DB.getSize("checkins"));
		assertEquals(null, banner(scan));
	}

	@Test
	public void flashTogglesTheTorchAndHelpOpensTheCheckinHelp() {
		// a camera with a torch
		Camera camera = Camera.open();
		// The test keeps this parameters object and reads its flash mode after each tap, so a
		// torch offered in flash-mode-values must be what the scanner switches on and off.
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("flash-mode-values", "off,torch");
		camera.setParameters(parameters);
		camera.release();
		Activity scan = openScan();
		click(scan.findViewById(R.id.scan_flash));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
		assertTrue(((ZXingScannerView) scan.findViewById(R.id.scanner)).getFlash());
		click(scan.findViewById(R.id.scan_flash));
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
		assertFalse(((ZXingScannerView) scan.findViewById(R.id.scanner)).getFlash());

		// Option item 65 is clicked, and the next started activity is expected to be the help
		// screen.
		shadowOf(scan).clickMenuItem(65);
		Activity help = follow(scan);
		assertEquals(HelpFragment.class, screenOf(help));
		String text = ((TextView) fragment(help).getView()).getText().toString();
		// The help text is only checked to be longer than 20 characters, and the text itself is
		// the assertion message.
		assertTrue(text, text.length() > 20);
	}

	/**
	 * A single-pair ContentValues for DB.update.
	 */
	private static android.content.ContentValues contentValues(String key, String value) {
		android.content.ContentValues cv = new android.content.ContentValues();
		cv.put(key, value);
		return cv;
	}
}
