package com.talnora.android.followme.DataTypes;

/** The user's position: the place, the point in its map units, and the accuracy. */
public class MapLocation {
	public Place place;
	public Point location;
	public float accuracy;
}
