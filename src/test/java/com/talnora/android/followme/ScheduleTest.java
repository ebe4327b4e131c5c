/*
 * Exercises the event-browsing lists, the event page, surveys and ratings, what's-on-now and
 * universal search. Each test follows an app link, taps a list row or a web link, and then reads
 * the effects from the user database with userDb or from the sync payloads with posted. texts and
 * rows flatten each list row into bracketed TextView strings, so a whole list can be compared as
 * one string. open clears UserDatabase's static helper before calling openShow, so each test
 * reaches its own application's database. later advances the main looper's clock so that delayed
 * work, such as a search after typing, runs before rows are read.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.talnora.android.followme.gagohs2015.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The schedule area's events, tracks, event page, survey, rating, what's on now and search. */
public class ScheduleTest extends ShowTest {

	/**
	 * Walks depth-first: a TextView yields "[text]", a ViewGroup yields its children's results
	 * concatenated in order, and any other view yields "". A row with a title and a subtitle
	 * therefore reads as "[title][subtitle]".
	 */
	static String texts(View v) {
		if (v instanceof TextView) return "[" + ((TextView) v).getText() + "]";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** The text of each row of the screen's list, as its adapter draws it. */
	static List<String> rows(Fragment f) {
		// Every list screen here uses the platform list id.
		ListView lv = (ListView) f.getView().findViewById(android.R.id.list);
		List<String> rows = new ArrayList<String>();
		// Each row is built fresh from the adapter with no recycled view, so its text reflects the
		// current data.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) rows.add(texts(lv.getAdapter().getView(i, null, lv)));
		return rows;
	}

	/** Taps the first row showing the text, as the user does. */
	static Fragment tapRow(com.mivarix.paneslayout.PanesActivity a, Fragment f, String text) throws InterruptedException {
		ListView lv = (ListView) f.getView().findViewById(android.R.id.list);
		int i = 0;
		while (!texts(lv.getAdapter().getView(i, null, lv)).contains(text)) i++;
		// Clicks with the row's view, position and id as the list would, then returns whichever
		// fragment is active afterwards.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
		idleFor(300);
		return a.getActiveFragment();
	}

	/** Lets the app's delayed work of the next ms run, then what it started. */
	static void later(long ms) throws InterruptedException {
		// Advancing the shadow main looper by ms runs the posts that fall due in that span. The
		// extra 300 ms lets whatever they posted run in turn.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
		idleFor(300);
	}

	/**
	 * Opens the show on a device of its own: UserDatabase keeps its database open for the life of
	 * the process, so it is made to open this device's one.
	 */
	static ScreenRendererActivity open() throws Exception {
		// The static field is cleared by reflection, so the next getDatabase opens the database of
		// the current application instead of keeping an earlier one.
		java.lang.reflect.Field helper = UserDatabase.class.getDeclaredField("helper");
		helper.setAccessible(true);
		helper.set(null, null);
		return openShow();
	}

	static String userDb(String sql) {
		// The query runs on the current Robolectric application's user database, with no bound
		// arguments.
		Cursor c = UserDatabase.getDatabase(org.robolectric.RuntimeEnvironment.getApplication()).rawQuery(sql, null);
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) {
			// Columns are joined with '|' and each row ends with ';'. Two rows of two columns give
			// "a1|b1;a2|b2;", no rows give "", and the result is compared as a string.
			for (int i = 0; i < c.getColumnCount(); i++) b.append(i == 0 ? "" : "|").append(c.getString(i));
			b.append(";");
		}
		c.close();
		return b.toString();
	}

	@Test
	public void eventsLinkBrowsesByTrackTypeThenTrackToThatTracksDays() throws Exception {
		ScreenRendererActivity a = open();
		Fragment menu = follow(a, SCHEME + "events");
		assertTrue(menu instanceof TracksFilterFragment);
		// The events link opens three browse options, in this order.
		assertEquals("[[Browse by Day], [Browse by Topic], [Browse by Track]]", rows(menu).toString());

		Fragment tracks = tapRow(a, menu, "Browse by Track");
		assertTrue(tracks instanceof TracksListFragment);
		assertEquals("[[Keynotes], [Posters]]", rows(tracks).toString());

		Fragment list = tapRow(a, tracks, "Posters");
		assertTrue(list instanceof EventsListFragment);
		String shown = rows(list).toString();
		assertTrue(shown, shown.contains("[Poster Session]") && !shown.contains("Keynote"));
		// Opening the Posters track logs one "Track Click" statistic under the track's server id
		// t2.
		assertEquals("Track Click", userDb("SELECT action FROM userStatistics WHERE serverId = 't2'").replace(";", ""));
	}

