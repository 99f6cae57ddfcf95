/*
 * Records check-ins and check-outs for one parent (parenttype, parentid) in the local checkins
 * table, and hands each new row to CheckinRequest to send. It also reads cached totals from the
 * checkincount table. Each row is inserted with synced "0" before its request thread starts, so
 * the thread finds it. When the device is offline and the event's checkinsettings restrict
 * check-in or set a last allowed percentage, the scan is refused through internetRequired.
 * Otherwise the row is kept and sent later. The callback interfaces and the Checkin value class
 * used by the sibling classes are also defined here.
 */
package com.melvovio.app.modules.checkin.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.linaro20165914.R;

import java.util.Date;
import java.util.List;

public class CheckinUtil {

	private Context context;
	private String parenttype;
	private String parentid;

	public CheckinUtil(Context context, String parenttype, String parentid){
		this.context = context;
		this.parenttype = parenttype;
		this.parentid = parentid;
	}

	/**
	 * For an event, the column argument adds "sessionid IS NULL" so the event-wide row is read
	 * rather than a session's row. A missing count reads as 0.
	 */
	public int getCheckedInCount(){
		int i;
		if(parenttype.equals("event")) {
			i = Integer.parseInt(DB.getFirstObject("checkincount", "sessionid IS NULL AND eventid", parentid).get("checkincount", "0"));
		} else {
			i = Integer.parseInt(DB.getFirstObject("checkincount", "sessionid", parentid).get("checkincount", "0"));
		}
		return i;
	}

	public int getCurrentlyInCount(){
		// The result is clamped at zero. For example, 5 check-ins and 7 check-outs give -2, which
		// becomes 0.
		int currentlyIn = getCheckedInCount() - getCheckedOutCount();
		if(currentlyIn < 0) {
			currentlyIn = 0;
		}
		return currentlyIn;
	}

	public int getCheckedOutCount(){
		int i;
		if(parenttype.equals("event")) {
			i = Integer.parseInt(DB.getFirstObject("checkincount", "sessionid IS NULL AND eventid", parentid).get("checkoutcount", "0"));
		} else {
			i = Integer.parseInt(DB.getFirstObject("checkincount", "sessionid", parentid).get("checkoutcount", "0"));
		}
		return i;
	}

	public void getCheckinCount(){

	}

	/**
	 * The latest row for the scancode, ordered by numeric id DESC (as in getNextId), decides the
	 * answer. With no row, the scancode counts as not checked in.
	 */
	public boolean isCheckedIn(String scancode){
		// The latest row for the scancode, by numeric id DESC (as in getNextId), decides; with no
		// row the scancode counts as not checked in.
		return  DB.getFirstObject("checkins", "scancode", scancode, "id +0 DESC").get("ischeckin", "0").equals("1");
	}

	public String getCheckinString(String scancode){
		return scancode;
	}


	/**
	 * Stores a check-in row stamped with the current time in milliseconds, then sends it.
	 */
	public void checkin(String scancode, ScanDoneCallback callback) {
		TCObject checkinsettings = DB.getFirstObject("checkinsettings", "eventid", Event.getInstance().getId());
		boolean isConnected = Check.isConnectedToInternet(context);
		boolean isRestricted = checkinsettings.get("restrict", "0").equals("1");
		// Any stored value other than "0" enables the percentage check. A missing setting reads as
		// "0".
		boolean hasCheckinPercentage = !checkinsettings.get("sessionlastallowedcheckinpercentage", "0").equals("0");

		// Only the combination of being offline and having a restriction blocks the scan, and then
		// nothing is stored. Online or unrestricted scans are stored and sent.
		if ((!isConnected && (isRestricted || hasCheckinPercentage))) {
			if(callback != null) {
				callback.internetRequired();
			}
		} else {

			long time = new Date().getTime();

			String id = getNextId();

			ContentValues cv = new ContentValues();
			cv.put("id", id);
			cv.put("time", time);
			cv.put("scancode", scancode);
			cv.put("ischeckin", "1");
			cv.put("deleted", "0");
			cv.put("synced", "0");
			cv.put("parenttype", parenttype);
			cv.put("parentid", parentid);

			DB.insert("checkins", cv);

			CheckinRequest.checkin(context, id, callback);
		}

	}

