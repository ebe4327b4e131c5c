package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tells whether the show's server can be reached: Android must report a connected network, and
 * a request to the server must be answered by it rather than redirected by a captive portal
 * (a hotel or airport login page).
 */
public class ConnectivityCheck {
	/** Called, on the UI thread, only when the connection is usable. */
	public interface ConnectivityDeterminedListener {
		void onConnectionEstablished();
	}

	/** Always called, on the UI thread; captured means a captive portal answered instead. */
	public interface ConnectivityDeterminedListener2 {
		void onConnectionDetermined(boolean connected, boolean captured);
	}

	private static BroadcastReceiver receiver;

	/** Runs the listener when the connection is usable; otherwise tells the user it is needed. */
	public static void isConnected(final Context ctx, final ConnectivityDeterminedListener listener) {
		isConnected(ctx, new ConnectivityDeterminedListener2() {
			public void onConnectionDetermined(boolean connected, boolean captured) {
				if (connected && !captured) {
					listener.onConnectionEstablished();
				} else {
					showConnectivityRequiredDialog(ctx);
				}
			}
		});
	}

	public static void isConnected(final Context ctx, final ConnectivityDeterminedListener2 listener) {
		if (!isNetworkConnected(ctx)) {
			listener.onConnectionDetermined(false, false);
			return;
		}
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return probeServer(ctx);
			}

			@Override
			protected void onPostExecute(Boolean reached) {
				if (reached == null) {
					listener.onConnectionDetermined(false, false);
				} else {
					listener.onConnectionDetermined(true, !reached);
				}
			}
		}.execute();
	}

	@SuppressWarnings("deprecation")
	private static boolean isNetworkConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when the server answers itself, false when the answer is a redirect or a 511 (Network
	 * Authentication Required) from a captive portal, null when nothing answers.
	 */
	private static Boolean probeServer(Context ctx) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(SyncEngine.getServerUrl(ctx) + "/").openConnection();
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			int code = conn.getResponseCode();
			conn.disconnect();
			return !((code >= 300 && code < 400) || code == 511);
		} catch (IOException e) {
			return null;
		}
	}

	public static void showConnectivityRequiredDialog(Context ctx) {
		new AlertDialog.Builder(ctx)
			.setTitle(SyncEngine.localizeString(ctx, "noConnectionTitle", "Unable to connect to the internet"))
			.setMessage(SyncEngine.localizeString(ctx, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."))
			.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), null)
			.show();
	}

	/** Watches the network once per process, resuming unfinished downloads when it comes back. */
	@SuppressWarnings("deprecation")
	public static synchronized void startServiceIfNeeded(Context ctx) {
		if (receiver != null) {
			return;
		}
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (isNetworkConnected(context)) {
					DownloadsManager.startServiceIfNeeded(context);
				}
			}
		};
		ctx.getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
