/*
 * Shows the back camera's preview on a SurfaceView and decodes each preview frame for a barcode.
 * startCamera opens the camera and adds the surface. The preview starts only once both the camera
 * and a created surface exist, so startPreview is called from startCamera and again from
 * surfaceCreated, and whichever comes last starts it. onPreviewFrame rotates the luminance to
 * match the screen and decodes it; on a hit it clears scanning and the frame callback, then hands
 * the result to the main thread. stopCamera, also run on detach, releases the camera, while the
 * surface is kept and reused.
 */
package com.melvovio.app.views.zxing;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview that reads barcodes. Each preview frame is decoded with zxing; the first code
 * found goes to the ResultHandler on the main thread, and scanning pauses until startCamera()
 * is called again. A tap on the view focuses the camera.
 */
public class ZXingScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {
	private Camera camera;
	/**
	 * Degrees the preview is turned on screen. It is set when the camera opens, and onPreviewFrame
	 * uses it to turn frames the same way.
	 */
	private int displayOrientation = 0;
	private SurfaceView surface;
	/**
	 * surfaceReady follows the SurfaceHolder callbacks. previewing is true only between a
	 * successful start and the next stop, so startPreview never starts a running preview again.
	 */
	private boolean surfaceReady;
	private boolean previewing;
	/** Frames are decoded only while true: off after a result and after stopCamera. */
	private boolean scanning = true;
	private boolean autoFocus = true;
	private boolean flash;
	private ResultHandler resultHandler;
	/**
	 * One reader serves all frames; decode resets it after each attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public interface ResultHandler {
		public void handleResult(Result rawResult);
	}

	public ZXingScannerView(Context context) {
		super(context);
		init();
	}

	public ZXingScannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				focus();
			}
		});
	}

	public void setResultHandler(ResultHandler resultHandler) {
		this.resultHandler = resultHandler;
	}

	public void setAutoFocus(boolean autoFocus) {
		this.autoFocus = autoFocus;
		if (camera != null)
			applyParameters();
	}

	/**
	 * Opens the back camera (if not open yet) and starts the preview and the scanning. Without a
	 * camera, or without the permission, nothing is shown.
	 */
	public void startCamera() {
		// Re-arms decoding even while the camera is still open, as after a result. startPreview
		// then registers the frame callback again.
		scanning = true;
		if (camera == null) {
			camera = openCamera();
			if (camera == null)
				return;
			// A freshly opened camera has no preview running.
			previewing = false;
		}
		if (surface == null) {
			surface = new SurfaceView(getContext());
			surface.getHolder().addCallback(this);
			// Index 0 puts the preview beneath any views already in this layout.
			addView(surface, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		// If the surface is not created yet, this only registers the frame callback, and
		// surfaceCreated starts the preview later.
		startPreview();
	}

	/**
	 * Stops the preview and frees the camera for other apps.
	 */
	public void stopCamera() {
		scanning = false;
		if (camera == null)
			return;
		try {
			// The callback is removed before the preview stops and the camera is released, so
			// onPreviewFrame is not fed during the teardown.
			camera.setPreviewCallback(null);
			camera.stopPreview();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		camera.release();
		camera = null;
		previewing = false;
	}

	/**
	 * Whether the torch is on. Without a camera, what was last asked for.
	 */
	public boolean getFlash() {
		if (camera == null)
			return flash;
		try {
			return Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
		} catch (RuntimeException e) {
			// A camera error reads as off.
			return false;
		}
	}

	/**
	 * Turns the torch on or off, when the camera has one.
	 */
	public void setFlash(boolean flash) {
		// Stored even without a camera; applyParameters applies it when the preview next starts.
		this.flash = flash;
		if (camera != null)
			applyParameters();
	}

	/**
	 * Decodes one NV21 frame of the camera's preview size. Public so that a frame can be handed in
	 * directly.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (!scanning || resultHandler == null || data == null)
			return;
		// A frame handed in without a camera is measured by the open one's preview size.
		Camera cam = camera != null ? camera : this.camera;
		if (cam == null)
			return;

		int width;
		int height;
		try {
			Camera.Size size = cam.getParameters().getPreviewSize();
			width = size.width;
			height = size.height;
		} catch (RuntimeException e) {
			return;
		}
		// The Y plane alone takes width·height bytes, so a shorter buffer cannot hold a full
		// frame. Example: an NV21 frame of 640×480 is 460800 bytes, and the first 307200 of them
		// are luminance.
		if (width <= 0 || height <= 0 || data.length < width * height)
			return;

		// The camera delivers landscape frames; turn them like the preview on the screen, so a
		// barcode held level to the screen reads as one
		if (displayOrientation == 90 || displayOrientation == 270) {
			data = rotateLuminance(data, width, height, displayOrientation);
			// The turned frame is height wide and width tall, so 640×480 becomes 480×640.
			int tmp = width;
			width = height;
			height = tmp;
		}

		final Result result = decode(data, width, height);
		if (result == null)
			return;

		// Cleared before delivery, so frames that arrive before startCamera re-arms decoding are
		// skipped.
		scanning = false;
		try {
			cam.setPreviewCallback(null);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		// Delivered directly when already on the main thread, else posted to it, so the handler
		// always runs where it may touch views.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver(result);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					deliver(result);
				}
			});
		}
	}

	private void deliver(Result result) {
		if (resultHandler != null)
			resultHandler.handleResult(result);
	}

	private Result decode(byte[] data, int width, int height) {
		try {
			// Only the first width·height bytes, the luminance, are read. A frame without a code,
			// or sizes that do not fit the buffer, give null.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// no code in this frame
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		} finally {
			// Runs after every attempt, hit or miss, so the next frame starts with a reset reader.
			reader.reset();
		}
	}

	/**
	 * The luminance (Y) plane turned by 90 or 270 degrees clockwise; the colour planes are not
	 * needed for decoding.
	 */
	private static byte[] rotateLuminance(byte[] data, int width, int height, int degrees) {
		// Example at 90 degrees with a 4×2 frame: the source pixel at x=3, y=0 goes to index 3·2 +
		// 1 = 7, the last pixel of the 2-wide, 4-tall result.
		byte[] rotated = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (degrees == 90)
					rotated[x * height + (height - 1 - y)] = data[y * width + x];
				else
					rotated[(width - 1 - x) * height + y] = data[y * width + x];
			}
		}
		return rotated;
	}

	private Camera openCamera() {
		try {
			int count = Camera.getNumberOfCameras();
			for (int id = 0; id < count; id++) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(id, info);
				// The first back-facing camera found is used, and the orientation comes from its
				// info.
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					Camera c = Camera.open(id);
					displayOrientation = getDisplayOrientation(info);
					return c;
				}
			}
			// With no back camera, Camera.open() picks the default one, and frames are decoded
			// without turning.
			displayOrientation = 0;
			return Camera.open();
		} catch (RuntimeException e) {
			// No camera, in use by another app, or no permission
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The turn that shows the back camera's image upright on the screen as it is held now.
	 */
	private int getDisplayOrientation(Camera.CameraInfo info) {
		int degrees = 0;
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			switch (wm.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				break;
			}
		}
		// Sensor orientation minus screen rotation, kept non-negative. Example: a sensor at 90
		// gives 90 with the device at rotation 0, and (90 − 270 + 360) % 360 = 180 at
		// ROTATION_270.
		return (info.orientation - degrees + 360) % 360;
	}

