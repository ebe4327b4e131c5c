package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.UserDatabase;

/** An alert triggered by a geofence, kept in the user table triggeredGeofencedAlerts. */
public class GeofencedAlert extends Alert {

	@Override
	public void markAsRead(Context ctx) {
		UserDatabase.getDatabase(ctx).execSQL("UPDATE triggeredGeofencedAlerts SET read = 1 WHERE serverId = ?", new String[] { serverId });
		read = true;
	}
}
