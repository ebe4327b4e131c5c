package com.talnora.android.followme;

import android.os.Bundle;

/** A meeting attendee as an activity of its own (extra "attendeeId"). */
public class MeetingAttendeeDetail extends FMPanesActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			MeetingAttendeeDetailFragment attendee = new MeetingAttendeeDetailFragment();
			attendee.setArguments(getIntent().getExtras());
			addFirstPanesFragment(attendee);
		}
	}
}
