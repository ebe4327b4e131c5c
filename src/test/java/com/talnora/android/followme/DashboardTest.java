/*
 * Robolectric tests of the dashboard of an opened show. Most tests start from ShowTest.openShow,
 * move simulated time with idleFor and idleUntil, tap links in the rendered WebViews and check
 * which fragment becomes active. They also read the app's databases and preferences, change the
 * show record through LaunchTest.showRecordSays, and inspect the intents an activity starts. Tests
 * that change shared singletons restore them in finally.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivarix.paneslayout.TabletDelegate;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.talnora.android.followme.FlexibleActionBar.QuickAccessModule;
import com.talnora.android.followme.gagohs2015.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The dashboard, its custom screens and side menu, deep links into it, the search key, the tablet panes and the sponsor splash. */
public class DashboardTest extends ShowTest {

	/**
	 * Drawables are compared by the resource id they were created from, because the Drawable
	 * objects themselves cannot be matched to a resource.
	 */
	private static int drawableOf(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/**
	 * The dashboard's page is recognised as the WebView that holds a link to SCHEME + "events".
	 */
	private static WebView dashboardPage(ScreenRendererActivity dash) {
		return webViewWith(dash.getWindow().getDecorView(), SCHEME + "events");
	}

	/** Lets the drawer's slide finish, as the frames of a device would. */
	private static void settle(DrawerLayout drawer) {
		// Robolectric draws no frames, so 40 steps of 20 ms advance the clock 800 ms in all, and
		// computeScroll moves the drawer's slide on at each step.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			drawer.computeScroll();
		}
	}

	@Test
	public void dashboardShowsTitleTilesAboutLinksAndBarButtons() throws Exception {
		ScreenRendererActivity dash = openShow();
		assertEquals("GAGOHS 2015", ((TextView) dash.findViewById(R.id.title)).getText().toString());
		String page = html(dashboardPage(dash));
		Cursor c = FMDatabase.getDatabase(dash).rawQuery("SELECT json FROM screens WHERE name = 'dashboard'", null);
		c.moveToFirst();
		// The expected buttons come from the stored dashboard JSON: the "content" list of the
		// first element of its "content" list.
		JSONArray buttons = new JSONObject(c.getString(0)).getJSONArray("content").getJSONObject(0).getJSONArray("content");
		c.close();
		for (int i = 0; i < buttons.length(); i++) {
			JSONObject b = buttons.getJSONObject(i);
			// Each button must render as an anchor whose class is its target and whose href is
			// SCHEME plus that target, with the image first; the caption closes the same link.
			assertTrue(b.getString("target"), page.contains("<a class=\"" + b.getString("target") + "\" href=\"" + SCHEME + b.getString("target") + "\"><img src=\""));
			assertTrue(page.contains("\">" + b.getString("caption") + "</a>"));
		}
		assertTrue(page.contains("<div class=\"about\"><a href=\"" + SCHEME + "aboutShow\">About GAGOHS 2015</a><a href=\"" + SCHEME + "aboutApp\">About this App</a></div>"));

		tapLink(dashboardPage(dash), SCHEME + "speakers");
		idleFor(300);
		assertTrue(dash.getActiveFragment() instanceof SpeakersListFragment);
		dash.onBackPressed();
		idleFor(300);
		ScreenRendererFragment dashboard = (ScreenRendererFragment) dash.getActiveFragment();
		assertEquals("dashboard", dashboard.getScreenName());
		assertEquals(R.drawable.sync_ab, drawableOf(dashboard.sync));
		// The settings button has no id, so it is found among the menu's children by its drawable.
		ViewGroup menu = (ViewGroup) dash.findViewById(R.id.menu);
		for (int i = 0; i < menu.getChildCount(); i++) {
			View item = menu.getChildAt(i);
			if (item instanceof ImageView && drawableOf((ImageView) item) == R.drawable.settings_small) item.performClick();
		}
		idleFor(300);
		assertTrue(dash.getActiveFragment() instanceof SettingsListFragment);
	}

