package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.FlexibleActionBar.QuickAccessModule;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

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

	/** The dashboards the test has started and not stopped, each with whether it is resumed. */
	private final Map<Activity, Boolean> dashboards = new HashMap<>();

	@Before
	public void setUpDevice() throws Exception {
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle state) {}
			public void onActivityStarted(Activity a) { if (a instanceof ScreenRendererActivity) dashboards.put(a, false); }
			public void onActivityResumed(Activity a) { dashboards.replace(a, true); }
			public void onActivityPaused(Activity a) { dashboards.replace(a, false); }
			public void onActivityStopped(Activity a) { dashboards.remove(a); }
			public void onActivitySaveInstanceState(Activity a, Bundle state) {}
			public void onActivityDestroyed(Activity a) {}
		});
		if (server == null) {
			server = ShowServer.start(new File("stubs/server/show"), 8089);
		}
		ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
		forgetShowInMemory();
	}

	/**
	 * The show, user and ads databases, install id, theme, show record, running user update and its
	 * timer, and the quick bar with the first screen's context are held in statics, and the one
	 * LocalBroadcastManager of the process keeps the receivers of earlier tests' applications and
	 * screens: each test is a device of its own, so it starts with none of them.
	 */
	@SuppressWarnings("unchecked")
	private static void forgetShowInMemory() throws Exception {
		FMDatabase.resetDatabase();
		AdEngine.resetDatabase();
		SyncEngine.clearShowRecordCache();
		SyncEngine.resetThemeObjects();
		ReflectionHelpers.setStaticField(UserDatabase.class, "helper", null);
		ReflectionHelpers.setStaticField(Installation.class, "sId", null);
		ReflectionHelpers.setStaticField(QuickAccessModule.class, "instance", null);
		SyncEngine.sCurrentBackgroundUpdateTask = null;
		if (SyncEngine.timer != null) SyncEngine.timer.cancel();
		LocalBroadcastManager local = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
		Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
		receivers.setAccessible(true);
		for (BroadcastReceiver r : new ArrayList<BroadcastReceiver>(((Map<BroadcastReceiver, ?>) receivers.get(local)).keySet())) {
			Field owner;
			try {
				owner = r.getClass().getDeclaredField("this$0");
				owner.setAccessible(true);
			} catch (NoSuchFieldException e) {
				owner = null;
			}
			if (owner == null || owner.get(r) != RuntimeEnvironment.getApplication()) local.unregisterReceiver(r);
		}
	}

	/** Pauses and stops the dashboards the test left running, so that their screens' timers and pollers end with it. */
	@After
	public void stopDashboards() {
		for (Map.Entry<Activity, Boolean> dash : new HashMap<>(dashboards).entrySet()) {
			Instrumentation lifecycle = ReflectionHelpers.getField(dash.getKey(), "mInstrumentation");
			if (dash.getValue()) lifecycle.callActivityOnPause(dash.getKey());
			lifecycle.callActivityOnStop(dash.getKey());
		}
	}

	protected static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(20);
		}
	}

	/**
	 * Runs the main looper (and the background work it waits for) for about the given time, then on
	 * until the app's AsyncTasks, which run one at a time, have ended, and once more to hand their
	 * results to the screens.
	 */
	protected static void idleFor(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		Object serial = AsyncTask.SERIAL_EXECUTOR;
		idleUntil(() -> ReflectionHelpers.getField(serial, "mActive") == null && ((Collection<?>) ReflectionHelpers.getField(serial, "mTasks")).isEmpty(), 20000);
		shadowOf(Looper.getMainLooper()).idle();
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
