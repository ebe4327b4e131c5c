package com.talnora.android.followme;

import android.os.Bundle;

/** An alert as an activity of its own (extras "id" and "type"). */
public class AlertDetail extends FMPanesActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Bundle args = new Bundle(getIntent().getExtras());
			args.putBoolean("inSidebar", false);
			AlertDetailFragment alert = new AlertDetailFragment();
			alert.setArguments(args);
			addFirstPanesFragment(alert);
		}
	}
}
