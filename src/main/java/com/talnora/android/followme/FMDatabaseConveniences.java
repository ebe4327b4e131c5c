package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Show-database look-ups shared by the schedule screens. Schedule ids are schedules.rowid as
 * strings. A track matches the schedules of its own sessions and of its sub-tracks' sessions.
 * Session type "0" is the default list (sessions.typeId 0 or negative), null is every type.
 * Both caches are kept until LaunchScreen resets them for a new show database.
 */
public class FMDatabaseConveniences {
	private static Map<String, Set<String>> trackSchedules;
	private static final Map<String, Set<String>> sessionTypeSchedules = new HashMap<String, Set<String>>();

	public static synchronized void resetTrackCache() {
		trackSchedules = null;
	}

	public static synchronized void resetCachedSessionType() {
		sessionTypeSchedules.clear();
	}

	/** Track serverId to the schedules of the track and all its sub-tracks. */
	private static Map<String, Set<String>> getTrackSchedules(Context ctx) {
		if (trackSchedules == null) {
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			HashMap<String, String> parents = new HashMap<String, String>();
			trackSchedules = new HashMap<String, Set<String>>();
			Cursor c = db.rawQuery("SELECT serverId, parentServerId FROM tracks", null);
			while (c.moveToNext()) {
				parents.put(c.getString(0), c.getString(1));
				trackSchedules.put(c.getString(0), new HashSet<String>());
			}
			c.close();
			c = db.rawQuery("SELECT tracks.serverId, schedules.rowid FROM tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
					"INNER JOIN schedules ON schedules.sessionId = trackSessions.sessionId", null);
			while (c.moveToNext()) {
				String track = c.getString(0);
				Set<String> schedules;
				// Walks up to the top-level track; an ancestor that already holds the schedule has
				// it on every level above too.
				while (track != null && (schedules = trackSchedules.get(track)) != null && schedules.add(c.getString(1))) {
					track = parents.get(track);
				}
			}
			c.close();
		}
		return trackSchedules;
	}

	/**
	 * The schedules matching every given track and the session type; empty for no tracks. The set
	 * is the caller's own.
	 */
	public static synchronized Set<String> schedulesMatchingTracks(Context ctx, ArrayList<String> trackServerIds, String sessionType) {
		Set<String> result = new HashSet<String>();
		if (trackServerIds == null || trackServerIds.isEmpty()) {
			return result;
		}
		Map<String, Set<String>> tracks = getTrackSchedules(ctx);
		for (int i = 0; i < trackServerIds.size(); i++) {
			Set<String> schedules = tracks.get(trackServerIds.get(i));
			if (schedules == null) {
				return new HashSet<String>();
			}
			if (i == 0) {
				result.addAll(schedules);
			} else {
				result.retainAll(schedules);
			}
		}
		result.retainAll(cachedSchedulesForSessionType(ctx, sessionType));
		return result;
	}

	/** The schedules whose session has the type; a shared set that callers only read. */
	public static synchronized Set<String> cachedSchedulesForSessionType(Context ctx, String sessionType) {
		String key = sessionType == null ? "" : sessionType;
		Set<String> schedules = sessionTypeSchedules.get(key);
		if (schedules == null) {
			schedules = new HashSet<String>();
			String sql = "SELECT schedules.rowid FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId";
			String[] args = null;
			if ("0".equals(sessionType)) {
				sql += " WHERE sessions.typeId < 0 OR sessions.typeId = ?";
				args = new String[]{sessionType};
			} else if (sessionType != null) {
				sql += " WHERE sessions.typeId = ?";
				args = new String[]{sessionType};
			}
			schedules.addAll(strings(FMDatabase.getDatabase(ctx), sql, args));
			sessionTypeSchedules.put(key, schedules);
		}
		return schedules;
	}

	/**
	 * The listed top-level schedules starting on the show-time day of the given date, by start
	 * and title: 0 rowid, 1 title, 2 date (s), 3 duration (min), 4 location, 5 title, 6 row color.
	 * Limited to the tracks (all of them), the session type and the booth (booths.rowid) when
	 * given. No caller fills the fifth argument.
	 */
	public static Cursor eventsOnDay(Context ctx, Date day, ArrayList<String> trackServerIds, String sessionType, ArrayList<String> unused, String boothRowId) {
		Date start = FMDatabase.floorDateToDay(ctx, day);
		Calendar end = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
		end.setTime(start);
		end.add(Calendar.DATE, 1);
		String sql = "SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor " +
				"FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
				"WHERE schedules.unlisted = 0 AND schedules.parentServerId IS NULL AND schedules.date >= ? AND schedules.date < ?";
		ArrayList<String> args = new ArrayList<String>();
		args.add(Long.toString(start.getTime() / 1000));
		args.add(Long.toString(end.getTimeInMillis() / 1000));
		if (boothRowId != null) {
			sql += " AND schedules.rowid IN (SELECT scheduleId FROM boothSchedules WHERE boothId = ?)";
			args.add(boothRowId);
		}
		sql += " ORDER BY schedules.date, upper(sessions.title)";

		Set<String> allowed = trackServerIds != null && !trackServerIds.isEmpty()
				? schedulesMatchingTracks(ctx, trackServerIds, sessionType)
				: cachedSchedulesForSessionType(ctx, sessionType);
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery(sql, args.toArray(new String[args.size()]));
		MatrixCursor events = new MatrixCursor(c.getColumnNames());
		while (c.moveToNext()) {
			if (!allowed.contains(c.getString(0))) {
				continue;
			}
			Object[] row = new Object[c.getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				switch (c.getType(i)) {
					case Cursor.FIELD_TYPE_NULL: row[i] = null; break;
					case Cursor.FIELD_TYPE_INTEGER: row[i] = c.getLong(i); break;
					case Cursor.FIELD_TYPE_FLOAT: row[i] = c.getDouble(i); break;
					default: row[i] = c.getString(i);
				}
			}
			events.addRow(row);
		}
		c.close();
		return events;
	}

