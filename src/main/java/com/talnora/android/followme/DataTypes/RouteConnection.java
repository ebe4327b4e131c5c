package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.FMDatabase;

/**
 * An edge between two route points (show table routeConnections, all ids serverIds); a one-way
 * edge runs from start to end only. Points in different places make an exit between places.
 */
public class RouteConnection {
	public String startPlaceServerId;
	public String endPlaceServerId;
	public String startPointServerId;
	public String endPointServerId;
	public boolean oneWay;

	public static RouteConnection[] getRouteConnectionsMatching(Context ctx, String where, String[] args) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT startPlaceId, endPlaceId, startPointId, endPointId, oneWay FROM routeConnections " + where, args);
		RouteConnection[] connections = new RouteConnection[c.getCount()];
		while (c.moveToNext()) {
			RouteConnection rc = new RouteConnection();
			rc.startPlaceServerId = c.getString(0);
			rc.endPlaceServerId = c.getString(1);
			rc.startPointServerId = c.getString(2);
			rc.endPointServerId = c.getString(3);
			rc.oneWay = c.getInt(4) != 0;
			connections[c.getPosition()] = rc;
		}
		c.close();
		return connections;
	}
}