	@Test
	public void entertainmentLinkOffersItsTrackOrEveryDayOfItsType() throws Exception {
		ScreenRendererActivity a = open();
		Fragment tracks = follow(a, SCHEME + "entertainment");
		assertTrue(tracks instanceof TracksListFragment);
		assertEquals("[[Music]]", rows(tracks).toString());
		// This title view is the "Browse By Day" entry, which is clicked further down.
		TextView byDay = (TextView) tracks.getView().findViewById(R.id.list_complex_title);
		assertEquals("Browse By Day", byDay.getText().toString());

		Fragment music = tapRow(a, tracks, "Music");
		assertTrue(music instanceof EventsListFragment);
		assertTrue(rows(music).toString().contains("[Evening Concert]"));

		// Returning to the track list before clicking makes the by-day screen open from it.
		a.popLastFragment();
		byDay.performClick();
		idleFor(300);
		Fragment days = a.getActiveFragment();
		assertTrue(rows(days).toString(), rows(days).toString().contains("[Evening Concert]"));
		((ViewGroup) days.getView().findViewById(R.id.day_button_container)).getChildAt(1).performClick();
		// The second day button switches the list to the second day, which holds Jazz Brunch.
		assertTrue(rows(days).toString(), rows(days).toString().contains("[Jazz Brunch]"));
	}

	@Test
	public void eventsByDaySearchAllDaysOfTheTypeAndHandTheTextToGlobalSearch() throws Exception {
		ScreenRendererActivity a = open();
		Fragment list = tapRow(a, follow(a, SCHEME + "events"), "Browse by Day");
		assertTrue(list instanceof EventsListFragment);
		((ViewGroup) list.getView().findViewById(R.id.day_button_container)).getChildAt(1).performClick();
		String day = rows(list).toString();
		// The second day lists Poster Session but neither Poster Walkthrough nor Evening Concert,
		// which are of another day or type.
		assertTrue(day, day.contains("[Poster Session]") && !day.contains("Poster Walkthrough") && !day.contains("Evening Concert"));

		EditText search = (EditText) list.getView().findViewById(R.id.searchText);
		search.setText("terrace");
		// Every setText is followed by later(600), so the search's delayed work has run before the
		// rows are read.
		later(600);
		// A word that matches no event empties the list.
		assertTrue(rows(list).toString(), rows(list).isEmpty());
		search.setText("keynote keynote");
		later(600);
		// A repeated word still finds the keynote at the top.
		assertTrue(rows(list).toString(), rows(list).toString().startsWith("[[Opening Keynote]"));
		search.setText("keynote");
		later(600);
		// While search text is set, the date bar is hidden and the results span all days of the
		// type.
		assertEquals(View.GONE, list.getView().findViewById(R.id.dateLayout).getVisibility());
		assertTrue(rows(list).toString(), rows(list).toString().startsWith("[[Opening Keynote]"));

		Fragment detail = tapRow(a, list, "Opening Keynote");
		assertTrue(detail instanceof EventDetailFragment);
		assertEquals(1, detail.getArguments().getLong("id"));
		a.popLastFragment();
		View banner = list.getView().findViewById(R.id.search_layout);
		// After a search the banner is visible, and clicking it passes the same text to universal
		// search as "query".
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();
		idleFor(300);
		assertTrue(a.getActiveFragment() instanceof UniversalSearchFragment);
		assertEquals("keynote", a.getActiveFragment().getArguments().getString("query"));
	}

