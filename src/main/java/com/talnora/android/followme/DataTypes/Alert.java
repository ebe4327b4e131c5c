package com.talnora.android.followme.DataTypes;

import android.content.Context;

public abstract class Alert extends FMUserData {
	public long rowId;
	public String title;

	/** Records the alert as read in the user database. */
	public abstract void markAsRead(Context ctx);
}
