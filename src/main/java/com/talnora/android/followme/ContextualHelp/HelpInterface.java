package com.talnora.android.followme.ContextualHelp;

import android.app.Activity;
import android.webkit.WebView;

import com.talnora.android.followme.Template.TemplateInterface;

/**
 * Calls into a contextual help page. jsLoadedCheck makes the page report through
 * Android.onLoadCheck whether its Template script object exists.
 */
public class HelpInterface extends TemplateInterface {
	private Activity activity;

	public HelpInterface(Activity activity, WebView webview) {
		super(webview);
		this.activity = activity;
	}

	public void jsLoadedCheck() {
		executeUiJavascript(activity, "Android.onLoadCheck(typeof Template !== 'undefined');");
	}

	public void setCloseCallback(String url) {
		executeUiJavascript(activity, "Template.setCloseCallback(" + escapeParameter(url) + ");");
	}
}
