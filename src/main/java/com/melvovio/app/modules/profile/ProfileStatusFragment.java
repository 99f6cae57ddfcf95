/*
 * Lets the registrant set a status, sent to the server as mood, either by typing or by tapping one
 * of three preset labels, and saves it from the options menu. setup() runs from onViewCreated: it
 * binds the status field, shows the registrant's picture or initials, localizes and colours the
 * presets and attaches a text watcher. That watcher invalidates the options menu on each change,
 * so onCreateOptionsMenu can offer Save only while the field holds text. Save posts the text,
 * stores the returned data locally and closes the fragment on success.
 */
package com.melvovio.app.modules.profile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.linaro20165914.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ProfileStatusFragment extends BaseFragment {

    /**
     * Assigned in setup(); onCreateOptionsMenu and the Save action read it, so both rely on
     * onViewCreated having run first.
     */
    EditText status;

    /**
     * Menu item id of the Save action, matched in onOptionsItemSelected.
     */
    private int SAVE = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // When Check.inflateView(v) returns false the existing view is reused and marked retained,
        // after being detached from its old parent, since a view with a parent cannot be added
        // again.
        if(Check.inflateView(v))
            v = inflater.inflate(R.layout.fragment_status, container, false);
        else
        {
            retained = true;
            if (v.getParent() != null)
                ((ViewGroup)v.getParent()).removeView(v);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);

        setup();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Save is offered only for non-empty text; the text watcher in setup() invalidates the
        // menu on each edit so this check reruns.
        if ( !status.getText().toString().equals("") ) {
            MenuItem done = menu.add(0, SAVE, 0, Localization.getStringByName(getContext(), "status_action_save"));
            done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == SAVE) {

            // The text is read on the main thread when Save is chosen and passed to execute(), so
            // edits made during the request do not change what is sent.
            new AsyncTask<String, Void, String>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    if ( loading != null ) {
                        loading.show();
                    }
                }

                @Override
                protected String doInBackground(String... strings) {
                    Context context = getContext();
                    String errorMessage = null;

                    if (context != null) {
                        TCObject registrantTCO = UserModule.getRegistrant(context);

                        ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
                        args.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
                        args.add(new BasicNameValuePair("registrantid", registrantTCO.get("id")));
                        args.add(new BasicNameValuePair("mood", strings[0]));

                        String result = Internet.request("mood/update", args, context);
                        // An empty response means no connection, a status other than the string
                        // "200" gives the server's error text, and a parse failure gives a generic
                        // message; null means success.
                        if (result.equals("")) {
                            errorMessage = Localization.getStringByName(context, "general_alert_message_please_check_your_connection");
                        } else {
                            try {
                                JSONObject response = new JSONObject(result);
                                if (response.getString("status").equals("200")) {
                                    // The returned data is stored locally under "mood" on the
                                    // background thread, before the fragment closes.
                                    Parser.parseAndStore("mood", response.getJSONObject("data"));
                                } else {
                                    errorMessage = response.getString("error");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                errorMessage = "Something went wrong";
                            }
                        }
                    }

                    return errorMessage;
                }

                @Override
                protected void onPostExecute(String errorMessage) {
                    super.onPostExecute(errorMessage);

                    if ( loading != null && loading.isShowing() ) {
                        loading.dismiss();
                    }

                    if (errorMessage == null) {
                        // Only a successful save closes the screen; on failure the typed text
                        // stays and a toast is shown, skipped if the fragment no longer has a
                        // context.
                        Navigation.finish(ProfileStatusFragment.this);
                    } else if (getContext() != null) {
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute(status.getText().toString());
        }

        return super.onOptionsItemSelected(item);
    }

    private void setup ( ) {
        status = (EditText) v.findViewById(R.id.editText);

        Context context = getContext();

        if ( context != null ) {
            TCObject registrantTCO = UserModule.getRegistrant(context);

            RoundedImageView roundedImageView = (RoundedImageView) v.findViewById(R.id.image);
            TextView initial = (TextView) v.findViewById( R.id.initial );

            // With an image URL the rounded picture is shown with a white border of width 4 and
            // the initials view is hidden; without one the reverse holds.
            if ( registrantTCO.has("imageurl") ) {

                roundedImageView.setVisibility(View.VISIBLE);
                roundedImageView.setBorderWidth(4);
                roundedImageView.setColor(Color.WHITE);
                initial.setVisibility(View.GONE);
                FastImageLoader fastImageLoader = new FastImageLoader(getActivity());
                fastImageLoader.DisplayImage(registrantTCO.get("imageurl"), roundedImageView);
            } else {
                // No image: show the registrant's initials instead
                roundedImageView.setVisibility(View.GONE);
                initial.setVisibility(View.VISIBLE);

                // Joins first name and name and splits on spaces with limit -1; e.g. "Anna" and
                // "Berg" give two parts and two initials, while "Anna Maria" and "Berg" give three
                // parts of which only the first two are used. Each letter comes from
                // Converter.getInitial and the result is uppercased.
                String[] name = (registrantTCO.get("firstname")+" "+registrantTCO.get("name")).split(" ", -1);
                String initials = Converter.getInitial(name[0]) + (name.length > 1 ? Converter.getInitial(name[1]) : "");
                initial.setText(initials.toUpperCase());
            }

            Localization.setHint(v, R.id.editText, "status_placeholder_whatsonyourmind", R.string.type_message);
            Localization.setText(v, R.id.textView, "status_label_select_predefined_status", R.string.type_message);
            Localization.setText(v, R.id.preset_1, "status_label_predefined_looking_to_network", R.string.type_message);
            Localization.setText(v, R.id.preset_2, "status_label_predefined_having_great_time", R.string.type_message);
            Localization.setText(v, R.id.preset_3, "status_label_predefined_busy", R.string.type_message);

            final TextView p1 = (TextView) v.findViewById(R.id.preset_1);
            // The cast needs each preset's background to be a GradientDrawable; its fill takes the
            // navbar colour and the text takes the navigation colour.
            GradientDrawable p1Background = (GradientDrawable) p1.getBackground();
            p1Background.setColor(LO.getLo("navbarColor"));
            p1.setTextColor(LO.getLo("navigationColor"));
            p1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Copies the preset label into the field and puts the cursor at its end; the
                    // text watcher then refreshes the menu so Save appears.
                    status.setText(p1.getText());
                    status.setSelection(status.length());
                }
            });

            final TextView p2 = (TextView) v.findViewById(R.id.preset_2);
            p2.setTextColor(LO.getLo("navigationColor"));
            GradientDrawable p2Background = (GradientDrawable) p2.getBackground();
            p2Background.setColor(LO.getLo("navbarColor"));
            p2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    status.setText(p2.getText());
                    status.setSelection(status.length());
                }
            });

            final TextView p3 = (TextView) v.findViewById(R.id.preset_3);
            p3.setTextColor(LO.getLo("navigationColor"));
            GradientDrawable p3Background = (GradientDrawable) p3.getBackground();
            p3Background.setColor(LO.getLo("navbarColor"));
            p3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    status.setText(p3.getText());
                    status.setSelection(status.length());
                }
            });

            status.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    Activity activity = getActivity();

                    if ( activity != null ) {
                        activity.invalidateOptionsMenu();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
    }
}