	private void startPreview() {
		if (camera == null)
			return;
		try {
			// Set on every call, so a callback removed after a result comes back even while the
			// preview keeps running.
			camera.setPreviewCallback(this);
			if (!previewing && surfaceReady) {
				camera.setPreviewDisplay(surface.getHolder());
				// Orientation and parameters are set before the preview starts. focus() needs
				// previewing, so it comes last.
				camera.setDisplayOrientation(displayOrientation);
				applyParameters();
				camera.startPreview();
				previewing = true;
				if (autoFocus)
					focus();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Focus mode and torch. Continuous focus when asked for and offered, else focus on a tap.
	 */
	private void applyParameters() {
		try {
			Camera.Parameters p = camera.getParameters();
			List<String> focusModes = p.getSupportedFocusModes();
			if (focusModes != null) {
				// Continuous focus is used only when autoFocus is on. Otherwise, or when the
				// camera does not offer it, plain auto focus is used, which focuses only through
				// focus() calls, at the start and on a tap.
				if (autoFocus && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			List<String> flashModes = p.getSupportedFlashModes();
			// The torch is only touched when the camera offers it; otherwise the flash mode is
			// left as it is.
			if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
				p.setFlashMode(flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(p);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	private void focus() {
		if (camera == null || !previewing)
			return;
		try {
			// The outcome is ignored, and another tap tries again.
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
				}
			});
		} catch (RuntimeException e) {
			// focus is not possible now (e.g. a fixed-focus camera)
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Before the camera exists there is nothing to restart; startCamera will start the
		// preview.
		if (camera == null || holder.getSurface() == null)
			return;
		// Restart the preview on the changed surface
		try {
			camera.stopPreview();
		} catch (RuntimeException e) {
			// it was not running
		}
		// Marked stopped, so startPreview, which skips a running preview, starts it again on the
		// changed surface.
		previewing = false;
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		if (camera != null) {
			try {
				camera.stopPreview();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		// The camera stays open, and the next surfaceCreated starts the preview on it again.
		previewing = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Runs before the view leaves the window, so the camera is released whenever the screen
		// goes away.
		stopCamera();
		super.onDetachedFromWindow();
	}
}