	@Test
	public void listStarBookmarksEventOnceAllowedAndSyncSendsIt() throws Exception {
		ScreenRendererActivity a = open();
		long now = System.currentTimeMillis() / 1000;
		// An own item of 30 minutes starting now, so the bookmark in the next step overlaps it.
		UserDatabase.getDatabase(a).execSQL("INSERT INTO userScheduleItems (name, date, duration, color) VALUES ('Lunch', ?, 30, 8385)", new Object[] {now});
		Fragment list = follow(a, SCHEME + "events?track=t1");
		ListView lv = (ListView) list.getView().findViewById(android.R.id.list);
		View star = lv.getAdapter().getView(1, null, lv).findViewById(R.id.button);
		star.performClick();
		// The overlap only triggers a toast, and the next check shows the bookmark is still saved,
		// unsynced and not deleted.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Your Schedule already contains Lunch between"));
		assertEquals("sc1|12607521|0|0;", userDb("SELECT scheduleServerId, color, isDeleted, synced FROM userScheduleItems WHERE scheduleServerId IS NOT NULL"));

		SyncEngine.sendUserInformation(a);
		// After a sync the bookmark is marked synced and has a server id. A second star tap then
		// flags it deleted and unsynced again.
		assertEquals("1|1;", userDb("SELECT synced, serverId IS NOT NULL FROM userScheduleItems WHERE scheduleServerId = 'sc1'"));
		star.performClick();
		assertEquals("1|0;", userDb("SELECT isDeleted, synced FROM userScheduleItems WHERE scheduleServerId = 'sc1'"));

		follow(a, SCHEME + "entertainment").getView().findViewById(R.id.list_complex_title).performClick();
		idleFor(300);
		list = a.getActiveFragment();
		((ViewGroup) list.getView().findViewById(R.id.day_button_container)).getChildAt(1).performClick();
		lv = (ListView) list.getView().findViewById(android.R.id.list);
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.button).performClick();
		// Starring sc4 on the second entertainment day raises this dialog, and no row is written
		// for it.
		assertEquals("Unable to add to your schedule", shadowTitle());
		assertEquals("", userDb("SELECT rowid FROM userScheduleItems WHERE scheduleServerId = 'sc4'"));
	}

	static String shadowTitle() {
		// Reads the title of the latest dialog through its Robolectric shadow.
		return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void eventPageShowsTheSessionAndItsButtonToggleTheBookmark() throws Exception {
		ScreenRendererActivity a = open();
		Fragment detail = follow(a, SCHEME + "event?event=sc1");
		assertTrue(detail instanceof EventDetailFragment);
		String page = html(detail.getView());
		// The page must carry the room's map link, the track link and the handout, bookmark,
		// rating and check-in links for sc1.
		for (String s : new String[] {"<h2>Opening Keynote</h2>", "map?map=pl1&booth=b2\">Room A</a>", "Dana Reyes", "events?track=t1&type=Keynote\">Keynotes",
				"handout?type=event&rowId=1", "addToSchedule?session=sc1", "rateSession?session=sc1", "sessionCheckin?session=sc1"}) {
			assertTrue(s, page.contains(s));
		}
		WebView web = webViewWith(detail.getView(), "Opening Keynote");
		tapLink(web, SCHEME + "addToSchedule?session=sc1");
		assertEquals("sc1|0;", userDb("SELECT scheduleServerId, isDeleted FROM userScheduleItems"));
		// The page's toggle is driven by a javascript URL loaded into the web view. A second tap
		// on the same link flags the bookmark deleted.
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("toggleSidebarItem(\"add_schedule_session\", true"));
		tapLink(web, SCHEME + "addToSchedule?session=sc1");
		assertEquals("sc1|1;", userDb("SELECT scheduleServerId, isDeleted FROM userScheduleItems"));
	}

	@Test
	public void rateAndCheckInOpenOnlyOnceTheSessionHasStarted() throws Exception {
		ScreenRendererActivity a = open();
		WebView web = webViewWith(follow(a, SCHEME + "event?event=sc1").getView(), "Opening Keynote");
		tapLink(web, SCHEME + "rateSession?session=sc1");
		idleFor(300);
		Fragment survey = a.getActiveFragment();
		assertTrue(survey instanceof SurveyFragment);
		// The survey screen gets the survey list, printed as "[sv1]", and the session as otherId.
		assertEquals("[sv1]sc1", survey.getArguments().getSerializable("surveys").toString() + survey.getArguments().getString("otherId"));
		a.popLastFragment();
		tapLink(web, SCHEME + "sessionCheckin?session=sc1");
		idleFor(500);
		Fragment checkin = a.getActiveFragment();
		assertTrue(checkin instanceof HTMLViewFragment);
		String fmid = ShellUtils.getSharedPreferences(a, "Prefs", 0).getString("FMID", "");
		// The check-in page's URL is built from this device's FMID and the session id.
		assertEquals("http://127.0.0.1:8089/gagohs2015/attendees/" + fmid + "/schedules/sc1/checkin", checkin.getArguments().getString("url"));
		a.popLastFragment();

		web = webViewWith(follow(a, SCHEME + "event?event=sc2").getView(), "Poster Session");
		tapLink(web, SCHEME + "rateSession?session=sc2");
		// sc2 has not started, so rating shows the not-yet message and check-in shows an
		// "unavailable" dialog.
		assertEquals(a.getString(R.string.rate_session_not_yet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		tapLink(web, SCHEME + "sessionCheckin?session=sc2");
		assertEquals("Checkin Unavailable", shadowTitle());
		// The early attempt is logged under the session's own server id, s2, not under sc2.
		assertEquals("s2;", userDb("SELECT serverId FROM userStatistics WHERE action = 'Early Checking Attempted'"));
		assertTrue(a.getActiveFragment() instanceof EventDetailFragment);

		// sc4's page offers no rating link at all.
		assertFalse(html(follow(a, SCHEME + "event?event=sc4").getView()).contains("rateSession"));
	}

	@Test
	public void eventPageLinksOpenNotesMapHandoutDownloadAndTrackEvents() throws Exception {
		ScreenRendererActivity a = open();
		Fragment detail = follow(a, SCHEME + "event?event=sc1");
		WebView web = webViewWith(detail.getView(), "Opening Keynote");
		tapLink(web, SCHEME + "notes?session=sc1");
		idleFor(300);
		assertTrue(a.getActiveFragment() instanceof NotesFragment);
		// The notes screen gets the session id, the type "event" and the session name.
		assertEquals("sc1 event Opening Keynote", a.getActiveFragment().getArguments().getString("linkedId") + " " + a.getActiveFragment().getArguments().getString("type")
				+ " " + a.getActiveFragment().getArguments().getString("linkedName"));
		a.popLastFragment();

		tapLink(web, SCHEME + "map?map=pl1&booth=b2");
		idleFor(500);
		assertTrue(a.getActiveFragment() instanceof AcceleratedMapWrapperFragment);
		assertEquals("b2", a.getActiveFragment().getArguments().getString("initialBoothServerId"));
		// Opening the map from an event logs a "Locate Event on Map" statistic for sc1.
		assertEquals("sc1;", userDb("SELECT serverId FROM userStatistics WHERE action = 'Locate Event on Map'"));
		a.popLastFragment();

		tapLink(web, SCHEME + "handout?type=event&rowId=1");
		android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download", shadowOf(menu).getItems()[0].toString());
		shadowOf(menu).clickOnItem(0);
		// The download runs in the background, so the test waits up to 10000 ms for the completed
		// flag before checking the stored row.
		idleUntil(() -> userDb("SELECT completed FROM userDownloads").equals("1;"), 10000);
		assertEquals("sessionHandout|s1|sh1|Keynote slides;", userDb("SELECT type, owningServerId, id, name FROM userDownloads"));

		tapLink(web, SCHEME + "events?track=t1&type=Keynote");
		idleFor(300);
		assertTrue(a.getActiveFragment() instanceof EventsListFragment);
		assertTrue(rows(a.getActiveFragment()).toString().contains("[Opening Keynote]"));

		detail = follow(a, SCHEME + "event?event=sc3");
		assertTrue(html(detail.getView()).contains("href=\"gagohs2015://documents/arbitrarybutton\">Program notes</a>"));
		tapLink(webViewWith(detail.getView(), "Program notes"), SCHEME + "documents/arbitrarybutton");
		idleFor(300);
		// The arbitrary button logs its session id together with the root of its link as subId,
		// and then opens the documents screen.
		assertEquals("s3|gagohs2015://documents;", userDb("SELECT serverId, subId FROM userStatistics WHERE action = 'Arbitrary Button Clicked'"));
		assertTrue(a.getActiveFragment() instanceof ShowDocumentsFragment);
	}

	@Test
	public void eventPageOpensItsTopicsExhibitorAndAbstractAndStarsTheAbstract() throws Exception {
		ScreenRendererActivity a = open();
		Fragment detail = follow(a, SCHEME + "event?event=sc2");
		String page = html(detail.getView());
		// The sc2 page must show a linked event, the exhibitor link, the abstract and its bookmark
		// link.
		for (String s : new String[] {"future\" id=\"\" href=\"event://5\"><b><span class=\"label\">", "Poster Walkthrough", "exhibitor://1\">Acme Instruments",
				"bookmarkabstract://pa1", "abstract://1\">P-1. Low-noise Sensing"}) {
			assertTrue(s, page.contains(s));
		}
		WebView web = webViewWith(detail.getView(), "Poster Session");
		tapLink(web, "event://5");
		idleFor(300);
		assertEquals(5, a.getActiveFragment().getArguments().getLong("id"));
		assertTrue(html(a.getActiveFragment().getView()), html(a.getActiveFragment().getView()).contains("event?event=sc2&position=right\">Poster Session</a>"));
		a.popLastFragment();
		tapLink(web, SCHEME + "addToSchedule?session=sc2");
		assertEquals("sc2;", userDb("SELECT scheduleServerId FROM userScheduleItems"));
		tapLink(web, "exhibitor://1");
		idleFor(300);
		assertTrue(a.getActiveFragment() instanceof ExhibitorDetailFragment);
		assertEquals(1, a.getActiveFragment().getArguments().getLong("id"));
		a.popLastFragment();
		tapLink(web, "abstract://1");
		idleFor(300);
		assertTrue(a.getActiveFragment() instanceof AbstractDetailFragment);
		a.popLastFragment();
		tapLink(web, "bookmarkabstract://pa1");
		// Bookmarking an abstract stores a tag with deleted 0 and then stars the button through
		// the page's JavaScript.
		assertEquals("pa1|0;", userDb("SELECT serverId, deleted FROM userAbstractTags"));
		assertEquals("Template.setButtonStarred(\"pa1\", true)", shadowOf(web).getLastEvaluatedJavascript());
	}
	/** What the stand-in received of the kind from this device's account. */
	static String posted(ScreenRendererActivity a, String kind) {
		// Keeps only the payloads whose fm_id equals this device's FMID and concatenates their
		// "item" values in order. It returns "" when none match.
		String fmid = ShellUtils.getSharedPreferences(a, "Prefs", 0).getString("FMID", "");
		StringBuilder b = new StringBuilder();
		for (Object o : server.posted("gagohs2015", kind)) {
			if (fmid.equals(((java.util.Map<?, ?>) o).get("fm_id"))) b.append(((java.util.Map<?, ?>) o).get("item"));
		}
		return b.toString();
	}

	@Test
	public void surveyAnswersAreSavedShownAgainAndSentWithTheNextSync() throws Exception {
		ScreenRendererActivity a = open();
		Fragment survey = follow(a, SCHEME + "survey?survey=sv1&otherId=sc1");
		// The form fields follow kind_index_survey_other, so the rating is question 0 and the
		// single select is question 1.
		tapLink(webViewWith(survey.getView(), "How was the session?"), SCHEME + "submitTemplate?rating_0_sv1_sc1=4&singleselect_1_sv1_sc1=Yes");
		assertEquals("sv1|sc1|0;", userDb("SELECT surveyServerId, otherId, synced FROM survey_responses"));
		// The rating is stored as 4 and the "Yes" choice as 0, with one row per question ordered
		// by id.
		assertEquals("0|4;1|0;", userDb("SELECT questionId, value FROM survey_response_answers ORDER BY questionId"));
		assertEquals("sv1;", userDb("SELECT serverId FROM userStatistics WHERE action = 'Survey Saved'"));
		assertEquals("Survey Submitted", shadowTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
		idleFor(300);
		assertFalse(a.getActiveFragment() instanceof SurveyFragment);

		String again = html(follow(a, SCHEME + "survey?survey=sv1&otherId=sc1").getView());
		// Reopening the survey checks the saved answers again.
		assertTrue(again, again.contains("value=\"4\" checked") && again.contains("value=\"Yes\" checked"));
		SyncEngine.sendUserInformation(a);
		assertEquals("1;", userDb("SELECT synced FROM survey_responses"));
		// The sent survey holds its id, the session, a numeric date and the answers indexed as
		// stored.
		assertTrue(posted(a, "survey"), posted(a, "survey").matches("\\{sid=sv1, oid=sc1, d=\\d+, a=\\[\\{idx=0, v=4\\}, \\{idx=1, v=0\\}\\]\\}"));
	}

	@Test
	public void legacyRatingScreenSavesTheRatingThatTheNextSyncSends() throws Exception {
		ScreenRendererActivity a = open();
		// The old rating screen is started directly with an eventRating flag and a session id.
		android.content.Intent rate = new android.content.Intent(a, SurveyTemplateActivity.class).putExtra("eventRating", true).putExtra("id", "sc1");
		SurveyTemplateActivity screen = start(SurveyTemplateActivity.class, rate);
		Fragment rating = screen.getSupportFragmentManager().findFragmentByTag("EventRatingFragment");
		WebView web = webViewWith(rating.getView(), "Overall rating");
		assertTrue(html(web).contains("Opening Keynote"));
		// The empty q3 is stored as 0, and the URL-encoded comment is decoded before it is saved.
		tapLink(web, SCHEME + "submitRating?rating=5&q1=4&q2=3&q3=&q4=2&q5=1&comments=Clear%20talk");
		assertEquals("sc1|5|4|3|0|2|1|Clear talk|0;", userDb("SELECT scheduleId, rating, q1, q2, q3, q4, q5, comments, uploaded FROM userScheduleRatings"));
		SyncEngine.sendUserInformation(a);
		assertEquals("1;", userDb("SELECT uploaded FROM userScheduleRatings"));
		// The sync sends the saved rating with the same values and then marks the row uploaded.
		assertTrue(posted(a, "r"), posted(a, "r").contains("r=5, q1=4, q2=3, q3=0, q4=2, q5=1, c=Clear talk"));
	}

	@Test
	public void whatsOnNowListsOnlyRunningSessionsWithTheirStar() throws Exception {
		ScreenRendererActivity a = open();
		Fragment now = follow(a, SCHEME + "whatsNow");
		assertTrue(now instanceof CurrentEventsFragment);
		// Only the running session is listed.
		assertEquals(1, rows(now).size());
		assertTrue(rows(now).get(0), rows(now).get(0).startsWith("[Opening Keynote]"));
		ListView lv = (ListView) now.getView().findViewById(android.R.id.list);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.button).performClick();
		assertEquals("sc1|0;", userDb("SELECT scheduleServerId, isDeleted FROM userScheduleItems"));
		Fragment detail = tapRow(a, now, "Opening Keynote");
		assertTrue(detail instanceof EventDetailFragment);
		// Starring from this list marks the detail page's bookmark link as toggled.
		assertTrue(html(detail.getView()).contains("class=\"toggled\" href=\"gagohs2015://addToSchedule"));
	}

	@Test
	public void universalSearchFindsEventsAndExhibitorsAndOpensTheResult() throws Exception {
		ScreenRendererActivity a = open();
		Fragment search = follow(a, SCHEME + "search?query=keynote");
		assertTrue(search instanceof UniversalSearchFragment);
		assertEquals(1, rows(search).size());
		assertTrue(rows(search).get(0), rows(search).get(0).startsWith("[Opening Keynote]") && rows(search).get(0).endsWith("[EVENT]"));
		// The count text reports the single result.
		assertEquals("Your search returned 1 results.", ((TextView) search.getView().findViewById(R.id.resultCount)).getText().toString());
		Fragment detail = tapRow(a, search, "Opening Keynote");
		assertTrue(detail instanceof EventDetailFragment);
		assertEquals(1, detail.getArguments().getLong("id"));
		// Opening a result logs the query under the UniversalSearch action.
		assertEquals("keynote;", userDb("SELECT serverId FROM userStatistics WHERE action = 'UniversalSearch'"));
		a.popLastFragment();
		((EditText) search.getView().findViewById(R.id.searchText)).setText("acme");
		later(600);
		// A new search finds the exhibitor row, which shows its booth and an EXHIBITOR label.
		assertTrue(rows(search).toString(), rows(search).contains("[Acme Instruments][Booths: 101][EXHIBITOR]"));
		assertTrue(tapRow(a, search, "Acme Instruments") instanceof ExhibitorDetailFragment);
	}
	static <T extends android.app.Activity> T start(Class<T> type, android.content.Intent intent) throws InterruptedException {
		// setup takes the activity through create, start, resume and the rest of its visible
		// lifecycle before returning it.
		T screen = org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
		idleFor(300);
		return screen;
	}

	@Test
	public void legacyScreensBrowseTracksIntoEventsAndShowAnEvent() throws Exception {
		ScreenRendererActivity a = open();
		TracksFilterActivity filter = start(TracksFilterActivity.class, new android.content.Intent(a, TracksFilterActivity.class).putExtra("type", "0"));
		ListView lv = filter.getListView();
		assertTrue(texts(lv.getAdapter().getView(2, null, lv)).startsWith("[Browse by Track]"));
		// Row 2 is "Browse by Track". The click only records the intent, so start builds the next
		// screen from that captured intent.
		lv.performItemClick(null, 2, 2);
		android.content.Intent next = shadowOf(filter).getNextStartedActivity();
		assertEquals(TracksListActivity.class.getName(), next.getComponent().getClassName());
		TracksListActivity tracks = start(TracksListActivity.class, next);
		assertEquals("[[Keynotes], [Posters]]", rows(tracks.getActiveFragment()).toString());
		assertTrue(rows(tapRow(tracks, tracks.getActiveFragment(), "Posters")).toString().contains("[Poster Session]"));

		// Row 0 opens the Events screen with an events list.
		lv.performItemClick(null, 0, 0);
		next = shadowOf(filter).getNextStartedActivity();
		assertEquals(Events.class.getName(), next.getComponent().getClassName());
		Events events = start(Events.class, next);
		assertTrue(events.getActiveFragment() instanceof EventsListFragment);

		TracksActivity music = start(TracksActivity.class, new android.content.Intent(a, TracksActivity.class).putExtra("fragment", "tracksList")
				.putExtra("type", "3").putExtra("trackType", "track").putExtra("singleTrack", true));
		// The single-track extra lists just the Music track of type 3.
		assertEquals("[[Music]]", rows(music.getActiveFragment()).toString());
		EventDetail detail = start(EventDetail.class, new android.content.Intent(a, EventDetail.class).putExtra("id", 2L));
		// The old detail screen, given id 2 as a long, renders Poster Session's page.
		assertTrue(html(detail.getWindow().getDecorView()).contains("<h2>Poster Session</h2>"));
	}

	@Test
	public void listMarksHandoutsAndRefreshesWithTheNoteSavedFromTheEventPage() throws Exception {
		ScreenRendererActivity a = open();
		Fragment list = follow(a, SCHEME + "events?track=t1");
		ListView lv = (ListView) list.getView().findViewById(android.R.id.list);
		View row = lv.getAdapter().getView(1, null, lv);
		// Row 1 shows the handout adornment but not the notes one until a note exists.
		assertEquals(View.VISIBLE, row.findViewById(R.id.adornmentPdf).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.adornmentNotes).getVisibility());

		Fragment detail = tapRow(a, list, "Opening Keynote");
		tapLink(webViewWith(detail.getView(), "Opening Keynote"), SCHEME + "notes?session=sc1");
		idleFor(300);
		((EditText) a.getActiveFragment().getView().findViewById(R.id.noteEditText)).setText("Bring questions");
		// Save is searched for across the whole window, because withText looks from the decor
		// view.
		ScheduleMineTest.withText(a.getWindow().getDecorView(), "Save").performClick();
		idleFor(300);
		assertEquals("sc1|event|Bring questions;", userDb("SELECT linkedId, noteType, notes FROM userNotes"));
		a.popLastFragment();
		idleFor(300);
		// The list is fetched again after returning, and row 1 now shows the notes adornment.
		lv = (ListView) list.getView().findViewById(android.R.id.list);
		assertEquals(View.VISIBLE, lv.getAdapter().getView(1, null, lv).findViewById(R.id.adornmentNotes).getVisibility());
	}

	@Test
	public void eventPageCopiesTheSessionToThePhoneCalendar() throws Exception {
		// The calendar must exist before the show opens.
		ScheduleMineTest.deviceCalendar();
		ScreenRendererActivity a = open();
		Fragment detail = follow(a, SCHEME + "event?event=sc1");
		assertTrue(html(detail.getView()).contains("sessionAddCalendar?session=sc1"));
		tapLink(webViewWith(detail.getView(), "Opening Keynote"), SCHEME + "sessionAddCalendar?session=sc1");
		assertEquals("Opening Keynote has been added to your calendar", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		android.content.ContentValues event = ScheduleMineTest.DeviceCalendars.events.get(0);
		// The event goes to the calendar with id 3, as answered by DeviceCalendars.query, and
		// lasts 5400000 ms, which is 90 minutes.
		assertEquals("3 Opening Keynote 5400000", event.getAsInteger("calendar_id") + " " + event.getAsString("title") + " " + (event.getAsLong("dtend") - event.getAsLong("dtstart")));
		// The row stores the id that the first insert returned (1 + 6 = 7) and marks itself
		// exported.
		assertEquals("sc1|0|7|1;", userDb("SELECT scheduleServerId, isDeleted, calendarEventId, exported FROM userScheduleItems"));
	}
	/**
	 * Robolectric swaps in the zoom-button shadow that MapsTest supplies.
	 */
	@Test
	@org.robolectric.annotation.Config(shadows = MapsTest.RealZoomButtons.class)
	public void roomWithSeveralSessionsOnTheMapListsOnlyThatRoomsEvents() throws Exception {
		ScreenRendererActivity a = open();
		follow(a, SCHEME + "map?map=pl2&booth=b4");
		later(600);
		TileMapView map = ((AcceleratedMapFragment) a.getActiveFragment().getChildFragmentManager().findFragmentByTag("AcceleratedMapFragment")).mapView;
		// The pre-draw pass and the draw give the map its layout and offsets before any touch.
		map.getViewTreeObserver().dispatchOnPreDraw();
		map.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(map.getWidth(), map.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
		// Converts the map point (340, 340) to view pixels: subtract the place offset, scale by
		// the zoom, subtract the scroll. With offset 40, zoom 0.5 and scroll 0, x = 150.
		float x = (340 - map.getPlace().offsetX) * map.backgroundZoom - map.getOffsetX(), y = (340 - map.getPlace().offsetY) * map.backgroundZoom - map.getOffsetY();
		long t = android.os.SystemClock.uptimeMillis();
		map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up at the same time at the same point make a tap on the room.
		map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, x, y, 0));
		idleFor(500);
		Fragment room = a.getActiveFragment();
		assertTrue(room instanceof EventsListFragment);
		// The room's list is scoped to booth 4.
		assertEquals(4, room.getArguments().getLong("boothId"));
		String first = rows(room).toString();
		((ViewGroup) room.getView().findViewById(R.id.day_button_container)).getChildAt(1).performClick();
		assertTrue(first + rows(room), first.contains("[Evening Concert]") && rows(room).toString().contains("[Jazz Brunch]"));
		// The room has sessions on exactly two days, so there are exactly two day buttons.
		assertEquals(2, ((ViewGroup) room.getView().findViewById(R.id.day_button_container)).getChildCount());
	}
}
