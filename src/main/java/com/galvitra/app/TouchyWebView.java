/*
 * WebView that, on every touch event, asks its ancestors not to intercept the gesture, so an
 * enclosing scrolling container leaves the whole gesture to the page.
 */
package com.galvitra.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchyWebView extends WebView {
	
	public TouchyWebView(Context context) {
		super(context);
	}
	
	public TouchyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TouchyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// empêche le parent d'intercepter les gestes destinés à la webview
		requestDisallowInterceptTouchEvent(true);
		// The event is still handled by the standard WebView logic. The request is renewed on each
		// event because a parent clears it when a new gesture starts.
		return super.onTouchEvent(ev);
	}
}
