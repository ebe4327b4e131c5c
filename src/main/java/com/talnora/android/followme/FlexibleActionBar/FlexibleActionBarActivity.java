/*
 * Base activity that wraps each subclass layout in a template holding action bar slots. onCreate
 * picks the multipane template when Utils.isPanesTablet is true and tabletModeEnabled is set, then
 * finds the bar, content and secondary-bar containers. It creates the primary bar, and a secondary
 * bar on tablets that have its container. setContentView is overridden to inflate into the content
 * area instead of replacing the window, so subclasses must call it after super.onCreate. Each
 * onResume rebuilds the primary bar.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.talnora.android.followme.Utils;
import com.talnora.android.followme.gagohs2015.R;

public class FlexibleActionBarActivity extends FragmentActivity implements FlexibleActionBar.Listener {

	protected FlexibleActionBar actionBar;
	protected FlexibleActionBar secondaryActionBar;
	protected RelativeLayout actionBarContentView;
	protected RelativeLayout activityContentView;
	protected RelativeLayout secondaryActionBarContentView;
	
	/**
	 * Read only inside onCreate, so a subclass must change it before super.onCreate runs for it to
	 * take effect.
	 */
	protected boolean tabletModeEnabled = true;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Utils.isPanesTablet(this) && tabletModeEnabled) {
            // The superclass version is called because this class's override inflates into
            // activityContentView, which does not exist yet.
            super.setContentView(R.layout.flexible_actionbar_multipane_template);
        } else {
            super.setContentView(R.layout.flexible_actionbar_template);
        }
        actionBarContentView = (RelativeLayout)findViewById(R.id.action_bar_content);
    	activityContentView = (RelativeLayout)findViewById(R.id.activity_content);
    	secondaryActionBarContentView = (RelativeLayout)findViewById(R.id.secondary_action_bar_content);
    	if(actionBar == null)
    		actionBar = new FlexibleActionBar(this, actionBarContentView);
		// This check uses isPanesTablet alone, not tabletModeEnabled; the null check covers a
		// template that lacks the secondary container.
		if(Utils.isPanesTablet(this) && secondaryActionBar == null && secondaryActionBarContentView != null) {
			secondaryActionBar = new FlexibleActionBar(this, secondaryActionBarContentView);
		}
    }
    
	public void setClickable(boolean clickable) {
		actionBar.setClickable(clickable);
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Rebuilding on every resume re-runs each module's onAttach and notifies the bar's
    	// listener again.
    	actionBar.invalidate();
    }
    
    @Override
    public void setContentView(int layoutResID) {
    	LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// attachToRoot is true, so each call appends to the content area; a second call adds views
    	// rather than replacing the first.
    	inflater.inflate(layoutResID, activityContentView, true);
    }
    
    @Override
    public void onActionBarAttach() { }
    
    @Override
    public void onActionBarDetach() { }
    
    /**
     * Lazy creation covers calls made before onCreate, though actionBarContentView may still be
     * null then, giving a bar with no container.
     */
    public FlexibleActionBar getFlexibleActionBar() {
    	if(actionBar == null) {
    		actionBar = new FlexibleActionBar(this, actionBarContentView);
    	}
    	return actionBar;
	}
    
    /**
     * Returns null on non-tablet devices or when the template has no secondary container.
     */
    public FlexibleActionBar getFlexibleActionBarSecondary() {
    	if(secondaryActionBar == null && Utils.isPanesTablet(this) && secondaryActionBarContentView != null) {
			secondaryActionBar = new FlexibleActionBar(this, secondaryActionBarContentView);
		}
    	return secondaryActionBar;
	}
}
