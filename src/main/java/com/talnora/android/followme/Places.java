/*
 * Shows every row of the places table as a sorted list and opens each chosen place as either a
 * static graphic map or a tiled map, depending on the row's type column. Static helpers build the
 * same map intents for other screens, and with exactly one place they skip the list and open its
 * map directly. onResume rebuilds the adapter from a fresh query and closes the old cursor,
 * restarting location updates when GPS or server-provided location applies; onPause restarts them
 * with the opposite flag. The static language value is read from preferences in onCreate and
 * onResume and used by the adapter to translate place names.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.gagohs2015.R;

import java.util.HashMap;

public class Places extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {
	
	private static final String CAPTION_CONTEXT = "Maps";
		
	/**
	 * Static, so it is shared by all instances and by the nested adapter, which reads it in
	 * getView; it is refreshed on every onCreate and onResume.
	 */
	private static String language;
    
    /**
     * With exactly one place, returns that place's map intent, looked up by its serverId, and logs
     * the action. It returns null if that serverId is null or empty. With zero or several places,
     * it returns an intent for this list screen.
     */
    public static Intent handlePlacesAction(Context ctx, HashMap<String, String> parameters) {
    	Intent i = null;

    	Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, serverId, type FROM places", null);
    	if (c.getCount() == 1) {
    		c.moveToFirst();
    		// Column 1 is serverId from the SELECT above.
    		if (c.getString(1) == null || c.getString(1).length() <= 0 || ctx == null) {
    			c.close();
    			return i;
    		}
			UserDatabase.logAction(ctx, "Places");			
			i = Places.handleMapAction(ctx, c.getString(1), null);
    	}
    	else {
    		i = new Intent(ctx, Places.class);
    	}
    	c.close();
		return i;
	}
    
    /**
     * Type "static" maps to GraphicMap, and any other type, including null, maps to TileMap,
     * because "static".equals tolerates null. For example, a row with type "dynamic" and rowId 7
     * yields a TileMap intent with id 7.
     */
    public static Intent handlePlacesAction(Context ctx, long rowId) {

		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT type FROM Places WHERE rowId=?", new String[] { Long.toString(rowId) });
	    c.moveToFirst();

		Intent i;
		if ("static".equals(c.getString(0))) {
			i = new Intent(ctx, GraphicMap.class);
		}
		else {
			i = new Intent(ctx, TileMap.class);
		}
		c.close();
		i.putExtra("id", rowId);
	    return i;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTimedAction("Places");
        
        language = ShellUtils.getSharedPreferences(this, "Prefs", 0).getString("language", null);
        SQLiteDatabase db = FMDatabase.getDatabase(this);
		// Falls back to name when sortText is null and sorts uppercased, so "annex" sorts before
		// "Booth Hall". Column 0 is the rowid and column 1 is the name, which getView reads by
		// index.
		Cursor exhibitors = db.query("places", new String[] { "rowid as _id", "name" }, null, null, null, null, "UPPER(coalesce(sortText, name))");
				
        setContentView(R.layout.places_list);
        setListAdapter(new PlacesListAdapter(this, R.layout.generic_list_row, exhibitors,  2, new String[] {"name"}, new int[] {R.id.list_complex_title}));
        
        defaultBar.setTitle(SyncEngine.localizeString(this, "Maps", CAPTION_CONTEXT, "Maps"));
        
        getListView().setOnItemClickListener(this);
        
    }
    
    /**
     * id is the _id column, the place's rowid, so it can be passed straight into the type lookup.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT type FROM Places WHERE rowid=?", new String[] { Long.toString(id) });
	    c.moveToFirst();

		Intent i;
		if ("static".equals(c.getString(0))) {
			i = new Intent(this, GraphicMap.class);
		}
		else {
			i = new Intent(this, TileMap.class);
		}
		c.close();
		i.putExtra("id", id);
		this.startActivity(i);
		
		parent.clearFocus();
    }
	
	/**
	 * Finds the place by server id and stores its local rowid (column 1) as the id extra. A booth
	 * is passed only for tiled maps. "You are here" is requested unless the calling context is an
	 * EventDetail or ExhibitorDetail screen.
	 */
	public static Intent handleMapAction(Context ctx, String placeId, String boothId) {

		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT type, rowid FROM Places WHERE serverId=?", new String[] { placeId });
	    c.moveToFirst();

		Intent i;
		if ("static".equals(c.getString(0))) {
			i = new Intent(ctx, GraphicMap.class);
		}
		else {
			i = new Intent(ctx, TileMap.class);
			if (boothId != null) {
				i.putExtra("initialBoothServerId", boothId);
				if ( !(ctx instanceof EventDetail) && !(ctx instanceof ExhibitorDetail)) {
					i.putExtra("showYouAreHere", true);
				}
			}
		}
		i.putExtra("id", c.getLong(1));
		c.close();
	    return i;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if ((FMDatabase.queryHasResults(this, "SELECT rowid FROM places WHERE locationTechnology = 'gps'", null)) ||
				SyncEngine.isFeatureEnabled(this, "locationServerProvided", false)) {
			// Stopping before starting makes an already running provider restart with false.
			// onPause does the same with true.
			MapsLocationProvider provider = MapsLocationProvider.getInstance(this);
			provider.stopUpdatingLocation();
			provider.startUpdatingLocation(false);
		}
		
		language = ShellUtils.getSharedPreferences(this, "Prefs", 0).getString("language", null);
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		Cursor exhibitors = db.query("places", new String[] { "rowid as _id", "name" }, null, null, null, null, "UPPER(coalesce(sortText, name))");
		
		// Keep the old adapter so its cursor can be closed only after the list is bound to the new
		// one; closing it first would leave the list reading a closed cursor.
		ListAdapter oldAdapter = getListView().getAdapter();
		setListAdapter(new PlacesListAdapter(this, R.layout.generic_list_row, exhibitors,  2, new String[] {"name"}, new int[] {R.id.list_complex_title}));
		if (oldAdapter instanceof CursorAdapter && ((CursorAdapter) oldAdapter).getCursor() != null) {
			((CursorAdapter) oldAdapter).getCursor().close();
		}
		
		getListView().setOnItemClickListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unlike onResume, only GPS places trigger this, not the server-provided location feature.
		if (FMDatabase.queryHasResults(this, "SELECT rowid FROM places WHERE locationTechnology = 'gps'", null)) {
			MapsLocationProvider provider = MapsLocationProvider.getInstance(this);
			provider.stopUpdatingLocation();
			provider.startUpdatingLocation(true);
		}
	}
	
	/**
	 * Counts "dynamic" maps whose contentType is null or "exhibits", and returns 0 if the query
	 * yields no row.
	 */
	public static int getExhibitMapsCount(Context ctx) {
		int count=0;

		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT count(rowid) FROM places WHERE type = ? AND (contentType IS NULL OR contentType = ?)",
				new String[] { "dynamic","exhibits"});
	    if (c.moveToFirst()) {
	    	count = c.getInt(0);
	    }
		c.close();
		return count;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	menu.clear();
    	
    	// The filter item appears only when the feature is on (default true) and more than one
    	// such map exists: 2 maps show it, 1 hides it.
    	if (SyncEngine.isFeatureEnabled(this, "mapFilters", true) && getExhibitMapsCount(this) > 1) {
    		SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Filters", MODE_PRIVATE);
    		MenuItem filter = menu.add("Filter");
    		// A stored FMPrimaryCategory above 0 marks an active filter; the default of 0 means
    		// none is set.
    		if (myPrefs.getInt("FMPrimaryCategory", 0) > 0) {
    			filter.setIcon(Utils.getActionBarDrawable(this, R.drawable.funnel_small_active));
    		}
    		else {
    			filter.setIcon(Utils.getActionBarDrawable(this, R.drawable.funnel_small));    			
    		}
			// 2 is the value of MenuItem.SHOW_AS_ACTION_ALWAYS.
			MenuItemCompat.setShowAsAction(filter, 2);
    	}
    	
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
	}

	
    /**
     * The current location is captured once in the constructor, so the highlight reflects where
     * the user was when onCreate or onResume built the adapter.
     */
    private static class PlacesListAdapter extends AlphaSimpleCursorAdapter {
    	Context ctx;
    	boolean placesHaveGps;
    	MapLocation currentLocation;
    	
		public PlacesListAdapter(Context ctx, int layout, Cursor c,
				int alphaColumn, String[] from, int[] to) {
			super(ctx, layout, c, alphaColumn, from, to);
			this.ctx = ctx;
			// LIMIT 1, because only the existence of a GPS place matters.
			placesHaveGps = FMDatabase.queryHasResults(ctx, "SELECT rowid FROM places WHERE locationTechnology = 'gps' LIMIT 1", null) ||
					MapsLocationProvider.getInstance(ctx).isLocationServerProvided();
			if (placesHaveGps) {
				currentLocation = MapsLocationProvider.getInstance(ctx).getCurrentLocation();
			}
		}
		
        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
        	View view = super.getView(position, convertView, parent);

            // The cursor is read after super.getView, relying on it being positioned at this row.
            Cursor c = this.getCursor();

            TextView txt1 = (TextView)view.findViewById(R.id.list_complex_title);
            // Column 1 (name) is the fallback text and column 0 (rowid) identifies the place for
            // the translation lookup.
            txt1.setText(Utils.getPlaceTranslation(ctx, "name", c.getString(1), language, c.getString(0)));
        	
        	// Highlight the place the user is currently located in
        	if (currentLocation != null) {
        		// Both branches set a color because row views are recycled; otherwise a reused
        		// view could keep the highlight of another row.
        		if (currentLocation.place.id == c.getLong(0)) { 
        			txt1.setTextColor(Color.argb(255,0,0,179));
        		}
        		else {
        			txt1.setTextColor(Color.BLACK);
        		}
        	}
        	else {
        		// With no known location, the row only gets a transparent background and no text
        		// color is set.
        		view.setBackgroundColor(0x00000000);
        	}
        	
        	ListUtils.enforceTextSizeLimits(ctx, txt1);
        	
        	return view;
        }

    }
}
