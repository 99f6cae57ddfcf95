/*
 * Sends locally stored check-in, check-out and delete rows to the server on background threads,
 * and writes the server's replies back into the checkins table and the registrant tables. Each
 * public static method starts one thread. SyncThread instead walks every unsynced row and runs the
 * CheckinThread or DeleteThread body inline, one row after another. Replies to a single check-in
 * are posted to handlers on the main looper, which call the ScanDoneCallback and then start a
 * GetCheckinCountTask. The rows' "synced" column is the shared state: "0" marks work still to
 * send, and the threads skip rows marked "1".
 */
package com.melvovio.app.modules.checkin.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.TimezoneHelper;
import com.melvovio.app.utils.database.DB;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CheckinRequest {
	/**
	 * Request paths passed to Internet.request. CheckinThread picks CHECKIN or CHECKOUT per row
	 * from its ischeckin value.
	 */
	private static final String CHECKIN = "checkin/checkinRegistrant";
	private static final String CHECKOUT = "checkin/checkoutRegistrant";
	private static final String DELETE = "checkin/delete";

	private static final String CHECKOUT_ALL = "checkin/checkoutAllRegistrants";

	/**
	 * The id is the local id of a row that must already be in checkins, because the thread reads
	 * it back by that id. The callback may be null, as it is when SyncThread runs the thread.
	 */
	public static void checkin(Context context, String id, CheckinUtil.ScanDoneCallback callback){
		new CheckinThread(context, id, callback).start();
	}

	/**
	 * Runs without a callback; the only visible result is the local rows that the thread marks
	 * synced on success.
	 */
	public static void checkoutAllAttendees(Context context, String parenttype, String parentid){
		new CheckoutAllAttendeesThread(context, parenttype, parentid).start();
	}

	/**
	 * Sends one local checkins row to the server and stores the reply. The outcome is reported
	 * through the two handlers.
	 */
	private static class CheckinThread extends Thread {
		private String id;
		private Context context;
		private MySuccessHandler successHandler;
		private MyErrorHandler errorHandler;
		private CheckinUtil.ScanDoneCallback callback;

		public CheckinThread(Context  context, String id, CheckinUtil.ScanDoneCallback callback){
			this.context = context;
			this.id = id;
			this.callback = callback;
			// The handlers run on the main looper, so their messages are handled there even when
			// the constructing thread (SyncThread's) runs no looper.
			successHandler = new MySuccessHandler(context, this.callback);
			errorHandler = new MyErrorHandler(context, this.callback);
		}

		public void run() {
			super.run();

			TCObject checkin = DB.getFirstObject("checkins", "id", id);
			// A row already confirmed is not resent. The "" default makes a missing synced value
			// count as unsynced.
			if(!checkin.get("synced", "").equals("1")){
				// The time column holds the milliseconds value that CheckinUtil wrote from new
				// Date().getTime().
				long time = Long.valueOf(checkin.get("time"));

				List<NameValuePair> postparams = new ArrayList<>();
				postparams.add(new BasicNameValuePair("scancode", checkin.get("scancode")));
				postparams.add(new BasicNameValuePair("parenttype", checkin.get("parenttype")));
				postparams.add(new BasicNameValuePair("parentid", checkin.get("parentid")));
				postparams.add(new BasicNameValuePair("timestamp", TimezoneHelper.getUTCString(new Date(time), "yyyy-MM-dd HH:mm:ss")));

				try{

					// An ischeckin of "1" goes to CHECKIN, and any other value goes to CHECKOUT.
					String response = Internet.request(checkin.get("ischeckin").equals("1") ? CHECKIN : CHECKOUT, postparams, context);

					JSONObject json = new JSONObject(response);

					if (json.getString("status").equals("200")){

						JSONObject data = json.getJSONObject("data");

						// Stays null when the reply has no registrant or the registrant has no id.
						// In that case the categories below are stored without first removing the
						// old ones.
						String registrantId = null;

						if (data.has("registrant")) {
							JSONObject registrant = data.getJSONObject("registrant");
							if (registrant.has("id")) {
								registrantId = registrant.getString("id");
							}
							Parser.registrantJSONToDb(registrant);
						}

						if (data.has("metavalues")){
							Parser.parseAndStore("registrantmetavalue", data.getJSONArray("metavalues"));
						}

						if (data.has("categories")){
							if(registrantId != null) {
								// Clears the registrant's old categories so the stored set matches
								// the reply instead of growing with each scan.
								DB.remove("registrantcategory", "registrantid", registrantId);
							}
							Parser.parseAndStore("registrantcategory", data.getJSONArray("categories"));
						}

						// The server's id is kept as server_id and the local id is put back, so
						// the stored row keeps the id that callers, the handlers and DeleteThread
						// use. If a reply has both checkin and checkout, both are written under
						// the same local id, and the checkout is written last.
						if (data.has("checkin")){
							JSONObject jo = data.getJSONObject("checkin");
							String server_id = jo.getString("id");
							jo.put("server_id", server_id);
							jo.put("id", id);
							jo.put("ischeckin", "1");
							jo.put("synced", "1");
							Parser.parseAndStore("checkins", jo);
						}

						if (data.has("checkout")){
							JSONObject jo = data.getJSONObject("checkout");
							String server_id = jo.getString("id");
							jo.put("server_id", server_id);
							jo.put("id", id);
							jo.put("ischeckin", "0");
							jo.put("synced", "1");
							Parser.parseAndStore("checkins", jo);
						}

						// The scancode in this message is what MySuccessHandler hands to scanDone.
						Message m = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("id", id);
						bundle.putString("scancode", checkin.get("scancode"));
						m.setData(bundle);
						successHandler.sendMessage(m);
					} else if (json.getString("status").equals("400")) {
						if (callback != null) {
							Message m = new Message();
							Bundle data = new Bundle();
							data.putString("id", id);
							data.putString("error", json.getString("error"));

							m.setData(data);
							errorHandler.sendMessage(m);
						}

						DB.remove("checkins", "id", id);
					} else {
						// Any other status (e.g. 500) is reported as a failed request below; the row
						// stays unsynced.
						throw new Exception(json.optString("error", "Something went wrong"));
					}


				} catch (Exception e){
					// Reached on a network or JSON failure and on any status other than 200 or
					// 400. In every case the row keeps synced "0" for a later sync.
					e.printStackTrace();

					// When connected, the failure is reported as scanError. When offline, the scan
					// is accepted through scanDone and the row waits for SyncThread.
					if(Check.isConnectedToInternet(context)) {
						Message m = new Message();
						Bundle data = new Bundle();
						data.putString("id", id);
						data.putBoolean("offline", true);
						data.putString("error", e.getLocalizedMessage());
						m.setData(data);
						errorHandler.sendMessage(m);
					} else {
						Message m = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("id", id);
						bundle.putBoolean("offline", true);
						bundle.putString("scancode", checkin.get("scancode"));
						m.setData(bundle);
						successHandler.sendMessage(m);
					}
				}
			}
		}

	}

	/**
	 * Asks the server to check out every registrant of one parent. On a 200 reply it marks the
	 * matching local checkout rows as synced.
	 */
	private static class CheckoutAllAttendeesThread extends Thread {
		private String parenttype;
		private String parentid;
		private Context context;

		public CheckoutAllAttendeesThread(Context context, String parenttype, String parentid){
			this.context = context;
			this.parenttype = parenttype;
			this.parentid = parentid;
		}

		public void run() {
			super.run();


			long time = new Date().getTime();

			List<NameValuePair> postparams = new ArrayList<>();
			postparams.add(new BasicNameValuePair("parenttype", parenttype));
			postparams.add(new BasicNameValuePair("parentid", parentid));
			postparams.add(new BasicNameValuePair("timestamp", TimezoneHelper.getUTCString(new Date(time), "yyyy-MM-dd HH:mm:ss")));

			// The parent values pass through String.valueOf, so a null parent becomes the text
			// "null" before sqlEscapeString quotes it.
			String response = Internet.request(CHECKOUT_ALL, postparams, context);

			try{

				JSONObject json = new JSONObject(response);

				if (json.getString("status").equals("200")){
					// Selects every undeleted, unsynced checkout row for the parent. This includes
					// the rows CheckinUtil.checkoutAllAttendees inserted just before, so
					// SyncThread does not send them again one by one.
					List<TCObject> checkins = DB.getQueryFromDb(String.format("SELECT id FROM checkins WHERE parenttype == %1$s AND parentid == %2$s AND deleted == '0' AND synced == '0' AND ischeckin == '0'", DatabaseUtils.sqlEscapeString(String.valueOf(parenttype)), DatabaseUtils.sqlEscapeString(String.valueOf(parentid))));
					for(TCObject checkin : checkins) {
						ContentValues cv = new ContentValues();
						cv.put("synced", "1");
						DB.update("checkins", cv, "id == " + DatabaseUtils.sqlEscapeString(String.valueOf(checkin.get("id"))));
					}
				}

			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the main looper, so scanDone reaches UI code on the main thread. It then refreshes
	 * the cached counts.
	 */
	private static class MySuccessHandler extends Handler {
		Context context;
		CheckinUtil.ScanDoneCallback callback;
		public MySuccessHandler(Context c, CheckinUtil.ScanDoneCallback callback){
			super(Looper.getMainLooper());
			this.context = c;
			this.callback = callback;
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg != null && callback != null){
				Bundle data = msg.getData();
				if (data != null){
					callback.scanDone(data.getString("scancode"));
				}
			}

			// The count task broadcasts checkin_count_updated when it finishes.
			if(this.context != null) {
				//update checkin count
				new GetCheckinCountTask(context).execute();
			}

		}
	}

	/**
	 * Like MySuccessHandler, but it reports scanError with the local row id and the error text.
	 */
	private static class MyErrorHandler extends Handler{
		Context context;
		CheckinUtil.ScanDoneCallback callback;
		public MyErrorHandler(Context context, CheckinUtil.ScanDoneCallback callback){
			super(Looper.getMainLooper());
			this.context = context;
			this.callback = callback;
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg != null && callback != null){
				Bundle data = msg.getData();
				if (data != null){
					callback.scanError(data.getString("id"), data.getString("error"));
				}
			}


			if(this.context != null) {
				//update checkin count
				new GetCheckinCountTask(context).execute();
			}
		}
	}

	/**
	 * CheckinUtil.delete calls this only after marking the row deleted="1" and synced="0".
	 */
	public static void delete(Context context, String id) {
		new DeleteThread(context, id).start();
	}

	private static class DeleteThread extends Thread {

		private String id;
		private Context context;

		public DeleteThread(Context context, String id) {
			this.context = context;
			this.id = id;
		}

		public void run() {
			super.run();
			TCObject checkin = DB.getFirstObject("checkins", "id", id);
			// Because CheckinUtil.delete resets synced to "0" first, this check passes for rows it
			// marks deleted.
			if(!checkin.get("synced", "").equals("1")) {

				List<NameValuePair> postparams = new ArrayList<>();
				// The server identifies the check-in by its server_id, not by the local id.
				postparams.add(new BasicNameValuePair("attendeeid", checkin.get("attendeeid")));
				postparams.add(new BasicNameValuePair("id", checkin.get("server_id")));

				String response = Internet.request(DELETE, postparams, context);

				try {
					JSONObject json = new JSONObject(response);

					// Only a 200 reply removes the row. Otherwise it stays deleted and unsynced,
					// and SyncThread retries it.
					if (json.getString("status").equals("200")) {
						DB.remove("checkins", "id", id);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void sync(Context context){
		new SyncThread(context).start();
	}

	/**
	 * Calls run() rather than start() on each thread, so the rows are sent one at a time on this
	 * thread. With a null callback, no scanDone or scanError is raised.
	 */
	private static class SyncThread extends Thread {
		private Context context;

		public SyncThread(Context context){
			this.context = context;
		}

		public void run() {
			super.run();
			List<TCObject> checkins =  DB.getListFromDb("checkins", "synced", "0");
			for(TCObject checkin : checkins) {
				// Rows marked deleted get a delete request. All other rows are resent as check-ins
				// or check-outs.
				if(checkin.get("deleted").equals("0")) {
					new CheckinThread(context, checkin.get("id"), null).run();
				} else {
					new DeleteThread(context, checkin.get("id")).run();
				}
			}
		}
	}



}
