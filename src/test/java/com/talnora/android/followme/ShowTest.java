package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import standin.ShowServer;

/**
 * Base of the app's tests: the stand-in show server on the address R.string.server_m_url names
 * (started once for the test run), free storage on the device, and helpers to drive the app as
 * it joins itself: open the show as the show list does, sync it through LaunchScreen, and follow
 * links through PanesURILauncher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShowTest {
	protected static final String SCHEME = "gagohs2015://";
	protected static ShowServer server;

	@Before
	public void setUpDevice() throws Exception {
		if (server == null) {
			server = ShowServer.start(new File("stubs/server/show"), 8089);
		}
		ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
	}

	protected static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(20);
		}
	}

	/** Runs the main looper (and the background work it waits for) for about the given time. */
	protected static void idleFor(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** The HTML last loaded into every WebView under root. */
	protected static String html(View root) {
		StringBuilder all = new StringBuilder();
		if (root instanceof WebView) {
			ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) root).getLastLoadDataWithBaseURL();
			if (data != null) all.append(data.data);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.append(html(((ViewGroup) root).getChildAt(i)));
		}
		return all.toString();
	}

	protected static WebView webViewWith(View root, String text) {
		if (root instanceof WebView && html(root).contains(text)) return (WebView) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				WebView w = webViewWith(((ViewGroup) root).getChildAt(i), text);
				if (w != null) return w;
			}
		}
		return null;
	}

	/** Taps a link in a page as the user would: through the WebView's client. */
	protected static void tapLink(WebView view, String url) {
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	/**
	 * Opens the show: chooses it as the show list does (global Prefs fm_abbreviation), syncs it from the stand-in through LaunchScreen and starts the
	 * dashboard activity LaunchScreen asks for.
	 */
	protected static ScreenRendererActivity openShow() throws Exception {
		Intent start = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), LaunchScreen.class);
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", 0).edit().putString("fm_abbreviation", "gagohs2015").commit();
		start.putExtra("no_delay", true);
		final LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class, start).setup().get();
		idleUntil(() -> shadowOf(launch).peekNextStartedActivity() != null, 60000);
		Intent next = shadowOf(launch).getNextStartedActivity();
		assertEquals(ScreenRendererActivity.class.getName(), next.getComponent().getClassName());
		final ScreenRendererActivity dashboard = Robolectric.buildActivity(ScreenRendererActivity.class, next).setup().get();
		idleUntil(() -> html(dashboard.getWindow().getDecorView()).contains(SCHEME + "events"), 20000);
		return dashboard;
	}

	/** Follows an app link from the active pane, as a tile or link of the app does. */
	protected static Fragment follow(ScreenRendererActivity activity, String link) throws InterruptedException {
		PanesURILauncher.launchUri(activity, Uri.parse(link), activity.getActiveFragment());
		idleFor(300);
		return activity.getActiveFragment();
	}
}
