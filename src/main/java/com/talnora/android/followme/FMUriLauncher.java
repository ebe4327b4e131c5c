package com.talnora.android.followme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.mivarix.paneslayout.PanesActivity;

/**
 * Opens a link outside the panes router: another scheme goes to the system (browser, mail,
 * phone); an app link from a screen without panes opens the dashboard activity, which routes it.
 */
public class FMUriLauncher {

	/** A panes host routes an app link itself; anything else goes on to launchUri below. */
	public static void launchUri(Context ctx, Uri uri) {
		if (ctx instanceof PanesActivity && isAppUri(ctx, uri)) {
			PanesURILauncher.launchUri((Activity) ctx, uri, null);
		} else {
			launchUri(ctx, uri, null);
		}
	}

	/**
	 * secondaryId names the screen the link came from; PanesURILauncher passes its unmatched app
	 * links here, and those end here when the context is a panes host.
	 */
	public static void launchUri(Context ctx, Uri uri, String secondaryId) {
		Intent intent;
		if (isAppUri(ctx, uri)) {
			if (ctx instanceof PanesActivity) {
				Log.d("FMUriLauncher", "No screen for " + uri + " (from " + secondaryId + ")");
				return;
			}
			intent = new Intent(ctx, ScreenRendererActivity.class);
			intent.putExtra("name", "dashboard");
			intent.setData(uri);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.d("FMUriLauncher", "No activity for " + uri);
		}
	}

	private static boolean isAppUri(Context ctx, Uri uri) {
		return uri.getScheme() != null && uri.getScheme().equals(SyncEngine.urlscheme(ctx));
	}
}
