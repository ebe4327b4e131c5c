package com.talnora.android.followme;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.RoutePoint;
import com.talnora.android.followme.gagohs2015.R;

/**
 * The map inside AcceleratedMapWrapperFragment: the tile map, as a child fragment. It is not
 * retained (a nested fragment cannot be), leaves the action bar items to the wrapper and starts as
 * soon as it is started. What the wrapper hands in (camera, route, note to move) is applied to the
 * new map; on pause it hands back its camera (map centre in map units and zoom) and route. The m*
 * fields mirror the map view for the wrapper and are refreshed before and after every frame.
 */
public class AcceleratedMapFragment extends TileMapFragment implements ViewTreeObserver.OnPreDrawListener {
	public Booth mInitialBooth;
	public boolean mAnyBoothSelected;
	public MapLocation mCurrentMapLocation;
	public RoutePoint mInteractiveEndLocation;
	public Place mPlace;

	private Float restartX, restartY, restartCamSize;
	private MapRoute savedRoute;
	private boolean focusOnInitialBooth;
	private boolean paused;

	public AcceleratedMapFragment() {
		useActionBar = false;
	}

	public String getFragmentId() {
		return "AcceleratedMapFragment";
	}

	public boolean isPaused() {
		return paused;
	}

	public void setCameraRestart(float x, float y, float camSize) {
		restartX = x;
		restartY = y;
		restartCamSize = camSize;
	}

	public void setMoveNoteId(Long id) {
		moveNoteId = id;
	}

	public void setSavedRoute(MapRoute route) {
		savedRoute = route;
	}

	/** The map shows its initial booth rather than the camera handed in. */
	public void setFocusOnInitialBooth() {
		focusOnInitialBooth = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.tile_map, container, false);
		surfaceView = (SurfaceView) parentView.findViewById(R.id.mapview);
		disableCustomBackground();
		return parentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedRoute != null) {
			mapView.route = savedRoute;
			if (savedRoute.startBooth != null) {
				mapView.setInitialBooth(savedRoute.startBooth.rowid);
			}
			if (savedRoute.endBooth != null) {
				mapView.setDestinationBooth(savedRoute.endBooth.rowid);
			}
		}
		if (moveNoteId != null) {
			moveNote(moveNoteId);
		}
		if (restartCamSize != null && !focusOnInitialBooth) {
			mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
					if (v.getWidth() > 0) {
						v.removeOnLayoutChangeListener(this);
						restoreCamera();
					}
				}
			});
		}
		mapView.getViewTreeObserver().addOnPreDrawListener(this);
		onPreDraw();
	}

	/** Zooms to restartCamSize and centres restartX/Y, as TileMapView's own zoom does. */
	private void restoreCamera() {
		mapView.zoomLevel = restartCamSize;
		mapView.scaledZoom = mapView.zoomLevel * mapView.mapScale;
		mapView.backgroundZoom = mapView.scaledZoom * place.backgroundImageScale;
		mapView.setVirtualWidth((int) (mapView.mapWidth * mapView.zoomLevel));
		mapView.setVirtualHeight((int) (mapView.mapHeight * mapView.zoomLevel));
		mapView.setOffsetX((int) ((restartX - place.offsetX) * mapView.backgroundZoom) - mapView.getWidth() / 2);
		mapView.setOffsetY((int) ((restartY - place.offsetY) * mapView.backgroundZoom) - mapView.getHeight() / 2);
		mapView.zoomChanged();
		mapView.updateTileIntersections();
		mapView.clearCache();
	}

	public boolean onPreDraw() {
		mirror.run();
		// drawing the frame marks the booths it shows selected: mirror again once it is drawn
		mapView.post(mirror);
		return true;
	}

	private final Runnable mirror = new Runnable() {
		public void run() {
			mPlace = place;
			mInitialBooth = mapView.getInitialBooth();
			mAnyBoothSelected = mapView.anyBoothSelected;
			mCurrentMapLocation = mapView.currentMapLocation;
			mInteractiveEndLocation = mapView.interactiveEndLocation;
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		handleStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		if (quickAccessBar != null) {
			quickAccessBar.setActiveFragment(getParentFragment());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		Fragment parent = getParentFragment();
		if (parent instanceof AcceleratedMapWrapperFragment) {
			if (mapView.getWidth() > 0 && mapView.backgroundZoom > 0) {
				((AcceleratedMapWrapperFragment) parent).setCameraDetails(
						(mapView.getOffsetX() + mapView.getWidth() / 2) / mapView.backgroundZoom + place.offsetX,
						(mapView.getOffsetY() + mapView.getHeight() / 2) / mapView.backgroundZoom + place.offsetY,
						mapView.zoomLevel);
			}
			((AcceleratedMapWrapperFragment) parent).setSavedRoute(mapView.route);
		}
	}

	@Override
	public void onDestroyView() {
		mapView.getViewTreeObserver().removeOnPreDrawListener(this);
		super.onDestroyView();
	}
}
