/*
 * Builds a WebView in code and loads the url argument into it.
 */
package com.melvovio.app.modules.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvovio.app.BaseFragment;

/**
 * Shows the page of the argument "url".
 */
public class WebFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView web = new WebView(getActivity());
		// With a WebViewClient set, links tapped in the page load inside this view instead of
		// being handed to a browser app.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(getArguments().getString("url"));
		v = web;
		return v;
	}
}
