package com.talnora.android.followme.Template;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Calls into a detail page's Template script object. The WebView is not touched here, since
 * callers build this off the UI thread.
 */
public class DetailInterface extends TemplateInterface {
	private Activity activity;

	public DetailInterface(Activity activity, WebView webview) {
		super(webview);
		this.activity = activity;
	}

	public void addHandoutNotesAdornment(String itemId) {
		executeUiJavascript(activity, "Template.addHandoutNotesAdornment(" + escapeParameter(itemId) + ");");
	}
}
