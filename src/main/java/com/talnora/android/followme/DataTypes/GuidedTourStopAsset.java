package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.graphics.Bitmap;

import com.talnora.android.followme.ImageCaching;

/** An image of a guided tour stop. */
public class GuidedTourStopAsset {
	public String url;

	/** The cached image, or null while it is not cached (it is then fetched in the background). */
	public Bitmap getCachedImage(Context ctx) {
		return ImageCaching.imageForURL(ctx, url, false, true);
	}
}
