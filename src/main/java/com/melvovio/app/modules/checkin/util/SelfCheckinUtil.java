/*
 * Adds a self-service check-in control for an event or a session and toggles the logged-in
 * registrant's check-in state when it is used. The control can appear as a list cell or as an
 * options-menu item. Each entry point shows it only when the check-in module is enabled for the
 * event and the event's checkinsettings row has the matching self-service flag set to something
 * other than "0". A null sessionid targets the event itself. That choice sets the CheckinUtil
 * parent type, the settings column and the table the venue name comes from.
 */
package com.melvovio.app.modules.checkin.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.Cell;
import com.melvovio.linaro20165914.R;

public class SelfCheckinUtil {

	/**
	 * Menu item id added in onCreateOptionsMenu and matched in onOptionsItemSelected, so both must
	 * use this same value.
	 */
	private static final int CHECKIN = 68434;

	/**
	 * Adds nothing when the module is off, when a logged-in registrant lacks an id or scancode, or
	 * when self-service is disabled for the target; a visitor who is not logged in still gets the
	 * cell, and tapping it opens login.
	 */
	public static void addCell(ViewGroup parent, final String eventid, final String sessionid, final FragmentActivity act) {
		if (ModuleUtil.hasModule(ModuleUtil.LAUNCHER_CHECKIN, eventid)) {
			TCObject attendee = null;

			if (UserModule.isLoggedIn(act)) {
				attendee = UserModule.getRegistrant(act);

				if (!attendee.has("id"))
					return;

				if (!attendee.has("scancode"))
					return;
			}

			TCObject checkinsettings = DB.getFirstObject("checkinsettings", "eventid", eventid);

			// Event and session self-service check-in are enabled separately; a missing value
			// falls back to "0", which counts as disabled.
			String selfServiceColumn = sessionid == null ? "selfserviceeventcheckin" : "selfservicesessioncheckin";
			if (checkinsettings.get(selfServiceColumn, "0").equals("0"))
				return;

			final CheckinUtil cu = new CheckinUtil(act, sessionid == null ? "event" : "session",
			                                       sessionid == null ? eventid : sessionid);

			// Not logged in yet: there is no registrant, so no scancode to look up
			String scancode = attendee == null ? null : attendee.get("scancode", null);
			// The label shows the state when the cell is built: a checked-in registrant sees Check
			// out, anyone else, including a visitor with a null scancode, sees Check in.
			String name = act.getString(cu.isCheckedIn(scancode) ? R.string.Check_out : R.string.Check_in);
			final Cell c = UI.addCell(parent, name, null,
			                          UI.getColorOverlay(act, R.drawable.icon_checkin, LO.getLo("actionImageOverlayColor")));

			// The listener keeps the cell so it can relabel it once the toggle completes.
			c.setOnClickListener(new CellClickListener(c, eventid, sessionid, act));

			c.setBackgroundDrawable(UI.getBackground());
		}
	}

