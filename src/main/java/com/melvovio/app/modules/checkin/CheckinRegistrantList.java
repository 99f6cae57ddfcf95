/*
 * Lets staff search an event's registrants on the server and check each one in or out from the
 * results. A submitted search clears the tmp_registrant table, fetches matches into it in the
 * background, and then rebuilds the list from that table. Each row's check-in and check-out
 * buttons pass the registrant's scancode to a shared CheckinUtil built from the parenttype and
 * parentid arguments; a success briefly tints the row, and a failure shows the error panel. A
 * header shows three counters read from local data. They are recomputed when a
 * "<package>.checkin_count_updated" broadcast arrives, and GetCheckinCountTask is started on
 * resume, every 30 seconds while resumed, and from the refresh menu item.
 */
package com.melvovio.app.modules.checkin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.checkin.util.CheckinUtil;
import com.melvovio.app.modules.checkin.util.GetCheckinCountTask;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.SearchBar;
import com.melvovio.linaro20165914.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CheckinRegistrantList extends BaseListFragment implements SearchBar.TextChangedListener {
	private String eventid;
	private SearchBar searchBar;
	private CheckinAttendeeAdapter adapter;
	private TextView checkins_total, checkins_in, checkins_out;
	/**
	 * Read once from the checkinsettings row for this event; when set, every cell hides its
	 * check-out button.
	 */
	private boolean disableCheckout;
	/**
	 * Active only between onResume and onPause; each broadcast recomputes the counters from the
	 * database.
	 */
	private BroadcastReceiver countUpdatedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	setCounters();
        }
	};
	private CheckinUtil checkinutil;
	
	/**
	 * Gates the polling runnable: onPause clears it, so the next scheduled run does not repost
	 * itself.
	 */
	private boolean autoRefresh;
	Handler handler = new Handler();
	/**
	 * Menu item id added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int REFRESH = 44;
	
	@Override
	public void onResume() {
		super.onResume();
		// Counters are filled from local data at once, before the count task and the periodic
		// polling refresh them.
		setCounters();
		new GetCheckinCountTask(getContext()).execute();
		Context c = getContext();
		if (c != null) {
			// Must stay paired with the unregister in onPause; both are skipped when the fragment
			// has no context.
			c.registerReceiver(countUpdatedReceiver, new IntentFilter(
					c.getPackageName() + ".checkin_count_updated"));
		}
		autoRefresh = true;
		handler.post(getCheckinCount);
	}		
	
	@Override
	public void onPause() {
		super.onPause();
		Context c = getContext();
		if (c != null) {
			c.unregisterReceiver(countUpdatedReceiver);
		}
		autoRefresh = false;
	}
	
	/**
	 * A cached layout is detached from its old parent and marked as retained instead of being
	 * inflated again.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(v == null) v = inflater.inflate(R.layout.registrant_listview, container, false);
		else{
			retained = true;
			if (v.getParent() != null)
				((ViewGroup) v.getParent()).removeView(v);
		}
		return v;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == REFRESH) {
            // The item is still passed to super, and super's result is returned.
            new GetCheckinCountTask(getContext()).execute();
        }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    // Shows the "start typing" placeholder until the first search is submitted.
	    showNoContent();
	  }

	  @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setHasOptionsMenu(true);
	  }
	  
	  @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		  // The icon signals pending work: any checkins row with synced equal to "0" selects the
		  // unsynced variant, and both variants use the same id and action.
		  if (DB.getSize("checkins", "synced", "0") > 0) {
            MenuItem refresh = menu.add(0, REFRESH, 0, "refresh");
            refresh.setIcon(R.drawable.navbar_sync_unsynceditems);
            refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            MenuItem refresh = menu.add(0, REFRESH, 0, "refresh");
            refresh.setIcon(R.drawable.navbar_sync);
            refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
      //searchbar
		searchBar = new SearchBar((SearchBar.TextChangedListener)this);
		searchBar.onCreateOptionsMenu(menu, inflater);
		MenuItem mi = menu.findItem(R.id.search);
		mi.expandActionView();
	    super.onCreateOptionsMenu(menu, inflater);
	  }

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
	    super.onActivityCreated(savedInstanceState);
	    
	    // Requires arguments carrying parenttype, parentid and eventid; the same util instance
	    // serves every row's check-in and check-out buttons.
	    checkinutil = new CheckinUtil(getActivity(), getArguments().getString("parenttype"), getArguments().getString("parentid"));
	    
	    eventid = getArguments().getString("eventid");
	    // A missing setting defaults to "0" and keeps check-out enabled; any other stored value
	    // disables it.
	    if (DB.getFirstObject("checkinsettings", "eventid", eventid).get("disablecheckout", "0").equals("0"))disableCheckout = false;
	    else disableCheckout = true;
	    
	    
		Localization.setText(getView(), R.id.checkins_in_lbl, "checkin_label_currently_in", R.string.Currently_in);
		Localization.setText(getView(), R.id.checkins_total_lbl, "checkin_label_checked_in", R.string.Checked_in);
		Localization.setText(getView(), R.id.checkins_out_lbl, "checkin_label_checked_out", R.string.Checked_out);
		checkins_total = (TextView) getView().findViewById(R.id.checkins_total);
	    checkins_in = (TextView) getView().findViewById(R.id.checkins_in);
	    checkins_out = (TextView) getView().findViewById(R.id.checkins_out);
	    
		// Header background, borders, labels and counters take their colors from LO's action bar
		// values.
		getView().findViewById(R.id.checkins_counter_wrapper).setBackgroundColor(LO.getLo("actionbarBackgroundColor"));				//header
		getView().findViewById(R.id.checkins_counter_border_1).setBackgroundColor(LO.getLo("actionbarContentColor"));				//borders
		getView().findViewById(R.id.checkins_counter_border_2).setBackgroundColor(LO.getLo("actionbarContentColor"));
		((TextView) getView().findViewById(R.id.checkins_in_lbl)).setTextColor(LO.getLo("actionbarContentColor"));					//labels
		((TextView) getView().findViewById(R.id.checkins_total_lbl)).setTextColor(LO.getLo("actionbarContentColor"));
		((TextView) getView().findViewById(R.id.checkins_out_lbl)).setTextColor(LO.getLo("actionbarContentColor"));
		checkins_total.setTextColor(LO.getLo("actionbarContentColor"));																//counters
		checkins_in.setTextColor(LO.getLo("actionbarContentColor"));
		checkins_out.setTextColor(LO.getLo("actionbarContentColor")); 
	    
	    
		// Offline shows a red bar with a localized "no internet" message; online hides it.
		networkChangedOfflineListener = new BroadcastReceiver(){
			@Override
		    public void onReceive(Context context, Intent intent) {
				UI.showLoadingBar(getActivity(), Localization.getStringByName(context, "checkin_label_no_internet"), Color.parseColor("#F44336"));
		    }
		};
		
		networkChangedOnlineListener = new BroadcastReceiver(){
			@Override
		    public void onReceive(Context context, Intent intent) {
				UI.hideLoadingBar(getActivity());
		    }
		};
	  }

	/**
	 * Builds its own CheckinUtil from the arguments on each call. The null checks skip counters
	 * whose views are not yet bound.
	 */
	private void setCounters() {
		CheckinUtil util = new CheckinUtil(getActivity(), getArguments()
				.getString("parenttype"), getArguments().getString("parentid"));

		int in = util.getCheckedInCount();
		int out = util.getCheckedOutCount();
		int currentlyin = util.getCurrentlyInCount();

		// The total shows the checked-in count, and the middle counter shows those currently in.
		if (checkins_total != null)
			checkins_total.setText(in + "");
		if (checkins_in != null)
			checkins_in.setText(currentlyin + "");
		if (checkins_out != null)
			checkins_out.setText(out + "");
	}
	
	/**
	 * Reads only what GetRegistrantsTask stored for this event, and uses scancode as each item's
	 * id; that is the value the check-in and check-out buttons send.
	 */
	private void setupList() {		
		String query = String.format("SELECT id, firstname || ' ' || name AS name, imageurl, scancode " +
				"FROM tmp_registrant " +
				"WHERE eventid == %1$s " +
				"ORDER BY firstname COLLATE LOCALIZED, name COLLATE LOCALIZED", 
				DatabaseUtils.sqlEscapeString(String.valueOf(eventid)));
		List<TCObject> listitems = DB.getQueryFromDb(query);

		List<Object> list = new ArrayList<>();
		TCListObject tlo;

		for (TCObject tco : listitems)
		{
			tlo = new TCListObject(tco.get("scancode"), tco.get("name"), null, null, tco.get("imageurl", ""));
			list.add(tlo);
		}
		adapter = new CheckinAttendeeAdapter(getActivity(), list);
		setListAdapter(adapter);
		
		// An empty result still installs an empty adapter and then opens a "no results" dialog.
		if(listitems.size() == 0){
			AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
			alertbox.setMessage(Localization.getStringByName(getActivity(), "inbox_error_no_results"));
			alertbox.show();
		}
		
	}

	
	/**
	 * Keeps its own copy of the items and answers getItem and getCount from it.
	 */
	private class CheckinAttendeeAdapter extends ArrayAdapter<Object> {
    	private List<Object> items = new ArrayList<>();
    	private FastImageLoader fil;

        public CheckinAttendeeAdapter(Context context, List<Object> objects) {
            super(context, 0, objects);
            this.items.addAll(objects);
            fil = new FastImageLoader(context);
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Cells are recycled, so the listeners are replaced on every bind to target the current
         * registrant. Check-out is only ever hidden, which holds because disableCheckout is set
         * once.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cell = convertView;
            if (cell == null) {
            	cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_checkin_out, parent, false);
                UI.setFont(cell);
            }

            TCListObject tlo = (TCListObject) getItem(position);
            ImageView icon = (ImageView) cell.findViewById(R.id.icon);
            TextView initial = (TextView) cell.findViewById(R.id.initial);
            TextView text = (TextView) cell.findViewById(R.id.text);
            TextView sub1 = (TextView) cell.findViewById(R.id.sub1);
            View checkin = cell.findViewById(R.id.checkin);
            View checkout = cell.findViewById(R.id.checkout);
            
            ((ImageView)checkin).setImageDrawable(UI.getColorOverlay(getContext(), R.drawable.icon_checkin, Color.WHITE));
            ((ImageView)checkout).setImageDrawable(UI.getColorOverlay(getContext(), R.drawable.icon_checkout, Color.WHITE));
            
            if(disableCheckout) checkout.setVisibility(View.GONE);
            
            // An empty image URL shows the uppercased initial of the name instead of loading a
            // picture.
            if (tlo.getImg().equals("")) {
    			initial.setVisibility(View.VISIBLE); 
    			icon.setVisibility(View.GONE);
    			initial.setText(Converter.getInitial(tlo.getText()).toUpperCase());
    		} else {
    			initial.setVisibility(View.GONE); 
    			icon.setVisibility(View.VISIBLE);
    			fil.DisplayImage(tlo.getImg(), icon);
    		}

			text.setText(tlo.getText());
			sub1.setVisibility(View.GONE);
			

        	checkin.setOnClickListener(new CheckinClickListener(tlo, cell));
        	checkout.setOnClickListener(new CheckoutClickListener(tlo, cell));

            return cell;
        }
    }
	
	private void showNoContent() 
	{		
		Localization.setText(v, R.id.no_content_text, "checkin_label_start_typing");
		((ImageView) v.findViewById(R.id.no_content_img)).setImageResource(R.drawable.placeholder_search_contacts);
		v.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void textChanged(CharSequence s, int count) {}
	/**
	 * Searches run only on submit; an empty query restores the placeholder without a request and
	 * leaves the current list unchanged.
	 */
	@Override
	public void onQueryTextSubmit(String s) {
		if(s.equals("")){
			showNoContent();
		} else{
			v.findViewById(R.id.no_content).setVisibility(View.GONE);
			// Success dismisses the loading dialog and rebuilds the list from tmp_registrant; an
			// error only dismisses the dialog.
			GetRegistrantsTask task = new GetRegistrantsTask(new CheckinUtil.LoadingCallback(){
				@Override
				public void loadingStarted() {
					if (loading != null && !loading.isShowing()) {
						loading.show();
					}
				}

				@Override
				public void loadingCompleted() {
					if (loading != null && loading.isShowing()) {
						loading.dismiss();
					}
					setupList();
				}

				@Override
				public void loadingError(String error) {
					if (loading != null && loading.isShowing()) {
						loading.dismiss();
					}
				} 
			});
			task.execute(s);
		}
	}

	/**
	 * Reposts itself every 30000 ms while autoRefresh is true, and stops for good once it runs
	 * with the flag false.
	 */
	private Runnable getCheckinCount = new Runnable() {
        @Override
        public void run() {
        	if (autoRefresh) {
        		new GetCheckinCountTask(getContext()).execute();
	            handler.postDelayed(getCheckinCount, 30000);
        	}
        }
    };
    
	private class GetRegistrantsTask extends AsyncTask<String, Void, String> {
		CheckinUtil.LoadingCallback callback;
		
		public GetRegistrantsTask(CheckinUtil.LoadingCallback callback){
			super();
			this.callback = callback;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			callback.loadingStarted();
			// Clears the whole table on the UI thread before the request, so the list will hold
			// only this search's results.
			DB.remove("tmp_registrant", null, null);
		}

		@Override
		protected String doInBackground(String... search) {
			List<NameValuePair> postparams = new ArrayList<>();
			// The event id sent here comes from the Event singleton, not from the eventid argument
			// that setupList filters by.
			postparams.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
			postparams.add(new BasicNameValuePair("search", search[0]));

			String s;
			try {
				String response = Internet.request("registrant/search", postparams, getActivity());
				JSONObject json = new JSONObject(response);
				if (json.getString("status").equals("200")) {
					JSONArray data = json.getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						JSONObject registrant = data.getJSONObject(i);
						// Each registrant object is written to the database by Parser before
						// setupList reads it back.
						Parser.registrantJSONToDb(registrant);
					}
					s = null;
				} else {
					s = (json.getString("status").equals("400") ? json.getString("error") : "Something went wrong");
				}
			} catch (Exception e) {
				e.printStackTrace();
				s = e.getLocalizedMessage();
			}

			return s;
		}
		
		@Override
		protected void onPostExecute(String error) {
			super.onPostExecute(error);
			// Runs on the UI thread, so the callbacks can touch views and dialogs.
			if (error == null) {
				callback.loadingCompleted();
			} else {
				callback.loadingError(error);
			}
		}
	}
    
	private class CheckinClickListener implements View.OnClickListener {
		private TCListObject tlo;
		private View view;

		public CheckinClickListener(TCListObject tlo, View v) {
			this.tlo = tlo;
			this.view = v;
		}

		@Override
		public void onClick(final View v) {
			// tlo's id is the registrant's scancode.
			checkinutil.checkin(tlo.getId(), 
					new CheckinUtil.ScanDoneCallback() {
						@Override
						public void scanDone(String scancode) {
							final View parent = (View) v.getParent();
							// Tints the button's parent row green. A background thread waits two
							// seconds, then clears the tint on the UI thread, but only if the
							// fragment still has an activity.
							parent.setBackgroundColor(Color.parseColor("#995cb85c"));
							Thread thread = new Thread(){
							    public void run() {
							        try {
							            Thread.sleep(2000);
							        } catch (InterruptedException e) { }
							        Activity a = getActivity();
							        if(a!=null && v != null){
							        	a.runOnUiThread(new Runnable() {
							        		@Override
							        		public void run() {
							        			((View)v.getParent()).setBackgroundColor(Color.TRANSPARENT);
							        		}
							        	});
							        }
							    }
							};
							thread.start();
						}

						@Override
						public void scanError(String id, String message) {
							// Fills the shared error panel with the message and an access-denied
							// icon; OK hides it again, and a null message leaves the panel
							// untouched.
							final View vError = getView().findViewById(R.id.error);
							if (message != null) {
								((TextView) vError.findViewById(R.id.error_msg)).setText(message);
								((ImageView) vError.findViewById(R.id.error_icon)).setImageDrawable(UI.getColorOverlay(getActivity(), R.drawable.icon_acces_denied, Color.parseColor("#ffffff")));
								vError.findViewById(R.id.error_ok_btn).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										vError.setVisibility(View.GONE);
									}
								});
								vError.setVisibility(View.VISIBLE);
							}
						}

						@Override
						public void internetRequired() {
							
						}
		});
		}
	}
	
	private class CheckoutClickListener implements View.OnClickListener {
		private TCListObject tlo;
		private View view;

		public CheckoutClickListener(TCListObject tlo, View v) {
			this.tlo = tlo;
			this.view = v;
		}

		@Override
		public void onClick(final View v) {
			// Same flow as check-in, with a red tint and guarded by the cell given at
			// construction.
			checkinutil.checkout(tlo.getId(), 
					new CheckinUtil.ScanDoneCallback() {
						@Override
						public void scanDone(String scancode) {
							if(view != null){
								((View)v.getParent()).setBackgroundColor(Color.parseColor("#99d9534f"));
								Thread thread = new Thread(){
									public void run() {
										try {
											Thread.sleep(2000);
										} catch (InterruptedException e) { }
										Activity a = getActivity();
										if(a!=null && v != null){
											a.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													((View)v.getParent()).setBackgroundColor(Color.TRANSPARENT);
												}
											});
										}
									}
								};
								thread.start();
							}
						}

						@Override
						public void scanError(String id, String message) {
							final View vError = getView().findViewById(R.id.error);
							if (message != null) {
								((TextView) vError.findViewById(R.id.error_msg)).setText(message);
								((ImageView) vError.findViewById(R.id.error_icon)).setImageDrawable(UI.getColorOverlay(getActivity(), R.drawable.icon_acces_denied, Color.parseColor("#ffffff")));
								vError.findViewById(R.id.error_ok_btn).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										vError.setVisibility(View.GONE);
									}
								});
								vError.setVisibility(View.VISIBLE);
							}
						}

						@Override
						public void internetRequired() {
							
						}
					});


			
		}

	}
	
}
