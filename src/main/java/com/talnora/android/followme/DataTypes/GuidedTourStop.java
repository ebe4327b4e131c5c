/*
 * Reads the name of a tour stop's exhibitor and the number of its booth by serverId, and lists the
 * stop's image assets. hasExhibitor and hasBooth treat null and empty ids alike.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.FMDatabase;

import java.util.ArrayList;

/**
 * One stop of a guided tour, optionally at an exhibitor and a booth (both by serverId), with
 * images (guidedTourStopAssets, stopId = the stop's serverId) and an audio clip (audioUrl).
 */
public class GuidedTourStop {
	public String serverId;
	public String name;
	public String exhibitorServerId;
	public String boothServerId;
	public String audioUrl;

	public boolean hasExhibitor() {
		return exhibitorServerId != null && exhibitorServerId.length() > 0;
	}

	public String getExhibitorName(Context ctx) {
		return firstString(ctx, "SELECT name FROM exhibitors WHERE serverId = ?", exhibitorServerId);
	}

	public boolean hasBooth() {
		return boothServerId != null && boothServerId.length() > 0;
	}

	public String getBoothName(Context ctx) {
		return firstString(ctx, "SELECT number FROM booths WHERE serverId = ?", boothServerId);
	}

	/**
	 * Assets follow orderNumber; the list is empty when the stop has none.
	 */
	public ArrayList<GuidedTourStopAsset> getTourStopAssets(Context ctx) {
		ArrayList<GuidedTourStopAsset> assets = new ArrayList<GuidedTourStopAsset>();
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT url FROM guidedTourStopAssets WHERE stopId = ? ORDER BY orderNumber", new String[] { serverId });
		while (c.moveToNext()) {
			GuidedTourStopAsset asset = new GuidedTourStopAsset();
			asset.url = c.getString(0);
			assets.add(asset);
		}
		c.close();
		return assets;
	}

	/**
	 * Returns the first column of the first row, or null when no row matches. The cursor is closed
	 * in both cases.
	 */
	private static String firstString(Context ctx, String sql, String arg) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery(sql, new String[] { arg });
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}
}
