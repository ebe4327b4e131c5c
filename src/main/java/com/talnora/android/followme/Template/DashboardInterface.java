/*
 * Turns Java calls into calls on the page's Dashboard script object. Each public method builds the
 * argument list and passes it to call(): booleans and ints go in as bare literals, and strings go
 * through escapeParameter. call() wraps the list as Dashboard.fn(args); and hands it, together
 * with the activity, to executeUiJavascript.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Calls into the dashboard page's Dashboard script object. Every call is queued until the template
 * has loaded and then runs on the UI thread, so it may be made from worker threads.
 */
public class DashboardInterface extends TemplateInterface {
	private Activity activity;

	public DashboardInterface(Activity activity, WebView webview) {
		super(webview);
		this.activity = activity;
	}

	private void call(String function, String args) {
		// For example, setBadgeCount("alerts", 3) produces Dashboard.setBadgeCount(, then the
		// escaped "alerts", then ,3);
		executeUiJavascript(activity, "Dashboard." + function + "(" + args + ");");
	}

	public void showAds(boolean show) {
		// Boolean.toString gives true or false, which are valid script literals without quotes.
		call("showAds", Boolean.toString(show));
	}

	public void changeAd(String imageSrc, String linkUrl) {
		call("changeAd", escapeParameter(imageSrc) + "," + escapeParameter(linkUrl));
	}

	public void showSyncBanner(boolean show, String message, String callbackUrl) {
		// The order of the arguments must match the parameter order of the script function; the
		// message and the URL are escaped separately.
		call("showSyncBanner", Boolean.toString(show) + "," + escapeParameter(message) + "," + escapeParameter(callbackUrl));
	}

	public void showAlertsNotifications(boolean show) {
		call("showAlertsNotifications", Boolean.toString(show));
	}

	public void setBadgeCount(String which, int count) {
		// The count is written as a plain decimal, so -1 becomes -1 in the script.
		call("setBadgeCount", escapeParameter(which) + "," + Integer.toString(count));
	}

	public void setCurrentAlert(String url, String title, String info, int unreadCount) {
		call("setCurrentAlert", escapeParameter(url) + "," + escapeParameter(title) + "," + escapeParameter(info) + "," + Integer.toString(unreadCount));
	}

	public void showMessageNotifications(boolean show) {
		call("showMessageNotifications", Boolean.toString(show));
	}

	public void setMessageCount(String url, int count) {
		call("setMessageCount", escapeParameter(url) + "," + Integer.toString(count));
	}

	public void showScheduleNotifications(boolean show) {
		call("showScheduleNotifications", Boolean.toString(show));
	}

	public void setUpcomingSchedule(String url, String title, String info) {
		call("setUpcomingSchedule", escapeParameter(url) + "," + escapeParameter(title) + "," + escapeParameter(info));
	}

	public void showFriendRequests(boolean show) {
		call("showFriendRequests", Boolean.toString(show));
	}

	public void setFriendRequestCount(String url, int count) {
		call("setFriendRequestCount", escapeParameter(url) + "," + Integer.toString(count));
	}
}