	/**
	 * Menu variant of addCell; it is skipped when the my-profile launcher module is present, when
	 * a logged-in user has no attendee id, and for sessions marked as meetings.
	 */
	public static void onCreateOptionsMenu(Menu menu, MenuInflater inflater, final String eventid, final String sessionid, final FragmentActivity act) {
		if (ModuleUtil.hasModule(ModuleUtil.LAUNCHER_CHECKIN, eventid) &&
				!ModuleUtil.hasModule(ModuleUtil.LAUNCHER_MY_PROFILE)) {

			String attendeeid = null;

			if (UserModule.isLoggedIn(act)) {
				attendeeid = UserModule.getAttendeeId(act);

				if (attendeeid == null)
					return;
			}

			TCObject checkinsettings = DB.getFirstObject("checkinsettings", "eventid", eventid);
			String selfServiceColumn = sessionid == null ? "selfserviceeventcheckin" : "selfservicesessioncheckin";

			if (checkinsettings.get(selfServiceColumn, "0").equals("0"))
				return;

			// Counted before the item is added: only when the check-in item is the first one does
			// it get an icon and show if there is room; otherwise it is shown with text.
			int size = menu.size();

			if (sessionid != null) {
				TCObject meetingObj = DB.getFirstObject("sessions", "id", sessionid);
				// A session whose meeting flag is "1" gets no check-in item.
				if (meetingObj.get("meeting", "").equals("1")) return;
			}

			CheckinUtil cu = new CheckinUtil(act, sessionid == null ? "event" : "session", sessionid == null ? eventid : sessionid);

			// When not logged in, attendeeid stays null and the state is queried with a null
			// scancode, giving the Check in title in the usual case.
			MenuItem item = menu.add(0, CHECKIN, 0, act.getString(cu.isCheckedIn(attendeeid == null ? null : UserModule.getRegistrant(act).get("scancode")) ? R.string.Check_out : R.string.Check_in));
			if (size == 0) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				item.setIcon(UI.getColorOverlay(act, R.drawable.icon_checkin, LO.getLo("navigationColor")));
			}
			else
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	public static void onOptionsItemSelected(MenuItem item, final String eventid, final String sessionid, final FragmentActivity act) {
		switch (item.getItemId()) {
			case CHECKIN:
				// Visitors who are not logged in are sent to login instead of being checked in.
				if (!UserModule.isLoggedIn(act)) {
					doLogin(act);
					return;
				}

				doCheckin(item, eventid, sessionid, act);
				break;
		}
	}

	/**
	 * Starts the login screen for a result with request code 0, passing true for the homebutton
	 * and restart extras.
	 */
	private static void doLogin(Activity act) {
		Intent intent = new Intent(act, Login.class);
		intent.putExtra("homebutton", true);
		intent.putExtra("restart", true);
		act.startActivityForResult(intent, 0);
	}

	private static void doCheckin(final MenuItem item, final String eventid, final String sessionid, final FragmentActivity act) {
		// The registrant is found by the logged-in user's external id, and its scancode is what
		// gets checked in or out.
		TCObject attendee = DB.getFirstObject("registrant", "external_id", UserModule.getExternalUserId(act));
		final CheckinUtil cu = new CheckinUtil(act, sessionid == null ? "event" : "session", sessionid == null ? eventid : sessionid);

		CheckinUtil.ScanDoneCallback callback = new CheckinUtil.ScanDoneCallback() {

			@Override
			public void scanError(String id, String message) {}

			@Override
			public void scanDone(String scancode) {
				// Takes the newest checkins row for this scancode; adding 0 makes SQL sort the ids
				// as numbers, so id 10 ranks above 9 even when ids are stored as text.
				TCObject checkin = DB.getFirstObject("checkins", "scancode", scancode, "id +0 DESC");

				// Builds a CheckinUtil for that row's own parent type and id, so the state read
				// below is the one just changed.
				CheckinUtil cu = new CheckinUtil(act, checkin.get("parenttype"), checkin.get("parentid"));
				String venuename = DB.getFirstObject(sessionid == null ? "events" : "sessions", "id", (sessionid == null ? eventid : sessionid)).get("name");
				// A checked-in state after the call means the action was a check-in; after a
				// checkout isCheckedIn is false and Thanks_checkout is shown with the venue name.
				String message = act.getString(cu.isCheckedIn(checkin.get("scancode")) ? R.string.Thanks_checkin : R.string.Thanks_checkout, venuename);

				new AlertDialog.Builder(act)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();

				// Retitles the menu item so the next tap performs the opposite action.
				item.setTitle(cu.isCheckedIn(checkin.get("scancode")) ? R.string.Check_out : R.string.Check_in);
			}

			@Override
			public void internetRequired() {}
		};

		// Toggle: a checked-in registrant is checked out, anyone else is checked in, and both
		// paths share the callback above.
		if (cu.isCheckedIn(attendee.get("scancode")))
			cu.checkout(attendee.get("scancode"), callback);
		else
			cu.checkin(attendee.get("scancode"), callback);
	}

	/**
	 * Click handler for the cell built in addCell; it keeps the cell and its event or session
	 * target so it can toggle check-in and then relabel the cell.
	 */
	private static class CellClickListener implements View.OnClickListener {

		private Cell c;
		private String eventid;
		private String sessionid;
		private FragmentActivity act;

		public CellClickListener(Cell c, String eventid, String sessionid, FragmentActivity act) {
			this.c = c;
			this.eventid = eventid;
			this.sessionid = sessionid;
			this.act = act;
		}

		@Override
		public void onClick(View view) {
			if (!UserModule.isLoggedIn(act)) {
				doLogin(act);
				return;
			}

			// Looked up at click time, not when the cell was built, so a login that happened after
			// the cell appeared is picked up.
			final TCObject attendee = DB.getFirstObject("registrant", "external_id", UserModule.getExternalUserId(act));
			final CheckinUtil cu = new CheckinUtil(act, sessionid == null ? "event" : "session",
			                                       sessionid == null ? eventid : sessionid);

			// Both branches differ only in checkout versus checkin: each shows the returned
			// message on error and, on success, a thank-you dialog and the new label.
			if (cu.isCheckedIn(attendee.get("scancode"))) {
				cu.checkout(attendee.get("scancode"), new CheckinUtil.ScanDoneCallback() {

					@Override
					public void scanError(String checkinid, String message) {
						new AlertDialog.Builder(act)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, null)
						.show();
					}

					@Override
					public void scanDone(String scancode) {
						String venuename = DB.getFirstObject(sessionid == null ? "events" : "sessions",
						                                     "id", (sessionid == null ? eventid : sessionid)).get("name");

						// cu is queried after the toggle, so the message follows the new state,
						// e.g. Thanks_checkout after a successful checkout.
						String message = act.getString(cu.isCheckedIn(attendee.get("scancode"))
								? R.string.Thanks_checkin : R.string.Thanks_checkout, venuename);

						new AlertDialog.Builder(act)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, null)
						.show();

						// Relabels the cell from the fresh state so it matches what the next tap
						// will do.
						c.setText(act.getString(cu.isCheckedIn(attendee.get("scancode")) ? R.string.Check_out : R.string.Check_in));
					}

					@Override
					public void internetRequired() {}
				});
			}
			else {

				cu.checkin(attendee.get("scancode"), new CheckinUtil.ScanDoneCallback() {

					@Override
					public void scanError(String checkinid, String message) {
						new AlertDialog.Builder(act)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, null)
						.show();
					}

					@Override
					public void scanDone(String scancode) {
						String venuename = DB.getFirstObject(sessionid == null ? "events" : "sessions",
						                                     "id", (sessionid == null ? eventid : sessionid)).get("name");

						// Same rule as the checkout branch: a successful checkin leaves
						// isCheckedIn true, which selects Thanks_checkin.
						String message = act.getString(cu.isCheckedIn(attendee.get("scancode"))
								? R.string.Thanks_checkin : R.string.Thanks_checkout, venuename);

						new AlertDialog.Builder(act)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, null)
						.show();

						c.setText(act.getString(cu.isCheckedIn(attendee.get("scancode")) ? R.string.Check_out : R.string.Check_in));
					}

					@Override
					public void internetRequired() {}
				});

			}
		}

	}
}
