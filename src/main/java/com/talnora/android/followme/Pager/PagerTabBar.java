/*
 * Builds a tab bar for a paged screen from a list of Tab entries and sends every tab choice to a
 * PagerTabController. load() opens the first tab by name. Any selection, whether from a row of
 * tabs or from the overflow popup, goes through openTab, which passes the tab name to the
 * controller. initTabs either fills the tab widget with one view per tab or, when useOverflow says
 * the tabs will not fit, hides the widget and shows the more button, which opens a ListPopupWindow
 * listing the tabs. Colours and height come from theme variables read through SyncEngine, with
 * defaults for each missing key. The overflow rows read the shared currentTab to highlight the
 * selected entry.
 */
package com.talnora.android.followme.Pager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.BaseTabBar;
import com.talnora.android.followme.FlexibleActionBar.Tab;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Utils;
import com.talnora.android.followme.gagohs2015.R;

import java.util.List;
import java.util.Map;

public class PagerTabBar extends BaseTabBar {
	
	protected PagerTabController controller;
	/**
	 * TAB_SPACE is added as raw pixels, while TAB_MIN_WIDTH is converted from dp first.
	 * TAB_OVERFLOW is the largest tab count that can be shown without the overflow menu.
	 */
	protected static final int TAB_SPACE = 40;
	protected static final int TAB_MIN_WIDTH = 40; //dp
	protected static final int TAB_OVERFLOW = 12;
	ImageView moreButton;
	ListPopupWindow listPopupWindow;
	TabOverflowAdapter adapter;
	Drawable listPopoutMenuIcon;
	
	public PagerTabBar(Context ctx, PagerTabController controller, List<Tab> tabs) {
		super(ctx);
		this.controller = controller;
		this.tabs = tabs;
		// The overflow icon is loaded once here and reused each time the overflow menu is built.
		this.listPopoutMenuIcon = ctx.getResources().getDrawable(R.drawable.android_menu_icon_white_square);
	}
	
	/**
	 * This must be called before initTabs runs with at least one tab, because both branches of
	 * initTabs change this button's visibility.
	 */
	public void setMoreButton(ImageView button) {
		moreButton = button;
	}
	
	@Override
	public void load() {
		super.load();
		// With an empty tab list nothing is opened; otherwise the first tab's name selects the
		// pager's first page.
		if(tabs.size() > 0) {
			openTab(tabs.get(0).name);
		}
	}
	
	@Override
	protected void openTab(String url) {
		// The tab name doubles as the page key, and PagerTabController ignores names it has no
		// page for.
		controller.openPage(url);
	}
	
	@Override
	protected void updateThemeValues() {
		Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(mContext);
		// When no theme variables are available, the colour and height fields keep whatever values
		// they already hold. Color.parseColor throws IllegalArgumentException on an unparseable
		// colour string.
		if (themeVariables != null) {
			if(themeVariables.containsKey("general-light-tab-bar-bg"))
			{
				bgColor = Color.parseColor(themeVariables.get("general-light-tab-bar-bg").value);
			} else {
				bgColor = Color.parseColor(BG_DEFAULT);
			}
			if(themeVariables.containsKey("general-light-tab-bar-fg"))
			{
				fgColor = Color.parseColor(themeVariables.get("general-light-tab-bar-fg").value);
			} else {
				fgColor = Color.parseColor(FG_DEFAULT);
			}
			if(themeVariables.containsKey("general-light-tab-bar-highlight"))
			{
				highlight = Color.parseColor(themeVariables.get("general-light-tab-bar-highlight").value);
			} else {
				highlight = Color.parseColor(HIGHLIGHT_DEFAULT);
			}
			if (themeVariables.containsKey("general-tab-bar-height")) {
				// The theme value is read as dp and stored as pixels. A non-integer string makes
				// Integer.valueOf throw NumberFormatException.
				height = Utils.dpToPx(mContext,Integer.valueOf(themeVariables.get("general-tab-bar-height").value));
			} else {
				height = Utils.dpToPx(mContext,HEIGHT_DEFAULT);
			}
		}
	}
	
	@Override
	protected void initTabs() {
		
		// Clearing first lets initTabs run again without adding duplicate tab views.
		if (mTabWidget.getChildCount() > 0) {
			mTabWidget.removeAllViews();
		}

		if (tabs.size() > 0) {
			if (!useOverflow()) {
				mTabWidget.setVisibility(View.VISIBLE);
				moreButton.setVisibility(View.GONE);
				for (Tab tab : this.tabs) {
					// A tab with either an image URL or a drawable gets an image tab; only tabs
					// with neither get a text tab.
					if(tab.imgUrl != null || tab.imgDrawable != null) {
						createImageTab(tab);
					} else {
						createTextTab(tab);
					}
				}
			} else {
				mTabWidget.setVisibility(View.GONE);
				moreButton.setVisibility(View.VISIBLE);
				initTabOverflowMenu();
			}
			
		}
    }
	
