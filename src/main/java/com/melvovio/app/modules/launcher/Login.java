/*
 * Validates the form on the main thread, then posts login on a background thread with the app id,
 * the current event's id and the credentials. A reply with status 200 stores the registrant, saves
 * the session through UserModule and ends with result 415. Any other reply shows its error text,
 * and a failed request or unreadable JSON shows the no-internet text.
 */
package com.melvovio.app.modules.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.linaro20165914.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Signs an attendee in. Answers 415 after a login, with a link to the module that asked for it.
 */
public class Login extends AppCompatActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setTitle(Localization.getStringByName(this, "login_title_login", R.string.login));
		// Hidden when the extra is absent.
		getSupportActionBar().setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("homebutton", false));
		Localization.setHint(findViewById(android.R.id.content), R.id.login, "login_label_login", R.string.login);
		Localization.setHint(findViewById(android.R.id.content), R.id.password, "login_label_password", R.string.password);
		findViewById(R.id.login_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Only the login is trimmed; the password is sent exactly as typed, spaces included.
		final String login = ((EditText) findViewById(R.id.login)).getText().toString().trim();
		final String password = ((EditText) findViewById(R.id.password)).getText().toString();
		final boolean stay = ((CheckBox) findViewById(R.id.stayloggedin)).isChecked();
		if (login.length() == 0 || password.length() == 0) {
			showError(Localization.getStringByName(this, "login_alert_message_fill_in", R.string.fill_in_all_fields));
			return;
		}
		// Disabled so a second tap cannot start a parallel request. Both failure paths enable it
		// again, while success leaves it off as the activity finishes.
		findViewById(R.id.login_button).setEnabled(false);
		new Thread() {
			public void run() {
				List<NameValuePair> params = new ArrayList<>();
				params.add(new BasicNameValuePair("appid", App.id));
				params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
				params.add(new BasicNameValuePair("login", login));
				params.add(new BasicNameValuePair("password", password));
				String error;
				try {
					JSONObject json = new JSONObject(Internet.request("login", params, Login.this));
					if (json.getString("status").equals("200")) {
						JSONObject data = json.getJSONObject("data");
						// Stored before it is read back, so getFirstObject finds the row the
						// server just sent.
						Parser.registrantJSONToDb(data.getJSONObject("registrant"));
						TCObject registrant = DB.getFirstObject("registrant", "id", data.getJSONObject("registrant").getString("id"));
						UserModule.store(Login.this, login, password, stay, data.getString("userid"), registrant);
						runOnUiThread(new Runnable() {
							public void run() {
								done();
							}
						});
						// Returns so that the error path below does not also run.
						return;
					}
					// For any status other than 200, the server's error text is shown, or an empty
					// string when it sends none.
					error = json.optString("error");
				} catch (Exception e) {
					// Any exception, including a missing status, data, registrant or userid key,
					// is shown as a connection failure.
					error = Localization.getStringByName(Login.this, "general_alert_message_no_internet", R.string.no_internet);
				}
				final String message = error;
				runOnUiThread(new Runnable() {
					public void run() {
						findViewById(R.id.login_button).setEnabled(true);
						showError(message);
					}
				});
			}
		}.start();
	}

	private void done() {
		Intent data = null;
		// Only when the caller gave a launcherid. BaseLauncher.restart passes this link on, so the
		// new launcher opens that module; otherwise the result has no data.
		if (getIntent().hasExtra("launcherid")) {
			data = new Intent();
			data.putExtra("linktomodule", "/launcherId:" + getIntent().getStringExtra("launcherid"));
		}
		// 415 is the code that BaseLauncher.onActivityResult answers with a restart.
		setResult(415, data);
		finish();
	}

	private void showError(String message) {
		TextView error = (TextView) findViewById(R.id.error);
		error.setText(message);
		error.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}
