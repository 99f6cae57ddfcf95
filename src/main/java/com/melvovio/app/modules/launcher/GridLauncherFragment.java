/*
 * Shows the launcher entries stored in the local database as a paged grid of icons sized to the
 * screen. onCreateView works out how many 120 dp rows fit below the toolbar and any ad banner.
 * After a delay, onResume reads the type and typeid arguments, sets the background and counts the
 * entries that can be opened. If there is exactly one, it opens that entry; otherwise it builds a
 * ViewPager with numRows × 3 cells per page and a row of page markers. Each page the pager creates
 * calls fillLauncher to refill the shared tabs list with that page's slice, and a new
 * TCLauncherAdapter then shows that slice.
 */
package com.melvovio.app.modules.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.EventRootFragment;
import com.melvovio.app.modules.checkin.util.SelfCheckinUtil;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.PathHelper;
import com.melvovio.app.utils.TCLauncherItem;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.linaro20165914.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GridLauncherFragment extends EventRootFragment implements ViewPager.OnPageChangeListener {
	/**
	 * Menu item id for the settings entry; onOptionsItemSelected compares against it.
	 */
	private final int SETTINGS = 416;
	
	/**
	 * Holds the items of the page built most recently. fillLauncher assigns a new list each time,
	 * and each TCLauncherAdapter is given the list that existed when it was constructed.
	 */
	private List<TCLauncherItem> tabs = new ArrayList<TCLauncherItem>();
	private String type;
	private String typeid;
	
	/**
	 * Rows per page, recomputed in onCreateView; a page holds numRows × 3 items.
	 */
	private int numRows = 3;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.viewpager, container,
				false);

        //Screen size and pager
        DB.openDataBase(getActivity());

        // Full display height in pixels; the ad and toolbar heights are subtracted from it below.
        int windowheight = getActivity().getWindowManager().getDefaultDisplay()
                .getHeight();

        // Any row in the ad table means a 56 dp banner takes space from the grid.
        if (DB.getSize("ad") > 0) {
            //Remove ad height
            windowheight -= Converter.convertDpToPixel(56, getActivity());
        }

        //actionbar height
        int toolbarheight = 0;
        TypedValue tv = new TypedValue();
        // Uses the theme's actionBarSize when it resolves; a result of 0 falls back to 48 dp
        // below.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            toolbarheight = TypedValue.complexToDimensionPixelSize(tv.data,getActivity().getResources().getDisplayMetrics());
        }
        if(toolbarheight == 0){
            toolbarheight = Converter.convertDpToPixel(48, getActivity());
        }
        windowheight -= toolbarheight;

        int cellheight = Converter.convertDpToPixel(120, getActivity());

        // Counts whole cells with a strict comparison, so leftover space exactly equal to one cell
        // is not counted. Example: 1000 px with 360 px cells goes 1000→640→280, giving 2 rows. If
        // less than one cell fits, numRows stays 0.
        numRows = 0;
        while (windowheight > cellheight) {
            windowheight -= cellheight;
            numRows++;
        }

        // Open the linked module directly when not shown inside a launcher activity
        if(!(getActivity() instanceof BaseLauncher) && getArguments().containsKey("linktomodule")) {
            String linktomodule = getArguments().getString("linktomodule");

            // A null result means the path resolved to nothing, and nothing is opened.
            Navigation.NavigationObject navObj = PathHelper.getNavigationObject(getActivity(), linktomodule);
            if(navObj != null){
                Navigation.open(getActivity(), navObj.intent, navObj.clazz, navObj.title);
            }
        }

		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AdHelper.showAds(this, "");


		// Runs 1.5 s later on a timer thread, so all view work is posted back to the UI thread.
		// It runs only while this fragment is still resumed; onResume schedules it again.
		Timer t = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// getActivity is null if the fragment was detached during the delay; in that case
				// nothing is posted.
				Activity activity = getActivity();
				if (activity != null) activity.runOnUiThread(new Runnable() {
					public void run() {
						if (!isResumed()) return;
						final Bundle arguments = getArguments();
				        type = arguments.getString("type");
				        typeid = arguments.getString("typeid");

				        ImageView bg = (ImageView) getView().findViewById(R.id.bg);
				        // With no background image URL, the plain launcherBackgroundColor is used
				        // instead.
				        if (LO.getLoUrl("launcherBackground") == null) {
				        	bg.setBackgroundColor(LO.getLo("launcherBackgroundColor"));
				        } else {
				        	FastImageLoader fil = new FastImageLoader(getActivity());
				        	fil.getBitmap(LO.getLoUrl("launcherBackground"), new FastImageLoader.LoadBitmapListener() {
								@Override
								public void bitmapLoaded(Bitmap bitmap) {
									ImageView bg = (ImageView) getView().findViewById(R.id.bg);
									bg.setImageBitmap(bitmap);
								}
							}, getActivity());
				
				        }
				
				        // Starts from the count of all launcher rows and subtracts those
				        // LauncherUtil cannot open. It is a double so that the page division below
				        // keeps its fraction.
				        double numlaunchers = DB.getSize("launchers", type, typeid);
				        List<TCObject> list = DB.getListFromDb("launchers", type, typeid, "order_value +0 DESC, id");
						for(TCObject item : list) {
							if(!LauncherUtil.hasFragment(item)){
								numlaunchers--;
							}
						}

				        
				        // With exactly one openable item, this screen is left and that item is
				        // opened directly instead of showing a one-cell grid.
				        if (numlaunchers == 1.0) {
				        	getActivity().onBackPressed();
				
				        	for(TCObject item : list){
				        		if(LauncherUtil.hasFragment(item)){
				        			LauncherUtil.open(getActivity(), item.get("id"));
				        		}
				        	}
				        } else {
					        // Example with numRows 3: 10 items gives 10/9 = 1.111…, the fraction
					        // digits are nonzero, so pages becomes 2; 9 items gives 1.0, a
					        // fraction of 0, so one page. Zero items gives 0 pages.
					        double pages = numlaunchers / (numRows * 3);
					        // Round up to a whole page when there is a remainder
					        long rest = Long.parseLong(("" + pages).split("\\.")[1]);
					
					        pages = (int) pages;
					        if (rest > 0)
					            pages += 1;

					        getView().findViewById(R.id.header).setVisibility(View.GONE);
					        	
					        ViewPagerAdapter vpadapter = new ViewPagerAdapter((int) pages, getActivity(), type, typeid);
					        ViewPager vpager = (ViewPager) getView().findViewById(R.id.viewerpager);
					        vpager.setAdapter(vpadapter);
					        // Page changes update the markers through onPageSelected.
					        vpager.setOnPageChangeListener(GridLauncherFragment.this);
					        LinearLayout markers = (LinearLayout) getView().findViewById(R.id.pager);
					        // Clears old markers so that running this again on a later onResume
					        // does not add a second set.
					        markers.removeAllViews();
					        // Markers are built only when there is more than one page.
					        if(pages > 1){
						        // Both marker drawables are passed through UI.getColorOverlay with
						        // the launcher text colour before the markers use them.
						        UI.getColorOverlay(getActivity(), R.drawable.viewpager_marker_active, LO.getLo("launcherTextColor"));
						        UI.getColorOverlay(getActivity(), R.drawable.viewpager_marker_inactive, LO.getLo("launcherTextColor"));
					        	for(int i=0; i<pages; i++){
					        		ImageView iv = new ImageView(getActivity());
					        		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					        		lp.leftMargin = 4;
					        		lp.rightMargin = 4;
					        		iv.setLayoutParams(lp);
							        // The first marker starts active to match the pager starting
							        // on page 0.
							        iv.setBackgroundDrawable(getResources().getDrawable(i==0?R.drawable.viewpager_marker_active:R.drawable.viewpager_marker_inactive));
					        		markers.addView(iv);
					        	}
					        }
				        }
					}
				});
			}
		};
		t.schedule(task, 1500);
	}
	
	/**
	 * Reloads all launcher rows in the same order used for counting and drops those without a
	 * fragment. It then keeps indices from page·numRows·3 up to, but not including,
	 * (page+1)·numRows·3. Example: with numRows 3, page 1 takes indices 9 to 17, cut short at the
	 * list size.
	 */
	private void fillLauncher(int page, String type, String typeid) {
        tabs = new ArrayList<TCLauncherItem>();
        List<TCObject> list = DB.getListFromDb("launchers", type, typeid, "order_value +0 DESC, id");
		// Items are collected first and removed after the loop, because removing from a list while
		// iterating over it with for-each throws ConcurrentModificationException.
		List<TCObject> toRemove = new ArrayList<TCObject>();
        for(TCObject item : list) {
            if (!LauncherUtil.hasFragment(item)) {
				toRemove.add(item);
            }
        }

		for(TCObject remove : toRemove){
			list.remove(remove);
		}

        
        for(int i=page * (numRows * 3); i < list.size() && i < (page+1) * (numRows * 3); i++){
        	TCObject tco = list.get(i);
        	// Sets the badge count. Module type 65 sums unread push rows and the current user's
        	// unread, undeleted messages; type 91 counts unsynced leads; all other types get 0.
        	int noticount = 0;
        	if(tco.get("moduletypeid").equals("65")){
    			noticount = DB.getSize("push", "read", "0");
        		String userid = UserModule.getUserId(getActivity());
        		// Messages are counted only when a user id exists.
        		if(userid != null){
        			noticount += DB.getSize("messages", "deleted == '0' AND userid == '"+UserModule.getUserId(getActivity())+"' AND read", "0");
        		}
        	}
        	if(tco.get("moduletypeid").equals("91")){
				noticount = DB.getSize("leads", "synced", "0");
        	}
            tabs.add(new TCLauncherItem(tco.get("id"), tco.get("title"), tco.get("icon"), noticount));
        }
    }
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}
	
	@Override
	public void onPageSelected(int position) {
		// Relies on marker i matching page i. With a single page there are no markers, so the loop
		// does nothing.
		LinearLayout markers = (LinearLayout) getView().findViewById(R.id.pager);
		for(int i=0, len=markers.getChildCount(); i<len; i++){
			ImageView iv = (ImageView) markers.getChildAt(i);
	        iv.setBackgroundDrawable(getResources().getDrawable(i==position?R.drawable.viewpager_marker_active:R.drawable.viewpager_marker_inactive));
		}
	}
	
	/**
	 * Grid adapter over the tabs list as it stood when the adapter was constructed; each cell
	 * opens its own item when tapped.
	 */
	private class TCLauncherAdapter extends ArrayAdapter<TCLauncherItem> {
        Context context;
        FastImageLoader fil;

        public TCLauncherAdapter(Context context) {
            super(context, 0, tabs);
            this.context = context;
            this.fil = new FastImageLoader(context);
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            final TCLauncherItem t = getItem(position);

            // Recycled cells are reused. Icon, badge and text are each set again below, so a
            // reused cell keeps none of its old values.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_launcher,
                        parent, false);
            }

            // A null or empty icon URL shows the bundled icon instead.
            if (t.getIconurl() != null && !t.getIconurl().equals("")) {
                fil.DisplayImage(t.getIconurl(), (ImageView) convertView.findViewById(R.id.icon));
            } else {
                ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(R.drawable.icon);
            }

            TextView noticountTv = (TextView) convertView.findViewById(R.id.number);
            // The badge is shown only for a positive count.
            if(t.getNoticount() > 0){
            	noticountTv.setText(""+t.getNoticount());
            	noticountTv.setVisibility(View.VISIBLE);
            } else{
            	noticountTv.setVisibility(View.GONE);
            }
            
            TextView tv = (TextView) convertView.findViewById(R.id.text);
            tv.setText(t.getText());
            tv.setTextColor(LO.getLo("launcherTextColor"));

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
					// Items that need a login go through UserModule.login with this fragment; all
					// others are opened directly. Any exception is printed and not rethrown, so a
					// failed open does not end the app.
					try {
						if (UserModule.doLogin(getActivity(), t.getId()))
							UserModule.login(getActivity(), GridLauncherFragment.this, t.getId(), t.getText());
						else
							LauncherUtil.open(getActivity(), t.getId());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
            });

            return convertView;
        }

        /**
         * Rows are not selectable as list items; taps are handled only by each cell's click
         * listener.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }
	
	/**
	 * Builds grid pages on demand. Every page uses the same type and typeid, and the page count is
	 * fixed when the adapter is created.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
        
        private int pages;
        private Context context;
        String type;
    	String typeid;
        
        public ViewPagerAdapter(int pages, Context context, String type, String typeid){
        	this.pages = pages;
            this.context = context;
            this.type = type;
            this.typeid = typeid;
        }
        
        @Override
        public int getCount() {
            return pages;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ViewPager viewPager = (ViewPager) container;
            View view = LayoutInflater.from(context).inflate(R.layout.tclauncher, viewPager, false);
            
            // Must run before TCLauncherAdapter is constructed, because the adapter takes the tabs
            // list in its constructor.
            fillLauncher(position, type, typeid);
            
            GridView grid = (GridView) view.findViewById(R.id.grid);
            grid.setAdapter(new TCLauncherAdapter(context));

            // The page must be added to the pager here. The returned view is also the key that
            // isViewFromObject and destroyItem receive.
            viewPager.addView(view);
            return view;
        }
        
        @Override
        public void destroyItem(View container, int position, Object object) {
        	ViewPager viewPager = (ViewPager) container;
            View view = (View) object;
            viewPager.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so pages are rebuilt from the database.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The menu is made before the timer in onResume reads the arguments, and asks for typeid.
	    typeid = getArguments().getString("typeid");
	    setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Check.showSettingsOnLauncher decides, per typeid, whether the settings entry is added.
		if (Check.showSettingsOnLauncher(typeid))
			menu.add(0, SETTINGS, 0, Localization.getStringByName(getActivity(), "settings_title_page", R.string.settings))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		SelfCheckinUtil.onCreateOptionsMenu(menu, inflater, typeid, null, getActivity());
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == SETTINGS) {
            Intent intent = new Intent();
            intent.putExtra("eventid", typeid);
            String title = Localization.getStringByName(getActivity(), "settings_title_page", R.string.settings);
            Navigation.open(getActivity(), intent, Navigation.SETTINGS, title);
			return true;
		} else {
			// Any other item is passed to SelfCheckinUtil first and then to the default handling.
			SelfCheckinUtil.onOptionsItemSelected(item, typeid, null, getActivity());
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Pass result 415 on to the activity and finish it
		if (resultCode == 415 && data == null) {
			// The forwarded result carries this launcher's typeid as eventid.
			Intent result = new Intent();
			result.putExtra("eventid", typeid);
			getActivity().setResult(415, result);
			getActivity().finish();

		}
	}
}
