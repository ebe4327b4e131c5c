/*
 * Alert objects are built from two databases: conference alerts come from the show database
 * (FMDatabase), and geofenced and beacon triggers come from UserDatabase. Each kind has one
 * private reader that takes a SQL fragment and its arguments. The public lookups by serverId or
 * rowid pick a reader from the type string, and the list methods merge the readers' results and
 * sort them with one date comparator. Stored dates are in seconds, except beacon triggerDate,
 * which is already in milliseconds.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.ConferenceAlert;
import com.talnora.android.followme.DataTypes.FMUserData;
import com.talnora.android.followme.DataTypes.GeofencedAlert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.DataTypes.UserMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Reads the user's alerts (conference alerts of the show database whose time has come, triggered
 * geofenced and beacon alerts of the user database) and messages, newest first. Alert types are
 * "conferenceAlert", "geofencedAlert" and "beaconAlert", matched without regard to case; a beacon
 * alert's serverId is "<alert serverId>_<trigger time in ms>".
 */
public class AlertConveniences {
	public static final String CONFERENCE = "conferenceAlert";
	public static final String GEOFENCED = "geofencedAlert";
	public static final String BEACON = "beaconAlert";

	/**
	 * conferenceAlerts appends its fragment after this WHERE, so callers pass fragments starting
	 * with " AND". The first ? is always bound to the current time in seconds, so an alert whose
	 * date has not yet passed is never returned.
	 */
	private static final String CONFERENCE_QUERY = "SELECT rowid, serverId, status, date FROM conferenceAlerts WHERE date < ? AND android <> 0";
	/**
	 * This query has no WHERE of its own, so fragments passed to geofencedAlerts and beaconAlerts
	 * start with " WHERE".
	 */
	private static final String GEOFENCED_QUERY = "SELECT rowid, serverId, date, read FROM triggeredGeofencedAlerts";
	private static final String BEACON_QUERY = "SELECT rowid, serverId, triggerDate, read FROM triggeredBeaconAlerts";

	/**
	 * Descending by date; Collections.sort is stable, so alerts with equal dates keep the order in
	 * which they were added.
	 */
	private static final Comparator<FMUserData> NEWEST_FIRST = new Comparator<FMUserData>() {
		@Override
		public int compare(FMUserData a, FMUserData b) {
			return b.date.compareTo(a.date);
		}
	};

	public static ArrayList<Alert> getAllAlerts(Context ctx) {
		return getAllAlerts(ctx, true);
	}

	/**
	 * The three sources are merged first and the read ones are filtered afterwards, so includeRead
	 * applies alike to conference, geofenced and beacon alerts.
	 */
	public static ArrayList<Alert> getAllAlerts(Context ctx, boolean includeRead) {
		ArrayList<Alert> alerts = new ArrayList<Alert>();
		alerts.addAll(conferenceAlerts(ctx, "", new String[0]));
		alerts.addAll(getTriggeredGeofencedAlerts(ctx));
		alerts.addAll(beaconAlerts(ctx, "", new String[0]));
		if (!includeRead) {
			// The loop walks backwards so each remove shifts only entries it has already checked.
			for (int i = alerts.size() - 1; i >= 0; i--) {
				if (alerts.get(i).read) alerts.remove(i);
			}
		}
		Collections.sort(alerts, NEWEST_FIRST);
		return alerts;
	}

