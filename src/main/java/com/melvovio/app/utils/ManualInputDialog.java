/*
 * Shows a one-line text dialog for entering a code by hand. The typed text reaches the caller only
 * on OK, through the callback given to the constructor. The dialog is built anew on every show(),
 * so nothing from an earlier entry is kept.
 */
package com.melvovio.app.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.melvovio.app.utils.localization.Localization;

/**
 * Asks for a code by hand, for when the camera cannot read it. OK hands the typed text (trimmed,
 * not empty) to the callback; Cancel drops it.
 */
public class ManualInputDialog {
	private Context context;
	private ManualInputCallback callback;

	public interface ManualInputCallback {
		public void manualInputReceived(String text);
	}

	public ManualInputDialog(Context context, ManualInputCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void show() {
		final EditText input = new EditText(context);
		input.setSingleLine(true);
		// Suggestions are off because codes are not words and auto-correction could change them.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		FrameLayout wrapper = new FrameLayout(context);
		int pad = Converter.convertDpToPixel(20, context);
		// 20 dp at the sides and half that on top, e.g. 40 and 20 px on a 2.0 density screen.
		wrapper.setPadding(pad, pad / 2, pad, 0);
		wrapper.addView(input);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The title comes from the localization only; without a text there is no title.
		String title = Localization.getStringByName(context, "scanner_title_manual_input");
		if (title != null && title.length() > 0)
			builder.setTitle(title);
		builder.setView(wrapper);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = input.getText().toString().trim();
				// Blank input does nothing beyond closing the dialog, and a null callback is
				// tolerated.
				if (text.length() > 0 && callback != null)
					callback.manualInputReceived(text);
			}
		});
		// A null listener only dismisses the dialog.
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}
}
