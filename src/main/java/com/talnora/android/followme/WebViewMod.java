package com.talnora.android.followme;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView class the template layouts (R.id.webview) declare.
 */
public class WebViewMod extends WebView {

	public WebViewMod(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
