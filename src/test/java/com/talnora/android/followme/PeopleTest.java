/*
 * Drives the app's people, speaker, profile, friend, message, meeting, alert, social,
 * multi-device-sync and registration screens under Robolectric, and checks both what they render
 * and what reaches the HTTP server. Each test opens the show on a new ANDROID_ID through open().
 * It plays other devices by calling the server's android endpoints directly through device(),
 * update() and http(), and reads their side back through friendsOf(), inboxOf() and persons().
 * Screen state is read by walking view trees, by querying the app's user database through value(),
 * and by capturing, through reflection, the scripts the message center queues for its page.
 * Asynchronous app work is awaited with idleUntil polls bounded by timeouts.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.Template.TemplateInterface;
import com.talnora.android.followme.gagohs2015.R;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** People, speakers, profile, friends, messages, meetings, alerts, social: the jobs, with other devices played over HTTP. */
public class PeopleTest extends ShowTest {
	/**
	 * Path prefix for the show on the server; every request the helpers below build starts with
	 * it, and it matches the show directory the picked picture files come from.
	 */
	private static final String ABBR = "/gagohs2015";

	/** Lets the app's background work of the test end before the next test's app starts. */
	@After
	public void drain() throws InterruptedException {
		// Half a second of idling gives main-looper and background tasks queued by the test time
		// to finish before the next test opens its own app.
		idleFor(500);
	}

	/**
	 * The groups list shows All, Attendees and Exhibitors. Row 1 filters to attendees, giving a
	 * section header O plus Sam Ortiz. After popping back, row 0 opens everyone, and typing acme
	 * into the search narrows the list to Kim Novak, whose detail page is then checked.
	 */
	@Test
	public void peopleGroupsSearchAndPersonDetail() throws Exception {
		ScreenRendererActivity dash = open();
		Fragment groups = follow(dash, SCHEME + "people");
		assertTrue(groups instanceof PeopleGroupsFragment);
		ListView list = list(groups);
		assertEquals("[All, Attendees, Exhibitors]", rows(list));
		tap(list, 1);
		assertEquals("[O, Sam Ortiz]", rows(list(dash.getActiveFragment())));
		// After the pop the groups fragment is active again, so its ListView is looked up afresh
		// instead of reusing list.
		dash.popLastFragment();
		idleFor(200);
		tap(list(dash.getActiveFragment()), 0);
		Fragment people = dash.getActiveFragment();
		assertTrue(rows(list(people)).contains("N, Kim Novak, O, Sam Ortiz"));
		((EditText) people.getView().findViewById(R.id.searchText)).setText("acme");
		// The search filter runs after the text change, so idling lets it apply before the rows
		// are read.
		idleFor(500);
		assertEquals("[N, Kim Novak]", rows(list(people)));
		// Position 0 is the N section header, so position 1 is the person row.
		tap(list(people), 1);
		Fragment person = dash.getActiveFragment();
		assertTrue(person instanceof PersonDetailFragment);
		String page = html(person.getView());
		assertTrue(page.contains("Kim Novak") && page.contains("Sales") && page.contains("Acme Instruments") && page.contains("kim@example.com"));
	}

	/**
	 * A device that registers with pub set to true in its profile is missing from the attendee
	 * list until the sync action bar button is tapped; the list then refreshes to include it
	 * within ten seconds.
	 */
	@Test
	public void syncPeopleListsAttendeeWhoPublishedProfile() throws Exception {
		ScreenRendererActivity dash = open();
		device("Alex", "Stone", ",\"pub\":true");
		tap(list(follow(dash, SCHEME + "people")), 0);
		Fragment people = dash.getActiveFragment();
		assertFalse(rows(list(people)).contains("Alex Stone"));
		// The sync button has no text to match, so it is found by the drawable resource it shows.
		imageWith(dash.getWindow().getDecorView(), R.drawable.sync_ab).performClick();
		idleUntil(() -> rows(list(dash.getActiveFragment())).contains("Alex Stone"), 10000);
	}

