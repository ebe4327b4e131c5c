/*
 * Shows a web page given by the "url" argument, inside a fragment whose title comes from the
 * "title" argument and later from the loaded page. JavaScript, file access and a JavaScript bridge
 * named "Android" are turned on. A cancelable progress dialog covers each page load and closes on
 * finish or error. The custom client routes link taps: the app's own scheme goes to the pane
 * launcher, links on the current host load in place, and all others go to an external app.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.gagohs2015.R;

public class SimpleWebView extends TimedFragment {
	protected WebView webView;
	/**
	 * Set on finish and also on error, so it marks the end of a load attempt rather than success.
	 */
	protected boolean fullyLoaded = false;
	/**
	 * Applied as the vertical offset each time a page finishes loading.
	 */
	protected int scrollPosition;
	protected ProgressDialog progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		parentView = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview);
		webView = (WebView)parentView.findViewById(R.id.webview);
		webView.setBackgroundColor(0);
		webView.addJavascriptInterface(new
				FMTemplateFragment.GenericJavascriptInterface(activity), "Android");
		webView.setWebViewClient(new HTMLViewWebViewClient());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		// enable javascript and file access
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		Utils.enableWebviewDebugging(activity, webView);
		
		return parentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (SyncEngine.isFeatureEnabled(activity, "scaleScreenTextSize", true)) {
			Configuration c = getResources().getConfiguration();
			float scale = c.fontScale;
			
			if (scale > 1.0) {
				// The fontScale multiplies the current zoom, so a scale of 1.3 on a zoom of 100
				// gives 130. Scales of 1.0 or less leave the zoom unchanged.
				webView.getSettings().setTextZoom(Math.round(webView.getSettings().getTextZoom() * scale));
			}
		}
		
		Bundle extras = getArguments();
		if (extras != null) {
			if (extras.containsKey("title")) {
				defaultBar.setTitle(extras.getString("title"));
			}
			if (extras.containsKey("url")) {
				webView.loadUrl(extras.getString("url"));
			}
		}
	}

	private void showProgressDialog() {
		// The guard keeps repeated onPageStarted calls, such as during redirects, from stacking
		// dialogs.
		if (progressDialog == null || !(progressDialog.isShowing())) {		    
			progressDialog = ProgressDialog.show(activity,
					ShellUtils.localizeString(activity, "Syncing"),
					ShellUtils.localizeString(activity, "Please Wait"), true, true,
					new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			progressDialog.setCancelable(true);
		}
	}

	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public class HTMLViewWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true for every branch means the WebView never follows a link by itself;
			// same-host links are loaded explicitly with loadUrl.
			if (url.startsWith(SyncEngine.urlscheme(view.getContext()))) {
				PanesURILauncher.launchUri(activity, Uri.parse(url), SimpleWebView.this);
			} else if (isSameHost(url, view.getUrl())) {
				view.loadUrl(url);
			} else {
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					// no installed app can open this link; the tap does nothing
				}
			}

			return true;
		}

		private boolean isSameHost(String url, String currentUrl) {
			if (currentUrl == null) {
				return false;
			}
			String host = Uri.parse(url).getHost();
			String currentHost = Uri.parse(currentUrl).getHost();
			// Hosts are compared ignoring case. Two urls without a host count as the same, while a
			// null current url always counts as different.
			return host == null ? currentHost == null : host.equalsIgnoreCase(currentHost);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showProgressDialog();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dismissProgressDialog();
			if (view.getTitle() != null && view.getTitle().length() > 0) {
				setActionBarTitle(view.getTitle());
			}
			fullyLoaded = true;
			// Scrolls back to the stored offset after the new content is in place.
			webView.scrollTo(0, scrollPosition);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			fullyLoaded = true;
			dismissProgressDialog();			
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
}
