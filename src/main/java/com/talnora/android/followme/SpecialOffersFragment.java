/*
 * Lists the live coupon ads from the AdEngine database and opens one full screen. COUPONS is the
 * shared FROM/WHERE tail, so the handler's presence check and the list query select the same
 * coupons.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

/**
 * Special offers (<scheme>://offers): the live coupon ads of AdEngine, by vendor; a tap opens the
 * offer in a FullScreenAdViewFragment.
 */
public class SpecialOffersFragment extends CursorListFragment {
	public static final String TAG = "SpecialOffersFragment";
	private static final String COUPONS = " FROM ads WHERE type = 'coupon' AND live <> 0";

	public SpecialOffersFragment() {
		super();
		fragmentTag = TAG;
	}

	/** Null when there is no live coupon. */
	public static TimedFragment handleSpecialOffersAction(Context ctx, HashMap<String, String> parameters) {
		// LIMIT 1 only tests for existence; returning null tells the caller there is nothing to
		// open.
		return AdEngine.queryHasResults(ctx, "SELECT rowid" + COUPONS + " LIMIT 1", null) ? new SpecialOffersFragment() : null;
	}

	@Override
	protected String screenName() {
		return "Special Offers";
	}

	@Override
	protected Cursor query() {
		// The columns are aliased to _id, title, caption and image, with serverId fifth at index
		// 4; upper() makes the vendor sort ignore case.
		return AdEngine.getDatabase(activity).rawQuery("SELECT rowid AS _id, vendor AS title, NULL AS caption, bannerImageURL AS image, serverId" + COUPONS + " ORDER BY upper(vendor)", null);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		// Index 4 is serverId from query(), which is passed on as the "offer" parameter.
		parameters.put("offer", ((Cursor) parent.getItemAtPosition(position)).getString(4));
		addFragment(FullScreenAdViewFragment.handleOfferAction(activity, parameters));
	}
}
