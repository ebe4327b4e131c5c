/*
 * Routes requests for event lists and event details to the right screen, and hosts the events list
 * in a pane. Two parallel static routers read a parameter map (keys "type", "track", "event"),
 * count matching tracks and track types in the local database, and choose between a tracks list, a
 * tracks filter or the events list. One router returns a fragment with arguments; the other
 * returns an Intent carrying the same keys as extras. When that Intent targets this activity,
 * onCreate passes its extras unchanged as arguments to the events list fragment, which a
 * background task builds.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class EventsActivity extends FMPanesActivity {
	
	/**
	 * Builds the events list fragment off the UI thread and attaches it on the UI thread in
	 * onPostExecute. The fragment's arguments are the launching Intent's extras, so the
	 * "selectedTracks" and "type" extras put by handleEventsAction reach it directly.
	 */
	private class EventsTask extends AsyncTask<Void, Void, Fragment> {
		@Override
		protected Fragment doInBackground(Void... params) {
			Bundle extras = getIntent().getExtras();
			Fragment f = new EventsListFragment();
			f.setArguments(extras);
			return f;
		}

		@Override
		public void onPostExecute(Fragment f) {
			addFirstPanesFragment(f);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Starts the task only on a fresh launch; when the activity is recreated with saved state,
		// no new list fragment is built or added.
		if (savedInstanceState == null) new EventsTask().execute();
	}
	
	
	/**
	 * Maps the "event" parameter, a server id, to the local schedules rowid and returns a detail
	 * fragment whose "id" argument holds that rowid. Returns null when no schedule has that server
	 * id, so callers must handle null.
	 */
	public static TimedFragment handleEventFragmentAction(Context ctx, HashMap<String,String> parameters) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?",
				new String[]{ parameters.get("event") });
		
		TimedFragment f;
		
		if (!c.moveToFirst()) f = null;
		else {
			f = new EventDetailFragment();
			Bundle b = new Bundle();
			b.putLong("id", c.getLong(0));
			f.setArguments(b);
		}
		c.close();
		
		return f;
	}

	/**
	 * Chooses the screen for an events request. With a "track" parameter it ends at the events
	 * list with that track selected. With no track, exactly one track type and at least one track,
	 * it shows a tracks list, unless one lone track covers every schedule of the type, in which
	 * case that track is selected. With several track types it shows the tracks filter; with no
	 * tracks it shows the events list with an empty selection.
	 */
	public static TimedFragment handleEventsFragmentAction(Context ctx, HashMap<String,String> parameters) {
		
		Cursor c;
		int numTracks, numTrackTypes;
		TimedFragment f;
		
		Bundle b = new Bundle();
		
		// Type "0" stands for no type given; a given type name is translated to the id stored in
		// the show record's session_types map.
		String type ="0";
		if (parameters.containsKey("type")) type = SyncEngine.getShowRecord(ctx).optJSONObject("session_types").optString(parameters.get("type"));

		HashMap<String, String> selectedTracks = new HashMap<String,String>();
		// The selected track is stored as both key and value; this map is what the events list
		// receives under "selectedTracks".
		if (parameters.containsKey("track")) selectedTracks.put(parameters.get("track"), parameters.get("track"));
		
		// For type "0" the counts also include sessions with a negative typeId, and this track
		// count only includes tracks with a schedule whose parentServerId is null.
		if (type.equals("0")) {
			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM tracks " +
						"INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
						"INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId " +
						"INNER JOIN schedules ON schedules.sessionId = sessions.rowid " +
					"WHERE schedules.parentServerId IS NULL AND (sessions.typeId < 0 OR sessions.typeId = ?)", new String[]{type});
			numTracks = c.getCount(); c.close();
			
			// DISTINCT with GROUP BY trackType returns one row per distinct trackType, so this
			// count is the number of track types, not tracks. Example: three tracks of types A, A
			// and B give 2.
			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM tracks " +
						"INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
						"INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId " + 
					"WHERE sessions.typeId < 0 OR sessions.typeId = ? GROUP BY trackType", new String[]{type});
			numTrackTypes = c.getCount(); c.close();
			
		} else {
			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM tracks " +
						"INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
						"INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId " +
					"WHERE sessions.typeId = ?", new String[]{type});
			numTracks = c.getCount(); c.close();
			
			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM tracks " +
						"INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
						"INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId " + 
					"WHERE sessions.typeId = ? GROUP BY trackType", new String[]{type});
			numTrackTypes = c.getCount(); c.close();
		}
		
		// Example: with no track given, numTrackTypes 1 and numTracks 3 lead to the tracks list;
		// numTrackTypes 2 skips this block and reaches the filter below.
		if (selectedTracks.size() == 0 && numTrackTypes == 1 && numTracks > 0) {
			if (numTracks == 1) {
				Set<String> scheduleIds = new HashSet<String>();
				// Collects every schedule of sessions with exactly this typeId, as rowid strings,
				// to compare with the schedules the lone track matches.
				c = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.rowid FROM schedules INNER JOIN sessions on sessions.rowid = schedules.sessionId WHERE sessions.typeId = ?", new String[]{type});
				while (c.moveToNext()) scheduleIds.add(c.getString(0));
				c.close();
				
				c = FMDatabase.getDatabase(ctx).rawQuery("SELECT tracks.serverId FROM tracks " +
							"INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
							"INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId " + 
							"WHERE " + (type.equals("0") ? "sessions.typeId < 0 OR " : "") + "sessions.typeId = ?", new String[]{type});
				// The result isn't checked because numTracks == 1 means this broader query has at
				// least one row.
				c.moveToFirst();
				
				ArrayList<String> tracks = new ArrayList<String>(); tracks.add(c.getString(0));
				Set<String> sessionList = FMDatabaseConveniences.schedulesMatchingTracks(ctx, tracks, type);
				
				// The single track covers every schedule of this type: show its events directly
				if (sessionList.containsAll(scheduleIds)) {
					// The cursor stays open until here so the track's server id can be read again.
					// Control then passes the filter check, since the selection is no longer
					// empty, and reaches the events list.
					selectedTracks.put(c.getString(0), c.getString(0));
					c.close();
				} else {
					c.close();
					f = new TracksListFragment();
					b.putString("type", type);
					// Reads the trackType of the first matching track to label the list, using
					// "track" when it is null. Only exactly this typeId is matched, so for type
					// "0" with only negative-typeId sessions no row comes back, and neither
					// trackType nor singleTrack is put.
					c = FMDatabase.getDatabase(ctx).rawQuery("SELECT trackType FROM tracks " + 
								"INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
								"INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId " + 
							"WHERE sessions.typeId = ?", new String[]{type});
					if (c.moveToFirst()) {
						if (!c.isNull(0)) b.putString("trackType", c.getString(0));
						else b.putString("trackType", "track");
						b.putBoolean("singleTrack", true);
					}
					c.close();
					
					f.setArguments(b);
					return f;
				}
			} else {
				f = new TracksListFragment();
				b.putString("type", type);
				// Puts the same arguments as the lone-track case; the singleTrack flag is put here
				// too whenever a trackType row is found.
				c = FMDatabase.getDatabase(ctx).rawQuery("SELECT trackType FROM tracks " + 
							"INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
							"INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId " + 
						"WHERE sessions.typeId = ?", new String[]{type});
				if (c.moveToFirst()) {
					if (!c.isNull(0)) b.putString("trackType", c.getString(0));
					else b.putString("trackType", "track");
					b.putBoolean("singleTrack", true);
				}
				c.close();
				
				f.setArguments(b);
				return f;
			}
		}
		
		// With no track selected, this is reached only when there are several track types or no
		// tracks at all; numTracks > 0 sends the no-tracks case on to the events list.
		if (selectedTracks.size() == 0 && numTracks > 0) {
			f = new TracksFilterFragment();
			b.putString("type", type);
			f.setArguments(b);
			return f;
		}
		
		// Reached with a given track, with the lone track selected above, or with no tracks and an
		// empty selection.
		f = new EventsListFragment();
		b.putSerializable("selectedTracks", selectedTracks);
		b.putString("type", type);
		
		f.setArguments(b);
		return f;
		
		
	}
	
	/**
	 * Makes the same choice as handleEventsFragmentAction but returns an Intent: TracksActivity
	 * with "fragment" set to "tracksList" or "tracksFilter", or this activity with the selection
	 * and type as extras, which onCreate passes on to the list fragment.
	 */
	public static Intent handleEventsAction(Context ctx, HashMap<String,String> parameters) {
		
		Cursor c;
		int numTracks, numTrackTypes;
		
		String type ="0";
		if (parameters.containsKey("type")) type = SyncEngine.getShowRecord(ctx).optJSONObject("session_types").optString(parameters.get("type"));

		HashMap<String, String> selectedTracks = new HashMap<String,String>();
		if (parameters.containsKey("track")) selectedTracks.put(parameters.get("track"), parameters.get("track"));
		
		// Unlike the fragment variant, the type "0" track count here is not limited to schedules
		// whose parentServerId is null, so the two methods can count differently for the same
		// data.
		if (type.equals("0")) {
			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM tracks " +
						"INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
						"INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId " +
					"WHERE sessions.typeId < 0 OR sessions.typeId = ?", new String[]{type});
			numTracks = c.getCount(); c.close();
			
			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM tracks " +
						"INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
						"INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId " + 
					"WHERE sessions.typeId < 0 OR sessions.typeId = ? GROUP BY trackType", new String[]{type});
			numTrackTypes = c.getCount(); c.close();
			
		} else {
			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM tracks " +
						"INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
						"INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId " +
					"WHERE sessions.typeId = ?", new String[]{type});
			numTracks = c.getCount(); c.close();
			
			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM tracks " +
						"INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
						"INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId " + 
					"WHERE sessions.typeId = ? GROUP BY trackType", new String[]{type});
			numTrackTypes = c.getCount(); c.close();
		}
		
		if (selectedTracks.size() == 0 && numTrackTypes == 1 && numTracks > 0) {
			if (numTracks == 1) {
				Set<String> scheduleIds = new HashSet<String>();
				c = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.rowid FROM schedules INNER JOIN sessions on sessions.rowid = schedules.sessionId WHERE sessions.typeId = ?", new String[]{type});
				while (c.moveToNext()) scheduleIds.add(c.getString(0));
				c.close();
				
				c = FMDatabase.getDatabase(ctx).rawQuery("SELECT tracks.serverId FROM tracks " +
							"INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
							"INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId " + 
							"WHERE " + (type.equals("0") ? "sessions.typeId < 0 OR " : "") + "sessions.typeId = ?", new String[]{type});
				c.moveToFirst();
				
				ArrayList<String> tracks = new ArrayList<String>(); tracks.add(c.getString(0));
				Set<String> sessionList = FMDatabaseConveniences.schedulesMatchingTracks(ctx, tracks, type);
				
				// The single track covers every schedule of this type: show its events directly
				if (sessionList.containsAll(scheduleIds)) {
					// Selecting the track makes the final Intent open this activity's list
					// filtered to that track.
					selectedTracks.put(c.getString(0), c.getString(0));
					c.close();
				} else {
					c.close();
					Intent i = new Intent(ctx, TracksActivity.class);
					i.putExtra("fragment", "tracksList");
					i.putExtra("type", type);
					c = FMDatabase.getDatabase(ctx).rawQuery("SELECT trackType FROM tracks " + 
								"INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
								"INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId " + 
							"WHERE sessions.typeId = ?", new String[]{type});
					if (c.moveToFirst()) {
						if (!c.isNull(0)) i.putExtra("trackType", c.getString(0));
						else i.putExtra("trackType", "track");
						i.putExtra("singleTrack", true);
					}
					c.close();
					return i;
				}
			} else {
				Intent i = new Intent(ctx, TracksActivity.class);
				i.putExtra("fragment", "tracksList");
				i.putExtra("type", type);
				c = FMDatabase.getDatabase(ctx).rawQuery("SELECT trackType FROM tracks " + 
							"INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
							"INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId " + 
						"WHERE sessions.typeId = ?", new String[]{type});
				if (c.moveToFirst()) {
					if (!c.isNull(0)) i.putExtra("trackType", c.getString(0));
					else i.putExtra("trackType", "track");
					i.putExtra("singleTrack", true);
				}
				c.close();
				return i;
			}
		}
		
		// Several track types: the filter screen lets the user pick tracks before any events are
		// listed.
		if (selectedTracks.size() == 0 && numTracks > 0) {
			Intent i = new Intent(ctx, TracksActivity.class);
			i.putExtra("fragment", "tracksFilter");
			i.putExtra("type", type);
			return i;
		}
		
		Intent i = new Intent(ctx, EventsActivity.class);
		i.putExtra("selectedTracks", selectedTracks);
		i.putExtra("type", type);
		return i;
		
		
	}
}
