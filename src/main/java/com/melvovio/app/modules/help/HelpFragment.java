/*
 * Builds its view in code as a single padded TextView, with no layout file, and fills it with a
 * localized text looked up by name.
 */
package com.melvovio.app.modules.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.localization.Localization;

/**
 * The help of the screen named by the argument "screen", from the text "help_" + screen.
 */
public class HelpFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView text = new TextView(getActivity());
		// 16 dp converted to pixels for this device's density, used on all four sides.
		int padding = Converter.convertDpToPixel(16, getActivity());
		text.setPadding(padding, padding, padding, padding);
		text.setText(Localization.getStringByName(getActivity(), "help_" + getArguments().getString("screen")));
		v = text;
		return v;
	}
}
