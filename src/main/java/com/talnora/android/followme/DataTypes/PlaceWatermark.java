package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.RectF;
import android.net.Uri;

import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.ImageCaching;
import com.talnora.android.followme.UserDatabase;

/**
 * A sponsor logo drawn on a place (show table placeWatermarks), with its rectangle in map units
 * and an opacity from 0 to 1. A tap opens the sponsoring exhibitor or the action URL.
 */
public class PlaceWatermark {
	public float x, y, width, height, opacity;
	String serverId;
	String imageURL;
	String exhibitorServerId;
	String actionUrl;

	public String getImageURL() {
		return imageURL;
	}

	/** A new rectangle on each call, as callers change it. */
	public RectF getDefaultRect() {
		return new RectF(x, y, x + width, y + height);
	}

	public String getExhibitorServerId() {
		return exhibitorServerId;
	}

	public Uri getActionUrl() {
		return actionUrl == null || actionUrl.length() == 0 ? null : Uri.parse(actionUrl);
	}

	public void logSponsorLogoDisplayedStat(Context ctx) {
		UserDatabase.logAction(ctx, "Sponsor Logo Displayed", serverId);
	}

	public void logExhibitorClickStat(Context ctx) {
		UserDatabase.logAction(ctx, "Sponsor Logo Exhibitor Clicked", serverId);
	}

	public void logActionUrlClickStat(Context ctx) {
		UserDatabase.logAction(ctx, "Sponsor Logo Action Clicked", serverId);
	}

	public static void cacheSponsorLogos(Context ctx) {
		Cursor logos = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT imageUrl FROM placeWatermarks WHERE imageUrl IS NOT NULL", null);
		while (logos.moveToNext()) {
			ImageCaching.cacheURL(ctx, logos.getString(0), null);
		}
		logos.close();
	}
}
