/*
 * Shows a progress widget with the check-in count for an event or a session, taken from the local
 * checkincount table and, for sessions, the registration count in sessions. The parent type and id
 * come from newInstance or, after re-creation, from the arguments in onCreate; the widget is
 * redrawn on every onResume and when CheckinDetailFragment calls setupWidget after a count
 * download.
 */
package com.melvovio.app.modules.checkin;

import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.linaro20165914.R;

public class CheckinDashboardFragment extends BaseFragment {

    private String parenttype, parentid;
    /**
     * Sets the fields directly; they are lost if the system re-creates the fragment, which
     * onCreate covers.
     */
    public static CheckinDashboardFragment newInstance(String parenttype, String parentid) {
        CheckinDashboardFragment fr = new CheckinDashboardFragment();
        fr.parenttype = parenttype;
        fr.parentid = parentid;
        return fr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment the system re-creates has no fields set, only the arguments that the
        // overview's pager gave it (its own, with the same parent).
        if (parenttype == null) {
            parenttype = getArguments().getString("parenttype");
            parentid = getArguments().getString("parentid");
        }
    }

    private View v;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A new view is inflated when none is kept or the kept one has no parent; otherwise the
        // kept view is detached from its parent so it can be returned again.
        if (v == null || v.getClass() == ViewGroup.class || v.getParent() == null) {
            v = inflater.inflate(R.layout.fragment_checkin_dashboard, container, false);
        } else {
            ((ViewGroup)v.getParent()).removeView(v);
        }

        Localization.setText(v, R.id.dashboard_text, "checkin_label_total_checkins");

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupWidget();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void setupWidget() {
        View widget = v.findViewById(R.id.widget);
        View noContent = v.findViewById(R.id.no_content);

        String checkins;
        String total = "-";
        // For an event the column argument carries an extra condition, so only the event's count
        // row with no sessionid matches; total stays "-" because no registration count is read.
        if(parenttype.equals("event")) {
            checkins = DB.getFirstObject("checkincount", "sessionid IS NULL AND eventid", parentid).get("checkincount", "-");
        } else {
            total = DB.getFirstObject("sessions", "id", parentid).get("regcount", "-");
            checkins = DB.getFirstObject("checkincount", "sessionid", parentid).get("checkincount", "-");
        }

        // "-" is the default when no count row or value exists, and then the no-content view
        // replaces the widget.
        if (checkins.equals("-")) {
            noContent.setVisibility(View.VISIBLE);
            widget.setVisibility(View.GONE);
        } else {
            noContent.setVisibility(View.GONE);
            widget.setVisibility(View.VISIBLE);

            ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            // setProgressTintList exists only from API 21, so older devices keep the default tint.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                progressBar.setProgressTintList(ColorStateList.valueOf(LO.getLo("buttonBackgroundColor")));

            // With no usable total the bar is drawn full and only the count is shown, which also
            // avoids a maximum of zero; otherwise 12 check-ins of 40 registered give a bar at 12
            // of 40 and the text "12/40".
            if(total.equals("-") || total.equals("0")) {
                ((TextView)v.findViewById(R.id.total_counter)).setText(checkins);
                progressBar.setMax(100);
                progressBar.setProgress(100);
            } else {
                int iTotal = Integer.parseInt(total);
                int iCheckins = Integer.parseInt(checkins);
                progressBar.setMax(iTotal);
                progressBar.setProgress(iCheckins);
                ((TextView)v.findViewById(R.id.total_counter)).setText(checkins + "/" + total);
            }
        }
    }
}
