/*
 * Lists every stored event, sorted by name, and starts a Launcher for the chosen one. The events
 * field and the adapter's names are built in the same order, so a row's position indexes its
 * event.
 */
package com.melvovio.app.modules.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.linaro20165914.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's events; choosing one opens a launcher for that event.
 */
public class EventLauncherListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private List<TCObject> events;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.listview, container, false);
		events = DB.getListFromDb("events", null, null, "name");
		List<String> names = new ArrayList<String>();
		for (TCObject event : events) {
			names.add(event.get("name"));
		}
		ListView list = (ListView) v.findViewById(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
		// Requires a "title" argument; it is set on the host activity each time the view is built.
		getActivity().setTitle(getArguments().getString("title"));
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), Launcher.class);
		intent.putExtra("eventid", events.get(position).get("id"));
		// Started for a result through the activity with request code 0. The result therefore
		// reaches the activity's onActivityResult, where BaseLauncher handles 415 and 245, and
		// never reaches this fragment.
		getActivity().startActivityForResult(intent, 0);
	}
}
