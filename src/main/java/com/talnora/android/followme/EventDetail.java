/*
 * Shows one event by adding an EventDetailFragment, built from this screen's intent extras, as the
 * first pane, and forwards three static handout and note checks unchanged to that fragment.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * Legacy screen for one event (extra "id", schedules.rowid): hosts EventDetailFragment. The
 * statics are EventDetailFragment's.
 */
public class EventDetail extends FMPanesActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is added only on a fresh start, not when the activity is recreated from
		// saved state.
		if (savedInstanceState == null) {
			Fragment f = new EventDetailFragment();
			f.setArguments(getIntent().getExtras());
			addFirstPanesFragment(f);
		}
	}

	public static boolean sessionHasHandouts(Context ctx, long sessionRowId) {
		return EventDetailFragment.sessionHasHandouts(ctx, sessionRowId);
	}

	public static boolean subessionsHaveHandouts(Context ctx, String scheduleServerId) {
		return EventDetailFragment.subessionsHaveHandouts(ctx, scheduleServerId);
	}

	public static boolean subsessionsHaveNotes(Context ctx, ArrayList<String> noteLinkedIds, String scheduleServerId) {
		return EventDetailFragment.subsessionsHaveNotes(ctx, noteLinkedIds, scheduleServerId);
	}
}
