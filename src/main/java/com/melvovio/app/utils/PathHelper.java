/*
 * Parses an in-app link into a NavigationObject. The launcherId part picks the launcher and its
 * screen, and for registrant-list launchers a detailId part switches to that registrant's detail
 * screen, titled with the registrant's name. Returns null when the launcher has no screen.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;

import com.melvovio.app.utils.database.DB;

/**
 * Turns a link such as "/launcherId:12/detailId:5" into the screen that shows it.
 */
public class PathHelper {

	public static Navigation.NavigationObject getNavigationObject(Activity act, String link) {
		String launcherId = null;
		String detailId = null;
		// "/launcherId:12/detailId:5" splits into "", "launcherId:12" and "detailId:5", giving the
		// ids "12" and "5"; other parts are ignored.
		for (String part : link.split("/")) {
			if (part.startsWith("launcherId:")) {
				launcherId = part.substring("launcherId:".length());
			} else if (part.startsWith("detailId:")) {
				detailId = part.substring("detailId:".length());
			}
		}
		TCObject launcher = DB.getFirstObject("launchers", "id", String.valueOf(launcherId));
		Class<?> screen = LauncherUtil.getScreen(launcher);
		if (screen == null) {
			return null;
		}
		Intent intent = LauncherUtil.getIntent(launcher);
		if (detailId != null && screen == Navigation.REGISTRANTS) {
			intent.putExtra("id", detailId);
			TCObject registrant = DB.getFirstObject("registrant", "id", detailId);
			return new Navigation.NavigationObject(intent, Navigation.REGISTRANT_DETAIL, (registrant.get("firstname") + " " + registrant.get("name")).trim());
		}
		return new Navigation.NavigationObject(intent, screen, launcher.get("title"));
	}
}
