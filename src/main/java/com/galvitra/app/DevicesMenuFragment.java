package com.galvitra.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvitra.app.network.GalvitraHttpClient;

/**
 * Shows the web page given in the "URL" argument (devices, agenda, programming pages) with the
 * login session of the HTTP client. Back goes back in the page history first (MainActivity).
 */
public class DevicesMenuFragment extends BaseFragment {

	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.webview, container, false);
		webView = (WebView) view.findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				GalvitraHttpClient.getInstance().shareCookiesWithWebViews();
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getArguments().getString("URL"));
		return view;
	}

	/**
	 * False while the page is not on screen, so Back then leaves this fragment as usual.
	 */
	public boolean canGoBack() {
		return isVisible() && webView.canGoBack();
	}

	public void goBack() {
		webView.goBack();
	}
}
