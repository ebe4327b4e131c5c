package com.talnora.android.followme.DataTypes;

import java.util.List;

/** A route between two booths or route points, as a list of nodes that may cross places. */
public class MapRoute {
	public Booth startBooth;
	public Booth endBooth;
	public RoutePoint startRoutePoint;
	public RoutePoint endRoutePoint;
	public List<MapRouteNode> points;
}
