/*
 * Estimates the device's indoor place by matching visible Wi-Fi access points and their signal
 * levels against stored readings in placeWifiSignals. start registers this receiver for
 * scan-result broadcasts and requests a scan. Each onReceive totals a score per stored point and
 * reports the best one to the delegate, or zeros when nothing matches. While scanning stays true,
 * it schedules another scan two seconds later, so the loop runs until stop unregisters the
 * receiver.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiLocationProvider extends BroadcastReceiver {
	
	public interface WifiLocationProviderDelegate {
		void wifiLocationUpdated(int placeId, float mapX, float mapY, float score);
	}
	
	Context ctx;
	WifiManager wifiManager;
	WifiManager.WifiLock wifiLock;
	
	boolean scanning;
	
	WifiLocationProviderDelegate delegate;
	
	public WifiLocationProvider(Context ctx, WifiLocationProviderDelegate delegate) {
		super();
		this.delegate = delegate;
		this.ctx = ctx;
	}
	
	public void start() {
		wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		
		ctx.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		
		wifiManager.startScan();
		scanning = true;
	}
	
	public void stop() {
		if (scanning) {
			scanning = false;
			ctx.unregisterReceiver(this);
		}
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
	
		android.database.sqlite.SQLiteDatabase db;
		
		List<ScanResult> results = wifiManager.getScanResults();
		boolean locationFound = false;
		if (results != null) {
			HashMap<String,Float> scoresById = new HashMap<String,Float>();
			
			for (ScanResult result : results) {
				db = FMDatabase.getDatabase(this.ctx);
				// A match needs the lowercased BSSID and the exact level reading. The scores of
				// every matching row are summed per serverId across all visible access points.
				Cursor c = db.rawQuery("SELECT serverId, score FROM placeWifiSignals WHERE bssid = ? AND reading = ?", new String[] { result.BSSID.toLowerCase(), Integer.toString(result.level) });
				while (c.moveToNext()) {
					Float value = scoresById.get(c.getString(0));
					if (value == null)
						value = 0f;
					
					value += c.getFloat(1);
					
					scoresById.put(c.getString(0), value);
				}
				c.close();
			}
			
			String maxPoint = null;
			// Because the starting maximum is 0, only a point with a positive total can win. On
			// ties, the point met first in HashMap order is kept.
			float maxScore = 0f;
			
			for (String pointId : scoresById.keySet()) {
				float thisScore = scoresById.get(pointId);
				if (maxScore < thisScore) {
					maxScore = thisScore;
					maxPoint = pointId;
				}
			}
			
			if (maxPoint != null) {
				db = FMDatabase.getDatabase(this.ctx);
				Cursor c = db.rawQuery("SELECT placeId, mapX, mapY FROM placeWifiSignals WHERE serverId = ? LIMIT 1", new String[] { maxPoint });
				if (c.moveToFirst()) {
					// The score is the winning total divided by the number of scan results, times
					// 10. For example, 3.0 over 6 results gives 5.0.
					delegate.wifiLocationUpdated(c.getInt(0), c.getFloat(1), c.getFloat(2), maxScore / (float)results.size() * 10f);
					locationFound = true;
				}
				c.close();
			}
		}
		if (!locationFound) {
            delegate.wifiLocationUpdated(0, 0,0,0);
		}
		
		//restart after 2 seconds
		if (scanning) {
			// Each cycle uses a fresh Timer that cancels itself after firing. scanning is checked
			// again in case stop was called during the delay.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					if (scanning) {
						wifiManager.startScan();
					}
					timer.cancel();
				}
			}, 2000);
		}
	}
}
