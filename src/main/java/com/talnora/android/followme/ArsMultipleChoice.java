package com.talnora.android.followme;

import android.os.Bundle;

/**
 * Activity form of the multiple-choice screen: hosts ArsMultipleChoiceFragment for the
 * "scheduleId" extra.
 */
public class ArsMultipleChoice extends FMPanesActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			ArsMultipleChoiceFragment fragment = new ArsMultipleChoiceFragment();
			fragment.setArguments(getIntent().getExtras());
			addFirstPanesFragment(fragment);
		}
	}
}
