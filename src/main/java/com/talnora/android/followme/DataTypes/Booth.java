/*
 * Booths are loaded from the show database into objects that carry their map-unit bounds and
 * caption rectangle. getBoothsMatching adds a caller's SQL tail to one fixed column list. It fills
 * an array in cursor order and builds each captionRect as it goes. getBoothMatching keeps only the
 * first result. loadBoothFromLocation builds a booth with no size at the user's point.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Path;
import android.graphics.RectF;

import com.talnora.android.followme.FMDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * A booth or room of a place (show table booths), in map units. backgroundColor -2 is invisible,
 * 0 or more an RGB colour, any other negative value the theme colour.
 */
public class Booth implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The column order must match the indexes read in getBoothsMatching. The final subquery turns
	 * placeId, a places rowid, into the place serverId at index 21, so a new column here shifts
	 * the indexes after it.
	 */
	private static final String COLUMNS = "booths.rowid, booths.serverId, booths.number, booths.backgroundColor, booths.requiredCaption,"
			+ " booths.fullCaption, booths.boundsX, booths.boundsY, booths.boundsWidth, booths.boundsHeight, booths.captionX,"
			+ " booths.captionY, booths.captionWidth, booths.captionHeight, booths.isRectangular, booths.image, booths.type,"
			+ " booths.exhibitorId, booths.z, booths.actionUrl, booths.subPlaceId,"
			+ " (SELECT serverId FROM places WHERE places.rowid = booths.placeId)";

	public long rowid;
	public String serverId;
	public String number;
	public int backgroundColor;
	public String requiredCaption;
	public String fullCaption;
	public float boundsX, boundsY, boundsWidth, boundsHeight;
	public float captionX, captionY, captionWidth, captionHeight;
	public boolean isRectangular;
	public String image;
	public long z;
	public String placeServerId;
	public String primaryExhibitorId;
	public String actionUrl;
	/**
	 * The type stays "" when the type column is NULL.
	 */
	public String type = "";
	/**
	 * The value -1 means no sub place, and it is kept when the subPlaceId column is NULL.
	 */
	public long subPlaceId = -1;
	public ArrayList<Point> points;
	public HashSet<String> exhibitorIds;
	/**
	 * These two fields are transient, so a deserialized booth has them null; calculateCaptionRect
	 * rebuilds captionRect.
	 */
	public transient Path path;
	public transient RectF captionRect;

	/**
	 * For example, captionX 10, captionY 20, width 30 and height 5 give the rectangle (10,20) to
	 * (40,25). Call this again after any caption field changes.
	 */
	public void calculateCaptionRect() {
		captionRect = new RectF(captionX, captionY, captionX + captionWidth, captionY + captionHeight);
	}

	/** A booth of no size standing for the user's location. */
	public static Booth loadBoothFromLocation(MapLocation location) {
		Booth booth = new Booth();
		// A rowid of -1 marks a booth that has no table row; its bounds width and height stay 0.
		booth.rowid = -1;
		booth.boundsX = location.location.x;
		booth.boundsY = location.location.y;
		booth.placeServerId = location.place.serverId;
		return booth;
	}

	/** The first booth of "SELECT … FROM booths" + sqlTail, or null. */
	public static Booth getBoothMatching(Context ctx, String sqlTail, String[] args) {
		Booth[] booths = getBoothsMatching(ctx, sqlTail, args);
		return booths.length > 0 ? booths[0] : null;
	}

	/** The booths of "SELECT … FROM booths" + sqlTail; the tail may join other tables. */
	public static Booth[] getBoothsMatching(Context ctx, String sqlTail, String[] args) {
		// DISTINCT drops the repeated rows that a join in the tail could produce. The tail is
		// joined as plain text, so values should go in args.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT " + COLUMNS + " FROM booths " + sqlTail, args);
		Booth[] booths = new Booth[c.getCount()];
		while (c.moveToNext()) {
			Booth b = new Booth();
			b.rowid = c.getLong(0);
			b.serverId = c.getString(1);
			b.number = c.getString(2);
			b.backgroundColor = c.getInt(3);
			b.requiredCaption = c.getString(4);
			b.fullCaption = c.getString(5);
			b.boundsX = c.getFloat(6);
			b.boundsY = c.getFloat(7);
			b.boundsWidth = c.getFloat(8);
			b.boundsHeight = c.getFloat(9);
			b.captionX = c.getFloat(10);
			b.captionY = c.getFloat(11);
			b.captionWidth = c.getFloat(12);
			b.captionHeight = c.getFloat(13);
			b.isRectangular = c.getInt(14) != 0;
			b.image = c.getString(15);
			if (!c.isNull(16)) b.type = c.getString(16);
			b.primaryExhibitorId = c.getString(17);
			b.z = c.getLong(18);
			b.actionUrl = c.getString(19);
			if (!c.isNull(20)) b.subPlaceId = c.getLong(20);
			b.placeServerId = c.getString(21);
			b.calculateCaptionRect();
			// Each booth is stored at its cursor position, so the array keeps the query's order
			// and has no gaps.
			booths[c.getPosition()] = b;
		}
		c.close();
		return booths;
	}
}
