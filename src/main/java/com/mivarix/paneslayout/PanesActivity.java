package com.mivarix.paneslayout;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.talnora.android.followme.AcceleratedMapWrapperFragment;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.FlexibleActionBar.QuickAccessModule;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SplashScreenFragment;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.Utils;
import com.talnora.android.followme.gagohs2015.R;

/**
 * Activity that shows fragments as panes (one on phones, two on pane tablets) beside a side menu.
 * The layout work is done by mDelegate: TabletDelegate or PhoneDelegate.
 */
public class PanesActivity extends FlexibleActionBarActivity implements FragmentLauncher {

	public interface PopFragmentListener {
		public void onFragmentPopped();
	}

	public ActivityDelegate mDelegate;
	protected DefaultModule defaultBar;
	protected QuickAccessModule quickAccessBar;
	private Fragment rootFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		initActivityDelegate(savedInstanceState);
	}

	/**
	 * The quick access bar is the app-wide one, so its items stay loaded from one activity to the
	 * next. On tablets the secondary bar, used by right-pane fragments, gets its own "Default"
	 * module.
	 */
	protected void initActionBar() {
		defaultBar = new DefaultModule(this);
		actionBar.addModule(defaultBar);
		if (secondaryActionBar != null) {
			secondaryActionBar.addModule(new DefaultModule(this));
		}
		quickAccessBar = QuickAccessModule.getInstance(this);
		quickAccessBar.setAnchorId(R.id.default_actionbar);
		actionBar.addModule(quickAccessBar);
	}

	protected void initActivityDelegate(Bundle savedInstanceState) {
		if (Utils.isPanesTablet(this)) {
			mDelegate = new TabletDelegate(this);
		} else {
			mDelegate = new PhoneDelegate(this);
		}
		mDelegate.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		FMApplication.activityResumed(this, true);
		SplashScreenFragment.handleResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FMApplication.activityStopped(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		mDelegate.onSaveInstanceState(savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		mDelegate.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (!mDelegate.onOptionsItemSelected(item)) {
				if (isMenuOpen()) {
					hideMenu();
				} else {
					showMenu();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * An open menu is closed first; otherwise the active pane decides (most panes pop themselves).
	 */
	@Override
	public void onBackPressed() {
		if (isMenuOpen()) {
			hideMenu();
		} else if (!mDelegate.onBackPressed()) {
			Fragment f = getActiveFragment();
			if (f instanceof TimedFragment) {
				((TimedFragment) f).onBackPressed(true);
			} else {
				popLastFragment();
			}
		}
	}

	public void addFirstPanesFragment(Fragment root) {
		rootFragment = root;
		mDelegate.addFirstPanesFragment(root);
	}

	public void addFragment(Fragment current, Fragment next) {
		mDelegate.addFragment(current, next);
	}

	public void addFragment(Fragment next) {
		addFragment(getActiveFragment(), next);
	}

	public void replaceFragment(Fragment current, Fragment next) {
		FragmentManager fm = getSupportFragmentManager();
		if (current != null && current != rootFragment && current.getTag() != null
				&& fm.popBackStackImmediate(current.getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
			current = getActiveFragment();
		}
		addFragment(current, next);
	}

	public void popLastFragment() {
		popLastFragmentSync(null);
	}

	/**
	 * Pops the top pane at once and resumes the pane it uncovers. With only the first pane left,
	 * the activity finishes instead.
	 */
	public void popLastFragmentSync(PopFragmentListener listener) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment active = getActiveFragment();
		if (fm.getBackStackEntryCount() == 0 || (active != null && active == rootFragment)) {
			finish();
		} else {
			fm.popBackStackImmediate();
			resumeActiveFragment();
		}
		if (listener != null) {
			listener.onFragmentPopped();
		}
	}

	/**
	 * Pops every pane above back-stack entry index.
	 */
	public void popBackTo(int index) {
		FragmentManager fm = getSupportFragmentManager();
		if (index >= 0 && index < fm.getBackStackEntryCount() - 1) {
			fm.popBackStackImmediate(fm.getBackStackEntryAt(index).getId(), 0);
			resumeActiveFragment();
		}
	}

	/**
	 * A pane covered by addFragment was paused and stopped by direct calls, so it gets the matching
	 * calls back here.
	 */
	private void resumeActiveFragment() {
		Fragment f = getActiveFragment();
		if (f != null && f.isAdded()) {
			if (f instanceof AcceleratedMapWrapperFragment) {
				((AcceleratedMapWrapperFragment) f).setHidden(false);
			}
			f.onStart();
			f.onResume();
		}
	}

	public Fragment getActiveFragment() {
		return mDelegate.getActiveFragment();
	}

	public String getActiveFragmentTag() {
		return mDelegate.getActiveFragmentTag();
	}

	public Fragment getTopFragment() {
		return mDelegate.getTopFragment();
	}

	public Fragment getFragmentByTag(String tag) {
		return getSupportFragmentManager().findFragmentByTag(tag);
	}

	public int getCurrentIndex() {
		return mDelegate.getCurrentIndex();
	}

	public int getNumPanes() {
		return mDelegate.getNumPanes();
	}

	public boolean isMenuOpen() {
		return mDelegate.isMenuOpen();
	}

	public void showMenu() {
		mDelegate.showMenu();
	}

	public void hideMenu() {
		mDelegate.hideMenu();
	}

	public void openInMenu(Fragment fragment) {
		mDelegate.openInMenu(fragment);
	}

	public void menuBack() {
		mDelegate.menuBack();
	}

	public void openRootMenu() {
		mDelegate.openRootMenu();
	}

	public boolean isAtRootMenu() {
		return mDelegate.isAtRootMenu();
	}

	public Fragment getMenuFragmentByTag(String tag) {
		return mDelegate.getMenuFragmentByTag(tag);
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		imm.hideSoftInputFromWindow((focus != null ? focus : getWindow().getDecorView()).getWindowToken(), 0);
	}

	/**
	 * Called before another activity is started: the sponsor splash is skipped on the way back.
	 */
	public void disableSplashScreen() {
		ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE).edit().putBoolean(SplashScreenFragment.SKIP, true).commit();
	}
}
