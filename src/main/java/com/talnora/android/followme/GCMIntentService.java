package com.talnora.android.followme;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * The app's receiver of push messages (intent action com.google.android.c2dm.intent.RECEIVE). A
 * message's "message" text is posted as a notification that opens the dashboard. The resumed
 * dashboard (the delegate) is told at once, so it sends and fetches the user's data; with none
 * resumed, updateAvailable stays set until one resumes.
 */
public class GCMIntentService extends IntentService {
	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String CHANNEL = "push";

	public interface Delegate {
		void pushMsgReceived();
	}

	public static boolean updateAvailable = false;
	private static Delegate delegate;

	public GCMIntentService() {
		super("GCMIntentService");
	}

	public static synchronized void setDelegate(Delegate d) {
		delegate = d;
	}

	public static synchronized void removeDelegate() {
		delegate = null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !RECEIVE.equals(intent.getAction())) return;
		String message = intent.getStringExtra("message");
		if (message != null && message.length() > 0) {
			notify(this, message);
		}
		final Delegate d;
		synchronized (GCMIntentService.class) {
			d = delegate;
			if (d == null) updateAvailable = true;
		}
		if (d != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					d.pushMsgReceived();
				}
			});
		}
	}

	private static void notify(Context ctx, String message) {
		Intent open = new Intent(ctx, ScreenRendererActivity.class);
		open.putExtra("name", "dashboard");
		showNotification(ctx, message.hashCode(), message, open);
	}

	/** Posts a notification of the show with the given text that starts the given activity. */
	static void showNotification(Context ctx, int id, String message, Intent open) {
		showNotification(ctx, id, SyncEngine.getShowName(ctx), message, open, CHANNEL, "Messages");
	}

	/** As above with this title, on this channel (channelName is localized). */
	public static void showNotification(Context ctx, int id, String title, String message, Intent open, String channel, String channelName) {
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pending = PendingIntent.getActivity(ctx, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(channel, SyncEngine.localizeString(ctx, channelName), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(ctx, channel);
		} else {
			builder = new Notification.Builder(ctx);
		}
		builder.setSmallIcon(ctx.getApplicationInfo().icon).setContentTitle(title)
				.setContentText(message).setContentIntent(pending).setAutoCancel(true);
		manager.notify(id, builder.build());
	}
}
