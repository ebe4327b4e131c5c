/*
 * Robolectric tests of the app's shell (the show list, its tabs, settings and links) and of the
 * way it hands a chosen show to LaunchScreen and the show's dashboard. Each shell is reached the
 * way the app reaches it: LaunchScreen runs first, and the shell activity is then built from the
 * intent it starts. The tests then wait on the main looper until the shell has synced and drawn
 * its list. State is shared through SharedPreferences files (SlugPrefs with lastSync, the
 * FM_Profile files) and through the userStatistics table. The tests read these after each click to
 * check what the app stored.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.FlexibleActionBar.Tab;
import com.talnora.android.followme.gagohs2015.R;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

/**
 * Extends ShowTest, whose setup starts the show server on port 8089 once and clears the app's
 * static state before every test, so each test starts from an empty process.
 */
public class ShellTest extends ShowTest {
	/**
	 * Base of every server URL the tests expect; it must match the port ShowTest starts the server
	 * on.
	 */
	private static final String SERVER = "http://127.0.0.1:8089";

	@Test
	public void shellShowsConfiguredTabsShowListAndCachedHtmlScreen() throws Exception {
		ShellFragmentActivity shell = openShell(launch());
		ShellFragment f = shellFragment(shell);
		// html() joins the last loaded HTML of every WebView under the pager, so each check below
		// passes if any page holds the text.
		String list = html(f.pager);
		assertTrue(list.contains("section featured"));
		assertTrue(list.contains("<h2>Featured Shows</h2>"));
		assertTrue(list.contains("<b>GAGOHS 2015</b>"));
		// The dates run from one day before today to two days after it, formatted by day() as the
		// shell formats them.
		assertTrue(list.contains("<small>" + day(-1) + " - " + day(2) + "</small>"));
		assertTrue(list.contains("Follow Me v1.0"));
		Dialog last = ShadowAlertDialog.getLatestAlertDialog();
		// Only a sync progress dialog may have appeared; any other alert, such as the update
		// prompt, fails the test.
		assertTrue(last == null || last instanceof ProgressDialog);

		// Three tabs do not fit a 320dp phone: the tab bar gives way to the overflow list.
		assertEquals(View.GONE, shell.findViewById(R.id.tabbar).getVisibility());
		assertEquals(View.VISIBLE, shell.findViewById(R.id.more_button).getVisibility());
		shell.findViewById(R.id.more_button).performClick();
		ListPopupWindow overflow = ShadowListPopupWindow.getLatestListPopupWindow();
		List<String> captions = new ArrayList<String>();
		// Each overflow row is a Tab, and its title is the caption the user sees.
		for (int i = 0; i < overflow.getListView().getAdapter().getCount(); i++) captions.add(((Tab) overflow.getListView().getAdapter().getItem(i)).title);
		assertEquals(List.of("Shows", "About", "Links"), captions);
		// Position 1 is "About", per the order asserted just above.
		overflow.performItemClick(1);
		final View root = shell.getWindow().getDecorView();
		// The About page loads asynchronously, so the test polls for up to 5 seconds until some
		// WebView holds its heading.
		idleUntil(() -> webViewWith(root, "<h1>GAGOHS</h1>") != null, 5000);
		String about = html(webViewWith(root, "<h1>GAGOHS</h1>"));
		assertTrue(textShown(root, "About GAGOHS"));
		// Takes the src of the first image: the + 10 skips the ten characters of <img src=", and
		// the end is the first "> after that start.
		String logo = about.substring(about.indexOf("<img src=\"") + 10, about.indexOf("\">", about.indexOf("<img src=\"")));
		assertTrue(logo, logo.startsWith("file://"));
		// File(URI) accepts only file: URIs; isFile shows the logo was stored on the device rather
		// than linked from the server.
		assertTrue(new File(URI.create(logo)).isFile());
	}

	@Test
	public void syncButtonRefreshesOnlyStaleShellAndLaunchRefreshForcesOne() throws Exception {
		ShellFragmentActivity shell = openShell(launch());
		ShellFragment f = shellFragment(shell);
		SharedPreferences slug = shell.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE);
		// lastSync is 0 if no sync has been stored; showList has already waited for the key to
		// exist.
		long synced = slug.getLong("lastSync", 0);

