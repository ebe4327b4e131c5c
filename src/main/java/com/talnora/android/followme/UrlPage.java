/*
 * Creates its WebView when the page is first shown and loads url only on that first show, so later
 * shows keep the page where the user left it. update and the Reload item reload whatever the
 * WebView currently shows, and Back steps through the WebView's own history.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Pager.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager page showing a web address. Web links stay in the page, other links (the app's own
 * scheme) go to the parent. With controlVisibility the page offers Back and Reload.
 */
public class UrlPage extends Page {
	private final String name;
	private final String url;
	private final boolean controlVisibility;
	private WebView webView;
	private boolean loaded;

	public UrlPage(ParentController pc, String name, String url, boolean controlVisibility) {
		super(pc);
		this.name = name;
		this.url = url;
		this.controlVisibility = controlVisibility;
	}

	@Override
	protected View initView(Context context) {
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				// Returning false lets the WebView load http and https links itself. Any other
				// link, such as a mailto: link, goes to the parent controller and is not loaded in
				// the page.
				if (link.startsWith("http:") || link.startsWith("https:")) return false;
				mParentController.handleUrl(link);
				return true;
			}
		});
		return webView;
	}

	@Override
	public void onShow() {
		mParentController.updateActionBar(name);
		// Makes sure the view exists before webView is used below.
		getView(getContext());
		if (!loaded && url != null) {
			loaded = true;
			webView.loadUrl(url);
		}
	}

	@Override
	public void update() {
		if (webView != null) webView.reload();
	}

	@Override
	protected List<View> populateMenuItems() {
		List<View> items = new ArrayList<View>();
		// Without controlVisibility the page adds no menu items.
		if (controlVisibility) {
			items.add(Utils.menuText(getContext(), SyncEngine.localizeString(getContext(), "Back"), new View.OnClickListener() {
				public void onClick(View v) {
					// Back does nothing when the WebView has no history.
					if (webView != null && webView.canGoBack()) webView.goBack();
				}
			}));
			items.add(Utils.menuText(getContext(), SyncEngine.localizeString(getContext(), "Reload"), new View.OnClickListener() {
				public void onClick(View v) {
					update();
				}
			}));
		}
		return items;
	}
}
