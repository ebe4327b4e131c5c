/*
 * Serves two levels of the local-places menu from one class. Without a "type" argument it lists
 * the distinct non-empty types; with one, it lists that type's non-empty subtypes. The list is
 * built once in onActivityCreated. A tap puts the chosen value under "type" or "subtype", and
 * LocalPlacesListFragment.handleLocalPlacesFragmentAction picks the next fragment from it.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The kinds of local places: their types, or with a "type" argument that type's subtypes. A tap
 * opens what LocalPlacesListFragment.handleLocalPlacesFragmentAction picks for it.
 */
public class LocalPlaceCategoriesFragment extends ListScreenFragment {
	public static final String TAG = "LocalPlaceCategoriesFragment";
	private static final String CAPTION_CONTEXT = "LocalPlaces";

	/**
	 * Display order; a row position indexes straight into it.
	 */
	private final ArrayList<String> categories = new ArrayList<String>();
	private String type;

	public LocalPlaceCategoriesFragment() {
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Local Places");
		// Null when there are no arguments or no "type", which selects the top level.
		type = getArguments() != null ? getArguments().getString("type") : null;
		// At the subtype level the title is the type string itself, unlocalised.
		setActionBarTitle(type != null ? type : SyncEngine.localizeString(activity, "Local Places", "Local Places", CAPTION_CONTEXT));

		categories.clear();
		// DISTINCT removes duplicates, NULL and '' values are excluded, and upper() sorts
		// case-insensitively.
		categories.addAll(type != null
				? FMDatabaseConveniences.strings(FMDatabase.getDatabase(activity), "SELECT DISTINCT subtype FROM localPlaces WHERE type = ? AND subtype IS NOT NULL AND subtype != '' ORDER BY upper(subtype)", new String[] { type })
				: FMDatabaseConveniences.strings(FMDatabase.getDatabase(activity), "SELECT DISTINCT type FROM localPlaces WHERE type IS NOT NULL AND type != '' ORDER BY upper(type)", null));

		showList(categories, null);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		// For example, tapping "Cafe" in the "Restaurants" list passes {subtype: "Cafe"}.
		parameters.put(type != null ? "subtype" : "type", categories.get(position));
		// Nothing opens when the activity is not a FragmentLauncher.
		if (activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, LocalPlacesListFragment.handleLocalPlacesFragmentAction(activity, parameters));
		}
	}
}
