package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ImageCaching;

import java.util.ArrayList;
import java.util.List;

/**
 * A guided tour (show table guidedTours) with its stops (guidedTourStops, tourId = the tour's
 * serverId, in stopNumber order). audioUrls holds the stops' audio clips. A premium tour is open
 * only when owned; the app has no store, so owned is set only from data the loader has.
 */
public class GuidedTour {
	public String serverId;
	public String name;
	public String description;
	public String imageUrl;
	public boolean premium;
	public boolean owned;
	public List<String> audioUrls = new ArrayList<String>();

	public boolean isPremium() {
		return premium;
	}

	public boolean isTourOwned() {
		return owned;
	}

	public boolean isTourImageCached(Context ctx) {
		return ImageCaching.imageDownloaded(ctx, imageUrl);
	}

	public Bitmap getTourImage(Context ctx) {
		return ImageCaching.imageForURL(ctx, imageUrl, false);
	}

	public int getAudioFileCount() {
		return audioUrls.size();
	}

	public int getCachedAudioFileCount(Context ctx) {
		int count = 0;
		for (String url : audioUrls) {
			if (ImageCaching.imageDownloaded(ctx, url)) {
				count++;
			}
		}
		return count;
	}

	/** Fetches the audio clips not cached yet in the background; the delegate hears of each one. */
	public void cacheAudioFiles(Context ctx, ImageCaching.Delegate delegate) {
		for (String url : audioUrls) {
			ImageCaching.cacheURL(ctx, url, delegate);
		}
	}

	public ArrayList<GuidedTourStop> getTourStops(Context ctx) {
		ArrayList<GuidedTourStop> stops = new ArrayList<GuidedTourStop>();
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name, exhibitorId, boothId, audioUrl FROM guidedTourStops"
				+ " WHERE tourId = ? ORDER BY stopNumber", new String[] { serverId });
		while (c.moveToNext()) {
			GuidedTourStop stop = new GuidedTourStop();
			stop.serverId = c.getString(0);
			stop.name = c.getString(1);
			stop.exhibitorServerId = c.getString(2);
			stop.boothServerId = c.getString(3);
			stop.audioUrl = c.getString(4);
			stops.add(stop);
		}
		c.close();
		return stops;
	}
}
