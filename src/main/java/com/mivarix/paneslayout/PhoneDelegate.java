package com.mivarix.paneslayout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.talnora.android.followme.AcceleratedMapWrapperFragment;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.gagohs2015.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One pane: every fragment is stacked in activity_content, the first one off the back stack. The
 * side menu is the drawer menu_frame of the template's DrawerLayout; without a menu pane the drawer
 * stays locked shut.
 */
public class PhoneDelegate extends ActivityDelegate {

	private Fragment adding;

	public PhoneDelegate(PanesActivity activity) {
		super(activity);
	}

	public PhoneDelegate(PanesActivity activity, boolean menuPaneEnabled) {
		super(activity, menuPaneEnabled);
	}

	private View getMenuFrame() {
		return mActivity.findViewById(R.id.menu_frame);
	}

	private DrawerLayout getDrawer() {
		return (DrawerLayout) getMenuFrame().getParent();
	}

	/**
	 * Back-stack entries are named by the fragment's tag, so getActiveFragment finds the top pane.
	 */
	private static String tagOf(Fragment f) {
		if (f instanceof TimedFragment && ((TimedFragment) f).fragmentTag != null) {
			return ((TimedFragment) f).fragmentTag;
		}
		return f.toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				adding = null;
			}
		});
		if (!menuPaneEnabled) {
			getDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	@Override
	protected int getCurrentIndex() {
		return getSupportFragmentManager().getBackStackEntryCount();
	}

	@Override
	public void clearFragments(int index) {
		FragmentManager fm = getSupportFragmentManager();
		if (index >= 0 && index < fm.getBackStackEntryCount()) {
			fm.popBackStack(fm.getBackStackEntryAt(index).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Override
	void addFirstPanesFragment(Fragment root) {
		getSupportFragmentManager().beginTransaction().add(R.id.activity_content, root, tagOf(root)).commitAllowingStateLoss();
	}

	/**
	 * The old pane stays added under the new one; it is paused and stopped by direct calls, and
	 * PanesActivity resumes it when the new pane is popped.
	 */
	@Override
	public void addFragment(Fragment oldFragment, Fragment newFragment) {
		if (newFragment == null) {
			return;
		}
		if (oldFragment != null) {
			oldFragment.onPause();
			oldFragment.onStop();
			if (oldFragment instanceof AcceleratedMapWrapperFragment) {
				((AcceleratedMapWrapperFragment) oldFragment).setHidden(true);
			}
		}
		String tag = tagOf(newFragment);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.activity_content, newFragment, tag);
		ft.addToBackStack(tag);
		adding = newFragment;
		ft.commitAllowingStateLoss();
	}

	@Override
	public void setMenuFragment(Fragment menuFragment) {
		if (mRootMenu == null) {
			mRootMenu = menuFragment;
		}
		getSupportFragmentManager().beginTransaction().add(R.id.menu_frame, menuFragment, "MessageCenterFragment").commitAllowingStateLoss();
	}

	@Override
	public void addMenuFragment(Fragment menuFragment) {
		getSupportFragmentManager().beginTransaction().add(R.id.menu_frame, menuFragment, tagOf(menuFragment)).commitAllowingStateLoss();
	}

	@Override
	public Fragment getMenuFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.menu_frame);
	}

	/**
	 * The top back-stack entry's fragment, or the first pane while the back stack is empty. A pane
	 * being added is the active one once its transaction has added it: its entry joins the back
	 * stack only after it has been started and resumed.
	 */
	@Override
	public Fragment getActiveFragment() {
		if (adding != null && adding.isAdded()) {
			return adding;
		}
		FragmentManager fm = getSupportFragmentManager();
		int count = fm.getBackStackEntryCount();
		if (count == 0) {
			return fm.findFragmentById(R.id.activity_content);
		}
		return fm.findFragmentByTag(fm.getBackStackEntryAt(count - 1).getName());
	}

	@Override
	public List<Fragment> getVisibleFragments() {
		List<Fragment> visible = new ArrayList<Fragment>();
		Fragment f = getActiveFragment();
		if (f != null) {
			visible.add(f);
		}
		return visible;
	}

	@Override
	public int getNumPanes() {
		return 1;
	}

	@Override
	public void showMenu() {
		getDrawer().openDrawer(getMenuFrame());
	}

	@Override
	public void hideMenu() {
		getDrawer().closeDrawer(getMenuFrame());
	}

	@Override
	public boolean isMenuOpen() {
		return getDrawer().isDrawerOpen(getMenuFrame());
	}
}
