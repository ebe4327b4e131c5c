/*
 * Loads one meeting request from the user database in a background task and renders it through the
 * theme template: a header with the topic and a details table, an optional Accept/Decline pair,
 * then attendee and comment sections when they have rows. The fragment registers itself as URL
 * listener, so taps on the two buttons come back to overrideUrl. overrideUrl stores the answer,
 * starts sending user information on a new thread and goes back. meetingId, set in
 * onActivityCreated before the task starts, keys every query and the stored response.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.Template.Template;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A meeting request (user table meetings, argument "meetingid" = its serverId) in the
 * message-center menu: topic, time, place, status, attendees and comments, with Accept and
 * Decline while the user has not answered. "declined" marks a request the other side declined.
 * The answer is kept in meetingResponses and sent with the next sync, which is started at once.
 */
public class MeetingResponseDetailFragment extends MenuDetailFragment implements FMTemplateFragment.URLListener {
	public static final String TAG = "MeetingResponseDetailFragment";
	private static final String CAPTION_CONTEXT = "Meetings";

	private String meetingId;

	public MeetingResponseDetailFragment() {
		super(TAG);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		meetingId = getArguments().getString("meetingid");
		setTimedAction("Meeting");
		setTimedId(meetingId);
		setURLListener(this);
		initNav(SyncEngine.localizeString(activity, "Meeting", "Meeting", CAPTION_CONTEXT));
		new LoadMeetingTask().execute();
	}

	private class LoadMeetingTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			Context ctx = activity;
			// No meeting row makes the task return null, and showPage then goes back instead of
			// loading a page.
			Cursor meeting = UserDatabase.getDatabase(ctx).rawQuery("SELECT topic, date, duration, location, status FROM meetings WHERE serverId = ?", new String[] { meetingId });
			if (!meeting.moveToFirst()) {
				meeting.close();
				return null;
			}
			Template tpl = FMTemplateTheme.getTemplate(ctx, CAPTION_CONTEXT);
			tpl.assign("DETAILTYPE", "meeting");
			tpl.assign("SECTIONCLASS", "header");
			tpl.assign("TEXT", TextUtils.htmlEncode(String.valueOf(meeting.getString(0))));
			tpl.parse("main.content.section.item.title");
			tpl.parse("main.content.section.item");
			// row drops null or empty values, so a meeting without a location shows no Location
			// row.
			row(tpl, "Date", formatDate(ctx, meeting.getString(1)));
			row(tpl, "Duration", Utils.getDurationAsString(ctx, meeting.getInt(2)));
			row(tpl, "Location", meeting.getString(3));
			// Either the caller's "declined" argument or a stored status of "declined" hides the
			// buttons and shows "declined" as the status.
			boolean declined = getArguments().getBoolean("declined", false) || "declined".equals(meeting.getString(4));
			String status = declined ? "declined" : String.valueOf(meeting.getString(4));
			row(tpl, "Status", SyncEngine.localizeString(ctx, status, status, CAPTION_CONTEXT));
			meeting.close();
			tpl.parse("main.content.section.item.table");
			tpl.parse("main.content.section.item");

			// The user counts as having answered when any local meetingResponses row exists for
			// this meeting, synced or not, or when the user's own fmid is listed as an accepted
			// attendee. Buttons appear only when the meeting is neither declined nor answered.
			boolean answered = UserDatabase.queryHasResults(ctx, "SELECT rowId FROM meetingResponses WHERE meetingId = ?", new String[] { meetingId })
					|| UserDatabase.queryHasResults(ctx, "SELECT rowId FROM meetingAttendees WHERE meetingServerId = ? AND attendeeId = ? AND accepted = 1",
							new String[] { meetingId, SyncEngine.getFmid(ctx) });
			if (!declined && !answered) {
				button(tpl, "Accept", "meetingAccept");
				button(tpl, "Decline", "meetingDecline");
			}
			tpl.parse("main.content.section");

