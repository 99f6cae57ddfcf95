/*
 * Checks which device capabilities (network connectivity, Bluetooth, location services) the
 * launchers of an event require, and if any required one is off, shows one swipeable page per
 * missing capability, each with a button that opens the matching system settings screen. The
 * static openSettings runs the same scan before this screen exists and opens it through Navigation
 * only when something is missing, passing the eventid as an extra. onResume repeats the check
 * every time the user comes back, so the pages reflect what is still off, and the activity
 * finishes once nothing is missing. SettingsPagerAdapter builds the pages, and onPageSelected
 * keeps the row of marker images in step with the visible page.
 */
package com.melvovio.app.modules.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.linaro20165914.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceSettingsFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
	/**
	 * Page order comes from the order of the checks in onResume (Internet, Bluetooth,
	 * LocationServices), not from this declaration; the enum only chooses the layout and the click
	 * listener for a page.
	 */
	public enum Permission {
		Bluetooth,
		LocationServices,
		Internet
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view inflated earlier is reused, but it must first be detached from its old parent,
		// because a view can have only one parent and the container adding a still-attached view
		// would throw.
		if(v == null) {
			v = inflater.inflate(R.layout.fragment_device_settings, container, false);
		} else {
			retained = true;
			if (v.getParent() != null)
				((ViewGroup)v.getParent()).removeView(v);
		}
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Each flag is set if any one launcher has that field equal to "1"; a missing field
		// defaults to "0" and counts as not required.
		boolean checkInternet = false;
		boolean checkBluetooth = false;
		boolean checkLocation = false;
		
		// Needs arguments carrying eventid; with no arguments bundle, getArguments() returns null
		// and this line throws.
		String eventid = getArguments().getString("eventid");
		
		
		List<TCObject> launchers = DB.getListFromDb("launchers", "eventid", eventid, "order_value +0 DESC, id");
		for(TCObject launcher : launchers) {
			if(launcher.get("internetrequired", "0").equals("1")) {
				checkInternet = true;
			}
			
			if(launcher.get("bluetoothrequired", "0").equals("1")) {
				checkBluetooth = true;
			}
			
			if(launcher.get("locationservicesrequired", "0").equals("1")) {
				checkLocation = true;
			}
		}
		
		// The order of the adds below fixes the page order; for example, internet and location
		// both off gives pages [Internet, LocationServices] and two markers.
		List<Permission> permissions = new ArrayList<Permission>();
		if(checkInternet && !isWifiOrMobileEnabled(getActivity())) {
			permissions.add(Permission.Internet);
		}
		
		if(checkBluetooth && !isBluetoothEnabled(getActivity())) {
			permissions.add(Permission.Bluetooth);
		}
		
		if(checkLocation && !isLocationEnabled(getActivity())) {
			permissions.add(Permission.LocationServices);				
		}
		
		// An empty list means every requirement is met or none applies, so the activity closes
		// instead of showing an empty pager.
		if(permissions.size() == 0) {
			getActivity().finish();
		} else {
			ViewPager viewPager = (ViewPager)getView().findViewById(R.id.viewerpager);
			ViewGroup pager = (ViewGroup)getView().findViewById(R.id.pager);
			// Markers are rebuilt from scratch on each resume; without the clear, every return
			// from a system settings screen would append another set.
			pager.removeAllViews();
			
			// A single page needs no position indicator, so the marker row is hidden.
			if(permissions.size() <= 1) {
				pager.setVisibility(View.GONE);
			}
			
			UI.getColorOverlay(getActivity(), R.drawable.viewpager_marker_active, LO.getLo("launcherTextColor"));
			UI.getColorOverlay(getActivity(), R.drawable.viewpager_marker_inactive, LO.getLo("launcherTextColor"));
			
			for(int i = 0; i < permissions.size(); i++) {
				ImageView iv = new ImageView(getActivity());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Layout margins are raw pixels, so adjacent markers sit 8 px apart.
				lp.leftMargin = 4;
				lp.rightMargin = 4;
				iv.setLayoutParams(lp);
				// The first marker starts active because a newly set adapter shows page 0.
				if(i == 0) {
					iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.viewpager_marker_active));
				} else {
					iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.viewpager_marker_inactive));
				}
				pager.addView(iv);
			}
			
			SettingsPagerAdapter adapter = new SettingsPagerAdapter(permissions);
			viewPager.setAdapter(adapter);
			// Registering this fragment lets onPageSelected move the active marker when the user
			// swipes.
			viewPager.setOnPageChangeListener(this);
		}
	}
	
	/**
	 * Creates one page per entry of the list built in onResume, in list order; it keeps a
	 * reference to that list rather than a copy.
	 */
	private class SettingsPagerAdapter extends PagerAdapter {

		private List<Permission> permissions;
		private LayoutInflater li;
		
		public SettingsPagerAdapter(List<Permission> permissions) {
			this.permissions = permissions;
			li = LayoutInflater.from(getActivity());
		}
		
	    @Override
	    public int getCount() {
	        return permissions.size();
	    }

		/**
		 * Each listener is shared by every page of its kind and only launches a system settings
		 * screen; returning from it resumes this fragment, and onResume checks everything again.
		 */
		private View.OnClickListener bluetoothClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
				startActivity(intent);
			}
		};
		
		private View.OnClickListener locationClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		};
		
		private View.OnClickListener internetClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
			}
		};
		
		/**
		 * Inflates the layout for the permission at this position, colours its button and wires
		 * the matching listener. Every layout must contain a view with id button, or findViewById
		 * returns null and the styling below throws.
		 */
		@Override
	    public Object instantiateItem(ViewGroup container, int position) {
			Permission permission = permissions.get(position);
			
			View view = null;
			
			switch(permission) {
			case Bluetooth:
				view = li.inflate(R.layout.view_permission_bluetooth, container, false);
				break;
			case LocationServices:
				view = li.inflate(R.layout.view_permission_location, container, false);
				break;
			case Internet:
				view = li.inflate(R.layout.view_permission_internet, container, false);
				break;
			default:
				break;
			}
			
			TextView button = (TextView)view.findViewById(R.id.button);
			button.setTextColor(LO.getLo("textcolorButtons"));
			button.setBackgroundDrawable(UI.getBackground(LO.getLo("buttonBackgroundColor")));
			
			switch(permission) {
			case Bluetooth:
				button.setOnClickListener(bluetoothClick);
				break;
			case LocationServices:
				button.setOnClickListener(locationClick);
				break;
			case Internet:
				button.setOnClickListener(internetClick);
				break;
			}
			
	        // The page is added to the container and the same view is returned, which is what lets
	        // isViewFromObject match pages by identity.
	        container.addView(view);
	 
	        return view;
	    }
	 
		/**
		 * Removes the view that instantiateItem added; the cast holds because this adapter is only
		 * set on a ViewPager.
		 */
		@Override
	    public void destroyItem(View collection, int position, Object object) {
	        ViewPager viewPager = (ViewPager) collection;
	        View view = (View) object;
	        viewPager.removeView(view);
		}

	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }

	    @Override
	    public void finishUpdate(View view) {}

	    /**
	     * No state is saved, so the current page is not restored; onResume builds a new adapter on
	     * every resume in any case.
	     */
	    @Override
	    public Parcelable saveState() {
	        return null;
	    }

	    @Override
	    public void startUpdate(View view) {}

	    @Override
	    public void restoreState(Parcelable parcelable, ClassLoader loader) { }
	}
	
	public void onPageScrollStateChanged(int state) {
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Marks as active only the marker whose index equals the selected page; this relies on the
	 * marker count equalling the page count, as onResume builds them.
	 */
	public void onPageSelected(int position) {
		LinearLayout markers = (LinearLayout)getView().findViewById(R.id.pager);
		int len = markers.getChildCount();
		for(int i = 0; i < len; i++) {
			ImageView iv = (ImageView)markers.getChildAt(i);
			if(i == position) {
				iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.viewpager_marker_active));
			} else {
				iv.setBackgroundDrawable(getResources().getDrawable(R.drawable.viewpager_marker_inactive));
			}
		}
	}
	
	/**
	 * Static form of the check in onResume, so callers can call it unconditionally: the settings
	 * screen opens only when at least one required capability is off.
	 */
	public static void openSettings(FragmentActivity act, String eventid) {
		boolean checkInternet = false;
		boolean checkBluetooth = false;
		boolean checkLocation = false;
		
		List<TCObject> launchers = DB.getListFromDb("launchers", "eventid", eventid, "order_value +0 DESC, id");
		for(TCObject launcher : launchers) {
			if(launcher.get("internetrequired", "0").equals("1")) {
				checkInternet = true;
			}
			
			if(launcher.get("bluetoothrequired", "0").equals("1")) {
				checkBluetooth = true;
			}
			
			if(launcher.get("locationservicesrequired", "0").equals("1")) {
				checkLocation = true;
			}
		}
		
		boolean openSettings = false;
		
		if(checkInternet && !isWifiOrMobileEnabled(act)) {
			openSettings = true;
		}
		
		if(checkBluetooth && !isBluetoothEnabled(act)) {
			openSettings = true;
		}
		
		if(checkLocation && !isLocationEnabled(act)) {
			openSettings = true;
		}
		
		Intent intent = new Intent();
		intent.putExtra("eventid", eventid);
		
		if(openSettings) {
			Navigation.open(act, intent, Navigation.SETTINGS_DEVICE, act.getString(R.string.settings));
		}
	}
	
	/**
	 * Any active, connected network counts, not only Wi-Fi or mobile; with no active network the
	 * result is false.
	 */
	private static boolean isWifiOrMobileEnabled(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}
	
	/**
	 * On a device with no Bluetooth adapter this reports false, so a launcher that requires
	 * Bluetooth keeps its page shown there.
	 */
	private static boolean isBluetoothEnabled(Context context) {
	    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}
	
	@SuppressWarnings("deprecation")
	private static boolean isLocationEnabled(Context context) {
		    // From KitKat on, the single LOCATION_MODE setting is read: any mode other than off
		    // counts as enabled, and a missing setting counts as disabled. Older versions read the
		    // allowed-providers string, where null or empty means no provider is on.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		        int locationMode = 0;
		        try {
		            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

		        } catch (Settings.SettingNotFoundException e) {
		            e.printStackTrace();
		            return false;
		        }           
		        return (locationMode != Settings.Secure.LOCATION_MODE_OFF);

		    }else{
		        String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		        return (!TextUtils.isEmpty(locationProviders));
		    }
	}
	
	
}
