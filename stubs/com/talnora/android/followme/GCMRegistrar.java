/*
 * Stand-in for Google's push registration (GCMRegistrar of the GCM client library), which can't be
 * had. It registers nothing: the device never has a registration id and is never registered.
 */
package com.talnora.android.followme;

import android.content.Context;

public final class GCMRegistrar {

	/** "" while not registered, as the library answers. */
	public static String getRegistrationId(Context ctx) {
		return "";
	}

	public static boolean isRegistered(Context ctx) {
		return false;
	}

	public static void register(Context ctx) {
	}

	public static void onDestroy(Context ctx) {
	}
}
