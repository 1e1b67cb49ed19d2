package com.galvitra.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvitra.app.network.GalvitraHttpClient;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * Shows the web page given in the "URL" argument (devices, agenda, programming pages) with the
 * login session of the HTTP client. Back goes back in the page history first (MainActivity).
 */
public class DevicesMenuFragment extends BaseFragment {

	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gap_webview, container, false);
		webView = (WebView) view.findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Copies the HTTP client's session cookies into the WebView cookie store before
				// each page loads, so pages open with the same login session.
				List<Cookie> cookies = GalvitraHttpClient.getInstance().getCookieStore().getCookies();
				if (!cookies.isEmpty()) {
					CookieSyncManager.createInstance(MyApplication.getAppContext());
					CookieManager cookieManager = CookieManager.getInstance();
					for (Cookie c: cookies) {
						String cookieString = c.getName() + "=" + c.getValue() + "; domain=" + c.getDomain();
						cookieManager.setCookie(c.getDomain(), cookieString);
						CookieSyncManager.getInstance().sync();
					}
				}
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
