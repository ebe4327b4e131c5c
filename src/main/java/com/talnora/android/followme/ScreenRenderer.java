package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;

/**
 * Base type of the single-pane screen renderer activities; FMApplication asks for foreground
 * beacon scanning while one of them is in front.
 */
public abstract class ScreenRenderer extends Activity {

	/** The dashboard reloads on its next resume. */
	public static void queueDashboardRefresh(Context ctx) {
		ScreenRendererFragment.queueDashboardRefresh(ctx);
	}
}
