package com.talnora.android.followme.DataTypes;

/** One photo of the show's photo gallery feed. */
public class GalleryPhoto {
	public String fullImage;
	public String rawId;
	public String id;
	public String originalUrl;
	public String thumbnail;
	public String service;
	public String caption;
	public int height;
	public int width;
}
