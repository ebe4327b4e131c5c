/*
 * Keeps a ViewPager and a PageAdapter in step and lets pages be reached by name. mPageIndex maps
 * each name to its adapter position. Pages are added either one by one through addPage or all at
 * once from a map in the constructor. openPage and updatePage look the name up first and ignore
 * unknown names.
 */
package com.talnora.android.followme.Pager;

import android.content.Context;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PagerTabController {
	
	protected Context mContext;
	protected ViewPager mPager;
	protected PageAdapter mPageAdapter;
	protected Map<String,Integer> mPageIndex;
	
	public PagerTabController(Context ctx, ViewPager pager) {
		mContext = ctx;
		mPager = pager;
		mPageIndex = new LinkedHashMap<String,Integer>();
		mPageAdapter = new PageAdapter(ctx);
		mPager.setAdapter(mPageAdapter);
	}
	
	public PagerTabController(Context ctx, ViewPager pager, Map<String, Page> pageMap) {
		mContext = ctx;
		mPager = pager;
		mPageIndex = new LinkedHashMap<String,Integer>();
		List<Page> pages = new ArrayList<Page>();
		for(String key : pageMap.keySet()) {
			pages.add(pageMap.get(key));
			// Positions follow the map's iteration order, so a LinkedHashMap keeps pages in
			// insertion order. Each key maps to the index its page has just received.
			mPageIndex.put(key, pages.size() - 1);
		}
		mPageAdapter = new PageAdapter(ctx,pages);
		mPager.setAdapter(mPageAdapter);
	}
	
	public void setContext(Context ctx) {
		mContext = ctx;
	}
	
	public void setPager(ViewPager pager) {
		mPager = pager;
		mPager.setAdapter(mPageAdapter);
	}
	
	public Page getCurrentPage() {
		return mPageAdapter.getPage(mPager.getCurrentItem());
	}
	
	public void addPage(Page page, String name) {
		mPageAdapter.addPage(page);
		// Adding under an existing name replaces that name's index entry with the new page's
		// position.
		mPageIndex.put(name, mPageAdapter.getPosition(page));
	}
	
	public void openPage(String name) {
		if(mPageIndex.containsKey(name)) {
			int page = mPageIndex.get(name);
			// The pager jumps without smooth scrolling, and onShow is then called on the page now
			// displayed.
			mPager.setCurrentItem(page,false);
			mPageAdapter.getPage(page).onShow();
		}
	}
	
	public void updatePage(String name) {
		if(mPageIndex.containsKey(name)) {
			mPageAdapter.getPage(mPageIndex.get(name)).update();
		}
	}
}
