/*
 * Builds the HTML page for one meeting attendee from the user database and shows it under the
 * message-center navigation bar. The query and template filling run in a background task. Its
 * result goes to showPage, which goes back instead when no attendee row was found. The page has a
 * header item with an optional photo and the name, then a table with one row per non-blank contact
 * field.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnora.android.followme.Template.Template;

/** A meeting attendee (user table meetingAttendees, argument "attendeeId") in the message-center menu. */
public class MeetingAttendeeDetailFragment extends MenuDetailFragment {
	public static final String TAG = "MeetingAttendeeDetailFragment";
	private static final String CAPTION_CONTEXT = "Meetings";

	public MeetingAttendeeDetailFragment() {
		super(TAG);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Meeting Attendee");
		setTimedId(getArguments().getString("attendeeId"));
		initNav(SyncEngine.localizeString(activity, "Attendee", "Attendee", CAPTION_CONTEXT));
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// When several rows share the attendeeId, ORDER BY rowId DESC makes moveToFirst
				// pick the one inserted last.
				Cursor a = UserDatabase.getDatabase(activity).rawQuery("SELECT name, pictureUrl, title, company, phone, email FROM meetingAttendees WHERE attendeeId = ? ORDER BY rowId DESC",
						new String[] { getArguments().getString("attendeeId") });
				if (!a.moveToFirst()) {
					a.close();
					return null;
				}
				Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT);
				tpl.assign("DETAILTYPE", "attendee");
				tpl.assign("SECTIONCLASS", "header");
				// The image item is parsed only for a non-empty pictureUrl, so an attendee without
				// a picture gets just the name item.
				if (a.getString(1) != null && a.getString(1).length() > 0) {
					tpl.assign("IMAGEURL", TextUtils.htmlEncode(a.getString(1)));
					tpl.parse("main.content.section.item.image");
					tpl.parse("main.content.section.item");
				}
				tpl.assign("TEXT", TextUtils.htmlEncode(String.valueOf(a.getString(0))));
				tpl.parse("main.content.section.item.title");
				tpl.parse("main.content.section.item");
				String[] names = { null, null, "Title", "Company", "Phone", "Email" };
				String[] links = { null, null, null, null, "tel:", "mailto:" };
				for (int i = 2; i < names.length; i++) {
					String value = a.getString(i);
					// Null or blank values get no row, so an attendee with only a phone gets a
					// one-row table.
					if (value == null || value.trim().length() == 0) continue;
					tpl.assign("NAME", SyncEngine.localizeString(activity, names[i], names[i], CAPTION_CONTEXT));
					tpl.assign("VALUE", TextUtils.htmlEncode(value));
					tpl.assign("BTNURL", links[i] == null ? "" : TextUtils.htmlEncode(links[i] + value));
					tpl.parse(links[i] == null ? "main.content.section.item.table.table_row" : "main.content.section.item.table.link_table_row");
				}
				a.close();
				tpl.parse("main.content.section.item.table");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
				tpl.parse("main.content");
				return finishParsingTemplate(tpl);
			}

			@Override
			protected void onPostExecute(String html) {
				showPage(html);
			}
		}.execute();
	}
}
