/*
 * Base fragment for screens in a panes activity that share a FlexibleActionBar. While the fragment
 * is visible it times a named action and records it through UserDatabase or ShellStats. It adds
 * its own menu views to the action bar when resumed or shown, and removes them when paused or
 * hidden. A static stack of SurfaceViews, shared by all instances, keeps only the topmost surface
 * in front. The host activity is stored in onAttach, and parentView must be set by the
 * four-argument onCreateView before onActivityCreated and onResume use it.
 */
package com.talnora.android.followme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.ContextualHelp.HelpManager;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBar;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.FlexibleActionBar.QuickAccessModule;
import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Subclasses build their layout through the four-argument onCreateView. They can override
 * populateActionBarMenuItems, shouldContinueBack and deactivate, and can set the protected flags
 * before the lifecycle callbacks read them.
 */
public class TimedFragment extends Fragment implements
		FlexibleActionBar.Listener {
	/**
	 * Name of the timed action; while it is null, startTiming and stopTiming do nothing.
	 */
	private String timedAction;
	private String timedId;
	/**
	 * When null, getSecondaryId falls back to timedId.
	 */
	private String secondaryId;
	private String actionBarTitle;
	protected FlexibleActionBar actionBar;
	protected DefaultModule defaultBar;
	protected QuickAccessModule quickAccessBar;
	/**
	 * Remembered so each onResume applies show or hide to the action bar again; hideActionBar
	 * clears it.
	 */
	protected boolean actionBarVisibile = true;
	/**
	 * Set from the "quickBarEnabled" feature flag (default true) in onActivityCreated. onResume
	 * uses it to enable the quick access module and to decide whether the home button is shown.
	 */
	protected boolean quickAccessBarVisible = true;

	private String timedSubId;

	protected static Drawable background;
	protected static String backgroundPath;

	public String fragmentTag;
	/**
	 * Shared by every instance; the last element is the surface currently drawn on top. The
	 * synchronized list guards single calls, not the get-after-size sequences in onStart and
	 * onStop.
	 */
	protected static List<SurfaceView> surfaceViews = Collections
			.synchronizedList(new ArrayList<SurfaceView>());
	protected SurfaceView surfaceView = null;
	private ScreenRendererFragment.RefreshDashboardListener refreshDashboardListener;
	protected boolean useActionBar = true;
	protected boolean inSidebar = false;
	protected boolean enableBackButton = true;
	/**
	 * On a panes tablet, false selects the secondary action bar and disables the back icon.
	 */
	public boolean leftPaneFragment = true;

	protected boolean useCustomBackground = true;

	/**
	 * Set once the web background is applied, so later setupBackgroundWebView calls skip it.
	 */
	protected boolean customBackgroundApplied;
	protected FlexibleActionBarActivity activity;
	protected HelpManager helpManager;
	/**
	 * Keeps the repeated startTiming calls from setTimedAction, onStart and onResume to a single
	 * recorded start until stopTiming runs.
	 */
	private boolean isTiming = false;
	/**
	 * Static and replaced on every onAttach, so speakText always uses the engine of the most
	 * recently attached instance.
	 */
	private static FMTextToSpeech textToSpeech;
	/**
	 * Built lazily in onActionBarAttach; setting it back to null makes the next attach call
	 * populateActionBarMenuItems again.
	 */
	protected List<View> actionbarMenuItems;
	/**
	 * When non-null, these views are put back on the default bar in onActionBarDetach.
	 */
	List<View> originalMenuItems;

	private boolean menuItems = true;
	/**
	 * True makes attach and detach use attachLast and detachLast instead of attach and detach.
	 */
	private boolean onlyActiveMenu = false;
	/**
	 * When true, toggleBackButton leaves the icon's click action as it is.
	 */
	boolean backButtonOverride = false;
	protected View parentView;
	private boolean initializationComplete = false;
	Drawable listPopoutMenuIcon;

	public static final String AB_ACTIONS = "Actions";
	public static final String AB_CLOSE = "Close";
	public static final String AB_FAVORITE = "Favorite";
	public static final String AB_VISITED = "Visited";
	public static final String AB_SEND = "Send";
	public static final String AB_FILTER = "Filter";
	public static final String AB_SEARCH = "Search";
	public static final String AB_SAVE = "Save";
	public static final String AB_SETTINGS = "Settings";
	public static final String AB_TWEET = "Tweet";
	public static final String AB_MESSAGE = "Message";
	public static final String AB_ADD = "Add";
	public static final String AB_SYNC = "Sync";
	public static final String AB_TIPSHEET = "Tip Sheet";
	public static final String AB_FAVORITE_LV = "Favorite_";
	public static final String AB_DASH_SEARCH = "Search_";
	public static final String AB_DASH_SYNC = "Sync_";
	public static final String AB_DASH_SETTINGS = "Settings_";

	/**
	 * The cast throws ClassCastException if the host is not a FlexibleActionBarActivity. The
	 * primary bar is used unless this is a right-pane fragment on a panes tablet.
	 */
	public void onAttach(Activity act) {
		super.onAttach(act);
		activity = (FlexibleActionBarActivity) act;
		actionBar = (leftPaneFragment || !Utils.isPanesTablet(activity)) ? activity
				.getFlexibleActionBar() : activity
				.getFlexibleActionBarSecondary();
		// A new engine is created per attach and overwrites the shared static one.
		textToSpeech = new FMTextToSpeech(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Applies any value given to setOrientation before this point; the default is unspecified.
		updateScreenOrientation();
		setUseActiveFragmentMenuOnly(true);
		// parentView must already exist here, so onCreateView has to have stored it.
		parentView.setBackgroundColor(Color.WHITE);
		if (useCustomBackground) {
			setupBackgroundWebView();
		}
		setUseActiveFragmentMenuOnly(true);
		// Chosen again so that a leftPaneFragment value changed after onAttach takes effect.
		actionBar = (leftPaneFragment || !Utils.isPanesTablet(activity)) ? activity
				.getFlexibleActionBar() : activity
				.getFlexibleActionBarSecondary();
		if (actionBar != null) {
			defaultBar = (DefaultModule) actionBar.getModule("Default");
			quickAccessBarVisible = SyncEngine.isFeatureEnabled(activity,
					"quickBarEnabled", true);
            // Only right-pane fragments register with the quick access module here; onResume
            // registers every fragment.
            if (!leftPaneFragment) {
                quickAccessBar = (QuickAccessModule) actionBar.getModule("QuickAccess");
                if (quickAccessBar != null) {
                    quickAccessBar.setActiveFragment(this);
                }
            }
		}
		// getBaseOverflowMenu uses this icon, so menus built before this point get a null image.
		listPopoutMenuIcon = activity.getResources().getDrawable(
				R.drawable.android_menu_icon_white_square);
	}

	/**
	 * MessageCenterFragment never gets the web background. For other fragments, Utils reports
	 * whether the background was applied, and that result blocks any repeat.
	 */
	protected void setupBackgroundWebView() {
		if (!(this instanceof MessageCenterFragment) && !customBackgroundApplied) {
			customBackgroundApplied = Utils.applyBackgroundWebView(activity,
					parentView);
		}
	}

	protected boolean isCustomBackgroundEnabled() {
		return useCustomBackground;
	}

	/**
	 * Besides clearing the flag, hides a web background that is already shown (id webBackground).
	 * After this, onResume paints parentView white instead.
	 */
	protected void disableCustomBackground() {
		useCustomBackground = false;
		if (customBackgroundApplied) {
			WebView backgroundWebView = (WebView) parentView
					.findViewById(R.id.webBackground);
			if (backgroundWebView != null) {
				backgroundWebView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * onCreate runs after onAttach, so activity is already set here. helpManager stays null unless
	 * the host is one of the two checked types.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (activity instanceof ScreenRendererFragment.RefreshDashboardListener) {
			refreshDashboardListener = (ScreenRendererFragment.RefreshDashboardListener) activity;
			helpManager = HelpManager.getInstance(activity);
		} else if (activity instanceof ShellFragmentActivity) {
			helpManager = HelpManager.getInstance(activity);
		}
	}

	/**
	 * Starts recording at once. If timing is already running, startTiming returns without
	 * recording, and the next stopTiming uses this new name.
	 */
	protected void setTimedAction(String action) {
		timedAction = action;
		startTiming();
	}

	protected void setTimedId(String id) {
		timedId = id;
	}

	protected String getTimedAction() {
		return timedAction;
	}

	protected void setSecondaryId(String id) {
		secondaryId = id;
	}

	/**
	 * Example: timedId "12" and no secondary id returns "12"; after setSecondaryId("7") it returns
	 * "7".
	 */
	public String getSecondaryId() {
		return (secondaryId != null) ? secondaryId : timedId;
	}

	/**
	 * Skipped when the bar is unused, when the fragment is in the sidebar, or when there is no
	 * bar. Active-menu-only fragments use attachLast.
	 */
	protected void attachActionBar() {
		if (useActionBar && !inSidebar && actionBar != null && useActionBar) {
			if (!useActiveFragmentMenuOnly())
				actionBar.attach(this);
			else
				actionBar.attachLast(this);
		}
	}

	/**
	 * The title is cleared through a posted runnable, so on a background thread it may run after
	 * the detach below. defaultBar must be set by then.
	 */
	protected void detachActionBar() {
		if (useActionBar && !inSidebar) {
			if (actionBar != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						defaultBar.setTitle("");
					}
				});
			}
			if (actionBar != null && useActionBar) {
				if (!useActiveFragmentMenuOnly())
					actionBar.detach(this);
				else
					actionBar.detachLast(this);
			}
		}
	}

	/**
	 * Empty hook for subclasses.
	 */
	public void deactivate() {
	}

	/**
	 * Hiding or showing a fragment in a transaction does not pause or resume it, so the action bar
	 * menu is moved here instead.
	 */
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			detachActionBar();
		} else {
			attachActionBar();
		}
	}

	/**
	 * Surface trace: with stack [A] and this fragment owning B, A loses top z-order and is set to
	 * GONE, B is pushed and shown on top. If this fragment has no surface, A stays visible but no
	 * longer on top.
	 */
	public void onStart() {
		startTiming();
		super.onStart();

		// bring this fragment's surface view to the top and hide the previous
		// one
		SurfaceView prevSurfaceView = null;
		int numSurfaceViews = surfaceViews.size();
		if (numSurfaceViews > 0) {
			prevSurfaceView = surfaceViews.get(numSurfaceViews - 1);
			prevSurfaceView.setZOrderOnTop(false);
			if (surfaceView == null) {
				prevSurfaceView.setVisibility(View.VISIBLE);
			}
		}
		if (surfaceView != null) {
			if ((prevSurfaceView != null) && (prevSurfaceView != surfaceView)) {
				prevSurfaceView.setVisibility(View.GONE);
			}
			// Prevents a restart from pushing the same surface twice.
			if (!surfaceViews.contains(surfaceView)) {
				surfaceViews.add(surfaceView);
			}
			surfaceView.setZOrderOnTop(true);
			surfaceView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Records to UserDatabase when SyncEngine has an abbreviation or the host is a
	 * ScreenRendererActivity, otherwise to ShellStats.
	 */
	protected void startTiming() {
		if (timedAction != null && !isTiming) {
			if (SyncEngine.abbreviation(activity) != null
					|| activity instanceof ScreenRendererActivity) {
				UserDatabase.timeAction(activity, timedAction, timedId,
						timedSubId);
			} else {
				ShellStats.timeAction(activity, timedAction, timedId,
						timedSubId);
			}
			isTiming = true;
		}
	}

	/**
	 * The condition is the negation of the one in startTiming, so a stop goes to the same store as
	 * its start. It does not check isTiming and always clears it.
	 */
	public void stopTiming() {
		if (timedAction != null) {
			if (SyncEngine.abbreviation(activity) == null
					&& !(activity instanceof ScreenRendererActivity)) {
				ShellStats.stopTimingAction(activity, timedAction, timedId,
						timedSubId);
			} else {
				UserDatabase.stopTimingAction(activity, timedAction, timedId,
						timedSubId);
			}
			isTiming = false;
		}
	}

	/**
	 * Timing stops and the menu leaves the shared bar before the fragment is paused.
	 */
	public void onPause() {
		stopTiming();
		detachActionBar();
		super.onPause();
	}

	/**
	 * Modules are fetched again because the bar may have changed since onActivityCreated. The
	 * quick access module is enabled from the flag only when it is first fetched here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		startTiming();
		if (actionBar != null) {
			defaultBar = (DefaultModule) actionBar.getModule("Default");
			if (quickAccessBar == null
					&& actionBar.getModule("QuickAccess") != null) {
				quickAccessBar = (QuickAccessModule) actionBar
						.getModule("QuickAccess");
				quickAccessBar.setEnabled(quickAccessBarVisible);
			}
            if (quickAccessBar != null) {
                quickAccessBar.setActiveFragment(this);
            }
			// The home button appears only when the quick access bar is hidden.
			defaultBar.showHomeButton(!quickAccessBarVisible);
			if (actionBarTitle != null) {
				defaultBar.setTitle(actionBarTitle);
			}
			if (actionBarVisibile) {
				actionBar.show();
			} else {
				actionBar.hide();
			}
			attachActionBar();
			// An action bar container with no children is redrawn through invalidate.
			if (actionBar.getActionBarContainer() != null
					&& actionBar.getActionBarContainer().getChildCount() < 1) {
				actionBar.invalidate();
			}
		}
		attachActionBar();
		if (useCustomBackground) {
			setupBackgroundWebView();
		} else {
			parentView.setBackgroundColor(Color.WHITE);
		}
	}

	/**
	 * Pops the last pane unless a subclass's shouldContinueBack returns false; hardwarePressed is
	 * not read here.
	 */
	public void onBackPressed(boolean hardwarePressed) {
		if (shouldContinueBack()) {
			popLastFragment();
		}
	}

	/**
	 * Not the framework override: subclasses call it with a layout id. Retaining the instance
	 * keeps it across configuration changes, and the stored parentView backs findViewById and the
	 * background logic.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, int resource) {
		setRetainInstance(true);
		parentView = inflater.inflate(resource, container, false);
		return parentView;
	}

	public String getActionBarTitle() {
		return actionBarTitle;
	}

	/**
	 * Reposts the stored title on the UI thread; does nothing until a title has been set while a
	 * bar exists.
	 */
	public void updateText() {
		if (actionBar != null && actionBarTitle != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					defaultBar.setTitle(actionBarTitle);
				}
			});
		}
	}

	/**
	 * The title is stored only when a bar exists, so a call made before onAttach is lost and
	 * onResume cannot restore it.
	 */
	public void setActionBarTitle(String title) {
		if (actionBar != null && title != null) {
			actionBarTitle = title;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					defaultBar.setTitle(actionBarTitle);
				}
			});
		}
	}

	public void updateActionBarTitle() {
		if (actionBar != null && actionBarTitle != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					defaultBar.setTitle(actionBarTitle);
				}
			});
		}
	}

	/**
	 * The subtitle is not stored, so onResume does not restore it.
	 */
	public void setActionBarSubtitle(String subtitle) {
		if (actionBar != null && subtitle != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					defaultBar.setSubtitle(subtitle);
				}
			});
		}
	}

	/**
	 * Does nothing before any instance has been attached.
	 */
	protected static void speakText(String text) {
		if (textToSpeech != null) {
			textToSpeech.speakText(text);
		}
	}

	protected void setTimedSubId(String id) {
		timedSubId = id;
	}

	/**
	 * Pops this fragment's surface and makes the new top visible. Example: stack [A, B] and B
	 * stops gives [A], with A visible.
	 */
	public void onStop() {
		super.onStop();
		// stop speech service if needed.
		textToSpeech.stop();

		if (surfaceView != null) {
			surfaceView.setZOrderOnTop(false);
			surfaceViews.remove(surfaceView);
			int numSurfaceViews = surfaceViews.size();
			if (numSurfaceViews > 0) {
				surfaceViews.get(numSurfaceViews - 1).setVisibility(
						View.VISIBLE);
			}
		}
	}

	/**
	 * Any exception from Utils is printed and treated as not a tablet.
	 */
	protected boolean isPanesTablet() {
		boolean isTablet = false;
		try {
			isTablet = Utils.isPanesTablet(activity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isTablet;
	}

	/**
	 * Posted to the UI thread. The helpers below call the PanesActivity directly on the current
	 * thread, and each one throws if the host is not a PanesActivity.
	 */
	protected void popLastFragment() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				((PanesActivity) activity).popLastFragment();
			}
		});
	}

	protected void popLastFragmentSync(PanesActivity.PopFragmentListener popFragmentListener) {
		((PanesActivity) activity).popLastFragmentSync(popFragmentListener);
	}

	public void replaceFragment(Fragment newFragment) {
		((PanesActivity) activity).replaceFragment(this, newFragment);
	}

	protected void popBackTo(int index) {
		((PanesActivity) activity).popBackTo(index);
	}

	protected void hideKeyboard() {
		((PanesActivity) activity).hideKeyboard();
	}

	/**
	 * Focus is requested first so the soft keyboard targets this field.
	 */
	protected void showKeyboard(EditText input) {
		input.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
	}

	public void addMenuItems(Menu menu) {
	}

	public void setHasMenuItems(boolean set) {
		menuItems = set;
	}

	public boolean hasMenuItems() {
		return menuItems;
	}

	public void setUseActiveFragmentMenuOnly(boolean useSingle) {
		onlyActiveMenu = useSingle;
	}

	public boolean useActiveFragmentMenuOnly() {
		return onlyActiveMenu;
	}

	protected void populateActionBarMenuItems(List<View> items) {
	}

	/**
	 * Dismisses an open overflow popup when the configuration changes.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (listPopupWindow != null && listPopupWindow.isShowing()) {
			listPopupWindow.dismiss();
		}
	}

	// the actionbar functionality below
	@Override
	public void onActionBarAttach() {
		if (actionbarMenuItems == null) {
			actionbarMenuItems = new ArrayList<View>();
			populateActionBarMenuItems(actionbarMenuItems);
		}
		if (!(this instanceof MessageCenterFragment))
			defaultBar.removeAllViews();

		toggleBackButton();
		setMenuItems();

		updateText();
	}

	/**
	 * Takes this fragment's views off the default bar and restores originalMenuItems when set.
	 */
	@Override
	public void onActionBarDetach() {
		if (actionbarMenuItems != null)
			defaultBar.removeViews(actionbarMenuItems);
		if (originalMenuItems != null) {
			defaultBar.addViews(originalMenuItems);
		}
	}

	/**
	 * Setting the list to null between detachAll and reattachAll makes onActionBarAttach rebuild
	 * it through populateActionBarMenuItems.
	 */
	protected void rebuildActionBarMenuItems() {
		actionBar.detachAll();
		actionbarMenuItems = null;
		actionBar.reattachAll();
	}

	/**
	 * Returning false blocks both onBackPressed and the back icon from popping.
	 */
	protected boolean shouldContinueBack()// use to stop onBackPressed when
											// required
	{
		return true;
	}

	/**
	 * && binds tighter than ||, so a non-dashboard fragment returns early when its arguments
	 * contain "menuFragment" or when it is a MessageCenterFragment. The dashboard icon toggles the
	 * side menu; other icons go to the dashboard when home is enabled, otherwise they go back.
	 */
	protected void toggleBackButton() {
		// check if it is not in the main dash, then show the back button.
		boolean isDashboardFragment = isDashboardFragment();
		if (!isDashboardFragment) {
			Bundle args = getArguments();
			// menu fragments and the message center keep the current icon
			if (args != null && args.containsKey("menuFragment")
					|| this instanceof MessageCenterFragment) {
				return;
			}
		}

		defaultBar
				.setIconEnabled(enableBackButton
						&& (leftPaneFragment || !Utils
								.isPanesTablet(activity)));

		// isDashboardFragment is true only for ScreenRendererFragment, so this cast holds.
		if (isDashboardFragment && isActiveFragment()) {
			((ScreenRendererFragment) this).updateMessageCenterIcon();
		} else {
			defaultBar.resetIcon();
		}

		if (!backButtonOverride) {
			if (!isDashboardFragment) {
				defaultBar.setIconAction(new View.OnClickListener() {
					public void onClick(View v) {
						if (defaultBar.isHomeButtonEnabled()) {
							PanesURILauncher.launchDashboard(activity,
									TimedFragment.this);
						} else if (shouldContinueBack()) {
							onBackPressed(false);
						}
					}
				});
			} else {
				defaultBar.setIconAction(new View.OnClickListener() {
					public void onClick(View v) {
						PanesActivity panesActivity = (PanesActivity) activity;
						if (panesActivity.isMenuOpen()) {
							panesActivity.hideMenu();
						} else {
							panesActivity.showMenu();
						}
					}
				});
			}
		}
	}

	protected void setMenuItems() {
		if (actionbarMenuItems != null && actionbarMenuItems.size() > 0) {
			defaultBar.addViews(actionbarMenuItems);
		}
	}

	protected void removeMenuItems() {
		if (actionbarMenuItems != null && actionbarMenuItems.size() > 0) {
			defaultBar.removeViews(actionbarMenuItems);
		}
	}

	/**
	 * The next onActionBarAttach repopulates the menu.
	 */
	public void clearMenuItems() {
		actionbarMenuItems = null;
	}

	protected boolean isInitializationComplete() {
		return initializationComplete;
	}

	protected void initializationComplete() {
		initializationComplete = true;
	}

	/**
	 * Valid only after onCreateView has set parentView.
	 */
	protected View findViewById(int id) {
		return parentView.findViewById(id);
	}

	protected Drawable getActionBarDrawable(int id) {
		return Utils.getActionBarDrawable(activity, id);
	}

	/**
	 * The activity starts the intent, so the result reaches the activity's onActivityResult, not
	 * this fragment's.
	 */
	public void startActivityForResult(Intent intent, int requestCode) {
		disableSplashScreen();
		activity.startActivityForResult(intent, requestCode);
	}

	protected int getCurrentIndex() {
		return ((PanesActivity) activity).getCurrentIndex();
	}

	protected int getNumPanes() {
		return ((PanesActivity) activity).getNumPanes();
	}

	/**
	 * tag must be non-null.
	 */
	public boolean isActiveFragment(String tag) {
		return tag.equals(((PanesActivity) activity).getActiveFragmentTag());
	}

	/**
	 * Also true while the active tag is "PlaceHolderFragment". fragmentTag must be set, or equals
	 * throws.
	 */
	public boolean isActiveFragment() {
		return fragmentTag.equals(getActiveFragmentTag())
				|| "PlaceHolderFragment".equals(getActiveFragmentTag());
	}

	public String getActiveFragmentTag() {
		return ((PanesActivity) activity).getActiveFragmentTag();
	}

	/**
	 * Clears the support Fragment's private child manager through reflection. A missing field or
	 * blocked access becomes a RuntimeException.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		try {
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Does nothing when the host is absent or is not a FragmentLauncher.
	 */
	protected void addFragment(Fragment currentFragment, Fragment newFragment) {
		if (activity != null && activity instanceof FragmentLauncher)
			((PanesActivity) activity).addFragment(currentFragment, newFragment);
	}

	protected void addFragment(Fragment newFragment) {
		addFragment(this, newFragment);
	}

	/**
	 * The activity parameter hides the field of the same name.
	 */
	protected void openInMenu(Activity activity, Fragment newFragment) {
		if (activity != null && activity instanceof FragmentLauncher)
			PanesURILauncher.openInMenu(activity, newFragment);
	}

	/**
	 * A ScreenRendererFragment with a null screen name also counts as the dashboard.
	 */
	private boolean isDashboardFragment() {

		if (this instanceof ScreenRendererFragment) {
			String screen = ((ScreenRendererFragment) this).getScreenName();
			if (screen == null || screen.equals("dashboard")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The latest overflow popup; each getBaseOverflowMenu call replaces it, and
	 * onConfigurationChanged dismisses it.
	 */
	protected ListPopupWindow listPopupWindow;

	/**
	 * Method that returns a base for an imageview for the Overflow menu. Make
	 * sure that the overflowMenuItems is not null.
	 * 
	 * @param overFlowMenuIcon
	 * @param overflowMenuItems
	 *            a string array that has the list of the items that will
	 *            displayed in the popout view.
	 * @param onClickListener
	 *            an onItemClickListener that tells what should happen when an
	 *            item in the displayed list is clicked.
	 * @return the overflow menu icon
	 */
	@SuppressLint("NewApi")
	protected ImageView getBaseOverflowMenu(ImageView overFlowMenuIcon,
			String[] overflowMenuItems, AdapterView.OnItemClickListener onClickListener) {

		// LayoutParams sizes are raw pixels: 24 by 24 px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(24, 24);
		overFlowMenuIcon.setLayoutParams(params);

		listPopupWindow = new ListPopupWindow(activity);
		listPopupWindow.setAdapter(new OverflowAdapter(activity,
				R.layout.popout_menu_row, overflowMenuItems, this));
		overFlowMenuIcon.setTag("Overflow");
		overFlowMenuIcon.setImageDrawable(listPopoutMenuIcon);
		listPopupWindow.setAnchorView(overFlowMenuIcon);
		int width = activity.getResources().getDimensionPixelSize(
				R.dimen.overflow_width);
		listPopupWindow.setWidth(width);
		listPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		listPopupWindow.setModal(true);
		// 20 px below the anchor icon.
		listPopupWindow.setVerticalOffset(20);

		overFlowMenuIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listPopupWindow.show();
			}
		});

		// Captured so an item click dismisses the popup that fired it, even after the field is
		// replaced.
		final ListPopupWindow copy = listPopupWindow;
		listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				copy.dismiss();
				onClickListener.onItemClick(parent, view, position, id);
			}
		});
		return overFlowMenuIcon;
	}

	/**
	 * Row adapter for the overflow popup. It reuses rows through a view holder and shows a check
	 * mark only for the filter rows of ExhibitorsListFragment.
	 */
	public static class OverflowAdapter extends ArrayAdapter<String> {

		private Context ctx;
		private int resource;
		private String[] objects;
		private TimedFragment fragment;

		public OverflowAdapter(Context context, int resource, String[] objects,
				TimedFragment fragment) {
			super(context, resource, objects);
			this.ctx = context;
			this.resource = resource;
			this.objects = objects;
			this.fragment = fragment;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = null;
			ListViewHolder holder = null;
			// New rows are inflated once and tagged with their holder; recycled rows reuse the
			// holder instead of calling findViewById again.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
				row = (RelativeLayout) inflater.inflate(resource, parent,
						false);
				holder = new ListViewHolder();

				holder.listTitle = (TextView) row.findViewById(R.id.tvTitle);
				// The check mark view is found by the appcompat checkbox id inside the row layout.
				holder.listImage = (ImageView) row
						.findViewById(android.support.v7.appcompat.R.id.checkbox);
				row.setTag(holder);

			} else {
				row = convertView;
				holder = (ListViewHolder) row.getTag();
			}
			String text = objects[position];
			holder.listTitle.setText(text);
			// For ExhibitorsListFragment, row 0 shows the favorites filter and row 1 the visited
			// filter. Later rows hide the check mark.
			if (fragment != null
					&& fragment instanceof ExhibitorsListFragment) {
				if (position == 0) {
					if (((ExhibitorsListFragment) fragment).filterFavorites) {
						holder.listImage.setVisibility(View.VISIBLE);
					} else {
						holder.listImage.setVisibility(View.INVISIBLE);
					}
				} else if (position == 1) {
					if (((ExhibitorsListFragment) fragment).filterVisited) {
						holder.listImage.setVisibility(View.VISIBLE);
					} else {
						holder.listImage.setVisibility(View.INVISIBLE);
					}
				} else {
					holder.listImage.setVisibility(View.INVISIBLE);
				}
			} else {
				// Rows of every other fragment never show the check mark.
				holder.listImage.setVisibility(View.INVISIBLE);
			}
			return row;
		}
	}

	/**
	 * Built lazily once and shared by every caller.
	 */
	public static DisplayImageOptions getDisplayImageOptions() {
		if (options == null) {
			createDisplayImageOptions();
		}
		return options;
	}

	private static DisplayImageOptions options;

	/**
	 * new Handler() binds to the calling thread's Looper, so this needs a thread that has one,
	 * such as the main thread. RGB_565 uses 2 bytes per pixel instead of 4, and images are cached
	 * on disk only.
	 */
	public static void createDisplayImageOptions() {
		options = new DisplayImageOptions.Builder().cacheInMemory(false)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisc(true)
				.considerExifParams(false).bitmapConfig(Bitmap.Config.RGB_565)
				.handler(new Handler()).build();
	}

	/**
	 * Returns the active fragment of the panes activity when this fragment is
	 * in the sidebar, otherwise this fragment.
	 */
	protected Fragment getCurrentFragment() {
		return (inSidebar) ? ((PanesActivity) activity).getActiveFragment()
				: this;
	}

	/**
	 * Called before every startActivity and startActivityForResult from this fragment.
	 */
	protected void disableSplashScreen() {
		((PanesActivity) activity).disableSplashScreen();
	}

	@Override
	public void startActivity(Intent intent) {
		disableSplashScreen();
		activity.startActivity(intent);
	}

	/**
	 * The stored flag keeps the bar hidden on later onResume calls.
	 */
	protected void hideActionBar() {
		actionBarVisibile = false;
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	/**
	 * The flag also makes the home button appear at the next onResume.
	 */
	protected void hideQuickAccessBar() {
		quickAccessBarVisible = false;
		if (quickAccessBar != null) {
			quickAccessBar.setEnabled(false);
		}
	}

	protected void showQuickAccessBar() {
		quickAccessBarVisible = true;
		if (quickAccessBar != null) {
			quickAccessBar.setEnabled(true);
		}
	}

	/**
	 * Builds a clickable 24 by 24 px icon, stretched with FIT_XY, that callers add to
	 * actionbarMenuItems.
	 */
	public ImageView getActionBarMenuItem(int icon,
			View.OnClickListener onClickListener) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(24, 24);
		ImageView menuIcon = new ImageView(activity);
		menuIcon.setClickable(true);
		menuIcon.setImageResource(icon);
		menuIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		menuIcon.setOnClickListener(onClickListener);
		menuIcon.setLayoutParams(params);
		return menuIcon;
	}

	/**
	 * Uses the same icon rule as toggleBackButton without touching click actions. It does nothing
	 * for MessageCenterFragment or before defaultBar is set.
	 */
	public void updateIcon() {
		if (this instanceof MessageCenterFragment || defaultBar == null)
			return;
		if (isDashboardFragment() && isActiveFragment()) {
			if (this instanceof com.talnora.android.followme.ScreenRendererFragment) {
				((ScreenRendererFragment) this).updateMessageCenterIcon();
			}
		} else {
			defaultBar.resetIcon();
		}
	}

	/**
	 * Read only in onActivityCreated, so a value set later takes effect only if the fragment's
	 * activity is created again.
	 */
	protected void setOrientation(int orientation) {
		screenOrientation = orientation;
	}

	private int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	private void updateScreenOrientation() {
		activity.setRequestedOrientation(screenOrientation);
	}
}
