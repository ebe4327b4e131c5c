/*
 * Runs a first launch end to end under Robolectric. LaunchScreen hands off to
 * ShellFragmentActivity, where tapping the show's openshow link opens ShowDetailFragment. Its open
 * button restarts LaunchScreen with gagohs2015 recorded as the chosen abbreviation, and that
 * LaunchScreen then starts ScreenRendererActivity on the dashboard screen. Each activity is built
 * from the Intent that the one before it started, so the steps only work in this order.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.talnora.android.followme.gagohs2015.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends ShowTest {

	@Test
	public void firstStartOpensShowListThenSyncsShowToDashboard() throws Exception {
		LaunchScreen first = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(ShellFragmentActivity.class.getName(), next.getComponent().getClassName());

		final ShellFragmentActivity shell = Robolectric.buildActivity(ShellFragmentActivity.class, next).setup().get();
		final View root = shell.getWindow().getDecorView();
		// The show list shows up in a WebView only after idling, so the test waits for the link
		// before tapping it.
		idleUntil(() -> webViewWith(root, "openshow://gagohs2015") != null, 20000);
		tapLink(webViewWith(root, "openshow://gagohs2015"), "openshow://gagohs2015");
		idleUntil(() -> shell.getActiveFragment() instanceof ShowDetailFragment, 5000);
		shell.findViewById(R.id.open_button).performClick();
		next = shadowOf(shell).getNextStartedActivity();
		assertEquals(LaunchScreen.class.getName(), next.getComponent().getClassName());
		assertEquals("gagohs2015", SyncEngine.abbreviation(shell));

		final LaunchScreen sync = Robolectric.buildActivity(LaunchScreen.class, next).setup().get();
		// The sync step gets the longest wait. Peeking leaves the Intent queued, so the next line
		// can still take it.
		idleUntil(() -> shadowOf(sync).peekNextStartedActivity() != null, 60000);
		next = shadowOf(sync).getNextStartedActivity();
		assertEquals(ScreenRendererActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("dashboard", next.getStringExtra("name"));

		final ScreenRendererActivity dash = Robolectric.buildActivity(ScreenRendererActivity.class, next).setup().get();
		idleUntil(() -> html(dash.getWindow().getDecorView()).contains(SCHEME + "events"), 20000);
		String dashboard = html(dash.getWindow().getDecorView());
		assertTrue(dashboard.contains(SCHEME + "mySchedule"));
		assertTrue(dashboard.contains(SCHEME + "exhibitors"));
	}
}
