package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.UserDatabase;

/** An alert from the show database's conferenceAlerts table; its read state is kept in userReadAlerts. */
public class ConferenceAlert extends Alert {

	@Override
	public void markAsRead(Context ctx) {
		if (!UserDatabase.queryHasResults(ctx, "SELECT rowId FROM userReadAlerts WHERE read = 1 AND alertServerId = ?", new String[] { serverId })) {
			UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userReadAlerts (alertServerId, read) VALUES (?,1)", new String[] { serverId });
		}
		read = true;
	}
}
