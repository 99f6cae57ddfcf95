/*
 * Performs check-in or check-out for codes handed over by the parent scanner screen, and has no
 * view of its own because onCreateView returns null. handleResult passes each code to
 * CheckinUtil.checkin or CheckinUtil.checkout, depending on the ischeckin argument, and
 * CheckinUtil reports back through scanDoneCallback. On success the callback looks up the
 * registrant and their categories in the local database and shows a message in the parent's popup
 * container. Errors go to the parent's error panel, and a missing connection produces an alert.
 * Each instance also adds a help button to the options menu.
 */
package com.melvovio.app.modules.checkin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.util.CheckinUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.linaro20165914.R;

import java.util.List;

/**
 * Generic Fragment for a scanner.
 */
public class CheckinScannerFragment extends BaseFragment{
    /**
     * Created in onActivityCreated, so handleResult depends on that step having run first.
     */
    private CheckinUtil checkinutil;
    /**
     * Backgrounds for result messages; the leading 99 alpha byte makes them semi-transparent.
     */
    private int success = Color.parseColor("#994CAF50"), error=Color.parseColor("#99F44336");
    /**
     * The parent fragment's popupcontainer, where result messages are stacked.
     */
    private ViewGroup container;
    private boolean ischeckin;
    private String parenttype,parentid;
    /**
     * Menu item id used to recognize the help button in onOptionsItemSelected.
     */
    private int INFO=65;

