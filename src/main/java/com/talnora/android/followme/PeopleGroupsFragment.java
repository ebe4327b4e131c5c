/*
 * Lists an "All" row followed by each distinct non-null group name from peopleGroups, sorted
 * case-insensitively. A tap opens a PeopleListFragment. Each row's item field carries the group
 * name and onItemClick reads it back; the All row carries null, so its arguments have no
 * groupName.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

/** The people's groups (show table peopleGroups) and everyone; a group opens the people list of that group. */
public class PeopleGroupsFragment extends ListScreenFragment {
	public static final String TAG = "PeopleGroupsFragment";
	private static final String CAPTION_CONTEXT = "People";

	public PeopleGroupsFragment() {
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("People Groups");
		setActionBarTitle(SyncEngine.localizeString(activity, "Persons", "Persons", CAPTION_CONTEXT));
		List<ListRowAdapter.Row> rows = new ArrayList<ListRowAdapter.Row>();
		// The item is null here, and onItemClick reads that as "no group" and leaves out the
		// groupName argument.
		rows.add(new ListRowAdapter.Row(SyncEngine.localizeString(activity, "All", "All", CAPTION_CONTEXT), null, null));
		// Sorting on upper(groupName) puts "beta" and "Beta" next to each other no matter how they
		// are cased.
		Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT groupName FROM peopleGroups WHERE groupName IS NOT NULL ORDER BY upper(groupName)", null);
		while (c.moveToNext()) {
			// The name is both the shown title and the item that onItemClick reads back.
			rows.add(new ListRowAdapter.Row(c.getString(0), null, c.getString(0)));
		}
		c.close();
		setRows(new ListRowAdapter(activity, rows), false, null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row object from the adapter is cast back to get the group name it carries.
		String group = (String) ((ListRowAdapter.Row) parent.getItemAtPosition(position)).item;
		PeopleListFragment people = new PeopleListFragment();
		Bundle args = new Bundle();
		if (group != null) {
			args.putString("groupName", group);
		}
		people.setArguments(args);
		addFragment(people);
	}
}
