/*
 * Stand-in for the Rollbar error-reporting client (com.rollbar.android.Rollbar), which no
 * registry serves. It reports nothing to any service: it writes what it is given to the log.
 */
package com.rollbar.android;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class Rollbar {
	private static final String TAG = "Rollbar";
	private static boolean includeLogcat;

	public static void init(Context context, String accessToken, String environment) {
		Log.i(TAG, "init " + context.getPackageName() + " environment=" + environment);
	}

	public static void setIncludeLogcat(boolean include) {
		includeLogcat = include;
	}

	public static void setPersonData(String id, String username, String email) {
		Log.i(TAG, "person id=" + id + " username=" + username + " email=" + email);
	}

	public static void setCustomData(JSONObject data) {
		Log.i(TAG, "custom data " + data);
	}

	public static void reportException(Throwable throwable) {
		Log.e(TAG, "exception" + (includeLogcat ? " (with logcat)" : ""), throwable);
	}
}
