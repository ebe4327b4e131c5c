package com.talnora.android.followme;

import android.os.Bundle;

/** The speaker page as an activity of its own (extra "id" = speakers.rowid). */
public class SpeakerDetailHTML extends FMPanesActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			SpeakerDetailFragment speaker = new SpeakerDetailFragment();
			speaker.setArguments(getIntent().getExtras());
			addFirstPanesFragment(speaker);
		}
	}
}
