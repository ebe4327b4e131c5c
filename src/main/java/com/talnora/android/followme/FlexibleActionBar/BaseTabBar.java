/*
 * Abstract tab strip that draws a list of Tab entries into an Android TabWidget as text or image
 * buttons and colors them to mark the selected one. Callers fill tabs, call setTabWidget and the
 * color and height setters, then load, which applies the theme and rebuilds the tab views. A click
 * reads the Tab from the view's tag, asks the subclass to open it by name and moves the highlight.
 * The subclass also supplies theme values through updateThemeValues, which runs before the theme
 * is applied.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTabBar implements View.OnClickListener {
	
	/**
	 * Height in dp; the constructor passes it through Utils.dpToPx before storing it in height.
	 */
	protected static final int HEIGHT_DEFAULT = 49;
	/**
	 * ARGB hex strings parsed with Color.parseColor in the constructor.
	 */
	protected static final String BG_DEFAULT = "#fffa9f07";
	protected static final String HIGHLIGHT_DEFAULT = "#ffff0095";
	protected static final String FG_DEFAULT = "#ff80f8c6";
	
	protected TabWidget mTabWidget;
	/**
	 * Index into tabs of the selected tab; it matches the child index in mTabWidget because
	 * initTabs adds views in list order.
	 */
	protected int currentTab = 0;
	
	protected int height;
	protected int bgColor;
	protected int fgColor;
	protected int highlight;
	protected Context mContext;
	protected List<Tab> tabs;
	protected ImageLoader imageLoader;
	protected DisplayImageOptions options;
	
	
	public BaseTabBar(Context ctx) {
		this.mContext = ctx;
		
		this.height = Utils.dpToPx(ctx, HEIGHT_DEFAULT);
		this.bgColor = Color.parseColor(BG_DEFAULT);
		this.fgColor = Color.parseColor(FG_DEFAULT);
		this.highlight = Color.parseColor(HIGHLIGHT_DEFAULT);
		this.tabs = new ArrayList<Tab>();
		
		this.imageLoader = ImageLoader.getInstance();
		this.imageLoader.init(ImageLoaderConfiguration.createDefault(ctx));
		this.options = ListUtils.getListDisplayImageOptions();
	}
	
	public void setContext(Context ctx) {
		this.mContext =ctx;
	}
	
	public void setTabWidget(TabWidget tabWidget) {
		this.mTabWidget = tabWidget;
	}
	
	public void load() {
		updateTheme();
		
		initTabs();
	}
	
	@Override
	public void onClick(View v) {
		// Each tab view carries its Tab as the tag, set by createTextTab and createImageTab;
		// tabs.indexOf finds it by equals, giving its place in the list.
		Tab viewTab = (Tab) v.getTag();
		openTab(viewTab.name);
		setCurrentTab(tabs.indexOf(viewTab));
	}
	
	protected abstract void openTab(String tabName);
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}
	
	public void setFgColor(int fgColor) {
		this.fgColor = fgColor;
	}
	
	public void setHighlight(int highlight) {
		this.highlight = highlight;
	}
	
	protected void initTabs() {
		// Clearing first lets load run again without duplicating tab views. mTabWidget must
		// already be set here, as this path has no null check, unlike updateTheme.
		if (mTabWidget.getChildCount() > 0)
			mTabWidget.removeAllViews();
		
		if (tabs.size() > 0) {
			for (Tab tab : tabs) {
				// A tab with neither an image URL nor a drawable resource becomes a text tab; any
				// image source makes an image tab, where the drawable wins over the URL.
				if (tab.imgUrl == null && tab.imgDrawable == null) {
					createTextTab(tab);
				} else {
					createImageTab(tab);
				}
			}
		}
	}
	
	protected void createTextTab(Tab tab) {
		TextView view = new TextView(mContext);
		view.setText(tab.title);
        view.setGravity(Gravity.CENTER);
        view.setTag(tab);
        mTabWidget.addView(view);
        
        view.setBackgroundColor(bgColor);
        
        // The selected tab gets the highlight color and every other tab the foreground color.
        if (tabs.indexOf(tab) == currentTab) {
        	view.setTextColor(highlight);
        } else {
        	view.setTextColor(fgColor);
        }
        
        view.setContentDescription(tab.title);
        
        view.setOnClickListener(this);
	}
	
	protected void createImageTab(Tab tab) {
		ImageButton view = new ImageButton(mContext);
        view.setTag(tab);
        mTabWidget.addView(view);
        
        view.setBackgroundColor(bgColor);
        view.setColorFilter(highlight);
        if (tab.imgDrawable != null) {
        	view.setImageResource(tab.imgDrawable);
        } else if (tab.imgUrl != null) {
        	imageLoader.displayImage(tab.imgUrl, view);
        }
        
        // Same selection rule as text tabs, applied as a color filter on the image.
        if (tabs.indexOf(tab) == currentTab) {
        	view.setColorFilter(highlight);
        } else {
        	view.setColorFilter(fgColor);
        }
        
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setContentDescription(tab.title);
        view.setOnClickListener(this);
	}
	
	protected void updateTheme() {
		// Subclass values are pulled in first so the height and colors below use them.
		updateThemeValues();
		
		if (mTabWidget != null) {
			RelativeLayout.LayoutParams layoutParams;
			
			if (mTabWidget.getLayoutParams() != null)
				layoutParams = (RelativeLayout.LayoutParams) mTabWidget.getLayoutParams();
			else 
				layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
			
			// The height is forced even onto existing params, and fgColor fills both the dividers
			// and the widget background behind the tabs.
			layoutParams.height = height;
			mTabWidget.setLayoutParams(layoutParams);
			mTabWidget.setDividerDrawable(new ColorDrawable(fgColor));
			mTabWidget.setBackgroundColor(fgColor);
			// Recolors any existing children; load then rebuilds the tabs, which read currentTab
			// again for their colors.
			setCurrentTab(currentTab);
		}
	}
	
	protected void setCurrentTab(int tabIndex) {
		currentTab = tabIndex;
		
		// The index is stored even when no views exist yet, so tabs built later by initTabs pick
		// it up.
		if (mTabWidget == null || mTabWidget.getChildCount() < 1)
			return;
		
		// Two passes: every other tab gets fgColor, then the chosen one gets the highlight. With
		// three tabs and index 1, tabs 0 and 2 get fgColor and tab 1 the highlight.
		for (int i = 0; i < mTabWidget.getChildCount(); i++) {
			if (i != currentTab) {
				View tabView = mTabWidget.getChildTabViewAt(i);
				if (tabView instanceof TextView) {
					((TextView) tabView).setTextColor(this.fgColor);
				} else if (tabView instanceof ImageButton) {
					((ImageButton) tabView).setColorFilter(fgColor);
				}
			}
		}
		
		View tabView = mTabWidget.getChildTabViewAt(currentTab);
		if (tabView instanceof TextView) {
			((TextView) tabView).setTextColor(this.highlight);
		} else if (tabView instanceof ImageButton) {
			((ImageButton) tabView).setColorFilter(highlight);
		}
	}
	
	protected abstract void updateThemeValues();
}
