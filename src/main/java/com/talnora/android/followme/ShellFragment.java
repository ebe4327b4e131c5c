/*
 * Hosts the app's top-level tabbed shell. On start it checks whether shell data is stored, when
 * the last sync ran and whether a refresh was asked for, then shows stored data, starts a
 * background refresh through ShellUtils, or shows a blocking sync dialog. ShellUtils reports back
 * through syncBegin and syncComplete, which set the title, theme colour, last sync time and show
 * list and build the tabs. LoadTabsTask reads the tab bar configuration and the shellScreens table
 * off the UI thread, then wires a PagerTabController and ShellTabBar to the pager. A
 * ShellController shares the show list with the show list page and calls back here to launch
 * fragments, activities and URLs.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.Tab;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Pager.PagerTabBar;
import com.talnora.android.followme.Pager.PagerTabController;
import com.talnora.android.followme.gagohs2015.R;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShellFragment extends TimedFragment implements ShellUtils.ShellRefreshDelegate, Page.ParentController, ShellController.ShellFragmentHandler {
	public static final String BASE_TAG = "ShellScreenRendererFragment";
	public static final String CAPTION_CONTEXT = "Msa";
	protected ShellController shellController;
	ViewPager pager;
	PagerTabBar tabBar;
	PagerTabController tabController;
	private static final String PREFS_NAME = "SlugPrefs";
	SharedPreferences prefs;
	/**
	 * Set just before ShellUtils.refreshShell starts, and cleared in syncComplete or when the sync
	 * dialog is cancelled; while it is set, refreshShell starts no new refresh unless the server
	 * reports updates.
	 */
	private boolean refreshInProgress;
	/**
	 * Stored data must be older than this many whole hours before refreshShell resyncs; see
	 * hoursSinceLastSync.
	 */
	private long refreshIntervalHours = 1;
	/**
	 * Static, so every instance of this fragment shares it; it is set from the shellRefresh
	 * argument and cleared at the end of each refreshShell call, so one request affects one call.
	 */
	private static boolean refreshRequested = false;
	View tabControlWrapper;
	TabWidget tabWidget;
	ImageView moreButton;
	protected ProgressDialog progressDialog;
	
	
	/**
	 * Registering this fragment as the controller's handler routes the controller's launch, title
	 * and URL requests to the ShellFragmentHandler methods below.
	 */
	public ShellFragment() {
		super();
		this.fragmentTag = BASE_TAG;
		enableBackButton = false;
		this.shellController = new ShellController();
		this.shellController.setShellFragmentHandler(this);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState, R.layout.tabbed_pager);
        
        pager = (ViewPager) parentView.findViewById(R.id.pager);
        pager.setOffscreenPageLimit(0);
        
        tabControlWrapper = parentView.findViewById(R.id.tab_controls);
        
        tabWidget = (TabWidget) parentView.findViewById(R.id.tabbar);
        moreButton = (ImageView) parentView.findViewById(R.id.more_button);
        
        return parentView;
    }
	
	@Override
	public void onActivityCreated(Bundle instance) {
		super.onActivityCreated(instance);
		setHasOptionsMenu(true);
		prefs = ShellUtils.getShellSharedPreferences(activity, PREFS_NAME, Context.MODE_PRIVATE);
		Bundle args = getArguments();
		// ShellFragmentActivity passes this argument when its intent carries the shellRefresh
		// extra.
		if (args != null && args.containsKey("shellRefresh")) {
			refreshRequested = args.getBoolean("shellRefresh", false);
		}
		// Stays hidden until stored data is shown or a sync succeeds; both of those paths show it
		// again.
		actionBar.hide();
		refreshShell();
	}
	
	/**
	 * Takes the first of four paths that matches. With no stored shell data it needs a network
	 * sync, or else the dialog that ends the activity. With stale or never-synced data, or server
	 * updates, it shows stored data and then syncs in the background if online. An explicit
	 * shellRefresh request does the same. Otherwise it shows stored data behind a progress dialog
	 * and runs ForcedShowTask. While a refresh is in progress, only the server-updates check can
	 * start another.
	 */
	public void refreshShell() {
		if (ShellUtils.getShellData(activity) == null) {
			ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2(){
				public void onConnectionDetermined(boolean connected, boolean wasCancelled) {
					if (connected && !wasCancelled) {
						refreshInProgress = true;
						actionBar.hide();
						// Passes true where the other branches pass false; this is the only call
						// made when no shell data is stored.
						ShellUtils.refreshShell(activity, ShellFragment.this, true, false, ShellFragment.this);
					} else {
						// Without data the shell cannot run, so an offline or cancelled check ends
						// in the dialog that finishes the activity.
						showInetRequiredError();
					}
				}
			});
		} else if ( (!refreshInProgress && (!prefs.contains("lastSync") || (hoursSinceLastSync() > refreshIntervalHours))) || SyncEngine.serverHasUpdates(activity)) {
			ShellUtils.updateShowList(activity, true, new ShellUtils.UpdateShowListDelegate(){
				@Override
				public void showListUpdateComplete(List<FMShow> shows) {
					// Stored data appears first, so the user sees content while the connectivity
					// check and refresh run; offline, the stored data simply stays on screen.
					showStoredShell(shows);
					ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2(){
						public void onConnectionDetermined(boolean connected, boolean wasCancelled) {
							if (connected && !wasCancelled) {
								refreshInProgress = true;
								ShellUtils.refreshShell(activity, ShellFragment.this, false, false, ShellFragment.this);
							}
						}
					});
				}
			});
		} else if (!refreshInProgress && refreshRequested) {
			ShellUtils.updateShowList(activity, true, new ShellUtils.UpdateShowListDelegate(){
				@Override
				public void showListUpdateComplete(List<FMShow> shows) {
					showStoredShell(shows);
					ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2(){
						public void onConnectionDetermined(boolean connected, boolean wasCancelled) {
							if (connected && !wasCancelled) {
								refreshRequested = false;
								refreshInProgress = true;
								ShellUtils.refreshShell(activity, ShellFragment.this, false, false, ShellFragment.this);
							}
						}
					});
				}
			});
		} else if (!refreshInProgress) {	
			// The delegate dismisses the progress dialog that is shown right after this call
			// starts.
			ShellUtils.updateShowList(activity, false, new ShellUtils.UpdateShowListDelegate(){
				@Override
				public void showListUpdateComplete(List<FMShow> shows) {
					showStoredShell(shows);
					progressDialog.dismiss();
					new ShellUtils.ForcedShowTask(activity, ShellFragment.this).execute();
				}
			});
			showProgressDialog();
		}
		// The request is used up by this call whichever branch ran, so a later refreshShell
		// without a new argument goes back to the normal age check.
		refreshRequested = false;
	}
	
	@Override
	public void syncBegin(boolean isFirstSync, final AsyncTask refreshTask, final Dialog splashScreen) {
		activity.runOnUiThread(new Runnable(){
			public void run() {
				showProgressDialog(refreshTask, splashScreen);
			}
		});
	}

	@Override
	public void syncComplete(boolean isFirstSync, boolean success, List<FMShow> shows) {
		// The title and tabs are rebuilt whenever shell data is stored, even after a failed sync,
		// so a failed background refresh still leaves working tabs.
		JSONObject shellData = ShellUtils.getShellData(activity);
		if (shellData != null) {
			setActionBarTitle(shellData.optString("name"));
			setupTabbar();
		}
		// Cleared before the outcome is handled, so a later refreshShell may start a new refresh.
		refreshInProgress = false;
		if (success) {
			Map<String, ThemeVariable> themeVars = SyncEngine.getThemeVariables(activity);
			// If the theme has no such colour, the bar falls back to a fixed default.
			if (themeVars != null && themeVars.containsKey("secondary-theme-color"))
				actionBar.setBackgroundColor(Color.parseColor(themeVars.get("secondary-theme-color").value));
			else
				actionBar.setBackgroundColor(Color.parseColor("#006BBD"));
			
			Calendar c = Calendar.getInstance();
			// Records when this sync finished; refreshShell compares it with refreshIntervalHours
			// on later starts.
			SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit();
			e.putLong("lastSync", c.getTimeInMillis());
			e.commit();
			
			shellController.displayShowList(shows);
			
			doVersionCheck();
			actionBar.show();
		}
		// A failed first sync leaves no data to show, so the app-ending error dialog follows.
		if (!success && isFirstSync) {
			showInetRequiredError();
		}
		// This also closes the dialog opened by syncBegin or by the last branch of refreshShell.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void updateActionBar(String title) {
		setActionBarTitle(title);
		removeMenuItems();
		actionbarMenuItems = new ArrayList<View>();
		populateActionBarMenuItems(actionbarMenuItems);
		setMenuItems();
	}

	@Override
	public void launchFragment(Fragment f) {
		addFragment(f);		
	}

	@Override
	public void launchActivityForResult(Intent i, int requestCode) {
		startActivityForResult(i, requestCode);
	}

	@Override
	public void launchActivity(Intent i) {
		startActivity(i);
	}
	
	@Override
	public void finishActivity() {
		this.getActivity().finish();
	}
	
	@Override
	public void handleUrl(String url) {
		PanesURILauncher.launchUri(activity, Uri.parse(url), this);
	}
	
	@Override
	protected void populateActionBarMenuItems(List<View> items) {
		// Before LoadTabsTask finishes, or when there is no current page, the list stays empty.
		if (tabController != null) {
			Page currentPage = tabController.getCurrentPage();
			if (currentPage != null) {
				currentPage.updateMenuItems(items);
			}
		}
		
	}

	@Override
	public Context getContext() {
		return getActivity();
	}
	
	@Override
	public void runOnUiThread(Runnable r) {
		this.getActivity().runOnUiThread(r);
	}

	/**
	 * Builds pages and tabs in doInBackground and attaches them in onPostExecute, which runs on
	 * the UI thread; the two fields carry the results between them. pageList is a LinkedHashMap,
	 * so the pages keep the tab bar's configured order.
	 */
	protected class LoadTabsTask extends AsyncTask<Void, Void, Void> {
		Map<String, Page> pageList = new LinkedHashMap<String, Page>();
		List<Tab> tabList = new ArrayList<Tab>();
		
		@Override
		protected Void doInBackground(Void... params) {
			Cursor query = null;
			// Maps each stored shell screen name to its title; only the names are used here, to
			// recognise screen targets.
			Map<String, String> shellScreens = new HashMap<String, String>();
			try {
				query = FMDatabase.getDatabase(activity).rawQuery("SELECT name, title FROM shellScreens", null);
				while(query.moveToNext()) {
					shellScreens.put(query.getString(0), query.getString(1));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			} finally {
				if (query != null) {
					query.close();
				}
			}
			
			//Construct Tabs
			pageList = new LinkedHashMap<String, Page>();
			tabList = new ArrayList<Tab>();
			
			JSONObject shellData = ShellUtils.getShellData(activity);
			JSONObject settings = shellData.optJSONObject("settings");
			JSONArray tabsData = settings != null ? settings.optJSONArray("tabbar-config") : null;
			// Each config entry gives a target, an image name and a caption. Entries whose target
			// is selectShow, a stored screen name or a URL containing :// become tabs; any other
			// target is skipped.
			if (tabsData != null && tabsData.length() >= 1) {
				for (int i=0; i<tabsData.length(); i++) {
					JSONObject tabData = tabsData.optJSONObject(i);
					String target = tabData.optString("target");
					String iconUrl = ImageCaching.localUrlForImageName(activity, tabData.optString("image"));
					String caption = tabData.optString("caption");
					// The show list page is registered with the controller so that displayShowList
					// draws into it.
					if ("selectShow".equals(target)) {
						ShellScreenRenderer showList = new ShellScreenRenderer(ShellFragment.this, shellController, "selectShow", "selectShow");
						pageList.put("selectShow", showList);
						shellController.setShowListHandler(showList);
						tabList.add(new Tab("selectShow", caption, iconUrl));
					}
					if (shellScreens.containsKey(target)) {
						pageList.put(target, new ShellScreenRenderer(ShellFragment.this, shellController, caption, target));
						tabList.add(new Tab(target, caption, iconUrl));
					}
					else if (target.contains("://")) {
						pageList.put(target, new UrlPage(ShellFragment.this, caption, target, true));
						tabList.add(new Tab(target, caption, iconUrl));
					}
				}
			} else {
				ShellScreenRenderer showList = new ShellScreenRenderer(ShellFragment.this, shellController, "selectShow", "selectShow");
				pageList.put("selectShow", showList);
				shellController.setShowListHandler(showList);
				tabList.add(new Tab("selectShow", "Show List", R.drawable.home_white));
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void param)
		{
			tabController = new PagerTabController(activity, pager, pageList);
			tabBar = new ShellTabBar(activity, tabController, tabList);
			
			// A single tab needs no tab strip, so the whole control row is hidden; the default
			// config above, for example, always gives one tab.
			if (tabList.size() > 1) {
				tabControlWrapper.setVisibility(View.VISIBLE);
			} else {
				tabControlWrapper.setVisibility(View.GONE);
			}
			
			tabBar.setTabWidget(tabWidget);
			tabBar.setMoreButton(moreButton);
			tabBar.load();
			// The list page is new: it draws the list the controller holds.
			shellController.displayShowList(null);
		}
	}
	
	/**
	 * Starts from fixed default colours and a height of 49 dp; updateThemeValues replaces each
	 * value with its theme variable when the theme has one.
	 */
	protected class ShellTabBar extends PagerTabBar {
		private static final String BG_DEFAULT = "#fffa9f07";
		private static final String FG_DEFAULT = "#ff80f8c6";
		private static final String HIGHLIGHT_DEFAULT = "#ffff0095";
		private static final int HEIGHT_DEFAULT = 49;
		public ShellTabBar(Context ctx, PagerTabController tabController, List<Tab> tabs) {
			super(ctx, tabController, tabs);
			this.height = Utils.dpToPx(activity, HEIGHT_DEFAULT);
			this.bgColor = Color.parseColor(BG_DEFAULT);
			this.fgColor = Color.parseColor(FG_DEFAULT);
			this.highlight = Color.parseColor(HIGHLIGHT_DEFAULT);
		}
		
		@Override
		protected void updateThemeValues() {
			// With no theme variables stored, the current values are kept unchanged.
			Map<String, ThemeVariable> themeVars = SyncEngine.getThemeVariables(activity);
			if (themeVars != null) {
				if (themeVars.containsKey("msa-light-tab-bar-bg")) {
					this.bgColor = Color.parseColor(themeVars.get("msa-light-tab-bar-bg").value);
				} else {
					this.bgColor = Color.parseColor(BG_DEFAULT);
				}
				
				if (themeVars.containsKey("msa-light-tab-bar-fg")) {
					this.fgColor = Color.parseColor(themeVars.get("msa-light-tab-bar-fg").value);
				} else {
					this.fgColor = Color.parseColor(FG_DEFAULT);
				}
				
				if (themeVars.containsKey("msa-tab-bar-highlight")) {
					this.highlight = Color.parseColor(themeVars.get("msa-tab-bar-highlight").value);
				} else {
					this.highlight = Color.parseColor(HIGHLIGHT_DEFAULT);
				}
				
				if (themeVars.containsKey("msa-tab-bar-height")) {
					// The theme value is a whole number of dp: "56" becomes dpToPx(56), and
					// Integer.valueOf throws on any other text.
					this.height = Utils.dpToPx(activity, Integer.valueOf(themeVars.get("msa-tab-bar-height").value));
				} else {
					this.height = Utils.dpToPx(activity, HEIGHT_DEFAULT);
				}
			}
		}
	}

	
	protected void setupTabbar() {
		// Returns at once; the tabs appear when LoadTabsTask's onPostExecute runs on the UI
		// thread.
		new LoadTabsTask().execute();
	}

	/**
	 * Shows the stored list; views not built yet (a new start within the hour, or offline) also
	 * get the stored title, tabs and action bar.
	 */
	private void showStoredShell(List<FMShow> shows) {
		shellController.displayShowList(shows);
		if (pager.getAdapter() == null) {
			setActionBarTitle(ShellUtils.getShellData(activity).optString("name"));
			setupTabbar();
			actionBar.show();
		}
	}
	
	private void showProgressDialog() {
		showProgressDialog(null, null);
	}
	
	/**
	 * The dialog is indeterminate and cancellable. Cancelling stops refreshTask and dismisses the
	 * splash screen when they are given, and clears refreshInProgress so refreshShell can try
	 * again. It also redraws the show list the controller holds.
	 */
	private void showProgressDialog(final AsyncTask refreshTask, final Dialog splashScreen) {
		progressDialog = ProgressDialog.show(activity, ShellUtils.localizeString(activity, "Syncing"), ShellUtils.localizeString(activity, "Please Wait"), true, true, new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				if (refreshTask != null && !refreshTask.isCancelled()) {
					refreshTask.cancel(true);
				}
				
				if (splashScreen != null && splashScreen.isShowing()) {
					splashScreen.dismiss();
				}
				
				refreshInProgress = false;
				shellController.displayShowList(null);
			}
		});
		progressDialog.setCancelable(true);
	}
	
	/**
	 * A required update shows a dialog with only Download and cannot be cancelled; an optional one
	 * adds Not Now. Download opens the store search for this package when SyncEngine reports store
	 * access, and otherwise the server's android page for this app's slug.
	 */
	private void doVersionCheck() {
		if (ShellUtils.isUpdateAvailable(activity)) {
			if (ShellUtils.isUpdateRequired(activity)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(SyncEngine.localizeString(activity, "updateRequiredTitle", "An update is required"));
				builder.setMessage(SyncEngine.localizeString(activity, "updateRequiredMessage", "An update to this application is required and available in the Market. Click Download to view the update inside of the Market"));
				builder.setPositiveButton(SyncEngine.localizeString(activity, "Download"), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id) {
						if (SyncEngine.checkIfMarketAccess(activity)) {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pname:" + activity.getPackageName()));
							startActivity(i);	
						} else {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(SyncEngine.getServerUrl(activity) + "/" + SyncEngine.slug(activity) + "/android"));
							startActivity(i);	
						}
					}
				});
				builder.setCancelable(false);
				AlertDialog dlg = builder.create();
				dlg.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(SyncEngine.localizeString(activity, "updatedAvailableTitle", "An update is available"));
				builder.setMessage(SyncEngine.localizeString(activity, "updateAvailableMessage", "An update to this application is available in the Market. Click Download to view the update inside of the Market"));
				builder.setPositiveButton(SyncEngine.localizeString(activity, "Download"), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id) {
						if (SyncEngine.checkIfMarketAccess(activity)) {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pname:" + activity.getPackageName()));
							startActivity(i);	
						} else {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(SyncEngine.getServerUrl(activity) + "/" + SyncEngine.slug(activity) + "/android"));
							startActivity(i);	
						}
					}
				});
				builder.setNegativeButton(SyncEngine.localizeString(activity, "Not Now"), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.setCancelable(false);
				AlertDialog dlg = builder.create();
				dlg.show();
			}
		}
	}
	
	/**
	 * Counts whole hours, rounded down: a sync 5,400,000 ms (90 minutes) ago gives 5,400,000 /
	 * 3,600,000 = 1. With no lastSync stored it measures from 0, but refreshShell checks for the
	 * key first.
	 */
	private long hoursSinceLastSync() {
		Calendar now = Calendar.getInstance();
		return (now.getTimeInMillis() - prefs.getLong("lastSync", 0)) / (1000 * 60 * 60);
	}
	
	/**
	 * OK finishes the activity, since without downloaded data the shell has nothing to show.
	 */
	private void showInetRequiredError() {
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle("Internet is required to initialize this app");
		b.setMessage("An error has occurred downloading data for this app. This app requires internet connectivity on the first launch to download the data for the show. Please check your connectivity and try launching the application again.");
		b.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();				
			}
		});
		b.show();
	}
}
