package com.talnora.android.followme;

import android.os.Bundle;

/**
 * Activity that picks an abstract category (or, with a "category" extra, a subcategory) within an
 * optional "type": hosts AbstractsListFragment at the level named by this class.
 */
public class AbstractCategories extends FMPanesActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
			args.putString(AbstractsListFragment.LEVEL, getClass().getName());
			AbstractsListFragment fragment = new AbstractsListFragment();
			fragment.setArguments(args);
			addFirstPanesFragment(fragment);
		}
	}
}