			Cursor attendees = UserDatabase.getDatabase(ctx).rawQuery("SELECT attendeeId, name, accepted FROM meetingAttendees WHERE meetingServerId = ?", new String[] { meetingId });
			if (attendees.getCount() > 0) {
				heading(tpl, "Attendees");
				while (attendees.moveToNext()) {
					tpl.assign("ITEMURL", "attendee://" + attendees.getString(0));
					tpl.assign("LINEONE", TextUtils.htmlEncode(String.valueOf(attendees.getString(1))));
					tpl.parse("main.content.section.item.list.list_item.lineone");
					String answer = attendees.getInt(2) == 1 ? "Accepted" : "Pending";
					tpl.assign("LINETWO", SyncEngine.localizeString(ctx, answer, answer, CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.list.list_item.linetwo");
					tpl.parse("main.content.section.item.list.list_item");
				}
				tpl.parse("main.content.section.item.list");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
			}
			attendees.close();

			Cursor comments = UserDatabase.getDatabase(ctx).rawQuery("SELECT text FROM meetingComments WHERE meetingServerId = ? ORDER BY rowId", new String[] { meetingId });
			if (comments.getCount() > 0) {
				heading(tpl, "Comments");
				while (comments.moveToNext()) {
					tpl.assign("TEXT", Utils.convertPlainTextToHtml(ctx, comments.getString(0), 2));
					tpl.parse("main.content.section.item.paragraph");
				}
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
			}
			comments.close();
			tpl.parse("main.content");
			return finishParsingTemplate(tpl);
		}

		/**
		 * Adds one localized name/value table row, HTML-encoding the value. Empty values add
		 * nothing.
		 */
		private void row(Template tpl, String name, String value) {
			if (value == null || value.length() == 0) return;
			tpl.assign("NAME", SyncEngine.localizeString(activity, name, name, CAPTION_CONTEXT));
			tpl.assign("VALUE", TextUtils.htmlEncode(value));
			tpl.parse("main.content.section.item.table.table_row");
		}

		private void heading(Template tpl, String text) {
			// Clears SECTIONCLASS so that sections after the header are not parsed with the
			// "header" class.
			tpl.assign("SECTIONCLASS", "");
			tpl.assign("TEXT", SyncEngine.localizeString(activity, text, text, CAPTION_CONTEXT));
			tpl.parse("main.content.section.item.heading");
		}

		private void button(Template tpl, String text, String host) {
			tpl.assign("BTNCLASS", "meeting");
			tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, text, text, CAPTION_CONTEXT));
			// The button URL is <scheme>://<host>, and overrideUrl matches on that host,
			// meetingAccept or meetingDecline.
			tpl.assign("BTNURL", SyncEngine.urlscheme(activity) + "://" + host);
			tpl.parse("main.content.section.item.link");
			tpl.parse("main.content.section.item");
		}

		@Override
		protected void onPostExecute(String html) {
			showPage(html);
		}
	}

	/** The server's "yyyy/MM/dd HH:mm:ss Z" in the show's time zone; other text as it is. */
	private static String formatDate(Context ctx, String date) {
		try {
			SimpleDateFormat format = Utils.getDateTimeFormat(ctx);
			format.setTimeZone(FMDatabase.getTimeZone(ctx));
			// The server text is parsed with a fixed pattern and formatted in the show's time
			// zone. A parse failure, or a null date (parse throws), is caught and returns the
			// input unchanged; a null then yields no Date row.
			return format.format(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z").parse(date));
		} catch (Exception e) {
			return date;
		}
	}

	@Override
	public boolean overrideUrl(WebView view, String url) {
		String host = Uri.parse(url).getHost();
		// Only the two button hosts are handled here. Every other URL returns false.
		if (!"meetingAccept".equals(host) && !"meetingDecline".equals(host)) return false;
		boolean accept = "meetingAccept".equals(host);
		ContentValues response = new ContentValues();
		response.put("meetingId", meetingId);
		response.put("response", accept ? "1" : "0");
		// The date is stored in whole seconds: 5,999 ms becomes "5".
		response.put("date", Long.toString(new Date().getTime() / 1000));
		response.put("synced", 0);
		UserDatabase.getDatabase(activity).insert("meetingResponses", null, response);
		if (!accept) {
			// Declining also writes the status into meetings, so reopening this request shows
			// "declined" even without the argument.
			UserDatabase.getDatabase(activity).execSQL("UPDATE meetings SET status = 'declined' WHERE serverId = ?", new String[] { meetingId });
		}
		// The application context stays valid after this fragment has gone back.
		final Context ctx = activity.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				SyncEngine.sendUserInformation(ctx);
			}
		}).start();
		String done = accept ? "Meeting accepted" : "Meeting declined";
		Toast.makeText(activity, SyncEngine.localizeString(activity, done, done, CAPTION_CONTEXT), Toast.LENGTH_SHORT).show();
		// Leaving right after answering means the page with the buttons is not shown again.
		messageCenterNav.back(true);
		return true;
	}
}
