package com.talnora.android.followme.DataTypes;

/** One step of a MapRoute: a route point in a place. */
public class MapRouteNode {
	public String placeServerId;
	public String serverId;
	public RoutePoint point;
}
