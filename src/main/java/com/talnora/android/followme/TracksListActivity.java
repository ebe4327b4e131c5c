package com.talnora.android.followme;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Legacy tracks list screen: extras "type", "trackType", "selectedTracks" and "parentTrack"
 * become TracksListFragment's arguments.
 */
public class TracksListActivity extends FMPanesActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Fragment f = new TracksListFragment();
			f.setArguments(getIntent().getExtras());
			addFirstPanesFragment(f);
		}
	}
}
