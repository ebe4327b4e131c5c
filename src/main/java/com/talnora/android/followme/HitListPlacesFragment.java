package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The places holding booths of bookmarked exhibitors, to choose which place's hit list
 * (HitListToVisitFragment, argument "placeId" = the place's serverId) to walk.
 */
public class HitListPlacesFragment extends ListScreenFragment {
	public static final String TAG = "HitListPlacesFragment";

	private ArrayList<String[]> places;

	public HitListPlacesFragment() {
		fragmentTag = TAG;
	}

	/**
	 * Opens the hit list of the place named by "map" (serverId), or of the only place with
	 * bookmarked booths; otherwise the list of such places.
	 */
	public static void handleHitListAction(Activity activity, HashMap<String, String> parameters, Fragment currentFragment) {
		String placeId = parameters.get("map");
		if (placeId == null) {
			ArrayList<String[]> places = getHitListPlaces(activity);
			placeId = places.size() == 1 ? places.get(0)[0] : null;
		}
		Fragment f = placeId != null ? hitList(placeId) : new HitListPlacesFragment();
		if (activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(currentFragment, f);
		}
	}

	private static Fragment hitList(String placeServerId) {
		Fragment f = new HitListToVisitFragment();
		Bundle args = new Bundle();
		args.putString("placeId", placeServerId);
		f.setArguments(args);
		return f;
	}

	/** serverId and name of each place with a booth of a bookmarked exhibitor, by sortText. */
	static ArrayList<String[]> getHitListPlaces(Context ctx) {
		ArrayList<String> ids = UserDatabase.getBookmarkedExhibitors(ctx);
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			marks.append(i > 0 ? ",?" : "?");
		}
		ArrayList<String[]> places = new ArrayList<String[]>();
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT places.serverId, places.name, UPPER(coalesce(places.sortText, places.name)) AS sort FROM places"
				+ " INNER JOIN booths ON booths.placeId = places.rowid INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid"
				+ " INNER JOIN exhibitors ON exhibitors.rowid = boothExhibitors.exhibitorId WHERE exhibitors.serverId IN (" + marks + ") ORDER BY sort",
				ids.toArray(new String[ids.size()]));
		while (c.moveToNext()) {
			places.add(new String[] { c.getString(0), c.getString(1) });
		}
		c.close();
		return places;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Hit List Places");
		setActionBarTitle(SyncEngine.localizeString(activity, "Maps", "Maps", "Maps"));
		places = getHitListPlaces(activity);
		ArrayList<String> names = new ArrayList<String>();
		for (String[] place : places) {
			names.add(place[1]);
		}
		showList(names, SyncEngine.localizeString(activity, "hitListNoPlaces", "Bookmark exhibitors to list the booths to visit."));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, hitList(places.get(position)[0]));
		}
	}
}
