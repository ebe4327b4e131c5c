package com.talnora.android.followme.DataTypes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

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
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pending = PendingIntent.getActivity(ctx, triggerId.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, SyncEngine.localizeString(ctx, "Alerts"), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(ctx, CHANNEL);
		} else {
			builder = new Notification.Builder(ctx);
		}
		builder.setSmallIcon(ctx.getApplicationInfo().icon)
				.setContentTitle(title)
				.setContentText(description)
				.setContentIntent(pending)
				.setAutoCancel(true);
		manager.notify(triggerId.hashCode(), builder.build());
	}
}
