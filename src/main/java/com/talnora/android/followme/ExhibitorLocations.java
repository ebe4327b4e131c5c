package com.talnora.android.followme;

import android.os.Bundle;

/**
 * Exhibitor locations screen started by Intent: the places holding exhibitor booths, each opening
 * the exhibitors of that place.
 */
public class ExhibitorLocations extends FMPanesActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			ExhibitorLauncherFragment f = new ExhibitorLauncherFragment();
			Bundle args = new Bundle();
			args.putBoolean("locations", true);
			f.setArguments(args);
			addFirstPanesFragment(f);
		}
	}
}
