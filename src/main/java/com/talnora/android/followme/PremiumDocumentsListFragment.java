package com.talnora.android.followme;

import android.os.Bundle;

/**
 * Premium documents (<scheme>://premiumDocuments, feature "premiumDocuments"; a lock on it goes
 * through the unlock of the router): the show documents of type "premium", listed and handled as
 * ShowDocumentsFragment does.
 */
public class PremiumDocumentsListFragment extends ShowDocumentsFragment {

	public PremiumDocumentsListFragment() {
		super();
		Bundle args = new Bundle();
		args.putString("type", "premium");
		setArguments(args);
	}

	@Override
	public void setActionBarTitle(String title) {
		super.setActionBarTitle(SyncEngine.localizeString(activity, "Premium Documents"));
	}
}
