/*
 * An action bar module that shows a row of icon buttons with separators between them and a
 * drop-shadow view beneath. Items are kept in menuItems and made into ImageViews even before the
 * module has a view; invalidate empties moduleView, treated as a LinearLayout, and re-adds every
 * item with a separator before all but the first. onAttach sets padding, background and the
 * shadow, then calls invalidate. A click turns the item's target into a URI and either launches it
 * inside a ScreenRendererActivity or returns it as the activity result. getInstance shares one
 * static instance, and styleSuperBar applies theme variables to it.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.ScreenRendererActivity;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils;
import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickAccessModule extends ActionBarModule {
	public static final String NAME = "QuickAccess";
	protected static final int LAYOUT = R.layout.quickaccess_actionbar_module;
	protected static final int DEFAULT_ICON = R.drawable.badimage;
	protected List<ImageView> menuItems;
	protected boolean visible;
	protected boolean dropShadowVisible;
	protected int containerHeight;
	protected int separatorWidth;
	// The padding to set for each item in the menu;
	// Used by all the menu items.
	protected int menuItemPadding;
	protected int dropShadowHeight;

	protected static final int DEFAULT_BAR_HEIGHT = 40;

	/**
	 * Shared through getInstance; it is built with the first context passed in, and later contexts
	 * are ignored.
	 */
	protected static QuickAccessModule instance = null;
	
	// Fragment passed along when a QuickBar icon launches its URI.
	protected Fragment activeFragment;
	
	protected int backgroundColor;
	
	public static QuickAccessModule getInstance(Context context) {
		if(instance == null) {
			instance = new QuickAccessModule(context);
		}
		return instance;
	}
	
	public QuickAccessModule(Context context) {
		super(context, NAME, LAYOUT);
		// init reads context, so it relies on the super constructor having stored it.
		init();
	}
	
	public int getVersion() {
		return menuVersion;
	}
	protected int menuVersion;
	
	public void setVersion(int version) {
		menuVersion = version;
	}
	
	@Override
	public void setHeight(int height) {
		// The height is in dp and converted to pixels; it is applied at once only if moduleView
		// exists, otherwise only the field changes.
		this.containerHeight = Utils.dpToPx(this.context, height);
		if(moduleView != null) {
			RelativeLayout.LayoutParams containerLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.containerHeight);
			moduleView.setLayoutParams(containerLayout);
		}
	}
	
	public int getId() {
		return R.id.quick_access_menu;
	}
	
	public void setActiveFragment(Fragment activeFragment) {
		// A fragment tagged MessageCenterFragment is ignored, so the previous fragment stays the
		// launch target; null is accepted and clears it.
		if(activeFragment != null && activeFragment.getTag() != null && activeFragment.getTag().equals("MessageCenterFragment")) {
			//do nothing
		} else {
			this.activeFragment = activeFragment;
		}
	}
	
	public void addMenuItem(String image, String caption, String url) {
		ImageView menuItem = createMenuItem(image, caption, url);
		this.menuItems.add(menuItem);
		if(moduleView != null) {
			// Zero width with weight 1 shares the row equally; separators weigh 0.25, so three
			// items total 3.5 and each item gets 1/3.5, about 28.6% of the width.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
	    menuItem.setLayoutParams(params);
			// A separator goes before every item except the first: for the second item, size is 2,
			// 2 - 1 > 0, so a separator is inserted.
			this.insertItem(menuItem, this.menuItems.size() - 1 > 0 ? true : false);			
		}		
	}
	
	public void loadMenuItems(JSONArray menuItemsJson) {
		for(int i = 0; i < menuItemsJson.length(); i++) {
			try {
				JSONObject menuItem = menuItemsJson.getJSONObject(i);
				// Missing keys become null: no caption means no content description, and no target
				// makes the item do nothing when clicked, since onItemClick needs a non-null url.
				ImageView item = createMenuItem(menuItem.optString("image", null), menuItem.optString("caption", null), menuItem.optString("target", null));
				menuItems.add(item);
				if(moduleView != null) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			    item.setLayoutParams(params);
					this.insertItem(item, this.menuItems.size() - 1 > 0 ? true : false);
				}
			}
			catch(JSONException jex) {
				// A malformed entry is skipped and the remaining entries still load.
				jex.printStackTrace();
			}
		}
	}
	
	public void addMenuItem(int index, String image, String caption, String url) {
		ImageView menuItem = createMenuItem(image, caption, url);
		// index must lie in 0..size or the list throws; invalidate then re-lays out all items if
		// the view exists.
		this.menuItems.add(index, menuItem);
		this.invalidate();
	}
	
	public void removeMenuItem(int index) {
		menuItems.remove(index);
		if(this.moduleView != null) {
			this.invalidate();
		}
	}

	/**
	 * moduleView is used unchecked here, so this must only be called after the module has
	 * attached.
	 */
	public void clearMenu() {
		((LinearLayout)moduleView).removeAllViews();
		menuItems.clear();		
	}
	
	public int getItemCount() {
		return menuItems.size();
	}

	@Override
	public void onAttach(FlexibleActionBarActivity activity, ViewGroup attachPoint) {
		super.onAttach(activity, attachPoint);
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		float logicalDensity = metrics.density;
		// Rounds 10dp to pixels; at density 2.0 that gives 20.5, truncated to 20. Items made
		// before the first attach keep the padding they were created with.
		this.menuItemPadding = (int) (10 * logicalDensity + 0.5f);
		this.moduleView.setBackgroundColor(backgroundColor);
		
		// Attach the drop shadow
		this.dropShadow = new LinearLayout(activity);
		RelativeLayout.LayoutParams params;
		if(this.dropShadow.getLayoutParams() != null) {
			params = (RelativeLayout.LayoutParams) this.dropShadow.getLayoutParams();
		} else {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(activity, 5));
		}
		params.height = Utils.dpToPx(activity, 5);
		// Places the shadow under the view whose id is quick_access_menu, the same id getId
		// reports.
		params.addRule(RelativeLayout.BELOW, R.id.quick_access_menu);
		this.dropShadow.setLayoutParams(params);
		this.dropShadow.setBackgroundResource(R.drawable.drop_shadow);
		attachPoint.addView(dropShadow);
		// Shown only while the shadow is enabled and the module is visible; INVISIBLE, unlike
		// GONE, keeps its 5dp of space.
		this.dropShadow.setVisibility(this.dropShadowVisible && this.visible ? View.VISIBLE : View.INVISIBLE);
		this.dropShadowHeight = params.height;
		// Attach the menu items
		this.invalidate();
		// A module hidden before attaching gets GONE applied after its items are built.
		if(!this.visible) {
			this.moduleView.setVisibility(View.GONE);
			this.toggleDropshadow();
		}
	}

	public void invalidate() {
		if(this.moduleView != null) {
			((LinearLayout)this.moduleView).removeAllViews();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			for(int i = 0; i < this.menuItems.size(); i++) {
				ImageView item = this.menuItems.get(i);
				// A view can have only one parent, so each item is detached from its old one
				// first; otherwise addView would throw IllegalStateException.
				ViewGroup parent = (ViewGroup) item.getParent();
				if(parent != null)
					parent.removeView(item);
				item.setLayoutParams(params);
				this.insertItem(item, i > 0 ? true : false);				
			}
		}
	}
	
	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
		if(this.moduleView != null)
			this.moduleView.setBackgroundColor(color);
	}
	
	public void setDropShadowEnabled(boolean enabled) {
		if(this.dropShadowVisible != enabled) {
			this.dropShadowVisible = enabled;
			if(this.dropShadow != null) {
				this.toggleDropshadow();
			}
		}
	}
	
	protected void insertItem(ImageView item, boolean insertSpacing) {
		if(insertSpacing) {
			((LinearLayout)moduleView).addView(this.createSeparator());
		}
		((LinearLayout)moduleView).addView(item);
	}

	protected void init() {
		visible = true;
		menuItems = new ArrayList<ImageView>();
		menuVersion = 0;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float logicalDensity = metrics.density;
		// One dp rounded up to whole pixels, for example 1.5 becomes 2.
		separatorWidth = (int) Math.ceil(1 * logicalDensity);
		dropShadowVisible = true;
		containerHeight = Utils.dpToPx(this.context, DEFAULT_BAR_HEIGHT);
		// Transparent until setBackgroundColor is called.
		this.backgroundColor = 0x00000000;
	}
	
	protected ImageView createMenuItem(String image, String caption, final String url) {   
 		ImageView menuItem = new ImageView(context);
		menuItem.setClickable(true);
		menuItem.setPadding(menuItemPadding, menuItemPadding, menuItemPadding, menuItemPadding);
		if (caption != null) {
			menuItem.setContentDescription(caption);
		}
		setIcon(menuItem, image);
		menuItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// clickable is checked at click time, so disabling the module also disables items
				// that already exist.
				onItemClick(url);
			}
		});
		return menuItem;
	}
	
	protected View createSeparator() {
		View separator = this.activity.getLayoutInflater().inflate(R.layout.quickaccess_actionbar_separator, ((LinearLayout)moduleView), false);
		LinearLayout.LayoutParams sepLayout = new LinearLayout.LayoutParams(0,
        LinearLayout.LayoutParams.MATCH_PARENT, 0.25f);
		separator.setLayoutParams(sepLayout);
		return separator;
	}
	
	protected void onItemClick(String url) {		
		if (clickable && url != null) {
			String uri = url;
			if(!url.contains("://")) {
				// A target with no scheme gets the app's scheme from SyncEngine, so "news/5"
				// becomes "<scheme>://news/5".
				uri = SyncEngine.urlscheme(context) + "://" + url;
			}
			// The action is logged with the target as given, before any scheme prefix.
			UserDatabase.logAction(context, "QuickBar Button Tapped", url);
			
			// Finish activity and set result to uri string
			try {
				// Inside a ScreenRendererActivity the URI is launched in place, with the activity
				// cast to PanesActivity. Otherwise the URI goes back to the caller as the "uri"
				// extra with RESULT_OK and the activity finishes. Any exception is printed and the
				// click has no further effect.
				if (activity instanceof ScreenRendererActivity) {
					((PanesActivity) activity).hideKeyboard();
					PanesURILauncher.launchUri(activity, Uri.parse(uri), activeFragment);
				} else {
					Intent uriIntent = new Intent();
					uriIntent.putExtra("uri", uri);
					activity.setResult(Activity.RESULT_OK, uriIntent);
					activity.finish();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void show() {
		if(!visible) {
			visible = true;
			if(moduleView != null)
				moduleView.setVisibility(View.VISIBLE);
			this.toggleDropshadow();
		}
	}
	
	protected void setIcon(ImageView view, String resource) {
		Utils.setImageInView(activity, view, resource);
	}
	
	public void hide() {
		if(visible) {
			visible = false;
			if(moduleView != null) {
				moduleView.setVisibility(View.GONE);
			}
			this.toggleDropshadow();
		}
	}
		
	public boolean enabled() {
		return this.visible;
	}
	
	public void setEnabled(boolean enabled) {
		if(this.visible != enabled) {
			// The flag is set to the opposite of the target first so that show or hide, which act
			// only on a change, pass their guard. For example, with visible true and enabled
			// false, visible stays true and hide then sets it to false and applies GONE.
			this.visible = !enabled;
			if(enabled) {
				this.show();
			}
			else
				this.hide();
		}
	}
	
	public boolean isVisible() {
		return this.visible;
	}
	
	protected void toggleDropshadow() {
		if(this.dropShadow != null) {
			this.dropShadow.setVisibility(this.dropShadowVisible && this.visible ? View.VISIBLE : View.INVISIBLE);
			// bringToFront keeps the shadow drawn above siblings added after it.
			this.dropShadow.bringToFront();
		}
	}

	public void setDropShadowTarget(View viewById) {
		this.dropShadowTarget = viewById;
		// Storing the target only triggers a refresh of the shadow's visibility.
		this.toggleDropshadow();
	}
	
	protected View dropShadow;
	protected View dropShadowTarget;	
	
	public static void styleSuperBar(QuickAccessModule superBar, Map<String, ThemeVariable> themeVariables) {
		// Null arguments are ignored. A bad colour makes Color.parseColor throw, a bad height
		// makes parseInt throw, the height is in dp, and shadow-hidden is inverted to become the
		// enabled flag.
		if (superBar == null || themeVariables == null) return;
		if (themeVariables.containsKey("super-bar-bg")) {
			superBar.setBackgroundColor(Color.parseColor(themeVariables.get("super-bar-bg").value));
		}
		if (themeVariables.containsKey("super-bar-height")) {
			superBar.setHeight(Integer.parseInt(themeVariables.get("super-bar-height").value));
		}
		if (themeVariables.containsKey("super-bar-shadow-hidden")) {
			superBar.setDropShadowEnabled(!Boolean.parseBoolean(themeVariables.get("super-bar-shadow-hidden").value));
		}
	}
}
