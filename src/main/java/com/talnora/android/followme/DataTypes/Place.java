/*
 * Loads map places from the show database and fixes up some columns as it reads them.
 * getPlacesMatching adds a caller's where clause to a fixed column list; getPlaceMatching keeps
 * only the first result. getPlaceWatermarks finds the watermarks whose placeId is this place's
 * rowid.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.FMDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A map (show table places). An image scale of 0 or less reads as 1, a missing equatorial
 * correction as -1 (no compass) and missing zoom limits as 0.
 */
public class Place {
	public long id;
	public String serverId;
	public String name;
	public String type;
	public String contentType;
	public String backgroundImageURL;
	public String locationTechnology;
	public String sortText;
	public float backgroundImageScale, offsetX, offsetY, width, height, equatorialCorrection, scale, minZoom, maxZoom;

	/** The sponsor watermarks drawn on this place; empty when it has none. */
	public List<PlaceWatermark> getPlaceWatermarks(Context ctx) {
		List<PlaceWatermark> watermarks = new ArrayList<PlaceWatermark>();
		// placeId is matched against id, the places rowid, passed as a string.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, x, y, width, height, opacity, imageUrl, exhibitorServerId, actionUrl"
				+ " FROM placeWatermarks WHERE placeId = ?", new String[] { Long.toString(id) });
		while (c.moveToNext()) {
			PlaceWatermark w = new PlaceWatermark();
			w.serverId = c.getString(0);
			w.x = c.getFloat(1);
			w.y = c.getFloat(2);
			w.width = c.getFloat(3);
			w.height = c.getFloat(4);
			// A NULL opacity becomes 1, so the logo is drawn fully opaque.
			w.opacity = c.isNull(5) ? 1 : c.getFloat(5);
			w.imageURL = c.getString(6);
			w.exhibitorServerId = c.getString(7);
			w.actionUrl = c.getString(8);
			watermarks.add(w);
		}
		c.close();
		return watermarks;
	}

	/** The first place of "SELECT … FROM places" + where, or null. */
	public static Place getPlaceMatching(Context ctx, String where, String[] args) {
		ArrayList<Place> places = getPlacesMatching(ctx, where, args);
		return places.isEmpty() ? null : places.get(0);
	}

	public static ArrayList<Place> getPlacesMatching(Context ctx, String where, String[] args) {
		ArrayList<Place> places = new ArrayList<Place>();
		// sortText falls back to name through coalesce. The where text is added raw, so values
		// should go in args.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, serverId, name, type, contentType, backgroundImage, locationTechnology,"
				+ " coalesce(sortText, name), backgroundImageScale, offsetX, offsetY, width, height, equatorialCorrection, scale,"
				+ " minZoomLevel, maxZoomLevel FROM places " + where, args);
		while (c.moveToNext()) {
			Place p = new Place();
			p.id = c.getLong(0);
			p.serverId = c.getString(1);
			p.name = c.getString(2);
			p.type = c.getString(3);
			p.contentType = c.getString(4);
			p.backgroundImageURL = c.getString(5);
			p.locationTechnology = c.getString(6);
			p.sortText = c.getString(7);
			// A scale of 0 or -2 becomes 1, while 2.5 stays as it is; a NULL reads as 0 and so
			// also becomes 1.
			p.backgroundImageScale = c.getFloat(8) > 0 ? c.getFloat(8) : 1;
			p.offsetX = c.getFloat(9);
			p.offsetY = c.getFloat(10);
			p.width = c.getFloat(11);
			p.height = c.getFloat(12);
			// Only NULL becomes -1 here. A stored 0 stays 0, unlike the image scale above.
			p.equatorialCorrection = c.isNull(13) ? -1 : c.getFloat(13);
			p.scale = c.getFloat(14);
			// A NULL zoom limit reads as 0.
			p.minZoom = c.getFloat(15);
			p.maxZoom = c.getFloat(16);
			places.add(p);
		}
		c.close();
		return places;
	}
}
