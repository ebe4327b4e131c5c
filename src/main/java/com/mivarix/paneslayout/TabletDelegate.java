/*
 * Manages fragments for a two-pane tablet layout. Each new fragment goes into the main or the
 * secondary content container through a transaction that is pushed onto the back stack. The active
 * fragment is found by reading the name of the top back-stack entry and looking it up as a tag.
 * The menu fragment sits in its own menu frame, and opening or closing that menu drives a
 * SlidingPaneLayout. Pane index changes switch the up icon of the action bar's "Default" module.
 */
package com.mivarix.paneslayout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.MenuItem;

import com.talnora.android.followme.AcceleratedMapWrapperFragment;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.gagohs2015.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TabletDelegate extends ActivityDelegate implements PanesLayout.OnIndexChangedListener {
	
	
	/**
	 * Starts at -1 and is set to 0 when home is pressed; getCurrentIndex returns it, and
	 * getVisibleFragments adds the left fragment only while it is above 0.
	 */
	protected int index = -1;
	private ArrayList<Fragment> fragmentStack = new ArrayList<Fragment>();

	/**
	 * Held weakly so this delegate does not keep the menu fragment alive; getMenuFragment finds it
	 * again from the menu frame once the reference is cleared.
	 */
	private WeakReference<Fragment> wMenuFragment = new WeakReference<Fragment>(null);
	
	public TabletDelegate(PanesActivity activity)
	{
		super(activity);
	}

	public TabletDelegate(PanesActivity activity, boolean menuPaneEnabled) {
		super(activity, menuPaneEnabled);
	}
	
	@Override
	public void onIndexChanged(int firstIndex, int lastIndex,
			int firstCompleteIndex, int lastCompleteIndex) {
		
		DefaultModule defaultModule = (DefaultModule) this.getActionBar().getModule("Default");
		
		// When the pane at index 0 is completely shown (firstCompleteIndex 0) the up icon is off;
		// any other value, such as 1, turns it on.
		if(firstCompleteIndex == 0){
			defaultModule.setIconAsUpEnabled(false);
			
		} else {
			defaultModule.setIconAsUpEnabled(true);
		}

	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
	        case android.R.id.home: {
	        	// Home resets the index to 0 before the options menu and action bar text are
	        	// refreshed.
	        	index = 0;
	        	supportInvalidateOptionsMenu();
	        	updateActionBarText();	
	            return true;
	        }
        }

        return false;
    }
	
	
	private void updateActionBarText(){
		
		Fragment f = getActiveFragment();
		if(f != null && f instanceof TimedFragment){
			
		}		
	}

	@Override
	protected int getCurrentIndex() {
		return index;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	}


	@Override
	public void clearFragments(int index) {
		// Removing at the same position works because later items shift down; with 5 items and
		// index 2, three removals leave 2 items, and an index at or past the size removes nothing.
		while (index < fragmentStack.size()) {
			fragmentStack.remove(index);
		}
	}


	private void addFragment(Fragment f, int parentViewId)
	{
		if(f != null){
			
			FragmentManager fm = getSupportFragmentManager();
			if ( f != null) {
				FragmentTransaction ft = fm.beginTransaction();
				// The back-stack entry is named with the same tag the fragment is added under, so
				// getActiveFragment can find it by tag.
				if (f instanceof TimedFragment && ((TimedFragment)f).fragmentTag != null) {
					ft.add(parentViewId, f, ((TimedFragment)f).fragmentTag);
					ft.addToBackStack(((TimedFragment)f).fragmentTag);
				}
				else
				{
					ft.add(parentViewId, f);
					ft.addToBackStack(f.toString());
				}
				ft.commitAllowingStateLoss();
			}
		}
	}

	@Override
	public void addFragment(Fragment oldFragment, Fragment newFragment)
	{
		
		if(newFragment != null){
			
			int parentId = R.id.activity_content;
			FragmentManager fm = getSupportFragmentManager();
			
			if (oldFragment != null) {
				// If either fragment is not a TimedFragment, the old one is always paused and
				// stopped, whatever pane it is on.
				if (oldFragment instanceof TimedFragment && newFragment instanceof TimedFragment) {
					TimedFragment oldFrag = (TimedFragment) oldFragment;
					TimedFragment newFrag = (TimedFragment) newFragment;
					if (oldFrag.leftPaneFragment == newFrag.leftPaneFragment) {
						// only execute pause and stop if the fragment
						// that is going to be replaced is currently
						// on the same pane as the new fragment
						oldFragment.onPause();
						oldFragment.onStop();
					}
				}
				else {
					oldFragment.onPause();
					oldFragment.onStop();
				}
				if (oldFragment instanceof AcceleratedMapWrapperFragment) {
					((AcceleratedMapWrapperFragment)oldFragment).setHidden(true);
				}
			}
			FragmentTransaction ft = fm.beginTransaction();
			// Only a TimedFragment marked as not left-pane goes to the secondary container; every
			// other fragment goes to the main content.
			if (newFragment instanceof TimedFragment && !((TimedFragment)newFragment).leftPaneFragment) {
				parentId = R.id.activity_secondary_content;
			}
			if (newFragment instanceof TimedFragment && ((TimedFragment)newFragment).fragmentTag != null) {
				ft.add(parentId, newFragment, ((TimedFragment)newFragment).fragmentTag);
				ft.addToBackStack(((TimedFragment)newFragment).fragmentTag);
			}
			else
			{
				ft.add(parentId, newFragment);
				ft.addToBackStack(newFragment.toString());
			}
			// Allowing state loss lets the commit run after the activity saved its state, but such
			// a change is not part of the saved state.
			ft.commitAllowingStateLoss();
		}
	}


	@Override
	public void clearFragments() {
		clearFragments(0);
	}


	@Override
	public void setMenuFragment(Fragment menuFragment) {
		
		// Only the first menu fragment becomes the root menu; later calls keep it.
		if (mRootMenu == null) {
			mRootMenu = menuFragment;
		}

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The fixed tag lets getMenuFragmentByTag find this fragment with that same tag.
		ft.add(R.id.menu_frame, menuFragment, "MessageCenterFragment");
		ft.commitAllowingStateLoss();
		wMenuFragment = new WeakReference<Fragment>(menuFragment);
	}

	@Override
	public void addMenuFragment(Fragment menuFragment) {

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Added without a tag, so this fragment can be found only by container id, as
		// getMenuFragment does.
		ft.add(R.id.menu_frame, menuFragment);
		ft.commitAllowingStateLoss();
		wMenuFragment = new WeakReference<Fragment>(menuFragment);

	}

	private int getIndex(Fragment f) {
		int i = -1;
		// Compares by identity and returns the first matching position, or -1 if none.
		for (i = 0; i < fragmentStack.size(); i++) {
			if (fragmentStack.get(i) == f) {
				return i;
			}
		}
		return -1;
	}
	
	public Fragment getFragment(int index) {
		FragmentManager fm = getSupportFragmentManager();
		// Indexes the FragmentManager's own fragment list, not fragmentStack; an index outside the
		// list gives null.
		List<Fragment> fragments = fm.getFragments();
		if (index < fragments.size() && index >= 0) {
			Fragment f = fragments.get(index);
			return f;
		}
		return null;
	}

	@Override
	public Fragment getMenuFragment() {
		Fragment f = wMenuFragment.get();
		if (f == null) {
			f = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			wMenuFragment = new WeakReference<Fragment>(f);
		}
		return f;
	}


	@Override
	public Fragment getMenuFragmentByTag(String tag) {
		Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
		return f;
	}


	@Override
	public Fragment getTopFragment() {
		return this.getActiveFragment();
	}


	@Override
	public Fragment getActiveFragment() {
		FragmentManager fm = getSupportFragmentManager();
		// An empty back stack means no active fragment.
		if (fm.getBackStackEntryCount() == 0) {
			return null;
		}
		FragmentManager.BackStackEntry backEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() -1);
		if(backEntry != null){
			// Finds the fragment only when the entry name equals a fragment tag, which holds for
			// fragments added under their fragmentTag.
			Fragment f = fm.findFragmentByTag(backEntry.getName());
			return f;
		}
			
		return null;
	}
	
	@Override
	public String getActiveFragmentTag(){
		
		Fragment f = this.getActiveFragment();
		return (f != null ? f.getTag() : null);

	}
	
	public String getLeftFragmentTag(){
		
		Fragment f = this.getLeftFragment();
		return (f != null ? f.getTag() : null);
	}
	
	public Fragment getLeftFragment(){
		
		FragmentManager fm = getSupportFragmentManager();
		return fm.findFragmentById(R.id.activity_content);

	}


	@Override
	public List<Fragment> getVisibleFragments() {
		
		List<Fragment> visible = new ArrayList<Fragment>();
		// The active fragment is added even when it is null.
		visible.add(this.getActiveFragment());
		if(this.getCurrentIndex() > 0){
			visible.add(this.getLeftFragment());			
		}

		return visible;
	}


	public int getNumPanes() {
		return 2;
	}
	@Override
	public void showMenu() {
		// Expects the activity layout to hold a SlidingPaneLayout with this id.
		SlidingPaneLayout  spl = ((SlidingPaneLayout) mActivity.findViewById(R.id.sliding_pane_layout));
		spl.openPane();
	}


	@Override
	public void hideMenu() {
		SlidingPaneLayout  spl = ((SlidingPaneLayout) mActivity.findViewById(R.id.sliding_pane_layout));
		spl.closePane();
	}
	
	@Override
	public boolean isMenuOpen() {
		SlidingPaneLayout  spl = ((SlidingPaneLayout) mActivity.findViewById(R.id.sliding_pane_layout));
		return spl.isOpen();
	}

}
