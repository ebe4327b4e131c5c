package com.talnora.android.followme;

import android.content.Context;

/**
 * Show settings reachable without a settings screen.
 */
public class Settings {

	public static void deactivateShow(Context ctx) {
		Utils.deactivateShow(ctx);
	}
}
