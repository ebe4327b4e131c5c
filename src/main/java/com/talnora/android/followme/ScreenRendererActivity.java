/*
 * Hosts the main panes screen. On a fresh start it sizes the message-center frame, builds the
 * message center and quick-access bar, adds the dashboard as the first pane, and opens any URI
 * taken from the intent data or from the "beaconurl" or "alerturl" extras. Resume and pause switch
 * the application's beacon scanning between foreground and background, and register this activity
 * with FMApplication or clear it. A local broadcast receiver, registered in onCreate and removed
 * in onDestroy, sets a flag that onResume consumes to return to the dashboard. Activity results go
 * to the profile fragment or open a returned "uri", and decoded scanner bytes go to the capture
 * fragment.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.talnora.android.followme.gagohs2015.R;
import com.talnora.android.followme.scanner.ActivityCaptureFragment;
import com.talnora.android.followme.scanner.ActivityCaptureHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenRendererActivity extends FMPanesActivity implements AndroidFragmentApplication.Callbacks, ScreenRenderer, ScreenRendererFragment.ScreenRendererInterface {
	
	/**
	 * Set true once state has been saved and reset on restore. onDestroy tears down the menu stack
	 * and fragments only while it is false.
	 */
	private boolean onSaveInstanceStateCalled = false;
	/**
	 * Set by the receiver when a return-to-dashboard broadcast arrives. onResume reads and clears
	 * it, so the navigation happens once, when this activity is visible again.
	 */
	private boolean navigateToDashOnResume = false;
	/**
	 * Static, so one instance's call to startBeaconMonitoring makes onPause in every later
	 * instance switch to background scan mode.
	 */
	private static boolean beaconMonitoring =  false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Initial configuration  
        if (savedInstanceState == null) {            
        	Bundle extras;
            String name;
            
            // The "name" extra becomes the only argument of the dashboard fragment and may be
            // null.
            name = getIntent().getStringExtra("name");
                                                
            extras = new Bundle();
            extras.putString("name", name);
            
            // Message center
            FrameLayout menu = (FrameLayout) findViewById(R.id.menu_frame);
            // The menu frame's parent is a DrawerLayout on phones and a SlidingPaneLayout on pane
            // tablets, so the params must be of the matching class. Existing params are reused;
            // otherwise full-size ones are created before the width is set.
            if (!Utils.isPanesTablet(ScreenRendererActivity.this)){
            	DrawerLayout.LayoutParams params;
            	
            	if (menu.getLayoutParams() != null){
            		params = (DrawerLayout.LayoutParams) menu.getLayoutParams();
            	} else {
            		params = new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            	}
            	
        		params.width = MessageCenterFragment.getMessageCenterWidth(ScreenRendererActivity.this);
        		menu.setLayoutParams(params);
            } else {
            	SlidingPaneLayout.LayoutParams params;
            	
            	if (menu.getLayoutParams() != null) {
            		params = (SlidingPaneLayout.LayoutParams) menu.getLayoutParams();
            	} else {
            		params = new SlidingPaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            	}
            	
        		params.width = MessageCenterFragment.getMessageCenterWidth(ScreenRendererActivity.this);
        		menu.setLayoutParams(params);
            }
            
            MessageCenterFragment msgCenter = new MessageCenterFragment();
            msgCenter.fetchMessageCenterData(ScreenRendererActivity.this);
            mDelegate.setMenuFragment(msgCenter);
            
            // Quick bar
            setupQuickAccessBar(this);
            
            final ScreenRendererFragment dashboardFragment = new ScreenRendererFragment();
            dashboardFragment.fragmentTag = "ScreenRendererFragment_dashboard";
            dashboardFragment.setArguments(extras);
                        
            // Only pane tablets add the placeholder. Phones add just the dashboard as the first
            // pane.
            if (Utils.isPanesTablet(ScreenRendererActivity.this)){
            	PlaceHolderFragment placeHolderFragment = new PlaceHolderFragment();
            	placeHolderFragment.fragmentTag = "PlaceHolderFragment";
				addFragment(dashboardFragment, placeHolderFragment);
            }
			
            addFirstPanesFragment(dashboardFragment);

            // The intent's data URI takes precedence over the extras. "beaconurl" is checked
            // before "alerturl", so when both are present only the beacon URL opens. Either one
            // also selects alerts in the message center.
            Uri intentUri = getIntent().getData();
            if(intentUri != null){
                PanesURILauncher.launchUri(this, intentUri, dashboardFragment);
            } else {
                Bundle activityArgs = getIntent().getExtras();
                if (activityArgs != null && activityArgs.containsKey("beaconurl")) {
                    Uri uri = Uri.parse(getIntent().getExtras().getString("beaconurl"));
                    PanesURILauncher.launchUri(this, uri, dashboardFragment);
                    msgCenter.selectAlerts();
                    
                } else if(activityArgs != null && activityArgs.containsKey("alerturl")) {
                    Uri uri = Uri.parse(getIntent().getExtras().getString("alerturl"));
                    PanesURILauncher.launchUri(this, uri, dashboardFragment);
                    msgCenter.selectAlerts();
                }
                
                // Reached only on the extras path, not when a data URI was launched.
                resizeMessageCenter();
                
            }
        }
        
        // Register broadcast listener for requests from other activities/ services to return to the dashboard
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(NAVIGATE_BACK_TO_DASH_ON_RESUME));
	}
	
	private void setupQuickAccessBar(Context context){
		int shViewVersion = SyncEngine.getCurrentShowVersion(context);
		JSONObject show = SyncEngine.getShowRecord(context);
                
        try {
        	// getJSONObject throws when "features" is missing. That skips the whole update, and
        	// the catch only prints the trace.
        	JSONObject features = show.getJSONObject("features");
        	// The bar is rebuilt only when its stored version differs from the show's version or
        	// it holds no items. Example: a bar at version 3 with items and a show at version 4
        	// clears the old items and loads the new "quickBarButtons".
        	if(quickAccessBar.getVersion() != shViewVersion || quickAccessBar.getItemCount() <= 0){
        		
        		// A missing flag counts as enabled. The version is recorded even when the bar is
        		// disabled or the button array is absent or empty.
        		boolean quickaccessOn = features.optBoolean("quickBarEnabled", true);
        		quickAccessBar.setEnabled(quickaccessOn);
        		if(quickAccessBar.enabled()){
        			JSONArray menus = features.optJSONArray("quickBarButtons");
        		    if (menus != null && menus.length() > 0) {
        		    	
        		    	//quickballs were previously loaded into the menu and a new set will be loaded because the version changed
        		    	if(quickAccessBar.getItemCount() > 0){
        		    		quickAccessBar.clearMenu();
        		    	}
        			    quickAccessBar.loadMenuItems(menus);
        		    }
        		} 
    			quickAccessBar.setVersion(shViewVersion);
        	}
        } catch (JSONException jex) {
            jex.printStackTrace();
        }
	}
	
	public void startBeaconMonitoring(){
		// Sets the static flag that makes onPause switch the application to background scanning.
		FMApplication.startMonitoringBeacons(this);
		beaconMonitoring = true;
	}
	
	 @Override
	 public void onDestroy(){
	
		// Skipped once state has been saved. Any IllegalStateException from the teardown is only
		// printed, and destruction continues.
		if (!onSaveInstanceStateCalled) {
		    try {
		    	mDelegate.clearMenuStack();
			    mDelegate.clearFragments();
		    } catch  (IllegalStateException e) {
			    e.printStackTrace();
		    }
		}
		 
		super.onDestroy();
		
		// Unregister broadcast listener
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	 }
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Adds a fixed key and value to the bundle before the superclass writes its own state.
		savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(savedInstanceState);
		onSaveInstanceStateCalled = true;
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		// Clearing the flag on restore lets a later onDestroy tear fragments down again.
		onSaveInstanceStateCalled = false;
	}	
	
	@Override
	protected void onPause() {
		super.onPause();        
        
        // Only after monitoring has started does pausing switch to background scanning and clear
        // the registered activity.
        if(beaconMonitoring){
            FMApplication app = (FMApplication) getApplication();
            app.setBackgroundScanMode(true);
            FMApplication.setActivity(null);
        }
	}

	@Override
	public void onResume() {		    
	    super.onResume();
	    
	    FMApplication app = (FMApplication) getApplication();
	    // Foreground scan mode is set on every resume, whether or not monitoring runs.
	    app.setBackgroundScanMode(false);
	    FMApplication.setActivity(this);
	    
	    // A disabled bar re-reads the show's flag on each resume, while an enabled bar is not
	    // re-checked here. Any exception, including a missing "features" object, leaves the bar
	    // disabled.
	    if(quickAccessBar != null && !(quickAccessBar.enabled())){
	    	try {
	            JSONObject shRecord = SyncEngine.getShowRecord(this);
	            JSONObject shFeatures = shRecord.getJSONObject("features");
	            quickAccessBar.setEnabled(shFeatures.optBoolean("quickBarEnabled", true));
	        } catch (Exception e){
	        	e.printStackTrace();
	        }
	    }
	    
	    // Checked on every resume, so startBeaconMonitoring is called each time the check passes.
	    if(IBeaconManger.shouldStartBeaconMonitoring(this)){
	    	startBeaconMonitoring();
	    }
	    
	    // Returning from other activity/ service
	    if(navigateToDashOnResume){
			// With no active fragment the dashboard launch is skipped, but the flag is still
			// cleared.
			final Fragment frag = getActiveFragment();
	
			if (frag != null){
				PanesURILauncher.launchDashboard(ScreenRendererActivity.this, frag);
			}
			
			navigateToDashOnResume = false;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		  super.onConfigurationChanged(newConfig);
		  
		  // Freshen up menu on orientation change
		  resizeMessageCenter();
	}
	
	/**
	 * Left empty, so an exit request through ScreenRenderer does nothing in this activity.
	 */
	@Override
	public void exit() {
	}
		
	@Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Results for these four request codes go to the "MyProfileFragment" only while it is
		// attached. The dashboard-refresh preference in "Prefs" is then set to false either way.
		if (requestCode == RequestCodes.LINKEDIN_PROFILE_IMPORT || 
			requestCode == RequestCodes.PICK_CONTACT || 
			requestCode == RequestCodes.PICTURE || 
			requestCode == RequestCodes.FACEBOOK_PROFILE_IMPORT) {
			MyProfileFragment myProfileFragment = (MyProfileFragment) getSupportFragmentManager().findFragmentByTag("MyProfileFragment");
			if (myProfileFragment != null && myProfileFragment.isAdded()) {
				myProfileFragment.onActivityResult(requestCode, resultCode, data);
			}
                        
                        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
	                SharedPreferences.Editor editor = prefs.edit();
	                editor.putBoolean(DASHBOARD_REFRESH, false);
	                editor.commit();
                        
		} else if(data != null && data.hasExtra("uri")) {
            final String uri = data.getStringExtra("uri");
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    PanesURILauncher.launchUri(ScreenRendererActivity.this, Uri.parse(uri), getActiveFragment());
                }
            });
            
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	public void resizeMessageCenter(){
		FrameLayout menu = (FrameLayout) findViewById(R.id.menu_frame);
		ViewGroup.LayoutParams params;
		// Uses the same phone-versus-tablet split as onCreate. The width is recomputed from
		// getMessageCenterWidth, so calling this after rotation applies the width for the new
		// orientation.
		if (!Utils.isPanesTablet(ScreenRendererActivity.this)){
        	if (menu.getLayoutParams() != null){
        		params = (DrawerLayout.LayoutParams) menu.getLayoutParams();
        	} else {
        		params = new SlidingPaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        	}
        } else {
    		if (menu.getLayoutParams() != null) {
        		params = (SlidingPaneLayout.LayoutParams) menu.getLayoutParams();
        	} else {
        		params = new SlidingPaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        	}
        }
        
		params.width = MessageCenterFragment.getMessageCenterWidth(ScreenRendererActivity.this);
		menu.setLayoutParams(params);
	}
	
	// Broadcast receiver functionality
	  public static final String DASHBOARD_REFRESH = "dashboardRefresh";
      public static final String DASHBOARD_UPDATE_NOTIFICATIONS = "dashboardUpdateNotifications";
	  public static final String NAVIGATE_BACK_TO_DASH_ON_RESUME = "navigateBackToDashboardOnResume";
	  
	  /**
	   * The static senders post local broadcasts with these actions. This activity's receiver acts
	   * only on NAVIGATE_BACK_TO_DASH_ON_RESUME.
	   */
	  public static void reloadDashboard(Context context){
		  Intent intent = new Intent(DASHBOARD_REFRESH);
		  LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	  }
	  
      public static void updateNotifications(Context context){
              Intent intent = new Intent(DASHBOARD_UPDATE_NOTIFICATIONS);
              LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      }

	  public static void navigateBackToDashboard(Context context){
		  Intent intent = new Intent(NAVIGATE_BACK_TO_DASH_ON_RESUME);
	      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	  }
	  
	  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	      @Override
	      public void onReceive(Context context, Intent intent) {
	    	  
	    	// Only records the request; onResume performs the navigation. A broadcast sent while
	    	// another activity is on top therefore takes effect when the user comes back.
	    	if(intent.getAction().equals(NAVIGATE_BACK_TO_DASH_ON_RESUME)){
	    		navigateToDashOnResume = true;
	    	}
	      }
	    };     
	
	// *** QR CODE 2D BARCODE SUPPORT *** //
		    
	    private ActivityCaptureHandler handler;
	    
	    /**
	     * Null until setHandler is called.
	     */
	    public ActivityCaptureHandler getHandler(){
	            return handler;
	    }

	    public void setHandler(ActivityCaptureHandler captureHandler){
	            handler = captureHandler;
	    }
	     
	    /**
	     * Requires a fragment tagged "ActivityCaptureFragment" to be present, since the lookup
	     * result is used without a null check.
	     */
	    public void handleDecode(byte[] rawResult){	    	
	            ActivityCaptureFragment activityCaptureFragment = (ActivityCaptureFragment) getSupportFragmentManager().findFragmentByTag("ActivityCaptureFragment");
	            activityCaptureFragment.handleDecode(rawResult);
	    }

	@Override
	public void registerForGCM() {
		GCMRegistrar.register(this);
	}
}
