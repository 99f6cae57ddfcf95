/*
 * Shows the current registrant's interests for the current event as a wrapping row of tags and
 * lets the user add or delete them through the server. setup() rebuilds the whole screen: it reads
 * the non-deleted rows from the local interests table, redraws the tags, invalidates the options
 * menu and wires the input field. It runs from onViewCreated, after each Edit or Done selection
 * and after every successful add or delete. The inEditMode flag is shared by the menu code and
 * setup(), and decides whether tags delete themselves on click and whether the input field is
 * shown. Adds and deletes each run in an AsyncTask that calls the server and updates the local
 * table before setup() redraws from it.
 */
package com.melvovio.app.modules.profile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayout;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.Tag;
import com.melvovio.linaro20165914.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ProfileInterestsFragment extends BaseFragment {

    /**
     * When true, every interest tag shows a trailing X and deletes its interest on click, and the
     * input field is hidden; setup() forces it back to false whenever the list is empty.
     */
    boolean inEditMode;
    /**
     * Throttles add-failure toasts: set when one is shown and cleared by a Handler 5 seconds
     * later, so several failing comma-separated entries give a single toast.
     */
    boolean noInternetToastShown;
    /**
     * Menu item ids for the Edit and Done actions, matched against the selected item in
     * onOptionsItemSelected.
     */
    private int EDIT = 1;
    private int DONE = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // When Check.inflateView(v) returns false the existing view in v is reused and marked
        // retained; it must first be detached from its old parent, because Android refuses to add
        // a view that already has a parent.
        if(Check.inflateView(v))
            v = inflater.inflate(R.layout.fragment_interests, container, false);
        else
        {
            retained = true;
            if (v.getParent() != null)
                ((ViewGroup)v.getParent()).removeView(v);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resizes the window when the soft keyboard opens, so the interest input field is not
        // hidden under it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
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
        Context context = getContext();

        if ( context != null ) {
            TCObject registrantTCO = UserModule.getRegistrant(context);
            Event event = Event.getInstance();
            // Counts the registrant's non-deleted interests for the current event; the where
            // clause ends at the registrantid column and the registrant id is passed to DB as a
            // separate argument. With a count of zero neither Edit nor Done is offered.
            int count = DB.getSize("interests", "isdeleted = '0' AND eventid = "+DatabaseUtils.sqlEscapeString(event.getId())+" AND registrantid", registrantTCO.get("id"));

            if ( count != 0 ) {
                // Exactly one of Done or Edit is added, chosen by the current mode; setup()
                // invalidates the menu so this runs again after each mode change.
                if (inEditMode) {
                    MenuItem done = menu.add(0, DONE, 0, Localization.getStringByName(getContext(), "interests_action_done"));
                    done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                } else {
                    final MenuItem edit = menu.add(0, EDIT, 0, Localization.getStringByName(getContext(), "interests_action_edit"));
                    edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only flips the mode; setup() then rebuilds the tags and input field to match and
        // invalidates the menu so the other action appears.
        if (item.getItemId() == EDIT) {
            inEditMode = true;
        } else if (item.getItemId() == DONE) {
            inEditMode = false;
        }

        setup();

        return super.onOptionsItemSelected(item);
    }

    private void setup ( ) {
        Context context = getContext();

        if ( context != null ) {
            TCObject registrantTCO = UserModule.getRegistrant(context);
            Event event = Event.getInstance();
            // Same filter as in onCreateOptionsMenu, so the menu and the tag list agree on whether
            // any interests exist.
            String queryWhere = "isdeleted = '0' AND eventid = "+DatabaseUtils.sqlEscapeString(event.getId())+" AND registrantid";
            List<TCObject> interests = DB.getListFromDb("interests", queryWhere, registrantTCO.get("id"));

            Activity activity = getActivity();
            if ( activity != null ) {
                activity.invalidateOptionsMenu();
            }

            if ( interests.size() == 0 ) {
                // With nothing left to delete, edit mode is dropped, so deleting the last interest
                // brings the input field back.
                inEditMode = false;
                Localization.setText(v, R.id.empty_center_msg, "interests_placeholder_center", R.string.type_message);
                v.findViewById(R.id.empty_center_msg).setVisibility(View.VISIBLE);
            } else {
                UI.hide(R.id.empty_center_msg, v);
            }
            Localization.setHint(v, R.id.et_interests, "interests_placeholder_add", R.string.type_message);

            FlexboxLayout interestsLayout = (FlexboxLayout) v.findViewById(R.id.flexbox);

            // Cleared first because setup() runs many times and would otherwise append duplicate
            // tags.
            interestsLayout.removeAllViews();
            interestsLayout.setFlexDirection(FlexDirection.ROW);

            // If no interests yet, inflate some placeholder interests
            if ( interests.size() == 0 ) {

                // Placeholder tags are grey examples with no click listener, so tapping them does
                // nothing even in edit mode.
                Tag t1 = new Tag(context, Localization.getStringByName(context, "interests_placeholder_interest_1"), Color.parseColor("#bbbbbb"), Color.WHITE, Tag.Type.ROUND);
                t1.setPadding(30,30,30,30);
                interestsLayout.addView(t1);

                Tag t2 = new Tag(context, Localization.getStringByName(context, "interests_placeholder_interest_2"), Color.parseColor("#bbbbbb"), Color.WHITE, Tag.Type.ROUND);
                t2.setPadding(30,30,30,30);
                interestsLayout.addView(t2);

                Tag t3 = new Tag(context, Localization.getStringByName(context, "interests_placeholder_interest_3"), Color.parseColor("#bbbbbb"), Color.WHITE, Tag.Type.ROUND);
                t3.setPadding(30,30,30,30);
                interestsLayout.addView(t3);
            }

            for (final TCObject interest : interests ) {
                String suffix = "";
                if ( inEditMode ) {
                    // The X is plain text appended to the shown label as a delete marker, e.g.
                    // Music becomes "Music      X"; the stored name is unchanged.
                    suffix = "      X";
                }

                String text = interest.get("name", "")+suffix;
                // Real interests use the theme colours from LO instead of the fixed grey and white
                // of the placeholders.
                Tag t = new Tag( context, text, LO.getLo("navigationColor"), LO.getLo("navbarColor"), Tag.Type.ROUND);
                t.setPadding(30,30,30,30);

                if ( inEditMode ) {
                    // On click delete this interest
                    t.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Sends interest/delete with the event, registrant and interest ids;
                            // the interest id is passed to execute() and read back as strings[0].
                            new AsyncTask<String, Void, String>() {

                                @Override
                                protected String doInBackground(String... strings) {
                                    Context context = getContext();
                                    String errorMessage = null;

                                    if (context != null) {
                                        TCObject registrantTCO = UserModule.getRegistrant(context);

                                        ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
                                        args.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
                                        args.add(new BasicNameValuePair("registrantid", registrantTCO.get("id")));
                                        args.add(new BasicNameValuePair("interestid", strings[0]));

                                        String result = Internet.request("interest/delete", args, context);
                                        // An empty response is treated as no connection, a status
                                        // other than the string "200" yields the server's error
                                        // text, and any parse failure yields a generic message; a
                                        // null result means success.
                                        if (result.equals("")) {
                                            errorMessage = Localization.getStringByName(context, "general_alert_message_please_check_your_connection");
                                        } else {
                                            try {
                                                JSONObject response = new JSONObject(result);
                                                if (!response.getString("status").equals("200")) {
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

                                    // The local row is only soft-deleted after the server accepts,
                                    // then setup() rereads the table so the tag disappears; on
                                    // failure the tag stays and a toast shows the message.
                                    if (errorMessage == null) {
                                        // Update local db
                                        ContentValues cv = new ContentValues();
                                        cv.put("isdeleted", "1");
                                        DB.update("interests", cv, "id = " + DatabaseUtils.sqlEscapeString(interest.get("id")));

                                        setup();
                                    } else {
                                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }.execute(interest.get("id", ""));
                        }
                    });
                }

                interestsLayout.addView(t);
            }

            // Margins go on every child, placeholders included; the cast holds because
            // FlexboxLayout gives children added without params its own LayoutParams type.
            for (int i = 0; i < interestsLayout.getChildCount(); i++) {
                View child = interestsLayout.getChildAt(i);
                FlexboxLayout.LayoutParams params = (FlexboxLayout.LayoutParams) child.getLayoutParams();
                params.setMargins(10,10,10,10);
                child.setLayoutParams(params);
            }

            // In edit mode hide the edit text
            EditText et = (EditText) v.findViewById(R.id.et_interests);
            // Outside edit mode the field becomes single-line with a Done key, and the listener
            // below submits its text on that key.
            if ( inEditMode ) {
                et.setVisibility(View.GONE);
            } else {
                et.setVisibility(View.VISIBLE);
                et.setImeOptions(EditorInfo.IME_ACTION_DONE);
                et.setSingleLine();
                et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        String input = v.getText().toString();
                        // Only the Done action with non-empty text submits; any other action
                        // returns false so default handling still runs.
                        if ( ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE ) && !input.equals("")) {

                            // Comma separated input adds one interest per entry
                            String[] interestArr = input.split(",");
                            // Example: "music, , art" splits into "music", " " and " art"; after
                            // trimming, the blank entry is skipped, so two separate add requests
                            // are sent.
                            for (int i = 0; i < interestArr.length; i++) {
                                String s = interestArr[i];

                                s = s.trim();
                                if (s.equals("")) {
                                    continue;
                                }

                                // Each entry gets its own task; onPreExecute shows the loading
                                // dialog only if an earlier entry has not already shown it.
                                new AsyncTask<String, Void, String>() {

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        if ( loading != null && !loading.isShowing() ) {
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
                                            args.add(new BasicNameValuePair("interest", strings[0]));

                                            String result = Internet.request("interest/add", args, context);
                                            if (result.equals("")) {
                                                errorMessage = Localization.getStringByName(context, "general_alert_message_please_check_your_connection");
                                            } else {
                                                try {
                                                    JSONObject response = new JSONObject(result);
                                                    // On success Parser writes the returned data object
                                                    // into the local interests table while still on the
                                                    // background thread, so setup() in onPostExecute
                                                    // finds the new row.
                                                    if (response.getString("status").equals("200")) {

                                                        Parser.parseAndStore("interests", response.getJSONObject("data"));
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
                                            // Clearing the field and rerunning setup() happens
                                            // once per successful entry, so several entries redraw
                                            // the list several times.
                                            v.setText("");

                                            setup();
                                        } else {
                                            if ( !noInternetToastShown ) {
                                                noInternetToastShown = true;
                                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                                // The Handler binds to the main thread's looper
                                                // because onPostExecute runs there; after 5000 ms
                                                // the flag resets so later failures can show a toast
                                                // again.
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        noInternetToastShown = false;
                                                    }
                                                }, 5000L);
                                            }
                                        }
                                    }
                                }.execute(s);
                            }

                            // Returning true consumes the Done action even though the requests are
                            // still running.
                            handled = true;
                        }
                        return handled;
                    }
                });
            }
        }
    }
}
