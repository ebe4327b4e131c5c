package com.talnora.android.followme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import standin.ShowServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private ShowServer server;

	@Before
	public void startServer() throws Exception {
		server = ShowServer.start(new File("stubs/server/show"), 8089);
		ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(50);
		}
	}

	static String html(View root) {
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

	static WebView webViewWith(View root, String text) {
		if (root instanceof WebView && html(root).contains(text)) return (WebView) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				WebView w = webViewWith(((ViewGroup) root).getChildAt(i), text);
				if (w != null) return w;
			}
		}
		return null;
	}

	@Test
	public void firstStartOpensShowListThenSyncsShowToDashboard() throws Exception {
		ActivityController<LaunchScreen> launch = Robolectric.buildActivity(LaunchScreen.class).setup();
		Intent next = shadowOf(launch.get()).getNextStartedActivity();
		assertEquals(ShellFragmentActivity.class.getName(), next.getComponent().getClassName());
		final ShellFragmentActivity shell = Robolectric.buildActivity(ShellFragmentActivity.class, next).setup().get();
		final View root = shell.getWindow().getDecorView();
		idleUntil(() -> webViewWith(root, "openshow://gagohs2015") != null, 20000);
		WebView list = webViewWith(root, "openshow://gagohs2015");
		shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, "openshow://gagohs2015");
		idleUntil(() -> shell.getActiveFragment() instanceof ShowDetailFragment, 5000);
		shell.findViewById(com.talnora.android.followme.gagohs2015.R.id.open_button).performClick();
		next = shadowOf(shell).getNextStartedActivity();
		assertEquals(LaunchScreen.class.getName(), next.getComponent().getClassName());
		assertEquals("gagohs2015", SyncEngine.abbreviation(shell));
		final LaunchScreen sync = Robolectric.buildActivity(LaunchScreen.class, next).setup().get();
		idleUntil(() -> shadowOf(sync).peekNextStartedActivity() != null, 60000);
		next = shadowOf(sync).getNextStartedActivity();
		assertEquals(ScreenRendererActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("dashboard", next.getStringExtra("name"));
		final ScreenRendererActivity dash = Robolectric.buildActivity(ScreenRendererActivity.class, next).setup().get();
		idleUntil(() -> html(dash.getWindow().getDecorView()).contains("://events"), 20000);
		String dashboard = html(dash.getWindow().getDecorView());
		assertTrue(dashboard.contains("gagohs2015://mySchedule"));
		assertTrue(dashboard.contains("gagohs2015://exhibitors"));
	}
}
