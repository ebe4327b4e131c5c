/*
 * Adapts a list of Page objects to a ViewPager. instantiateItem asks the page at a position for
 * its view and attaches it to the pager's container, and destroyItem detaches it again.
 * isViewFromObject matches by identity because the view itself is the key object. Pages only get
 * appended, so a page's position stays the same once it is added.
 */
package com.talnora.android.followme.Pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Shows each Page's view as one page of a ViewPager, in the order the pages were added. */
public class PageAdapter extends PagerAdapter {
	private final Context mContext;
	private final List<Page> mPages;

	public PageAdapter(Context ctx) {
		this(ctx, new ArrayList<Page>());
	}

	public PageAdapter(Context ctx, List<Page> pages) {
		mContext = ctx;
		mPages = pages;
	}

	/** The page at position, or null when there is none. */
	public Page getPage(int position) {
		// Out-of-range positions, including negative ones, give null instead of throwing.
		return position >= 0 && position < mPages.size() ? mPages.get(position) : null;
	}

	public void addPage(Page page) {
		mPages.add(page);
		// Without this call the pager keeps its old count and never shows the new page.
		notifyDataSetChanged();
	}

	public int getPosition(Page page) {
		return mPages.indexOf(page);
	}

	@Override
	public int getCount() {
		return mPages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mPages.get(position).getView(mContext);
		// The view from getView may still have a parent, and ViewGroup.addView throws when a child
		// already has one, so the view is detached first.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
