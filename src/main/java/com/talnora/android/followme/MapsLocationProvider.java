package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.Point;

/**
 * The user's position on the GPS places (locationTechnology 'gps'), from the location manager.
 * Such a place's image has its top-left corner at places.latitude/longitude, north up, and
 * places.scale metres to the pixel; a fix inside the image is reported in its pixels, a fix in no
 * place as null. The single listener hears of every change on the main thread.
 */
public class MapsLocationProvider implements LocationListener {

	public interface MapLocationChanged {
		void newLocation(MapLocation location);
	}

	private static final double METRES_PER_DEGREE = 111320;

	private static MapsLocationProvider instance;

	public MapLocationChanged mListener;
	private final Context ctx;
	private final LocationManager locationManager;
	private MapLocation currentLocation;

	private MapsLocationProvider(Context ctx, LocationManager locationManager) {
		this.ctx = ctx;
		this.locationManager = locationManager;
	}

	/** The provider of this application; null where the device has no location service. */
	public static synchronized MapsLocationProvider getInstance(Context ctx) {
		Context app = ctx.getApplicationContext();
		if (instance == null || instance.ctx != app) {
			LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
			instance = manager != null ? new MapsLocationProvider(app, manager) : null;
		}
		return instance;
	}

	public MapLocation getCurrentLocation() {
		return currentLocation;
	}

	public boolean isLocationServerProvided() {
		return SyncEngine.isFeatureEnabled(ctx, "locationServerProvided", false);
	}

	/** Listens for fixes: every second, or in the background every minute or 50 m. */
	public void startUpdatingLocation(boolean background) {
		locationManager.removeUpdates(this);
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, background ? 60000 : 1000, background ? 50 : 0, this, Looper.getMainLooper());
			Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (last != null && currentLocation == null) {
				onLocationChanged(last);
			}
		} catch (SecurityException | IllegalArgumentException e) {
			// no location permission, or no GPS on this device: the position stays unknown
			FMLog.out("MapsLocationProvider: " + e);
		}
	}

	public void stopUpdatingLocation() {
		locationManager.removeUpdates(this);
	}

	public void onLocationChanged(Location fix) {
		currentLocation = toMapLocation(fix);
		if (mListener != null) {
			mListener.newLocation(currentLocation);
		}
	}

	private MapLocation toMapLocation(Location fix) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, latitude, longitude FROM places WHERE locationTechnology = 'gps' AND latitude IS NOT NULL AND longitude IS NOT NULL", null);
		MapLocation location = null;
		while (location == null && c.moveToNext()) {
			Place place = Place.getPlaceMatching(ctx, "WHERE rowid = ?", new String[] { c.getString(0) });
			double east = (fix.getLongitude() - c.getDouble(2)) * METRES_PER_DEGREE * Math.cos(Math.toRadians(c.getDouble(1)));
			double south = (c.getDouble(1) - fix.getLatitude()) * METRES_PER_DEGREE;
			float x = (float) (east / place.scale), y = (float) (south / place.scale);
			if (place.scale > 0 && x >= 0 && y >= 0 && x <= place.width && y <= place.height) {
				location = new MapLocation();
				location.place = place;
				location.location = new Point(x, y);
				location.accuracy = fix.getAccuracy();
			}
		}
		c.close();
		return location;
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
