/*
 * Shows every place ordered by UPPER(coalesce(sortText, name)), with translated names. The place
 * from the current location is drawn in blue. onResume re-queries on each return and swaps the
 * cursor into the one adapter, and it reads the location first so the binder can compare rowids.
 * onPause and onResume both call startUpdatingLocation, but only when usesLocation holds. A tap
 * hands the row's rowid to the places map action.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

/**
 * The places pane: every place by sortText (or name), names translated, the place the user is in
 * shown in blue. A tap opens the place's map. Location updates run while it is shown where a place
 * uses GPS or a location server.
 */
public class PlacesListFragment extends ListScreenFragment {
	public static final String TAG = "PlacesListFragment";
	private static final String CAPTION_CONTEXT = "Maps";
	private SimpleCursorAdapter adapter;
	private long currentPlaceId;

	public PlacesListFragment() {
		fragmentTag = TAG;
	}

	/** The map of the place with this rowid. */
	public static Fragment handlePlacesAction(Context ctx, long rowId) {
		// Delegates to PlacesActivity so the map fragment is built the same way from both screens.
		return PlacesActivity.handleMapFragmentAction(ctx, rowId);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Places");
		setActionBarTitle(SyncEngine.localizeString(activity, "Maps", "Maps", CAPTION_CONTEXT));
	}

	private boolean usesLocation() {
		// True when any place uses GPS or the location provider reports a location server; LIMIT 1
		// stops at the first GPS place.
		return FMDatabase.queryHasResults(activity, "SELECT rowid FROM places WHERE locationTechnology = 'gps' LIMIT 1", null)
				|| MapsLocationProvider.getInstance(activity).isLocationServerProvided();
	}

	@Override
	public void onResume() {
		super.onResume();
		MapLocation location = null;
		if (usesLocation()) {
			// onResume passes false here, and onPause passes true to the same call.
			MapsLocationProvider.getInstance(activity).startUpdatingLocation(false);
			location = MapsLocationProvider.getInstance(activity).getCurrentLocation();
		}
		// -1 stands for "no current place"; the binder compares each row's rowid against it.
		currentPlaceId = location != null ? location.place.id : -1;
		// CursorAdapter needs a column named _id, so rowid is aliased; that value is also the id
		// given to onItemClick.
		Cursor places = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid AS _id, name FROM places ORDER BY UPPER(coalesce(sortText, name))", null);
		if (adapter != null) {
			// changeCursor closes the previous cursor, so each resume's query replaces the last
			// without leaking it.
			adapter.changeCursor(places);
		} else {
			adapter = newAdapter(places);
		}
		showList(adapter, null);
	}

	private SimpleCursorAdapter newAdapter(Cursor places) {
		final String language = SyncEngine.getLanguage(activity);
		// Only the name column is mapped to the title view, so the binder runs once per row, for
		// that view.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(activity, R.layout.generic_list_row, places, new String[] { "name" }, new int[] { R.id.list_complex_title }, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor c, int column) {
				TextView title = (TextView) view;
				// Column 1 is the raw name and column 0 the rowid, which getPlaceTranslation uses
				// to look up the translated name.
				title.setText(Utils.getPlaceTranslation(activity, "name", c.getString(1), language, c.getString(0)));
				// Compares rowids, so a row is blue only when its rowid equals currentPlaceId;
				// every other row is black.
				title.setTextColor(c.getLong(0) == currentPlaceId ? Color.argb(255, 0, 0, 179) : Color.BLACK);
				ListUtils.enforceTextSizeLimits(activity, title);
				// Returning true tells SimpleCursorAdapter that the view is bound and it must not
				// set the text again.
				return true;
			}
		});
		return adapter;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (usesLocation()) {
			MapsLocationProvider.getInstance(activity).startUpdatingLocation(true);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// id is the place rowid because of the _id alias in the query.
		if (activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, handlePlacesAction(activity, id));
		}
	}
}
