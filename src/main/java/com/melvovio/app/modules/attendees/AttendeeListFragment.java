package com.melvovio.app.modules.attendees;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.views.SearchBar;
import com.melvovio.linaro20165914.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The event's registrants; the search bar narrows the list and a tap opens the registrant.
 */
public class AttendeeListFragment extends BaseListFragment {
	private SearchBar searchBar = new SearchBar(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		setListAdapter(new PersonAdapter(getActivity(), DB.getListFromDb("registrant", "eventid", getArguments().getString("eventid"), "firstname, name")));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		searchBar.onCreateOptionsMenu(menu, inflater);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onListItemClick(ListView l, View view, int position, long id) {
		TCObject person = (TCObject) l.getItemAtPosition(position);
		Intent intent = new Intent();
		intent.putExtra("id", person.get("id"));
		Navigation.open(getActivity(), intent, Navigation.REGISTRANT_DETAIL, PersonAdapter.name(person));
	}

	/** Registrants by name, filtered on the name. */
	public static class PersonAdapter extends ArrayAdapter<TCObject> {
		private final List<TCObject> all;

		public PersonAdapter(Context context, List<TCObject> persons) {
			super(context, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<TCObject>(persons));
			all = persons;
		}

		static String name(TCObject person) {
			return (person.get("firstname") + " " + person.get("name")).trim();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			TCObject person = getItem(position);
			((TextView) row.findViewById(android.R.id.text1)).setText(name(person));
			((TextView) row.findViewById(android.R.id.text2)).setText((person.get("function") + " " + person.get("company")).trim());
			return row;
		}

		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
					List<TCObject> found = new ArrayList<TCObject>();
					for (TCObject person : all) {
						if (name(person).toLowerCase(Locale.getDefault()).contains(query)) {
							found.add(person);
						}
					}
					FilterResults results = new FilterResults();
					results.values = found;
					results.count = found.size();
					return results;
				}

				@Override
				@SuppressWarnings("unchecked")
				protected void publishResults(CharSequence constraint, FilterResults results) {
					clear();
					addAll((List<TCObject>) results.values);
				}
			};
		}
	}
}
