package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.FMDatabase;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A point of a place's routing graph (show table routePoints; placeId holds the place serverId),
 * or a free start/end point of a route. exitType is escalator, stairs, elevator, shuttle or
 * another exit; boothRowId is the booth the point stands for, if any.
 */
public class RoutePoint implements Serializable {
	private static final long serialVersionUID = 1L;

	public String serverId;
	public String placeServerId;
	public float coordinateX;
	public float coordinateY;
	public String exitType;
	public Long boothRowId;

	public RoutePoint() {
	}

	public RoutePoint(String placeServerId, float coordinateX, float coordinateY, String serverId, String exitType) {
		this.placeServerId = placeServerId;
		this.coordinateX = coordinateX;
		this.coordinateY = coordinateY;
		this.serverId = serverId;
		this.exitType = exitType;
	}

	public RoutePoint(String placeServerId, float coordinateX, float coordinateY, Long boothRowId, String serverId, String exitType) {
		this(placeServerId, coordinateX, coordinateY, serverId, exitType);
		this.boothRowId = boothRowId;
	}

	/** The first point of "SELECT … FROM routePoints" + where, or null. */
	public static RoutePoint getRoutePointMatching(Context ctx, String where, String[] args) {
		HashMap<String, RoutePoint> points = getRoutePointsMatching(ctx, where, args);
		return points.isEmpty() ? null : points.values().iterator().next();
	}

	/** The matching points keyed by serverId. */
	public static HashMap<String, RoutePoint> getRoutePointsMatching(Context ctx, String where, String[] args) {
		HashMap<String, RoutePoint> points = new HashMap<String, RoutePoint>();
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT placeId, coordinateX, coordinateY, serverId, exitType FROM routePoints " + where, args);
		while (c.moveToNext()) {
			points.put(c.getString(3), new RoutePoint(c.getString(0), c.getFloat(1), c.getFloat(2), c.getString(3), c.getString(4)));
		}
		c.close();
		return points;
	}
}
