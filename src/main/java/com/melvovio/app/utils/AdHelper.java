/*
 * Gives the screens an ad-slot call and a path builder. showAds returns at once when the fragment
 * or its activity is gone, and otherwise only acts on the host activity's view.
 */
package com.melvovio.app.utils;

import android.support.v4.app.Fragment;
import android.view.View;

import com.melvovio.linaro20165914.R;

/**
 * Stand-in: the organiser's ads are not rebuilt. showAds only hides the screen's ad slot
 * (R.id.ads), so no empty space is left where an ad would go.
 */
public class AdHelper {

	public static void showAds(Fragment fragment, String path) {
		if (fragment == null || fragment.getActivity() == null)
			return;
		View ads = fragment.getActivity().findViewById(R.id.ads);
		if (ads != null)
			ads.setVisibility(View.GONE);
	}

	/**
	 * Joins the non-empty parts with "/": ("91", "detail", "5") gives "/91/detail/5".
	 */
	public static String buildPath(String moduletypeid, String screen, String id) {
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { moduletypeid, screen, id }) {
			// Null and empty parts are skipped, so ("91", null, "") gives "/91", and all parts
			// empty give an empty string.
			if (part != null && part.length() > 0)
				sb.append('/').append(part);
		}
		return sb.toString();
	}
}
