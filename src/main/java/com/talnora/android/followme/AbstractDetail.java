package com.talnora.android.followme;

import android.os.Bundle;

/**
 * Activity form of the abstract detail: hosts AbstractDetailFragment for the "id" extra
 * (papers.rowid).
 */
public class AbstractDetail extends FMPanesActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			AbstractDetailFragment fragment = new AbstractDetailFragment();
			fragment.setArguments(getIntent().getExtras());
			addFirstPanesFragment(fragment);
		}
	}
}
