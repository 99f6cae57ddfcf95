package com.melvovio.app;

import android.content.Intent;

import com.melvovio.app.modules.launcher.Launcher;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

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
}
