/*
 * Covers the news, offers and hunt screens and the tablet dashboard. News rows open either a body
 * page or a linked URL; an offer image opens another screen only when a touch lands in its active
 * region; hunt goals accept codes, report each result in a dialog, and are posted to the server
 * and marked synced by SyncEngine.sendUserInformation. The tablet test uses a large landscape
 * configuration to check the welcome page shown beside the dashboard.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.talnora.android.followme.gagohs2015.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class DocsNewsTest extends DocsShowTest {

	/**
	 * Reads the title of the newest alert dialog, which is how the hunt tests see whether a code
	 * was accepted.
	 */
	private static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** Types a code into the hunt's code dialog and presses OK. */
	private static void enterCode(String code) throws InterruptedException {
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(code);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Lifts a finger at a point of the 320x417 offer page. */
	private static void touch(ImageView image, float x, float y) throws InterruptedException {
		// Touches are given in the 320x417 layout of the offer page and scaled to the drawable's
		// own pixels; for a drawable 640 wide, x 160 becomes 320.
		Drawable d = image.getDrawable();
		long now = SystemClock.uptimeMillis();
		// Only an ACTION_UP is sent, since the region check reacts to the finger being lifted.
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x / 320 * d.getIntrinsicWidth(), y / 417 * d.getIntrinsicHeight(), 0));
		idleFor(300);
	}

	@Test
	public void newsOpensTheBodyOrTheLinkedPage() throws Exception {
		ScreenRendererActivity dash = openShow();
		ListView lv = list(follow(dash, SCHEME + "news"));
		assertRows(lv, "Registration opens at 8:00", "Show guide online");
		final Fragment body = tap(dash, lv, 0);
		assertTrue(body instanceof HTMLViewFragment);
		idleUntil(() -> html(body.getView()).contains("Badges can be picked up at the north entrance"), 5000);
		dash.onBackPressed();
		idleFor(300);
		Fragment page = tap(dash, list(dash.getActiveFragment()), 1);
		// The linked news item loads the url stored for n2 in the show database instead of a body
		// page.
		assertEquals(showValue("SELECT url FROM news WHERE serverId = 'n2'"), shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void offersOpenTheCouponWhoseRegionFollowsItsAction() throws Exception {
		ScreenRendererActivity dash = openShow();
		ListView lv = list(follow(dash, SCHEME + "offers"));
		assertRows(lv, "Acme Instruments");
		final Fragment offer = tap(dash, lv, 0);
		assertTrue(offer instanceof FullScreenAdViewFragment);
		final ImageView image = (ImageView) offer.getView().findViewById(R.id.adImage);
		// The drawable loads later, and an intrinsic width of 0 would scale every touch to the
		// left edge, so the test waits for a real size.
		idleUntil(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() > 0, 5000);
		// A touch high on the page hits no region and the offer stays active, while one near the
		// bottom opens the exhibitor detail.
		touch(image, 160, 100);
		assertSame(offer, dash.getActiveFragment());
		touch(image, 160, 360);
		assertTrue(dash.getActiveFragment() instanceof ExhibitorDetailFragment);
	}

	@Test
	public void huntCodesCompleteGoalsOnceAndTheSyncSendsThem() throws Exception {
		ScreenRendererActivity dash = openShow();
		Fragment hunt = follow(dash, SCHEME + "hunt");
		ListView lv = list(hunt);
		assertRows(lv, "Visit the Acme booth", "Rate the keynote");
		tap(dash, lv, 0);
		enterCode("NOPE");
		assertEquals("Invalid Code", dialogTitle());
		tap(dash, lv, 0);
		// The lowercase code is accepted, so code checks ignore case.
		enterCode("acme15");
		assertEquals("Success", dialogTitle());
		// The same code through a link reports "Already Completed", so each goal completes only
		// once.
		follow(dash, SCHEME + "huntCode?code=ACME15");
		assertEquals("Already Completed", dialogTitle());

		SyncEngine.sendUserInformation(dash);
		List<Object> sent = server.posted("gagohs2015", "hunt");
		// The newest hunt post holds the goal as "item", with the code in upper case.
		Map<?, ?> goal = (Map<?, ?>) ((Map<?, ?>) sent.get(sent.size() - 1)).get("item");
		assertEquals("h1", goal.get("id"));
		assertEquals("ACME15", goal.get("code"));
		// After sending, the completed goal g1 is marked synced with 1.
		Cursor c = UserDatabase.getDatabase(dash).rawQuery("SELECT synced FROM completedGoals WHERE goalId = 'g1'", null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(0));
		c.close();

		// The second goal opens a survey, passing the survey list and the goal id g2 as arguments.
		Fragment survey = tap(dash, list(hunt), 1);
		assertTrue(survey instanceof SurveyFragment);
		assertEquals("sv1", survey.getArguments().getStringArrayList("surveys").get(0));
		assertEquals("g2", survey.getArguments().getString("surveyGoalId"));
	}

	/**
	 * A 720dp-wide landscape screen selects the tablet layout, where the welcome page sits beside
	 * the dashboard.
	 */
	@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
	@Test
	public void tabletPairsTheDashboardWithTheWelcomePage() throws Exception {
		ScreenRendererActivity dash = openShow();
		String html = html(dash.getWindow().getDecorView());
		assertTrue(html.contains("Welcome to GAGOHS 2015, optimized for Android tablets!"));
	}
}
