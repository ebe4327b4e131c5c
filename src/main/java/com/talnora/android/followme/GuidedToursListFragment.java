package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * The guided tours by name; a tap opens the tour (GuidedTourDetail, extra "tourId").
 */
public class GuidedToursListFragment extends ListScreenFragment {
	public static final String TAG = "GuidedToursListFragment";

	private final ArrayList<String> tourIds = new ArrayList<String>();

	public GuidedToursListFragment() {
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Guided Tours");
		setActionBarTitle(SyncEngine.localizeString(activity, "Guided Tours"));
		ArrayList<String> names = new ArrayList<String>();
		tourIds.clear();
		Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, name FROM guidedTours ORDER BY upper(name)", null);
		while (c.moveToNext()) {
			tourIds.add(c.getString(0));
			names.add(c.getString(1));
		}
		c.close();
		showList(names, SyncEngine.localizeString(activity, "There are no") + " " + SyncEngine.localizeString(activity, "Guided Tours"));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(activity, GuidedTourDetail.class);
		intent.putExtra("tourId", tourIds.get(position));
		startActivity(intent);
	}
}
