/*
 * Adds a search action to an options menu and sends its query text to one of three targets,
 * depending on which constructor was used. A TextChangedListener receives every change and every
 * submission. Otherwise, each change is passed as a filter to the fragment's list adapter, but
 * only when that adapter is one of the three filterable types checked below. getSearch returns
 * null until onCreateOptionsMenu has run.
 */
package com.melvovio.app.views;

import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.attendees.AttendeeListFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCCheckboxAdapter;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.UI;
import com.melvovio.linaro20165914.R;

public class SearchBar {
	private SearchView searchview;
	private ListFragment fragment;
	private BaseListFragment baseListFragment;
	private TextChangedListener listener;
	public interface TextChangedListener{
		public void textChanged(CharSequence text, int length);

		public void onQueryTextSubmit(String text);
	}
	
	public SearchBar(ListFragment fragment){
		this.fragment = fragment;
	}
	public SearchBar(BaseListFragment fragment){
		this.baseListFragment = fragment;
	}
	public SearchBar(TextChangedListener listener) {
		this.listener = listener;
	}
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_search, menu);
		MenuItem searchItem = menu.findItem(R.id.search);
		searchItem.setIcon(UI.getColorOverlay(searchItem.getIcon(), LO.getLo("navigationColor")));
		// The search item always shows in the action bar and expands into a search field that can
		// collapse again.
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
		searchview = (SearchView) searchItem.getActionView();
		searchview.setOnQueryTextListener(queryListener);
	}
	
	public SearchView getSearch(){
		return searchview;
	}

	public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String newText) {
			if(listener!=null)
				listener.onQueryTextSubmit(newText);
			// Returning false leaves the SearchView's own submit handling in place.
			return false;
		}
		
		@Override
		public boolean onQueryTextChange(String newText) {
			if(listener!=null){
				listener.textChanged(newText, newText.length());
			}else{
				// Each constructor sets only one of the three targets, so at most one of the two
				// assignments below runs. With no fragment set, adapter stays null and nothing is
				// filtered.
				ListAdapter adapter = null;
				if(fragment!=null)
					adapter = fragment.getListAdapter();
				if(baseListFragment!=null)
					adapter = baseListFragment.getListAdapter();
				
				if(adapter!=null){
					if(adapter instanceof TCListObject.TCListObjectAdapter)
						((TCListObject.TCListObjectAdapter) adapter).getFilter().filter(newText);
					if(adapter instanceof TCCheckboxAdapter)
						((TCCheckboxAdapter) adapter).getFilter().filter(newText);
					if(adapter instanceof AttendeeListFragment.PersonAdapter)
						((AttendeeListFragment.PersonAdapter) adapter).getFilter().filter(newText);
				}
			}
			// Returning true marks the change as handled here, even when no adapter matched.
			return true;
		}
	};
}
