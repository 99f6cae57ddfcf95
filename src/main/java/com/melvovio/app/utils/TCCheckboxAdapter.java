/*
 * Shows TCListObjects as checkbox rows and keeps the ticked ids in its own set, not in the row
 * views. The adapter's list and the full list are separate copies, so the shared TextFilter can
 * empty and refill the shown rows while the full list stays whole.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;

import com.melvovio.app.views.CheckboxCell;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of TCListObjects, each a CheckboxCell with the text. The ids of the ticked rows are kept
 * by the adapter, so they survive filtering and recycled rows. getFilter() filters on the text.
 */
public class TCCheckboxAdapter extends ArrayAdapter<Object> {
	private final List<Object> all;
	private final Set<String> checked = new HashSet<>();
	private Filter filter;

	public TCCheckboxAdapter(Context context, List<Object> objects) {
		super(context, 0, new ArrayList<Object>(objects));
		// Rows with the same id share one ticked state.
		this.all = new ArrayList<Object>(objects);
	}

	@Override
	public Filter getFilter() {
		if (filter == null)
			filter = new TCListObject.TextFilter(this, all);
		return filter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final TCListObject tlo = (TCListObject) getItem(position);
		// Reuses a recycled CheckboxCell or makes a new one; the view holds nothing else.
		CheckboxCell cell = convertView instanceof CheckboxCell ? (CheckboxCell) convertView : new CheckboxCell(getContext());
		// The old listener goes first, so restoring the state does not touch the set
		cell.setOnCheckChangeListener(null);
		cell.setText(tlo.getText());
		cell.setChecked(checked.contains(tlo.getId()));
		cell.setOnCheckChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The listener captures this row's object, so a recycled cell updates the id it
				// now shows.
				if (isChecked)
					checked.add(tlo.getId());
				else
					checked.remove(tlo.getId());
			}
		});
		return cell;
	}
}
