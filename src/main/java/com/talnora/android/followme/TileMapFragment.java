/*
 * Shows one venue map from the places table on a TileMapView and drives it through the fragment
 * lifecycle. loadPlaceData reads the arguments Bundle and the database into the place and into
 * navigation fields; initializeMap then pushes these fields, the compass sensor and location
 * services into the view. handleStart adds bookmark, visit and category-filter sets and may start
 * a route lookup, and handleResume and handlePause start and stop providers and save state around
 * visibility. Local broadcasts from elsewhere ask for redraws, route clearing or filter refreshes;
 * while the map is hidden these only set forceRedraw, which handleResume acts on. loadMap reruns
 * the whole sequence for new arguments.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.RoutePoint;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class TileMapFragment extends TimedFragment implements WifiLocationProvider.WifiLocationProviderDelegate {

    public static final String CAPTION_CONTEXT = "Maps";
	public final static String TAG = "TileMapFragment";

	/**
	 * Guards handleStart so its database loading and route start run once; nothing in this class
	 * clears it, so later handleStart calls, including the one from loadMap, do nothing.
	 */
	private boolean handleStartExecuted;
	/**
	 * The Bundle that the last loadPlaceData call parsed: either the explicit args or the fragment
	 * arguments.
	 */
	Bundle mapArguments = null;
	static List<SurfaceView> surfaceViews = new ArrayList<SurfaceView>();

	//indicates the fragment is currently paused
	private static boolean fragmentPaused = false;

	HashSet<String> bookmarks;
	HashSet<String> filters;
	HashSet<String> visits;

	TileMapView mapView;
	WifiLocationProvider wifiLocationProvider;

	int numOfMaps;

	String title = "Maps";

	//arguments parsed from passed in bundle
	Place place;
	/**
	 * Row id of the booth the map starts on; 0 means no booth was chosen, and the DrawRoute branch
	 * of handleStart checks for that.
	 */
	long initialBoothId = 0;
	String selectedExhibitor;
	String destinationBoothServerId;
	String fromExitPointId;
	RoutePoint interactiveEndLocation;
	boolean clickThroughAllowed;
	boolean routing = false;
	boolean skipPopup = false;
	boolean showYouAreHere = false;
	/**
	 * Set by initializeMap only when route connections touch this place and the mapRouting feature
	 * is on; it chooses the help topic and the search action bar button.
	 */
	boolean mapHasRouting;

	SensorManager mSensorManager;
	boolean sensorRunning;

	/**
	 * Records a redraw or route clear that arrived while the map view was hidden; handleResume
	 * calls redraw to act on it and reset it.
	 */
	private boolean forceRedraw = false;

	Long moveNoteId = null;

	/**
	 * Turns orientation sensor readings into a compass needle rotation, corrected by the place's
	 * equatorialCorrection.
	 */
	private SensorEventListener mSensorEventListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			ImageView compass = (ImageView) parentView.findViewById(R.id.compass_indicator);
			int width = compass.getWidth();
			int height = compass.getHeight();

			float angle = event.values[0];
			float oldAngle;
			Float newAngle;

			// The corrected heading is wrapped into -180..180; for example a correction of 30 and
			// a reading of 170 give 200, which becomes -160.
			newAngle = new Float(place.equatorialCorrection + angle);
			if (newAngle > 180) { newAngle = newAngle - 360; }
			if (newAngle < -180) { newAngle = newAngle + 360; }

			// Start and end angles are equal, so the animation jumps straight to the heading, and
			// setFillAfter keeps the needle there after it ends.
			oldAngle = new Float(newAngle);
			RotateAnimation animation = new RotateAnimation(oldAngle, newAngle, width / 2, height / 2);
			animation.setFillAfter(true);
			compass.startAnimation(animation);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Route task that cancelGetRouteTask stops on stop and pause; the tasks that handleStart
	 * starts are not stored here.
	 */
	private FMDatabaseConveniences.GetRouteTask routeTask;
	private static final String REDRAW_MAP = "redrawMap";
	/**
	 * The action string is "clearRoute", and the receiver handles it by dropping the current
	 * route.
	 */
	public static final String UPDATE_CURRENT_LOCATION = "clearRoute";
	public static final String UPDATE_EXHIBITOR_FILTER = "updateExhibitorFilter";

	// Handler for received Intents for the redraw or location updates
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraw requests only apply when the fragment is attached and the sender named this
			// map's place serverId; other places' requests are ignored.
			if (isAdded() && intent.getAction().equals(REDRAW_MAP) && intent.getExtras() != null 
					&& intent.getExtras().containsKey("placeServerId") 
					&& place.serverId.equals(intent.getExtras().getString("placeServerId"))) {
				if (mapView.getVisibility() == View.VISIBLE) {
					mapView.redrawMap();
				} else {
					forceRedraw = true;
				}
			} else if (intent.getAction().equals(UPDATE_CURRENT_LOCATION)) {
				// Selected booths and the initial booth are reset only when the update comes from
				// a different place; the route is cleared in every case.
				String placeServerId = intent.getExtras().getString("placeServerId");
				if (!place.serverId.equals(placeServerId)) {
					mapView.clearSelectedBooths();
					initialBoothId = 0;
				}
				destinationBoothServerId = null;

				FMApplication.clearSavedRoute();
				// Both the saved application route and the view's route are dropped, so
				// handlePause has nothing to save and a later resume draws no path.
				mapView.route = null;
				mapView.clearCache();
				if (mapView.getVisibility() != View.VISIBLE) {
					forceRedraw = true;
				}

			} else if (intent.getAction().equals(UPDATE_EXHIBITOR_FILTER)) {
				// Filter changes affect which booths are highlighted, so the action bar items are
				// cleared along with the redraw.
				clearMenuItems();
				if (mapView.getVisibility() == View.VISIBLE) {
					mapView.redrawMap();
				} else {
					forceRedraw = true;
				}
			}
		}
	};

	public TileMapFragment() {
		// The tag lets PanesActivity find this fragment (see moveNote and onStart).
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are parsed before the view exists; initializeMap later reads the parsed fields
		// once the activity is created.
		loadPlaceData(null);
	}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited onCreateView inflates the tile_map layout; the map SurfaceView is kept in
        // the inherited surfaceView field.
        parentView = onCreateView(inflater, container, savedInstanceState, R.layout.tile_map);
        this.surfaceView = (SurfaceView)parentView.findViewById(R.id.mapview);

		disableCustomBackground();
        return parentView;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initializeMap();
    }
	
	/**
	 * Rebuilds place from scratch and fills the navigation fields from args, falling back to the
	 * fragment arguments when args is null. With no "id" key the place keeps its defaults and no
	 * broadcast receivers are registered.
	 */
	public void loadPlaceData(Bundle args) {
		place = new Place();
		
		Bundle extras;
		if (args != null) {
			extras = args;
		} else {
			extras = getArguments();
		}
		this.mapArguments = extras;

		this.setTimedAction("Interactive Map");
		
		if (extras != null) {
			if (extras.containsKey("id")) {
				place.id = extras.getLong("id");
				
				// Columns are read by position, so the column order in this SELECT must match the
				// getString and getFloat indexes below.
				Cursor placeCursor = (FMDatabase.getDatabase(activity)).rawQuery("SELECT backgroundImage, backgroundImageScale, offsetX, offsetY, width, height, serverId, name, equatorialCorrection, scale, locationTechnology, contentType, minZoomLevel, maxZoomLevel FROM places WHERE rowid = ?", new String[]{Long.toString(place.id)});
				placeCursor.moveToFirst();
				place.backgroundImageURL = placeCursor.getString(0);
				place.backgroundImageScale = placeCursor.getFloat(1);
				// A scale of zero or less stored in the database is treated as 1 so the background
				// image always has a usable scale.
				if (place.backgroundImageScale <= 0) {
					place.backgroundImageScale = 1;
				}
				place.offsetX = placeCursor.getFloat(2);
				place.offsetY = placeCursor.getFloat(3);
				place.width = placeCursor.getFloat(4);
				place.height = placeCursor.getFloat(5);
				place.serverId = placeCursor.getString(6);
				place.locationTechnology = placeCursor.getString(10);
				this.setTimedId(placeCursor.getString(6));

				this.title = placeCursor.getString(7);
				place.name = title;
				if (!placeCursor.isNull(8)) {
					place.equatorialCorrection = placeCursor.getFloat(8);
				} else {
					// -1 marks a place with no north correction; initializeMap hides the compass
					// and skips the sensor for that value.
					place.equatorialCorrection = -1;
				}
				place.scale = placeCursor.getFloat(9);
				place.contentType = placeCursor.getString(placeCursor.getColumnIndex("contentType"));
				// Missing zoom limits become 0.0f rather than staying null.
				place.minZoom = !placeCursor.isNull(12) ? placeCursor.getFloat(12) : 0.0f;
				place.maxZoom = !placeCursor.isNull(13) ? placeCursor.getFloat(13) : 0.0f;

				placeCursor.close();
				
				// One receiver is registered under three separate filters; onDestroy's single
				// unregister call removes all of them.
				LocalBroadcastManager.getInstance(activity).registerReceiver(
				      mMessageReceiver, new IntentFilter(REDRAW_MAP));

				LocalBroadcastManager.getInstance(activity).registerReceiver(
					      mMessageReceiver, new IntentFilter(UPDATE_CURRENT_LOCATION));

				LocalBroadcastManager.getInstance(activity).registerReceiver(
					      mMessageReceiver, new IntentFilter(UPDATE_EXHIBITOR_FILTER));
			}
			
			
			if (extras.containsKey("selectedExhibitorId")) {
				this.selectedExhibitor = extras.getString("selectedExhibitorId");
			}
			
			// The starting booth is chosen by priority: an explicit row id, then a row looked up
			// by server id, then the booth saved in the Prefs "selectedBooth" entry by
			// saveInitialBooth. An unknown server id leaves the id at 0.
			if (extras.containsKey("initialBoothId")) {
				this.initialBoothId = extras.getLong("initialBoothId");
			} else if (extras.containsKey("initialBoothServerId") && extras.getString("initialBoothServerId") != null) {
				Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM booths WHERE serverId = ?", new String[]{extras.getString("initialBoothServerId")});
				if (c.moveToFirst()) {
					this.initialBoothId = c.getLong(0);
				}
				c.close();
			} else if (ShellUtils.getSharedPreferences(activity, "Prefs", 0).contains("selectedBooth")) {
				SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", 0);
				this.initialBoothId = prefs.getLong("selectedBooth", 0);
			}

			if (extras.containsKey("clickThroughAllowed")) {
				this.clickThroughAllowed = extras.getBoolean("clickThroughAllowed");
			}
			
			if (extras.containsKey("destinationBoothServerId")) {
				this.destinationBoothServerId = extras.getString("destinationBoothServerId");
			}
			
			if (extras.containsKey("fromPointId")) {
				this.fromExitPointId = extras.getString("fromPointId");
			}

			// An interactive end point is built only when both coordinates are present, and it
			// takes the place's serverId, so "id" must be processed first.
			if (extras.containsKey("endRoutePointX") && extras.containsKey("endRoutePointY")) {
				this.interactiveEndLocation = new RoutePoint();
				this.interactiveEndLocation.coordinateX = extras.getFloat("endRoutePointX");
				this.interactiveEndLocation.coordinateY = extras.getFloat("endRoutePointY");
				this.interactiveEndLocation.placeServerId = place.serverId;
			}
			
			// Either DrawRoute or drawSavedRoute enables routing; handleStart tells the two apart
			// by which key is present.
			if (extras.containsKey("DrawRoute")) {
				this.routing = true;
			}
			
			if (extras.containsKey("drawSavedRoute")) {
				this.routing = true;
			}
			
			if (extras.containsKey("skipPopup")) {
				this.skipPopup = true;
			}
			
			// Unlike the other flags, this one is reassigned on every call, so it turns off when
			// the key is missing.
			this.showYouAreHere = extras.containsKey("showYouAreHere");

		}
	}

	/**
	 * Resets per-navigation state before loadMap parses new arguments; the place, the initial
	 * booth id and clickThroughAllowed are left as they were.
	 */
	public void clearData() {
		this.selectedExhibitor = null;

		this.interactiveEndLocation = null;
		this.destinationBoothServerId = null;
		this.showYouAreHere = false;
		this.skipPopup = false;
		this.fromExitPointId = null;
		this.moveNoteId = null;
		this.routing = false;
	}


	/**
	 * Finds the map fragment hosted by the activity through its tag and passes the note id to it
	 * so the view lets that note be moved.
	 */
	public void moveNote(Activity activity, long moveNoteId) {
		if (activity != null) {
			if (activity instanceof FragmentLauncher) {
				TileMapFragment tileMap = (TileMapFragment)((PanesActivity)activity).getFragmentByTag(TileMapFragment.TAG);
				tileMap.moveNote(moveNoteId);
			}
		}
	}

	/**
	 * Clears the pending-redraw flag and asks the map view to draw again.
	 */
	public void redraw() {
		forceRedraw = false;
		mapView.invalidate();
	}
	
	protected void moveNote(long noteId){
		mapView.enableNoteMove(noteId);
	}
	
	protected void initializeMap() {
		initializeMap(null);
	}
	
	/**
	 * Pushes the parsed fields into the TileMapView and starts the compass and location services.
	 * It must run after onCreateView, since it reads views from parentView.
	 */
	protected void initializeMap(Bundle args) {
		Bundle extras;
		
		if (args != null) {
			extras = args;
		} else {
			extras = getArguments();
		}
		
        mapView = (TileMapView) parentView.findViewById(R.id.mapview);
        mapView.setActivity((PanesActivity)activity);
        mapView.setFragment(this);
		if (extras != null) {
			// Single booth selection is turned on only by the key being present; its value is not
			// read.
			mapView.singleBoothSelectionMode = extras.containsKey("singleBoothSelectionMode");
		} else {
			mapView.singleBoothSelectionMode = false;
		}

		// If a route exists from the navigation, use it.
		if (routing && FMApplication.getRoute() != null) {
			this.mapView.route = FMApplication.getRoute();
			if (this.mapView.route.startBooth != null) {
				mapView.setInitialBooth(this.mapView.route.startBooth.rowid);
			}
			if (this.mapView.route.endBooth != null) {
				mapView.setDestinationBooth(this.mapView.route.endBooth.rowid);
			}
		}

        mapView.showYouAreHere = showYouAreHere;


        mapView.setInitialBooth(initialBoothId);
        mapView.setSelectedExhibitor(selectedExhibitor);

        if (destinationBoothServerId != null) {
            // getBoothMatching's result is used without a null check, so the destination server id
            // must exist in the booths table.
            Booth b = Booth.getBoothMatching(activity, " WHERE serverId = ?", new String[]{destinationBoothServerId});
            mapView.setDestinationBooth(b.rowid);
        }

        mapView.setFromExitPointId(fromExitPointId);
        if (interactiveEndLocation != null) {
            mapView.setInteractiveEndLocation(interactiveEndLocation);
        }
        mapView.loadPlace(this.place);
        mapView.clickThroughAllowed = clickThroughAllowed;


	    // An orientation sensor is registered only for places with a real correction value and
	    // only when the device reports at least one such sensor; sensorRunning records whether
	    // this happened so handleResume can re-register.
	    if (this.place.equatorialCorrection == -1.0f) {
	        ImageView compass = (ImageView) parentView.findViewById(R.id.compass_indicator);
	        compass.setVisibility(View.GONE);
	        sensorRunning = false;
        } else {

	        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
	        List<Sensor> sensors;
	        sensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
	        if (sensors.size() > 0) {
	                mSensorManager.registerListener(mSensorEventListener, sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
	                sensorRunning = true;
	        }
        }
	    
	    // Location updates start if any place uses GPS or the location server provides positions,
	    // and a fix that is already known is shown at once.
	    if (FMDatabase.queryHasResults(activity, "SELECT rowid FROM places WHERE locationTechnology = 'gps'", null) || MapsLocationProvider.getInstance(activity).isLocationServerProvided()) {
	    	MapsLocationProvider.getInstance(activity).startUpdatingLocation(false);
	    	if (MapsLocationProvider.getInstance(activity).getCurrentLocation() != null) {
	    		mapView.currentMapLocation = MapsLocationProvider.getInstance(activity).getCurrentLocation();
	    	}
	    }

        setActionBarTitle(SyncEngine.localizeString(activity, this.title, this.title, CAPTION_CONTEXT));

        // COUNT returns a single row, so this gives the total number of places.
        Cursor placesCursor = (FMDatabase.getDatabase(activity)).rawQuery("SELECT COUNT(rowid) FROM places LIMIT 0,1", null);
        placesCursor.moveToFirst();
    	this.numOfMaps = placesCursor.getInt(0);
    	placesCursor.close();
    	
    	this.mapHasRouting = FMDatabase.queryHasResults(activity, "SELECT rowid FROM routeConnections WHERE startPlaceId = ? OR endPlaceId = ? LIMIT 1", new String[]{place.serverId, place.serverId})
    			&& SyncEngine.isFeatureEnabled(activity, "mapRouting", false);
    	
    	mapView.setIsRoutingEnabled(mapHasRouting);
    	// The help topic is picked in order: arrival from the hit list, then routing availability,
    	// then the general maps topic.
    	if (extras != null && extras.getBoolean("fromHitList", false)) {
            helpManager.trigger("ch_tmpl_quicklist_map");
        } else if (mapHasRouting){
            helpManager.trigger("ch_tmpl_map_routing");
        } else {
            helpManager.trigger("ch_tmpl_maps");
		}
	}

	/**
	 * Switches the fragment to a new map in place: stops timing and pauses (saving the route and
	 * booth), clears state, parses args, rebuilds the view, then runs start and resume again.
	 */
	public void loadMap(Bundle args) {

		stopTiming();
		handlePause();


		clearData();
		loadPlaceData(args);
		initializeMap(args);
		handleStart();
		handleResume();
	}

	/**
	 * Called by WifiLocationProvider. A fix inside this place moves the marker and hides the place
	 * banner. A fix elsewhere hides the marker and names the other place only when certainty is
	 * above minLocationCertainty (30 by default); for example, a certainty of 45 shows the banner
	 * and 20 hides it.
	 */
	public void wifiLocationUpdated(int placeId, float x, float y, float certainty) {
		TextView placeIndicator = (TextView)parentView.findViewById(R.id.place_indicator);
		if (placeId == this.place.id) {
			mapView.currentLocationX = x;
			mapView.currentLocationY = y;
			mapView.currentLocationCertainty = certainty;
			mapView.invalidate();
			placeIndicator.setVisibility(View.GONE);
		} else {
			mapView.currentLocationCertainty = 0;
			mapView.invalidate();
			if (certainty > SyncEngine.positiveFloatNamed(activity, "minLocationCertainty", 30)) {
				placeIndicator.setVisibility(View.VISIBLE);
				Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM places WHERE rowid=?", new String[] {Long.toString(placeId)});
				c.moveToFirst();
				placeIndicator.setText("You are currently in " + c.getString(0));
				c.close();
			} else {
				placeIndicator.setVisibility(View.GONE);
			}
		}
	}

	public void onStart() {
		super.onStart();

		// Start work is done only when no fragment is active yet or this map is the active one.
		if (activity != null && (((PanesActivity)activity).getActiveFragmentTag() == null || ((PanesActivity)activity).getActiveFragmentTag().equals(TileMapFragment.TAG))) {
			handleStart();
		}
	}

	public void onStop() {
		super.onStop();
		cancelGetRouteTask();
	}

	/**
	 * Loads the user's bookmark, visit and category-filter sets into the map and, depending on the
	 * arguments, restores a saved route or starts a route lookup.
	 */
	protected void handleStart() {
		if (!handleStartExecuted) {
			mapView.setZOrderMediaOverlay(true);
			
			wifiLocationProvider = new WifiLocationProvider(this.activity, this);
			
			Cursor c = UserDatabase.getDatabase(activity).query("userExhibitorTags", new String[] {"exhibitorServerId", "isDeleted", "hasVisited"}, null, null, null, null, null);
			bookmarks = new HashSet<String>();
			visits = new HashSet<String>();
			// A tag row counts as a bookmark when isDeleted is 0; the visit set built here from
			// hasVisited is replaced further down.
			while (c.moveToNext()) {
				if (c.getInt(1) == 0) {
					bookmarks.add(c.getString(0));
				}
				if (c.getInt(2) == 1) {
					visits.add(c.getString(0));
				}
			}
			c.close();

			FlexibleActionBarActivity activity = (FlexibleActionBarActivity)this.activity;

			SharedPreferences myPrefs = ShellUtils.getSharedPreferences((FlexibleActionBarActivity)this.activity, "FM_Filters", 0);
			// A secondary category takes precedence over the primary one; -1 in both means no
			// filter, which leaves filters empty.
			int catId = -1;
			//check secondary
			catId = myPrefs.getInt("FMSecondaryCategory", -1);
			if (catId == -1) {
				catId = myPrefs.getInt("FMPrimaryCategory", -1);
			}
			this.filters = new HashSet<String>();
			if (catId != -1) {
				Cursor category = FMDatabase.getDatabase(activity).query("categories", new String[]{"lowerHierarchyTest", "upperHierarchyTest"}, "rowid = ?", new String[]{Integer.toString(catId)}, null, null, null);
				category.moveToFirst();
				// Collects exhibitors in the chosen category or any category nested inside its
				// hierarchy range; for example, a selected range of 10..20 includes a category
				// spanning 12..15 but not one spanning 5..25.
				Cursor filter = FMDatabase.getDatabase(activity).rawQuery("SELECT exhibitors.serverId FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
						"WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ?",
						new String[] {Integer.toString(category.getInt(0)), Integer.toString(category.getInt(1))});
				while (filter.moveToNext()) {
					filters.add(filter.getString(0));
				}
				filter.close();
				category.close();
			}
			// This replaces the visits gathered above, so the map receives the exhibitors from
			// userExhibitorVisits rows whose isDeleted is not 1.
			visits = new HashSet<String>();
			c = UserDatabase.getDatabase(activity).query("userExhibitorVisits", new String[]{"exhibitorServerId"}, "isDeleted <> 1", null, null, null, null);
			while (c.moveToNext()) {
				visits.add(c.getString(0));
			}
			c.close();

			mapView.setFilterededBooths(filters);
			mapView.setBookmarkedBooths(bookmarks);
			mapView.setVisitedBooths(visits);
        	Bundle extras = getArguments();
            // Route source priority: a saved route with drawSavedRoute, then a booths map from the
            // arguments, then DrawRoute with both an initial booth and a destination.
            if (routing &&
            	extras.containsKey("drawSavedRoute")) {
        		MapRoute route = FMApplication.getRoute();
        		if (route.startBooth != null) {
        			mapView.setInitialBooth(route.startBooth.rowid);
        		}

        		if (route.endBooth != null) {
        			mapView.setDestinationBooth(route.endBooth.rowid);
        		}
        		mapView.route = route;
            } else if (extras.containsKey("booths")) {
				// routes may have changed
				MapRouter.reloadRoutes();
				HashMap<String, Booth> booths = (HashMap<String, Booth>)extras.getSerializable("booths");
				SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", 0);

				// Without a saved interactive end point the route runs from booth to booth. With
				// one, the end point comes from prefs, whose -1 defaults mean no route is
				// requested unless both coordinates were stored.
				if (!prefs.contains("interactiveEndLocation")) {
					mapView.setInitialBooth(booths.get("startBooth").rowid);
					mapView.setDestinationBooth(booths.get("endBooth").rowid);

					new FMDatabaseConveniences.GetRouteTask(mapView, booths.get("startBooth"), booths.get("endBooth"), false).execute();
				} else {
					RoutePoint endPoint = null;
					if (prefs.contains("interactiveEndLocation")) {
						endPoint = new RoutePoint();
						endPoint.placeServerId = prefs.getString("interactiveEndLocation", "");
						endPoint.coordinateX = prefs.getFloat("interactiveEndLocationX", -1);
						endPoint.coordinateY = prefs.getFloat("interactiveEndLocationY", -1);
					}
					mapView.setInitialBooth(booths.get("startBooth").rowid);
					if (endPoint.coordinateX > -1 && endPoint.coordinateY > -1) {
						new FMDatabaseConveniences.GetRouteTask(mapView, booths.get("startBooth"), endPoint, false).execute();
					}
				}
			} else if (extras.containsKey("DrawRoute")
					&& initialBoothId != 0
					&& destinationBoothServerId != null) {
				Booth startBooth = Booth.getBoothMatching(activity, " WHERE rowid = ?", new String[] {String.valueOf(initialBoothId)});
				Booth endBooth = Booth.getBoothMatching(activity, " WHERE serverId = ?", new String[] {destinationBoothServerId});
				new FMDatabaseConveniences.GetRouteTask(mapView, startBooth, endBooth, false).execute();
			}
            // The cache is cleared so the new booth sets and route are drawn on the next
            // invalidate.
            mapView.clearCache();
            mapView.invalidate();
			handleStartExecuted = true;
		}
	}

	/**
	 * Cancels any tracked route task and returns a new, unstarted one for the map view; the caller
	 * has to execute it.
	 */
	private FMDatabaseConveniences.GetRouteTask getRouteTask(boolean shortCircuitTimer) {
		cancelGetRouteTask();

		return new FMDatabaseConveniences.GetRouteTask(mapView, shortCircuitTimer);
	}
	
	public void onResume() {
		super.onResume();
		handleResume();
    }

	/**
	 * Undoes handlePause: the map is made visible again, the compass is re-registered and WiFi
	 * positioning restarts.
	 */
	protected void handleResume() {
		Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT * FROM placeWifiSignals WHERE placeId = ? LIMIT 1", new String[] {Long.toString(place.id)});

		// WiFi positioning starts only when the provider exists, the place has recorded WiFi
		// signals, and the current time lies between the show's start and end dates.
		if (wifiLocationProvider != null && c.moveToFirst() && FMDatabase.getShowStartDate(activity).compareTo(new Date()) < 0 && FMDatabase.getShowEndDate(activity).compareTo(new Date()) > 0) {
			wifiLocationProvider.start();
		}
		c.close();

		if (sensorRunning) {
			// The listener is unregistered first so that resuming twice never leaves two
			// registrations of it.
			mSensorManager.unregisterListener(mSensorEventListener);
			mSensorManager.registerListener(mSensorEventListener, mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION).get(0), SensorManager.SENSOR_DELAY_NORMAL);
		}

		mapView.anyBoothSelected = false;

		mapView.setVisibility(View.VISIBLE);

		mapView.setZOrderMediaOverlay(true);

		// Handles redraws while map is not in view.
		if (forceRedraw) {
			redraw();
		}

		fragmentPaused = false;
	}


	/**
	 * Stores the booth row id under "selectedBooth" in Prefs, which loadPlaceData uses as its last
	 * fallback for the initial booth. commit writes it synchronously.
	 */
	public void saveInitialBooth(Booth initialBooth) {
		if (initialBooth != null) {
			SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", 0);
			prefs.edit().putLong("selectedBooth", initialBooth.rowid).commit();
		}
	}
	
	public void onPause() {
		super.onPause();
		handlePause();

	}

	/**
	 * Stops WiFi and sensor updates, saves the route and the initial booth so a later load can
	 * restore them, hides the map and releases its rendering resources, then cancels the tracked
	 * route task.
	 */
	protected void handlePause() {
		if (wifiLocationProvider != null) {
			wifiLocationProvider.stop();
		}
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mSensorEventListener);
		}
		if (this.mapView.route != null) {
			FMApplication.saveRoute(this.mapView.route);
		}
		if (this.mapView.getInitialBooth() != null) {
			saveInitialBooth(this.mapView.getInitialBooth());
		}
		this.mapView.setVisibility(View.GONE);
		deactivate();
		TileMapFragment.fragmentPaused = true;
		cancelGetRouteTask();
	}

	/**
	 * Hides the zoom controls, drops the surface's overlay z-order and stops rendering so the
	 * hidden SurfaceView does no further drawing.
	 */
	public void deactivate() {

		mapView.mZoomButtonsController.setVisible(false);
		mapView.setZOrderMediaOverlay(false);
		mapView.cancelRender();
		mapView.releaseFrame();

	}


	/**
	 * Only a task that has not finished is cancelled, with interruption allowed; the field is
	 * cleared in both cases.
	 */
	private void cancelGetRouteTask() {
		if (routeTask != null) {
			if (routeTask.getStatus() != AsyncTask.Status.FINISHED) {
				routeTask.cancel(true);
			}
			routeTask = null;
		}
	}

	public void onBackPressed(){

		// An open menu is closed first; only when none is open does Back remove this fragment.
		if (((PanesActivity)activity).isMenuOpen()) {
			((PanesActivity)activity).hideMenu();
		} else {
			popLastFragment();
		}
	}

	@Override
	protected void populateActionBarMenuItems(List<View> itemList) {
		
		// A filter button appears only when map filters are enabled, exactly one exhibit map
		// exists, categories exist and the place holds exhibits or has no content type. Otherwise
		// a routing-enabled map gets a search button.
		if (SyncEngine.isFeatureEnabled(activity, "mapFilters", true)
			&& Places.getExhibitMapsCount(activity) == 1		
			&& PlacesFilterSelectionFragment.hasCategories(activity)
			&& (this.place.contentType == null || this.place.contentType.equals("exhibits"))) 
		{
			//show map filters on maps
			ImageView filter = new ImageView(this.activity);
			filter.setClickable(true);
			
			Drawable itemIcon;
			FlexibleActionBarActivity activity = (FlexibleActionBarActivity)this.activity;
			SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity, "FM_Filters", 0);
			// The icon shows the selected state whenever a primary category is stored, whether or
			// not a secondary one is also set.
			if (myPrefs.getInt("FMPrimaryCategory", -1) > -1) {
				itemIcon = Utils.getActionBarFilterSelectedDrawable(this.activity);
			} else {
				itemIcon = Utils.getActionBarFilterUnSelectedDrawable(this.activity);
			}
			
			filter.setImageDrawable(itemIcon);
			filter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Fragment f = new PlacesFilterSelectionFragment();
					Bundle args = new Bundle();
					args.putString("context", CAPTION_CONTEXT);
					f.setArguments(args);
					
					if (TileMapFragment.this.activity != null) {
						if (TileMapFragment.this.activity instanceof FragmentLauncher) {
							((PanesActivity)TileMapFragment.this.activity).addFragment(TileMapFragment.this, f);
						}
					}
				}
			});

			itemList.add(filter);
		} else if (this.mapHasRouting) {
			ImageView routing = new ImageView(this.activity);
			routing.setClickable(true);
			
			routing.setImageDrawable(Utils.getActionBarDrawable(activity, R.drawable.search_ab));
			routing.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					Fragment f = new ExhibitorSearchFragment();
					// This is the fragment's own arguments Bundle, so the keys put into it stay on
					// it. Routing is requested when a booth is selected, a current location is
					// known, or an interactive end point exists.
					Bundle args = TileMapFragment.this.getArguments();
						
						if (mapView.anyBoothSelected || mapView.currentMapLocation != null) {
							
							saveInitialBooth(mapView.getInitialBooth());
							args.putBoolean("routing", true);
						} else if (interactiveEndLocation != null ) {
							args.putBoolean("routing", true);
						}
					System.gc();
					args.putLong("comingFromPlace", place.id);
					f.setArguments(args);
	
					if (activity != null) {
						if (activity instanceof FragmentLauncher) {
							((PanesActivity)activity).addFragment(TileMapFragment.this, f);
						}
					}
				}
			});
			itemList.add(routing);
		}
	}

	/**
	 * Any map fragment showing the place with this serverId will redraw, or redraw on its next
	 * resume if it is hidden.
	 */
	public static void redrawMap(Context ctx, String placeServerId) {
		// Asks the map showing the given place to redraw.
		Intent intent = new Intent(REDRAW_MAP);

		intent.putExtra("placeServerId", placeServerId);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	/**
	 * Every receiving map drops its route, and a map showing a different place also clears its
	 * booth selection.
	 */
	public static void updateCurrentLocation(Context ctx, String placeServerId, long boothId) {
		// Asks the map to clear its current route.
		Intent intent = new Intent(UPDATE_CURRENT_LOCATION);
		
		intent.putExtra("boothId", boothId);
		intent.putExtra("placeServerId", placeServerId);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	/**
	 * No place id is attached, so every registered map clears its menu items and redraws.
	 */
	public static void updateExhibitorFilter(Context ctx) {
		Intent intent = new Intent(UPDATE_EXHIBITOR_FILTER);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}
	
	public void onDestroy() {
		// Removes all three action filters registered in loadPlaceData before the fragment is torn
		// down.
		LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

}
