/*
 * Drives the personal-schedule screens by seeding rows with SQL, drawing the day view, touching
 * it, and then checking the screen that opens, the toast or dialog shown and the rows left in the
 * user database as read through ScheduleTest.userDb. Each test opens the show with
 * ScheduleTest.open and reaches its screen by following an app link. drawn renders the
 * ScheduleView onto an offscreen bitmap so that its content description and tap areas exist.
 * tapHour and longPressHour then turn an hour into a touch point on that view. deviceCalendar
 * registers DeviceCalendars as the device calendar, and every test that needs it calls it before
 * opening the show.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.ScheduleTest.userDb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talnora.android.followme.gagohs2015.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** My schedule, its personal items, meetings and a friend's schedule. */
public class ScheduleMineTest extends ShowTest {

	/** Draws the day as the screen does, so its boxes can be tapped. */
	static ScheduleView drawn(Fragment f) {
		// The fragment's view must already be created, because the view is found under getView.
		ScheduleView sv = (ScheduleView) f.getView().findViewById(R.id.schedule);
		// The cache is reset before every draw, so rows inserted since the screen opened show up
		// in the content description that the tests read.
		sv.resetCache();
		// The bitmap takes the measured size of the view, so a view that has not been measured
		// (width or height 0) makes Bitmap.createBitmap throw.
		sv.draw(new Canvas(Bitmap.createBitmap(sv.getMeasuredWidth(), sv.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
		return sv;
	}

	/** A finger tap on the box drawn at the given hour of the shown day (44 px an hour). */
	static void tapHour(View sv, float hour) throws InterruptedException {
		// Down and up share this down time, and the up follows 50 ms later. This is far shorter
		// than the 1000 ms hold that longPressHour uses, so it stays a plain tap.
		long t = SystemClock.uptimeMillis();
		// For hour 9 the point is x = 200, y = 9 * 44 + 10 = 406, which is 10 px below the top of
		// that hour.
		sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, hour * 44 + 10, 0));
		sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, hour * 44 + 10, 0));
		// Lets the main looper run, so the screen the tap opens is in place before the caller
		// asserts.
		idleFor(300);
	}

	/**
	 * Walks depth-first through the fragments and then each fragment's child fragments, returning
	 * the first one that is an instance of the type, cast to it, or null when none is found.
	 */
	static <T> T find(List<Fragment> fragments, Class<T> type) {
		// A manager holding no fragments can report null here, which ends that branch of the
		// recursion.
		if (fragments == null) return null;
		for (Fragment f : fragments) {
			// Null entries in the fragment list are skipped instead of dereferenced.
			if (f == null) continue;
			if (type.isInstance(f)) return type.cast(f);
			// A fragment that does not match is searched through its children before its next
			// sibling, so a nested match wins over a later top-level one.
			T child = find(f.getChildFragmentManager().getFragments(), type);
			if (child != null) return child;
		}
		return null;
	}

	/**
	 * Seeds four boxes on the shown day at 9, 12, 15 and 18 o'clock: a bookmark of session sc2, an
	 * own item, a bookmark pointing at 'gone', and an accepted meeting. A tap on each one must
	 * lead somewhere different.
	 */
	@Test
	public void myScheduleDrawsTheDayAndATapOpensBookmarkItemOrMeeting() throws Exception {
		ScreenRendererActivity a = ScheduleTest.open();
		Fragment mine = follow(a, SCHEME + "mySchedule");
		ScheduleView sv = (ScheduleView) mine.getView().findViewById(R.id.schedule);
		// getCurrentDate is in milliseconds, while the date columns hold seconds, so the inserts
		// below add hour offsets in seconds, for example 9 * 3600 = 32400.
		long day = sv.getCurrentDate().getTime() / 1000;
		SQLiteDatabase db = UserDatabase.getDatabase(a);
		db.execSQL("INSERT INTO userScheduleItems (name, date, duration, color, scheduleServerId) VALUES ('Poster Session', ?, 60, 12607521, 'sc2')", new Object[] {day + 9 * 3600});
		db.execSQL("INSERT INTO userScheduleItems (name, date, duration, color) VALUES ('Lunch', ?, 60, 8385)", new Object[] {day + 12 * 3600});
		db.execSQL("INSERT INTO userScheduleItems (name, date, duration, color, scheduleServerId) VALUES ('Dropped Talk', ?, 60, 12607521, 'gone')", new Object[] {day + 15 * 3600});
		db.execSQL("INSERT INTO meetings (serverId, name, date, duration, status) VALUES ('mt9', 'Acme demo', ?, 60, 'accepted')", new Object[] {day + 18 * 3600});
		// The attendee is this device's FMID preference, so the meeting belongs to the user and
		// counts as accepted.
		db.execSQL("INSERT INTO meetingAttendees (meetingServerId, attendeeId, accepted) VALUES ('mt9', ?, 1)", new Object[] {ShellUtils.getSharedPreferences(a, "Prefs", 0).getString("FMID", "")});
		sv = drawn(mine);
		// The pattern fixes only the order of the three schedule items, each name followed by a
		// period. Whatever else the description contains is allowed.
		assertTrue(String.valueOf(sv.getContentDescription()), String.valueOf(sv.getContentDescription()).matches("Poster Session\\..*Lunch\\..*Dropped Talk\\..*"));

		tapHour(sv, 9);
		assertTrue(a.getActiveFragment() instanceof EventDetailFragment);
		// The bookmark opens the detail screen of the session's own row, id 2, rather than the
		// schedule item row.
		assertEquals(2, a.getActiveFragment().getArguments().getLong("id"));
		a.popLastFragment();
		tapHour(sv, 12);
		assertTrue(a.getActiveFragment() instanceof EditEventFragment);
		// userDb ends every row with ';', so the opened id gets one appended before the
		// comparison.
		assertEquals(userDb("SELECT rowid FROM userScheduleItems WHERE name = 'Lunch'"), a.getActiveFragment().getArguments().getLong("id") + ";");
		a.popLastFragment();
		tapHour(sv, 15);
		// A bookmark whose session cannot be found shows this toast, and the next check confirms
		// its row is deleted outright.
		assertEquals("This event has been changed, and must be removed from your schedule.", ShadowToast.getTextOfLatestToast());
		assertEquals("", userDb("SELECT rowid FROM userScheduleItems WHERE name = 'Dropped Talk'"));
		tapHour(sv, 18);
		// The meeting screen is searched for through the whole fragment tree instead of being
		// taken from getActiveFragment.
		MeetingResponseDetailFragment meeting = find(a.getSupportFragmentManager().getFragments(), MeetingResponseDetailFragment.class);
		assertNotNull(meeting);
		assertEquals("mt9", meeting.getArguments().getString("meetingid"));
		// With the latest dialog cleared, longPressHour returns null unless the long press opens a
		// new menu, so null shows that a meeting box gets no context menu.
		org.robolectric.shadows.ShadowAlertDialog.reset();
		assertEquals(null, longPressHour(sv, 18));

		// The right button moves to the next day. The check allows an hour either way (86400 ±
		// 3600 s), so a daylight-saving change between the two days still passes.
		mine.getView().findViewById(R.id.rightButton).performClick();
		long next = sv.getCurrentDate().getTime() / 1000;
		assertTrue(next - day + "", Math.abs(next - day - 86400) <= 3600);
	}
	/** The action-bar button showing the drawable. */
	static View barButton(View root, int drawable) {
		// Matches an ImageView whose drawable Robolectric records as created from the given
		// resource id. Other views are skipped and ViewGroups are walked depth-first.
		if (root instanceof ImageView && ((ImageView) root).getDrawable() != null && shadowOf(((ImageView) root).getDrawable()).getCreatedFromResId() == drawable) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = barButton(((ViewGroup) root).getChildAt(i), drawable);
				if (v != null) return v;
			}
		}
		return null;
	}

	/**
	 * Uses the same depth-first walk as barButton but matches any TextView, Buttons included,
	 * whose text equals the string exactly. It returns null when nothing matches.
	 */
	static View withText(View root, String text) {
		if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = withText(((ViewGroup) root).getChildAt(i), text);
				if (v != null) return v;
			}
		}
		return null;
	}

	/**
	 * Walks the add form's checks in order (empty title, under 15 minutes, ending outside the
	 * show) and confirms no row is written, before a valid 45-minute item is saved.
	 */
	@Test
	public void plusAddsAPersonalItemOnlyWithTitleLengthAndShowDates() throws Exception {
		ScreenRendererActivity a = ScheduleTest.open();
		Fragment mine = follow(a, SCHEME + "mySchedule");
		View decor = a.getWindow().getDecorView();
		barButton(decor, R.drawable.add_ab).performClick();
		idleFor(300);
		Fragment edit = a.getActiveFragment();
		assertTrue(edit instanceof EditEventFragment);
		// Done is searched for from the window's decor view, so a button anywhere in the window is
		// found, not only one inside the fragment.
		View done = withText(decor, "Done");
		done.performClick();
		assertEquals("Your event must have a title", ShadowToast.getTextOfLatestToast());
		((android.widget.EditText) edit.getView().findViewById(R.id.name)).setText("Coffee");
		((android.widget.EditText) edit.getView().findViewById(R.id.location)).setText("Lobby");
		((android.widget.EditText) edit.getView().findViewById(R.id.eventLength)).setText("10");
		done.performClick();
		assertEquals("Events must be at least 15 minutes long", ShadowToast.getTextOfLatestToast());
		((android.widget.EditText) edit.getView().findViewById(R.id.eventLength)).setText("100000");
		done.performClick();
		// 100000 minutes is about 69 days, which puts the end beyond the show, and none of the
		// three refused attempts writes a row.
		assertEquals("Make sure your event happens within the show!", ShadowToast.getTextOfLatestToast());
		assertEquals("", userDb("SELECT rowid FROM userScheduleItems"));
		((android.widget.EditText) edit.getView().findViewById(R.id.eventLength)).setText("45");
		done.performClick();
		idleFor(300);
		// Noon of the shown day is the day start in seconds plus 12 * 3600 = 43200, and the new
		// item is expected to start there.
		long noon = ((ScheduleView) mine.getView().findViewById(R.id.schedule)).getCurrentDate().getTime() / 1000 + 12 * 3600;
		// The saved row has synced 0, which marks it as still to be sent, and it takes color 8385
		// because the form sets no color.
		assertEquals("Coffee|Lobby|" + noon + "|45|8385|0;", userDb("SELECT name, location, date, duration, color, synced FROM userScheduleItems"));
		assertEquals("Added Custom Schedule Item;", userDb("SELECT action FROM userStatistics WHERE action LIKE '%Custom%'"));
		assertTrue(a.getActiveFragment() instanceof MyScheduleFragment);
		// The redrawn day starts with the new item, which proves the save reaches the drawing.
		assertTrue(String.valueOf(drawn(mine).getContentDescription()).startsWith("Coffee."));
	}
	/** The device's calendar provider: one visible calendar; the events it is given are kept. */
	public static class DeviceCalendars extends android.content.ContentProvider {
		/**
		 * The list is static, so a test can read the inserted values without holding the provider
		 * instance. onCreate empties it, so each provider built starts empty.
		 */
		static final List<android.content.ContentValues> events = new java.util.ArrayList<android.content.ContentValues>();
		@Override public boolean onCreate() { events.clear(); return true; }
		/**
		 * Any query returns exactly one row. Each requested column holds its own name, except _id,
		 * which holds 3, so the app sees a single calendar with id 3.
		 */
		@Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
			android.database.MatrixCursor c = new android.database.MatrixCursor(p);
			Object[] row = new Object[p.length];
			// For example, the projection {"_id", "name"} gives the row {3, "name"}.
			for (int i = 0; i < p.length; i++) row[i] = p[i].equals("_id") ? (Object) 3 : p[i];
			c.addRow(row);
			return c;
		}
		@Override public String getType(android.net.Uri u) { return null; }
		@Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) {
			events.add(v);
			// The returned id is the list size plus 6, so the first insert answers 7. The calendar
			// test later finds that 7 in calendarEventId.
			return android.net.Uri.withAppendedPath(u, Integer.toString(events.size() + 6));
		}
		/**
		 * Delete and update change nothing and report zero rows affected.
		 */
		@Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
		@Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	/** Gives the device its calendar: the provider package and its calendars. */
	static void deviceCalendar() {
		android.content.pm.PackageInfo calendar = new android.content.pm.PackageInfo();
		calendar.packageName = "com.android.providers.calendar";
		// Installing a package under the calendar provider's name makes the package manager report
		// it as present.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(calendar);
		// Registers DeviceCalendars under the com.android.calendar authority, so resolver calls to
		// that authority reach it.
		org.robolectric.Robolectric.buildContentProvider(DeviceCalendars.class).create("com.android.calendar");
	}

	@Test
	public void personalItemOpensReadOnlyThenEditsCopiesToDeviceCalendarAndDeletes() throws Exception {
		// Runs before the show opens, so the calendar exists when the app first looks for it.
		deviceCalendar();
		ScreenRendererActivity a = ScheduleTest.open();
		Fragment mine = follow(a, SCHEME + "mySchedule");
		long noon = ((ScheduleView) mine.getView().findViewById(R.id.schedule)).getCurrentDate().getTime() / 1000 + 12 * 3600;
		// The item starts out synced (1) and linked to exhibitor e1, and the edit below must reset
		// synced.
		UserDatabase.getDatabase(a).execSQL("INSERT INTO userScheduleItems (name, date, duration, color, synced, exhibitorServerId) VALUES ('Lunch', ?, 60, 8385, 1, 'e1')", new Object[] {noon});
		// The trailing ';' from userDb is removed so the rowid can go into the link.
		String id = userDb("SELECT rowid FROM userScheduleItems").replace(";", "");
		View decor = a.getWindow().getDecorView();
		Fragment edit = follow(a, SCHEME + "scheduleItem?scheduleItem=" + id);
		android.widget.EditText name = (android.widget.EditText) edit.getView().findViewById(R.id.name);
		assertEquals("Lunch", name.getText().toString());
		// The item opens read-only, and the name field only becomes focusable after Edit is
		// pressed.
		assertTrue(!name.isFocusable());
		assertEquals("Acme Instruments", ((android.widget.TextView) edit.getView().findViewById(R.id.tvExhibitorTitle)).getText().toString());
		edit.getView().findViewById(R.id.rlExhibitor).performClick();
		idleFor(300);
		assertTrue(a.getActiveFragment() instanceof ExhibitorDetailFragment);
		// Exhibitor e1 is the row with id 1, which the detail screen receives.
		assertEquals(1, a.getActiveFragment().getArguments().getLong("id"));
		a.popLastFragment();
		withText(decor, "Edit").performClick();
		assertTrue(name.isFocusable());
		name.setText("Team lunch");
		withText(decor, "Done").performClick();
		idleFor(300);
		// Editing keeps the date and sets synced back to 0, so the change goes out with the next
		// sync.
		assertEquals("Team lunch|" + noon + "|0;", userDb("SELECT name, date, synced FROM userScheduleItems"));
		assertTrue(a.getActiveFragment() instanceof MyScheduleFragment);

		edit = follow(a, SCHEME + "scheduleItem?scheduleItem=" + id);
		edit.getView().findViewById(R.id.add_device_cal_btn).performClick();
		// From the item screen the copy starts an ACTION_INSERT intent instead of writing through
		// the provider. The begin and end times are in milliseconds, noon * 1000 and (noon + 3600)
		// * 1000 for the 60-minute item.
		android.content.Intent copy = shadowOf(a).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_INSERT, copy.getAction());
		assertEquals("Team lunch " + noon * 1000 + " " + (noon + 3600) * 1000, copy.getStringExtra("title") + " " + copy.getLongExtra("beginTime", 0) + " " + copy.getLongExtra("endTime", 0));
		edit.getView().findViewById(R.id.delete_btn).performClick();
		// The delete only happens once the dialog's positive button is pressed.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(300);
		// Deleting from the item screen removes the row itself, unlike the long-press removal,
		// which only flags it.
		assertEquals("", userDb("SELECT rowid FROM userScheduleItems"));
		// Both removal paths log the same statistics action.
		assertEquals("Removed Custom Schedule Item;", userDb("SELECT action FROM userStatistics WHERE action LIKE '%Custom%'"));
		assertTrue(a.getActiveFragment() instanceof MyScheduleFragment);
	}
	/** Holds a finger on the box drawn at the hour until the context menu opens; returns its items. */
	static String longPressHour(View sv, float hour) throws InterruptedException {
		// The down event matches tapHour's, and then the looper runs 1000 ms before the up, which
		// is long enough for the view to treat it as a long press.
		long t = SystemClock.uptimeMillis();
		sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, hour * 44 + 10, 0));
		ScheduleTest.later(1000);
		sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 200, hour * 44 + 10, 0));
		idleFor(300);
		// The latest dialog may be an older one, so callers reset or dismiss dialogs before
		// long-pressing.
		android.app.AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		if (menu == null) return null;
		List<CharSequence> items = new java.util.ArrayList<CharSequence>();
		// Each adapter item is a MenuItem. Their titles are gathered in order, and the list prints
		// as, for example, "[View Event, Remove Event]".
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) items.add(((android.view.MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle());
		return items.toString();
	}

	/**
	 * A bookmark's menu only offers viewing, while an own item's menu also offers removal. Removal
	 * flags the row with isDeleted 1 and synced 0 instead of deleting it.
	 */
	@Test
	public void longPressRemovesOwnItemsButNotBookmarksTheShowKeeps() throws Exception {
		ScreenRendererActivity a = ScheduleTest.open();
		Fragment mine = follow(a, SCHEME + "mySchedule");
		long day = ((ScheduleView) mine.getView().findViewById(R.id.schedule)).getCurrentDate().getTime() / 1000;
		SQLiteDatabase db = UserDatabase.getDatabase(a);
		db.execSQL("INSERT INTO userScheduleItems (name, date, duration, color, scheduleServerId) VALUES ('Jazz Brunch', ?, 60, 12607521, 'sc4')", new Object[] {day + 9 * 3600});
		db.execSQL("INSERT INTO userScheduleItems (name, date, duration, color, synced) VALUES ('Lunch', ?, 60, 8385, 1)", new Object[] {day + 12 * 3600});
		ScheduleView sv = drawn(mine);
		assertEquals("[View Bookmark]", longPressHour(sv, 9));
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertEquals("[View Event, Remove Event]", longPressHour(sv, 12));
		android.widget.ListView items = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Position 1 of the own item's menu is "Remove Event".
		items.performItemClick(null, 1, items.getAdapter().getItemId(1));
		idleFor(300);
		assertEquals("1|0;", userDb("SELECT isDeleted, synced FROM userScheduleItems WHERE name = 'Lunch'"));
		assertEquals("Removed Custom Schedule Item;", userDb("SELECT action FROM userStatistics WHERE action LIKE '%Custom%'"));
		// A flagged item is no longer drawn.
		assertTrue(String.valueOf(drawn(mine).getContentDescription()), !String.valueOf(drawn(mine).getContentDescription()).contains("Lunch"));

		barButton(a.getWindow().getDecorView(), R.drawable.alarm_clock_white).performClick();
		idleFor(300);
		assertTrue(a.getActiveFragment() instanceof CurrentEventsFragment);
		// The alarm-clock button opens the current-events screen and logs one statistics row
		// naming My Schedule as its source.
		assertEquals("1;", userDb("SELECT count(*) FROM userStatistics WHERE action = 'Opened What''s On Now from My Schedule'"));
	}
	@Test
	public void friendsScheduleShowsTheirItemsInTheMenuAndOpensTheirEvent() throws Exception {
		ScreenRendererActivity a = ScheduleTest.open();
		// There is no schedule view yet, so the day start comes from FMDatabase.floorDateToDay for
		// today.
		long day = FMDatabase.floorDateToDay(a, new java.util.Date()).getTime() / 1000;
		SQLiteDatabase db = UserDatabase.getDatabase(a);
		// Both sharing flags are 1, so the friend's items can be shown.
		db.execSQL("INSERT INTO friends (serverId, firstName, lastName, shareSchedule, scheduleSharedByFriend) VALUES ('f1', 'Sam', 'Lee', 1, 1)");
		db.execSQL("INSERT INTO friendScheduleItems (friendId, name, date, duration, color, scheduleId) VALUES ('f1', 'Opening Keynote', ?, 90, 12607521, 'sc1')", new Object[] {day + 10 * 3600});
		db.execSQL("INSERT INTO userScheduleItems (name, date, duration, color) VALUES ('Lunch', ?, 60, 8385)", new Object[] {day + 13 * 3600});
		follow(a, SCHEME + "friend?id=f1");
		FriendDetailFragment friend = find(a.getSupportFragmentManager().getFragments(), FriendDetailFragment.class);
		// The friend page is a web view, and the link to the friend's schedule is tapped through
		// it.
		tapLink(webViewWith(friend.getView(), "friendSchedule"), SCHEME + "friendSchedule?friend=f1");
		idleFor(300);
		FriendScheduleFragment schedule = find(a.getSupportFragmentManager().getFragments(), FriendScheduleFragment.class);
		assertNotNull(schedule);
		assertEquals("Viewing Friend's Schedule", ScheduleTest.shadowTitle());
		// The first visit sets this preference, which records that the explanatory notice has been
		// shown.
		assertTrue(ShellUtils.getSharedPreferences(a, "Prefs", 0).getBoolean("friendsScheduleToastDisplayed", false));
		ScheduleView sv = drawn(schedule);
		// The friend's screen draws the user's own items, and Lunch comes first.
		assertTrue(String.valueOf(sv.getContentDescription()).startsWith("Lunch."));
		tapHour(sv, 10);
		EventDetailFragment event = find(a.getSupportFragmentManager().getFragments(), EventDetailFragment.class);
		assertNotNull(event);
		assertEquals(1, event.getArguments().getLong("id"));
		// Tapping the friend's 10 o'clock item opens event row 1 with the inSidebar flag set.
		assertTrue(event.getArguments().getBoolean("inSidebar"));
	}
}
