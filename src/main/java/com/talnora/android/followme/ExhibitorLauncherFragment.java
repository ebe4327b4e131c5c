/*
 * Builds one list for the exhibitor launcher, in one of two modes chosen by the "locations"
 * argument, and also wires the separate "All Exhibitors" button above the list. In menu mode the
 * list has two fixed localized rows. In locations mode the rows come from a database query, and
 * each row's place id is kept in a list parallel to the titles. onItemClick reads those lists by
 * position. Choosing "Browse by Location" pushes a new instance of this same class in locations
 * mode, so the second level reuses this code.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;

import java.util.ArrayList;

/**
 * Panes form of the exhibitor launcher: "All Exhibitors", then "Browse by Category" and "Browse by
 * Location". With the argument "locations" it lists the places that hold exhibitor booths instead,
 * each opening the exhibitors of that place.
 */
public class ExhibitorLauncherFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "ExhibitorLauncherFragment";
	private static final String CAPTION_CONTEXT = "Exhibitors";

	/**
	 * Read from the arguments in onActivityCreated; it decides both which rows are built and how a
	 * tap is read in onItemClick.
	 */
	private boolean locations;
	/**
	 * Backs the list adapter; in locations mode index i matches placeIds index i, and in menu mode
	 * placeIds stays empty.
	 */
	private final ArrayList<String> titles = new ArrayList<String>();
	private final ArrayList<Long> placeIds = new ArrayList<Long>();

	public ExhibitorLauncherFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.exhibitor_categories);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// No arguments, or no "locations" key, means menu mode.
		locations = getArguments() != null && getArguments().getBoolean("locations");
		// Both lists are final fields that the adapter is built from, and onActivityCreated can
		// run again for the same instance when its view is rebuilt (for example on returning from
		// the back stack); without clearing, the rows would be doubled.
		titles.clear();
		placeIds.clear();
		setTimedAction(locations ? "Exhibitor Locations" : "Exhibitor Launcher");
		setActionBarTitle(SyncEngine.localizeString(activity, "Exhibitors", "Exhibitors", CAPTION_CONTEXT));

		View all = findViewById(R.id.allExhibitorsButton);
		((TextView) all.findViewById(R.id.list_complex_title)).setText(SyncEngine.localizeString(activity, "All %%Exhibitors%%", "All %%Exhibitors%%", CAPTION_CONTEXT));
		all.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addFragment(new ExhibitorsListFragment());
			}
		});

		TextView header = (TextView) findViewById(R.id.list_header_title);
		if (locations) {
			header.setText(SyncEngine.localizeString(activity, "Browse by Location", "Browse by Location", CAPTION_CONTEXT));
			String language = SyncEngine.getLanguage(activity);
			// DISTINCT is needed because a place with several booths, or a booth with several
			// exhibitors, joins into repeated rows; only places with at least one booth linked to
			// an exhibitor appear. Sorting is case-insensitive on sortText, falling back to name
			// when sortText is null.
			Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT places.rowid, places.name FROM places INNER JOIN booths ON booths.placeId = places.rowid "
					+ "INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid ORDER BY upper(coalesce(places.sortText, places.name))", null);
			while (c.moveToNext()) {
				// Added in the same loop pass as the title, so placeIds and titles keep the same
				// index.
				placeIds.add(c.getLong(0));
				titles.add(Utils.getPlaceTranslation(activity, "name", c.getString(1), language, c.getString(0)));
			}
			c.close();
		} else {
			// Menu mode hides the group header.
			findViewById(R.id.groupsHeader).setVisibility(View.GONE);
			// Order matters: onItemClick treats position 0 as "Browse by Category" and any other
			// position as "Browse by Location".
			titles.add(SyncEngine.localizeString(activity, "Browse by Category", "Browse by Category", CAPTION_CONTEXT));
			titles.add(SyncEngine.localizeString(activity, "Browse by Location", "Browse by Location", CAPTION_CONTEXT));
		}

		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setAdapter(new ArrayAdapter<String>(activity, R.layout.generic_menu_row, R.id.list_complex_title, titles));
		lv.setOnItemClickListener(this);
		ListUtils.setMenuRowSeparator(activity, lv, SyncEngine.getMenuMetrics(activity, "default").optJSONObject("row"));
		helpManager.trigger("ch_tmpl_exhibitors_menu");
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Fragment f;
		// In locations mode the position indexes placeIds, filled row for row with the titles.
		if (locations) {
			f = new ExhibitorsListFragment();
			Bundle args = new Bundle();
			args.putLong("locationId", placeIds.get(position));
			f.setArguments(args);
		} else if (position == 0) {
			UserDatabase.logAction(activity, "Exhibitor Browse By", "Category");
			f = new ExhibitorCategoryFragment();
		} else {
			UserDatabase.logAction(activity, "Exhibitor Browse By", "Location");
			// A new instance of this class with "locations" true shows the place list as the next
			// pane.
			f = new ExhibitorLauncherFragment();
			Bundle args = new Bundle();
			args.putBoolean("locations", true);
			f.setArguments(args);
		}
		addFragment(f);
	}
}
