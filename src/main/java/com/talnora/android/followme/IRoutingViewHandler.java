package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.Place;

/**
 * A map view that shows routes: FMDatabaseConveniences.GetRouteTask hands it the route it found,
 * or the place the route starts in when that is not the place shown.
 */
public interface IRoutingViewHandler {
	Context getContext();

	Place getPlace();

	void setRoute(MapRoute route);

	void launchPlaceForRoute(Place place);

	void redrawMap();
}
