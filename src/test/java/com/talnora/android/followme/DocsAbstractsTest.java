/*
 * Drives the abstracts screens of the show app under Robolectric, starting each test from the
 * dashboard that openShow returns and moving by following SCHEME links or tapping list rows. The
 * tests cover drilling from abstract type down to a detail page, searching and favorite-filtering
 * the full list, the detail page's content and its bookmark and visit toggles as stored in
 * UserDatabase, the unlock-code dialog for locked abstracts, and the older activity-based list and
 * detail screens. Expected text comes either from fixed strings in the test show or from showValue
 * queries against its database.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class DocsAbstractsTest extends DocsShowTest {

	/** Types into the search box and waits out the search's start delay. */
	private static void search(Fragment list, String text) {
		((EditText) list.getView().findViewById(R.id.searchText)).setText(text);
		// The looper is moved 600 ms ahead in virtual time, so the search must start within that
		// span or the following row assertions still see the unfiltered list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/**
	 * Waits up to 5000 ms for the fragment's HTML to contain the text, then takes a fresh
	 * snapshot, so callers can use it both as a wait and to get the page for further contains
	 * checks.
	 */
	private static String page(final Fragment f, final String text) throws InterruptedException {
		idleUntil(() -> html(f.getView()).contains(text), 5000);
		return html(f.getView());
	}

	@Test
	public void abstractsRouteDrillsFromTypeToSubcategoryToDetail() throws Exception {
		ScreenRendererActivity dash = openShow();
		ListView lv = list(follow(dash, SCHEME + "abstracts"));
		// Row 0 is a header, so tapping index 1 in each step picks the first real entry.
		assertRows(lv, "Abstracts", "Abstract Types", "Abstract Categories", "All Abstracts");
		lv = list(tap(dash, lv, 1));
		assertRows(lv, "Abstracts", "poster", "talk");
		lv = list(tap(dash, lv, 1));
		assertRows(lv, "Abstracts", "Sensors");
		lv = list(tap(dash, lv, 1));
		assertRows(lv, "Abstracts", "Front Ends");
		lv = list(tap(dash, lv, 1));
		// In the final list the letter header "L" sits at index 0, and index 1 is the abstract
		// itself.
		assertRows(lv, "L", "Low-noise Sensing");
		Fragment detail = tap(dash, lv, 1);
		assertTrue(detail instanceof AbstractDetailFragment);
		page(detail, "Low-noise Sensing");
	}

	@Test
	public void allAbstractsHideFullEmbargoAndSearchAuthorsAndFavorites() throws Exception {
		ScreenRendererActivity dash = openShow();
		// Index 3 is "All Abstracts", after the header and the two category rows.
		Fragment all = tap(dash, list(follow(dash, SCHEME + "abstracts")), 3);
		assertRows(list(all), "A", "Actuator Control", "L", "Low-noise Sensing");
		TextView empty = (TextView) all.getView().findViewById(android.R.id.empty);
		search(all, "xyzzy");
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("There are no Abstracts", empty.getText().toString());
		// A lowercase query matches the author shown as "Kim Ode" on Actuator Control, so author
		// search ignores case, and the empty view hides again once rows exist.
		search(all, "kim ode");
		assertRows(list(all), "A", "Actuator Control");
		assertEquals(View.GONE, empty.getVisibility());
		// Clearing the query restores the four rows, so index 3 below is "Low-noise Sensing" (0
		// "A", 1 "Actuator Control", 2 "L", 3 "Low-noise Sensing").
		search(all, "");

		Fragment detail = tap(dash, list(all), 3);
		tapLink(webViewWith(detail.getView(), "toggleBookmark"), SCHEME + "toggleBookmark");
		dash.onBackPressed();
		// The 300 ms idle lets the back navigation finish before the active fragment is checked.
		idleFor(300);
		assertSame(all, dash.getActiveFragment());
		// The action bar items are read by field name, so renaming that field breaks this test.
		List<View> bar = ReflectionHelpers.getField(all, "actionbarMenuItems");
		assertEquals(1, bar.size());
		// The only item filters to favorites, leaving just the abstract bookmarked above.
		bar.get(0).performClick();
		assertRows(list(all), "L", "Low-noise Sensing");
	}

	@Test
	public void abstractDetailShowsPaperFetchesBodyAndTogglesFavoriteAndVisit() throws Exception {
		ScreenRendererActivity dash = openShow();
		Fragment detail = follow(dash, SCHEME + "abstract?abstract=pa1");
		String html = page(detail, "Low-noise Sensing");
		// Values from showValue come from the show database, so the check follows the data rather
		// than fixed strings.
		for (String shown : new String[] { "P-1", "Sensors", "Front Ends", "Lee Park", SCHEME + "event?event=sc2", "toggleBookmark", "toggleVisit",
				showValue("SELECT fullPaper FROM papers WHERE serverId = 'pa1'"), showValue("SELECT name FROM speakers WHERE rowid = 2") }) {
			assertTrue(shown, html.contains(shown));
		}
		WebView web = webViewWith(detail.getView(), "toggleBookmark");
		// The body text reaches the page through evaluated JavaScript, not the initial HTML, so
		// the test waits on the last script run.
		idleUntil(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("half the noise"), 5000);

		tapLink(web, SCHEME + "toggleBookmark");
		assertTrue(UserDatabase.isAbstractBookmarked(dash, "pa1"));
		assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("Template.toggleSidebarItem(\"add_favorite\", true"));
		tapLink(web, SCHEME + "toggleVisit");
		assertTrue(UserDatabase.isAbstractVisited(dash, "pa1"));
		// A second tap turns the visit flag off again, and the page is told through a mark_visited
		// update with false.
		tapLink(web, SCHEME + "toggleVisit");
		assertFalse(UserDatabase.isAbstractVisited(dash, "pa1"));
		assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("Template.toggleSidebarItem(\"mark_visited\", false"));
	}

	@Test
	public void lockedAbstractsAskForACodeWhichTheServerRefuses() throws Exception {
		ScreenRendererActivity dash = openShow();
		// The lock flag is put into the JSON object that getShowRecord returns; the finally block
		// removes it so a failed assertion does not leave abstracts locked for later tests.
		JSONObject locked = SyncEngine.getShowRecord(dash).getJSONObject("features").getJSONObject("locked");
		locked.put("abstracts", true);
		try {
			Fragment before = dash.getActiveFragment();
			follow(dash, SCHEME + "abstracts");
			// The 500 ms idle gives the unlock dialog time to appear before it is looked up.
			idleFor(500);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) ask.findViewById(R.id.unlock_code)).setText("GUESS");
			press(DialogInterface.BUTTON_POSITIVE);
			idleUntil(() -> "Error Unlocking Features: Invalid code".equals(ShadowToast.getTextOfLatestToast()), 5000);
			assertFalse(AbstractsListFragment.areAbstractsUnlocked(dash));
			// A refused code must not navigate, so the fragment from before the link is still
			// active.
			assertSame(before, dash.getActiveFragment());
		} finally {
			locked.remove("abstracts");
		}
	}

	@Test
	public void legacyListByTypeOpensDetailActivityWithBodyEmbargoed() throws Exception {
		ScreenRendererActivity dash = openShow();
		// The legacy list filters by the "type" extra; "talk" yields only Actuator Control.
		Intent talks = new Intent(dash, AbstractsList.class).putExtra("type", "talk");
		AbstractsList legacy = Robolectric.buildActivity(AbstractsList.class, talks).setup().get();
		ListView lv = legacy.getListView();
		assertRows(lv, "A", "Actuator Control");
		click(lv, 1);
		Intent open = started(legacy, AbstractDetail.class);
		// The detail intent carries the row id as a long, 3 for Actuator Control, with -1 as the
		// missing default.
		assertEquals(3L, open.getLongExtra("id", -1));
		final AbstractDetail detail = Robolectric.buildActivity(AbstractDetail.class, open).setup().get();
		idleUntil(() -> html(detail.getWindow().getDecorView()).contains("Actuator Control"), 5000);
		String html = html(detail.getWindow().getDecorView());
		assertTrue(html.contains("Kim Ode"));
		// The embargoed body text and the "Loading..." placeholder are both absent, so the page
		// finished without showing the held body.
		assertFalse(html.contains("Body held until tomorrow."));
		assertFalse(html.contains("Loading..."));
	}
}
