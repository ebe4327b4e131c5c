package com.talnora.android.followme;

import android.os.Bundle;

/**
 * Exhibitor categories screen started by Intent: the exhibitors panes host opened on the
 * categories menu.
 */
public class ExhibitorCategories extends ExhibitorsActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("fragment", "ExhibitorCategoryFragment");
		super.onCreate(savedInstanceState);
	}
}
