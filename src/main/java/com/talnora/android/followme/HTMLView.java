package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.gagohs2015.R;

/**
 * Screen that shows a web page (layout html_view: R.id.webview and an ImageView R.id.image for
 * subclasses). Links go through shouldOverrideUrlLoading.
 */
public class HTMLView extends TimedDualPaneActivity {

	protected WebView webView;
	protected ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_view);
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return HTMLView.this.shouldOverrideUrlLoading(view, url);
			}
		});
	}

	/**
	 * Links in the app's scheme are launched; any other page loads in the view.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith(SyncEngine.urlscheme(this))) {
			FMUriLauncher.launchUri(this, Uri.parse(url), getSecondaryId());
			return true;
		}
		return false;
	}
}
