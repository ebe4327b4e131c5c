/*
 * Pane-based counterpart of the places screen. On a fresh start it loads a places list fragment
 * into the first pane. Static helpers build either intents for GraphicMap and TileMap, or
 * AcceleratedMapWrapperFragment instances whose arguments carry the local row id plus an optional
 * booth or route end point. Both "static" and other place types produce the same fragment class
 * and differ only in which arguments are set. Several fragment helpers catch exceptions and print
 * them, some also reporting them to Rollbar, instead of propagating them.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.HashMap;

public class PlacesActivity extends FMPanesActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fragments are added only on a fresh start, not when savedInstanceState is present.
		if (savedInstanceState == null) {
			new LoadPlacesFragments().execute();
		}
	}

    /**
     * Same single-place shortcut as Places.handlePlacesAction, but the multi-place fallback opens
     * PlacesActivity.
     */
    public static Intent handlePlacesAction(Context ctx, HashMap<String, String> parameters) {
    	Intent i = null;

    	Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, serverId, type FROM places", null);
    	if (c.getCount() == 1) {
    		c.moveToFirst();
    		if (c.getString(1) == null || c.getString(1).length() <= 0 || ctx == null) {
    			c.close();
    			return i;
    		}
			UserDatabase.logAction(ctx, "Places");			
			i = PlacesActivity.handleMapAction(ctx, c.getString(1), null);
    	}
    	else {
    		i = new Intent(ctx, PlacesActivity.class);
    	}
    	c.close();
		return i;
	}

    /**
     * Defaults to the list fragment. When exactly one place exists, it returns a map fragment with
     * that row's id instead. If anything throws, it returns whatever fragment was built so far.
     */
    public static Fragment handlePlacesFragmentAction(Context ctx, HashMap<String, String> parameters) {
    	Fragment fragment = new PlacesListFragment();

    	try {
	    	Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId, type FROM places", null);
	    	if (c.getCount() == 1) {
	    		c.moveToFirst();
	
	    		if ("static".equals(c.getString(1))) {
	    			fragment = new AcceleratedMapWrapperFragment();
	    		}
	    		else {
	    			fragment = new AcceleratedMapWrapperFragment();
	    		}
	    		Bundle args = new Bundle();
	    		args.putLong("id", c.getLong(0));
		    	fragment.setArguments(args);
	    	}
	    	c.close();
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
		return fragment;
	}
	
	/**
	 * If the lookup throws, for example because no place has this serverId, the exception is
	 * reported and null is returned, since the fragment is not yet created at that point.
	 */
	public static Fragment handleMapFragmentAction(Context ctx, String placeId, String boothId, boolean showYouAreHere) {

		Fragment fragment = null;
		Cursor c = null;
	    try {

			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT type, rowid FROM Places WHERE serverId=?", new String[] { placeId });
		    c.moveToFirst();
	
	    	Bundle args = new Bundle();
			if ("static".equals(c.getString(0))) {
				fragment = new AcceleratedMapWrapperFragment();
			}
			else {
				fragment = new AcceleratedMapWrapperFragment();
				if (boothId != null) {
					args.putString("initialBoothServerId", boothId);
					if (showYouAreHere) {
						args.putBoolean("showYouAreHere", true);
					}
				}
			}
	    	args.putLong("id", c.getLong(1));
		    fragment.setArguments(args);
		    
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    	Rollbar.reportException(e);    	
	    }
	    finally {
	    	if (c != null) {
	    		c.close();
	    	}
	    }
		return fragment;
	}
	/**
	 * A "booth" parameter takes priority over a route end point, which needs both X and Y. A
	 * non-numeric coordinate makes Float.valueOf throw after the fragment exists, so the fragment
	 * is returned without arguments.
	 */
	public static Fragment handleMapFragmentActionWithParameters(Context ctx, String placeId, HashMap<String, String> parameters, boolean showYouAreHere) {

		Fragment fragment = null;
		Cursor c = null;
	    try {

			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT type, rowid FROM Places WHERE serverId=?", new String[] { placeId });
		    c.moveToFirst();
	
	    	Bundle args = new Bundle();
			if ("static".equals(c.getString(0))) {
				fragment = new AcceleratedMapWrapperFragment();
			}
			else {
				fragment = new AcceleratedMapWrapperFragment();
			    if (parameters.containsKey("booth")) {
					args.putString("initialBoothServerId", parameters.get("booth"));
					if (showYouAreHere) {
						args.putBoolean("showYouAreHere", true);
					}
			    }
			    else if (parameters.containsKey("endRoutePointX") && parameters.containsKey("endRoutePointY")) {
			    	args.putFloat("endRoutePointX", Float.valueOf(parameters.get("endRoutePointX")));
			    	args.putFloat("endRoutePointY", Float.valueOf(parameters.get("endRoutePointY")));
			    }
			}
	    	args.putLong("id", c.getLong(1));
		    fragment.setArguments(args);
		    
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    	Rollbar.reportException(e);    	
	    }
	    finally {
	    	if (c != null) {
	    		c.close();
	    	}
	    }
		return fragment;
	}
	
	/**
	 * Uses the given rowId directly as the id argument; only the type is read from the row.
	 */
	public static Fragment handleMapFragmentAction(Context ctx, long rowId) {

		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT type FROM Places WHERE rowId=?", new String[] { Long.toString(rowId) });
	    c.moveToFirst();

	    Fragment fragment;
    	Bundle args = new Bundle();
		if ("static".equals(c.getString(0))) {
			fragment = new AcceleratedMapWrapperFragment();
		}
		else {
			fragment = new AcceleratedMapWrapperFragment();
		}
    	args.putLong("id", rowId);
	    fragment.setArguments(args);
    	c.close();
	    return fragment;
	}
    
    /**
     * The map's serverId comes from the "map" parameter. Here showYouAreHere is true exactly when
     * the current fragment is an exhibitor or event detail, whereas the intent-based
     * handleMapAction sets it when the context is not such a screen.
     */
    public static Fragment handleMapFragmentAction(Context ctx, HashMap<String, String> parameters, Fragment mCurrentFragment) {		
		
	    return handleMapFragmentActionWithParameters(ctx, parameters.get("map"), parameters, (mCurrentFragment instanceof ExhibitorDetailFragment || mCurrentFragment instanceof EventDetailFragment));
	}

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
		i.putExtra("id", rowId);
		c.close();
	    return i;
	}
    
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
	
	/**
	 * A supplied args bundle is reused and filled in, so the caller's bundle is changed. The
	 * fragment is added next to prev only when the activity implements FragmentLauncher; otherwise
	 * it is built but never shown.
	 */
	public static void handleMapAction(PanesActivity activity, String placeId, String boothId, Fragment prev, Bundle args) {

		Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT type, rowid FROM Places WHERE serverId=?", new String[] { placeId });
	    c.moveToFirst();

	    Fragment f;
	    if (args == null) {
	    	args = new Bundle();
	    }
		if ("static".equals(c.getString(0))) {
			f = new AcceleratedMapWrapperFragment();
		}
		else {
			f = new AcceleratedMapWrapperFragment();
			if (boothId != null) {
				args.putString("initialBoothServerId", boothId);
			}
		}
    	args.putLong("id", c.getLong(1));
		c.close();
	    f.setArguments(args);
	    
	    if (activity != null && activity instanceof FragmentLauncher) {
		    activity.addFragment(prev, f);
	    }
	}    
	
	/**
	 * Collects fragments in doInBackground and adds them in onPostExecute, which runs on the UI
	 * thread where pane changes are made.
	 */
	private class LoadPlacesFragments extends AsyncTask<Void, Void, Void> {
		
		ArrayList<Fragment> fragmentsList;
		
		@Override
		protected Void doInBackground(Void... params) {
	        fragmentsList = new ArrayList<Fragment>();

			Fragment frag = new PlacesListFragment();
			fragmentsList.add(frag);
			
			return null;
		}
		
		@Override
	    public void onPostExecute(final Void result) {
			// The first collected fragment always goes into the first pane.
			Fragment frag1 = fragmentsList.get(0);
			PlacesActivity.this.addFirstPanesFragment(frag1);
		
			Activity ctx = PlacesActivity.this;
			if (fragmentsList.size() > 1) {
				Fragment frag2 = fragmentsList.get(1);
				if (frag2 != null && ctx != null && ctx instanceof FragmentLauncher) {
					((PanesActivity)ctx).addFragment(frag1, frag2);
				}
			}
		}		
		
	}	
}
