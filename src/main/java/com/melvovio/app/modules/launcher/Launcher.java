/*
 * Activity that chooses and hosts the launcher fragment. onCreate calls setup, which builds the
 * fragment's arguments from the intent extras, or from a fresh bundle when there are none, always
 * adding type and typeid. It places an event list or the grid launcher in contentbox1 and the ad
 * fragment in the ads container.
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.database.DB;
import com.melvovio.linaro20165914.R;

public class Launcher extends BaseLauncher {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setup();
	}
	
	/** Setup
	 * Setup the launcher fragment
	 */
	private void setup(){
		BaseFragment fr;
		
		Bundle arguments;
		
		// Without extras, a new bundle is made with home-as-up turned off; otherwise the intent's
		// extras keep whatever they hold.
		if (getIntent().getExtras() == null || getIntent().getExtras().isEmpty()) {
			arguments = new Bundle();
			arguments.putString("type", type);
			arguments.putString("typeid", typeid);
			arguments.putBoolean(BaseFragment.KEY_SHOW_HOME_AS_UP, false);
		} else {
			arguments = getIntent().getExtras();
			arguments.putString("type", type);
			arguments.putString("typeid", typeid);
		}
		
		// The event list is used only when the app typeid is "3", there is more than one event,
		// and type is not "eventid".
		if(App.typeid.equals("3") && DB.getSize("events") > 1 && !type.equals("eventid")){
			fr = new EventLauncherListFragment();
			arguments.putString("title", DB.getFirstObject("app").get("name"));
			
		} else {
			fr = new GridLauncherFragment();

		}
		
		
		
		fr.setArguments(arguments);
		
		

		// Both replacements are done in a single transaction.
		getSupportFragmentManager().beginTransaction().replace(R.id.contentbox1, fr).replace(R.id.ads, getAdFragment()).commit();
	}
}
