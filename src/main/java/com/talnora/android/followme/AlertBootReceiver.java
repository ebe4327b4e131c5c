package com.talnora.android.followme;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Shows the show's conference alerts as notifications when their time comes. installAlarm sets a
 * repeating alarm that sends CHECK_ALERTS to this receiver; after a reboot (BOOT_COMPLETED) the
 * alarm is set again. Each check notifies the alerts dated after the newest one already known
 * (per-show Prefs LatestAlertId, which LaunchScreen sets after a sync) and before now, and moves
 * LatestAlertId on. A notification opens the dashboard on the alert.
 */
public class AlertBootReceiver extends BroadcastReceiver {
	static final String CHECK_ALERTS = "com.talnora.android.followme.CHECK_ALERTS";
	public static boolean installed = false;

	public static void installAlarm(Context ctx) {
		Intent check = new Intent(ctx, AlertBootReceiver.class).setAction(CHECK_ALERTS);
		PendingIntent pending = PendingIntent.getBroadcast(ctx, 0, check, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarms.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, pending);
		installed = true;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (CHECK_ALERTS.equals(intent.getAction())) {
			notifyNewAlerts(ctx);
		} else {
			installAlarm(ctx);
		}
	}

	static void notifyNewAlerts(Context ctx) {
		if (SyncEngine.abbreviation(ctx) == null || !FMDatabase.isValidDatabase(ctx)) return;
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		String latest = prefs.getString("LatestAlertId", null);
		SQLiteDatabase db = FMDatabase.getDatabase(ctx);
		long since = 0;
		Cursor c = db.rawQuery("SELECT date FROM conferenceAlerts WHERE serverId = ?", new String[] { String.valueOf(latest) });
		if (c.moveToFirst()) since = c.getLong(0);
		c.close();
		String newest = latest;
		c = db.rawQuery("SELECT serverId, status FROM conferenceAlerts WHERE date > ? AND date < ? AND android <> 0 ORDER BY date",
				new String[] { Long.toString(since), Long.toString(System.currentTimeMillis() / 1000) });
		while (c.moveToNext()) {
			newest = c.getString(0);
			Intent open = new Intent(ctx, ScreenRendererActivity.class);
			open.putExtra("name", "dashboard");
			open.putExtra("alerturl", SyncEngine.urlscheme(ctx) + "://alert?alert=" + newest + "&fromNotification=true");
			GCMIntentService.showNotification(ctx, newest.hashCode(), c.getString(1), open);
		}
		c.close();
		if (newest != null && !newest.equals(latest)) {
			prefs.edit().putString("LatestAlertId", newest).commit();
		}
	}
}