	/** The src of every <img> of the dashboard's page (not the ones its scripts build). */
	private static List<String> imageSources(ScreenRendererActivity dash) {
		List<String> sources = new ArrayList<String>();
		// Only img tags with a space before src and a quoted value without quotes inside are
		// matched, which covers the static markup of the page.
		Matcher img = Pattern.compile("<img[^>]* src=\"([^\"']+)\"").matcher(html(dashboardPage(dash)));
		while (img.find()) sources.add(img.group(1));
		return sources;
	}

	@Test
	public void everyDashboardImageIsALocalFileOnceTheSyncsDownloadsEnd() throws Exception {
		ScreenRendererActivity dash = openShow();
		// The sync caches the screen's and the ads' images in the background; a render before they
		// arrive shows the server's copy, and the next one the device's.
		idleUntil(() -> imageSources(dash).stream().allMatch(src -> src.startsWith("file://") || ImageCaching.imageDownloaded(dash, src)), 20000);
		ScreenRendererActivity.reloadDashboard(dash);
		idleFor(500);
		List<String> sources = imageSources(dash);
		// More than one source is required, so an empty page cannot pass the loop below.
		assertTrue(sources.size() > 1);
		for (String src : sources) {
			assertTrue(src, src.startsWith("file://") && new File(Uri.parse(src).getPath()).isFile());
		}
	}

	@Test
	public void adBannerRotatesAndItsTapFollowsTheAdsLandingPageOrAction() throws Exception {
		ScreenRendererActivity dash = openShow();
		WebView page = dashboardPage(dash);
		// Cuts out the banner div up to its first closing div tag.
		String banner = html(page).replaceAll("(?s).*(<div id=\"banner\">.*?</div>).*", "$1");
		assertTrue(banner, banner.startsWith("<div id=\"banner\"><a href=\"" + SCHEME + "trackAdClick?ad=1\"><img src=\""));
		// A rotation time of 1 makes the page, after its load finishes and the dashboard is shown
		// again, call Dashboard.changeAd.
		LaunchTest.showRecordSays("features.bannerRotationTime", 1);
		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
		follow(dash, SCHEME + "aboutApp");
		follow(dash, SCHEME + "dashboard");
		idleUntil(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("Dashboard.changeAd("), 5000);
		// The URL arrives JSON-encoded, with every "/" written as "\/", so SCHEME is escaped the
		// same way before the search.
		assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains(",\"" + SCHEME.replace("/", "\\/") + "trackAdClick?ad=1\");"));

		tapLink(page, SCHEME + "trackAdClick?ad=1");
		idleFor(300);
		// Ad 1 lands on an exhibitor's detail screen, while ad 2 below opens a full-screen ad.
		assertTrue(dash.getActiveFragment() instanceof ExhibitorDetailFragment);
		follow(dash, SCHEME + "dashboard");
		tapLink(page, SCHEME + "trackAdClick?ad=2");
		idleFor(300);
		assertTrue(dash.getActiveFragment() instanceof FullScreenAdViewFragment);

