/*
 * Shows web images in ImageViews through three tiers: an LruCache of bitmaps shared by all
 * instances, files in the app's cache dir, then an HTTP download. The work runs on a shared pool
 * of four threads, and results go back to the main thread through a Handler or
 * Activity.runOnUiThread. A shared weak map from each view to the url it last asked for lets a
 * reused view skip or drop stale loads. Downloads land in a temporary file that is renamed into
 * place only when complete.
 */
package com.melvovio.app.utils.images;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.melvovio.app.utils.Converter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from the web on background threads. Each image is kept as a file in the app's
 * cache dir (named by the md5 of its url) and decoded bitmaps stay in a memory cache shared by all
 * loaders. Bitmaps are set on the UI thread.
 */
public class FastImageLoader {
	/** Decoded images are scaled down to at most this many pixels a side. */
	private static final int MAX_SIZE = 1024;

	/**
	 * Created on the first construction, under the class lock, so all loaders share one cache.
	 */
	private static LruCache<String, Bitmap> memoryCache;
	/**
	 * Shared by all loaders, so at most four loads run at once and the rest queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(4);
	/** The url each view waits for; a recycled view that asks for another url drops the old one. */
	private static final Map<ImageView, String> waiting = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	private File cacheDir;
	/**
	 * Bound to the main looper, so posted work runs on the UI thread whatever thread built the
	 * loader.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface LoadBitmapListener {
		public void bitmapLoaded(Bitmap bitmap);
	}

	public FastImageLoader(Context context) {
		cacheDir = context.getApplicationContext().getCacheDir();
		synchronized (FastImageLoader.class) {
			if (memoryCache == null) {
				// An eighth of the heap in KB: with a 256 MB maxMemory that is 262144 / 8 = 32768
				// KB.
				int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
				memoryCache = new LruCache<String, Bitmap>(kb) {
					@Override
					protected int sizeOf(String key, Bitmap bitmap) {
						// Size in KB plus one, so even a tiny bitmap counts; e.g. 1024x1024 at 4
						// bytes a pixel is 4096 + 1 = 4097.
						return bitmap.getByteCount() / 1024 + 1;
					}
				};
			}
		}
	}

	/**
	 * Shows the image of the url in the view: at once when it is in memory, else once loaded.
	 * An empty url leaves the view as it is.
	 */
	public void DisplayImage(final String url, final ImageView imageView) {
		if (url == null || url.length() == 0 || imageView == null)
			return;
		Bitmap cached = memoryCache.get(url);
		// Recorded even on a memory hit, so a load still running for an earlier url of this view
		// sees a different url and does not overwrite the image.
		waiting.put(imageView, url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Checked on the pool thread, so a view that has since asked for another url skips
				// the download.
				if (!url.equals(waiting.get(imageView)))
					return;
				final Bitmap bitmap = load(url);
				if (bitmap == null)
					return;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again on the main thread, as the view may have been rebound
						// while loading; removing the entry ends its wait.
						if (url.equals(waiting.get(imageView))) {
							waiting.remove(imageView);
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * Loads the image of the url and hands it to the listener on the activity's UI thread. An
	 * image that cannot be had is not reported.
	 */
	public void getBitmap(final String url, final LoadBitmapListener listener, final Activity act) {
		if (url == null || url.length() == 0 || listener == null)
			return;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				// The caches are still filled when the activity is gone; only the callback is
				// dropped.
				if (bitmap == null || act == null || act.isFinishing())
					return;
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.bitmapLoaded(bitmap);
					}
				});
			}
		});
	}

	/**
	 * Puts the image in the file cache, if it is not there yet. Blocks: call it off the UI thread.
	 */
	public void downloadIfNotExists(String url) {
		if (url == null || url.length() == 0)
			return;
		File f = getFile(url);
		// Two threads may fetch the same url at once; their temporary files differ by thread id,
		// and the later rename wins.
		if (!f.exists())
			download(url, f);
	}

	/** From memory, else from the file cache, else from the web. Null when it cannot be had. */
	private Bitmap load(String url) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null)
			return bitmap;
		File f = getFile(url);
		// An existing file skips the network; a failed download gives null.
		if (!f.exists() && !download(url, f))
			return null;
		bitmap = decode(f);
		if (bitmap == null) {
			// A broken file is fetched again next time
			f.delete();
			return null;
		}
		memoryCache.put(url, bitmap);
		return bitmap;
	}

	private File getFile(String url) {
		return new File(cacheDir, Converter.md5(url));
	}

	/**
	 * Writes the body of the url to the file, through a temporary file so a broken download
	 * leaves no file behind.
	 */
	private boolean download(String url, File f) {
		// The thread id in the name keeps two threads loading the same url from writing to one
		// temporary file.
		File tmp = new File(f.getPath() + ".tmp" + Thread.currentThread().getId());
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			// Any status other than 200 gives false before anything is written.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			in = conn.getInputStream();
			out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Closed before the rename so every byte is on disk; setting out to null keeps finally
			// from closing it twice.
			out.close();
			out = null;
			// A failed rename returns false, and finally then deletes the temporary file.
			return tmp.renameTo(f);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (RuntimeException e) {
			// e.g. a malformed url
			e.printStackTrace();
			return false;
		} finally {
			close(in);
			close(out);
			if (conn != null)
				conn.disconnect();
			// Runs on every path; after a successful rename the temporary file no longer exists.
			if (tmp.exists())
				tmp.delete();
		}
	}

	/** Decodes the file, scaled down by powers of two to at most MAX_SIZE a side. */
	private Bitmap decode(File f) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// Reads only the header; for a file that is not an image the sizes are -1, the loop is
		// skipped and the decode below gives null.
		BitmapFactory.decodeFile(f.getPath(), bounds);
		int scale = 1;
		// E.g. 3000x2000: at scale 2 it is 1500x1000, still over 1024, so scale becomes 4 and the
		// bitmap is decoded at 750x500.
		while (bounds.outWidth / scale > MAX_SIZE || bounds.outHeight / scale > MAX_SIZE) {
			scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(f.getPath(), options);
	}

	private static void close(java.io.Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			// nothing left to do
		}
	}
}
