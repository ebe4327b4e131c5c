package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.DataTypes.GuidedTour;
import com.talnora.android.followme.DataTypes.GuidedTourStop;

/**
 * Reads guided tours (show table guidedTours). downloadAllFilesStarted is set once a download of
 * all of a tour's audio clips has been started, so the prompt is not offered twice.
 */
public class GuidedToursHelper {
	public static boolean downloadAllFilesStarted = false;

	/** The tour with this serverId, its audioUrls filled from its stops; null when there is none. */
	public static GuidedTour getGuidedTour(Context ctx, String tourId) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name, description, imageUrl, premium FROM guidedTours WHERE serverId = ?", new String[] { tourId });
		GuidedTour tour = null;
		if (c.moveToFirst()) {
			tour = new GuidedTour();
			tour.serverId = c.getString(0);
			tour.name = c.getString(1);
			tour.description = c.getString(2);
			tour.imageUrl = c.getString(3);
			tour.premium = c.getInt(4) != 0;
			for (GuidedTourStop stop : tour.getTourStops(ctx)) {
				if (stop.audioUrl != null && stop.audioUrl.length() > 0) {
					tour.audioUrls.add(stop.audioUrl);
				}
			}
		}
		c.close();
		return tour;
	}
}