	/**
	 * The track types still open for browsing: a type with at least one track that, added to the
	 * selection, still matches schedules of the session type. "track" stands for tracks without a
	 * type; under a parent track it is the parent's sub-tracks and stays open after a selection.
	 */
	public static class TrackCacher {
		public ArrayList<String> unselectedTrackTypes = new ArrayList<String>();
		public HashMap<String, String> selectedTracks;

		public TrackCacher(Context ctx) {
			this(ctx, null, null, null, null);
		}

		public TrackCacher(Context ctx, HashMap<String, String> selectedTracks, String parentTrack, String sessionType, String trackType) {
			this.selectedTracks = selectedTracks != null ? selectedTracks : new HashMap<String, String>();
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT trackType FROM tracks", null);
			while (c.moveToNext()) {
				String type = c.isNull(0) ? "track" : c.getString(0);
				boolean open = !this.selectedTracks.containsKey(type) || (parentTrack != null && type.equals("track"));
				if (open && !unselectedTrackTypes.contains(type)
						&& !TracksListFragment.getFilteredTracks(ctx, type, sessionType, parentTrack, this.selectedTracks).isEmpty()) {
					unselectedTrackTypes.add(type);
				}
			}
			c.close();
		}
	}

	/**
	 * Finds the shortest route (MapRouter) from a booth, or the user's location, to a booth or a
	 * point, and hands it to the map: setRoute and a redraw, or launchPlaceForRoute when the route
	 * starts in another place. A recalculation (shortCircuitTimer) stays on the place shown. When
	 * no route joins the two ends nothing changes.
	 */
	public static class GetRouteTask extends android.os.AsyncTask<Void, Void, com.talnora.android.followme.DataTypes.MapRoute> {
		private final IRoutingViewHandler handler;
		private final Context ctx;
		private final boolean shortCircuitTimer;
		private com.talnora.android.followme.DataTypes.Booth startBooth, endBooth;
		private com.talnora.android.followme.DataTypes.RoutePoint endPoint;

		public GetRouteTask(IRoutingViewHandler handler, com.talnora.android.followme.DataTypes.Booth start, com.talnora.android.followme.DataTypes.Booth end, boolean shortCircuitTimer) {
			this.handler = handler;
			this.ctx = handler.getContext();
			this.shortCircuitTimer = shortCircuitTimer;
			startBooth = start;
			endBooth = end;
		}

		public GetRouteTask(IRoutingViewHandler handler, com.talnora.android.followme.DataTypes.Booth start, com.talnora.android.followme.DataTypes.RoutePoint end, boolean shortCircuitTimer) {
			this(handler, start, (com.talnora.android.followme.DataTypes.Booth) null, shortCircuitTimer);
			endPoint = end;
		}

		/** From the user's location to the end of the saved route. */
		public GetRouteTask(IRoutingViewHandler handler, boolean shortCircuitTimer) {
			this(handler, (com.talnora.android.followme.DataTypes.Booth) null, (com.talnora.android.followme.DataTypes.Booth) null, shortCircuitTimer);
			com.talnora.android.followme.DataTypes.MapRoute saved = FMApplication.getRoute();
			MapsLocationProvider provider = MapsLocationProvider.getInstance(ctx);
			if (saved != null && provider != null && provider.getCurrentLocation() != null) {
				startBooth = com.talnora.android.followme.DataTypes.Booth.loadBoothFromLocation(provider.getCurrentLocation());
				endBooth = saved.endBooth;
				endPoint = saved.endRoutePoint;
			}
		}

		@Override
		protected com.talnora.android.followme.DataTypes.MapRoute doInBackground(Void... params) {
			if (startBooth == null || (endBooth == null && endPoint == null)) {
				return null;
			}
			return MapRouter.getRoute(ctx, startBooth, endBooth, endPoint);
		}

		@Override
		protected void onPostExecute(com.talnora.android.followme.DataTypes.MapRoute route) {
			if (route == null) {
				return;
			}
			handler.setRoute(route);
			String startPlace = route.startRoutePoint.placeServerId;
			if (!shortCircuitTimer && handler.getPlace() != null && !startPlace.equals(handler.getPlace().serverId)) {
				com.talnora.android.followme.DataTypes.Place place = com.talnora.android.followme.DataTypes.Place.getPlaceMatching(ctx, "WHERE serverId = ?", new String[] { startPlace });
				if (place != null) {
					handler.launchPlaceForRoute(place);
					return;
				}
			}
			handler.redrawMap();
		}
	}

	/** Column 0 of each row of the query. */
	public static ArrayList<String> strings(SQLiteDatabase db, String sql, String[] args) {
		ArrayList<String> result = new ArrayList<String>();
		Cursor c = db.rawQuery(sql, args);
		while (c.moveToNext()) {
			result.add(c.getString(0));
		}
		c.close();
		return result;
	}
}
