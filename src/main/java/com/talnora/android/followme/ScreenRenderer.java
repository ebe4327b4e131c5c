package com.talnora.android.followme;

import android.content.Context;

/**
 * Type of the screen renderer activities (ScreenRendererActivity); FMApplication asks for
 * foreground beacon scanning while one of them is in front.
 */
public interface ScreenRenderer {

	/** The dashboard reloads on its next resume. */
	static void queueDashboardRefresh(Context ctx) {
		ScreenRendererFragment.queueDashboardRefresh(ctx);
	}
}
