package com.talnora.android.followme;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Legacy tracks screen: extra "fragment" picks TracksListFragment ("tracksList") or
 * TracksFilterFragment ("tracksFilter"); "type", "trackType" and "singleTrack" become its
 * arguments.
 */
public class TracksActivity extends FMPanesActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			Fragment f = "tracksList".equals(extras.getString("fragment")) ? new TracksListFragment() : new TracksFilterFragment();
			f.setArguments(extras);
			addFirstPanesFragment(f);
		}
	}
}
