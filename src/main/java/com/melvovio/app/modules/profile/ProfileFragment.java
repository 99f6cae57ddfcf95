/*
 * Builds the signed-in registrant's profile screen and its actions. When the view is created, a
 * background task fetches the profile from the server and stores it in the local database through
 * Parser. setup then rebuilds every section from that stored data, which keeps the database as the
 * single source for the screen. The sections are a header with a photo or initials, personal data
 * with a barcode, interests, mood and metadata, optional travel details, settings, privacy, a push
 * toggle, and login or logout. The push toggle sends its change through ProfileRequest, shows a
 * blocking progress dialog that the shared listener dismisses, and saves the choice in shared
 * preferences. Logout checks the sync queue first, and result codes 415 and 245 report the outcome
 * to a host activity that is not a launcher.
 */
package com.melvovio.app.modules.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.util.SelfCheckinUtil;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.profile.util.ProfileRequest;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.BarcodeEncoder;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.GenericCell;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.linaro20165914.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Also registered as a checked-change listener, with the same push handling as the anonymous
 * listener attached to the switch in setup.
 */
public class ProfileFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Holds the progress dialog from the most recent push toggle, so that the shared listener can
     * dismiss it. Each toggle creates a new dialog and overwrites this field.
     */
    private ProgressDialog dialog;
    /**
     * Set to true once the user confirms logout despite unsynced content, so the recursive logout
     * call skips the sync-queue check. The shown code only ever sets it to true.
     */
    private boolean continueLogout;
    /**
     * Registrant row loaded from the local database in setup by matching external_id; setup fills
     * the header and every section from it.
     */
    private TCObject registrant;

    /**
     * Shared by both push-toggle paths. onComplete checks for null and isShowing so that dismiss
     * is only called on a dialog that exists and is still visible.
     */
    private ProfileRequest.ProfileRequestListener listener = new ProfileRequest.ProfileRequestListener() {
        @Override
        public void onError() {
        }

        @Override
        public void onComplete() {

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

        }
    };

    /**
     * Read from the fragment arguments on every setup call. It is used for the self check-in cell,
     * the myprofilesettings lookup and the result intent in onActivityResult.
     */
    private String eventid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reuses a view that is already inflated when the fragment's view is recreated, and marks
        // the fragment as retained. The reused view is detached from its old parent first, because
        // adding a view that still has a parent throws IllegalStateException.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_profile_new, container, false);
        } else {
            retained = true;
            if (v.getParent() != null)
                ((ViewGroup) v.getParent()).removeView(v);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // We get the profile, afterwards set up the rest with onPostExecute
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The fragment may be detached by the time the task runs. In that case no request
                // is made, and onPostExecute still calls setup with whatever data is already
                // stored.
                Context c = getContext();
                if (c != null) {
                    TCObject registrant = UserModule.getRegistrant(c);

                    List<NameValuePair> getParams = new ArrayList<NameValuePair>();
                    // The registrant id comes from UserModule's cached registrant, and the event
                    // id comes from the Event singleton rather than from the arguments.
                    getParams.add(new BasicNameValuePair("registrantid", registrant.get("id")));
                    getParams.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));

                    String response = Internet.request("profile/get", getParams, c);
                    try {
                        JSONObject json = new JSONObject(response);
                        String status = json.getString("status");
                        // The status is compared as the string "200". On success the data object
                        // is written to the database. Any other status, a null response or
                        // non-JSON text is printed or ignored, so setup still runs on the existing
                        // rows.
                        if (status.equals("200")) {
                            Parser.registrantJSONToDb(json.getJSONObject("data"));
                        } else {
                            json.getString("error");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the UI thread after the database write, so the rebuilt views show the
                // freshly fetched profile.
                setup();
            }
        }.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on resume refreshes the screen after returning from the edit, interests, mood
        // or travel screens. On first display setup therefore runs twice: here, and again after
        // the fetch finishes.
        setup();
    }

    public void setup() {
        // The arguments must be non-null and should carry "eventid"; otherwise this line fails or
        // stores null.
        eventid = getArguments().getString("eventid");

        final Context c = getContext();
        if (c != null) {
            DB.getListFromDb("registrant");
            // Only the first registrant row whose external_id equals the current user's external
            // id is used.
            registrant = DB.getFirstObject("registrant", "external_id", UserModule.getExternalUserId(c));

            // get and fill profile information
            ((TextView) v.findViewById(R.id.name)).setText(registrant.get("firstname", "") + " " + registrant.get("name", ""));

            // Optional header fields are hidden with GONE instead of left blank, so they take no
            // space in the layout.
            if (registrant.has("function")) {
                ((TextView) v.findViewById(R.id.title)).setText(registrant.get("function"));
            } else {
                v.findViewById(R.id.title).setVisibility(View.GONE);
            }

            if (registrant.has("company")) {
                ((TextView) v.findViewById(R.id.company)).setText(registrant.get("company"));
            } else {
                v.findViewById(R.id.company).setVisibility(View.GONE);
            }

            RoundedImageView image = (RoundedImageView) v.findViewById(R.id.image);
            TextView initial = (TextView) v.findViewById(R.id.initial);
            // The photo and the initials are mutually exclusive. A stored imageurl shows the
            // rounded photo with a 4-unit white border and hides the initial text.
            if (registrant.has("imageurl")) {
                image.setVisibility(View.VISIBLE);
                image.setBorderWidth(4);
                image.setColor(Color.WHITE);
                initial.setVisibility(View.GONE);

                FastImageLoader imageLoader = new FastImageLoader(getActivity());
                imageLoader.DisplayImage(registrant.get("imageurl"), image);
            } else {
                image.setVisibility(View.GONE);
                initial.setVisibility(View.VISIBLE);
                // Initials come from the first two words of "firstname name". For example, "Anna"
                // and "Berg" give "AB", and a first name of "Mary Ann" gives "MA". If the first
                // name is "Anna" and the name is empty, the trailing empty part is dropped, so
                // only "A" remains. If both are empty, the split array is empty and the text stays
                // unchanged.
                String[] split = (registrant.get("firstname", "") + " " + registrant.get("name", "")).split(" ");
                if (split.length > 0) {
                    // an empty first name leaves an empty first part
                    initial.setText(((split[0].isEmpty() ? "" : split[0].substring(0, 1))
                            + (split.length > 1 && !split[1].isEmpty() ? split[1].substring(0, 1) : "")).toUpperCase());
                }
            }


            // first container: personal information and interests + mood etc
            LinearLayout container = (LinearLayout) v.findViewById(R.id.container_1);
            // The metadata container is looked up before removeAllViews, so it survives the clear
            // and can be emptied and added back at the end of this section.
            LinearLayout metadataContainer = (LinearLayout) container.findViewById(R.id.container);
            container.removeAllViews();
            Cell cell = new Cell(c, Localization.getStringByName(c, "profile_label_personal_info"), true);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // Opens the profile edit screen, titled with the "title" argument this
                    // fragment was given.
                    Navigation.open(getActivity(), intent, Navigation.PROFILE_EDIT, getArguments().getString("title"));
                }
            });
            container.addView(cell);
            // The scan code is shown as text and as a CODE_128 barcode that is as wide as the
            // display and 84 dp high. If encoding fails, the error is printed and the cell is
            // still added without an image.
            if (registrant.has("scancode")) {
                View barcodeview = LayoutInflater.from(getActivity()).inflate(R.layout.cell_barcode, container, false);
                ((TextView) barcodeview.findViewById(R.id.text)).setText(registrant.get("scancode"));
                int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                ImageView barcode = (ImageView) barcodeview.findViewById(R.id.barcode);

                try {
                    barcode.setImageBitmap(BarcodeEncoder.encodeAsBitmap(registrant.get("scancode"), BarcodeFormat.CODE_128, width, Converter.convertDpToPixel(84.0F, getActivity())));
                } catch (WriterException e) {
                    e.printStackTrace();
                }

                container.addView(barcodeview);
            }
            // Appends whatever check-in cell SelfCheckinUtil builds for this event, placed after
            // the barcode.
            SelfCheckinUtil.addCell(container, eventid, null, getActivity());

            // Non-deleted interests are joined with ", ". For example, "Design" and "Music" give
            // "Design, Music", and an empty list gives an empty hint.
            List<TCObject> interestList = DB.getListFromDb("interests", "isdeleted = '0' AND registrantid", registrant.get("id"));
            String interests = "";
            for (TCObject interest : interestList) {
                if (!interests.equals("")) {
                    interests += ", ";
                }
                interests += interest.get("name", "");
            }
            container.addView((new GenericCell(c, R.layout.cell_info_data_hint))
                    .setTextView(R.id.text, Localization.getStringByName(c, "profile_label_interests"))
                    .setTextView(R.id.hint, interests)
                    .onClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Navigation.open(getActivity(), new Intent(), Navigation.PROFILE_INTERESTS, Localization.getStringByName(c, "interests_title_interests"));
                        }
                    }));

            // Only the first non-deleted mood row is shown; if its name is missing, the hint is an
            // empty string.
            TCObject mood = DB.getFirstObject("mood", "isdeleted = '0' AND registrantid", registrant.get("id"));
            container.addView((new GenericCell(c, R.layout.cell_info_data_hint))
                    .setTextView(R.id.text, Localization.getStringByName(c, "profile_label_status"))
                    .setTextView(R.id.hint, mood.get("name", ""))
                    .onClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Navigation.open(getActivity(), new Intent(), Navigation.PROFILE_MOOD, Localization.getStringByName(c, "status_title_status"));
                        }
                    }));

            // The metadata container is cleared and added last, then UI.AddMetaData2017 fills in
            // the registrant's meta values, so they appear below the mood cell.
            metadataContainer.removeAllViews();
            container.addView(metadataContainer);
            UI.AddMetaData2017(ProfileFragment.this, "registrantmetavalue", "registrantid", registrant.get("id"), container);


            // second container: only if traveldetails are enabled
            TCObject myProfileSettings = DB.getFirstObject("myprofilesettings","eventid", eventid);
            // A missing setting defaults to "0", so the travel section shows only when
            // traveldetailsenabled is exactly "1".
            if (myProfileSettings.get("traveldetailsenabled", "0").equals("1")) {
                v.findViewById(R.id.container_2).setVisibility(View.VISIBLE);
                LinearLayout travelContainer = (LinearLayout) v.findViewById(R.id.container_2);
                travelContainer.removeAllViews();
                cell = new Cell(c, Localization.getStringByName(c, "profile_action_traveldetails"), UI.getColorOverlay(getActivity(), R.drawable.icon_travel, LO.getLo("actionImageOverlayColor")));
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Navigation.open(getActivity(), new Intent(), Navigation.TRAVEL_DETAILS, Localization.getStringByName(c,"traveldetails_title_traveldetails"));
                    }
                });
                travelContainer.addView(cell);
            } else {
                v.findViewById(R.id.container_2).setVisibility(View.GONE);
            }

            // fourth container: application settings section
            LinearLayout settingsContainer = (LinearLayout) v.findViewById(R.id.container_4);
            // The push switch row lives inside this container. It is taken out before the clear
            // and added back, so the later lookups of switchview and push on the root view still
            // find it.
            View switchView = settingsContainer.findViewById(R.id.switchViewParent);
            settingsContainer.removeAllViews();

            if (switchView != null) {
                settingsContainer.addView(switchView);
            }

            cell = new Cell(c, Localization.getStringByName(c, "profile_action_settings"), UI.getColorOverlay(getActivity(), R.drawable.icon_settings, LO.getLo("actionImageOverlayColor")));
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("from_my_profile", true);
                    Navigation.open(getActivity(), intent, Navigation.SETTINGS, Localization.getStringByName(c,"settings_title_page", R.string.settings));
                }
            });
            // Inserted at index 0 so the settings cell sits above the push switch row.
            settingsContainer.addView(cell, 0);


            // fifth container: privacy url and push notifications
            LinearLayout privacyContainer = (LinearLayout) v.findViewById(R.id.container_5);
            privacyContainer.removeAllViews();

            // option to open the privacy url
            cell = new Cell(c, Localization.getStringByName(c, "profile_action_privacy"), UI.getColorOverlay(getActivity(), R.drawable.icon_privacy, LO.getLo("actionImageOverlayColor")));
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The privacy URL is read from the app row at click time, so the screen uses
                    // the current stored value rather than one captured during setup.
                    String url = DB.getFirstObject("app").get("privacyurl");
                    Intent intent = new Intent();
                    intent.putExtra("url", url);
                    Navigation.open(getActivity(), intent, Navigation.WEBVIEW, null);
                }
            });
            privacyContainer.addView(cell);


            // toggle to enable/disable push notifications
            boolean pushesEnabled = isPushEnabled();
            SwitchCompat switchview = (SwitchCompat) v.findViewById(R.id.switchview);
            // The stored state is applied to the switch before the new listener is attached, so
            // restoring the state does not start a push request.
            switchview.setChecked(pushesEnabled);
            ((TextView) v.findViewById(R.id.push)).setText(Localization.getStringByName(c, "profile_action_allow_push"));

            switchview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The dialog cannot be cancelled and stays open until the request calls
                    // onComplete on the shared listener.
                    dialog = new ProgressDialog(getActivity());
                    dialog.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_loading", R.string.loading));
                    dialog.setCancelable(false);
                    dialog.show();

                    if (isChecked) {
                        ProfileRequest.enablePush(listener,
                                getActivity());
                    } else {
                        ProfileRequest.disablePush(listener,
                                getActivity());
                    }

                    // The preference is written as soon as the request starts, without waiting for
                    // the server's answer.
                    setPushEnabled(isChecked);
                }
            });


            // sixth container: logout or login if not logged in
            LinearLayout loginContainer = (LinearLayout) v.findViewById(R.id.container_6);
            loginContainer.removeAllViews();
            // Logged-in users get a logout cell. Everyone else gets a login cell that starts Login
            // for a result, which onActivityResult then handles.
            if (UserModule.isLoggedIn(getActivity())) {
                cell = new Cell(c, Localization.getStringByName(c, "profile_action_logout"), UI.getColorOverlay(getActivity(), R.drawable.icon_logout, LO.getLo("actionImageOverlayColor")));
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logout();
                    }
                });
            } else {
                cell = new Cell(c, Localization.getStringByName(c, "profile_action_login"), UI.getColorOverlay(getActivity(), R.drawable.icon_logout, LO.getLo("actionImageOverlayColor")));
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), Login.class);
                        intent.putExtra("homebutton", true);
                        intent.putExtra("restart", true);
                        // Request code 0 is not checked later; onActivityResult reacts only to the
                        // result code.
                        startActivityForResult(intent, 0);
                    }
                });
            }
            loginContainer.addView(cell);
        }
        // Runs even when the context is null, so the header colors are still applied to a view
        // that already exists.
        setAppearance();
    }

    private void setAppearance() {
        // getView is null before the view exists or after it is destroyed, and in that case
        // nothing is colored.
        View v = getView();
        if (v != null) {
            v.findViewById(R.id.header).setBackgroundColor(LO.getLo("titleBackgroundColor"));
            ((TextView) v.findViewById(R.id.name)).setTextColor(LO.getLo("titleFontColor"));
            ((TextView) v.findViewById(R.id.title)).setTextColor(LO.getLo("titleFontColor"));
            ((TextView) v.findViewById(R.id.company)).setTextColor(LO.getLo("titleFontColor"));
        }
    }

    private void logout() {
        // Logout goes ahead only after the user has confirmed, or when NetworkChangeReceiver
        // reports an empty sync queue.
        if (continueLogout || NetworkChangeReceiver.isQueueClear(getActivity())) {
            // With the "loginenabled" permission, the user session and the local database tables
            // are cleared. The launcher then restarts, or another host receives result 415 and
            // finishes. Otherwise, logout is left to the launcher, or a host that is not a
            // launcher receives result 245.
            if (UserModule.getPermissions(getActivity()).equals("loginenabled")) {

                //Reset tables in database
                UserModule.logout(getActivity());
                DB.logout();
                if (getActivity() instanceof BaseLauncher) {
                    ((BaseLauncher) getActivity()).restart(null);
                } else {
                    getActivity().setResult(415, null);
                    getActivity().finish();
                }
            } else {
                if (getActivity() instanceof BaseLauncher) {
                    ((BaseLauncher) getActivity()).logout();
                } else {
                    getActivity().setResult(245, null);
                    getActivity().finish();
                }
            }
        } else {
            // check if everything is synced before logging out
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(Localization.getStringByName(getActivity(), "profile_alert_message_not_all_content_synced", R.string.not_all_content_has_been_synced))
                    .setPositiveButton(Localization.getStringByName(getActivity(), "profile_action_logout", R.string.logout), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming sets the flag and calls logout again, which now skips the
                            // sync check. Cancel leaves the session untouched.
                            continueLogout = true;
                            logout();
                        }
                    }).setNegativeButton(android.R.string.cancel, null);
            builder.show();

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles a 415 result that comes back without data, such as one from the Login activity.
        // The code builds an intent with the event id and a link such as "/launcherId:12" for
        // launcherid "12", passes it to the host activity as 415, and finishes.
        if (resultCode == 415 && data == null) {
            data = new Intent();
            data.putExtra("eventid", eventid);
            data.putExtra("linktomodule", "/launcherId:" + getArguments().getString("launcherid"));
            getActivity().setResult(415, data);
            getActivity().finish();
        }
        // The super call receives the intent built above when it replaced a null one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Performs the same steps as the switch listener in setup: a blocking dialog, a server
        // request chosen by the new state, and a saved preference.
        dialog = new ProgressDialog(getActivity());
        dialog.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_loading", R.string.loading));
        dialog.setCancelable(false);
        dialog.show();

        if (isChecked) {
            ProfileRequest.enablePush(listener,
                    getActivity());
        } else {
            ProfileRequest.disablePush(listener,
                    getActivity());
        }

        setPushEnabled(isChecked);
    }

    private boolean isPushEnabled() {
        // The file name comes from Class.toString(), i.e. "class
        // com.melvovio.app.modules.profile.ProfileFragment". Renaming or moving the class
        // therefore starts a new file and resets the choice. Push counts as enabled until it is
        // turned off.
        return getActivity().getSharedPreferences(ProfileFragment.class.toString(), Context.MODE_PRIVATE).getBoolean("push", true);
    }

    private void setPushEnabled(boolean isEnabled) {
        // commit writes synchronously on the calling thread, here the UI thread, and its success
        // flag is not checked.
        getActivity().getSharedPreferences(ProfileFragment.class.toString(), Context.MODE_PRIVATE).edit().putBoolean("push", isEnabled).commit();
    }
}
