/*
 * Searches exhibitors by name and opens the chosen one in one of three ways. onActivityCreated
 * reads the routing flag, sets up the search UI and fills the list once through filterList.
 * filterList rebuilds two parallel lists, rowIds and names, from the exhibitors table. onItemClick
 * uses the tapped position to find the exhibitor's booth and then opens the detail page, a routed
 * map or the map action.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Finds an exhibitor by name. Opened from a map with "routing" set (plus the map's own arguments),
 * it lists exhibitors with a booth and reopens the map with the route to the chosen one: from the
 * selected booth (Prefs "selectedBooth"), else from that booth to the chosen end point. Otherwise
 * the chosen exhibitor's booth is shown on its map, or its detail page when it has no booth.
 */
public class ExhibitorSearchFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "ExhibitorSearchFragment";
	private static final String CAPTION_CONTEXT = "Exhibitors";

	/**
	 * Parallel to names: a list position indexes both.
	 */
	private final ArrayList<Long> rowIds = new ArrayList<Long>();
	private final ArrayList<String> names = new ArrayList<String>();
	private boolean routing;

	public ExhibitorSearchFragment() {
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Defaults to false when there are no arguments.
		routing = getArguments() != null && getArguments().getBoolean("routing");
		setTimedAction("Exhibitor Search");
		String title = SyncEngine.localizeString(activity, "Exhibitors", "Exhibitors", CAPTION_CONTEXT);
		setActionBarTitle(title);
		setSearchBoxHint(title);
		initSearchUI(SyncEngine.getListMetrics(activity, "default"));
		setEmptyText(title);
		getListView().setEmptyView(findViewById(android.R.id.empty));
		getListView().setOnItemClickListener(this);
		// The list is filled before initializationComplete runs.
		filterList();
		initializationComplete();
	}

	@Override
	public void filterList() {
		String text = getFilterText();
		// "WHERE 1" lets each optional filter append " AND …" whether or not any other filter
		// applies.
		StringBuilder sql = new StringBuilder("SELECT rowid, name FROM exhibitors WHERE 1");
		ArrayList<String> args = new ArrayList<String>();
		if (text != null && text.length() > 0) {
			sql.append(" AND name LIKE ?");
			// The text is bound as a parameter and wrapped for a substring match; for example
			// "med" becomes "%med%" and matches any name containing it.
			args.add("%" + text + "%");
		}
		if (routing) {
			// When routing, only exhibitors linked to at least one booth are listed, since a route
			// needs a booth to end at.
			sql.append(" AND rowid IN (SELECT exhibitorId FROM boothExhibitors)");
		}
		rowIds.clear();
		names.clear();
		Cursor c = FMDatabase.getDatabase(activity).rawQuery(sql.append(" ORDER BY upper(coalesce(sort_text, name))").toString(), args.toArray(new String[args.size()]));
		while (c.moveToNext()) {
			rowIds.add(c.getLong(0));
			names.add(c.getString(1));
		}
		c.close();
		setListAdapter(new ArrayAdapter<String>(activity, R.layout.generic_menu_row, R.id.list_complex_title, names));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle args = new Bundle();
		// Columns: 0 booth rowid, 1 booth serverId, 2 place serverId. LIMIT 1 with no ORDER BY
		// means an exhibitor with several booths uses one booth that the query does not fix. A
		// booth whose place row is missing yields no row.
		Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT booths.rowid, booths.serverId, places.serverId FROM booths INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid "
				+ "INNER JOIN places ON places.rowid = booths.placeId WHERE boothExhibitors.exhibitorId = ? LIMIT 1", new String[] { Long.toString(rowIds.get(position)) });
		// No booth row leads to the exhibitor's detail page.
		if (!c.moveToFirst()) {
			TimedFragment detail = new ExhibitorDetailFragment();
			args.putLong("id", rowIds.get(position));
			detail.setArguments(args);
			addFragment(detail);
		} else if (routing) {
			// Carries the map's own arguments into the reopened map, minus "routing".
			args.putAll(getArguments());
			args.remove("routing");
			// The key is tested with contains because getLong needs a default, and that default
			// would otherwise be taken as a booth id.
			if (ShellUtils.getSharedPreferences(activity, "Prefs", 0).contains("selectedBooth")) {
				args.putBoolean("DrawRoute", true);
				args.putLong("initialBoothId", ShellUtils.getSharedPreferences(activity, "Prefs", 0).getLong("selectedBooth", 0));
				args.putString("destinationBoothServerId", c.getString(1));
			} else {
				// Without a selected booth, the chosen booth is stored as both startBooth and
				// endBooth.
				Booth booth = Booth.getBoothMatching(activity, " WHERE rowid = ?", new String[] { c.getString(0) });
				HashMap<String, Booth> booths = new HashMap<String, Booth>();
				booths.put("startBooth", booth);
				booths.put("endBooth", booth);
				args.putSerializable("booths", booths);
			}
			AcceleratedMapWrapperFragment map = new AcceleratedMapWrapperFragment();
			map.setArguments(args);
			// The search pane is replaced by the map rather than stacked under it.
			replaceFragment(map);
		} else {
			PlacesActivity.handleMapAction((PanesActivity) activity, c.getString(2), c.getString(1), this, null);
		}
		// Every branch has finished reading the cursor before it is closed here.
		c.close();
	}
}
