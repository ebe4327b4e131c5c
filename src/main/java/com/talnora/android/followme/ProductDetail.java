package com.talnora.android.followme;

import android.os.Bundle;

/**
 * Product detail screen started by Intent (extra "id" = products rowid), shown in a panes host.
 */
public class ProductDetail extends FMPanesActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			ProductDetailFragment f = new ProductDetailFragment();
			f.setArguments(getIntent().getExtras());
			addFirstPanesFragment(f);
		}
	}
}