	public static ArrayList<UserMessage> getAllUserMessages(Context ctx, boolean includeRead) {
		ArrayList<UserMessage> messages = new ArrayList<UserMessage>();
		// A NULL read column counts as unread. The date column is in seconds, hence the * 1000
		// below.
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId, subject, message, date, read, deleted FROM userMessages"
				+ (includeRead ? "" : " WHERE read IS NULL OR read = 0") + " ORDER BY date DESC", null);
		while (c.moveToNext()) {
			UserMessage m = new UserMessage();
			m.serverId = c.getString(0);
			m.subject = c.getString(1);
			m.message = c.getString(2);
			m.date = new Date(c.getLong(3) * 1000);
			// Only a stored 1 counts as true; NULL, 0 or any other value reads as false.
			m.read = c.getInt(4) == 1;
			m.deleted = c.getInt(5) == 1;
			messages.add(m);
		}
		c.close();
		return messages;
	}

	/** Alerts and messages together, newest first. */
	public static ArrayList<FMUserData> getAllAlertsAndMessages(Context ctx, boolean includeReadAlerts, boolean includeReadMessages) {
		// Each part is sorted on its own, so the merged list needs a fresh sort to interleave
		// alerts and messages by date.
		ArrayList<FMUserData> all = new ArrayList<FMUserData>(getAllAlerts(ctx, includeReadAlerts));
		all.addAll(getAllUserMessages(ctx, includeReadMessages));
		Collections.sort(all, NEWEST_FIRST);
		return all;
	}

	public static Alert getAlert(Context ctx, String serverId, String type) {
		List<? extends Alert> found;
		if (BEACON.equalsIgnoreCase(type)) {
			// A beacon id such as "42_1500" splits into serverId "42" and trigger time "1500".
			// With no underscore, the trigger time is bound as an empty string.
			String[] id = serverId.split("_");
			found = beaconAlerts(ctx, " WHERE serverId = ? AND triggerDate = ?", new String[] { id[0], id.length > 1 ? id[1] : "" });
		} else if (GEOFENCED.equalsIgnoreCase(type)) {
			// One geofenced alert can have several trigger rows, so newest first makes get(0) the
			// latest trigger.
			found = geofencedAlerts(ctx, " WHERE serverId = ? ORDER BY date DESC", new String[] { serverId });
		} else {
			// Any type that is not beacon or geofenced is treated as a conference alert, and it is
			// found only once its date has passed.
			found = conferenceAlerts(ctx, " AND serverId = ?", new String[] { serverId });
		}
		return found.isEmpty() ? null : found.get(0);
	}

	/** rowId is the conferenceAlerts row, or the trigger row for geofenced and beacon alerts. */
	public static Alert getAlert(Context ctx, long rowId, String type) {
		// One argument serves all three branches, but the rowid it names belongs to a different
		// table in each.
		String[] args = new String[] { Long.toString(rowId) };
		List<? extends Alert> found;
		if (BEACON.equalsIgnoreCase(type)) {
			found = beaconAlerts(ctx, " WHERE rowid = ?", args);
		} else if (GEOFENCED.equalsIgnoreCase(type)) {
			found = geofencedAlerts(ctx, " WHERE rowid = ?", args);
		} else {
			found = conferenceAlerts(ctx, " AND rowid = ?", args);
		}
		return found.isEmpty() ? null : found.get(0);
	}

	public static String getAlertType(Alert alert) {
		// Anything that is neither beacon nor geofenced, a ConferenceAlert included, reports
		// CONFERENCE, which matches getAlert's fallback branch.
		if (alert instanceof IBeaconAlert) return BEACON;
		if (alert instanceof GeofencedAlert) return GEOFENCED;
		return CONFERENCE;
	}

	public static ArrayList<GeofencedAlert> getTriggeredGeofencedAlerts(Context ctx) {
		return geofencedAlerts(ctx, "", new String[0]);
	}

	public static void markConferenceAlertRead(Context ctx, String serverId) {
		// getAlert returns null for an unknown id, or for a conference alert that is not yet due;
		// in that case nothing is marked.
		Alert alert = getAlert(ctx, serverId, CONFERENCE);
		if (alert != null) alert.markAsRead(ctx);
	}

	public static void markGeofencedAlertRead(Context ctx, String serverId) {
		Alert alert = getAlert(ctx, serverId, GEOFENCED);
		if (alert != null) alert.markAsRead(ctx);
	}

	/** The alert's text: the conferenceAlerts description (also for geofenced alerts), or the beacon alert's message. */
	public static String getAlertDescription(Context ctx, Alert alert) {
		if (alert instanceof IBeaconAlert) return ((IBeaconAlert) alert).description;
		// A geofenced alert shares its serverId with a conferenceAlerts row, so its text comes
		// from there. The result is null when that row is absent.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT description FROM conferenceAlerts WHERE serverId = ?", new String[] { alert.serverId });
		String description = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return description;
	}

	private static ArrayList<ConferenceAlert> conferenceAlerts(Context ctx, String where, String[] args) {
		// The current time goes first so that the caller's arguments line up with the ? marks in
		// its fragment, which follow the query's own. For example, getAlert with rowid 7 binds
		// {now, "7"}.
		String[] all = new String[args.length + 1];
		all[0] = Long.toString(new Date().getTime() / 1000);
		System.arraycopy(args, 0, all, 1, args.length);
		ArrayList<ConferenceAlert> alerts = new ArrayList<ConferenceAlert>();
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery(CONFERENCE_QUERY + where, all);
		while (c.moveToNext()) {
			ConferenceAlert a = new ConferenceAlert();
			a.rowId = c.getLong(0);
			a.serverId = c.getString(1);
			a.title = c.getString(2);
			a.date = new Date(c.getLong(3) * 1000);
			// Read state is kept in the user database, not the show database, and is checked with
			// one query per alert row.
			a.read = UserDatabase.queryHasResults(ctx, "SELECT rowId FROM userReadAlerts WHERE read = 1 AND alertServerId = ?", new String[] { a.serverId });
			alerts.add(a);
		}
		c.close();
		return alerts;
	}

	private static ArrayList<GeofencedAlert> geofencedAlerts(Context ctx, String where, String[] args) {
		ArrayList<GeofencedAlert> alerts = new ArrayList<GeofencedAlert>();
		SQLiteDatabase show = FMDatabase.getDatabase(ctx);
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery(GEOFENCED_QUERY + where, args);
		while (c.moveToNext()) {
			GeofencedAlert a = new GeofencedAlert();
			a.rowId = c.getLong(0);
			a.serverId = c.getString(1);
			a.date = new Date(c.getLong(2) * 1000);
			a.read = c.getInt(3) == 1;
			Cursor t = show.rawQuery("SELECT status FROM conferenceAlerts WHERE serverId = ?", new String[] { a.serverId });
			// The title is the matching conference alert's status text. When the show no longer
			// has that serverId, it falls back to the localized "Alert".
			a.title = t.moveToFirst() ? t.getString(0) : SyncEngine.localizeString(ctx, "Alert");
			t.close();
			alerts.add(a);
		}
		c.close();
		return alerts;
	}

	/** Triggers of beacon alerts the show still has; each a copy of the alert under its trigger id. */
	private static ArrayList<IBeaconAlert> beaconAlerts(Context ctx, String where, String[] args) {
		ArrayList<IBeaconAlert> alerts = new ArrayList<IBeaconAlert>();
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery(BEACON_QUERY + where, args);
		while (c.moveToNext()) {
			// A trigger whose beacon alert definition is gone is skipped, so the result can be
			// shorter than the number of trigger rows.
			IBeaconAlert definition = IBeaconManger.getBeaconAlert(ctx, c.getString(1));
			if (definition == null) continue;
			IBeaconAlert a = new IBeaconAlert();
			a.rowId = c.getLong(0);
			// This builds the composite id that getAlert(ctx, serverId, BEACON) splits apart
			// again.
			a.serverId = c.getString(1) + "_" + c.getLong(2);
			// triggerDate is already in milliseconds, so unlike the other readers it is not
			// multiplied by 1000.
			a.date = new Date(c.getLong(2));
			a.read = c.getInt(3) == 1;
			a.title = definition.title;
			a.description = definition.description;
			a.actionUrl = definition.actionUrl;
			a.exhibitorId = definition.exhibitorId;
			alerts.add(a);
		}
		c.close();
		return alerts;
	}
}
