/*
 * Lists the attendees who have a non-deleted check-in (or check-out, depending on the flag) for
 * one parent type and id. Each attendee gets one row showing the time of their latest such record,
 * and tapping a row opens that attendee's detail screen. The three filter values come from
 * newInstance, survive re-creation through the saved state bundle, and feed the query that
 * setupList reruns on every resume.
 */
package com.melvovio.app.modules.checkin;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.linaro20165914.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckinFragment extends ListFragment {
	private View v;
	private String parenttype;
	private String parentid;
	private boolean ischeckin;

	/**
	 * Sets the filter fields directly on the new fragment, so after system re-creation they come
	 * back only through onSaveInstanceState.
	 */
	public static CheckinFragment newInstance(String parenttype, String parentid, boolean ischeckin)
	{
        CheckinFragment fragment = new CheckinFragment();
        fragment.parenttype = parenttype;
        fragment.parentid = parentid;
        fragment.ischeckin = ischeckin;

        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment the system re-creates has only the state saved below, not newInstance's fields.
		if (savedInstanceState != null) {
			parenttype = savedInstanceState.getString("parenttype");
			parentid = savedInstanceState.getString("parentid");
			ischeckin = savedInstanceState.getBoolean("ischeckin");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("parenttype", parenttype);
		outState.putString("parentid", parentid);
		outState.putBoolean("ischeckin", ischeckin);
	}
	
	/**
	 * When v exists but has no parent, the else branch inflates a fresh layout and replaces the
	 * cached one.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
	    // Reuse the previously created layout if it exists, detaching it
	    // from the parent that still holds it.
	    if (v != null && v.getClass() != ViewGroup.class && 
	    		v.getParent() != null) {
	        ((ViewGroup) v.getParent()).removeView(v);
	    } else v = inflater.inflate(R.layout.listview, container, false);

		return v;
	}


	@Override
	public void onResume() {
		super.onResume();
		// Rerunning the query on each resume shows check-ins recorded while this screen was in the
		// background.
		setupList();
	}

	private void setupList() {
		// Grouping by attendee with MAX(time) keeps one row per person: check-ins at times 1000
		// and 5000 for this parent give a single row with time 5000. sqlEscapeString quotes the
		// text values, and a null parent id becomes the quoted text 'null'.
		String query = 
				String.format("SELECT attendees.id, attendees.firstname || ' ' || attendees.name AS name, attendees.imageurl, MAX(time) AS time, ischeckin " +
						"FROM attendees " +
						"INNER JOIN checkins " +
							"ON checkins.attendeeid == attendees.id " +
						"WHERE checkins.parenttype == %1$s " + 
							"AND checkins.parentid == %2$s " + 
							"AND checkins.ischeckin == '%3$s' " +
							"AND checkins.deleted != '1' " +
						"GROUP BY attendees.id " +
						"ORDER BY firstname COLLATE LOCALIZED, name COLLATE LOCALIZED", 
						DatabaseUtils.sqlEscapeString(String.valueOf(parenttype)),
						DatabaseUtils.sqlEscapeString(String.valueOf(parentid)),
						ischeckin ? "1" : "0");
		List<TCObject> attendees = DB.getQueryFromDb(query);

		List<Object> listitems = new ArrayList<>();
		TCListObject tlo;
		
		for (TCObject attendee : attendees)
		{
			// time holds epoch milliseconds as text, and Long.valueOf throws NumberFormatException
			// if it is not numeric.
			String sub1 = getString(ischeckin ? R.string.Checked_in_at : R.string.Checked_out_at, 
					Dateparser.toDateTime(getActivity(), new Date(Long.valueOf(attendee.get("time")))));
			tlo = new TCListObject(attendee.get("id"), attendee.get("name"), sub1, null, attendee.get("imageurl", ""));
			listitems.add(tlo);
		}

		TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(getActivity(), listitems, 1);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Every adapter item is a TCListObject built in setupList, so the cast holds; its id is
		// the attendee id and its text becomes the detail screen's title.
		TCListObject tlo = (TCListObject) l.getItemAtPosition(position);

		Intent intent = new Intent();
		intent.putExtra("attendeeid", tlo.getId());
		Navigation.open(getActivity(), intent, Navigation.CHECKIN_ATTENDEEDETAIL, tlo.getText());
	}
}