		// Synced within the hour: the sync button redraws the stored list behind the progress dialog.
		f.actionbarMenuItems.get(1).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// The idleFor after the dialog closes lets any queued AsyncTasks finish, so a sync started
		// late would still show up as a changed lastSync.
		idleUntil(() -> !progress.isShowing(), 5000);
		idleFor(300);
		assertEquals(synced, slug.getLong("lastSync", 0));

		// Moves the last sync back 3 × 3,600,000 ms, which is three hours, past the hour the next
		// click checks against, so that click must sync again.
		slug.edit().putLong("lastSync", synced - 3 * 3600000L).commit();
		f.actionbarMenuItems.get(1).performClick();
		// A new sync stores a time no earlier than the original synced value, while the backdated
		// value is three hours below it; so >= passes only after a real sync.
		idleUntil(() -> slug.getLong("lastSync", 0) >= synced, 20000);

		long fresh = slug.getLong("lastSync", 0);
		Intent refresh = launch().putExtra("shellRefresh", true);
		ShellFragmentActivity again = openShell(refresh);
		// Strictly greater than fresh: the sync just finished set fresh, so the refresh extra must
		// force a sync that is not otherwise due.
		idleUntil(() -> slug.getLong("lastSync", 0) > fresh, 20000);
		assertTrue(again.getIntent().getBooleanExtra("shellRefresh", false));
	}

	@Test
	public void requiredUpdateOffersOnlyDownloadToGroupPage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Sets the installed versionCode to 0, so the app sees itself at the lowest possible
		// version and is expected to ask for a required update.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		ShellFragmentActivity shell = openShell(launch());
		// The wait skips the progress dialog the sync shows and stops at the first other alert.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("An update is required", shadowOf(update).getTitle().toString());
		assertFalse(shadowOf(update).isCancelable());
		// There is no cancel and no negative button, so downloading is the only way out of the
		// dialog.
		assertFalse(update.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(100);
		Intent download = shadowOf(shell).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(SERVER + "/gagohs/android", download.getDataString());
	}

	@Test
	public void showDetailOpensShowCopyingSharedProfileOnFirstOpenAndLogsIt() throws Exception {
		ShellFragmentActivity shell = showDetail();
		assertEquals("GAGOHS 2015", text(shell, R.id.show_name));
		assertEquals(day(-1) + " - " + day(2), text(shell, R.id.show_dates));
		assertEquals("Chicago, IL", text(shell, R.id.show_location));
		assertTrue(text(shell, R.id.show_size).startsWith("Size: "));
		assertEquals("Three days of talks and exhibits.", text(shell, R.id.show_description));
		// The shared profile is filled after the detail opens and before Open is pressed, so the
		// check below sees whether Open copies it.
		shell.getSharedPreferences("FM_Profile", Context.MODE_PRIVATE).edit().putString("first_name", "Kim").commit();
		// This snapshot lets the assert after opening require exactly one new "Show …" row.
		List<String> logged = stats(shell, "Show %");
		shell.findViewById(R.id.open_button).performClick();
		Intent next = shadowOf(shell).getNextStartedActivity();
		assertEquals(LaunchScreen.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("shellRefresh", false));
		assertTrue(shell.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE).getBoolean("userSelectedShow", false));
		// The copy goes into the profile file named with the show's abbreviation as a prefix.
		assertEquals("Kim", shell.getSharedPreferences("gagohs2015_FM_Profile", Context.MODE_PRIVATE).getString("first_name", null));
		// Rows read as "action serverId duration"; the -1.0 is the duration formatted by
		// getDouble.
		logged.add("Show Installed gagohs2015 -1.0");
		assertEquals(logged, stats(shell, "Show %"));

		// Opened before (LaunchScreen marks an installed show): no copy over the show's own profile.
		Utils.deactivateShow(shell);
		// A SlugPrefs flag named after the abbreviation marks the show as opened before; then the
		// shared name changes, so a copy would be visible.
		shell.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE).edit().putBoolean("gagohs2015", true).commit();
		shell.getSharedPreferences("FM_Profile", Context.MODE_PRIVATE).edit().putString("first_name", "Lee").commit();
		shell = showDetail();
		shell.findViewById(R.id.open_button).performClick();
		assertEquals("Kim", shell.getSharedPreferences("gagohs2015_FM_Profile", Context.MODE_PRIVATE).getString("first_name", null));
		logged.add("Show Opened gagohs2015 -1.0");
		assertEquals(logged, stats(shell, "Show %"));
	}

	/**
	 * A 480dp width gives room for all three tabs, so the tab bar is used instead of the overflow
	 * button.
	 */
	@Config(qualifiers = "w480dp-h800dp")
	@Test
	public void linksInShellPagesGoToWebViewOrToTheShowTheyName() throws Exception {
		ShellFragmentActivity shell = openShell(launch());
		TabWidget tabs = (TabWidget) shell.findViewById(R.id.tabbar);
		assertEquals(3, tabs.getChildCount());
		assertEquals("Links", tabs.getChildAt(2).getContentDescription());
		tabs.getChildAt(2).performClick();
		idleFor(200);
		WebView links = webViewLoading(shell.getWindow().getDecorView(), SERVER + "/files/gagohs/links.html");
		// A file from the show's own server returns false, so the WebView loads it itself.
		assertFalse(shadowOf(links).getWebViewClient().shouldOverrideUrlLoading(links, SERVER + "/files/gagohs/about.png"));

		tabs.getChildAt(1).performClick();
		final View root = shell.getWindow().getDecorView();
		idleUntil(() -> webViewWith(root, "More links") != null, 5000);
		// From the About page, a link to a server page opens it in a SimpleWebView pane titled
		// after that page.
		tapLink(webViewWith(root, "More links"), SERVER + "/files/gagohs/links.html");
		paneShown(shell, SimpleWebView.class, 5000);
		assertEquals(SERVER + "/files/gagohs/links.html", shell.getActiveFragment().getArguments().getString("url"));
		assertEquals("About GAGOHS", shell.getActiveFragment().getArguments().getString("title"));

		// An app-scheme link naming the show leaves the shell: LaunchScreen receives the URI to
		// open after it syncs.
		tapLink(links, SCHEME + "gagohs2015/mySchedule");
		Intent next = shadowOf(shell).getNextStartedActivity();
		assertEquals(LaunchScreen.class.getName(), next.getComponent().getClassName());
		assertEquals(SCHEME + "gagohs2015/mySchedule", next.getStringExtra("launch_uri"));
		assertEquals("gagohs2015", SyncEngine.abbreviation(shell));
		final LaunchScreen sync = Robolectric.buildActivity(LaunchScreen.class, next).setup().get();
		// Syncing the show from the server can take long, hence the 60-second wait for
		// LaunchScreen to start the dashboard.
		idleUntil(() -> shadowOf(sync).peekNextStartedActivity() != null, 60000);
		ScreenRendererActivity show = Robolectric.buildActivity(ScreenRendererActivity.class, shadowOf(sync).getNextStartedActivity()).setup().get();
		paneShown(show, MyScheduleFragment.class, 10000);
	}

	@Test
	public void shellSettingsOpenSharedProfileAndTimeItInShellStats() throws Exception {
		// The controller is kept so the test can pause the activity later, which ends the timed
		// profile visit.
		ActivityController<ShellFragmentActivity> controller = Robolectric.buildActivity(ShellFragmentActivity.class, shellIntent(launch()));
		ShellFragmentActivity shell = showList(controller.setup().get());
		shellFragment(shell).actionbarMenuItems.get(0).performClick();
		paneShown(shell, ShellSettingsFragment.class, 5000);
		ListView list = (ListView) shell.findViewById(R.id.settings_list);
		assertEquals(List.of("MyProfile", "Email All Notes"), rows(list));
		// Only rows added after this count are checked, so earlier My Profile rows do not matter.
		int timedBefore = stats(shell, "My Profile").size();
		list.performItemClick(list.getChildAt(0), 0, 0);
		paneShown(shell, MyProfileFragment.class, 5000);
		assertTrue(shell.getActiveFragment().getArguments().getBoolean("sharedProfile"));
		controller.pause();
		List<String> timed = stats(shell, "My Profile");
		assertEquals(timedBefore + 1, timed.size());
		String row = timed.get(timedBefore);
		// Pausing stores the visit with a null serverId and a duration other than the -1.0 used
		// for untimed rows.
		assertTrue(row, row.startsWith("My Profile null ") && !row.endsWith(" -1.0"));
	}

	@Test
	public void showSettingsListSelectShowReturnsToShellThatEmailsTheShowsNotes() throws Exception {
		ScreenRendererActivity dash = openShow();
		// The note is inserted with synced 0, straight into the user database, so the shell's
		// email below must read it from there.
		UserDatabase.getDatabase(dash).execSQL("INSERT INTO userNotes (linkedId, noteType, notes, linkedName, synced) VALUES (?, ?, ?, ?, ?)", new Object[] {"7", "event", "Bring questions", "Keynote", 0});
		SettingsListFragment settings = (SettingsListFragment) follow(dash, SCHEME + "settings");
		ListView list = (ListView) dash.findViewById(R.id.settings_list);
		assertEquals(List.of("MyProfile", "Multi-Device Sync", "Sync", "Select Show", "Link Exhibitor", "Privacy Policy"), rows(list));
		ShellUtils.getSharedPreferences(dash, "Prefs", Context.MODE_PRIVATE).edit().putString("OnlineUsername", "kim").commit();
		settings.init();
		// Once a username is stored, init() rebuilds the rows and appends the name to the
		// Multi-Device Sync title.
		assertEquals("Multi-Device Sync (kim)", rows(list).get(1));
		list.performItemClick(list.getChildAt(2), 2, 2);
		idleUntil(() -> shadowOf(dash).peekNextStartedActivity() != null, 5000);
		Intent next = shadowOf(dash).getNextStartedActivity();
		assertEquals(LaunchScreen.class.getName(), next.getComponent().getClassName());
		// Row 2, "Sync", restarts LaunchScreen with force_sync.
		assertTrue(next.getBooleanExtra("force_sync", false));

		list.performItemClick(list.getChildAt(3), 3, 3);
		next = shadowOf(dash).getNextStartedActivity();
		assertEquals(LaunchScreen.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		// Row 3, "Select Show", clears the task and the chosen abbreviation, so LaunchScreen will
		// start the shell.
		assertNull(SyncEngine.abbreviation(dash));

		ShellFragmentActivity shell = Robolectric.buildActivity(ShellFragmentActivity.class, shellIntent(next)).setup().get();
		showList(shell);
		shellFragment(shell).actionbarMenuItems.get(0).performClick();
		paneShown(shell, ShellSettingsFragment.class, 5000);
		ListView shellList = (ListView) shell.findViewById(R.id.settings_list);
		shellList.performItemClick(shellList.getChildAt(1), 1, 1);
		// "Email All Notes" starts a chooser that wraps the email intent in EXTRA_INTENT.
		Intent chooser = shadowOf(shell).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Notes", email.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The body must name the show, the linked item and the note text.
		assertTrue(body, body.contains("GAGOHS 2015") && body.contains("Keynote") && body.contains("Bring questions"));
	}

	private static Intent launch() {
		return new Intent(RuntimeEnvironment.getApplication(), LaunchScreen.class);
	}

	/** The shell intent LaunchScreen starts when no show is chosen. */
	private static Intent shellIntent(Intent launch) {
		// LaunchScreen is built and set up only to capture the activity it starts; the assert
		// fails if it picks anything but the shell.
		LaunchScreen first = Robolectric.buildActivity(LaunchScreen.class, launch).setup().get();
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(ShellFragmentActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	private static ShellFragmentActivity openShell(Intent launch) throws Exception {
		return showList(Robolectric.buildActivity(ShellFragmentActivity.class, shellIntent(launch)).setup().get());
	}

	/** Waits for the shell's sync and its tabs from the group's tabbar-config. */
	private static ShellFragmentActivity showList(ShellFragmentActivity shell) throws Exception {
		final ShellFragment f = shellFragment(shell);
		// The shell is ready when a page links to the show, lastSync is stored, the pager has
		// three tabs and both action bar items exist; this allows 20 seconds.
		idleUntil(() -> webViewWith(f.pager, "openshow://gagohs2015") != null && shell.getSharedPreferences("SlugPrefs", 0).contains("lastSync")
				&& f.pager.getAdapter() != null && f.pager.getAdapter().getCount() == 3 && f.actionbarMenuItems != null && f.actionbarMenuItems.size() == 2, 20000);
		return shell;
	}

	/** Waits until the pane the app added is up: the delegate names it active before its transaction has run. */
	private static void paneShown(PanesActivity activity, Class<?> pane, long timeoutMs) throws InterruptedException {
		// The fragment must also be resumed, because getActiveFragment already returns it before
		// its transaction has run.
		idleUntil(() -> pane.isInstance(activity.getActiveFragment()) && activity.getActiveFragment().isResumed(), timeoutMs);
	}

	private static ShellFragment shellFragment(ShellFragmentActivity shell) {
		return (ShellFragment) shell.getFragmentByTag(ShellFragment.BASE_TAG);
	}

	/** The show's detail as a link naming the show opens it: LaunchScreen passes the abbreviation on to the shell. */
	private static ShellFragmentActivity showDetail() throws Exception {
		final ShellFragmentActivity shell = Robolectric.buildActivity(ShellFragmentActivity.class, shellIntent(launch().putExtra("abbreviation", "gagohs2015"))).setup().get();
		paneShown(shell, ShowDetailFragment.class, 5000);
		// With an abbreviation given, the shell shows the detail pane and never adds its list
		// fragment.
		assertNull(shellFragment(shell));
		return shell;
	}

	private static List<String> stats(Context ctx, String action) {
		List<String> rows = new ArrayList<String>();
		// LIKE matches by prefix when action ends in %, and ORDER BY rowid keeps insertion order;
		// a null serverId becomes "null" in the joined string.
		Cursor c = ShellStats.getDatabase(ctx).rawQuery("SELECT action, serverId, duration FROM userStatistics WHERE action LIKE ? ORDER BY rowid", new String[] {action});
		while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getDouble(2));
		c.close();
		return rows;
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Each row is a SettingsListItem; only its title is compared.
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(((SettingsListItem) list.getAdapter().getItem(i)).title);
		return rows;
	}

	private static String text(ShellFragmentActivity shell, int id) {
		return ((TextView) shell.findViewById(id)).getText().toString();
	}

	/** A date of the stand-in's show list (today ± days there) as the shell writes it. */
	private static String day(int days) {
		// The day is taken in UTC and rebuilt as a local midnight, so the formatted date is the
		// same calendar day in any default time zone.
		LocalDate d = LocalDate.now(ZoneOffset.UTC).plusDays(days);
		Calendar c = Calendar.getInstance();
		c.clear();
		// clear() zeroes the time fields first; Calendar months start at 0, hence the - 1.
		c.set(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		return new SimpleDateFormat("MMM dd, yyyy").format(c.getTime());
	}

	private static boolean textShown(View root, String text) {
		// Matches only a TextView that is on screen, so a label in a hidden view does not count.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) return true;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (textShown(((ViewGroup) root).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	private static WebView webViewLoading(View root, String url) {
		// Matches by the URL last passed to loadUrl, not by loaded HTML, for pages the WebView
		// fetches itself.
		if (root instanceof WebView && url.equals(shadowOf((WebView) root).getLastLoadedUrl())) return (WebView) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				WebView w = webViewLoading(((ViewGroup) root).getChildAt(i), url);
				if (w != null) return w;
			}
		}
		return null;
	}
}