		// An ad stored from an earlier feed that the server has since dropped is no longer served.
		AdEngine.getDatabase(dash).execSQL("INSERT INTO ads (serverId, live, bias, bannerImageURL) VALUES ('ad0', 1, 1, 'old.png')");
		AdEngine.synchronize(dash);
		Cursor ads = AdEngine.getDatabase(dash).rawQuery("SELECT group_concat(serverId) FROM ads", null);
		ads.moveToFirst();
		assertEquals("ad1,ad2", ads.getString(0));
		ads.close();
	}

	@Test
	public void serverUpdatesShowTheNewDataBannerAndRedSyncIconThatLeadToSync() throws Exception {
		ScreenRendererActivity dash = openShow();
		WebView page = dashboardPage(dash);
		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
		ScreenRendererFragment dashboard = (ScreenRendererFragment) dash.getActiveFragment();
		assertEquals(R.drawable.sync_ab, drawableOf(dashboard.sync));

		// Setting the stored revision to 0 puts it out of step with the server's, and the next
		// return to the dashboard shows the new-data banner.
		FMDatabase.getDatabase(dash).execSQL("UPDATE shows SET currentRevision = 0");
		follow(dash, SCHEME + "aboutApp");
		follow(dash, SCHEME + "dashboard");
		idleUntil(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("Dashboard.showSyncBanner(true,"), 5000);
		assertEquals("Dashboard.showSyncBanner(true,\"New information is available, tap here to sync \u2191\",\"gagohs2015:\\/\\/sync\");",
				shadowOf(page).getLastEvaluatedJavascript());
		idleUntil(() -> drawableOf(dashboard.sync) == R.drawable.sync_red, 5000);

		dashboard.sync.performClick();
		idleFor(500);
		Intent sync = shadowOf(dash).getNextStartedActivity();
		assertEquals(LaunchScreen.class.getName(), sync.getComponent().getClassName());
		// The red icon's tap asks LaunchScreen for a forced sync that starts without delay.
		assertTrue(sync.getBooleanExtra("force_sync", false) && sync.getBooleanExtra("no_delay", false));
	}

	@Test
	public void gentleNudgeOffersTheGroupsOtherUpcomingShowWhoseOpenSelectsItAndRelaunches() throws Exception {
		ScreenRendererActivity dash = openShow();
		JSONArray shows = ShellUtils.getShellData(dash).getJSONArray("shows");
		// A copy of the first show with a new abbreviation and name adds an upcoming show to the
		// same shell data.
		shows.put(new JSONObject(shows.getJSONObject(0).toString()).put("abbreviation", "gagohs2016").put("name", "GAGOHS 2016"));
		dash.getSharedPreferences("SlugPrefs", 0).edit().putBoolean("gentleNudge", true).commit();
		// Resetting first means the latest dialog can only be the one shown by this page load.
		ShadowAlertDialog.reset();
		WebView page = dashboardPage(dash);
		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
		AlertDialog nudge = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GAGOHS 2016 is available to install", String.valueOf(shadowOf(nudge).getTitle()));
		// The flag is removed as soon as the nudge is shown, so the nudge appears once.
		assertFalse(dash.getSharedPreferences("SlugPrefs", 0).contains("gentleNudge"));

		nudge.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting stores the other show's abbreviation, finishes the dashboard and relaunches
		// with shellRefresh.
		assertEquals("gagohs2016", dash.getSharedPreferences("Prefs", 0).getString("fm_abbreviation", null));
		assertTrue(dash.isFinishing());
		Intent next = shadowOf(dash).getNextStartedActivity();
		assertEquals(LaunchScreen.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("shellRefresh", false));
	}

	@Test
	public void menuIconIsRedForUnreadAlertsAndOpensTheMessageCenterSideMenu() throws Exception {
		ScreenRendererActivity dash = openShow();
		ImageView icon = (ImageView) dash.findViewById(R.id.icon);
		assertEquals(R.drawable.menu_icon_red, drawableOf(icon));
		assertTrue(dash.mDelegate.getMenuFragment() instanceof MessageCenterFragment);
		// The DrawerLayout is the parent of the menu frame, so it is reached through getParent.
		DrawerLayout drawer = (DrawerLayout) dash.findViewById(R.id.menu_frame).getParent();
		icon.performClick();
		settle(drawer);
		assertTrue(dash.isMenuOpen());
		icon.performClick();
		settle(drawer);
		assertFalse(dash.isMenuOpen());
	}

	@Test
	public void quickAccessBarButtonsOpenTheirTargetsInPlace() throws Exception {
		ScreenRendererActivity first = openShow();
		QuickAccessModule bar = QuickAccessModule.getInstance(first);
		try {
			LaunchTest.showRecordSays("features.quickBarEnabled", true);
			LaunchTest.showRecordSays("features.quickBarButtons", new JSONArray()
					.put(new JSONObject().put("image", "maps.png").put("caption", "Maps").put("target", "places"))
					.put(new JSONObject().put("image", "about.png").put("caption", "About").put("target", "aboutShow")));
			// The dashboard is built again after the record is changed, so the new bar settings
			// apply to it.
			Intent again = new Intent(first, ScreenRendererActivity.class).putExtra("name", "dashboard");
			ScreenRendererActivity dash = Robolectric.buildActivity(ScreenRendererActivity.class, again).setup().get();
			idleFor(300);
			ViewGroup items = (ViewGroup) dash.findViewById(R.id.quick_access_menu);
			assertTrue(items.isShown());
			// Two buttons give three children; the buttons sit at 0 and 2.
			assertEquals(3, items.getChildCount());
			assertEquals("Maps", items.getChildAt(0).getContentDescription());
			assertEquals("About", items.getChildAt(2).getContentDescription());
			items.getChildAt(2).performClick();
			idleFor(500);
			ScreenRendererFragment about = (ScreenRendererFragment) dash.getActiveFragment();
			assertEquals("aboutShow", about.getScreenName());
			// The tap is logged as a statistic under the target's name.
			assertTrue(UserDatabase.queryHasResults(dash, "SELECT rowid FROM userStatistics WHERE action = 'QuickBar Button Tapped' AND serverId = 'aboutShow'", null));
		} finally {
			// The bar is shared across activities, so it is emptied and its version reset even
			// when an assertion fails.
			bar.clearMenu();
			bar.setVersion(0);
		}
	}

	@Test
	public void customScreensRenderTheirHtmlWithCachedResourcesAndTheirLinksOpenDetails() throws Exception {
		ScreenRendererActivity dash = openShow();
		Fragment about = follow(dash, SCHEME + "aboutShow");
		idleFor(300);
		assertEquals("About the Show", ((TextView) dash.findViewById(R.id.title)).getText().toString());
		String page = html(about.getView());
		// The HTML is inserted as written, its image points to a local file, and the placeholder
		// [[hall]] must not remain in the output.
		assertTrue(page.contains("<h1>GAGOHS 2015</h1><p>Three days of talks and exhibits.</p><img src=\"file:"));
		assertFalse(page.contains("[[hall]]"));

		tapLink(webViewWith(about.getView(), "schedule://sc1"), "schedule://sc1");
		idleFor(300);
		assertTrue(dash.getActiveFragment() instanceof EventDetailFragment);
		// The link id "sc1" opens the event whose row id is 1; going back must return the same
		// fragment instance, not a new one.
		assertEquals(1L, dash.getActiveFragment().getArguments().getLong("id"));
		dash.onBackPressed();
		idleFor(300);
		assertTrue(dash.getActiveFragment() == about);
		tapLink(webViewWith(about.getView(), "speaker://sp1"), "speaker://sp1");
		idleFor(300);
		assertTrue(dash.getActiveFragment() instanceof SpeakerDetailFragment);
		assertEquals(1L, dash.getActiveFragment().getArguments().getLong("id"));

		Fragment app = follow(dash, SCHEME + "aboutApp");
		idleFor(300);
		assertTrue(html(app.getView()).contains("<h1>GAGOHS 2015 app</h1>"));
	}

	@Test
	public void pdfLinkDownloadsTheFileThenOffersAViewerOrSaysNoneIsInstalled() throws Exception {
		ScreenRendererActivity dash = openShow();
		Fragment about = follow(dash, SCHEME + "aboutShow");
		idleFor(300);
		WebView page = webViewWith(about.getView(), "manual.pdf");
		// The PDF is served by the test server on its port; the first tap below runs with no PDF
		// viewer installed.
		String url = "http://127.0.0.1:" + server.port() + "/files/gagohs2015/manual.pdf";
		tapLink(page, url);
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals("Please make sure you have installed an application to view files of this type.", ShadowToast.getTextOfLatestToast());
		Cursor c = UserDatabase.getDatabase(dash).rawQuery("SELECT localPath FROM userDownloads WHERE url = ? AND completed IS NOT NULL", new String[] { url });
		assertTrue(c.moveToFirst());
		// Even without a viewer, the download is recorded as completed and the file on disk is not
		// empty.
		assertTrue(new java.io.File(c.getString(0)).length() > 0);
		c.close();

		// Registers a viewer activity with an intent filter for application/pdf, so the second tap
		// finds an app for the type.
		ComponentName viewer = new ComponentName("viewer", "viewer.Pdf");
		shadowOf(dash.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
		pdf.addCategory(Intent.CATEGORY_DEFAULT);
		pdf.addDataType("application/pdf");
		shadowOf(dash.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
		tapLink(page, url);
		// The second tap starts the chooser at once, reading the already downloaded file through a
		// file Uri.
		Intent chooser = shadowOf(dash).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Open PDF:", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", open.getType());
		assertEquals("file", open.getData().getScheme());
	}

	@Test
	public void deepLinksFromOutsideOpenTheirScreenInTheDashboard() throws Exception {
		openShow();
		// Three link forms: a direct app link, a landing link whose "original" parameter carries
		// the encoded app link, and a landing path that maps to the exhibitors screen.
		String[][] links = {
				{ SCHEME + "aboutShow", SCHEME + "aboutShow" },
				{ "https://www.apps-vendor.example/gagohs2015/android/landing?original=" + Uri.encode(SCHEME + "aboutApp"), SCHEME + "aboutApp" },
				{ "https://go.apps-vendor.example/exhibitors/android/landing", SCHEME + "exhibitors" } };
		for (String[] link : links) {
			PanesURILauncher launcher = Robolectric.buildActivity(PanesURILauncher.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link[0]))).setup().get();
			Intent next = shadowOf(launcher).getNextStartedActivity();
			// Each launcher forwards the link to ScreenRendererActivity as intent data and
			// finishes itself.
			assertTrue(launcher.isFinishing());
			assertEquals(ScreenRendererActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(link[1], next.getDataString());
		}
		ScreenRendererActivity dash = Robolectric.buildActivity(ScreenRendererActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(SCHEME + "aboutShow"))).setup().get();
		idleFor(500);
		assertEquals("aboutShow", ((ScreenRendererFragment) dash.getActiveFragment()).getScreenName());
		assertTrue(html(dash.getActiveFragment().getView()).contains("Three days of talks and exhibits."));

		PanesURILauncher linked = Robolectric.buildActivity(PanesURILauncher.class, new Intent(Intent.ACTION_VIEW, Uri.parse(SCHEME + "externalProfileLinked"))).setup().get();
		Intent sync = shadowOf(linked).getNextStartedActivity();
		assertEquals(LaunchScreen.class.getName(), sync.getComponent().getClassName());
		// externalProfileLinked is not a screen; it sends the app to LaunchScreen for a forced
		// sync.
		assertTrue(sync.getBooleanExtra("force_sync", false));
	}

	@Test
	public void searchKeyOpensUniversalSearchAsANewPane() throws Exception {
		ScreenRendererActivity dash = openShow();
		Fragment dashboard = dash.getActiveFragment();
		assertTrue(dash.onSearchRequested());
		idleFor(300);
		UniversalSearchFragment search = (UniversalSearchFragment) dash.getActiveFragment();
		// The search field takes focus on opening; the first back only clears that focus, and the
		// second back returns to the dashboard.
		assertTrue(search.getView().findFocus() instanceof android.widget.EditText);
		dash.onBackPressed();
		idleFor(300);
		assertTrue(dash.getActiveFragment() == search);
		assertTrue(search.getView().findFocus() == null);
		dash.onBackPressed();
		idleFor(300);
		assertTrue(dash.getActiveFragment() == dashboard);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletShowsTheDashboardBesideADetailPane() throws Exception {
		ScreenRendererActivity dash = openShow();
		// The xlarge landscape qualifier selects the tablet delegate with two panes: the dashboard
		// on the left and a placeholder on the right.
		assertTrue(dash.mDelegate instanceof TabletDelegate);
		assertEquals(2, dash.getNumPanes());
		FragmentManager fm = dash.getSupportFragmentManager();
		assertEquals("dashboard", ((ScreenRendererFragment) fm.findFragmentById(R.id.activity_content)).getScreenName());
		assertTrue(fm.findFragmentById(R.id.activity_secondary_content) instanceof PlaceHolderFragment);

		Fragment about = follow(dash, SCHEME + "aboutShow");
		idleFor(300);
		assertTrue(fm.findFragmentById(R.id.activity_content) == about);
		tapLink(webViewWith(about.getView(), "schedule://sc1"), "schedule://sc1");
		idleFor(300);
		// A detail link opens in the secondary pane, while the screen that holds the link stays in
		// the primary pane.
		assertTrue(fm.findFragmentById(R.id.activity_secondary_content) instanceof EventDetailFragment);
		assertTrue(fm.findFragmentById(R.id.activity_content) == about);
	}

	@Test
	public void sponsorGraphicShowsOnReturnAfterTwoSecondsAway() throws Exception {
		Intent start = new Intent(LaunchTest.app(), LaunchScreen.class).putExtra("no_delay", true);
		// The stored abbreviation lets LaunchScreen go straight on to the dashboard of this show.
		LaunchTest.app().getSharedPreferences("Prefs", 0).edit().putString("fm_abbreviation", "gagohs2015").commit();
		ActivityController<LaunchScreen> launch = Robolectric.buildActivity(LaunchScreen.class, start).setup();
		Intent next = LaunchTest.started(launch.get());
		launch.pause().stop().destroy();
		ActivityController<ScreenRendererActivity> controller = Robolectric.buildActivity(ScreenRendererActivity.class, next).setup();
		final ScreenRendererActivity dash = controller.get();
		idleUntil(() -> dashboardPage(dash) != null, 20000);

		final String url = "http://127.0.0.1:" + server.port() + "/files/gagohs2015/offer.png";
		// The graphic's key is built from the device's screen width and height, so the image is
		// chosen for this screen size.
		JSONObject graphics = new JSONObject().put("sponsor_" + SyncEngine.getScreenWidth(dash) + "x" + SyncEngine.getScreenHeight(dash), url);
		LaunchTest.showRecordSays("sponsor_launch_url", url);
		LaunchTest.showRecordSays("graphics", graphics);
		SyncEngine.fullScreenImage(dash, "sponsor", graphics, true);
		// The wait lasts until the image is in the disc cache, so the splash has an image to show.
		idleUntil(() -> DiscCacheUtil.findInCache(url, ImageLoader.getInstance().getDiscCache()) != null, 10000);

		controller.pause().stop();
		idleFor(1000);
		// A stay of 1 s away is too short, so returning shows no splash dialog.
		controller.restart().resume();
		assertTrue(dash.getFragmentManager().findFragmentByTag("dialog") == null);
		controller.pause().stop();
		idleFor(2100);
		// After 2.1 s away, the return shows the splash with its image, and the splash hides
		// itself again within 5 s.
		controller.restart().resume();
		android.app.Fragment splash = dash.getFragmentManager().findFragmentByTag("dialog");
		assertTrue(splash instanceof SplashScreenFragment);
		idleFor(100);
		assertTrue(splash.isVisible());
		assertNotNull(((ImageView) splash.getView().findViewById(R.id.image)).getDrawable());
		idleUntil(() -> !splash.isVisible(), 5000);
	}
}
