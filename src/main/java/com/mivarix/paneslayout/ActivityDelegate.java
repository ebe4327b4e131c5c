/*
 * Shared base for the pane layouts that PanesActivity forwards its pane and menu calls to.
 * Subclasses decide where panes and menu fragments go and which fragment is active, while the menu
 * stack handling here is common to all of them. openInMenu pushes a fragment and hides the one
 * below it, menuBack pops the top one and shows the one below, and openRootMenu drops the whole
 * stack and shows mRootMenu again. Every transaction here commits allowing state loss.
 */
package com.mivarix.paneslayout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out the panes and the side menu of a PanesActivity. Fragments opened in the menu over the
 * root menu are kept on a stack here: the one below is hidden, not removed, so the root menu can
 * still be found by its tag.
 */
public abstract class ActivityDelegate {

	/**
	 * Owning activity; every FragmentManager lookup and action bar call goes through it.
	 */
	protected PanesActivity mActivity;
	/**
	 * Bottom of the menu stack, set by a subclass (PhoneDelegate sets it once, from the first
	 * setMenuFragment); while it is null the hide and show steps below skip it.
	 */
	protected Fragment mRootMenu;
	protected boolean menuPaneEnabled;
	/**
	 * Fragments opened over the root menu, oldest first; the last one is the visible one, and an
	 * empty list means the root menu is showing.
	 */
	private ArrayList<Fragment> menuStack = new ArrayList<Fragment>();

	public ActivityDelegate(PanesActivity activity) {
		// The one-argument form always enables the menu pane.
		this(activity, true);
	}

	public ActivityDelegate(PanesActivity activity, boolean menuPaneEnabled) {
		mActivity = activity;
		this.menuPaneEnabled = menuPaneEnabled;
	}

	public FlexibleActionBar getActionBar() {
		return mActivity.getFlexibleActionBar();
	}

	public void supportInvalidateOptionsMenu() {
		mActivity.supportInvalidateOptionsMenu();
	}

	public FragmentManager getSupportFragmentManager() {
		return mActivity.getSupportFragmentManager();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	protected abstract int getCurrentIndex();

	public boolean onBackPressed() {
		return false;
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
	}

	public void onDestroy() {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public abstract void clearFragments(int index);

	public void clearFragments() {
		// Passes index 0, the bottom-most position, so the subclass clears from the first entry
		// on.
		clearFragments(0);
	}

	public abstract void addFragment(Fragment oldFragment, Fragment newFragment);

	public abstract void setMenuFragment(Fragment menuFragment);

	public abstract void addMenuFragment(Fragment menuFragment);

	public abstract Fragment getMenuFragment();

	public Fragment getMenuFragmentByTag(String tag) {
		// Searches the whole fragment manager rather than the menu frame alone, so hidden menu
		// fragments are found too.
		return getSupportFragmentManager().findFragmentByTag(tag);
	}

	public Fragment getTopFragment() {
		return getActiveFragment();
	}

	public abstract Fragment getActiveFragment();

	public String getActiveFragmentTag() {
		Fragment f = getActiveFragment();
		// Null when no fragment is active.
		return (f != null ? f.getTag() : null);
	}

	public abstract List<Fragment> getVisibleFragments();

	public abstract int getNumPanes();

	public abstract void showMenu();

	public abstract void hideMenu();

	public abstract boolean isMenuOpen();

	/**
	 * The first pane goes in like any other pane; PhoneDelegate keeps it off the back stack.
	 */
	void addFirstPanesFragment(Fragment root) {
		addFragment(null, root);
	}

	void openInMenu(Fragment fragment) {
		// The fragment currently showing in the menu: the last one stacked, or the root menu when
		// nothing is stacked.
		Fragment top = menuStack.isEmpty() ? mRootMenu : menuStack.get(menuStack.size() - 1);
		// Only a fragment that is already added can be hidden; otherwise the new fragment is
		// simply added over it.
		if (top != null && top.isAdded()) {
			getSupportFragmentManager().beginTransaction().hide(top).commitAllowingStateLoss();
		}
		// Pushed before it is added, so the stack already matches the menu when addMenuFragment
		// runs.
		menuStack.add(fragment);
		addMenuFragment(fragment);
	}

	void menuBack() {
		// At the root menu there is nothing to pop.
		if (menuStack.isEmpty()) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The top fragment is popped and removed in the same transaction that shows the one below,
		// so both changes land together.
		ft.remove(menuStack.remove(menuStack.size() - 1));
		Fragment top = menuStack.isEmpty() ? mRootMenu : menuStack.get(menuStack.size() - 1);
		if (top != null) {
			ft.show(top);
		}
		ft.commitAllowingStateLoss();
	}

	void openRootMenu() {
		// The root menu was hidden when the first fragment was opened over it, so after the stack
		// is cleared it has to be shown again.
		clearMenuStack();
		if (mRootMenu != null) {
			getSupportFragmentManager().beginTransaction().show(mRootMenu).commitAllowingStateLoss();
		}
	}

	boolean isAtRootMenu() {
		return menuStack.isEmpty();
	}

	/**
	 * Removes every fragment opened over the root menu.
	 */
	public void clearMenuStack() {
		// With nothing stacked, no transaction is started.
		if (menuStack.isEmpty()) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (Fragment f : menuStack) {
			ft.remove(f);
		}
		// The list can be cleared before the commit because the transaction already holds every
		// removal.
		menuStack.clear();
		ft.commitAllowingStateLoss();
	}
}
