/*
 * Opens a full-screen web view on the local configuration page of the controller that AppSettings
 * holds as current, with the stored user_id preference in the address.
 */
package com.galvitra.app;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the local configuration page of the current controller (chosen in DiagnosticFragment).
 */
public class WebviewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		WebView webView = (WebView) findViewById(R.id.webview);
		// A plain WebViewClient keeps links followed inside this view instead of handing them to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		String userId = PreferenceManager.getDefaultSharedPreferences(this).getString("user_id", null);
		webView.loadUrl(AppSettings.getLanConfigURL(userId, AppSettings.getCurrentControllerId()));
	}
}
