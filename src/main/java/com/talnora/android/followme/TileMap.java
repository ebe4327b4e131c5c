package com.talnora.android.followme;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Legacy map screen for one place: hosts TileMapFragment with the extras "id" (places.rowid),
 * "initialBoothServerId" and "showYouAreHere" as its arguments.
 */
public class TileMap extends FMPanesActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Fragment f = new TileMapFragment();
			f.setArguments(getIntent().getExtras());
			addFirstPanesFragment(f);
		}
	}
}