	/**
	 * Goes through the same CheckinRequest.checkin path. The row's ischeckin of "0" makes the
	 * thread use the checkout endpoint.
	 */
	public void checkout(String scancode, ScanDoneCallback callback) {
		TCObject checkinsettings = DB.getFirstObject("checkinsettings", "eventid", Event.getInstance().getId());
		boolean isConnected = Check.isConnectedToInternet(context);
		boolean isRestricted = checkinsettings.get("restrict", "0").equals("1");
		boolean hasCheckinPercentage = !checkinsettings.get("sessionlastallowedcheckinpercentage", "0").equals("0");

		if ((!isConnected && (isRestricted || hasCheckinPercentage))) {
			if(callback != null) {
				callback.internetRequired();
			}
		} else {
			String id = createCheckout(scancode, null);
			CheckinRequest.checkin(context, id, callback);
		}

	}

	/*
	1. Get all the checkins without checkout
	2. Creates a checkout for every attendee
	3. Requests the checkout of all attendees from the server
	*/
	public void checkoutAllAttendees() {

		List<TCObject> checkinsWithoutCheckout = DB.getQueryFromDb("SELECT * FROM checkins"
		+ " WHERE parenttype = ?"
		+ " AND parentid = ?"
		+ " GROUP BY scancode"
		+ " HAVING MAX(time)"
		+ " AND ischeckin = '1'"
		+ " ORDER BY time DESC", parenttype, parentid);

		// Each selected row yields a new local, unsynced checkout carrying its scancode and
		// attendeeid.
		for(TCObject object : checkinsWithoutCheckout) {
			createCheckout(object.get("scancode"), object.get("attendeeid"));
		}

		// If this request fails, the new rows stay unsynced and a later sync sends them one at a
		// time as single checkouts.
		CheckinRequest.checkoutAllAttendees(context, parenttype, parentid);
	}


	/**
	 * Inserts an unsynced, undeleted checkout row stamped with the current time and returns its
	 * local id.
	 */
	private String createCheckout(String scancode, String attendeeid) {
		long time = new Date().getTime();
		String id = getNextId();
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("scancode", scancode);
		cv.put("attendeeid", attendeeid);
		cv.put("time", time);
		cv.put("ischeckin", "0");
		cv.put("deleted", "0");
		cv.put("synced", "0");
		cv.put("parenttype", parenttype);
		cv.put("parentid", parentid);
		DB.insert("checkins", cv);
		return id;
	}

	/**
	 * A row the server never confirmed is simply removed. A confirmed row is marked deleted and
	 * unsynced so DeleteThread asks the server to remove it. A missing row reads as not synced.
	 */
	public static void delete(Context context, String id) {
		boolean notSynced = DB.getFirstObject("checkins", "id", id).get("synced", "0").equals("0");
		if(notSynced) {
			DB.remove("checkins", "id", id);
		} else {
			ContentValues cv = new ContentValues();
			cv.put("deleted", "1");
			cv.put("synced", "0");
			DB.update("checkins", cv, "id == " + DatabaseUtils.sqlEscapeString(String.valueOf(id)));
			CheckinRequest.delete(context, id);
		}
	}


	/**
	 * Takes the highest id plus one. The "+0" makes the ordering numeric, so with ids 1, 2, 9 and
	 * 10 the next id is 11 instead of coming after "9". An empty table starts at "1".
	 */
	static String getNextId(){
		return DB.getSize("checkins") == 0 ? "1" : String.valueOf(Integer.valueOf(DB.getFirstObject("checkins", "id +0 DESC").get("id")) + 1);
	}

	/**
	 * scanDone also fires when an offline scan is accepted. scanError receives the local row id.
	 */
	public interface ScanDoneCallback {
		void scanDone(String scancode);

		void scanError(String id, String error);

		void internetRequired();
	}

	public interface LoadingCallback {
		void loadingStarted();

		void loadingError(String error);

		void loadingCompleted();
	}

	public static class Checkin {
		public String scancode;
		public long time;
		public boolean ischeckin;

		/**
		 * The time is a milliseconds string, as stored in checkins. Only an ischeckin of "1"
		 * counts as a check-in.
		 */
		public Checkin(String scanCode, String time, String ischeckin) {
			this.scancode = scanCode;
			this.time = Long.valueOf(time);
			this.ischeckin = ischeckin.equals("1");
		}

		public String getCheckinString(Context context) {
			return context.getString(ischeckin ? R.string.Checked_in_at : R.string.Checked_out_at, Dateparser.toDateTime(context, new Date(time)));
		}
	}
}