	/**
	 * The first friend request is refused with a Your Profile dialog while the profile is empty,
	 * and the server side stays empty. After fillProfile the same link sends a request carrying
	 * this device's fmid, and the contacts link records a ContactsContract operation for the
	 * person.
	 */
	@Test
	public void personDetailFriendRequestNeedsProfileAndAddsToContacts() throws Exception {
		ScreenRendererActivity dash = open();
		String alex = device("Ada", "Quill", ",\"pub\":true");
		tap(list(follow(dash, SCHEME + "people")), 0);
		imageWith(dash.getWindow().getDecorView(), R.drawable.sync_ab).performClick();
		idleUntil(() -> rows(list(dash.getActiveFragment())).contains("Ada Quill"), 10000);
		ListView people = list(dash.getActiveFragment());
		// Rows include section headers, so the person's index is looked up by name instead of
		// being assumed.
		tap(people, rowsList(people).indexOf("Ada Quill"));
		Fragment person = dash.getActiveFragment();
		WebView page = webViewWith(person.getView(), "friendRequest");
		assertNotNull(page);

		tapLink(page, SCHEME + "friendRequest");
		idleFor(300);
		assertEquals("Your Profile", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Reads the other device's friend data on the server, to prove nothing was sent while the
		// profile was empty.
		assertTrue(friendsOf(alex).contains("\"requests\":[]"));

		fillProfile(dash);
		tapLink(page, SCHEME + "friendRequest");
		idleUntil(() -> "A friend request has been successfully sent.".equals(dialogMessage()), 10000);
		// The request entry begins with this device's fmid, so the server received the request
		// from this device.
		assertTrue(friendsOf(alex).contains("\"requests\":[{\"id\":\"" + SyncEngine.getFmid(dash) + "\""));

		tapLink(page, SCHEME + "addPersonToContacts");
		idleFor(300);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Ada Quill has been added"));
		// Contacts are read from the operations the shadow content resolver recorded.
		assertTrue(contacts(dash).contains("Ada Quill"));
	}

	/**
	 * Covers the speakers list with section headers and the detail page for Dana Reyes, who is row
	 * 3 of P, Lee Park, R, Dana Reyes. Also covers a type filter that keeps only authors, detail
	 * by speaker id, and an unknown id that leaves the current screen in place.
	 */
	@Test
	public void speakersListTypeFilterAndDetail() throws Exception {
		ScreenRendererActivity dash = open();
		Fragment speakers = follow(dash, SCHEME + "speakers");
		assertEquals("[P, Lee Park, R, Dana Reyes]", rows(list(speakers)));
		tap(list(speakers), 3);
		String page = html(dash.getActiveFragment().getView());
		assertTrue(page.contains("Dana Reyes") && page.contains("Northfield Labs") && page.contains("Dana leads sensor research.") && page.contains("schedule://sc1"));
		// The page shows the session title and leaves out B-2291.
		assertTrue(page.contains("Sensing Futures") && !page.contains("B-2291"));

		assertEquals("[P, Lee Park]", rows(list(follow(dash, SCHEME + "speakers?type=author"))));
		assertTrue(html(follow(dash, SCHEME + "speaker?speaker=sp2").getView()).contains("Westlake University"));
		Fragment before = dash.getActiveFragment();
		// An unknown speaker id opens nothing: follow hands back the fragment that was already
		// active.
		assertEquals(before, follow(dash, SCHEME + "speaker?speaker=nosuch"));
	}

	/**
	 * Fills the profile form, checks every CheckBox and saves, then waits for the server's persons
	 * feed to carry the name, title and company. Next, a picked photo must reach /files/uploads/
	 * on the server, and the stored picture path must name a local file.
	 */
	@Test
	public void myProfileSaveAndPhotoReachServer() throws Exception {
		ScreenRendererActivity dash = open();
		Fragment profile = follow(dash, SCHEME + "profile");
		assertTrue(profile instanceof MyProfileFragment);
		ViewGroup form = (ViewGroup) profile.getView().findViewById(R.id.profile_fields);
		// Assigned to the EditText children in order, and the persons and interests checks below
		// depend on that order. The assertion that v ends at six fails if the form's EditText
		// count differs.
		String[] values = {"Robin", "Hale", "robin@example.com", "Curator", "Hale Works", "sensors"};
		int v = 0;
		for (int i = 0; i < form.getChildCount(); i++) {
			View field = form.getChildAt(i);
			if (field instanceof EditText) ((EditText) field).setText(values[v++]);
			else if (field instanceof CheckBox) ((CheckBox) field).setChecked(true);
		}
		assertEquals(values.length, v);
		// Epoch seconds minus one, so a save within the same second still falls inside the
		// timestamp window; a clock at 1000.4 s gives since = 999.
		long since = System.currentTimeMillis() / 1000 - 1;
		withText(dash.getWindow().getDecorView(), "Save").performClick();
		idleUntil(() -> persons(since).contains("\"name\":\"Robin Hale\",\"title\":\"Curator\",\"company\":\"Hale Works\""), 10000);
		assertTrue(MyProfileFragment.profileFilledOut(dash));
		assertEquals("sensors", MyProfileFragment.getProfileData(dash, false).getString("interests", ""));

		profile = follow(dash, SCHEME + "profile");
		profile.getView().findViewById(R.id.profile_photo).performClick();
		Intent pick = startedForResult(dash, Intent.ACTION_PICK);
		// The picker result points at a PNG among the server files, made absolute so the path does
		// not depend on the working directory.
		shadowOf(dash).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("stubs/server/show/gagohs2015/files/sam.png").getAbsoluteFile())));
		idleUntil(() -> persons(since).contains("/files/uploads/"), 10000);
		// The stored FM_Profile_Picture value must be the path of an existing file.
		assertTrue(new File(MyProfileFragment.getProfileData(dash, false).getString("FM_Profile_Picture", "")).isFile());
	}

	/**
	 * Add Friend fails with Profile Empty before the profile is filled. The app then enters
	 * another device's code: 000-000 is rejected and the real token is accepted. Finally, the app
	 * shows its own code, which a second device accepts on the server, and a second friend row
	 * follows.
	 */
	@Test
	public void friendsByCodeBothWays() throws Exception {
		ScreenRendererActivity dash = open();
		WebView mc = messageCenterPage(dash);
		tapLink(mc, "messagecenter://addFriend");
		idleFor(500);
		assertEquals("Profile Empty", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		fillProfile(dash);
		// Gets the message center past its first load and clears its pending scripts, so the later
		// call returns only what changed after the friend was added.
		messageCenter(dash);

		String alex = device("Alex", "Stone", "");
		// The other device asks the server for a friend token in JSON, as its app would.
		String code = json(http("GET", ABBR + "/android/newFriendToken?" + alex + "&format=json", null, null), "token");
		enterFriendCode(mc, "000-000");
		idleUntil(() -> "Invalid friend code, friend not added".equals(dialogMessage()), 10000);
		// Splits a six-character token such as 123456 into 123-456, the form the entry dialog
		// takes.
		enterFriendCode(mc, code.substring(0, 3) + "-" + code.substring(3));
		idleUntil(() -> "Your friend has been added!".equals(dialogMessage()), 10000);
		idleUntil(() -> friendCount(dash) == 1, 10000);
		assertTrue(messageCenter(dash).contains("\"Alex\",\"Stone\""));

		String kim = device("Kim", "Hart", "");
		tapLink(mc, "messagecenter://addFriend");
		idleFor(500);
		// The positive button of the Add Friend dialog asks for this device's own code;
		// enterFriendCode uses the neutral button instead.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> String.valueOf(dialogMessage()).contains("friend code: "), 10000);
		// Pulls the first three-digit, dash, three-digit group from the dialog message, such as
		// 482-913; the two groups joined make the token the server expects.
		Matcher shown = Pattern.compile("(\\d{3})-(\\d{3})").matcher(dialogMessage());
		assertTrue(shown.find());
		assertEquals("OK", http("GET", ABBR + "/android/acceptFriend?" + kim + "&token=" + shown.group(1) + shown.group(2), null, null));
		// After the server has accepted, the neutral button closes the code dialog, and the wait
		// for a second friend row shows the app picked Kim up.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idleUntil(() -> friendCount(dash) == 2, 10000);
		assertTrue(messageCenter(dash).contains("\"Kim\",\"Hart\""));
	}

	/**
	 * Two devices send this one friend requests on the server, and refreshing friends stores them
	 * and shows both with a count of 2. Approving Alex adds a friend row with his server id, while
	 * ignoring Kim leaves no friend row and removes the request from the page. Approving an id no
	 * request has ends in the error dialog.
	 */
	@Test
	public void friendRequestsApproveAndIgnore() throws Exception {
		ScreenRendererActivity dash = open();
		fillProfile(dash);
		String me = SyncEngine.getFmid(dash);
		// fmid turns a device's query into the id the server assigned it, used here as myid.
		String alex = fmid(device("Alex", "Stone", "")), kim = fmid(device("Kim", "Hart", ""));
		assertEquals("OK", http("GET", ABBR + "/friends/request?myid=" + alex + "&theirid=" + me, null, null));
		assertEquals("OK", http("GET", ABBR + "/friends/request?myid=" + kim + "&theirid=" + me, null, null));
		WebView mc = messageCenterPage(dash);
		messageCenter(dash);
		tapLink(mc, "messagecenter://refreshFriends");
		// Waits for any request row to be stored; the following messageCenter call reads the
		// resulting scripts.
		idleUntil(() -> UserDatabase.queryHasResults(dash, "SELECT rowid FROM friendRequests", null), 10000);
		String page = messageCenter(dash);
		assertTrue(page.contains("setFriendRequest(\"" + alex + "\",\"Alex\",\"Stone\""));
		assertTrue(page.contains("setFriendsCount(2)"));

		tapLink(mc, "messagecenter://approveRequest?id=" + alex);
		idleUntil(() -> "Friend request approved".equals(dialogMessage()), 10000);
		tapLink(mc, "messagecenter://ignoreRequest?id=" + kim);
		idleUntil(() -> "Friend request ignored".equals(dialogMessage()), 10000);
		idleUntil(() -> UserDatabase.queryHasResults(dash, "SELECT rowid FROM friends WHERE serverId = ?", new String[] {alex}), 10000);
		// Both requests are settled: none remains that is not marked ignored.
		assertFalse(UserDatabase.queryHasResults(dash, "SELECT rowid FROM friendRequests WHERE ignored != 1", null));
		assertFalse(UserDatabase.queryHasResults(dash, "SELECT rowid FROM friends WHERE serverId = ?", new String[] {kim}));
		assertTrue(messageCenter(dash).contains("removeFriendRequest(\"" + kim + "\")"));

		tapLink(mc, "messagecenter://approveRequest?id=999999");
		idleUntil(() -> "An error has occured".equals(dialogMessage()), 10000);
	}

	/**
	 * Opens a friend whose profile carries title, company and status. It then toggles schedule
	 * sharing and syncs it, and follows the schedule, mail, notes, address and remove links in
	 * turn, checking the dialog, screen or stored data each one leads to.
	 */
	@Test
	public void friendDetailShareScheduleContactsAndRemove() throws Exception {
		ScreenRendererActivity dash = open();
		fillProfile(dash);
		// The extra profile keys t, c and s come back on the page as Designer, Stone Labs and At
		// the keynote.
		String alex = befriend(dash, "Alex", "Stone", ",\"t\":\"Designer\",\"c\":\"Stone Labs\",\"s\":\"At the keynote\"");
		String id = fmid(alex);
		follow(dash, SCHEME + "friend?id=" + id);
		FriendDetailFragment friend = shown(dash, FriendDetailFragment.class);
		// The detail page fills in after a load, so the test waits for the company before taking
		// the HTML once into text.
		idleUntil(() -> html(friend.getView()).contains("Stone Labs"), 5000);
		WebView page = webViewWith(friend.getView(), "Stone Labs");
		String text = html(page);
		assertTrue(text.contains("Alex Stone") && text.contains("Designer") && text.contains("At the keynote"));
		assertTrue(text.contains(SCHEME + "friendRemove?friend=" + id));

		tapLink(page, "sharescheduleon://");
		// The shareSchedule column is checked straight after the tap, before any sync.
		assertTrue(UserDatabase.queryHasResults(dash, "SELECT rowid FROM friends WHERE serverId = ? AND shareSchedule = 1", new String[] {id}));
		AtomicBoolean synced = new AtomicBoolean();
		// A friends sync with a callback pushes the flag to the server; the other device then sees
		// sharing_schedule set to true.
		SyncEngine.updateFriendsSync(dash, () -> synced.set(true));
		idleUntil(synced::get, 10000);
		assertTrue(friendsOf(alex).contains("\"sharing_schedule\":true"));
		tapLink(page, "sharescheduleoff://");
		assertTrue(UserDatabase.queryHasResults(dash, "SELECT rowid FROM friends WHERE serverId = ? AND shareSchedule = 0", new String[] {id}));

		// The friend's schedule link brings up the Schedule not Shared dialog.
		tapLink(page, SCHEME + "friendSchedule?friend=" + id);
		idleFor(300);
		assertEquals("Schedule not Shared", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// text is the page captured before any of these taps, so this checks the link as first
		// rendered.
		assertTrue(text.contains("mailto://alex@example.com"));
		tapLink(page, "mailto://alex@example.com");
		idleFor(300);
		// The mailto link ends in the No Mail Accounts dialog on this test device.
		assertEquals("No Mail Accounts", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		tapLink(page, SCHEME + "friendNotes?friend=" + id);
		idleFor(300);
		// The notes link opens a NotesFragment whose type argument is friend, and menuBack returns
		// to the detail page so its links can be used again.
		assertEquals("friend", shown(dash, NotesFragment.class).getArguments().getString("type"));
		dash.menuBack();
		idleFor(200);

		tapLink(page, SCHEME + "friendAddress?friend=" + id);
		idleFor(300);
		// Confirming the address dialog records a contact operation for Alex.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(200);
		assertTrue(contacts(dash).contains("Alex Stone"));

		tapLink(page, SCHEME + "friendRemove?friend=" + id);
		idleFor(300);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "This friend has been successfully removed.".equals(dialogMessage()), 10000);
		// Removal clears the local friend row and the friend list the server holds for the other
		// device.
		assertEquals(0, friendCount(dash));
		assertTrue(friendsOf(alex).contains("\"friends\":[]"));
	}

	/**
	 * Sends a message to a friend from the compose screen and checks it in the friend's inbox. A
	 * reply from the friend arrives after a push, with a notification, an unread row and a message
	 * center entry. Opening the reply marks it read, and Reply prefills its subject.
	 */
	@Test
	public void messagesSendPushReceiveDetailAndReply() throws Exception {
		ScreenRendererActivity dash = open();
		fillProfile(dash);
		String alex = befriend(dash, "Alex", "Stone", "");
		follow(dash, SCHEME + "friend?id=" + fmid(alex));
		FriendDetailFragment friend = shown(dash, FriendDetailFragment.class);
		idleUntil(() -> html(friend.getView()).contains("friendMessage"), 5000);
		tapLink(webViewWith(friend.getView(), "friendMessage"), SCHEME + "friendMessage?friend=" + fmid(alex));
		idleFor(300);
		SendMessageFragment compose = shown(dash, SendMessageFragment.class);
		assertEquals("To: Alex Stone", ((TextView) compose.getView().findViewById(R.id.tvTo)).getText().toString());
		((EditText) compose.getView().findViewById(R.id.etSubject)).setText("Lunch?");
		((EditText) compose.getView().findViewById(R.id.etBody)).setText("Meet at noon");
		withText(compose.getView(), "Send").performClick();
		// The sent message appears in the other device's next sync with this device as sender and
		// an empty exhibitor id.
		idleUntil(() -> inboxOf(alex).contains("\"from_attendee_id\":\"" + SyncEngine.getFmid(dash) + "\",\"from_exhibitor_id\":\"\",\"message\":\"Meet at noon\""), 10000);

		// The other device replies through the server's form-encoded sendMessage endpoint; the
		// push that follows is what the app acts on.
		http("POST", ABBR + "/android/sendMessage", alex + "&to=" + SyncEngine.getFmid(dash) + "&subject=Re%3A+Lunch%3F&message=Noon+works", "application/x-www-form-urlencoded");
		push(dash, "New message from Alex");
		idleUntil(() -> UserDatabase.queryHasResults(dash, "SELECT rowid FROM userMessages WHERE read = 0", null), 10000);
		// Exactly one notification is posted for the push.
		assertEquals(1, shadowOf((NotificationManager) dash.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		// Only one message exists, so the first serverId is the reply's.
		String serverId = value(dash, "SELECT serverId FROM userMessages");
		String center = messageCenter(dash);
		assertTrue(center.contains("setMessage(\"" + serverId + "\",\"Re: Lunch?\""));
		assertTrue(center.contains("setMessagesCount(1)"));

		follow(dash, SCHEME + "message?message=" + serverId);
		MessageDetailFragment detail = shown(dash, MessageDetailFragment.class);
		idleUntil(() -> html(detail.getView()).contains("Noon works"), 5000);
		assertTrue(html(detail.getView()).contains("Alex Stone"));
		// Opening the detail sets read to 1.
		assertTrue(UserDatabase.queryHasResults(dash, "SELECT rowid FROM userMessages WHERE read = 1", null));
		withText(detail.getView(), "Reply").performClick();
		idleFor(300);
		SendMessageFragment reply = shown(dash, SendMessageFragment.class);
		// The incoming subject was already Re: Lunch? and the reply keeps it as is, not Re: Re:
		// Lunch?.
		assertEquals("Re: Lunch?", ((EditText) reply.getView().findViewById(R.id.etSubject)).getText().toString());
	}

	/**
	 * The other device requests two meetings, which arrive after a push as meeting rows and linked
	 * messages. Opening one request shows its details and the requester's profile, and accepting
	 * it reaches the requester's inbox as accepted. Declining the other is stored locally and
	 * reaches the requester as declined.
	 */
	@Test
	public void meetingRequestAcceptAndDecline() throws Exception {
		ScreenRendererActivity dash = open();
		fillProfile(dash);
		String me = SyncEngine.getFmid(dash);
		String alex = device("Alex", "Stone", "");
		// One day, 86400 s, ahead in epoch seconds, so both requests lie in the future.
		long at = System.currentTimeMillis() / 1000 + 86400;
		update(alex, "\"requestMeetings\":[{\"attendee_id\":\"" + me + "\",\"topic\":\"Sensor demo\",\"date\":\"" + at + "\",\"duration\":30,\"location\":\"Booth 101\"},"
				+ "{\"attendee_id\":\"" + me + "\",\"topic\":\"Coffee\",\"date\":\"" + at + "\",\"duration\":15,\"location\":\"Lobby\"}]");
		push(dash, "Meeting request");
		// Waits for the meeting rows and for messages that link to them; meetingId may hold the
		// text null, which is excluded.
		idleUntil(() -> UserDatabase.queryHasResults(dash, "SELECT rowid FROM meetings WHERE topic = 'Coffee'", null)
				&& UserDatabase.queryHasResults(dash, "SELECT rowid FROM userMessages WHERE meetingId IS NOT NULL AND meetingId != 'null'", null), 10000);
		String demo = value(dash, "SELECT serverId FROM meetings WHERE topic = 'Sensor demo'");
		String coffee = value(dash, "SELECT serverId FROM meetings WHERE topic = 'Coffee'");

		// Each meeting is opened through the message whose meetingId is that meeting's serverId.
		follow(dash, SCHEME + "message?message=" + value(dash, "SELECT serverId FROM userMessages WHERE meetingId = '" + demo + "'"));
		MeetingResponseDetailFragment meeting = shown(dash, MeetingResponseDetailFragment.class);
		idleUntil(() -> html(meeting.getView()).contains("Sensor demo"), 5000);
		WebView page = webViewWith(meeting.getView(), "Sensor demo");
		assertTrue(html(page).contains("Booth 101") && html(page).contains(SCHEME + "meetingAccept") && html(page).contains("Alex Stone"));
		// The attendee link opens the requester's detail, and menuBack returns to the response
		// page before accepting.
		tapLink(page, "attendee://" + fmid(alex));
		idleFor(300);
		MeetingAttendeeDetailFragment attendee = shown(dash, MeetingAttendeeDetailFragment.class);
		idleUntil(() -> html(attendee.getView()).contains("alex@example.com"), 5000);
		dash.menuBack();
		idleFor(200);
		tapLink(page, SCHEME + "meetingAccept");
		// The pattern allows any numeric duration, such as 30 or 30.0, and (?s) lets .* cross line
		// breaks in the sync body.
		idleUntil(() -> inboxOf(alex).matches("(?s).*\"topic\":\"Sensor demo\",\"duration\":[0-9.]+,\"status\":\"accepted\".*"), 10000);

		follow(dash, SCHEME + "message?message=" + value(dash, "SELECT serverId FROM userMessages WHERE meetingId = '" + coffee + "'"));
		MeetingResponseDetailFragment second = shown(dash, MeetingResponseDetailFragment.class);
		idleUntil(() -> html(second.getView()).contains("Coffee"), 5000);
		tapLink(webViewWith(second.getView(), "Coffee"), SCHEME + "meetingDecline");
		idleUntil(() -> inboxOf(alex).matches("(?s).*\"topic\":\"Coffee\",\"duration\":[0-9.]+,\"status\":\"declined\".*"), 10000);
		assertTrue(UserDatabase.queryHasResults(dash, "SELECT rowid FROM meetings WHERE serverId = ? AND status = 'declined'", new String[] {coffee}));
	}

	/**
	 * The message center lists al1 and al3 but not al2, with two unread. Opening al1 stores it as
	 * read and lowers the count to 1. Mark All asks for confirmation, then stores al3 as read, and
	 * the count drops to 0.
	 */
	@Test
	public void alertsInMessageCenterDetailAndMarkAllRead() throws Exception {
		ScreenRendererActivity dash = open();
		String center = messageCenter(dash);
		assertTrue(center.contains("setAlert(\"al1\",\"Welcome\"") && center.contains("setAlert(\"al3\",\"Shuttles\""));
		assertFalse(center.contains("al2"));
		assertTrue(center.contains("setAlertsCount(2)"));

		follow(dash, SCHEME + "alert?alert=al1&type=conferencealert");
		AlertDetailFragment alert = shown(dash, AlertDetailFragment.class);
		idleUntil(() -> html(alert.getView()).contains("Registration is open in the lobby."), 5000);
		assertTrue(UserDatabase.queryHasResults(dash, "SELECT rowid FROM userReadAlerts WHERE alertServerId = 'al1' AND read = 1", null));
		// Lets the read row settle before the next refresh counts alerts.
		idleFor(300);
		assertTrue(messageCenter(dash).contains("setAlertsCount(1)"));

		tapLink(messageCenterPage(dash), "messagecenter://markAllAlertsAsRead");
		idleFor(500);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> UserDatabase.queryHasResults(dash, "SELECT rowid FROM userReadAlerts WHERE alertServerId = 'al3'", null), 5000);
		idleFor(300);
		center = messageCenter(dash);
		// al3 now arrives with true just before its link, whose slashes are JSON-escaped in the
		// script text.
		assertTrue(center.contains("setAlert(\"al3\",\"Shuttles\"") && center.contains(",true,\"gagohs2015:\\/\\/alert?alert=al3"));
		assertTrue(center.contains("setAlertsCount(0)"));
	}

	/**
	 * A status set from the message center is stored in the profile, reaches the friend on the
	 * server and shows in the profile scripts. A received message counts as unread until Mark All
	 * is confirmed. The alerts and friends routes select the matching tab.
	 */
	@Test
	public void messageCenterStatusMarkMessagesReadAndTabs() throws Exception {
		ScreenRendererActivity dash = open();
		fillProfile(dash);
		String alex = befriend(dash, "Alex", "Stone", "");
		messageCenter(dash);
		// The status is URL-encoded in the link and stored with plain spaces.
		tapLink(messageCenterPage(dash), "messagecenter://updateStatus?status=At%20booth%20101");
		idleUntil(() -> "At booth 101".equals(MyProfileFragment.getProfileData(dash, false).getString("status", "")), 5000);
		idleUntil(() -> friendsOf(alex).contains("\"status\":\"At booth 101\""), 10000);
		assertTrue(messageCenter(dash).contains("setProfileInformation(true,\"Robin Hale\""));

		http("POST", ABBR + "/android/sendMessage", alex + "&to=" + SyncEngine.getFmid(dash) + "&subject=Hello&message=Hi", "application/x-www-form-urlencoded");
		push(dash, "New message");
		idleUntil(() -> UserDatabase.queryHasResults(dash, "SELECT rowid FROM userMessages WHERE read = 0", null), 10000);
		assertTrue(messageCenter(dash).contains("setMessagesCount(1)"));
		tapLink(messageCenterPage(dash), "messagecenter://markAllMessagesAsRead");
		idleFor(500);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> !UserDatabase.queryHasResults(dash, "SELECT rowid FROM userMessages WHERE read = 0", null), 5000);
		assertTrue(messageCenter(dash).contains("setMessagesCount(0)"));

		follow(dash, SCHEME + "alerts");
		// Advances the main looper's clock by 600 ms, so tasks posted with a delay by the alerts
		// route run before the page scripts are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(messageCenter(dash).contains("MessageCenter.selectAlerts();"));
		follow(dash, SCHEME + "friends");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(messageCenter(dash).contains("MessageCenter.selectFriends();"));
	}

	/**
	 * Sharing exhibitor e1 lists the one friend. Selecting that row and tapping Send delivers a
	 * message whose body is the exhibitor link and whose subject uses the profile's full name.
	 */
	@Test
	public void shareItemWithFriends() throws Exception {
		ScreenRendererActivity dash = open();
		fillProfile(dash);
		String alex = befriend(dash, "Alex", "Stone", "");
		Fragment share = follow(dash, SCHEME + "share?exhibitor=e1");
		assertTrue(share instanceof ShareFriendsListFragment);
		assertEquals("[Alex Stone]", rows(list(share)));
		tap(list(share), 0);
		withText(dash.getWindow().getDecorView(), "Send").performClick();
		idleUntil(() -> inboxOf(alex).contains("\"message\":\"gagohs2015://exhibitor?exhibitor=e1\""), 10000);
		assertTrue(inboxOf(alex).contains("\"subject\":\"Robin Hale shared something with you\""));
	}

	/**
	 * Checks the News, Twitter, Venue and Pictures pages of the social screen, then posts a picked
	 * picture with a caption through the upload activity and sees it head the Pictures list. The
	 * twitter route opens its own list screen.
	 */
	@Test
	public void socialTabsAndPictureUpload() throws Exception {
		ScreenRendererActivity dash = open();
		Fragment fragment = follow(dash, SCHEME + "social");
		assertTrue(fragment instanceof SocialFragment);
		SocialFragment social = (SocialFragment) fragment;
		assertEquals("[Exhibit hall opens at 10, Shuttle times posted]", pageRows(social, "News"));
		String tweets = pageRows(social, "Twitter");
		// The Twitter page shows two handles and leaves out @leepark.
		assertTrue(tweets.contains("@samortiz") && tweets.contains("@kimnovak") && !tweets.contains("@leepark"));
		social.tabController.openPage("Venue");
		idleFor(300);
		// Venue is a web page loaded from the show's files path rather than a list.
		assertTrue(shadowOf((WebView) social.tabController.getCurrentPage().getView(dash)).getLastLoadedUrl().endsWith("/files/gagohs2015/venue.html"));
		assertTrue(pageRows(social, "Pictures").contains("Opening keynote, Exhibit hall"));

		imageWith(dash.getWindow().getDecorView(), R.drawable.camera_ab).performClick();
		idleFor(200);
		// Item 0 of the camera dialog leads to a gallery pick with ACTION_PICK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = startedForResult(dash, Intent.ACTION_PICK);
		shadowOf(dash).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("stubs/server/show/gagohs2015/files/hall.png").getAbsoluteFile())));
		idleFor(200);
		AlertDialog caption = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(caption).getView()).setText("Our booth");
		caption.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(200);
		// The upload runs as an activity started for a result. The test builds it from that
		// intent, waits for it to finish and hands its result code back to the dashboard, as the
		// system would.
		Intent upload = startedForResult(dash, UploadPicture.class.getName());
		UploadPicture uploader = Robolectric.buildActivity(UploadPicture.class, upload).setup().get();
		idleUntil(uploader::isFinishing, 10000);
		shadowOf(dash).receiveResult(upload, shadowOf(uploader).getResultCode(), null);
		// The new picture, captioned Our booth, must come first in the Pictures list.
		idleUntil(() -> rows((ListView) social.tabController.getCurrentPage().getView(dash)).startsWith("[Our booth"), 10000);

		Fragment twitter = follow(dash, SCHEME + "twitter");
		assertTrue(twitter instanceof TwitterListFragment);
		idleUntil(() -> rows(list(twitter)).contains("@samortiz"), 10000);
	}

	/**
	 * The screen loads the device login page for this device's fmid. A linkAccount link whose
	 * credentials the server does not link takes the app away from the screen, leaves
	 * OnlineUsername empty and shows the failure message.
	 */
	@Test
	public void multiDeviceSyncLinkRefusedShowsFailure() throws Exception {
		ScreenRendererActivity dash = open();
		Fragment mds = follow(dash, SCHEME + "multiDeviceSync");
		assertTrue(mds instanceof MultiDeviceSyncFragment);
		WebView web = (WebView) mds.getView().findViewById(R.id.webview);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith(ABBR + "/attendee/device_login?fmid=" + SyncEngine.getFmid(dash)));
		tapLink(web, SCHEME + "linkAccount?email=robin%40example.com&password=secret");
		idleUntil(() -> dash.getActiveFragment() != mds, 10000);
		assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", 0).getString("OnlineUsername", ""));
		assertEquals("Your account could not be linked.", dialogMessage());
	}

	@Test
	public void registrationBadgeThenAssets() throws Exception {
		ScreenRendererActivity dash = open();
		Fragment before = follow(dash, SCHEME + "registration");
		// The registration route first asks for a badge id in a dialog whose view is an EditText.
		AlertDialog badge = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(badge).getView()).setText("B-2231");
		badge.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(300);
		Fragment assets = dash.getActiveFragment();
		assertTrue(assets instanceof AssetsFragment && assets != before);
		assertNotNull(withText(assets.getView(), "Badge ID: B-2231"));
		// The first row has no title, so rowsList prints it as null.
		assertEquals("[null, Registration Item 1]", rows(list(assets)));
	}

	/**
	 * Covers the older activity-based alerts screen: three adapter rows, the Welcome alert at row
	 * 1, a detail activity that stores al1 as read, and Mark All as Read, which stores al3 once
	 * without repeating al1 or adding al2.
	 */
	@Test
	public void legacyAlertsListDetailAndMarkAllRead() throws Exception {
		open();
		Alerts alerts = Robolectric.buildActivity(Alerts.class).setup().get();
		ListView list = (ListView) alerts.findViewById(R.id.alertsList);
		assertEquals(3, list.getAdapter().getCount());
		Alert first = (Alert) list.getAdapter().getItem(1);
		assertEquals("Welcome", first.title);
		tap(list, 1);
		Intent detail = shadowOf(alerts).getNextStartedActivity();
		assertEquals(AlertDetail.class.getName(), detail.getComponent().getClassName());
		AlertDetail shown = Robolectric.buildActivity(AlertDetail.class, detail).setup().get();
		idleUntil(() -> html(shown.getWindow().getDecorView()).contains("Registration is open in the lobby."), 5000);
		assertTrue(UserDatabase.queryHasResults(shown, "SELECT rowid FROM userReadAlerts WHERE alertServerId = 'al1'", null));

		// Only the title is set on the menu item, and that is enough to select Mark All as Read
		// here.
		alerts.onOptionsItemSelected(new RoboMenuItem().setTitle("Mark All as Read"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(200);
		// count(*) comes back as text; 1 means exactly one read row for al3, and the next line
		// checks al1 was not stored twice.
		assertEquals("1", value(alerts, "SELECT count(*) FROM userReadAlerts WHERE alertServerId = 'al3'"));
		assertEquals("1", value(alerts, "SELECT count(*) FROM userReadAlerts WHERE alertServerId = 'al1'"));
		assertFalse(UserDatabase.queryHasResults(alerts, "SELECT rowid FROM userReadAlerts WHERE alertServerId = 'al2'", null));
	}

	/**
	 * Covers the older activity-based message detail. It shows a friend's message and marks it
	 * read, starts FriendDetail from the friend link, and opens a reply with the subject Re:
	 * Slides. Sending the reply finishes with result code 1, and the reply reaches the friend.
	 */
	@Test
	public void legacyMessageDetailReplySendAndFriendLink() throws Exception {
		ScreenRendererActivity dash = open();
		fillProfile(dash);
		String alex = befriend(dash, "Alex", "Stone", "");
		http("POST", ABBR + "/android/sendMessage", alex + "&to=" + SyncEngine.getFmid(dash) + "&subject=Slides&message=Here+they+are", "application/x-www-form-urlencoded");
		push(dash, "New message");
		idleUntil(() -> UserDatabase.queryHasResults(dash, "SELECT rowid FROM userMessages WHERE subject = 'Slides'", null), 10000);

		// One message exists, so the first serverId is the Slides message.
		Intent open = new Intent(dash, MessageDetail.class).putExtra("serverId", value(dash, "SELECT serverId FROM userMessages"));
		MessageDetail message = Robolectric.buildActivity(MessageDetail.class, open).setup().get();
		String page = html(message.getWindow().getDecorView());
		assertTrue(page.contains("Alex Stone") && page.contains("Here they are"));
		assertEquals("1", value(dash, "SELECT read FROM userMessages"));
		tapLink(webViewWith(message.getWindow().getDecorView(), "Here they are"), "friend://" + fmid(alex));
		// The friend link starts the FriendDetail activity.
		assertEquals(FriendDetail.class.getName(), shadowOf(message).getNextStartedActivity().getComponent().getClassName());

		message.onOptionsItemSelected(new RoboMenuItem().setTitle("Message"));
		Intent reply = startedForResult(message, SendMessage.class.getName());
		assertEquals("Re: Slides", reply.getStringExtra("subject"));
		SendMessage compose = Robolectric.buildActivity(SendMessage.class, reply).setup().get();
		((EditText) compose.findViewById(R.id.etBody)).setText("Thanks");
		compose.onOptionsItemSelected(new RoboMenuItem().setTitle("Send"));
		idleUntil(() -> compose.isFinishing(), 10000);
		// SendMessage finishes with result code 1 after sending.
		assertEquals(1, shadowOf(compose).getResultCode());
		assertTrue(inboxOf(alex).contains("\"from_attendee_id\":\"" + SyncEngine.getFmid(dash) + "\",\"from_exhibitor_id\":\"\",\"message\":\"Thanks\",\"subject\":\"Re: Slides\""));
	}

	// ---- the app's device and its screens

	/**
	 * Opens the show on a device of its own (the stand-in's accounts outlive a test). Every device has an ANDROID_ID, which
	 * a device also answers from the system settings, where it was kept before.
	 */
	private static ScreenRendererActivity open() throws Exception {
		// Hex of nanoTime gives each open a new id, so the server sees a new device every time.
		String id = Long.toHexString(System.nanoTime());
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
		// openShow is the shared start-up that brings up the dashboard activity.
		return openShow();
	}

	/** The profile as the profile screen stores it. */
	private static void fillProfile(Activity a) {
		// commit writes synchronously, so the values are in place before the next step reads them
		// through the profile screen.
		MyProfileFragment.getProfileData(a, false).edit().putString("first_name", "Robin").putString("last_name", "Hale")
				.putString("email", "robin@example.com").commit();
	}

	/** A push as the push service hands it to the app's receiver. */
	private static void push(Activity a, String text) {
		// Builds the push service through Robolectric and calls onHandleIntent directly on the
		// test thread, as the receiver's intent would.
		GCMIntentService service = Robolectric.buildIntentService(GCMIntentService.class).create().get();
		service.onHandleIntent(new Intent(GCMIntentService.RECEIVE).putExtra("message", text));
	}

	/** The other device becomes a friend through a friend code; returns that device's query. */
	private static String befriend(ScreenRendererActivity dash, String first, String last, String profile) throws Exception {
		// The server mints a token for the other device, and the app's device accepts it with its
		// own device_id and install_id. updateFriendsSync then brings the friendship into the
		// local table. The wait for a count of 1 suits only a test's first friend.
		String other = device(first, last, profile);
		String token = json(http("GET", ABBR + "/android/newFriendToken?" + other + "&format=json", null, null), "token");
		assertEquals("OK", http("GET", ABBR + "/android/acceptFriend?device_id=" + SyncEngine.getDeviceId(dash) + "&install_id=" + Installation.id(dash) + "&token=" + token, null, null));
		SyncEngine.updateFriendsSync(dash, null);
		idleUntil(() -> friendCount(dash) == 1, 10000);
		return other;
	}

	/** Add Friend, then Enter Friend Code in the message center. */
	private static void enterFriendCode(WebView mc, String code) throws InterruptedException {
		tapLink(mc, "messagecenter://addFriend");
		idleFor(500);
		// The neutral button of Add Friend leads to code entry, whose dialog holds the unlock_code
		// field.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idleFor(200);
		AlertDialog enter = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) enter.findViewById(R.id.unlock_code)).setText(code);
		enter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static int friendCount(Activity a) {
		// count(*) always yields one row, so value gives a number string here and parseInt
		// succeeds.
		return Integer.parseInt(value(a, "SELECT count(*) FROM friends"));
	}

	/**
	 * Returns the first column of the first row as text, or null when the query finds nothing; the
	 * cursor is closed on every path.
	 */
	private static String value(Activity a, String sql) {
		android.database.Cursor c = UserDatabase.getDatabase(a).rawQuery(sql, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private static String contacts(Activity a) {
		// The text of all operations recorded for the contacts authority; tests search it for a
		// display name.
		return shadowOf(a.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).toString();
	}

	/** The activity the app started for a result with the given action or class name. */
	private static Intent startedForResult(Activity a, String actionOrClass) throws InterruptedException {
		// A one-element array lets the lambda hand its result out.
		Intent[] found = new Intent[1];
		idleUntil(() -> {
			// Each poll drains the started-for-result queue and keeps the first intent whose
			// action or component class matches; intents that do not match are taken off the queue
			// and not seen again.
			for (org.robolectric.shadows.ShadowActivity.IntentForResult i; found[0] == null && (i = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
				Intent t = i.intent;
				if (actionOrClass.equals(t.getAction()) || (t.getComponent() != null && actionOrClass.equals(t.getComponent().getClassName()))) found[0] = t;
			}
			return found[0] != null;
		}, 5000);
		return found[0];
	}

	private static String dialogMessage() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Null when there is no dialog or it has no message, as with a list dialog; callers using
		// String.valueOf get the text null instead.
		return d == null || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T shown(ScreenRendererActivity dash, Class<T> type) {
		T found = null;
		for (Fragment f : dash.getSupportFragmentManager().getFragments()) {
			// Keeps the last added, visible fragment of the type in the manager's list order.
			if (type.isInstance(f) && f.isAdded() && !f.isHidden()) found = (T) f;
		}
		// Fails with the class name when none is shown.
		assertNotNull(type.getSimpleName(), found);
		return found;
	}

	private static WebView messageCenterPage(ScreenRendererActivity dash) {
		return (WebView) MessageCenterFragment.getInstance(dash).getView().findViewById(R.id.webview);
	}

	/**
	 * What the message center pushed to its page since the last call, up to its next refresh: its load (the page's
	 * Android.onLoaded) the first time, then the task its 60 s timer runs (the timer itself is stopped).
	 */
	private static String messageCenter(ScreenRendererActivity dash) throws Exception {
		MessageCenterFragment mc = MessageCenterFragment.getInstance(dash);
		// A null refreshTimer means the page load has not been handled. onMessageCenterLoaded
		// sends the first scripts and starts the timer, and the timer is cancelled so that only
		// this helper triggers refreshes.
		if (field(mc, MessageCenterFragment.class, "refreshTimer") == null) {
			mc.onMessageCenterLoaded();
			settle(pending(mc));
			((Timer) field(mc, MessageCenterFragment.class, "refreshTimer")).cancel();
		}
		// RefreshTask is an inner class of the fragment, built on it and run on the test thread as
		// the timer would.
		mc.new RefreshTask().run();
		List<String> js = pending(mc);
		settle(js);
		String all = String.join("\n", js);
		// Clearing the pending list, which the interface keeps, makes the next call return only
		// new scripts.
		js.clear();
		return all;
	}

	/** The scripts the message center sends its page, held until the page says it is ready. */
	@SuppressWarnings("unchecked")
	private static List<String> pending(MessageCenterFragment mc) throws Exception {
		// Reads two private fields by reflection, the fragment's script interface and that
		// interface's pending command list, so callers can read and clear it.
		return (List<String>) field(field(mc, MessageCenterFragment.class, "messageCenterInterface"), TemplateInterface.class, "pendingJavascriptCommands");
	}

	/** Waits until the page has been sent nothing new for a while. */
	private static void settle(List<String> js) throws InterruptedException {
		// seen[0] is the size at the last poll and seen[1] counts polls in a row with that size;
		// -1 keeps the first poll from counting. Five unchanged polls end the wait, so sizes
		// 3,4,4,4,4,4,4 settle on the seventh poll.
		int[] seen = {-1, 0};
		idleUntil(() -> {
			seen[1] = seen[0] == js.size() ? seen[1] + 1 : 0;
			seen[0] = js.size();
			return seen[1] >= 5;
		}, 5000);
	}

	private static Object field(Object o, Class<?> c, String name) throws Exception {
		// getDeclaredField searches only class c, not its superclasses, which is why callers name
		// the declaring class.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static ListView list(Fragment f) {
		return listIn(f.getView());
	}

	private static ListView listIn(View root) {
		// Depth-first, returning the first ListView found, the root included.
		if (root instanceof ListView) return (ListView) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				ListView l = listIn(((ViewGroup) root).getChildAt(i));
				if (l != null) return l;
			}
		}
		return null;
	}

	private static List<String> rowsList(ListView list) {
		List<String> out = new java.util.ArrayList<>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			Object item = a.getItem(i);
			// Map rows are shown by their title entry; a map without one prints as null.
			if (item instanceof java.util.Map) item = ((java.util.Map<?, ?>) item).get("title");
			// A View item is cast to TextView and read by its text.
			if (item instanceof View) item = ((TextView) item).getText();
			// String.valueOf prints null items as null instead of throwing.
			out.add(String.valueOf(item));
		}
		return out;
	}

	private static String rows(ListView list) {
		return rowsList(list).toString();
	}

	private static void tap(ListView list, int position) throws InterruptedException {
		// Builds the row view through the adapter and passes it with the row id to
		// performItemClick, which fires the list's click listener as a tap would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		idleFor(300);
	}

	/** Shows a page of the social screen as its tab does, and lists its rows once loaded. */
	private static String pageRows(SocialFragment social, String name) throws InterruptedException {
		social.tabController.openPage(name);
		ListView list = (ListView) social.tabController.getCurrentPage().getView(social.getActivity());
		// The adapter is set once the page's data has loaded.
		idleUntil(() -> list.getAdapter() != null, 10000);
		return rows(list);
	}

	private static TextView withText(View root, String text) {
		// contentEquals compares against the displayed CharSequence, so styled text still matches;
		// the first depth-first match wins.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView t = withText(((ViewGroup) root).getChildAt(i), text);
				if (t != null) return t;
			}
		}
		return null;
	}

	private static ImageView imageWith(View root, int drawable) {
		// Matches on the resource id the drawable was created from; ImageViews without a drawable
		// are skipped.
		if (root instanceof ImageView && ((ImageView) root).getDrawable() != null
				&& shadowOf(((ImageView) root).getDrawable()).getCreatedFromResId() == drawable) return (ImageView) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				ImageView v = imageWith(((ViewGroup) root).getChildAt(i), drawable);
				if (v != null) return v;
			}
		}
		return null;
	}

	// ---- another device, as its app talks to the stand-in

	/** Registers another device with its profile, as its app's first sync does; returns its query (device_id, install_id). */
	private static String device(String first, String last, String profile) throws Exception {
		// A new id on each call makes every device new to the server; install_id is that id with
		// an i prefix.
		String id = "dev" + System.nanoTime();
		String query = "device_id=" + id + "&install_id=i" + id;
		update(query, "\"p\":{\"fn\":\"" + first + "\",\"ln\":\"" + last + "\",\"e\":\"" + first.toLowerCase() + "@example.com\"" + profile + "}");
		return query;
	}

	private static String update(String device, String body) throws Exception {
		// Turns device_id=X&install_id=iX back into [X, iX] for the JSON body.
		String[] ids = device.replace("device_id=", "").split("&install_id=");
		// body is spliced in after the ids, so it must be one or more JSON members without braces.
		return http("POST", ABBR + "/android/update", "{\"device_id\":\"" + ids[0] + "\",\"install_id\":\"" + ids[1] + "\"," + body + "}", "application/json");
	}

	private static String fmid(String device) throws Exception {
		// An update with an empty si list returns the device's record, whose fm_id is the id other
		// devices use.
		return json(update(device, "\"si\":[]"), "fm_id");
	}

	private static String friendsOf(String device) {
		try {
			// Posting an empty friends list returns the friends and requests the server holds for
			// the device.
			return http("POST", ABBR + "/android/friends?" + device, "{\"friends\":[]}", "application/json");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the device's next sync brings: its inbox and meetings among the rest. */
	private static String inboxOf(String device) {
		try {
			return update(device, "\"si\":[]");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String persons(long since) {
		try {
			// Persons changed since the given epoch second, as JSON text.
			return http("GET", ABBR + "/api/data/persons?timestamp=" + since, null, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String json(String body, String key) throws Exception {
		// getString throws JSONException when the key is missing.
		return new org.json.JSONObject(body).getString(key);
	}

	private static String http(String method, String path, String body, String type) throws Exception {
		// server.port() is the port of the local HTTP server the app talks to.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
		c.setRequestMethod(method);
		// Only requests with a body set doOutput and a content type.
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// For status 400 and above the error stream is read, so failures come back as text for
		// assertions; getInputStream would throw an IOException on them.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
