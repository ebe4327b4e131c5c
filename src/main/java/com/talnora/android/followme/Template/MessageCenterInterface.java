/*
 * Bridges a WebView-hosted message center page and native code in both directions. Java calls such
 * as setup, setFriend or setAlertsCount build a JavaScript statement that calls a method of the
 * page's MessageCenter object. Strings go through escapeParameter, while booleans and integers go
 * in as literal text. Each statement is handed to executeUiJavascript together with the activity.
 * In the other direction, a private object registered as Android lets page script report user
 * status and load completion to the supplied JavascriptCallbacks, and fetch theme data from
 * SyncEngine.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.talnora.android.followme.SyncEngine;

public class MessageCenterInterface extends TemplateInterface {
	
	public interface JavascriptCallbacks {
		public abstract void onGetUserStatus(String status);
		public abstract void onMessageCenterLoaded();
	}
	
	private Activity activity;
	
	JavascriptCallbacks callbacks;
	
	public MessageCenterInterface(Activity activity, WebView webview, JavascriptCallbacks callbacks) {
		super(webview);
		
		this.activity = activity;
		this.callbacks = callbacks;
		
		// The interface is registered inside runOnUiThread because WebView methods are meant to be
		// called on the UI thread. As a result, the constructor may return before the Android
		// object is registered.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MessageCenterInterface.this.webview.addJavascriptInterface(new MessageCenterJavascriptInterface(), "Android");
			}
		});
	}
	
	public void setup(String title, boolean friendsEnabled, boolean alertsEnabled, boolean messagesEnabled, 
			String setupProfileUrl, String changeStatusUrl, String addFriendCallback, String refreshFriendsCallback,
			String markAlertsReadCallback, String markMessagesReadCallback) 
	{		
		// Argument order must match the page's MessageCenter.setup: title, three feature flags,
		// two URLs, then four callback strings. Example: a title with true, false, true yields the
		// escaped title followed by true,false,true.
		executeUiJavascript(activity, "MessageCenter.setup(" + escapeParameter(title) + "," + Boolean.toString(friendsEnabled) + 
				"," + Boolean.toString(alertsEnabled) + "," + Boolean.toString(messagesEnabled) + "," + escapeParameter(setupProfileUrl) + 
				"," + escapeParameter(changeStatusUrl) + "," + escapeParameter(addFriendCallback) + "," + escapeParameter(refreshFriendsCallback) + 
				"," + escapeParameter(markAlertsReadCallback) + "," + escapeParameter(markMessagesReadCallback) + ");");
	}
	
	public void setProfileInformation(boolean isSetup, String name, String imageSrc, String status) {
		executeUiJavascript(activity, "MessageCenter.setProfileInformation(" + Boolean.toString(isSetup) + "," + escapeParameter(name) 
				+ "," + escapeParameter(imageSrc) + ", " + escapeParameter(status) + ");");
	}
	
	public void setFriendsAvailable(boolean friendsAvailable) {
		executeUiJavascript(activity, "MessageCenter.setFriendsAvailable(" + Boolean.toString(friendsAvailable) + ");");
	}
	
	public void setMessageAvailable(boolean messagesAvilable) {
		executeUiJavascript(activity, "MessageCenter.setMessagesAvailable(" + Boolean.toString(messagesAvilable) + ");");
	}
	
	public void setAlertsAvailable(boolean alertsAvailable) {
		executeUiJavascript(activity, "MessageCenter.setAlertsAvailable(" + Boolean.toString(alertsAvailable) + ");");
	}
	
	public void getUserStatus() {
		// This is the one round trip. The page evaluates MessageCenter.getUserStatus() and passes
		// the result to Android.onGetUserStatus, which arrives later at callbacks.onGetUserStatus
		// rather than as a return value here.
		executeUiJavascript(activity, "Android.onGetUserStatus(MessageCenter.getUserStatus());");
	}
	
	public void selectFriends() {
		executeUiJavascript(activity, "MessageCenter.selectFriends();");
	}
	
	public void selectMessages() {
		executeUiJavascript(activity, "MessageCenter.selectMessages();");
	}
	
	public void selectAlerts() {
		executeUiJavascript(activity, "MessageCenter.selectAlerts();");
	}
	
	public void setFriendsCount(int count) {
		executeUiJavascript(activity, "MessageCenter.setFriendsCount(" + Integer.toString(count) +  ");");
	}
	
	public void setMessagesCount(int count) {
		executeUiJavascript(activity, "MessageCenter.setMessagesCount(" + Integer.toString(count) + ");");
	}
	
	public void setAlertsCount(int count) {
		executeUiJavascript(activity, "MessageCenter.setAlertsCount(" + Integer.toString(count) + ");");
	}
	
	public void clearFriends() {
		executeUiJavascript(activity, "MessageCenter.clearFriends();");
	}
	
	public void setFriend(String key, String firstName, String lastName, String status, String imageSrc, String callbackUrl) {
		// The key identifies the friend entry, and removeFriend passes the same key to take that
		// entry out again.
		executeUiJavascript(activity, "MessageCenter.setFriend(" + escapeParameter(key) + "," + escapeParameter(firstName) + "," 
				+ escapeParameter(lastName) + "," + escapeParameter(status) + "," + escapeParameter(imageSrc) + "," 
				+ escapeParameter(callbackUrl) + ");");
	}
	
	public void setFriendRequest(String key, String firstName, String lastName, String imageSrc, String positiveCallbackUrl,
			String negativeCallbackUrl, String viewCallbackUrl) 
	{
		executeUiJavascript(activity, "MessageCenter.setFriendRequest(" + escapeParameter(key) + "," + escapeParameter(firstName) + "," +
				escapeParameter(lastName) + "," + escapeParameter(imageSrc) + "," + 
				escapeParameter(positiveCallbackUrl) + "," + escapeParameter(negativeCallbackUrl) + "," + escapeParameter(viewCallbackUrl) + ");");
	}
	
	public void removeFriend(String key) {
		executeUiJavascript(activity, "MessageCenter.removeFriend(" + escapeParameter(key) + ");");
	}
	
	public void removeFriendRequest(String key) {
		executeUiJavascript(activity, "MessageCenter.removeFriendRequest(" + escapeParameter(key) + ");");
	}
	
	public void clearAlerts() {
		executeUiJavascript(activity, "MessageCenter.clearAlerts();");
	}
	
	public void setAlert(String id, String title, String subtitle, boolean read, String viewUrl) {
		// id, title, subtitle and viewUrl are escaped strings, while read goes in as a bare true
		// or false literal.
		executeUiJavascript(activity, "MessageCenter.setAlert(" + escapeParameter(id) + "," + escapeParameter(title) + "," + 
				escapeParameter(subtitle) + "," + Boolean.toString(read) + "," + escapeParameter(viewUrl) + ");");
	}
	
	public void clearMessages() {
		executeUiJavascript(activity, "MessageCenter.clearMessages();");
	}
	
	public void setMessage(String id, String title, String subtitle, boolean read, String viewUrl) {
		executeUiJavascript(activity, "MessageCenter.setMessage(" + escapeParameter(id) + "," + escapeParameter(title) + "," 
				+ escapeParameter(subtitle) + "," + Boolean.toString(read) + "," + escapeParameter(viewUrl) + ");");
	}
	
	/**
	 * Page script calls these methods on a WebView background thread, not the UI thread, so the
	 * callbacks also run there. Each callback method does nothing when no callbacks object was
	 * given.
	 */
	private class MessageCenterJavascriptInterface
	{	
		@JavascriptInterface
		public void onGetUserStatus(String userStatus) {
			if(callbacks != null) {
				callbacks.onGetUserStatus(userStatus);
			}
		}
		
		@JavascriptInterface
		public void onLoaded() {
			if(callbacks != null) {
				callbacks.onMessageCenterLoaded();
			}
		}
		
		@JavascriptInterface
		public String getThemeResourceData(String resource) {
			return SyncEngine.getThemeVariableContents(activity, resource);
		}
	}
	
}
