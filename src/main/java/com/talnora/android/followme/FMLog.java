package com.talnora.android.followme;

import android.util.Log;

/**
 * Debug log of the app's own messages.
 */
public class FMLog {
	private static final String TAG = "FMLog";

	public static void out(String message) {
		Log.d(TAG, message);
	}
}
