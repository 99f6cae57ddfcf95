/*
 * Reads the event's registrants from the database ordered by first name and last name, turns each
 * into a list row, and lets the search bar in the options menu narrow them. A tap opens the
 * registrant detail screen through Navigation with the registrant's id.
 */
package com.melvovio.app.modules.attendees;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.views.SearchBar;
import com.melvovio.linaro20165914.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The event's registrants; the search bar narrows the list and a tap opens the registrant.
 */
public class AttendeeListFragment extends BaseListFragment {
	private SearchBar searchBar = new SearchBar(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is never called, and the search bar never appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.listview, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		List<Object> persons = new ArrayList<Object>();
		// Requires the argument eventid; the registrants of that event only are read.
		for (TCObject person : DB.getListFromDb("registrant", "eventid", getArguments().getString("eventid"), "firstname, name")) {
			// trim drops the space left when one part is empty, so firstname "Ann" with an empty
			// name gives "Ann" rather than "Ann ".
			persons.add(new TCListObject(person.get("id"), (person.get("firstname") + " " + person.get("name")).trim(),
					(person.get("function") + " " + person.get("company")).trim(), null, person.get("imageurl")));
		}
		setListAdapter(new PersonAdapter(getActivity(), persons));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		searchBar.onCreateOptionsMenu(menu, inflater);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onListItemClick(ListView l, View view, int position, long id) {
		// The adapter holds TCListObject rows, so the cast holds. The row's text, the full name,
		// becomes the detail screen's title.
		TCListObject person = (TCListObject) l.getItemAtPosition(position);
		Intent intent = new Intent();
		intent.putExtra("id", person.getId());
		Navigation.open(getActivity(), intent, Navigation.REGISTRANT_DETAIL, person.getText());
	}

	/** The registrants as rows with their photo or initial, filtered on the name. */
	public static class PersonAdapter extends TCListObject.TCListObjectAdapter {
		public PersonAdapter(Context context, List<Object> persons) {
			super(context, persons, TYPE_IMAGE);
		}
	}
}
