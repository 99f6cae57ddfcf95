/*
 * Robolectric tests of the launcher's start: the event list loads from the test server, and an
 * event's grid shows its modules. A launcher torn down early must not let late work throw. The
 * second test swaps the process-wide default uncaught-exception handler and restores it in a
 * finally block, so later tests keep the original one.
 */
package com.melvovio.app;

import android.content.Intent;

import com.melvovio.app.modules.launcher.Launcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LauncherTest extends AppTest {

	@Test
	public void startLoadsTheEventsAndShowsTheGrid() {
		Launcher list = startLauncher(new Intent(Intent.ACTION_MAIN));
		waitFor(() -> findText(list, "Melvovio Summit") != null);
		Launcher event = openEvent(list, "Melvovio Summit");
		List<String> texts = texts(event.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Check-in", "My profile", "Attendees", "Travel details",
				"Speakers", "Settings", "Door check-in", "Exhibitors", "Leads", "Hotel", "Registrants")));
		assertFalse(texts.contains("Inbox"));
	}

	@Test
	public void aLauncherClosedBeforeItsGridIsSetUpLeavesNoUncaughtException() throws Exception {
		// A CopyOnWriteArrayList, because the handler may be called on any thread while the test
		// thread reads the list.
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			// The first start loads the data at once, restarts and is gone before the grid's timer.
			ActivityController<Launcher> first = Robolectric.buildActivity(Launcher.class, new Intent(Intent.ACTION_MAIN)).setup();
			waitFor(first.get()::isFinishing);
			first.pause().stop().destroy();
			// The sleep gives a timer left by the destroyed launcher time to fire while the
			// collecting handler is still installed.
			Thread.sleep(2000);
			waitFor(() -> true);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// Comparing against an empty list makes a failure print every collected throwable.
		assertEquals(new ArrayList<Throwable>(), uncaught);
	}
}
