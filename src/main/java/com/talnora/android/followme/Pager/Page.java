package com.talnora.android.followme.Pager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for one screen in the pager. The view is built lazily and only once, and the parent
 * controller can be swapped after construction.
 */
public abstract class Page {
	
	public interface ParentController {
		public void handleUrl(String url);
		public void finishActivity();
		public void launchFragment(Fragment fragment);
		public void launchActivity(Intent intent);
		public void launchActivityForResult(Intent intent, int requestCode);
		public void runOnUiThread(Runnable runnable);
		public void updateActionBar(String title);
		public Activity getActivity();
		public Context getContext();
	}

	protected View mRootView;
	protected ParentController mParentController;
	protected Boolean mRootViewCreated;
	protected List<View> mMenuItems;
	
	public Page(ParentController pc) {
		mRootViewCreated = false;
		mParentController = pc;
	}
	
	/**
	 * Returns null while no parent controller is attached.
	 */
	protected Context getContext() {
		return (mParentController != null ? mParentController.getContext() : null);
	}
	
	// Get the top level view of this page. Note: subclasses should not override this function.
	public View getView(Context context) {
		synchronized(mRootViewCreated) {
			if(!mRootViewCreated) {
				// initView runs only on the first call. Later calls return this same view, even
				// when given a different context.
				mRootView = initView(context);
				mRootViewCreated = true;
			}
		}
		return mRootView;
	}
	
	// Subclasses should override this function to create their view heierarchy
	abstract protected View initView(Context context);
	
	// Get the additional menu items that should exist only
	// when this page is visible. This will be called only
	// once, and cached
	public void updateMenuItems(List<View> menuItems) {
		// The result is cached after the first call, so later changes to what populateMenuItems
		// would return are not seen. Items are appended to the caller's list, which is never
		// cleared here.
		if(mMenuItems == null) {
			mMenuItems = populateMenuItems();
		}
		if(mMenuItems.size() > 0) {
			menuItems.addAll(mMenuItems);
		}
	}
	
	protected List<View> populateMenuItems() {
		return new ArrayList<View>();
	}
	
	public void onShow() {
		
	}
	
	public void setParentController(ParentController pc) {
		mParentController = pc;
	}
	
	public abstract void update();
	
}
