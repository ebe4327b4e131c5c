/*
 * A shared instance with no state writes a schedule item to the device calendar. saveEvent first
 * looks up the calendar event id stored on the item's userScheduleItems row, picks a calendar, and
 * then updates that event or inserts a new one, storing the new id on the row. deleteEvent removes
 * the calendar event and clears the row's exported flag, so the next save inserts afresh.
 */
package com.talnora.android.followme;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Writes schedule items into the device calendar. The event id is kept in
 * userScheduleItems.calendarEventId (with exported = 1), so saving an item again updates its event.
 */
public class CalendarAbstractor {
	private static CalendarAbstractor instance;

	public static synchronized CalendarAbstractor getInstance() {
		if (instance == null) {
			instance = new CalendarAbstractor();
		}
		return instance;
	}

	public void saveEvent(Context ctx, EventInfo event) {
		String existingId = null;
		// A rowid of 0 or less means there is no user row: no earlier event is looked up and the
		// new event id is not stored.
		if (event.rowid > 0) {
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT calendarEventId FROM userScheduleItems WHERE rowid = ? AND exported = 1", new String[]{Long.toString(event.rowid)});
			if (c.moveToFirst()) {
				existingId = c.getString(0);
			}
			c.close();
		}
		// Without a calendar of its own, the event goes to the visible calendar with the lowest
		// _id; 0 means the device has none, and nothing is written.
		int calendarId = event.calendarId > 0 ? event.calendarId : firstCalendarId(ctx);
		if (calendarId <= 0) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
		values.put(CalendarContract.Events.TITLE, event.title);
		values.put(CalendarContract.Events.DTSTART, event.dtstart);
		values.put(CalendarContract.Events.DTEND, event.dtend);
		values.put(CalendarContract.Events.EVENT_LOCATION, event.location);
		// The show's time zone, not the device's, so start and end keep their meaning on a phone
		// set to another zone.
		values.put(CalendarContract.Events.EVENT_TIMEZONE, FMDatabase.getTimeZone(ctx).getID());
		// If the update changes no rows, for example because the event was deleted in the calendar
		// app, control falls through to insert a new event and overwrite the stored id.
		if (existingId != null && ctx.getContentResolver().update(
				ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(existingId)), values, null, null) > 0) {
			return;
		}
		Uri uri = ctx.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
		if (uri != null && event.rowid > 0) {
			ContentValues cv = new ContentValues();
			// For a returned uri ending in /events/42 this stores "42", which saveEvent and
			// deleteEvent parse back with Long.parseLong.
			cv.put("calendarEventId", uri.getLastPathSegment());
			cv.put("exported", 1);
			UserDatabase.getDatabase(ctx).update("userScheduleItems", cv, "rowid = ?", new String[]{Long.toString(event.rowid)});
		}
	}

	public void deleteEvent(Context ctx, String calendarEventId) {
		ctx.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(calendarEventId)), null, null);
		ContentValues cv = new ContentValues();
		cv.put("exported", 0);
		// Only exported is cleared; calendarEventId stays, but saveEvent's lookup needs exported =
		// 1 and so ignores it.
		UserDatabase.getDatabase(ctx).update("userScheduleItems", cv, "calendarEventId = ?", new String[]{calendarEventId});
	}

	private static int firstCalendarId(Context ctx) {
		int id = 0;
		Cursor c = ctx.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID}, "visible = 1", null, "_id ASC");
		if (c != null) {
			if (c.moveToFirst()) {
				id = c.getInt(0);
			}
			c.close();
		}
		return id;
	}
}
