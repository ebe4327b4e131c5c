/*
 * Drives the whole app under Robolectric as a script that asserts nothing. It starts LaunchScreen,
 * opens the default show from the show list, follows the relaunch through a second LaunchScreen
 * into ScreenRendererActivity, and prints the dashboard's title and links.
 */
package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Runs the app, not a test (so `mvn test` leaves it out): `mvn -q test -Dtest=AppRun` starts it
 * from LaunchScreen against the stand-in server, opens the default show from the show list, and
 * prints the dashboard it arrives at: its title and its links.
 */
public class AppRun extends ShowTest {

	@Test
	public void run() throws Exception {
		LaunchScreen first = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		// LaunchScreen only forwards, so the shell activity is built from the intent it started.
		Intent next = shadowOf(first).getNextStartedActivity();
		final ShellFragmentActivity shell = Robolectric.buildActivity(ShellFragmentActivity.class, next).setup().get();
		final String show = "openshow://" + shell.getString(R.string.default_show);
		final View list = shell.getWindow().getDecorView();
		// The show list's WebView is found by the link it contains, so the wait ends once the list
		// has rendered that show.
		idleUntil(() -> webViewWith(list, show) != null, 20000);
		tapLink(webViewWith(list, show), show);
		idleUntil(() -> shell.getActiveFragment() instanceof ShowDetailFragment, 5000);
		// Opening the show starts a fresh LaunchScreen, built next from the shell's started
		// intent.
		shell.findViewById(R.id.open_button).performClick();

		final LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class, shadowOf(shell).getNextStartedActivity()).setup().get();
		// This wait allows up to 60 s because the show's data is synced before the dashboard is
		// started.
		idleUntil(() -> shadowOf(launch).peekNextStartedActivity() != null, 60000);
		final ScreenRendererActivity dash = Robolectric.buildActivity(ScreenRendererActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get();
		idleUntil(() -> webViewWith(dash.getWindow().getDecorView(), SCHEME + "events") != null, 20000);

		StringBuilder out = new StringBuilder("\n== Arrived at " + dash.getClass().getSimpleName() + " (" + dash.getActiveFragment().getTag() + ")\n");
		out.append("Title: ").append(((TextView) dash.findViewById(R.id.title)).getText()).append("\nLinks:\n");
		// The head is removed so that links inside scripts or styles are not listed.
		String page = html(webViewWith(dash.getWindow().getDecorView(), SCHEME + "events")).replaceAll("(?s)<head>.*</head>", "");
		// Links whose href contains "#" are skipped; the caption may hold markup, which is
		// flattened below.
		Matcher link = Pattern.compile("<a [^>]*href=\"([^\"#]+)\"[^>]*>(.*?)</a>").matcher(page);
		while (link.find()) {
			String caption = link.group(2).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
			// A link whose text is only an image, such as the ad banner, has an empty caption and
			// is printed as "(banner)".
			out.append(String.format("  %-24s %s%n", caption.isEmpty() ? "(banner)" : caption, link.group(1)));
		}
		System.out.println(out);
	}
}