	/**
	 * Each call creates a new popup and adapter and attaches the listeners to them. The adapter
	 * gets an array built from tabs in the same order, so a popup position equals an index into
	 * tabs.
	 */
	protected void initTabOverflowMenu(){
		((View)moreButton.getParent()).setBackgroundColor(bgColor);
		moreButton.setColorFilter(fgColor);
		this.listPopupWindow = new ListPopupWindow(this.mContext);
		adapter = new TabOverflowAdapter(this.mContext, tabs.toArray(new Tab[tabs.size()]));
		
		// Show appropriate image
		moreButton.setTag("Overflow");
		
		moreButton.setImageDrawable(listPopoutMenuIcon);
		listPopupWindow.setAnchorView(moreButton);
		
		// Fixed width from resources, height wraps the content
		int width = this.mContext.getResources().getDimensionPixelSize(R.dimen.overflow_width);
		listPopupWindow.setWidth(width);
		listPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		listPopupWindow.setModal(true);
		listPopupWindow.setVerticalOffset(20);
		listPopupWindow.setAdapter(adapter);
		
		// Set the list to be shown on click
		moreButton.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
		    	listPopupWindow.show();
		    }
		});
		
		listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listPopupWindow.dismiss();
				
				// currentTab is set before openTab and notifyDataSetChanged so that the redrawn
				// rows highlight the chosen tab.
				currentTab = position;
				
				openTab(tabs.get(position).name);
				
				adapter.notifyDataSetChanged();
				
			}
		});
	}
	
	protected boolean useOverflow() {

		// LOGIC for Using Overflow Menu Button
		// -------------------------------------
		// Min Tab Width = TAB_MIN_WIDTH (in px) + 2 * TAB_SPACE
		// Min Width Required = Min Tab Width * Tab Count
		// Screen Width = getResources().getDisplayMetrics().widthPixels - 50px (for the overflow menu padding)
		// Use Overflow = Count > 12 || Min Width Required > Screen Width

		int tabMinWidthInPixels = Utils.dpToPx(mContext, TAB_MIN_WIDTH);
		// Example: if dpToPx turns 40 dp into 80 px, each tab needs 80 + 2 * 40 = 160 px. Six tabs
		// need 960 px, which fits a 1080 px screen (1030 px after the 50 px allowance). Seven tabs
		// need 1120 px, so the overflow menu is used.
		int minTabWidth = tabMinWidthInPixels + 2 * TAB_SPACE;
		int minTotalWidthNeeded = minTabWidth * tabs.size();
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels - 50;
		
		// Overflow is chosen for an empty list, for more than 12 tabs, or when the minimum width
		// exceeds the screen width less 50 px.
		return (tabs == null || tabs.size() < 1 || tabs.size() > TAB_OVERFLOW || (minTotalWidthNeeded > screenWidth));
	}
	
	public class TabOverflowAdapter extends ArrayAdapter<Tab> {

		private Context ctx;
		// tabs shown in the overflow list
		private Tab[] objects;

		// constructor
		public TabOverflowAdapter(Context context, Tab[] objects) {
			super(context, R.layout.tab_overflow_row, objects);
			ctx = context;
			this.objects = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TabOverflowHolder holder = null;
			// Recycled rows reuse the holder stored in their tag, so the findViewById lookups run
			// only once per inflated row.
			if (convertView == null) { // if it's not recycled, initialize some attributes
				LayoutInflater inflater = LayoutInflater.from(ctx);
				convertView = inflater.inflate(R.layout.tab_overflow_row, parent, false);
				holder = new TabOverflowHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder); // let's set a holder, next time this row goes out of view, we don't have to do unnecesary initializing
			} else {
				holder = (TabOverflowHolder) convertView.getTag();
			}
			// set the text and image
			Tab tab = objects[position];
			holder.title.setText(tab.title);
			// The title colour follows the row position, while the icon colour below uses the
			// tab's index in tabs. Both give the same result because the adapter array was built
			// from tabs in order.
			if(position == currentTab) {
				holder.title.setTextColor(highlight);
			} else {
				holder.title.setTextColor(fgColor);
			}
			convertView.setBackgroundColor(bgColor);
			// When a tab has both a drawable and an image URL, the drawable resource is used.
			if(tab.imgDrawable != null) {
				holder.icon.setImageResource(tab.imgDrawable);
			} else if(tab.imgUrl != null) {
				imageLoader.displayImage(tab.imgUrl, holder.icon);
			} else {
				imageLoader.displayImage("", holder.icon);
			}
			if(tabs.indexOf(tab) == currentTab) {
				holder.icon.setColorFilter(highlight);
			} else {
				holder.icon.setColorFilter(fgColor);
			}
			
			return convertView;
		}
	}

	public class TabOverflowHolder {
		public TextView title;
		public ImageView icon;
	}
	
}
