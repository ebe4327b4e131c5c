package com.talnora.android.followme;

import android.os.Bundle;

/**
 * Lead detail screen started by Intent (extra "id" = leads rowid), shown in a panes host.
 */
public class LeadDetail extends FMPanesActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			LeadDetailFragment f = new LeadDetailFragment();
			f.setArguments(getIntent().getExtras());
			addFirstPanesFragment(f);
		}
	}
}
