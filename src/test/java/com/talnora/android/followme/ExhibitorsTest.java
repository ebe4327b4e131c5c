/*
 * Drives the exhibitor screens through Robolectric. Each test opens the show's dashboard, follows
 * scheme links or taps list rows, and then checks the resulting lists, detail page, dialogs and
 * user-database rows. The static helpers flatten views to plain text so a whole list can be
 * compared with one string: texts joins visible TextView texts with "|", rows gives one line per
 * row, and tap finds a row by that text. Steps that post work to the main looper are followed by
 * idleFor, so the next assertion sees their effect. query reads the user database directly to
 * check stored bookmarks, visits, downloads and statistics.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Exhibitors, their detail page, the exhibitor search, the hit list and the exhibitor launcher screens. */
public class ExhibitorsTest extends ShowTest {

	/**
	 * Depth-first walk that appends each visible TextView's text plus "|" in child order. Only
	 * TextViews check visibility, so the children of a hidden group are still visited. Example: a
	 * row with title "Acme Instruments" and caption "Booths: 101" yields "Acme Instruments|Booths:
	 * 101|".
	 */
	static String texts(View v) {
		StringBuilder b = new StringBuilder();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) b.append(((TextView) v).getText()).append("|");
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** Each row of the list as its texts, one row a line. */
	static String rows(ListView lv) {
		ListAdapter a = lv.getAdapter();
		StringBuilder b = new StringBuilder();
		// Rows are built fresh with getView(i, null, lv) instead of read from on-screen children,
		// so rows that are not laid out are still included. Section headers come out as rows of
		// their own, such as "A|". A list with no adapter gives "".
		for (int i = 0; a != null && i < a.getCount(); i++) b.append(texts(a.getView(i, null, lv))).append("\n");
		return b.toString();
	}

