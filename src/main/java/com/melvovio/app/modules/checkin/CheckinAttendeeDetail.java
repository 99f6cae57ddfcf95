/*
 * Shows one attendee's header (photo or initial, name, function and company) and a list of their
 * check-ins and check-outs, newest first, read from the local database. Each list row carries the
 * check-in's id, so swiping a row away deletes that check-in through CheckinUtil and drops it from
 * the adapter. The attendee id comes from the arguments in onActivityCreated, which also builds
 * the adapter that onDismiss uses.
 */
package com.melvovio.app.modules.checkin;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.checkin.util.CheckinUtil;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.SwipeDismissListViewTouchListener;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.linaro20165914.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckinAttendeeDetail extends BaseListFragment implements SwipeDismissListViewTouchListener.DismissCallbacks {
    private String attendeeid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in v and reused; a reused view is first detached from its old
        // parent, since a view can have only one parent, and retained marks the reuse.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_checkin_attendee_detail, container, false);
        } else {
            retained = true;
            if (v.getParent() != null)
                ((ViewGroup)v.getParent()).removeView(v);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        attendeeid = getArguments().getString("attendeeid");
        TCObject tco = DB.getFirstObject("attendees", "id", attendeeid);

        RoundedImageView iv = (RoundedImageView)v.findViewById(R.id.image);
        TextView name = (TextView)v.findViewById(R.id.name);
        TextView sub = (TextView)v.findViewById(R.id.sub);

        // Without an imageurl the image is hidden and the initial of the full name is shown in its
        // place.
        if (tco.has("imageurl")) {
            new FastImageLoader(getActivity()).DisplayImage(tco.get("imageurl"), iv);
        } else {
            iv.setVisibility(View.GONE);
            TextView initial = (TextView)v.findViewById(R.id.initial);
            initial.setVisibility(View.VISIBLE);
            initial.setText(Converter.getInitial(tco.get("firstname") + " " + tco.get("name")));
        }

        name.setText(tco.get("firstname") + " " + tco.get("name"));
        // The subtitle joins function and company: "Manager" and "Acme" give "Manager, Acme",
        // while a missing function leaves only a space before the company.
        String subTxt = tco.get("function", "");
        if (tco.has("company"))
            subTxt += (subTxt.length() > 0 ? ", " : " ") + tco.get("company");
        sub.setText(subTxt);

        // sqlEscapeString quotes and escapes the id, so it enters the query as a string literal;
        // deleted check-ins are left out.
        List<TCObject> checkins = DB.getQueryFromDb(
                String.format("SELECT * FROM checkins WHERE attendeeid == %1$s AND deleted != '1' ORDER BY time DESC", DatabaseUtils.sqlEscapeString(String.valueOf(attendeeid))));
        List<Object> listitems = new ArrayList<>();

        for (TCObject checkin : checkins) {
            // The parent row is read from the table named by parenttype plus "s", e.g. parenttype
            // "session" reads table "sessions"; its name becomes the row title.
            TCObject item = DB.getFirstObject(checkin.get("parenttype") + "s", "id", checkin.get("parentid"));

            // The stored time is taken as milliseconds since the epoch, which is what
            // java.util.Date expects.
            long time = Long.valueOf(checkin.get("time"));

            boolean ischeckin = checkin.get("ischeckin").equals("1");
            String s = String.format(ischeckin ? Localization.getStringByName(getActivity(), "checkin_label_checked_in_at_android", R.string.Checked_in_at) : Localization.getStringByName(getActivity(), "checkin_label_checked_out_at_android", R.string.Checked_out_at), Dateparser.toDateTime(getActivity(), new Date(time)));
            // The row id is the check-in id, which onDismiss later passes to CheckinUtil.delete.
            listitems.add(new TCListObject(checkin.get("id"), item.get("name"), s, null, null));
        }

        adapter = new TCListObject.TCListObjectAdapter(getActivity(), listitems);
        setListAdapter(adapter);

        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(getListView(), this);
        getListView().setOnTouchListener(touchListener);
        getListView().setOnScrollListener(touchListener.makeScrollListener());
    }

    @Override
    public boolean canDismiss(int position) {
        // Every row may be swiped away.
        return true;
    }

    private TCListObject.TCListObjectAdapter adapter;
    @Override
    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
        // Positions arrive in descending order, so removing the higher ones first leaves the lower
        // positions still pointing at the right rows.
        for (int position : reverseSortedPositions) {
            TCListObject tlo = (TCListObject) listView.getItemAtPosition(position);
            CheckinUtil.delete(getActivity(), tlo.getId());
            adapter.remove(tlo);
        }
    }
}
