/*
 * Reads eventid, parenttype and parentid from the arguments in onActivityCreated and, from the
 * event's checkinsettings row, whether check-out is disabled; that flag decides the check-out menu
 * item, the third pager page and whether the currently-in and checked-out counters show. Counters
 * are computed locally by CheckinUtil in setCounters, while a 30-second loop started in onResume
 * runs GetCheckinCountTask, whose callback redraws the counters and the dashboard page. Network
 * broadcasts enable or grey out the search button, and going online starts a 500 ms loop that
 * waits until no check-in is unsynced before rebuilding the menu so the sync icon changes.
 * onActivityCreated must run before the menu actions and clicks, which use the ids and pages it
 * sets.
 */
package com.melvovio.app.modules.checkin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.util.CheckinUtil;
import com.melvovio.app.modules.checkin.util.GetCheckinCountTask;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.linaro20165914.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Check-in overview for an event or a session. It has a counter strip (checked in, currently in,
 * checked out), scan and search buttons, a pager holding the dashboard and the checked-in (and
 * checked-out) attendees, and menu actions to sync and to check out everyone.
 */
public class CheckinDetailFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Filled by setCounters; they stay null until onActivityCreated finds them, hence the null
     * checks there.
     */
    private TextView checkins_total, checkins_in, checkins_out;
    /**
     * True only between onResume and onPause; getCheckinCount stops rescheduling itself once it is
     * false.
     */
    private boolean autoRefresh;
    private String eventid, parenttype, parentid;
    private boolean disableCheckout;
    /**
     * Shared with the pager adapter, whose instantiateItem replaces each entry with the fragment
     * actually shown, so later refreshes reach the live pages.
     */
    private List<FragmentWithTitle> fragments;
    /**
     * Menu item ids, compared in onOptionsItemSelected.
     */
    private static final int CHECKOUT_ALL = 43;
    private static final int REFRESH = 44;
    /**
     * Request code for the camera permission, matched in onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSIONS = 185;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused; a reused view is detached from its old parent,
        // since a view can have only one parent.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_checkin_detail, container, false);
        } else {
            if (v.getParent() != null)
                ((ViewGroup)v.getParent()).removeView(v);
            retained = true;
        }

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The sync icon shows whether any check-in has synced "0"; the menu is rebuilt by
        // invalidateOptionsMenu in onResume and in checkAndRefresh, which is when the icon can
        // change.
        if (DB.getSize("checkins", "synced", "0") > 0) {
            MenuItem refresh = menu.add(0, REFRESH, 0, "refresh");
            refresh.setIcon(R.drawable.navbar_sync_unsynceditems);
            refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            MenuItem refresh = menu.add(0, REFRESH, 0, "refresh");
            refresh.setIcon(R.drawable.navbar_sync);
            refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // Checking out everyone is offered only when check-out is enabled for the event.
        if (!disableCheckout) {
            menu.add(0, CHECKOUT_ALL, 0, Localization.getStringByName(getActivity(), "checkin_action_check_out_all_attendees", R.string.Checkout_all_attendees)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == CHECKOUT_ALL) {
            new AlertDialog.Builder(getActivity())
                .setMessage(Localization.getStringByName(getActivity(), "checkin_alert_message_are_you_sure_check_out_all_attendees", R.string.Are_you_sure_you_want_to_checkout_all_attendees))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the bulk check-out each added page reruns onResume to reload its
                        // data, and this fragment reruns onResume to redraw the counters and
                        // restart the count loop.
                        CheckinUtil util = new CheckinUtil(getActivity(), parenttype, parentid);
                        util.checkoutAllAttendees();

                        for (FragmentWithTitle fr : fragments)
                            if (fr.fr.isAdded())
                                fr.fr.onResume();

                        onResume();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
        } else if (item.getItemId() == REFRESH) {
            // A manual sync runs the same download as the 30-second loop; the result arrives in
            // checkinCountLoadedCallback.
            new GetCheckinCountTask(getContext(),checkinCountLoadedCallback).execute();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pairs a pager page with its tab title.
     */
    private class FragmentWithTitle {
        public Fragment fr;
        public String title;
        public FragmentWithTitle(Fragment fr, String title) {
            this.fr = fr;
            this.title = title;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Localization.setText(getView(), R.id.checkins_in_lbl, "checkin_label_currently_in", R.string.Currently_in);
        Localization.setText(getView(), R.id.checkins_total_lbl, "checkin_label_checked_in", R.string.Checked_in);
        Localization.setText(getView(), R.id.checkins_out_lbl, "checkin_label_checked_out", R.string.Checked_out);

        eventid = getArguments().getString("eventid");
        parenttype = getArguments().getString("parenttype");
        parentid = getArguments().getString("parentid");

        // A missing settings row or value defaults to "0", which keeps check-out enabled; any
        // other value disables it.
        if (DB.getFirstObject("checkinsettings", "eventid", eventid ).get("disablecheckout", "0").equals("0")) {
            disableCheckout = false;
        }else{
            disableCheckout = true;
        }

        checkins_total = (TextView)getView().findViewById(R.id.checkins_total);
        checkins_in = (TextView)getView().findViewById(R.id.checkins_in);
        checkins_out = (TextView)getView().findViewById(R.id.checkins_out);

        // The counter strip uses the action bar background and content colours from LO.
        getView().findViewById(R.id.checkins_counter_wrapper).setBackgroundColor(LO.getLo("actionbarBackgroundColor"));
        getView().findViewById(R.id.checkins_counter_border_1).setBackgroundColor(LO.getLo("actionbarContentColor"));
        getView().findViewById(R.id.checkins_counter_border_2).setBackgroundColor(LO.getLo("actionbarContentColor"));

        ((TextView)getView().findViewById(R.id.checkins_in_lbl)).setTextColor(LO.getLo("actionbarContentColor"));
        ((TextView)getView().findViewById(R.id.checkins_total_lbl)).setTextColor(LO.getLo("actionbarContentColor"));
        ((TextView)getView().findViewById(R.id.checkins_out_lbl)).setTextColor(LO.getLo("actionbarContentColor"));

        checkins_total.setTextColor(LO.getLo("actionbarContentColor"));
        checkins_in.setTextColor(LO.getLo("actionbarContentColor"));
        checkins_out.setTextColor(LO.getLo("actionbarContentColor"));

        ImageView scan = (ImageView)getView().findViewById(R.id.scan);
        ShapeDrawable scanDrawable = new ShapeDrawable(new OvalShape());
        scanDrawable.getPaint().setColor(LO.getLo("navbarColor"));

        // Only on a white navbar colour is the icon recoloured with navigationColor; other colours
        // keep the drawable unchanged on the coloured circle.
        if( LO.getLo("navbarColor") == Color.WHITE) {
            scan.setImageDrawable(UI.getColorOverlay(getActivity(), R.drawable.icon_barcode, LO.getLo("navigationColor")));
        }

        scan.setBackgroundDrawable(scanDrawable);
        scan.setOnClickListener(this);

        final ImageView search = (ImageView)getView().findViewById(R.id.search);
        ShapeDrawable searchDrawable = new ShapeDrawable(new OvalShape());
        searchDrawable.getPaint().setColor(LO.getLo("navbarColor"));

        if( LO.getLo("navbarColor") == Color.WHITE) {
            search.setImageDrawable(UI.getColorOverlay(getActivity(), R.drawable.icon_search, LO.getLo("navigationColor")));
        }

        search.setBackgroundDrawable(searchDrawable);
        search.setOnClickListener(this);

        // The dashboard must stay at index 0, because loadingCompleted refreshes only
        // fragments.get(0); the checked-in list follows, and the checked-out list only when
        // check-out is enabled.
        fragments = new ArrayList<>();

        fragments.add(new FragmentWithTitle(CheckinDashboardFragment.newInstance(parenttype, parentid), Localization.getStringByName(getActivity(), "checkin_label_checked_in", R.string.Checked_in)));
        fragments.add(new FragmentWithTitle(CheckinFragment.newInstance(parenttype, parentid, true), Localization.getStringByName(getActivity(), "checkin_label_checked_in", R.string.Checked_in)));
        if (!disableCheckout)
            fragments.add(new FragmentWithTitle(CheckinFragment.newInstance(parenttype, parentid, false), Localization.getStringByName(getActivity(), "checkin_label_checked_out", R.string.Checked_out)));

        // With check-out disabled the currently-in and checked-out counters are hidden, leaving
        // only the checked-in total.
        if (disableCheckout) {
            getActivity().findViewById(R.id.checkins_out_ll).setVisibility(View.GONE);
            getActivity().findViewById(R.id.checkins_in_ll).setVisibility(View.GONE);
        }

        // The child fragment manager nests the pages under this fragment, so they follow its
        // lifecycle.
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(fragments, getChildFragmentManager());

        ViewPager mViewPager = (ViewPager) getView().findViewById(R.id.pager);
        mViewPager.setAdapter(adapter);

        // When offline, a red bar with the no-internet text is shown and the search button is
        // disabled and greyed.
        networkChangedOfflineListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UI.showLoadingBar(getActivity(), Localization.getStringByName(context, "checkin_label_no_internet"), Color.parseColor("#F44336"));

                search.setClickable(false);
                ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
                drawable.getPaint().setColor(Color.parseColor("#eaeaea"));

                if (LO.getLo("navbarColor") == Color.WHITE)
                    search.setImageDrawable(UI.getColorOverlay(getActivity(), R.drawable.icon_search, LO.getLo("navigationColor")));

                search.setBackgroundDrawable(drawable);
            }
        };

        // When online again, the bar is hidden, the search button gets back its navbar colour and
        // click, and the unsynced polling starts.
        networkChangedOnlineListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UI.hideLoadingBar(getActivity());

                search.setClickable(true);
                ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
                drawable.getPaint().setColor(LO.getLo("navbarColor"));

                if (LO.getLo("navbarColor") == Color.WHITE)
                    search.setImageDrawable(UI.getColorOverlay(getActivity(), R.drawable.icon_search, LO.getLo("navigationColor")));

                search.setBackgroundDrawable(drawable);

                // Removing before posting keeps repeated broadcasts from running two polling loops.
                unsyncedHandler.removeCallbacks(checkAndRefresh);
                unsyncedHandler.post(checkAndRefresh);
            }
        };
    }

    /**
     * Only completion matters here; start and error are ignored, so a failed download leaves the
     * counters as they were.
     */
    private CheckinUtil.LoadingCallback checkinCountLoadedCallback = new CheckinUtil.LoadingCallback(){
        @Override
        public void loadingStarted() {
        }

        @Override
        public void loadingCompleted() {
            // Counters are recomputed from the local database, and the dashboard widget is redrawn
            // only if the first page is a CheckinDashboardFragment.
            setCounters();

            if (fragments.size() > 0) {
                FragmentWithTitle fwt = fragments.get(0);
                if (fwt.fr instanceof CheckinDashboardFragment)
                    ((CheckinDashboardFragment)fwt.fr).setupWidget();
            }
        }

        @Override
        public void loadingError(String error) {
        }
    };

    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        private List<FragmentWithTitle> fragments;

        public SectionsPagerAdapter(List<FragmentWithTitle> fragments, FragmentManager fm) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives this fragment's own arguments, so a re-created
            // CheckinDashboardFragment finds parenttype and parentid in them.
            fragments.get(position).fr.setArguments(getArguments());
            return fragments.get(position).fr;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The pager shows the page it already holds (e.g. one the system re-created), so the
            // refresh reaches that fragment.
            fragments.get(position).fr = (Fragment) super.instantiateItem(container, position);
            return fragments.get(position).fr;
        }

        @Override
        public int getCount() {
            // The page count is 2 or 3, depending on disableCheckout.
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragments.get(position).title;
        }
    }

    /**
     * Created without a Looper argument, so its callbacks run on the thread that built the
     * fragment.
     */
    Handler unsyncedHandler = new Handler();
    // Polls until all checkins are synced, then refreshes the menu icon
    private Runnable checkAndRefresh = new Runnable() {
        @Override
        public void run() {
            // Checks again every 500 ms while any check-in has synced "0"; once none is left the
            // menu is rebuilt and the loop ends.
            if (DB.getSize("checkins", "synced", "0") > 0) {
                unsyncedHandler.postDelayed(checkAndRefresh, 500);
            } else {
                // getActivity is null once the fragment is detached, so the menu is only rebuilt
                // while attached.
                Activity a = getActivity();
                if (a != null)
                    a.invalidateOptionsMenu();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding the menu here refreshes the sync icon each time the screen returns.
        Activity a = getActivity();
        if (a != null)
            a.invalidateOptionsMenu();

        setCounters();

        autoRefresh = true;
        // Removing before posting keeps a single count loop when onResume runs twice, as it does
        // after a bulk check-out.
        handler.removeCallbacks(getCheckinCount);
        handler.post(getCheckinCount);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pending getCheckinCount still fires once but does nothing and is not rescheduled.
        autoRefresh = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The polling for unsynced check-ins ends with the screen.
        unsyncedHandler.removeCallbacks(checkAndRefresh);
    }

    Handler handler = new Handler();
    private Runnable getCheckinCount = new Runnable() {
        @Override
        public void run() {
            if (autoRefresh) {
                new GetCheckinCountTask(getContext(), checkinCountLoadedCallback).execute();
                // 30000 ms, so counts are downloaded every 30 seconds while the screen is resumed.
                handler.postDelayed(getCheckinCount, 30000);
            }
        }
    };
    /**
     * Counts for this parent come from CheckinUtil, and "" + n turns each into text, e.g. 5 gives
     * "5".
     */
    private void setCounters() {
        CheckinUtil util = new CheckinUtil(getActivity(), parenttype, parentid);
        int in = util.getCheckedInCount();
        int out = util.getCheckedOutCount();
        int currentlyin = util.getCurrentlyInCount();

        if (checkins_total != null)
            checkins_total.setText("" + in);
        if (checkins_in != null)
            checkins_in.setText("" + currentlyin);
        if (checkins_out != null)
            checkins_out.setText("" + out);
    }

    @Override
    public void onClick(View v) {
        // The opened screen receives the event and parent ids as extras.
        Intent intent = new Intent();
        intent.putExtra("eventid", eventid);
        intent.putExtra("parenttype", parenttype);
        intent.putExtra("parentid", parentid);

        switch (v.getId()) {
            case R.id.scan:
                // Without the camera permission a request is made and scanning is opened from
                // onRequestPermissionsResult instead; with it the scan screen opens at once.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                        getActivity(),
                        new String[] { Manifest.permission.CAMERA },
                        REQUEST_PERMISSIONS
                    );
                } else {
                    Navigation.open(getActivity(), intent, Navigation.CHECKIN_SCAN, Localization.getStringByName(getActivity(), "checkin_action_scan", R.string.scan_now));
                }
                break;
            case R.id.search:
                Navigation.open(getActivity(), intent, Navigation.CHECKIN_REGISTRANTLIST, Localization.getStringByName(getActivity(), "checkin_action_search", R.string.search));
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                Intent intent = new Intent();
                intent.putExtra("eventid", eventid);
                intent.putExtra("parenttype", parenttype);
                intent.putExtra("parentid", parentid);

                // The actual permission state is checked rather than grantResults, so a denial
                // leaves the screen as it is.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {

                    Navigation.open(getActivity(), intent, Navigation.CHECKIN_SCAN, Localization.getStringByName(getActivity(), "checkin_action_scan", R.string.scan_now));
                }
            }
            break;
        }
    }
}
