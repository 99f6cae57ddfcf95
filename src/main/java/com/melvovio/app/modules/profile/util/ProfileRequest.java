/*
 * Runs profile and push-registration network calls off the UI thread: each static entry point
 * packs its inputs into a Thread subclass and starts it, so every call returns at once. The push
 * threads post through Internet.request and then call the listener's onComplete on the activity's
 * UI thread once that call returns; the metavalues thread reports nothing back. The update thread
 * first uploads a profile image when the file exists, replacing imageurl with the server's reply.
 * It then posts the profile fields with a time-stamped login hash, and only after the server
 * accepts them writes the same fields into the local registrant table. Any exception in that chain
 * ends in onError on the UI thread.
 */
package com.melvovio.app.modules.profile.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.UrlUtil;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.linaro20165914.GCMIntentService;
import com.melvovio.linaro20165914.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileRequest {
	
	/**
	 * Positional format template filled in the order app id, event id, user id after
	 * UrlUtil.streamUrl has resolved it; app 7, event 12 and user 3 give a path ending in
	 * "app_7/event_12/user_3/".
	 */
	private static final String IMAGE_UPLOAD = "app_%1$s/event_%2$s/user_%3$s/";
	/**
	 * Appended to the base_api_url string resource to form the profile update endpoint.
	 */
	private static final String UPDATE_USER = "profile/update";
	
	/**
	 * The file is dereferenced unconditionally on the worker thread: a path that does not exist
	 * skips the upload and keeps imageurl, while a null file raises an exception that ends in
	 * onError.
	 */
	public static void update(ProfileRequestListener listener,
							  Activity act, 
							  String registrantid,
							  String eventid,
							  String firstname,
							  String name,
							  String company,
							  String function,
							  String email,
							  String phonenr,
							  String description,
							  String country,
							  String imageurl,
							  File file) {
		new UpdateThread(listener, act, registrantid,eventid, firstname, name, company, function, email, phonenr, description, country, imageurl, file).start();
	}
	
	public static void enablePush(ProfileRequestListener listener, Activity act) {
		new EnablePushThread(listener, act).start();
	}
	
	public static void disablePush(ProfileRequestListener listener, Activity act) {
		new DisablePushThread(listener, act).start();
	}
	
	/**
	 * Fire and forget: no listener, so neither success nor failure reaches the caller.
	 */
	public static void updateMetavalues(Context context, JSONArray metavalues) {
		new UpdateMetavaluesThread(context, metavalues).start();
	}
	
	/**
	 * Both callbacks are always posted through the activity's runOnUiThread, so implementations
	 * may touch views directly.
	 */
	public interface ProfileRequestListener {
		public void onComplete();
		public void onError();
	}
	
	private static class UpdateMetavaluesThread extends Thread {
		
		private Context context;
		private JSONArray metavalues;
		
		public UpdateMetavaluesThread(Context context, JSONArray metavalues) {
			this.context = context;
			this.metavalues = metavalues;
		}
		
		@Override
		public void run() {
			super.run();
			
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("userid", UserModule.getUserId(context)));
			nvp.add(new BasicNameValuePair("metavalues", metavalues.toString()));
			Internet.request("updateMetavalues", nvp, context);
		}
		
	}
	
	private static class DisablePushThread extends Thread {

		private Activity act;
		private ProfileRequestListener listener;
		
		public DisablePushThread(ProfileRequestListener listener, Activity act) {
			this.act = act;
			this.listener = listener;
		}
		
		@Override
		public void run() {
			super.run();
			
			String environment = "melvovio_demo";
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("appid", App.id));
			nvp.add(new BasicNameValuePair("deviceid", User.getDeviceId(act)));
			nvp.add(new BasicNameValuePair("environment", environment));
			nvp.add(new BasicNameValuePair("os", "android"));
			// The reply is not inspected; completion below is reported whenever this call returns
			// normally.
			Internet.request("disablePush", nvp, act);
			
			act.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					listener.onComplete();
				}
			});
		}
		
	}
	
	private static class EnablePushThread extends Thread {
		
		private Activity act;
		private ProfileRequestListener listener;
		
		public EnablePushThread(ProfileRequestListener listener, Activity act) {
			this.act = act;
			this.listener = listener;
		}
		
		@Override
		public void run() {
			super.run();
			String pre = "KEY_PREFIX_PLACEHOLDER";
			String environment =  "melvovio_demo";
		
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			// The key is the md5 of the fixed prefix concatenated with the app id, so it changes
			// only when App.id changes.
			nvp.add(new BasicNameValuePair("key", Converter.md5(pre + App.id)));
			// The push registration id comes from GCMIntentService; registration must have
			// produced one before this runs for the server to receive a usable id.
			nvp.add(new BasicNameValuePair("phoneid",  GCMIntentService.getRegid(act)));
			nvp.add(new BasicNameValuePair("appid", App.id));
			nvp.add(new BasicNameValuePair("deviceid", User.getDeviceId(act)));
			nvp.add(new BasicNameValuePair("environment", environment));
			Internet.request("activatePushAndroid", nvp, act);
			
			act.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					listener.onComplete();
				}
			});
		}
		
	}
	
	private static class UpdateThread extends Thread {
		
		private ProfileRequestListener listener;
		private Activity act;
		private String registrantid;
		private String eventid;
		private String firstname;
		private String name;
		private String company;
		private String function;
		private String email;
		private String phonenr;
		private String description;
		private String country;
		private String imageurl;
		private File file;
		
		public UpdateThread(ProfileRequestListener listener,
				 			Activity act, 
				 			String registrantid,
				 			String eventid,
				 			String firstname,
				 			String name,
				 			String company,
				 			String function,
				 			String email,
				 			String phonenr,
				 			String description,
				 			String country,
				 			String imageurl,
				 			File file) {
			this.listener = listener;
			this.act = act;
			this.registrantid = registrantid;
			this.eventid = eventid;
			this.firstname = firstname;
			this.name = name;
			this.company = company;
			this.function = function;
			this.email = email;
			this.phonenr = phonenr;
			this.description = description;
			this.country = country;
			this.imageurl = imageurl;
			this.file = file;
		}
		
		@Override
		public void run() {
			super.run();
			try {
				
				// Without a new image file the imageurl passed by the caller is sent unchanged in
				// the update below.
				if (file.exists()) {
					MultipartEntity entity = new MultipartEntity();
					entity.addPart("file", new FileBody(file));
					
					HttpPost post = new HttpPost(String.format(UrlUtil.streamUrl(act, IMAGE_UPLOAD),
							App.id, eventid, UserModule.getUserId(act)));
					post.setEntity(entity);
					post.addHeader("Accept", "text/plain");
					
					HttpClient client = new DefaultHttpClient();
					HttpResponse httpResponse = client.execute(post);
					
					// The body is read before the status check so that an error reply becomes the
					// exception message.
					imageurl = EntityUtils.toString(httpResponse.getEntity());
					// An error answer is no image URL: the save fails instead.
					if (httpResponse.getStatusLine().getStatusCode() != 200) throw new Exception(imageurl);
				}
				
				/* update webservice */
				MultipartEntity entity = new MultipartEntity();
				entity.addPart("registrantid", new StringBody(registrantid));
				// The upload path uses the eventid given by the caller, while this form field
				// takes the id of the current Event instance.
				entity.addPart("eventid", new StringBody(Event.getInstance().getId()));
				entity.addPart("firstname", new StringBody(firstname));
				entity.addPart("name", new StringBody(name));
				entity.addPart("company", new StringBody(company));
				entity.addPart("function", new StringBody(function));
				entity.addPart("email", new StringBody(email));
				entity.addPart("phonenr", new StringBody(phonenr));
				entity.addPart("description", new StringBody(description));
				entity.addPart("country", new StringBody(country));
				entity.addPart("imageurl", new StringBody(imageurl));
				entity.addPart("userid", new StringBody(UserModule.getUserId(act)));
				
				SharedPreferences pref = act.getSharedPreferences("usermodule", Context.MODE_PRIVATE);
				  
				String salt = "SALT_PLACEHOLDER";
				// Missing stored credentials default to empty strings, so a hash is still computed
				// and the server decides whether to accept it.
				String login = pref.getString("login", "");
				String password = pref.getString("password", "");
				String passhash = Converter.md5(password + salt);
				
				// Seconds since the epoch as an int; 1234567 ms gives "1234". The same value is
				// hashed and sent as currenttimestamp, so the server can recompute the hash.
				String curtime = String.valueOf((int) (System.currentTimeMillis() / 1000));
				// hash is md5(login + seconds + md5(password + salt) + salt); the password itself
				// is never sent.
				String hash = Converter.md5(login + curtime + passhash + salt);
				
				entity.addPart("login", new StringBody(login));
				entity.addPart("hash", new StringBody(hash));
				entity.addPart("currenttimestamp", new StringBody(curtime));
				
				HttpPost post = new HttpPost(act.getString(R.string.base_api_url) + UPDATE_USER);
				post.setEntity(entity);
				HttpClient client = new DefaultHttpClient();
				
				HttpResponse httpResponse = client.execute(post);
				
				String response = EntityUtils.toString(httpResponse.getEntity());
				// A rejected update is an error, and the local database keeps the server's values.
				JSONObject json = new JSONObject(response);
				// The status is compared as a string; a reply without a status key makes getString
				// throw, which also ends in onError.
				if (!json.getString("status").equals("200")) throw new Exception(json.optString("error"));
				
				/* Update local database */
				ContentValues cv = new ContentValues();
				
				// These values mirror what the server just accepted, including the image URL
				// returned by the upload, so the local row matches the server.
				cv.put("firstname", firstname);
				cv.put("name", name);
				cv.put("company", company);
				cv.put("function", function);
				cv.put("email", email);
				cv.put("phonenr", phonenr);
				cv.put("description", description);
				cv.put("country", country);
				cv.put("imageurl", imageurl);
				
				// quotes are doubled so the id can't break out of the SQL literal
				DB.update("registrant", cv, "id = '" + String.valueOf(registrantid).replace("'", "''") + "'");
				
				act.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						listener.onComplete();
					}
				});
			} catch(Exception e) {
				// Reached by upload failures, network errors, rejected or malformed JSON replies
				// and database errors alike; the listener cannot tell them apart.
				e.printStackTrace();
				act.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						listener.onError();
					}
				});
			}
		}
		
	}
	
}
