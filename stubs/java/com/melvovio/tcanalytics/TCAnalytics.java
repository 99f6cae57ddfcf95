/*
 * Records only the path; activity, extra and eventid are ignored.
 */
package com.melvovio.tcanalytics;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the organiser's analytics library (not served): log only records the logged
 * path in loggedPaths, where a test can read it.
 */
public class TCAnalytics {
	public static final List<String> loggedPaths = Collections.synchronizedList(new ArrayList<String>());

	public static void log(Activity activity, String path, String extra, String eventid) {
		loggedPaths.add(path);
	}
}
