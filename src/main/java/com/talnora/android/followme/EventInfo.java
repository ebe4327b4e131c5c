package com.talnora.android.followme;

/**
 * One event for the device calendar: times in epoch milliseconds, rowid the userScheduleItems row
 * it comes from (0 for none), calendarId 0 for the first visible calendar.
 */
public class EventInfo {
	public long rowid;
	public int calendarId;
	public String title;
	public long dtstart;
	public long dtend;
	public String location;
}
