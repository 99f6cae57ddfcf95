/*
 * Encodes the contents with MultiFormatWriter into a bit matrix of the requested format and size,
 * then copies it row by row into an ARGB bitmap. zxing's errors always reach the caller as a
 * WriterException.
 */
package com.melvovio.app.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a code as a black on white bitmap with zxing.
 */
public class BarcodeEncoder {

	/**
	 * Returns null for empty contents. Text outside plain ASCII is encoded as UTF-8.
	 */
	public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
		if (contents == null || contents.length() == 0)
			return null;

		Map<EncodeHintType, Object> hints = null;
		for (int i = 0; i < contents.length(); i++) {
			// One character above 0x7F is enough to set the UTF-8 hint. Pure ASCII passes no
			// hints, so zxing uses its default character set.
			if (contents.charAt(i) > 0x7F) {
				hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
				hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
				break;
			}
		}

		BitMatrix matrix;
		try {
			matrix = new MultiFormatWriter().encode(contents, format, width, height, hints);
		} catch (IllegalArgumentException e) {
			// zxing reports contents the format cannot hold this way
			throw new WriterException(e.getMessage());
		}

		// The matrix can differ from the requested width and height, so its own size gives the
		// bitmap's size.
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			// Pixels are row-major, so row y starts at y * w. For example, x 3 and y 2 in a
			// 10-wide matrix is index 23.
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}
}