	/** Taps the first row showing text, or the view with viewId inside it. */
	static void tap(ListView lv, String text, int viewId) throws InterruptedException {
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, lv);
			// Matching is by substring on the flattened text, so the first row containing it wins:
			// "Acme" matches "Acme Instruments|Booths: 101|".
			if (texts(v).contains(text)) {
				// A viewId of 0 clicks the row through the list's item-click path with the
				// adapter's id. Any other id clicks that child inside the freshly built row, so
				// the row's listeners must be attached in getView.
				if (viewId == 0) lv.performItemClick(v, i, a.getItemId(i));
				else v.findViewById(viewId).performClick();
				idleFor(500);
				return;
			}
		}
		// The failure message lists every row, which shows what the list held when no row matched.
		throw new AssertionError("no row " + text + " in\n" + rows(lv));
	}

	static ListView list(Fragment f) {
		return (ListView) f.getView().findViewById(android.R.id.list);
	}

	static void type(Fragment f, int id, String text) {
		((EditText) f.getView().findViewById(id)).setText(text);
	}

	/** Lets the search box's delayed filter run. */
	static void search(Fragment f, String text) throws InterruptedException {
		type(f, R.id.searchText, text);
		// The search box filters only after a delay on the main looper, so its clock is moved one
		// second to fire the filter before idling for the results.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		idleFor(500);
	}

	/**
	 * Each result row becomes its columns as strings joined by ",", ended by ";". For example, one
	 * tag row for e1 that is not deleted reads "e1,0;", and no rows give "".
	 */
	static String query(Context ctx, String sql) {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery(sql, null);
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? "," : "").append(c.getString(i));
			b.append(";");
		}
		c.close();
		return b.toString();
	}

	static String page(ScreenRendererActivity dash) {
		return html(dash.getActiveFragment().getView());
	}

	static void assertHas(String page, String... parts) {
		// Each part is asserted on its own, so a failure names the missing fragment together with
		// the whole page.
		for (String part : parts) assertTrue(part + " in " + page, page.contains(part));
	}

	static void tapPageLink(ScreenRendererActivity dash, String url) throws InterruptedException {
		// Finds the WebView in the active screen whose content contains "<html" and taps the URL
		// as a link on it.
		tapLink(webViewWith(dash.getActiveFragment().getView(), "<html"), url);
		idleFor(500);
	}

	static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String alertTexts() {
		// Returns "" before any dialog has been shown; otherwise it returns the visible texts of
		// the latest dialog's whole window.
		return alert() == null ? "" : texts(alert().getWindow().getDecorView());
	}

	static void clickItem(String text) throws InterruptedException {
		ListView items = alert().getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Items are matched by exact toString equality, not by substring, and are clicked
			// through the shadow so the dialog's own item listener runs.
			if (text.equals(items.getAdapter().getItem(i).toString())) {
				shadowOf(alert()).clickOnItem(i);
				idleFor(500);
				return;
			}
		}
		throw new AssertionError("no item " + text + " in " + alertTexts());
	}

	/** A full sync as the dashboard's sync button starts it. */
	static void sync(ScreenRendererActivity dash) throws Exception {
		follow(dash, SCHEME + "sync");
		// Robolectric records started activities instead of launching them. The LaunchScreen
		// intent is therefore captured and built by hand, and its next recorded start, awaited for
		// up to 60 s, marks the end of the sync.
		idleUntil(() -> shadowOf(dash).peekNextStartedActivity() != null, 5000);
		final LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class, shadowOf(dash).getNextStartedActivity()).setup().get();
		idleUntil(() -> shadowOf(launch).peekNextStartedActivity() != null, 60000);
	}

	static <T extends Activity> T start(Class<T> c, Intent i) throws InterruptedException {
		T a = Robolectric.buildActivity(c, i).setup().get();
		// The one-second idle lets loads posted during setup finish before the caller reads the
		// screen.
		idleFor(1000);
		return a;
	}

	@Test
	public void exhibitorsTileOpensCategoryMenuThenCategoryListThenDetail() throws Exception {
		ScreenRendererActivity dash = openShow();
		assertTrue(html(dash.getWindow().getDecorView()).contains(SCHEME + "exhibitors"));
		Fragment menu = follow(dash, SCHEME + "exhibitors");
		assertTrue(menu instanceof ExhibitorCategoryFragment);
		// The category menu shows each top category with its exhibitor count in brackets.
		assertEquals("Instruments (1)|\nSoftware (1)|\n", rows(list(menu)));

		tap(list(menu), "Instruments", 0);
		Fragment category = dash.getActiveFragment();
		// A category screen lists its sub-categories, then featured exhibitors, then its
		// exhibitors under letter headers, so Acme appears twice.
		assertEquals("Sub-Categories|\nAnalyzers (1)|\nFeatured Exhibitors|\nAcme Instruments|Booths: 101|\nA|\nAcme Instruments|Booths: 101|\n", rows(list(category)));
		tap(list(category), "Analyzers", 0);
		assertEquals("A|\nAcme Instruments|Booths: 101|\n", rows(list(dash.getActiveFragment())));

		tap(list(dash.getActiveFragment()), "Acme", 0);
		assertTrue(dash.getActiveFragment() instanceof ExhibitorDetailFragment);
		String page = page(dash);
		assertHas(page, "<h2>Acme Instruments</h2>",
				"href=\"gagohs2015://map?map=pl1&booth=b1\">Booth 101 - Exhibit Hall</a>",
				"Test and measurement gear.",
				"href=\"gagohs2015://exhibitors?category=c3\"><b>Analyzers</b>",
				"href=\"gagohs2015://product?product=pr1\"",
				"id=\"video_1\"",
				"id=\"handout_1\"");

		// The menu fragment's view is still reachable after navigating deeper, and its
		// all-exhibitors button opens the full list.
		menu.getView().findViewById(R.id.allExhibitorsButton).performClick();
		idleFor(1000);
		assertEquals("A|\nAcme Instruments|Booths: 101|\nB|\nBolt Software|Booths: Annex 3|\n", rows(list(dash.getActiveFragment())));
	}

	@Test
	public void exhibitorListSearchesAndStarsAndFiltersByBookmarksAndVisits() throws Exception {
		ScreenRendererActivity dash = openShow();
		ExhibitorsListFragment all = (ExhibitorsListFragment) follow(dash, SCHEME + "exhibitors?location=none");
		idleFor(500);
		// "bolt" matches a name, and "gear" matches only Acme's description text. The empty search
		// then restores the full list before the star is tapped.
		search(all, "bolt");
		assertEquals("B|\nBolt Software|Booths: Annex 3|\n", rows(list(all)));
		search(all, "gear");
		assertEquals("A|\nAcme Instruments|Booths: 101|\n", rows(list(all)));
		search(all, "");

		// The row's button widget toggles the bookmark, which is stored as a tag row for e1 that
		// is not deleted.
		tap(list(all), "Acme", R.id.button);
		assertEquals("e1,0;", query(dash, "SELECT exhibitorServerId, isDeleted FROM userExhibitorTags"));
		all.listPopupWindow.show();
		// Popup item 0 keeps bookmarked exhibitors, so starred Acme remains. Item 1 keeps visited
		// ones, and since none were visited the list empties.
		all.listPopupWindow.performItemClick(0);
		idleFor(1000);
		assertEquals("A|\nAcme Instruments|Booths: 101|\n", rows(list(all)));
		all.listPopupWindow.show();
		all.listPopupWindow.performItemClick(1);
		idleFor(1000);
		assertEquals("", rows(list(all)));
	}

	@Test
	public void exhibitorDetailTogglesBookmarkAndVisitAndTheSyncSendsThem() throws Exception {
		ScreenRendererActivity dash = openShow();
		follow(dash, SCHEME + "exhibitor?exhibitor=e1");
		idleFor(1000);
		WebView web = webViewWith(dash.getActiveFragment().getView(), "<html");
		tapPageLink(dash, SCHEME + "toggleBookmark?exhibitor=e1");
		assertEquals("e1,0;", query(dash, "SELECT exhibitorServerId, isDeleted FROM userExhibitorTags"));
		// After the tag is written, the page is updated in place through JavaScript rather than
		// reloaded.
		assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("Template.toggleSidebarItem(\"add_favorite\", true"));
		tapPageLink(dash, SCHEME + "toggleVisit?exhibitor=e1");
		assertEquals("e1,0;", query(dash, "SELECT exhibitorServerId, isDeleted FROM userExhibitorVisits"));
		assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("Template.toggleSidebarItem(\"mark_visited\", true"));

		// After the sync, both the tag row and the visit row are marked as synced.
		sync(dash);
		assertEquals("1;", query(dash, "SELECT synced FROM userExhibitorTags"));
		assertEquals("1;", query(dash, "SELECT synced FROM userExhibitorVisits"));
		tapPageLink(dash, SCHEME + "toggleBookmark?exhibitor=e1");
		// Un-bookmarking a synced tag keeps the row but sets isDeleted to 1 and synced back to 0,
		// so the removal stays as a pending change.
		assertEquals("e1,1,0;", query(dash, "SELECT exhibitorServerId, isDeleted, synced FROM userExhibitorTags"));

		Fragment detail = dash.getActiveFragment();
		// An unknown exhibitor id opens no new screen; follow returns the detail fragment that was
		// already active.
		assertEquals(detail, follow(dash, SCHEME + "exhibitor?exhibitor=nobody"));
	}

	@Test
	public void exhibitorDetailLinksOpenNotesMapVideoAndHandoutMenus() throws Exception {
		ScreenRendererActivity dash = openShow();
		follow(dash, SCHEME + "exhibitor?exhibitor=e1");
		idleFor(1000);
		tapPageLink(dash, SCHEME + "notes?exhibitor=e1");
		Fragment notes = dash.getActiveFragment();
		assertTrue(notes instanceof NotesFragment);
		// The notes screen receives the linked exhibitor and the link type as arguments.
		assertEquals("e1", notes.getArguments().getString("linkedId"));
		assertEquals("exhibitor", notes.getArguments().getString("type"));
		dash.popLastFragment();
		idleFor(300);

		tapPageLink(dash, SCHEME + "video?url=" + android.net.Uri.encode("http://127.0.0.1:8089/files/gagohs2015/welcome.mp4"));
		// A video link offers a choice dialog that includes streaming.
		assertTrue(alertTexts().contains("Stream|"));
		String handout = SCHEME + "handout?type=exhibitor&url=" + android.net.Uri.encode("http://127.0.0.1:8089/files/gagohs2015/handout.pdf");
		tapPageLink(dash, handout);
		// The leading "|" comes from an empty first text view in the dialog and is stripped before
		// comparing.
		assertEquals("Download|Email|Take Notes|", alertTexts().replaceAll("^\\|", ""));
		clickItem("Download");
		// The download runs in the background, so the test waits up to 10 s for its row to read
		// completed = 1.
		idleUntil(() -> "eh1,1;".equals(query(dash, "SELECT id, completed FROM userDownloads WHERE owningServerId = 'e1'")), 10000);
		tapPageLink(dash, handout);
		// Once the handout is downloaded, the same link offers "Open", which starts a chooser
		// wrapping a PDF viewing intent.
		clickItem("Open");
		Intent open = shadowOf(dash).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, open.getAction());
		assertEquals("application/pdf", ((Intent) open.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		tapPageLink(dash, SCHEME + "map?map=pl1&booth=b1");
		assertTrue(dash.getActiveFragment() instanceof AcceleratedMapWrapperFragment);
	}

	@Test
	public void exhibitorLaunchersBrowseAllByCategoryAndByLocation() throws Exception {
		ScreenRendererActivity dash = openShow();
		ExhibitorLauncher launcher = start(ExhibitorLauncher.class, new Intent(dash, ExhibitorLauncher.class));
		launcher.findViewById(R.id.allExhibitorsButton).performClick();
		Exhibitors all = start(Exhibitors.class, shadowOf(launcher).getNextStartedActivity());
		assertEquals("A|\nAcme Instruments|Booths: 101|\nB|\nBolt Software|Booths: Annex 3|\n", rows(list(all.getActiveFragment())));
		launcher.findViewById(R.id.allCategoriesButton).performClick();
		Intent categories = shadowOf(launcher).getNextStartedActivity();
		assertEquals("Instruments (1)|\nSoftware (1)|\n", rows(list(start(ExhibitorCategories.class, categories).getActiveFragment())));
		launcher.findViewById(R.id.allLocationsButton).performClick();
		Intent locations = shadowOf(launcher).getNextStartedActivity();
		// Only the category and location buttons log an 'Exhibitor Browse By' statistic, in the
		// order they were pressed; the all-exhibitors button logs none under that action.
		assertEquals("Category;Location;", query(dash, "SELECT serverId FROM userStatistics WHERE action = 'Exhibitor Browse By' ORDER BY rowid"));
		ExhibitorLocations places = start(ExhibitorLocations.class, locations);
		assertEquals("Exhibit Hall|\n", rows(list(places.getActiveFragment())));

		// The single-activity launcher shows the same browse choices as a list whose rows replace
		// the active pane.
		ExhibitorLauncherActivity panes = start(ExhibitorLauncherActivity.class, new Intent(dash, ExhibitorLauncherActivity.class));
		assertEquals("Browse by Category|\nBrowse by Location|\n", rows(list(panes.getActiveFragment())));
		tap(list(panes.getActiveFragment()), "Browse by Location", 0);
		assertEquals("Exhibit Hall|\n", rows(list(panes.getActiveFragment())));
		tap(list(panes.getActiveFragment()), "Exhibit Hall", 0);
		assertEquals("A|\nAcme Instruments|Booths: 101|\n", rows(list(panes.getActiveFragment())));
		assertEquals("A|\nAcme Instruments|Booths: 101|\n", rows(list(follow(dash, SCHEME + "exhibitors?location=pl1"))));
	}

	@Test
	public void exhibitorSearchOpensTheBoothOnItsMapOrTheDetailWithoutBooth() throws Exception {
		ScreenRendererActivity dash = openShow();
		Fragment search = follow(dash, SCHEME + "exhibitorSearch");
		assertEquals("Acme Instruments|\nBolt Software|\n", rows(list(search)));
		search(search, "bolt");
		assertEquals("Bolt Software|\n", rows(list(search)));
		// Bolt's row opens its detail page, while Acme's row opens the map screen.
		tap(list(search), "Bolt", 0);
		assertTrue(dash.getActiveFragment() instanceof ExhibitorDetailFragment);
		dash.popLastFragment();
		idleFor(300);
		search(search, "acme");
		tap(list(search), "Acme", 0);
		assertTrue(dash.getActiveFragment() instanceof AcceleratedMapWrapperFragment);
	}

	@Test
	public void hitListRoutesBookmarkedBoothsAndCountsVisits() throws Exception {
		ScreenRendererActivity dash = openShow();
		// With no bookmarks, the hit list shows only its hint text.
		assertTrue(texts(follow(dash, SCHEME + "hitList").getView()).contains("Bookmark exhibitors to list the booths to visit."));
		follow(dash, SCHEME + "exhibitor?exhibitor=e1");
		idleFor(1000);
		tapPageLink(dash, SCHEME + "toggleBookmark?exhibitor=e1");
		follow(dash, SCHEME + "hitList");
		idleFor(500);
		// With a bookmark, following hitList first puts an HTML screen on top; popping it reveals
		// the hit list.
		assertTrue(dash.getActiveFragment() instanceof HTMLViewFragment);
		dash.popLastFragment();
		idleFor(500);
		Fragment hitList = dash.getActiveFragment();
		// The first row picks the route start, and each bookmarked exhibitor follows as a numbered
		// row with its booth and a route button.
		assertEquals("Default Entrance|Tap to select a booth or exit to start at.|\n1. Acme Instruments|101|Route|\n", rows(list(hitList)));
		assertTrue(texts(hitList.getView()).startsWith("0% Visited|"));
		tap(list(hitList), "Acme", R.id.route);
		assertTrue(dash.getActiveFragment() instanceof AcceleratedMapWrapperFragment);
		// The route button opens the map with the booths to visit passed as an argument.
		assertTrue(dash.getActiveFragment().getArguments().containsKey("booths"));
		dash.popLastFragment();
		idleFor(500);

		// The row's bookmark widget marks the exhibitor visited, which moves the visited share
		// from 0% to 100%.
		tap(list(hitList), "Acme", R.id.bookmark);
		idleFor(500);
		assertEquals("e1,0;", query(dash, "SELECT exhibitorServerId, isDeleted FROM userExhibitorVisits"));
		assertTrue(texts(hitList.getView()).startsWith("100% Visited|"));
		tap(list(hitList), "Acme", 0);
		assertTrue(dash.getActiveFragment() instanceof ExhibitorDetailFragment);
	}
}
