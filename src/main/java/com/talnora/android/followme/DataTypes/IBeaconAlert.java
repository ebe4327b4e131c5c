package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.content.Intent;

import com.talnora.android.followme.GCMIntentService;
import com.talnora.android.followme.IBeaconManger;
import com.talnora.android.followme.ScreenRendererActivity;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;

import java.util.Date;
import java.util.HashMap;

/**
 * An alert shown when a beacon (or a beacon of its group) comes into range (show table
 * beaconAlerts, decrypted). Triggers are kept in the user table triggeredBeaconAlerts; the id of
 * one trigger is "<serverId>_<trigger time in ms>". repeatDuration is in minutes.
 */
public class IBeaconAlert extends Alert {
	public String externalId;
	public String exhibitorId;
	public String triggerDistance;
	public String extendedAttributes;
	public String actionUrl;
	public String description;
	public String groupName;
	public String beaconServerId;
	public boolean deleted;
	public int repeatDuration;
	public int minutesLong;
	public Date startTime;
	public Date endTime;

	private static final String CHANNEL = "beaconAlerts";

	/** serverId here is the trigger id "<serverId>_<trigger time>". */
	@Override
	public void markAsRead(Context ctx) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("ibeaconalertid", serverId);
		IBeaconManger.markBeaconAlertRead(ctx, parameters);
		read = true;
	}

	/**
	 * Records a trigger and posts a notification that opens the dashboard with the alert's link,
	 * unless now is outside startTime..endTime or the alert was triggered within the last
	 * repeatDuration minutes.
	 */
	public void triggerAlert(Context ctx) {
		Date now = new Date();
		if ((startTime != null && now.before(startTime)) || (endTime != null && now.after(endTime))) {
			return;
		}
		if (UserDatabase.queryHasResults(ctx, "SELECT rowid FROM triggeredBeaconAlerts WHERE serverId = ? AND triggerDate > ?",
				new String[] { serverId, Long.toString(now.getTime() - repeatDuration * 60000L) })) {
			return;
		}
		Date triggerDate = IBeaconManger.triggerBeaconAlert(ctx, serverId);
		String triggerId = serverId + "_" + triggerDate.getTime();
		String url = SyncEngine.urlscheme(ctx) + "://";
		if (actionUrl != null && !actionUrl.equals("null")) {
			url += "ibeaconalert?ibeaconalerturl=" + actionUrl + "&ibeaconalertid=" + triggerId;
		} else {
			url += "alert?alert=" + triggerId + "&type=beaconalert";
		}

		Intent intent = new Intent(ctx, ScreenRendererActivity.class);
		intent.putExtra("name", "dashboard");
		intent.putExtra("beaconurl", url);
		GCMIntentService.showNotification(ctx, triggerId.hashCode(), title, description, intent, CHANNEL, "Alerts");
	}
}
