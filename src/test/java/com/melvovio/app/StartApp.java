/*
 * Drives the app once end to end under Robolectric with native graphics. It starts Launcher from a
 * MAIN intent, waits for its content and renders the decor view to a PNG, then opens the named
 * event and renders that screen too. Each render also prints the activity title and the texts that
 * texts() finds in the view tree.
 */
package com.melvovio.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.melvovio.app.modules.launcher.Launcher;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user would: the stub server, then Launcher, then the first event. Saves
 * each screen as a PNG under target/ and prints its texts. Run it with the README's start
 * command; it is no part of the test suite.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		Launcher list = startLauncher(new android.content.Intent(android.content.Intent.ACTION_MAIN));
		waitFor(() -> texts(list.getWindow().getDecorView()).size() > 1);
		show(list, "target/screen-events.png");
		Launcher event = openEvent(list, "Melvovio Summit");
		show(event, "target/screen-launcher.png");
	}

	private static void show(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView().getRootView();
		// The bitmap takes the laid-out size of the root view, and Bitmap.createBitmap throws when
		// either size is zero, so the view must be laid out before show runs.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen " + file + ": " + activity.getTitle());
		for (String text : texts(root)) {
			System.out.println("  " + text);
		}
	}
}
