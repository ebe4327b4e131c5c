/*
 * Shows the booths of bookmarked exhibitors in one place as a walking route, with booths already
 * visited listed after it. On each load a background task resolves the place, reads the saved
 * start point and list metrics, and orders the unvisited booths by nearest neighbour from a start
 * row. It then builds the adapter on the UI thread and refreshes the progress bar. The fields
 * placeServerId, place, orderedBooths, visitedBooths and startRoutePoint are shared between the
 * task, the adapter, the receiver and the click handlers. placeServerId must be set before a start
 * point is read or booths are ordered, and orderBooths must run before the adapter is built or the
 * progress bar is updated.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.RouteConnection;
import com.talnora.android.followme.DataTypes.RoutePoint;
import com.talnora.android.followme.gagohs2015.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class HitListToVisitFragment extends TimedFragment {
	public static final String TAG = "HitListToVisitFragment";
	/**
	 * Static, so a single load task is tracked across every instance of this fragment; init
	 * replaces it on each call.
	 */
	private static InitHitListToVisit initHitListToVisit;
    private static String CONTEXTUAL_HELP_TRIGGER = "ch_tmpl_quicklist"; 

    /**
     * Action of the local broadcast that carries a new start point as the serializable
     * "routePoint" extra.
     */
    public final static String START_ROUTE_POINT = "startRoutePoint";
    
	ProgressBar progressBar;
	TextView visitedTextView;
	/**
	 * Metrics come from SyncEngine; tableMetrics styles the list view, and rowMetrics sets each
	 * row's background in getView.
	 */
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	String placeServerId;
	Place place;
	/**
	 * Element 0 is always a start row (selected start point, default entrance or "please select"),
	 * and the rest are unvisited booths in route order.
	 */
	List<Booth> orderedBooths;
	/**
	 * Booths whose first linked exhibitor had a visit record when the list was last ordered.
	 */
	List<Booth> visitedBooths;
    /**
     * Null until a start point is read from preferences, received by broadcast or set by checking
     * a booth.
     */
    RoutePoint startRoutePoint;

	/**
	 * findPlaceExits appends to this on each call, and orderBooths reads only element 0.
	 */
	ArrayList<String> exitsArray = new ArrayList<String>();
	
	public HitListToVisitFragment() {
    	// The tag is handed to TimedFragment.
    	fragmentTag = TAG;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return super.onCreateView(inflater, container, savedInstanceState, R.layout.hit_list_to_visit);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Hit List To Visit");
		setHasOptionsMenu(true);

        // true makes the task read the "placeId" argument, reset the progress bar and apply table
        // styling.
        init(true);

        // Registered after the first load starts; it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(START_ROUTE_POINT));
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister since the fragment is being destroyed.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }
	
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The point is stored under keys for the current place and then reloaded with
            // first=false, so place and metrics from the first load are kept.
            startRoutePoint = (RoutePoint) intent.getExtras().getSerializable("routePoint");
            saveStartRoutePoint();
            init(false);
        }
    };

    /**
     * Every path ends with a newly created task being executed. A still running or pending earlier
     * task is cancelled with interruption first; a freshly created pending task is also replaced
     * by another before execution.
     */
    private void init(boolean first) {
        if (initHitListToVisit == null || initHitListToVisit.getStatus() == AsyncTask.Status.FINISHED) {
            initHitListToVisit = new InitHitListToVisit(first);
        }
        if (initHitListToVisit.getStatus() == AsyncTask.Status.RUNNING || initHitListToVisit.getStatus() == AsyncTask.Status.PENDING) {
            initHitListToVisit.cancel(true);
            initHitListToVisit = new InitHitListToVisit(first);
        }

        initHitListToVisit.execute();
    }
    
	/**
	 * onPreExecute resets the progress view, doInBackground loads data and builds the adapter, and
	 * onPostExecute binds the adapter, click handling, progress and help on the UI thread.
	 */
	private class InitHitListToVisit extends AsyncTask<Void, Void, ListAdapter> {

		boolean first;
		public InitHitListToVisit(boolean first) {
			this.first = first;
		}
		
		@Override
		public void onPreExecute() {
			// Only the first load looks up the progress views and shows 0%; later reloads rely on
			// updateProgressBar in onPostExecute.
			if (first) {
				findViewById(R.id.progressbarRl).setBackgroundColor(Color.LTGRAY);
				progressBar = (ProgressBar) findViewById(R.id.progressBar);
				visitedTextView = (TextView) findViewById(R.id.visitedTv);   
				progressBar.setProgress(0);
				visitedTextView.setText("0% " + SyncEngine.localizeString(activity, "Visited"));
			}
		}
		
		@Override
		protected ListAdapter doInBackground(Void... params) {
			Bundle extras = getArguments();
			if (first) {
				if (extras != null) {
					// place and placeServerId are set only here, on the first load, and are reused
					// by every later reload.
					place = Place.getPlaceMatching(activity, "WHERE serverId = ?", new String[]{extras.getString("placeId")});
					setActionBarTitle(place.name);
					placeServerId = place.serverId;
				}
				setTimedId(placeServerId);
			}
			// Runs after placeServerId is known because the preference keys are suffixed with it.
			getStartRoutePoint();
			
			// Metrics are fetched again only on the first load or when one of the three objects is
			// missing.
			if (first || listMetrics == null || tableMetrics == null || rowMetrics == null) {
				// Get metrics for this list fragment.
				listMetrics = SyncEngine.getListMetrics(activity, "default");
				tableMetrics = listMetrics.optJSONObject("table");
				rowMetrics = listMetrics.optJSONObject("row");
			}

			// Must precede the adapter, whose constructor captures the lists this fills.
			orderBooths();

			return new HitListToVisitAdapter();
		}
		
		@Override
		public void onPostExecute(ListAdapter adapter) {
			ListView lv = (ListView) findViewById(android.R.id.list);
			lv.setAdapter(adapter);
	
			// Table padding becomes the list's top and bottom margins, applied only once.
			if (first && tableMetrics != null) {
				JSONObject padding = tableMetrics.optJSONObject("padding");
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
				lv.setLayoutParams(layoutParams);
				
				lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
			}
	
			// Position 0 is the start row and opens the map for choosing a start. Other positions
			// map to booths the same way as getItem: with 4 ordered entries and 2 visited,
			// position 5 is visited index 1.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
					// Uses the lists captured by this adapter so positions match the rows shown
					// even after the fragment's fields are reassigned.
					List<Booth> orderedBooths = ((HitListToVisitAdapter)adapter).orderedBooths;
					List<Booth> visitedBooths = ((HitListToVisitAdapter)adapter).visitedBooths;
					if (pos == 0) {
						AcceleratedMapWrapperFragment tileMapFragment = new AcceleratedMapWrapperFragment();
						Bundle args = new Bundle();
						args.putLong("id", place.id);
						args.putBoolean("singleBoothSelectionMode", true);
						args.putBoolean("skipPopup", true);
						args.putBoolean("defaultEntrance", ((HitListToVisitAdapter)adapter).defaultEntrance);
						args.putBoolean("fromHitList", true);
						tileMapFragment.setArguments(args);
						addFragment(tileMapFragment);
					}
					else {
						Booth b = null;
						if (visitedBooths.isEmpty()) {
							b = orderedBooths.get(pos);
						}
						// If visited booths are present, find the correct booth object based on position number
						else {
							if (pos < orderedBooths.size()) {
								b = orderedBooths.get(pos);
							}
							else {
								b = visitedBooths.get(pos - orderedBooths.size());
							}
						}
						// Opens the detail of the first exhibitor linked to the booth and logs its
						// server id.
						Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT exhibitors.rowid, exhibitors.serverId FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE boothExhibitors.boothId = ?", new String[] {Long.toString(b.rowid)});
						c.moveToFirst();
						
						ExhibitorDetailFragment exhibitorDetailFragment = new ExhibitorDetailFragment();
						Bundle args = new Bundle();
						args.putLong("id", c.getLong(0));
						exhibitorDetailFragment.setArguments(args);
						
						UserDatabase.logAction(activity, "Hit List Route to Booth", c.getString(1));
						
						c.close();
						addFragment(exhibitorDetailFragment);
					}
				}
			});
			
			// Runs after orderBooths has set orderedBooths and visitedBooths, which it reads.
			updateProgressBar();

	        // Contextual help wins when its trigger exists; otherwise the tip sheet opens once,
	        // until the "hitListTipped" key in "FM_Prefs" is removed.
	        if (helpManager.triggerExists(CONTEXTUAL_HELP_TRIGGER)) {
	          	helpManager.trigger(CONTEXTUAL_HELP_TRIGGER);
	        } else {
	        	
	        	if (!ShellUtils.getSharedPreferences(activity, "FM_Prefs", 0).contains("hitListTipped")) {
		        	openTipSheet();
	        		
	        		ShellUtils.getSharedPreferences(activity, "FM_Prefs", 0).edit().putBoolean("hitListTipped", true).commit();
	        	}
	        	
	        }
		}
	}
	
	/**
	 * Loads this place's booths linked to bookmarked exhibitors, moves the visited ones aside,
	 * puts a start row at index 0 and appends the rest greedily by distance. Results are assigned
	 * to the fields only at the end.
	 */
	public void orderBooths() {
		
		// Finds all booths this user wants to visit with the following query
		String query = "INNER JOIN places ON places.rowid = booths.placeId INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid INNER JOIN exhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE places.serverId = ? AND exhibitors.serverId IN (" + bookmarkedExhibitorServerIds() + ")";
		// The id list is inlined into the SQL text; only placeServerId is bound as a parameter.
		ArrayList<Booth> boothsInPlace = new ArrayList<Booth>(Arrays.asList(Booth.getBoothsMatching(activity, query, new String[] {placeServerId})));
		List<Booth> orderedBooths = new ArrayList<Booth>();
		List<Booth> visitedBooths = new ArrayList<Booth>();

		// check for visited booths and move them from list of bookmarked booths to booths already visited
		for (int i = 0; i < boothsInPlace.size(); i++) {
			Booth booth = boothsInPlace.get(i);
			Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT exhibitors.serverId FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE boothExhibitors.boothId = ?", new String[] {Long.toString(booth.rowid)});
			c.moveToFirst();
			// A visit counts unless its isDeleted is 1, and only the booth's first exhibitor is
			// checked.
			if (UserDatabase.queryHasResults(activity, "SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = ? AND isDeleted <> 1", new String[] {c.getString(0)})) {
				visitedBooths.add(boothsInPlace.get(i));
				boothsInPlace.remove(i);
				// Stepping back makes the element that shifted into slot i be checked on the next
				// pass.
				i--;
			}
			c.close();
		}
		
		// A saved point with a booth id reuses that booth's position. Clearing its serverId makes
		// getView render it as a start row and not as an exhibitor.
		if (startRoutePoint != null) {
			Booth b;
			if (startRoutePoint.boothRowId != null) {
				b = Booth.getBoothMatching(activity, " WHERE rowid = ?", new String[] {String.valueOf(startRoutePoint.boothRowId)});
				b.number = SyncEngine.localizeString(activity, "hitListStartPointSelected", "Start Point Selected");
				b.serverId = null;
			} else {
				// A point without a booth becomes a coordinate-only entry placed at the saved
				// coordinates.
				b = new Booth();
				b.boundsX = startRoutePoint.coordinateX;
				b.boundsY = startRoutePoint.coordinateY;
				b.number = SyncEngine.localizeString(activity, "hitListStartPointSelected", "Start Point Selected");
				b.placeServerId = place.serverId;
			}
			orderedBooths.add(b);
		} else {

				// find all places connected to where the user is currently located
				HashMap<String, String> exits = findPlaceExits();
				
				if (exits != null && exits.size() > 0) {
					// If user has not specified a location, set orderedBooths.get(0) as default Event Exit/Entrance
					String exitRoutePointId = exitsArray.get(0);
					RoutePoint exitPoint = RoutePoint.getRoutePointMatching(activity, "WHERE serverId = ?", new String[] {exitRoutePointId});

					Booth b = new Booth();
					b.boundsX = exitPoint.coordinateX;
					b.boundsY = exitPoint.coordinateY;
					b.number = SyncEngine.localizeString(activity, "hitListDefaultEntrance", "Default Entrance");
					b.placeServerId = place.serverId;
					orderedBooths.add(b);
				}
				else {
					// No exits known, so orderedBooths.get(0) asks the user to pick a start point
					Booth b = new Booth();
					// With no exits, the start row sits at (-1,-1), and the first booth is chosen
					// by distance from there.
					b.boundsX = -1;
					b.boundsY = -1;
					b.number = SyncEngine.localizeString(activity, "hitListPleaseSelectEntrance", "Please Select Start Point");
					orderedBooths.add(b);
				}
		}
		
		// Orders booths by repeatedly picking the nearest remaining booth
		while (boothsInPlace.size() > 0) {
			float lowestDistanceSq = Float.MAX_VALUE;
			int lowestDistanceIndex = -1;
			
			Booth currentBooth = orderedBooths.get(orderedBooths.size() - 1);
			for (int i = 0; i < boothsInPlace.size(); i++) {
				Booth testBooth = boothsInPlace.get(i);
				
				// Squared distance gives the same ordering as true distance without a square root.
				// The strict comparison below keeps the earliest index on ties.
				float distanceSq = (testBooth.boundsX - currentBooth.boundsX) * (testBooth.boundsX - currentBooth.boundsX) +
						(testBooth.boundsY - currentBooth.boundsY) * (testBooth.boundsY - currentBooth.boundsY);

				if (distanceSq < lowestDistanceSq) {
					lowestDistanceSq = distanceSq;
					lowestDistanceIndex = i;
				}
			}
			orderedBooths.add(boothsInPlace.get(lowestDistanceIndex));
			boothsInPlace.remove(lowestDistanceIndex);
			
		}
		// Assigned last so an adapter already built keeps its own lists until a new one replaces
		// it.
		this.orderedBooths = orderedBooths;
		this.visitedBooths = visitedBooths;
	}
	
    /**
     * Both coordinates default to 0 when absent, and the point is adopted only when both are
     * positive. Otherwise the field keeps whatever value it already had.
     */
    void getStartRoutePoint() {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", 0);
        RoutePoint startRoutePoint = new RoutePoint();
        startRoutePoint.coordinateX = prefs.getFloat("startRoutePointX"+placeServerId, 0.0f);
        startRoutePoint.coordinateY = prefs.getFloat("startRoutePointY"+placeServerId, 0.0f);
        if (prefs.contains("startRouteBooth"+placeServerId)) {
            // The booth id is set only when its key exists, so a point saved without a booth
            // leaves boothRowId unset.
            startRoutePoint.boothRowId = prefs.getLong("startRouteBooth"+placeServerId, 0);
        }

        if (startRoutePoint.coordinateX > 0 && startRoutePoint.coordinateY > 0) {
            this.startRoutePoint = startRoutePoint;
        }
    }
	
	
	/**
	 * Builds the text of an SQL IN list from the bookmark table, counting rows whose isDeleted is
	 * 0 or NULL.
	 */
	public String bookmarkedExhibitorServerIds() {
		Set<String> bookmarkedExhibitorServerIds = new HashSet<String>();
		Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted = 0 OR isDeleted IS NULL", null);
		while (c.moveToNext()) {
			String serverId = c.getString(0);
			// Quotes are escaped because the ids are inlined into an SQL IN clause
			bookmarkedExhibitorServerIds.add("'"+(serverId == null ? null : serverId.replace("'", "''"))+"'");
		}
		c.close();
		
		// HashSet.toString gives "['a', 'b']", and stripping the brackets leaves "'a', 'b'"; the
		// order follows the set.
		return bookmarkedExhibitorServerIds.toString().replaceAll("\\[", "").replaceAll("]", "");	
	}
	
	
	/**
	 * Matches route connections with exactly one end in this place. Each key is the route point on
	 * this place's side, and its value is the place at the other end; exitsArray gets the same
	 * points in query order.
	 */
	public HashMap<String, String> findPlaceExits() {
		HashMap<String, String> placeExitRoutePointServerIds = new HashMap<String, String>();
		
		String query = "WHERE ((startPlaceId = ?) AND (endPlaceId != ?))";
		query += " OR ((endPlaceId = ?) AND (startPlaceId != ?))";

		RouteConnection[] connectionExits = RouteConnection.getRouteConnectionsMatching(activity, query, 
				new String[]{ placeServerId, placeServerId, placeServerId, placeServerId });

		for (RouteConnection c : connectionExits) {
			if (c.startPlaceServerId.equals(placeServerId)) {
				exitsArray.add(c.startPointServerId);
				placeExitRoutePointServerIds.put(c.startPointServerId, c.endPlaceServerId);
			} else {
				exitsArray.add(c.endPointServerId);
				placeExitRoutePointServerIds.put(c.endPointServerId, c.startPlaceServerId);
			}
		}
		
		return placeExitRoutePointServerIds;
	}

	
	/**
	 * Counts ordered entries whose first exhibitor is now visited plus every booth in
	 * visitedBooths, over all booths excluding the start row. With a start row plus 4 ordered
	 * booths, 1 of them checked, and 2 visited booths, the result is (1+2)/(4+2) = 50%.
	 */
	void updateProgressBar() {
		int visitedBoothCount = 0;
		for (Booth b : orderedBooths) {
			// Entries with rowid 0 are skipped without a query.
			if (b.rowid != 0) {
				Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT exhibitors.serverId FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE boothExhibitors.boothId = ?", new String[] {Long.toString(b.rowid)});
				if (c.moveToFirst() && UserDatabase.isExhibitorVisited(activity, c.getString(0))) {
					visitedBoothCount++;
				}
				c.close();
			}
		}
		
		visitedBoothCount += visitedBooths.size();
		
		//Not counting the start point in the denominator
		int totalBooths = orderedBooths.size() - 1;
		totalBooths += visitedBooths.size();

		// With only the start row and no visited booths this is 0/0. The float NaN casts to 0, so
		// the bar shows 0%.
		int percentage = (int) (((float)visitedBoothCount / (float)totalBooths) * 100);
		progressBar.setProgress(percentage);
		visitedTextView.setText(percentage + "% "+SyncEngine.localizeString(activity, "hitListVisited", "Visited"));
	}
	
    /**
     * Writes the point under keys for this place. The booth key is removed when there is no booth
     * so that getStartRoutePoint cannot pair new coordinates with an older booth id.
     */
    void saveStartRoutePoint() {
    	SharedPreferences.Editor editor = ShellUtils.getSharedPreferences(activity, "Prefs", 0).edit();
        editor.putFloat("startRoutePointX"+placeServerId, startRoutePoint.coordinateX);
        editor.putFloat("startRoutePointY"+placeServerId, startRoutePoint.coordinateY);
        if (startRoutePoint.boothRowId != null) {
            editor.putLong("startRouteBooth"+placeServerId, startRoutePoint.boothRowId);
        } else {
            editor.remove("startRouteBooth"+placeServerId);
        }
        // commit writes synchronously, so the reload that follows reads the new values.
        editor.commit();
    }
	
    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        // One 16×16 layout instance is shared by both icons.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(16, 16);

        ImageView help = new ImageView(activity);
        help.setClickable(true);
        help.setImageResource(R.drawable.android_help_circled);
        help.setLayoutParams(layoutParams);
        help.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // forceTrigger shows the help even if it has been shown before; without a trigger
                // the tip sheet opens.
                if (helpManager.triggerExists(CONTEXTUAL_HELP_TRIGGER)) {
                    helpManager.forceTrigger(CONTEXTUAL_HELP_TRIGGER);
                } else {
                	openTipSheet();
                }
            }});
        menuItems.add(help);


        ImageView sync = new ImageView(activity);
    	sync.setClickable(true);
    	sync.setImageResource(R.drawable.android_quicklist_refresh);
    	sync.setLayoutParams(layoutParams);
    	sync.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// Reloading reorders from the saved start point and moves newly visited booths
    			// into the visited section.
    			init(false);
    		}
    	});
    	menuItems.add(sync);
    }
    
    private void openTipSheet() {
    	HTMLViewFragment htmlViewFragment = new HTMLViewFragment();
    	Bundle args = new Bundle();
    	// The localized text falls back to the built-in HTML when no translation is found.
    	args.putString("html", SyncEngine.localizeString(activity, "hitListMainHelp", "<p>Tap <b>Default Entrance</b> to select a new starting point on the map.\n\n<p>Tap <b>Route</b> to view the path from the previous location to this exhibitor.\n\n<p>To mark an exhibitor as Visited, tap the checkbox next to their name.\n\n<p>Tap Refresh to remove visited exhibitors and reload the list.\n\n<p>You can view the Exhibitor detail page at any time by tapping on their name."));
    	args.putString("title", SyncEngine.localizeString(activity, "Hit List", "Hit List Help"));
    	args.putBoolean("showCloseButton", true);
    	htmlViewFragment.setArguments(args);
    	addFragment(htmlViewFragment);
    }
    

     
	/**
	 * Positions below orderedBooths.size() come from orderedBooths, and the rest from
	 * visitedBooths.
	 */
	private class HitListToVisitAdapter extends BaseAdapter {

		/**
		 * Set while row 0 is rendered; the click on position 0 passes it to the map.
		 */
		boolean defaultEntrance = false;
		// The lists current when the adapter is built; a later reload assigns new lists to the
		// fragment and leaves these untouched.
		final List<Booth> orderedBooths = HitListToVisitFragment.this.orderedBooths;
		final List<Booth> visitedBooths = HitListToVisitFragment.this.visitedBooths;
        @Override
		public int getCount()
		{
			return orderedBooths.size() + visitedBooths.size();
		}
		
		public Object getItem(int i)
		{
			// Same as i >= orderedBooths.size().
			if (i > orderedBooths.size()-1)
				return visitedBooths.get(i-orderedBooths.size());
			else
				return orderedBooths.get(i);
		}
		
		public long getItemId(int i) {
			if (i > orderedBooths.size()-1)
				return visitedBooths.get(i-orderedBooths.size()).rowid;
			else
				return orderedBooths.get(i).rowid;
		}
		
		public View getView(final int i, View view, ViewGroup viewGroup) {
			final int pos = i;
			LayoutInflater inflater = LayoutInflater.from(activity);
			// A new row is inflated on every call, and the recycled view is not reused.
			view = inflater.inflate(R.layout.hit_list_list_row, null);

			TextView caption = (TextView) view.findViewById(R.id.caption);
			TextView secondaryCaption = (TextView) view.findViewById(R.id.secondCaption);
			final ImageView iv = (ImageView) view.findViewById(R.id.bookmark);
			final ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
			Button routeButton = (Button) view.findViewById(R.id.route);
			routeButton.setVisibility(View.VISIBLE);
	    	Cursor c = null;

	    	
	    	if (i > orderedBooths.size()-1) {
	    		final Booth b = visitedBooths.get(i-orderedBooths.size());
		    	c = FMDatabase.getDatabase(activity).rawQuery("SELECT exhibitors.name FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE boothExhibitors.boothId = ?", new String[] {Long.toString(b.rowid)});
		    	c.moveToFirst();
		    	String boothName = c.getString(0);
		    	
				arrow.setVisibility(View.GONE);

	    		routeButton.setVisibility(View.GONE);

	    		caption.setText(boothName);
	    		caption.setTypeface(null, Typeface.BOLD);
        		secondaryCaption.setText(b.number);
        		secondaryCaption.setTypeface(null, Typeface.BOLD);
				iv.setVisibility(View.VISIBLE);
				iv.setImageDrawable(getResources().getDrawable(R.drawable.checked));
				// If the exhibitor is still visited, unchecking needs a confirmation and then a
				// reload to reorder the route. Otherwise the tap marks it visited again and shows
				// the checked icon.
				iv.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View view) {
						Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT exhibitors.serverId FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE boothExhibitors.boothId = ?", new String[] {Long.toString(b.rowid)});
						c.moveToFirst();
						
					
						
						// User is unchecking the booth as visited
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								activity);
						alertDialog.setTitle(SyncEngine.localizeString(activity, "Warning"));
						alertDialog.setMessage(SyncEngine.localizeString(activity, "hitListConfirmRefreshMessage", "To revisit a booth, you must refresh the current list in order to find a new shortest route."));
						final String exhibitorServerId = c.getString(0);
						alertDialog.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// The reload after toggling moves the booth back into the ordered
								// route.
								UserDatabase.toggleExhibitorVisited(activity, exhibitorServerId);
								init(false);
							}
						});
						
						alertDialog.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), null);
						
						if (UserDatabase.isExhibitorVisited(activity, exhibitorServerId)) {
							alertDialog.show();
						}
						
						else {
							UserDatabase.toggleExhibitorVisited(activity, exhibitorServerId);
							iv.setImageDrawable(getResources().getDrawable(R.drawable.checked));
						}
						
						
						c.close();
					}
					
				});
	    	}
	    	else {

				caption.setTextColor(Color.BLACK);
				secondaryCaption.setTextColor(Color.BLACK);

				final Booth b = orderedBooths.get(i);
				// If exhibitor is not specified/does not exist, then it is the start point/entrance
				if (b.serverId == null) {
					// The flag is true only when the label equals the localized default entrance
					// text.
					defaultEntrance = b.number.equals(SyncEngine.localizeString(activity, "hitListDefaultEntrance", "Default Entrance"));
	
					arrow.setVisibility(View.VISIBLE);

		    		caption.setText(b.number);
		    		caption.setTypeface(null, Typeface.NORMAL);
					iv.setVisibility(View.GONE);
	        		secondaryCaption.setText(SyncEngine.localizeString(activity, "hitListSelectStartDetail", "Tap to select a booth or exit to start at."));
	        		secondaryCaption.setTypeface(null, Typeface.NORMAL);
	
		    		routeButton.setVisibility(View.GONE);
	        		
				}
				else {
		    		c = FMDatabase.getDatabase(activity).rawQuery("SELECT exhibitors.name, exhibitors.serverId FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE boothExhibitors.boothId = ?", new String[] {Long.toString(b.rowid)});
					
			    	c.moveToFirst();
			    	String boothName = c.getString(0);
			    	
					arrow.setVisibility(View.GONE);
		    		// The start row holds position 0, so the first booth is numbered "1.".
		    		caption.setText(i+". "+boothName);
		    		caption.setTypeface(null, Typeface.BOLD);
	        		secondaryCaption.setText(b.number);
	        		secondaryCaption.setTypeface(null, Typeface.BOLD);
			    	iv.setImageDrawable(getResources().getDrawable(UserDatabase.isExhibitorVisited(activity, c.getString(1)) ? R.drawable.checked : R.drawable.unchecked));
					iv.setVisibility(View.VISIBLE);
					iv.setOnClickListener(new View.OnClickListener(){
						
						@Override
						public void onClick(View view) {
							ImageView imageView = ((ImageView)view);
							
							Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT exhibitors.serverId FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE boothExhibitors.boothId = ?", new String[] {Long.toString(b.rowid)});
							c.moveToFirst();
							// Toggles first, then reads the new state. When the booth becomes
							// visited, its position becomes the saved start point, so the next
							// reload routes from it; the list itself is not reordered here.
							UserDatabase.toggleExhibitorVisited(activity, c.getString(0));
							if (UserDatabase.isExhibitorVisited(activity, c.getString(0))) {
								imageView.setImageDrawable(getResources().getDrawable(R.drawable.checked));
    	        				RoutePoint routePoint = new RoutePoint();
    	        				if (b.isRectangular) {
    	        					// Rectangular booths use their centre: boundsX 10 with width 4
    	        					// gives 12.
    	        					routePoint.coordinateX = b.boundsX + b.boundsWidth/2.0f;
    	        					routePoint.coordinateY = b.boundsY + b.boundsHeight/2.0f;
    	        				} else {
    	        					routePoint.coordinateX = b.boundsX;
    	        					routePoint.coordinateY = b.boundsY;
    	        				}
    	        				startRoutePoint = routePoint;
    	        				saveStartRoutePoint();
							}
							else {
								imageView.setImageDrawable(getResources().getDrawable(R.drawable.unchecked));
							}
							imageView.invalidate();
								
							updateProgressBar();
							
							c.close();
						}
						
					});
					routeButton.setVisibility(View.VISIBLE);
					routeButton.setText(SyncEngine.localizeString(activity, "Route"));
					routeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Route from the previous entry in the list to this one
							Booth startBooth = orderedBooths.get(pos - 1);
							Booth endBooth = orderedBooths.get(pos);
							
							HashMap<String, Booth> booths = new HashMap<String, Booth>();
							booths.put("startBooth", startBooth);
							booths.put("endBooth", endBooth);
							
							Fragment map = new AcceleratedMapWrapperFragment();
							Bundle args = new Bundle();
							args.putLong("id", place.id);
							args.putSerializable("booths", booths);
							args.putBoolean("skipPopup", true);
							args.putBoolean("showStartAndEnd", true);
							map.setArguments(args);
							addFragment(map);
						}
					});
				}
			}
	    	ListUtils.enforceTextSizeLimits(activity, caption);
	    	ListUtils.enforceTextSizeLimits(activity, secondaryCaption);
			// rowMetrics was loaded in doInBackground before this adapter was created.
			view.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));
	    	// Closes the name cursor opened by whichever branch ran; start rows open none.
	    	if (c != null && ! c.isClosed())
	    		c.close();
			return view;
		}		

	}
	
}
