/*
 * Hosts the check-in scanner screen: one camera view shared by a check-in tab and, unless the
 * event's check-in settings disable it, a check-out tab, each backed by a CheckinScannerFragment.
 * Codes decoded by the camera, or typed into the manual input dialog, are routed to the fragment
 * of the selected page, which performs the check-in or check-out. The three counters are reread
 * through CheckinUtil on resume and whenever a checkin_count_updated broadcast arrives. A handler
 * also re-runs GetCheckinCountTask every 30 seconds between onResume and onPause. The user must
 * confirm each tab switch, and a refused switch moves the pager back.
 */
package com.melvovio.app.modules.checkin;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.Result;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.util.CheckinUtil;
import com.melvovio.app.modules.checkin.util.GetCheckinCountTask;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ManualInputDialog;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.linaro20165914.R;

import java.util.ArrayList;
import java.util.List;

public class CheckinScanFragment extends BaseFragment implements ZXingScannerView.ResultHandler, ViewPager.OnPageChangeListener {
    /**
     * True when the event's checkinsettings row has disablecheckout set to anything other than
     * "0"; in that case checkoutFragment stays null and the pager has a single page.
     */
    private boolean disableCheckout;
    /**
     * Page 0 and page 1 of the pager; the adapter's instantiateItem replaces them with the
     * instances the pager actually holds, so results reach those instances.
     */
    private CheckinScannerFragment checkinFragment, checkoutFragment;
    private TextView checkins_total, checkins_in, checkins_out;
    private ZXingScannerView scanner;
    private ViewPager mViewPager;
    /**
     * codeChange marks the next onPageSelected call as caused by code rather than by the user;
     * autoRefresh keeps the 30-second count polling alive and is true only between onResume and
     * onPause.
     */
    private boolean codeChange, autoRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in v and reused when the view is created again; before reuse
        // it must be detached from its old parent, because Android refuses to add a view that
        // already has a parent.
        if (v == null)
            v = inflater.inflate(R.layout.fragment_scan_tabs, container, false);
        else {
            if (v.getParent() != null)
                ((ViewGroup) v.getParent()).removeView(v);
            // Marks that the existing view was reused rather than inflated.
            retained = true;
        }
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Toggles the scanner's torch and swaps the icon so it shows what the next tap will do:
        // flash_off while the light is on, flash_on while it is off.
        UI.tidyUpImageButton(this, R.id.scan_flash, R.drawable.flash_on, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton ib = (ImageButton) v;
                ZXingScannerView zXingScannerView = (ZXingScannerView) getActivity().findViewById(R.id.scanner);
                if (zXingScannerView.getFlash()) {
                    zXingScannerView.setFlash(false);
                    ib.setImageResource(R.drawable.flash_on);
                } else {
                    zXingScannerView.setFlash(true);
                    ib.setImageResource(R.drawable.flash_off);
                }
            }
        });

        UI.tidyUpImageButton(this, R.id.scan_manual_input, R.drawable.manual_input, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManualInputDialog.ManualInputCallback callback = new ManualInputDialog.ManualInputCallback() {
                    @Override
                    public void manualInputReceived(String text) {
                        // Typed codes follow the same routing as scanned ones: page 0 checks in
                        // and page 1 checks out.
                        int page = mViewPager.getCurrentItem();

                        switch (page) {
                            case 0:
                                checkinFragment.handleResult(text);
                                break;
                            case 1:
                                checkoutFragment.handleResult(text);
                                break;
                        }
                    }
                };
                new ManualInputDialog(getContext(), callback).show();

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The "0" default passed to get keeps checkout enabled when the setting has no value; any
        // other stored value disables it.
        if (DB.getFirstObject("checkinsettings", "eventid", Event.getInstance().getId()).get("disablecheckout", "0").equals("0")) {
            disableCheckout = false;
        } else {
            disableCheckout = true;
        }
        Localization.setText(getView(), R.id.checkins_in_lbl, "checkin_label_currently_in", R.string.Currently_in);
        Localization.setText(getView(), R.id.checkins_total_lbl, "checkin_label_checked_in", R.string.Checked_in);
        Localization.setText(getView(), R.id.checkins_out_lbl, "checkin_label_checked_out", R.string.Checked_out);
        checkins_total = (TextView) getView().findViewById(R.id.checkins_total);
        checkins_in = (TextView) getView().findViewById(R.id.checkins_in);
        checkins_out = (TextView) getView().findViewById(R.id.checkins_out);
        // Both scanner fragments receive the same parenttype and parentid arguments and differ
        // only in the ischeckin flag.
        checkinFragment = CheckinScannerFragment.newInstance(getArguments().getString("parenttype"),
                getArguments().getString("parentid"), true);
        if (!disableCheckout) {
            checkoutFragment = CheckinScannerFragment.newInstance(getArguments().getString("parenttype"),
                    getArguments().getString("parentid"), false);
        }
        List<FragmentWithTitle> fragments = new ArrayList<FragmentWithTitle>();
        fragments.add(new FragmentWithTitle(checkinFragment,
                Localization.getStringByName(getActivity(), "checkin_label_check_in", R.string.Check_in)));
        if (!disableCheckout) {
            fragments.add(new FragmentWithTitle(checkoutFragment,
                    Localization.getStringByName(getActivity(), "checkin_label_check_out", R.string.Check_out)));
        }
        // The adapter uses the child fragment manager, so the scanner fragments become children of
        // this fragment and can reach its layout through getParentFragment for their popup and
        // error views.
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(fragments, getChildFragmentManager());
        mViewPager = (ViewPager) getView().findViewById(R.id.pager);
        mViewPager.setAdapter(adapter);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        tabs.setViewPager(mViewPager);

        View container = getView().findViewById(R.id.tabscontainer);
        // With a single page there is no other tab to switch to, so the whole tab container is
        // hidden.
        if (disableCheckout) {
            container.setVisibility(View.GONE);
        }
        container.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
        tabs.setIndicatorColor(LO.getLo("topTabBackgroundcolorHigh"));
        tabs.setTextColor(LO.getLo("topTabTextColor"));
        // The listener is registered on the tab strip rather than on the pager; onPageSelected
        // below drives the confirmation dialog.
        tabs.setOnPageChangeListener(this);

        scanner = (ZXingScannerView) getView().findViewById(R.id.scanner);
        scanner.setAutoFocus(true);
        // Decoded barcodes come back through handleResult on this fragment, which forwards them to
        // the scanner fragment of the selected page.
        scanner.setResultHandler(this);

        // The offline receiver shows a red loading bar with a no-internet label and also an alert;
        // the online receiver only hides that bar.
        networkChangedOfflineListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UI.showLoadingBar(getActivity(), Localization.getStringByName(context,
                                "checkin_label_no_internet"),
                        Color.parseColor("#F44336"));
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setMessage(Localization.getStringByName(getActivity(),
                        "general_alert_message_please_check_your_connection", R.string.somethingwrong));
                alert.setPositiveButton(getString(android.R.string.ok), null);
                alert.show();
            }
        };

        networkChangedOnlineListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UI.hideLoadingBar(getActivity());
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera, the count receiver and the polling are started here, and each is stopped
        // again in onPause.
        scanner.startCamera();
        setCounters();
        Context c = getContext();
        // The same null check guards unregisterReceiver in onPause, which keeps registration and
        // unregistration paired; unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        if (c != null)
            c.registerReceiver(countUpdatedReceiver, new IntentFilter(c.getPackageName() + ".checkin_count_updated"));
        autoRefresh = true;
        // Posts the first refresh immediately; getCheckinCount then reposts itself for as long as
        // autoRefresh stays true.
        handler.post(getCheckinCount);
    }

    @Override
    public void onPause() {
        super.onPause();
        scanner.stopCamera();
        Context c = getContext();
        if (c != null)
            c.unregisterReceiver(countUpdatedReceiver);
        // Clearing the flag ends the polling chain, because the next scheduled run sees false and
        // does not post again.
        autoRefresh = false;
    }

    /**
     * Rereads the counters when a broadcast with the action <package>.checkin_count_updated
     * arrives while the fragment is resumed.
     */
    private BroadcastReceiver countUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setCounters();
        }
    };

    /**
     * Counts come from CheckinUtil for the same parenttype and parentid as the scanner pages, and
     * the total label shows the checked-in count. The ints are concatenated into strings because
     * setText(int) would treat them as resource ids.
     */
    private void setCounters() {
        CheckinUtil util = new CheckinUtil(getActivity(), getArguments().getString("parenttype"),
                getArguments().getString("parentid"));
        int in = util.getCheckedInCount();
        int out = util.getCheckedOutCount();
        int currentlyin = util.getCurrentlyInCount();

        checkins_total.setText("" + in);
        checkins_in.setText("" + currentlyin);
        checkins_out.setText("" + out);
    }

    /**
     * Pairs a page fragment with the localized title shown on its tab.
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
    public void handleResult(Result rawResult) {
        // The result goes to the fragment of the selected page; with checkout disabled the pager
        // has only page 0.
        int page = mViewPager.getCurrentItem();
        switch (page) {
            case 0:
                checkinFragment.handleResult(rawResult);
                break;
            case 1:
                checkoutFragment.handleResult(rawResult);
                break;
        }
        // The camera is started again after 250 ms so the next code can be read; the check skips
        // this if the fragment has left its activity in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && scanner != null) scanner.startCamera();
            }
        }, 250);
    }

    /**
     * Serves the prepared FragmentWithTitle list; getCount is 1 or 2, depending on
     * disableCheckout.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        private List<FragmentWithTitle> fragments;

        public SectionsPagerAdapter(List<FragmentWithTitle> fragments, FragmentManager fm) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when its manager holds no fragment for that
            // position yet, so after re-creation these prepared instances may not be the ones
            // shown.
            return fragments.get(position).fr;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The pager shows the page it already holds (e.g. one the system re-created), so codes
            // go to that fragment.
            Object fr = super.instantiateItem(container, position);
            // Position 0 is the check-in page, and any other position is treated as the check-out
            // page.
            if (position == 0) checkinFragment = (CheckinScannerFragment) fr;
            else checkoutFragment = (CheckinScannerFragment) fr;
            return fr;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragments.get(position).title;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Each change of tab asks the user to confirm it. codeChange swallows the change caused by
     * switching back.
     */
    @Override
    public void onPageSelected(final int position) {
        // Resetting the flag here means only one programmatic page change is swallowed.
        if (codeChange) {
            codeChange = false;
        } else {
            // The dialog cannot be cancelled, so the user must choose: OK keeps the new tab and No
            // switches back.
            new AlertDialog.Builder(getActivity())
                    .setMessage(Localization.getStringByName(getActivity(), "checkin_alert_message_are_you_sure",
                            R.string.Are_you_sure)).setCancelable(false)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            codeChange = true;
                            // With two pages this selects the other one; for example, refusing a
                            // move to page 1 returns to page 0, and the resulting onPageSelected
                            // call is absorbed by codeChange.
                            mViewPager.setCurrentItem(position == 1 ? 0 : 1);
                        }
                    }).show();
        }
    }

    /**
     * Handler that schedules the count polling runs.
     */
    Handler handler = new Handler();

    private Runnable getCheckinCount = new Runnable() {
        @Override
        public void run() {
            if (autoRefresh) {
                // Starts a count fetch and schedules the next run 30000 ms (1000 * 30) later.
                new GetCheckinCountTask(getContext()).execute();
                handler.postDelayed(getCheckinCount, 1000 * 30);
            }
        }
    };
}
