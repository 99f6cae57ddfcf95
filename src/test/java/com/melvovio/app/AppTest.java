/*
 * Base class for the Robolectric tests. Before each test a stub server is started on the port of
 * the app's configured API address, and after each test it is stopped. The static helpers drive
 * the UI: waitFor runs the main looper until a condition holds, follow creates the activity that
 * another one started, and the find and click helpers walk view trees by their shown text. Tests
 * chain them: startLauncher, openEvent and openModule each wait for a text, click it and follow to
 * the next screen.
 */
package com.melvovio.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.utils.Navigation;
import com.melvovio.linaro20165914.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * Base of the tests: a fresh stub server, the app started from Launcher, and ways to wait for
 * its background work and to follow the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		// The port of the app's server setting.
		server = StubServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_api_url)).getPort());
	}

	/** LocalBroadcastManager keeps the first test's application in a static: a fresh one per test. */
	@After
	public void stopServer() {
		server.stop();
		org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				// Idling the looper lets posted work and background results reach the UI between
				// checks, and the sleep gives those tasks time to run.
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Reached only when ten seconds pass without the condition holding. An exception from the
		// condition fails the test at once.
		fail("timed out");
	}

	/** The activity that the given one started next, created and resumed. */
	public static Activity follow(Activity from) {
		final org.robolectric.shadows.ShadowActivity shadow = Shadows.shadowOf(from);
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polled because the start may come only after background work. Each call takes
				// the next started intent off the queue.
				next[0] = shadow.getNextStartedActivity();
				return next[0] != null;
			}
		});
		try {
			Class<? extends Activity> clazz = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
			// setup() takes the new activity through create, start and resume, with the intent
			// that started it.
			return Robolectric.buildActivity(clazz, next[0]).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the app from Launcher and follows it to the launcher that shows the loaded data. */
	public static Launcher startLauncher(Intent intent) {
		Launcher launcher = Robolectric.buildActivity(Launcher.class, intent).setup().get();
		// The returned Launcher is the second instance; the first one is left as it is.
		return (Launcher) follow(launcher);
	}

	/** Starts the app and opens an event from the event list. */
	public static Launcher openEvent(String name) {
		return openEvent(startLauncher(new Intent(Intent.ACTION_MAIN)), name);
	}

	public static Launcher openEvent(Launcher list, String name) {
		waitFor(() -> findText(list, name) != null);
		click(findText(list, name));
		Launcher event = (Launcher) follow(list);
		// Waiting for the Check-in entry makes sure the event's screen has its data before the
		// caller goes on.
		waitFor(() -> findText(event, "Check-in") != null);
		return event;
	}

	/** The fragment that a screen shows. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T fragment(Activity activity) {
		List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
		assertNotNull(fragments);
		// Only the first fragment is returned. The cast is unchecked, so asking for the wrong type
		// fails where the result is used.
		return (T) fragments.get(0);
	}

	/** Opens the launcher module with that title and returns its screen. */
	public static Activity openModule(Activity launcher, String title) {
		waitFor(() -> findText(launcher, title) != null);
		// The click goes to the parent of the title text, the tile that holds it.
		click((View) findText(launcher, title).getParent());
		return follow(launcher);
	}

	/** Clicks the view, or the list row that holds it. */
	public static void click(View view) {
		// Walks up from the view. If an ancestor is a direct child of a list, the list's item
		// click is performed for that row instead of a plain click.
		for (View row = view; row != null && !view.hasOnClickListeners(); row = row.getParent() instanceof View ? (View) row.getParent() : null) {
			if (row.getParent() instanceof AbsListView) {
				AbsListView list = (AbsListView) row.getParent();
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		view.performClick();
	}

	public static TextView findText(Activity activity, String text) {
		return findText(activity.getWindow().getDecorView(), text);
	}

	public static TextView findText(View view, String text) {
		// Depth-first, and the first match wins. Only whole-text matches on shown views count, so
		// pages the pager does not show are skipped.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Every text shown on the screen. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// Empty texts and hidden views are left out, and texts come in depth-first order.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	public static Class<?> screenOf(Activity activity) {
		try {
			// A class name in the extra that does not exist fails the test.
			return Class.forName(activity.getIntent().getStringExtra(Navigation.KEY_FRAGMENT));
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Clicks the view that shows the text, or its nearest parent with a click listener (the cell). */
	public static void tap(Activity screen, String text) {
		waitFor(() -> findText(screen, text) != null);
		View row = findText(screen, text);
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
	}

	/** Waits for the screen to close, hands its result to the one below and resumes that one. */
	public static void back(Activity from, Activity to) {
		waitFor(from::isFinishing);
		// The finished screen's result code and intent are handed to the one below by hand, then
		// that screen is paused and resumed as on a real return.
		Shadows.shadowOf(to).receiveResult(from.getIntent(), Shadows.shadowOf(from).getResultCode(), Shadows.shadowOf(from).getResultIntent());
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(to);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(to);
		// An always-true condition runs the main looper once, so work posted by onResume is done.
		waitFor(() -> true);
	}
}