    /**
     * Values are kept in the arguments bundle, from which onCreate reads parenttype, parentid and
     * ischeckin, also in an instance that the system re-creates.
     */
    public static  CheckinScannerFragment newInstance(String parenttype, String parentid, boolean ischeckin){
        CheckinScannerFragment fr = new CheckinScannerFragment();
        Bundle args = new Bundle();
        args.putString("parenttype", parenttype);
        args.putString("parentid", parentid);
        args.putBoolean("ischeckin", ischeckin);
        fr.setArguments(args);

        return fr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parenttype = getArguments().getString("parenttype");
        parentid = getArguments().getString("parentid");
        ischeckin = getArguments().getBoolean("ischeckin");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null leaves this fragment without a view; the camera and the tabs belong to
        // the parent.
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The item is always shown as an icon, and its id INFO ties it to onOptionsItemSelected.
        MenuItem item =menu.add(0,INFO,0,"info");
        item.setIcon(R.drawable.icon_question_nav);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==INFO) {
            Intent intent = new Intent();
            intent.putExtra("screen", "checkin");
            // Opens the help screen for the check-in topic; the selection is still passed on to
            // super afterwards.
            Navigation.open(getActivity(), intent, Navigation.HELP_SCREEN,Localization.getStringByName(getActivity(), "leadtracking_label_explain_navbar_title"));
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        checkinutil = new CheckinUtil(getActivity(), parenttype, parentid);
        // Needs a parent fragment whose view is already created; if that view has no
        // popupcontainer the field is null, and showMessage then adds nothing.
        container = (ViewGroup) getParentFragment().getView().findViewById(R.id.popupcontainer);
        checkinutil.getCheckinCount();
        Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "scanner_label_tap_to_focus"), Toast.LENGTH_SHORT).show();
        // Enables onCreateOptionsMenu, so the help item gets added.
        setHasOptionsMenu(true);
    }

    public void handleResult(String barcode) {
        // The ischeckin argument, fixed at creation, decides the operation, and both operations
        // report through the same callback.
        if(ischeckin) {
            checkinutil.checkin(barcode, scanDoneCallback);
        }else{
            checkinutil.checkout(barcode, scanDoneCallback);
        }
    }

    public void handleResult(Result rawResult) {
        handleResult(rawResult.getText());
    }

    private CheckinUtil.ScanDoneCallback scanDoneCallback = new CheckinUtil.ScanDoneCallback() {
        @Override
        public void scanDone(String barcode) {

            // Strips one leading "usr" or "USR" and rebuilds both prefixed forms, so a registrant
            // is found whichever form is stored. For example, "usr123" gives clean "123", "usr123"
            // and "USR123". Both checks test the original barcode, so at most one prefix is
            // removed.
            String clean_barcode = barcode;
            if (barcode.indexOf("usr") == 0) {
                clean_barcode = clean_barcode.substring(3);
            }

            if (barcode.indexOf("USR") == 0) {
                clean_barcode = clean_barcode.substring(3);
            }

            String usr_barcode = "usr" + clean_barcode;

            // The plain and usr forms are written into the condition argument, while the USR form
            // is passed as the separate value argument.
            String USR_barcode = "USR" + clean_barcode;

            // Quotes are doubled so the scanned text stays inside the SQL string literals
            TCObject registrant = DB.getFirstObject("registrant", "scancode == '" + clean_barcode.replace("'", "''") + "' OR scancode == '" + usr_barcode.replace("'", "''") + "' OR scancode", USR_barcode);
            // Falls back to the raw scanned text when no registrant with a name is found.
            String name = barcode;

            if (registrant.has("name"))
                name = registrant.get("firstname") + " " + registrant.get("name");


            String msg = name + " " + (ischeckin ?
                    Localization.getStringByName(getActivity(), "checkin_label_checked_in", R.string.Checked_in) :
                    Localization.getStringByName(getActivity(), "checkin_label_checked_out", R.string.Checked_out));
            // Category names are joined with commas (for example, VIP and Press give "VIP, Press")
            // and added on a second line; the whole message is then upper-cased.
            String categories = "";
            List<TCObject> cats = DB.getListFromDb("registrantcategory", "registrantid", registrant.get("id"));
            for (int i = 0; i < cats.size(); i++) {
                if (!categories.equals("")) {
                    categories += ", ";
                }
                categories += cats.get(i).get("name");
            }
            if (!categories.equals("")) {
                msg += "\n" + categories;
            }
            msg = msg.toUpperCase();

            showMessage(msg, success);
        }

        @Override
        public void scanError(String checkinId, String error) {
            // Each step is null-checked because the parent fragment or its view may be gone by the
            // time the error arrives; if there is no error view, nothing is shown.
            Fragment parent = getParentFragment();
            if (parent != null) {
                View parentView = parent.getView();
                if (parentView != null) {
                    final View v = parentView.findViewById(R.id.error);
                    if (v != null) {
                        TextView error_msg = (TextView) v.findViewById(R.id.error_msg);
                        error_msg.setText(error);

                        final ImageView error_icon = (ImageView) v.findViewById(R.id.error_icon);
                        // The access-denied icon is tinted white before it is displayed.
                        Drawable dr = UI.getColorOverlay(getActivity(), R.drawable.icon_acces_denied,
                                Color.parseColor("#FFFFFF"));
                        error_icon.setImageDrawable(dr);

                        // OK hides the panel; the next error fills in its new message and shows
                        // the panel again.
                        v.findViewById(R.id.error_ok_btn).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v1) {
                                v.setVisibility(View.GONE);
                            }
                        });

                        v.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public void internetRequired() {
            // Shown when CheckinUtil reports that the operation needs a network connection.
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage(Localization.getStringByName(getActivity(),
                    "general_alert_message_please_check_your_connection", R.string.somethingwrong));
            alert.setPositiveButton(getString(android.R.string.ok), null);
            alert.show();
        }

        private void showMessage(String text, int color) {
            // Inflating with container as parent but without attaching gives the TextView layout
            // params for that container without adding it yet.
            final TextView tv = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.view_scan_result, container, false);
            tv.setText(text);
            tv.setBackgroundColor(color);

            if (container != null) {
                container.addView(tv);
                // A background thread waits 4 seconds and then removes the message on the UI
                // thread; it checks getActivity first because the fragment may be detached by
                // then.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(4000);
                        }catch (InterruptedException e) {}

                        final Activity activity = getActivity();
                        if (activity != null && container != null && tv != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    container.removeView(tv);
                                }
                            });
                        }
                    }
                };
                thread.start();

                // Keeps at most four messages: once a fifth child is present, the oldest one, at
                // index 0, is removed immediately.
                if (container.getChildCount() > 4)
                    container.removeViewAt(0);
            }
        }
    };
}
