package com.talnora.android.followme.DataTypes;

import java.util.Date;

/**
 * Common base of the alerts and user messages listed together in the message center and on the
 * dashboard.
 */
public class FMUserData {
	public String serverId;
	public Date date;
	public boolean read;
}
