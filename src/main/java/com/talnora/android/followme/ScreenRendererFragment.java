/*
 * Renders one named screen into a WebView: either the dashboard or an HTML screen described by
 * JSON. For the dashboard it also keeps notifications, the ad banner, the sync banner and the
 * action bar icons current. init runs once the activity exists and calls reload, which starts
 * ScreenFetchTask to find the screen JSON off the UI thread. RenderHtmlTask then fills a Template
 * into HTML, and when the page finishes loading the WebView client pushes live counts into the
 * page through DashboardInterface. Alert, message and friend-request counts live in fields shared
 * by the render path, the action bar icon and the broadcast-driven refresh. On the dashboard, two
 * single-thread executors started in onStart rotate ads and poll for server updates until onStop
 * cancels them. Tapped links go through shouldOverrideUrlLoading, which handles PDFs, scheduled
 * meetings and ad clicks before passing other URLs to the launcher.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talnora.android.followme.ContextualHelp.HelpManager;
import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.FMUserData;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.DataTypes.UserMessage;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.FlexibleActionBar.MenuItemAttributes;
import com.talnora.android.followme.Template.DashboardInterface;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives push callbacks as the GCMIntentService delegate: a push sends user information and then
 * reloads the screen. As a download listener it reopens a pending PDF once its download row
 * completes.
 */
public class ScreenRendererFragment extends TimedFragment implements GCMIntentService.Delegate, DownloadsManager.DownloadListener {
    public static final String BASE_TAG = "ScreenRendererFragment";
    /**
     * Key passed to helpManager for the dashboard's contextual help; the help callback runs the
     * profile nag only when the completed trigger equals this key.
     */
    private static final String TRIGGER_STRING = "ch_tmpl_dashboard";
    /**
     * Chosen in onCreateView from the "name" argument, defaulting to "dashboard"; much of the
     * class branches on whether it equals "dashboard".
     */
    private String screenName;
    /**
     * Null until a ScreenFetchTask finds a screen. Its "version" decides whether an onlyIfNeeded
     * reload re-renders, and its leftButton and rightButton drive the action bar items.
     */
    private JSONObject screen = null;
    /**
     * Static, so it is shared by every instance; init refreshes it and ScreenFetchTask uses it to
     * pick the screen translation.
     */
    private static String language;

    private WebView webView;
    /**
     * Stays null when the host activity does not implement ScreenRendererInterface; it is only
     * used to register for GCM after the dashboard renders.
     */
    ScreenRendererInterface screenRendererListener;

    // Stuff we need to render bits of the dashboard
    SimpleDateFormat format;
    /**
     * These counts and mostRecentAlert are rebuilt from zero by each
     * updateAlertsMessagesAndFriends call, and are read by the template render, the dashboard
     * notifications and the menu icon colour.
     */
    private int unreadMessagesCount;
    private int alertsCount;
    private int unreadAlertsCount;
    private int messagesCount;
    /**
     * Holds the first Alert met in the list from AlertConveniences, or null when the list has no
     * alerts.
     */
    private Alert mostRecentAlert;
    private int friendRequestCount;
    private JSONObject syncAvailableBlock;
    /**
     * Created only by populateActionBarMenuItems when the screen names a sync.png button;
     * updateSyncIcon does nothing while it is null.
     */
    ImageView sync;

    private DashboardInterface dashboardInterface;
    /**
     * URLs of documents queued for download by handleDocument; updateNotifications replaces it
     * with an empty list.
     */
    private ArrayList<String> requestedDocuments;
    /**
     * URL of the last PDF link tapped. downloadsChanged retries handleDocument with it, and
     * handleDocument clears it once the matching download row is complete.
     */
    private String pendingDocumentUrl;
    /**
     * Shown by init and while a document downloads. It is dismissed when the page finishes
     * loading, when no screen can be found, or when a requested document is ready.
     */
    private ProgressDialog loadingDialog;
    
    private HashMap<String, String> localizedHtmlChunks;
    /**
     * The chunk map and this counter are reset at the start of every RenderHtmlTask run.
     */
    private int htmlChunkCtr;
    private long lastScheduleId;

    private int visibleScheduleCount;
    private int visibleActivityCount;
    /**
     * Text and callback URL handed to the dashboard's sync banner; the callback is the app URL
     * scheme followed by "://sync".
     */
    private String dashboardSyncMessage;
    private String dashboardSyncCallback;
    /**
     * Static hand-off from RenderHtmlTask to onPageFinished: it decides whether the notification
     * refresh after a page load also recolours the menu icon, and it is then reset to true.
     */
    private static boolean shouldUpdateActionBar = true;
    
    // Ad banner rotation and sync checks
    ScheduledThreadPoolExecutor bannerRefreshExecutor;
    /**
     * Each executor runs one thread. A null field means its task is not scheduled, which lets
     * onStart create it again after cancelTimers.
     */
    ScheduledThreadPoolExecutor syncCheckExecutor;
    
    /**
     * Written by the sync check thread and read by the sync banner and the sync icon; it is
     * static, so every instance sees the last result.
     */
    public static boolean serverHasUpdates = false;
    /**
     * Registered only on the dashboard, and only for two local broadcast actions.
     * "dashboardRefresh" rebuilds the page without touching the action bar;
     * "dashboardUpdateNotifications" recounts and pushes notifications and updates the menu icon.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    	@Override
		public void onReceive(Context context, Intent intent) {
    		if(screenName.equals("dashboard")) {
    			if (intent.getAction().equals("dashboardRefresh")) {
    				reload(false, false);
    			} else if (intent.getAction().equals("dashboardUpdateNotifications")) {
    				updateNotifications(true);
    			}
    		}
		}
    };

    /**
     * Each scheduled task checks its flag at the start of every run; the cancel methods clear the
     * flag before shutting the executor down.
     */
    boolean bannerRefreshRunning = false;
    boolean syncCheckRunning = false;
    boolean loadBadges = true;
    
    public ScreenRendererFragment() {
    	// Starts with the base tag; updateTag later appends the screen name once it is known.
    	fragmentTag = BASE_TAG;
    }
    
    public interface ScreenRendererInterface {
    	public void registerForGCM();
    }
    
	/**
	 * Filled lazily on the first isDevDevice call and kept for the life of the process.
	 */
	static private ArrayList<String> devDeviceIds;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the cast fails the failure is only logged and screenRendererListener stays null,
			// so GCM registration after the dashboard render is skipped.
			screenRendererListener = (ScreenRendererInterface) activity;
		}
		catch (ClassCastException e) {
			Log.d("debug", "Exception: " + activity.toString() + " does not implement ScreenRendererFragment.GCMInterface");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		disableCustomBackground();
		// Inflates the shared webview layout through the parent class, which also keeps the result
		// in parentView for later layer and background changes.
		parentView = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview);
		webView = (WebView) parentView.findViewById(R.id.webview);
		// The custom client sends page-finished events and link taps back into this fragment.
		webView.setWebViewClient(new ScreenRendererWebViewClient());

		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        Utils.enableWebviewDebugging(activity, webView);

		// Requires arguments to be set. A missing "name" key selects the dashboard, and so does a
		// null value because of the getString default.
		if (this.getArguments().containsKey("name")) screenName = this.getArguments().getString("name", "dashboard");
		else screenName = "dashboard";

        // Below KitKat the view is forced to a software layer; onPageFinished repeats this after
        // each load.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            parentView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
        }

		// The static hand-off flag is reset so the first page load of this view recolours the
		// icon.
		shouldUpdateActionBar = true;

		webView.setBackgroundColor(Color.TRANSPARENT);

		return parentView;
	}
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// init needs both the activity and the inflated WebView, so it runs here rather than in
    	// onCreateView.
    	init();
	}
    
    @Override
    public void onDestroy() {
        try {
            // GCM teardown runs only when the device is registered, and an
            // IllegalArgumentException from the registrar is ignored.
            if(GCMRegistrar.isRegistered(activity.getApplicationContext()))
                GCMRegistrar.onDestroy(activity.getApplicationContext());
        } catch (IllegalArgumentException ex) {
            // Ignored
        }

        // Undoes the two receiver registrations made by init for the dashboard.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Sets up formatting, the strings and tags used by the dashboard, and DashboardInterface, and
     * then starts the first render. DashboardInterface must exist before reload, because
     * renderAdBanner calls it from the background render thread.
     */
    private void init() {
        if (loadingDialog == null) {
            // A dialog may already exist from handleDocument, so one is created only when none
            // exists.
            loadingDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
        }

        format = Utils.getDateTimeFormat(activity);
        // Alert and schedule times are formatted in the time zone FMDatabase reports, not the
        // device's zone.
        format.setTimeZone(FMDatabase.getTimeZone(activity));
        language = SyncEngine.getLanguage(activity);
        dashboardSyncMessage = SyncEngine.localizeString(activity, "New information is available, tap here to sync \u2191");
        dashboardSyncCallback = SyncEngine.urlscheme(activity) + "://sync";

        // The tag becomes, for example, "ScreenRendererFragment_dashboard", the tag updateIcon
        // checks; the same name keys the secondary id and the timed action.
        updateTag();
        setSecondaryId(screenName);
        setTimedAction("Screen: " + screenName);
        dashboardInterface = new DashboardInterface(activity, webView);

        // false forces a render even when a screen with the same version is already loaded, which
        // is never the case on first use.
        reload(false);

        // Make sure the AsyncTask class is loaded from this thread
        try {
            Class.forName("android.os.AsyncTask");
        }
        catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }

        // Scales the page text by the system font scale, but only to enlarge it: with fontScale
        // 1.3 and a text zoom of 100 the zoom becomes 130, while a scale of 0.85 leaves it at 100.
        if (SyncEngine.isFeatureEnabled(activity, "scaleScreenTextSize", true) && Utils.apiLevelCheck(14)) {
            Configuration c = getResources().getConfiguration();
            float scale = c.fontScale;
            if (scale > 1.0f) {
                webView.getSettings().setTextZoom(Math.round(webView.getSettings().getTextZoom() * scale));
            }
        }

        // Only the dashboard listens for refresh broadcasts; other screens never register.
        if (screenName.equals("dashboard")) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("dashboardRefresh"));
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("dashboardUpdateNotifications"));
        }
    }

    private void updateTag() {
        fragmentTag = BASE_TAG + "_" + screenName;
    }

    @Override
	public void pushMsgReceived() {
		// Sends user information in the background, then reloads with onlyIfNeeded set, so the
		// page is rebuilt only if the stored screen version changed.
		new Update().execute(activity);
	}

    @Override
    public void downloadsChanged() {
        // Called on every download change. A row that exists but is not yet complete leaves the
        // dialog up; once complete, the PDF opens and the pending URL clears.
        if (pendingDocumentUrl != null) {
            handleDocument(null, pendingDocumentUrl);
        }
    }

    private void triggerDashboardContextualHelp() {
        helpManager.trigger(TRIGGER_STRING, new HelpManager.ContextualHelpCallback() {
            @Override
            public void onContextualHelpComplete(String trigger) {
                // The profile nag runs only after the dashboard's own help has completed, and only
                // while this dashboard is still up: with no help to show, the check ends in the
                // background and may end after the user has left for another show.
                if (trigger.equals(TRIGGER_STRING) && !activity.isFinishing()) handleProfileStuff();
            }
        });
    }

    /**
     * Runs SyncEngine.sendUserInformation off the UI thread, then reloads from onPostExecute on
     * the UI thread.
     */
    private class Update extends AsyncTask<Context, Void, Void> {
		@Override
		protected Void doInBackground(Context... params) {
			Context ctx = params[0];
			SyncEngine.sendUserInformation(ctx);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			updateContent();
		}
	}
    
    /**
     * Recounts from scratch on the calling thread. Example list [read message, unread alert, read
     * alert, deleted unread message] gives alertsCount 2, unreadAlertsCount 1, messagesCount 1,
     * unreadMessagesCount 0, and mostRecentAlert is the unread alert.
     */
    private void updateAlertsMessagesAndFriends(boolean updateIcon) {
        // The feature flag "dashboardShowReadMessages", default true, is passed through to decide
        // whether read messages are returned.
        ArrayList<FMUserData> alertsAndMessages = AlertConveniences.getAllAlertsAndMessages(activity, true, SyncEngine.isFeatureEnabled(activity, "dashboardShowReadMessages", true));

        messagesCount = 0;
        unreadMessagesCount = 0;
        unreadAlertsCount = 0;
        alertsCount = 0;
        friendRequestCount = 0;

        mostRecentAlert = null;
        for (FMUserData data : alertsAndMessages) {
            if (data instanceof Alert) {
                alertsCount++;
                Alert alert = (Alert) data;
                if (!alert.read) {
                    unreadAlertsCount++;
                }

                if(mostRecentAlert == null)
                    mostRecentAlert = alert;
            } else if (data instanceof UserMessage) {
                UserMessage msg = (UserMessage) data;

                if (!msg.deleted) {
                    messagesCount++;
                    if (!msg.read) {
                        unreadMessagesCount++;
                    }
                }
            }
        }

        // Counts friend requests not marked ignored; if the query yields no row the count stays 0.
        Cursor requestsCursor = UserDatabase.getDatabase(activity).rawQuery("SELECT count(rowid) FROM friendRequests WHERE ignored != 1", null);
        if (requestsCursor.moveToFirst()) friendRequestCount = requestsCursor.getInt(0);
        requestsCursor.close();

        // The activity must be a PanesActivity. When a message center fragment exists it refetches
        // its data and is flagged for update, so both views agree.
        MessageCenterFragment mc = MessageCenterFragment.getInstance((PanesActivity)activity);
        if (mc != null) {
            mc.fetchMessageCenterData(activity);
            mc.updateMessageCenterData();
            mc.update = true;
        }

        // The icon is recoloured only when asked and only while this fragment is the active one.
        if (updateIcon && isActiveFragment()) updateMessageCenterIcon();
    }

    /**
     * The menu icon turns red when any of friend requests, unread alerts or unread messages is
     * above zero; otherwise it is the plain icon.
     */
    public void updateMessageCenterIcon() {
        if (defaultBar != null) {
            if (friendRequestCount > 0 || unreadAlertsCount > 0 || unreadMessagesCount > 0)
                defaultBar.setIcon(R.drawable.menu_icon_red);
            else
                defaultBar.setIcon(R.drawable.menu_icon);
        }
    }

    /**
     * Recounts, then pushes every section into the loaded page through DashboardInterface. Nothing
     * is pushed when the interface is not yet created.
     */
    private void updateNotifications(boolean updateIcon) {
        loadBadges = false;
        requestedDocuments = new ArrayList<String>();
    	updateAlertsMessagesAndFriends(updateIcon);

        if (dashboardInterface != null) {
            // The alert section depends on the total alert count, so read alerts still show; a
            // count above zero guarantees mostRecentAlert was set.
            if (alertsCount > 0) {
                dashboardInterface.showAlertsNotifications(true);
                dashboardInterface.setBadgeCount("alerts", unreadAlertsCount);
                dashboardInterface.setCurrentAlert(getAlertUrl(mostRecentAlert), formatTitle(mostRecentAlert.title),
                        SyncEngine.localizeString(activity, "Sent at") + " " + format.format(mostRecentAlert.date), unreadAlertsCount);
            } else {
                dashboardInterface.showAlertsNotifications(false);
            }

            // Unlike alerts, the message section appears only when there are unread messages.
            if (unreadMessagesCount > 0) {
                dashboardInterface.showMessageNotifications(true);
                dashboardInterface.setBadgeCount("messages", unreadMessagesCount);
                dashboardInterface.setMessageCount(getMessageCenterUrl(), unreadMessagesCount);
            } else {
                dashboardInterface.showMessageNotifications(false);
            }

            Cursor c = null;
            try {
                c = getScheduledItemsCursor();
                if (c.moveToFirst()) {
                    dashboardInterface.showScheduleNotifications(true);

                    String serverId = null, rowId = null;
                    if (!c.isNull(0)) serverId = c.getString(0);
                    if (!c.isNull(1)) rowId = c.getString(1);

                    // The date column holds seconds; multiplying by 1000 gives the milliseconds
                    // Date expects, for example 1700000000 becomes 1700000000000.
                    dashboardInterface.setUpcomingSchedule(getUpcomingScheduleUrl(serverId, rowId), formatTitle(!c.isNull(2) ? c.getString(2) : ""),
                            SyncEngine.localizeString(activity, "Upcoming from schedule at ") + format.format(new Date(c.getLong(3) * 1000)));
                } else {
                    dashboardInterface.showScheduleNotifications(false);
                }
            } finally {
                // The cursor is closed even if a DashboardInterface call throws.
                if (c != null) c.close();
            }

            // The friend request count and URL are pushed even when the count is zero and the
            // section is hidden.
            dashboardInterface.showFriendRequests(friendRequestCount > 0);
            dashboardInterface.setFriendRequestCount(getFriendRequestUrl(), friendRequestCount);
        }
    }

    /**
     * Returns the title unchanged; every title sent to the template or DashboardInterface passes
     * through here.
     */
    private String formatTitle(String title) {
        return title;
    }

    /**
     * Beacon alerts with an action URL that is neither null nor the text "null" link to the
     * ibeaconalert handler; every other alert links to the alert handler with its lower-cased
     * type, for example type "Push" and id 42 give "<scheme>://alert?alert=42&type=push".
     */
    private String getAlertUrl(Alert alert) {
        String url = SyncEngine.urlscheme(activity);

        String type = AlertConveniences.getAlertType(alert);
        // The casts assume that an alert whose type is "beaconAlert" is an IBeaconAlert.
        if (type.equals("beaconAlert") && ((IBeaconAlert) alert).actionUrl != null && !((IBeaconAlert) alert).actionUrl.equals("null")) {
            url += "://ibeaconalert?ibeaconalerturl=" + ((IBeaconAlert) alert).actionUrl + "&ibeaconalertid=" + ((IBeaconAlert) alert).serverId;
        } else {
            url += "://alert?alert=" + alert.serverId + "&type=" + type.toLowerCase();
        }

        return url;
    }

    private String getMessageCenterUrl() {
        return SyncEngine.urlscheme(activity) + "://messages";
    }

    private String getFriendRequestUrl() {
        return SyncEngine.urlscheme(activity) + "://friendrequests";
    }

    /**
     * Prefers a non-empty server id ("<scheme>://event?event=<id>"), then the local rowid
     * ("<scheme>://scheduleItem?scheduleItem=<rowid>"), and otherwise returns "#" with no scheme.
     */
    private String getUpcomingScheduleUrl(String serverId, String rowId) {
        String url = SyncEngine.urlscheme(activity);
        if (serverId != null && serverId.length() > 0) {
            url += "://event?event=" + serverId;
        } else if (rowId != null) {
            url += "://scheduleItem?scheduleItem=" + rowId;
        } else {
            url = "#";
        }

        return url;
    }

    /**
     * Returns at most one row, the earliest future item not flagged deleted (isDeleted 0 or NULL),
     * in column order serverId, rowid, name, date. Now is compared in seconds, and the caller must
     * close the cursor.
     */
    private Cursor getScheduledItemsCursor() {
        return UserDatabase.getDatabase(activity).rawQuery(
                "SELECT scheduleServerId, rowid, name, date FROM userScheduleItems WHERE (isDeleted = 0 OR isDeleted IS NULL) AND date > ? ORDER BY date LIMIT 1",
                new String[] { Long.toString(new Date().getTime() / 1000) });
    }

    /**
     * This shorter form also refreshes the action bar title and menu items.
     */
    public void reload(boolean onlyIfNeeded) {
        reload(onlyIfNeeded, true);
    }

	/**
	 * Clears the queued "dashboardRefresh" flag before fetching, so a later onResume does not
	 * reload the same screen again; queueDashboardRefresh sets the flag.
	 */
	public void reload(boolean onlyIfNeeded, boolean updateActionBar) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", 0);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("dashboardRefresh", false);
        editor.commit();

		new ScreenFetchTask(onlyIfNeeded, updateActionBar).execute();
	}

    /**
     * Looks up the screen JSON from three sources in turn: the translated row in the screens
     * table, the matching entry in the show record's "screens" array, and for the dashboard only,
     * the bundled raw default. The constructor runs on the caller's thread and reads the show
     * record there.
     */
    private class ScreenFetchTask extends AsyncTask<Void, Void, Void> {
        JSONObject newScreen = null;
        boolean onlyIfNeeded;
		boolean updateActionBar;
        JSONObject show;
        JSONArray screens;

        public ScreenFetchTask(boolean onlyIfNeeded, boolean updateActionBar) {
            this.onlyIfNeeded = onlyIfNeeded;
			this.updateActionBar = updateActionBar;
            show = SyncEngine.getShowRecord(activity);
            screens = show.optJSONArray("screens");
        }

        @Override
        protected Void doInBackground(Void... params) {
			Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT json FROM screens WHERE name = ?", new String[] { screenName });
			if (c.moveToFirst()) {
				try {
					// Invalid JSON only prints the stack trace and leaves newScreen null, so the
					// show record is tried next.
					newScreen = new JSONObject(Utils.getScreenTranslation(activity, screenName, c.getString(0), language));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			c.close();

            // The loop has no break, so when several entries share the name the last one wins. A
            // missing or unparsable translation falls back to the untranslated entry.
            if (screens != null && newScreen == null) {
                for (int i = 0; i < screens.length(); i++) {
                    JSONObject screen = screens.optJSONObject(i);
                    if (screen.optString("name").equals(screenName)) {
						String translatedScreen = Utils.getScreenTranslation(activity, screenName, null, language);
						if (translatedScreen == null) {
							newScreen = screen;
						} else {
							try {
								newScreen = new JSONObject(translatedScreen);
							} catch (Exception e) {
								e.printStackTrace();
								newScreen = screen;
							}
						}
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            // Runs on the UI thread. A dashboard that has not been synced yet still renders from
            // the bundled file.
            if (newScreen == null && "dashboard".equals(screenName)) {
                // Fall back to the default dashboard if a newer one
                // Hasn't been synced down yet
                try {
                    newScreen = new JSONObject(Utils.readRawTextFile(activity, R.raw.dashboard));
                } catch (JSONException e) {
                    // Do nothing
                }
            }

            // With no screen from any source, the loading dialog is closed and this fragment is
            // removed.
            if (newScreen == null) {
                // If we still don't have a screen, close the tab.
                if ((loadingDialog != null) && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                popLastFragment();
                return;
            }

            // Re-renders when the reload is forced, when nothing is loaded yet, or when the
            // versions differ, with a missing version counting as 0. With onlyIfNeeded, old
            // version 3 and new version 3 do nothing, while new version 4 replaces and re-renders.
            if (!this.onlyIfNeeded || newScreen == null || screen == null ||
                    newScreen.optInt("version", 0) != screen.optInt("version", 0)) {
                screen = newScreen;

				if (updateActionBar) {
					// The localized title is looked up with the raw title as the default text.
					setActionBarTitle(SyncEngine.localizeString(activity, screen.optString("title"), screen.optString("title")));
					if (isActiveFragment()) {
						onActionBarAttach();
					}

					updateActionBarTitle();
				}

				new RenderHtmlTask().execute(updateActionBar);
            }
        }
    }

    /**
     * Builds the page HTML on a worker thread. The dashboard uses the themed "dashboard" template
     * and fills the banner, notifications, button grid and about blocks before parsing
     * main.content and then main. Other screens use getEmptyTemplateSrc with the screen's CSS and
     * its html block. html stays empty when parsing fails.
     */
    private class RenderHtmlTask extends AsyncTask<Boolean, Void, Void> {
		private boolean updateActionBar;
		private String html = "";

		@Override
		protected Void doInBackground(Boolean... params) {
			updateActionBar = params[0];
            // The chunk counter and map start fresh for each render.
            htmlChunkCtr = 0;
            localizedHtmlChunks = new HashMap<String, String>();

			if (screenName.equals("dashboard")) {
				Template tpl = FMTemplateTheme.getTemplate(activity, screenName, "dashboard", null);
				renderAdBanner(tpl);
				renderNotifications(tpl, updateActionBar);
				renderContent(tpl);
				renderAboutButtons(tpl);
                try {
                    // As with every block in this file, main.content is parsed only after its
                    // nested blocks were filled in by the render helpers above.
                    tpl.parse("main.content");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Rollbar.reportException(ex);
                }

                // The three no_bg classes go onto the html element, the body and the body wrapper,
                // the placeholders that getEmptyTemplateSrc also declares.
                tpl.assign("TMPLHTMLCLASS", "no_bg");
                tpl.assign("TMPLHTMLBODYCLASS", "no_bg");
                tpl.assign("TMPLBODYCLASS", "no_bg");

                try {
                    tpl.parse("main");
                    html = tpl.out();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Rollbar.reportException(ex);
                }
			} else {
                Template tpl = FMTemplateTheme.getTemplateFromString(activity, screenName, getEmptyTemplateSrc(), screen.optString("css"));
                renderHtmlBlock(tpl);

				try {
                    tpl.assign("TMPLHTMLCLASS", "no_bg");
                    tpl.assign("TMPLHTMLBODYCLASS", "no_bg");
                    tpl.assign("TMPLBODYCLASS", "no_bg");
					tpl.parse("main");
					html = tpl.out();
				} catch (Exception ex) {
					ex.printStackTrace();
                    Rollbar.reportException(ex);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
            // Passes this render's updateActionBar choice to the page-finished handler.
            shouldUpdateActionBar = updateActionBar;
			// Relative references in the HTML resolve against the app's assets folder.
			webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
			// Page scripts reach GenericJavascriptInterface under the name "Android".
			webView.addJavascriptInterface(new FMTemplateFragment.GenericJavascriptInterface(activity), "Android");
            // The counts are refreshed after each render, and the menu icon is recoloured only
            // when the action bar was being updated.
            updateAlertsMessagesAndFriends(updateActionBar);

			if (screenName.equals("dashboard")) {
				if (screenRendererListener != null) {
                    // GCM registration is requested after each dashboard render, and only if the
                    // activity implements ScreenRendererInterface.
                    screenRendererListener.registerForGCM();
				}
			}

			// Marks the fragment initialized; onResume waits for this before triggering the
			// dashboard help.
			initializationComplete();
		}
	};
    
    /**
     * Runs on the render thread. With no ad it hides ads and parses the banner blocks with empty
     * link and image. Otherwise it uses the cached copy of the banner image when there is one,
     * logs an "Ad View", and links to the trackAdClick handler by the ad's rowid.
     */
    protected void renderAdBanner(Template tpl) {
        try {
            AdEngine.Ad ad = AdEngine.getNextAd(activity);
            if (ad == null) {
                dashboardInterface.showAds(false);

                tpl.assign("ADLINKURL", "");
                tpl.assign("ADIMGSRC", "");

                tpl.parse("main.banner.ad");
                tpl.parse("main.banner");
            } else {
                dashboardInterface.showAds(true);

                Uri uri;
                uri = ImageCaching.localURLForURL(activity, ad.bannerImageURL, false);
                // On a cache miss caching is started, but this render still uses the remote URL.
                if (uri == null) {
                    ImageCaching.cacheURL(activity, ad.bannerImageURL, null);
                }

                UserDatabase.logAction(activity, "Ad View", ad.serverId);

                String imageLocation = (uri != null) ? uri.toString() : ad.bannerImageURL;
                String imageSrc = (imageLocation.startsWith("file://") || imageLocation.startsWith("http://") || imageLocation.startsWith("https://")) ? imageLocation : "file://" + imageLocation;

                String linkUrl = SyncEngine.urlscheme(activity) + "://trackAdClick?ad=" + Long.toString(ad.rowid);
                tpl.assign("ADLINKURL", linkUrl);
                tpl.assign("ADIMGSRC", imageSrc);

                tpl.parse("main.banner.ad");
                tpl.parse("main.banner");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
    }
    
    /**
     * Fills the message, alert and schedule parts of the notifications block from the count fields
     * as last set by updateAlertsMessagesAndFriends; onPageFinished later pushes fresh values
     * through updateNotifications. The three sections each have their own try, so one failing does
     * not stop the others.
     */
    protected void renderNotifications(Template tpl, boolean updateActionBar) {
        try {
            String title = "";
            String s = "";

            // Only exist if alerts is non-null
            if (mostRecentAlert != null && mostRecentAlert.title != null) {
                title = mostRecentAlert.title;
            }

            if (mostRecentAlert != null && mostRecentAlert.date != null) {
                s = SyncEngine.localizeString(activity, "Sent at") + " " + format.format(mostRecentAlert.date);
            }

                // The requests, messages and alerts sub-blocks are parsed before their
                // msgs_and_alerts parent; alert title and info are empty when there is no alert.
                tpl.parse("main.notifications.msgs_and_alerts.requests");
                tpl.assign("MSGCOUNT", Integer.toString(unreadMessagesCount));

                tpl.parse("main.notifications.msgs_and_alerts.messages");

                tpl.assign("MSGCNTRALERTSURL", SyncEngine.urlscheme(activity) + "://alerts");
                tpl.assign("ALERTCOUNT", Integer.toString(unreadAlertsCount));
                tpl.assign("ALERTTITLE", formatTitle(title));
                tpl.assign("ALERTINFO", s);

                tpl.parse("main.notifications.msgs_and_alerts.alerts");
                tpl.parse("main.notifications.msgs_and_alerts");
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }

        Cursor c = null;
        try {
            // The same upcoming-item query as updateNotifications; the date is stored in seconds
            // and multiplied by 1000 for Date.
            c = getScheduledItemsCursor();
                if (c.moveToFirst()) {
                    String serverId = null;
                    if (!c.isNull(0)) serverId = c.getString(0);

                    String rowId = null;
                    if (!c.isNull(1)) rowId = c.getString(1);

                    tpl.assign("SCHEDULEURL", getUpcomingScheduleUrl(serverId, rowId));
                    tpl.assign("SCHEDULEINFO", SyncEngine.localizeString(activity, "Upcoming from schedule at ") + format.format(new Date(c.getLong(3) * 1000)));
                    tpl.assign("SCHEDULETITLE", formatTitle(!c.isNull(2) ? c.getString(2) : ""));
                } else {
                    // We need to assign junk values to ensure the blocks do not show (incase this is an override of the default template)
                    tpl.assign("SCHEDULEURL", "#");
                    tpl.assign("SCHEDULEINFO", "");
                    tpl.assign("SCHEDULETITLE", "");
                }

            // The schedule block is parsed whether or not an item exists, which is why the empty
            // case assigns placeholder values.
            tpl.parse("main.notifications.schedule");
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        } finally {
            if (c != null) c.close();
        }

        try {
            // Parsed in its own try, so the parent block is still produced when a section above
            // threw.
            tpl.parse("main.notifications");
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
    }

    /**
     * Only the first block of type "buttonGrid" is rendered; any later grids are ignored.
     */
    protected void renderContent(Template tpl) {
		JSONArray blocks = screen.optJSONArray("content");

		for (int blockCtr=0; blockCtr<blocks.length(); ++blockCtr) {
			JSONObject block = blocks.optJSONObject(blockCtr);
			String type = block.optString("type");

			if ("buttonGrid".equals(type)) {
				renderButtonGrid(tpl, block);
				break;
			}
		}
	}
    
    /**
     * Orders the grid buttons, then renders each one that passes its feature and data checks.
     * Targets named by SyncEngine.buttonOrder come first in that order, and the rest follow in
     * their original order. Example: targets [A, B, C, D] with order [C, X, A] give [C, A, B, D];
     * X matches nothing. If two buttons share a target, only the later one can be moved forward.
     */
    protected void renderButtonGrid(Template tpl, JSONObject gridBlock) {
    	ArrayList<JSONObject> buttonBlocks;
    	try {
    		JSONArray content = gridBlock.optJSONArray("content");
    		
    		ArrayList<JSONObject> defaultBlocks = new ArrayList<JSONObject>(content.length());
    		HashMap<String, JSONObject> blocksByTarget = new HashMap<String, JSONObject>();
    		
    		for (int i=0; i<content.length(); ++i) {
    			JSONObject button = content.optJSONObject(i);
    			defaultBlocks.add(button);
    			blocksByTarget.put(button.optString("target"), button);
    		}
    		
    		buttonBlocks = new ArrayList<JSONObject>(defaultBlocks.size());
    		
    		// Interlace the default ordered blocks with any force ordered blocks.
    		String[] forceOrder = SyncEngine.buttonOrder(activity);
    		for (String target : forceOrder) {
    			JSONObject button = blocksByTarget.get(target);
    			if (button != null) {
    				defaultBlocks.remove(button);
    				buttonBlocks.add(button);
    			}
    		}
    		
    		buttonBlocks.addAll(defaultBlocks);
    	}
    	catch (Exception ex) {
			// If ordering fails, no buttons at all are rendered for this grid.
			ex.printStackTrace();
            Rollbar.reportException(ex);
			return;
    	}
		
		try {
			boolean regTarget = false;
			for (JSONObject button : buttonBlocks) {
				String target = button.optString("target");

				// A button marked hidden is skipped when its target feature is locked.
				if (button.optBoolean("hidden") && SyncEngine.isFeatureLocked(activity, target, false)) continue;

                // The way these feature checks work is that they are filtering items out,
                // So the check should be whether or not the feature is NOT enabled.
				if ("offers".equals(target) && !AdEngine.queryHasResults(activity, "SELECT rowid FROM ads WHERE type = 'coupon' and live <> 0 LIMIT 1", null)) continue;
                if ("news".equals(target) && !SyncEngine.isFeatureEnabled(activity, "news", false)) continue;
                if ("exhibitors".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid from exhibitors LIMIT 1", null)) continue;
                if ("exhibitorSearch".equals(target) && !SyncEngine.isFeatureEnabled(activity, "exhibitorSearch", false)) continue;
                if ("speakers".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid from speakers LIMIT 1", null)) continue;
                // With EventFiltering on, events need a session whose type is null; with it off,
                // any session is enough.
                if ("events".equals(target) &&
                        (SyncEngine.isFeatureEnabled(activity, "EventFiltering", false) ? !FMDatabase.queryHasResults(activity, "SELECT rowid from sessions WHERE type is null LIMIT 1", null)
                                : !FMDatabase.queryHasResults(activity, "SELECT rowid from sessions LIMIT 1", null))) {
                    continue;
                }
                // Entertainment needs EventFiltering on and at least one session of type
                // Entertainment.
                if ("entertainment".equals(target) && (!SyncEngine.isFeatureEnabled(activity, "EventFiltering", false)
                        || !FMDatabase.queryHasResults(activity, "SELECT rowid from sessions WHERE type == 'Entertainment' LIMIT 1", null))) continue;
				if ("localPlaces".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid from localPlaces LIMIT 1", null)) continue;
				// Places need at least one place, and in addition either a booth or a static
				// place.
				if ("places".equals(target) &&
                        (!FMDatabase.queryHasResults(activity, "SELECT rowid from places LIMIT 1", null) ||
                                (!FMDatabase.queryHasResults(activity, "SELECT rowid FROM booths LIMIT 1", null) &&
                                        !FMDatabase.queryHasResults(activity, "SELECT rowid FROM places WHERE type = 'static' LIMIT 1", null)))) continue;
                if ("twitter".equals(target) && SyncEngine.getShowRecord(activity).optString("twitter_hash_tag").length() == 0) {
                    continue;
                }
                // Alerts show only when a conference alert is dated before now, with now in
                // seconds.
                if ("alerts".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid from conferenceAlerts WHERE date < ? LIMIT 1", new String[] {Long.toString(new Date().getTime() / 1000)}) ) continue;
				if ("messages".equals(target) && !UserDatabase.queryHasResults(activity, "SELECT rowid FROM userMessages LIMIT 1", null)) continue;
				// Downloads are dropped only when exhibitor handouts, exhibitor videos and session
				// handouts are all empty.
				if ("downloads".equals(target) &&
                        (!FMDatabase.queryHasResults(activity, "SELECT rowid from exhibitorHandouts LIMIT 1", null)) &&
                        (!FMDatabase.queryHasResults(activity, "SELECT rowid from exhibitorVideos LIMIT 1", null))&&
                        (!FMDatabase.queryHasResults(activity, "SELECT rowid from sessionHandouts LIMIT 1", null))) continue;
                if ("documents".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid from documents WHERE type = 'document' LIMIT 1", null)) continue;
                if ("dailies".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid from documents WHERE type = 'daily' LIMIT 1", null)) continue;
                if ("photos".equals(target) && !SyncEngine.isFeatureEnabled(activity, "photos", false)) continue;
                if ("videos".equals(target) && !SyncEngine.isFeatureEnabled(activity, "videos", false)) continue;
				if ("library".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid from books LIMIT 1", null)) continue;
                if ("pressCenter".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid FROM pressItems LIMIT 1", null)) continue;
                if ("abstracts".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT * FROM papers LIMIT 1", null)) continue;
                if ("barcodeScanner".equals(target) && !SyncEngine.isFeatureEnabled(activity, "barcodeScanner", false)) continue;
                if ("products".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid FROM products LIMIT 1", null)) continue;
                if ("registration".equals(target) && !SyncEngine.isFeatureEnabled(activity, "registration", false)) continue;
                if ("premiumDocuments".equals(target) && !SyncEngine.isFeatureEnabled(activity, "premiumDocuments", false)) continue;
				
				// Set only after the registration feature check has passed, so it records that a
				// registration button is really shown.
				if ("registration".equals(target)) regTarget = true;
				
				if ("people".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowid FROM people LIMIT 1", null)) continue;
				// Lead buttons appear only on devices SyncEngine reports as exhibitor devices.
				if ("leads".equals(target) && !SyncEngine.isExhibitorDevice(activity)) continue;
				if ("leadCapture".equals(target) && !SyncEngine.isExhibitorDevice(activity)) continue;
				if ("speakers?type=author".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT speakers.rowId FROM speakers INNER JOIN speakerTypes ON speakerTypes.speakerId " +
                        "= speakers.rowId WHERE speakerTypes.type = ? LIMIT 1", new String[] {"author"})) continue;
				if ("posters".equals(target) && !FMDatabase.queryHasResults(activity, "SELECT rowId FROM papers WHERE paperType = ? LIMIT 1", new String[] {"poster"})) continue;

				if ("whatsNow".equals(target) && !SyncEngine.isFeatureEnabled(activity, "whatsNow", true)) continue;
				if ("friends".equals(target) && !SyncEngine.isFeatureEnabled(activity, "dashboardShowFriendsButtonWithMessageCenter", false)) continue;
				
				// Targets that already contain "://" or start with "mailto:" are used as links
				// directly; others get the app scheme, so "speakers" becomes
				// "<scheme>://speakers".
				String url = target;
				if (!url.contains("://") && !url.startsWith("mailto:")) {
					url = SyncEngine.urlscheme(activity) + "://" + target;
				}
				
				tpl.assign("BTNCLASS", target);
				tpl.assign("BTNURL", url);
				tpl.assign("BTNIMGSRC", ImageCaching.localUrlForImageName(activity, button.optString("image")));

				tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, button.optString("caption")));

				// Each parse appends one more filled copy of the button block.
				tpl.parse("main.content.buttons.button");
			}
			
			// When the registration feature is on but the grid had no registration button that
			// passed, one is appended at the end.
			if (!regTarget && SyncEngine.isFeatureEnabled(activity, "registration", false)) {
				String url = SyncEngine.urlscheme(activity) + "://registration";
				tpl.assign("BTNCLASS", "registration");
				tpl.assign("BTNURL", url);
				tpl.assign("BTNIMGSRC", ImageCaching.localUrlForImageName(activity, "badge_white.png"));

				tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "Registration"));

				tpl.parse("main.content.buttons.button");				
			}
			
			tpl.parse("main.content.buttons");
		}
		catch (Exception ex) {
			ex.printStackTrace();
            Rollbar.reportException(ex);
		}
    }
    
    /**
     * Parses the same button block twice, once for the about-show link and once for the about-app
     * link, and then the about container.
     */
    protected void renderAboutButtons(Template tpl) {
        try {
            String urlBase = SyncEngine.urlscheme(activity) + "://";
            tpl.assign("BTNURL", urlBase + "aboutShow");
            tpl.assign("BTNTEXT", SyncEngine.getAboutShowString(activity));
            tpl.parse("main.content.about.button");

            tpl.assign("BTNURL", urlBase + "aboutApp");
            tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "About This App", "About this App"));
            tpl.parse("main.content.about.button");

            tpl.parse("main.content.about");
        } catch (Exception ex) {
            ex.printStackTrace();
            Rollbar.reportException(ex);
        }
    }
    
    /**
     * Renders the first "html" block of a non-dashboard screen. Each [[name]] placeholder is
     * replaced with the URL mapped in "resources", using the cached local copy when there is one.
     * Example: content "<img src='[[logo]]'>" with logo not yet cached keeps the remote URL and
     * starts caching it. With no html block, CONTENT is empty.
     */
    protected void renderHtmlBlock(Template tpl) {
    	JSONObject htmlBlock = null;
        JSONArray blocks = screen.optJSONArray("content");

        for (int blockCtr=0; blockCtr<blocks.length(); ++blockCtr) {
        	JSONObject block = blocks.optJSONObject(blockCtr);
        	String type = block.optString("type");
        	
        	if ("html".equals(type)) {
        		htmlBlock = block;
        		break;
        	}
        }
        
        String content = "";
        if (htmlBlock != null) {
        	content = htmlBlock.optString("content");

        	if ((content != null) && (content.length() > 0) && screen.has("resources")) {
        		JSONObject resources = screen.optJSONObject("resources");
        		// JSONObject.names returns null for an empty object, so both cases skip the
        		// replacement loop.
        		if ((resources == null) || (resources.names() == null)) {
        			// If there are no resources, there's nothing for us to do.
        			// Also avoids null pointer exceptions.
        		} else {
        			JSONArray names = resources.names();
        			
        			for (int i=0; i<names.length(); ++i) {
        				String name = names.optString(i);
                        String url = resources.optString(name);
        				Uri uri = ImageCaching.localURLForURL(activity, url, false);
        				if (uri == null) {
        					ImageCaching.cacheURL(activity, url, null);
                            uri = Uri.parse(url);
        				} 

        				content = content.replace("[[" + name + "]]", uri.toString());
        			}
        		}
        	}
        	
        	// Content holding %% markers is run whole through localizeString, the same marker
        	// other localized strings in this class use.
        	if (content.contains("%%")) {
        		content = SyncEngine.localizeString(activity, content);
        	}
        }
        
        tpl.assign("CONTENT", content);
    }

	/**
	 * A single main block whose class placeholders are the ones RenderHtmlTask assigns, plus
	 * CONTENT from renderHtmlBlock; [[jquery]] is left in the literal [[name]] form.
	 */
	protected String getEmptyTemplateSrc() {
        return "<!-- BEGIN: main --><!DOCTYPE html> <html class=\"{TMPLHTMLCLASS}\"><head>" +
                "   <meta charset=\"utf-8\">" +
                "   <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">" +
                "   <title>{TITLE}</title>" +
                "   <style type=\"text/css\">{CSS}</style>" +
                "   <script src=\"[[jquery]]\"></script>" +
                    "</head><body class=\"{TMPLHTMLBODYCLASS}\">" +
                    "   <div class=\"template_body {TMPLBODYCLASS}\">" +
                    "       {CONTENT}" +
                    "   </div>" +
                    "</body></html><!-- END: main -->";
	}

    /**
     * Shows the profile nag at most once per interval. The interval in hours is leadsNagTime in
     * minutes divided by 60: the default 360 gives 6, 90 gives 1, and without a features object it
     * is 12. The time is saved before any dialog, so it is reset even when neither leads feature
     * is on and nothing is shown.
     */
    public void handleProfileStuff() {
        JSONObject features = SyncEngine.getShowRecord(activity).optJSONObject("features");
        int hoursBetweenNag = 12;

        if (features != null) {
            hoursBetweenNag = (int) (features.optLong("leadsNagTime", 360) / 60);
        }

        long diffInMs = -1;
        SharedPreferences settings = ShellUtils.getSharedPreferences(activity, "Profile", 0);

        // A String version of the last nag
        String lastSyncString = settings.getString("lastnag", null);

        // A long version
        Long lastSyncLong = settings.getLong("lastProfileNag", 0);

        // The stored string is parsed first; an IllegalArgumentException falls back to the stored
        // millisecond value. diffInMs stays -1 when neither was ever saved.
        if (lastSyncString != null || lastSyncLong != 0) {
            Date lastSync;
            try {
                lastSync = new Date(lastSyncString);
            } catch (IllegalArgumentException exc) {
                lastSync = new Date(lastSyncLong);
            }
            diffInMs = new Date().getTime() - lastSync.getTime();
        }

        // Only nag if the user was never nagged or the nag interval has passed
        if (diffInMs != -1 && diffInMs <= (3600 * 1000 * hoursBetweenNag)) {
            // Not yet time to nag
            return;
        }

        // Users with a filled-out profile and dev devices are never nagged, but the last-nag time
        // is left unchanged for them.
        if (MyProfileFragment.profileFilledOut(activity) || isDevDevice(activity)) {
            // Profile is filled out or the device is a dev device
            return;
        }

        // Save that we've nagged, update it for the old and new format
        SharedPreferences.Editor editor = settings.edit();
        // Both the string and the millisecond formats are written, so either reader above finds
        // the new time.
        editor.putString("lastnag", new Date().toString());
        editor.putLong("lastProfileNag", new Date().getTime());
        editor.commit();

        // A local copy of the activity for the dialog runnables below.
        FlexibleActionBarActivity activity = this.activity;

        // leadsRequireProfile gives a dialog that cannot be cancelled and offers only My Profile;
        // otherwise, when leads is on, the dialog also offers Not Now.
        if (SyncEngine.isFeatureEnabled(this.activity, "leadsRequireProfile", false)) {
            // Tell the user the profile is required, with a shortcut to My Profile
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity)
                        .setTitle(SyncEngine.localizeString(activity, "Your Profile"))
                        .setMessage(SyncEngine.localizeString(activity, "profileRequiredNagMessage", "It looks like you haven't filled in your profile yet. You must do so in order to use this application."))
                        .setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                addFragment(new MyProfileFragment());
                            }
                        }).setCancelable(false).create().show();
                }
            });
        } else if (SyncEngine.isFeatureEnabled(this.activity, "leads", false)) {
            // Nag the user to fill in the profile
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity)
                        .setTitle(SyncEngine.localizeString(activity, "Your Profile"))
                        .setMessage(SyncEngine.localizeString(activity, "profileNagMessage", "It looks like you haven't filled in your profile yet.\n\nFilling in your profile enables the ability to exchange virtual business cards and use the Friends feature."))
                        .setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                addFragment(new MyProfileFragment());
                            }
                        })
                        .setNegativeButton(SyncEngine.localizeString(activity, "Not Now"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setCancelable(false).create().show();
                }
            });
        }
    }

	/**
	 * Returns true on a product named "google_sdk", or when the device id is in the fixed list;
	 * any exception yields false.
	 */
	public static boolean isDevDevice(Context ctx) {
		boolean isDev = false;
		
		try {
			if (Build.PRODUCT.equals("google_sdk")) return true;
			
			if (devDeviceIds == null) {
				devDeviceIds = new ArrayList<String>();
				devDeviceIds.add("fb086bdaf926f22f");
				devDeviceIds.add("11709ea9787a380d");
				devDeviceIds.add("8b9c667fdf6ba838");
			}
			
			isDev = devDeviceIds.contains(SyncEngine.getDeviceId(ctx));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return isDev;
	}

	/**
	 * Becomes the push delegate while resumed; onPause removes it. A pending update flag from
	 * GCMIntentService is consumed here and cleared after the update starts.
	 */
	@Override
	public void onResume() {
		super.onResume();
		GCMIntentService.setDelegate(this);
		
		if (GCMIntentService.updateAvailable) {
			new Update().execute(activity);
			GCMIntentService.updateAvailable = false;
		}
		
		if (SyncEngine.isFeatureEnabled(activity, "screenReaderOrientationLock", false)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

        SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", 0);
        // A queued refresh reloads this screen, whatever its name; otherwise an initialized
        // dashboard runs its contextual help.
        if (prefs.getBoolean("dashboardRefresh", false)) {
            reload(false);
        } else if (screenName.equals("dashboard") && isInitializationComplete()) {
            triggerDashboardContextualHelp();
        }

        // The static flag is set back to true whenever a quick access bar exists.
        if (quickAccessBar != null) shouldUpdateActionBar = true;

        // On the dashboard, notifications are cleared, the "selectedBooth" preference is removed,
        // and the menu icon is refreshed after a 100 ms delay on the main thread.
        if (screenName.equals("dashboard")) {
            Utils.clearNotifications(activity);
            prefs.edit().remove("selectedBooth").commit();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateIcon();
                }
            }, 100);
        }
	}

    /**
     * Sets the flag read by onResume, so any ScreenRendererFragment that resumes next reloads;
     * reload clears it again.
     */
    public static void queueDashboardRefresh(Context ctx) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("dashboardRefresh", true);
        editor.commit();
    }

	/**
	 * Re-renders only when the stored screen version changed.
	 */
	void updateContent() {
		reload(true);
	}
	
	/**
	 * More than one upcoming show offers to exit to the show list. Exactly one offers to open it;
	 * a missing name defaults to "New Show". None shows nothing. Opening cancels the banner timer,
	 * finishes the activity, selects the show and starts LaunchScreen in a new, cleared task with
	 * "shellRefresh" set.
	 */
	private void msaUpdateNotification() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		List<JSONObject> upcommingShows = ShellUtils.getUpcommingShows(activity, false);
		
		if (upcommingShows.size() > 1) {
			builder.setTitle(SyncEngine.localizeString(activity, "New %%Shows%% are available", "New Shows are available"));
			
			builder.setPositiveButton(SyncEngine.localizeString(activity, "Exit to Shows List"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					cancelBannerRefreshTimer();
					activity.finish();
				}
			});
			
			builder.setNegativeButton(SyncEngine.localizeString(activity, "Dismiss"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} else if (upcommingShows.size() == 1) {
			final JSONObject show = upcommingShows.get(0);
			String showName = show.optString("name", "New Show");
			final FMShow showData = ShellUtils.getShow(activity, show.optString("abbreviation"));
					
			builder.setTitle(SyncEngine.localizeString(activity, "{App Name} is available to install", "{App Name} is available to install").replace("{App Name}", showName));
			
			builder.setPositiveButton(SyncEngine.localizeString(activity, "Open"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					cancelBannerRefreshTimer();
					activity.finish();
					
					ShellUtils.selectShow(activity, showData);

					// Start up the LaunchScreen
					Intent i = new Intent(activity, LaunchScreen.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.putExtra("shellRefresh", true);
					activity.startActivity(i);
				}
			});
			
			builder.setNegativeButton(SyncEngine.localizeString(activity, "Dismiss"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} else {
			return;
		}
		
		builder.show();
	}

	/**
	 * Builds menu items from the screen's leftButton and rightButton, recognising only the images
	 * sync.png and settings_small.png; any other image adds nothing. Items are 24 by 24, and only
	 * the settings item carries the attributes with its 15 right margin. If both sides name
	 * sync.png, the field keeps the right-hand one.
	 */
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		if (screen == null) {
			actionbarMenuItems = null;
		}
		else {
			MenuItemAttributes attributes = new MenuItemAttributes();
			attributes.leftMargin = 0;
			attributes.rightMargin = 15;
			
	    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(24, 24);
	    	ImageView settings;

	    	if (screen.has("leftButton")) {
	    		JSONObject button = screen.optJSONObject("leftButton");
	    		if (button.has("image")) {
	    			String imageName = button.optString("image");
	    			if ("sync.png".equals(imageName)) {
	    		    	// The left sync item always uses the plain sync image; only the right one
	    		    	// is coloured by updateSyncIcon.
	    		    	sync = new ImageView(activity);
	    		    	sync.setClickable(true);
	    		    	sync.setImageResource(R.drawable.sync_ab);
	    		    	
	    		    	sync.setLayoutParams(layoutParams);
	    		    	sync.setScaleType(ImageView.ScaleType.FIT_XY);
	    		    	sync.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openTarget("sync");
							}
						});
	    		    	menuItems.add(sync);
	    			}
	    			else if ("settings_small.png".equals(imageName)) {
	    				settings = new ImageView(activity);
	    				settings.setClickable(true);
	    				settings.setImageResource(R.drawable.settings_small);

	    				settings.setLayoutParams(layoutParams);
	    				settings.setScaleType(ImageView.ScaleType.FIT_XY);
	    				settings.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openTarget("settings");
							}
	    				});
	    				
	    				settings.setTag(attributes);
	    				menuItems.add(settings);
	    			}
	    		}
	    	}
	    	
	    	if (screen.has("rightButton")) {
	    		JSONObject button = screen.optJSONObject("rightButton");
	    		if (button.has("image")) {
	    			String imageName = button.optString("image");
	    			if ("sync.png".equals(imageName)) {
	    		        ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE).getBoolean("profile_dirty", false);
	    		    	
	    		    	sync = new ImageView(activity);
	    		    	sync.setClickable(true);

	    		    	sync.setScaleType(ImageView.ScaleType.FIT_XY);
	    		    	// The image is set later on the UI thread, red when updates, unsynced
	    		    	// leads or a dirty profile are pending.
	    		    	updateSyncIcon();
	    		    	
	    		    	sync.setLayoutParams(layoutParams);
	    		    	sync.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openTarget("sync");
							}
	    				});
	    		    	
	    		    	menuItems.add(sync);
	    			}
	    			else if ("settings_small.png".equals(imageName)) {
	    				settings = new ImageView(activity);
	    				settings.setClickable(true);
	    				settings.setImageResource(R.drawable.settings_small);

	    				settings.setLayoutParams(layoutParams);
	    				settings.setScaleType(ImageView.ScaleType.FIT_XY);
	    				settings.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openTarget("settings");
							}
	    				});
	    				
	    				settings.setTag(attributes);
	    				menuItems.add(settings);
	    			}
	    		}
	    	}
		}
	}
	
	/**
	 * Stops both dashboard executors; called from onStop and when the ad task finds no show
	 * abbreviation.
	 */
	protected void cancelTimers() {
		cancelBannerRefreshTimer();
		cancelSyncCheckTimer();
	}
	
	private void cancelSyncCheckTimer() {
		if (syncCheckExecutor != null) {
			// The flag is cleared before shutdownNow, so a run that still starts sees it off and
			// does nothing. The null field lets onStart schedule a fresh executor.
			syncCheckRunning = false;
			syncCheckExecutor.shutdownNow();
			syncCheckExecutor = null;
		}
	}
	
	private void cancelBannerRefreshTimer() {
		if (bannerRefreshExecutor != null) {
			bannerRefreshRunning = false;
			bannerRefreshExecutor.shutdownNow();
			bannerRefreshExecutor = null;
		}
	}

    /**
     * Starts screen timing and, on the dashboard, schedules ad rotation and the update check. Each
     * executor is created only when its field is null, so a start without a stop in between does
     * not add another one.
     */
    @Override
    public void onStart() {
        super.onStart();
        UserDatabase.timeAction(activity, "Screen: " + screenName);

        if ("dashboard".equals(screenName)) {
            Runnable refreshTask = new Runnable() {
                public void run() {
                    // Runs on the executor thread. A missing or empty show abbreviation stops both
                    // timers from the UI thread; otherwise the next ad is prepared like
                    // renderAdBanner does and swapped in through changeAd.
                    if (bannerRefreshRunning && (activity != null)) {
                        String abbreviation = SyncEngine.abbreviation(activity);
                        if ( (abbreviation == null) || (abbreviation.length() < 1) ) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    cancelTimers();
                                }
                            });
                        } else {
                            try {
                                if (dashboardInterface != null) {
                                    AdEngine.Ad ad = AdEngine.getNextAd(activity);
                                    if (ad != null) {
                                        dashboardInterface.showAds(true);
                                        Uri uri = ImageCaching.localURLForURL(activity, ad.bannerImageURL, false);

                                        if (uri == null) {
                                            ImageCaching.cacheURL(activity, ad.bannerImageURL, null);
                                        }

                                        UserDatabase.logAction(activity, "Ad View", ad.serverId);

                                        String imageLocation = (uri != null) ? uri.toString() : ad.bannerImageURL;
                                        String imageSrc = (imageLocation.startsWith("file://") || imageLocation.startsWith("http://") || imageLocation.startsWith("https://")) ? imageLocation
                                                : "file://" + imageLocation;

                                        String linkUrl = SyncEngine.urlscheme(activity) + "://trackAdClick?ad=" + Long.toString(ad.rowid);
                                        dashboardInterface.changeAd(imageSrc, linkUrl);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Rollbar.reportException(ex);
                            }
                        }
                    }
                }
            };

            if (bannerRefreshExecutor == null) {
                // Update banner rotation
                bannerRefreshRunning = true;
                bannerRefreshExecutor = new ScheduledThreadPoolExecutor(1);
                // The period is given in seconds and converted to milliseconds, and the first
                // rotation waits one full period, since the render already placed an ad.
                bannerRefreshExecutor.scheduleWithFixedDelay(refreshTask, SyncEngine.bannerRefreshPeriod(activity) * 1000L, SyncEngine.bannerRefreshPeriod(activity) * 1000L, TimeUnit.MILLISECONDS);
            }

            Runnable syncCheckTask = new Runnable() {
                public void run() {
                    if (syncCheckRunning) {
                        // Runs on the executor thread, first at once and then every
                        // versionCheckTime seconds (default 600, so 600,000 ms). The banner update
                        // is called from this thread, and the icon change is posted to the UI
                        // thread.
                        serverHasUpdates = SyncEngine.serverHasUpdates(activity);
                        updateDashboardSyncBanner();
                    }
                }
            };

            if (syncCheckExecutor == null) {
                // Check for sync updates
                syncCheckRunning = true;
                syncCheckExecutor = new ScheduledThreadPoolExecutor(1);
                syncCheckExecutor.scheduleWithFixedDelay(syncCheckTask, 0, (long) (SyncEngine.positiveFloatNamed(activity, "versionCheckTime", 600.0f) * 1000), TimeUnit.MILLISECONDS);
            }

            SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", 0);
            // A one-shot flag: it is cleared before the dialog so the notice appears only once.
            if (prefs.getBoolean("unlinked", false)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("unlinked", false);
                editor.commit();

                // Tell the user the staff account was unlinked
                new AlertDialog.Builder(activity)
                    .setMessage(SyncEngine.localizeString(activity, "The existing exhibitor staff account has been unlinked from this device"))
                    .setTitle(SyncEngine.localizeString(activity, "Unlinked"))
                    .setNeutralButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                    }).show();
            }
        }
    }
	
	/**
	 * True only when an active network exists and reports itself both connected and available.
	 */
	private boolean connectivityCheck() {
    	ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo info = conMgr.getActiveNetworkInfo();

        return info != null && info.isConnected() && info.isAvailable();
	}
	
	/**
	 * Prefixes the app scheme when the target has none, so "sync" becomes "<scheme>://sync", and
	 * launches it with this screen's name.
	 */
	public void openTarget(String target) {
		String url = target;
		if (!url.contains("://")) {
			url = SyncEngine.urlscheme(activity) + "://" + target;
		}
		
		Uri uri = Uri.parse(url);
		PanesURILauncher.launchUri(activity, uri, screenName, this);
	}
	
	// Main WebView shouldOverrideUrlLoading
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
    	// Strip position params
		url = removePosition(url);
		
		// Handles a tap in the page with the position suffix already removed. A link whose last
		// path segment ends in .pdf opens as a document. Only links with no path segment are
		// checked for scheduleItem meetings and trackAdClick ads, and anything not handled falls
		// through to htmlViewShouldOverrideUrlLoading.
		Uri uri = Uri.parse(url);
		
		boolean handled = false;

        // Following an offer stops the banner rotation.
        if (uri.getHost() != null && uri.getHost().equals("offer")) {
            cancelBannerRefreshTimer();
        }

        String segment = uri.getLastPathSegment();
		if (segment != null) {
			String segPieces[] = segment.split("\\.");

			// The text after the last dot is the extension and the piece before it is passed as
			// the document name, so "guide.pdf" gives name "guide".
			String extension = segPieces[segPieces.length - 1];
			if ((extension.toLowerCase().equals("pdf"))) {
                // pendingDocumentUrl is set before handleDocument so that an already-complete
                // download clears it at once.
                DownloadsManager.addListener(this);
                pendingDocumentUrl = url;
                handleDocument(segPieces[segPieces.length - 2], url);

				handled = true;
			}
		} else if (uri.getScheme().equals(SyncEngine.urlscheme(activity)) && uri.getHost().equals("scheduleItem")) {
			// If it is a scheduleItem...
			String[] idParts = uri.toString().split("=");

			// See if it has a meeting in the user DB
            Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT serverID from userScheduleItems WHERE rowId = ?",
                    new String[] { idParts[idParts.length - 1] });

            // Open MeetingDetail if there is one, otherwise fall through
            if (c.moveToFirst() && !c.isNull(0) && UserDatabase.queryHasResults(activity, "SELECT rowId FROM meetings WHERE serverId = ?", new String[] { c.getString(0) })) {
				// A schedule item takes its rowid from the text after the last "=" and opens
				// meeting details only if that item's serverId matches a meeting; otherwise it
				// falls through to the generic handler.
				MeetingResponseDetailFragment meetingResponseDetailFragment = new MeetingResponseDetailFragment();

                Bundle args = new Bundle();
		    	args.putString("meetingid", c.getString(0));
		    	meetingResponseDetailFragment.setArguments(args);
		    	openInMenu(activity, meetingResponseDetailFragment);
		    	
		    	handled = true;
			}
			
			c.close();
		} else if (uri.getScheme().equals(SyncEngine.urlscheme(activity)) && uri.getHost().equals("trackAdClick")) {
            // An unknown ad id is consumed with no navigation. An ad with a landing page or
            // creatives opens its offer. Otherwise it uses its action (with the scheme added if
            // the action has none), then its exhibitor. An ad with none of these is consumed.
            long adId = Long.valueOf(uri.getQueryParameter("ad"));
            AdEngine.Ad ad = AdEngine.load(activity, adId);

            if (ad == null) {
                handled = true;
            } else {
                long creativesCount = AdEngine.creativesCount(activity, ad);
                if ((ad.landingPageURL != null && ad.landingPageURL.length() > 0) || (creativesCount > 0)) {
                    url = SyncEngine.urlscheme(activity) + "://offer?offer=" + ad.serverId;
                } else {
                    if (ad.action != null && ad.action.length() > 0) {
                        if (ad.action.contains("://")) {
                            Uri adUri = Uri.parse(ad.action);

                            // If the action targets an installed show, follow its url instead
                            if (ShellUtils.isShowInstalled(activity, adUri.getHost())) {
                                String url2 = adUri.getQueryParameter("url");

                                if (url2 != null) {
                                    // For an action aimed at an installed show, its "url" query
                                    // parameter is handled as if it had been tapped directly.
                                    return shouldOverrideUrlLoading(view, url2);
                                }
                            }

                            url = ad.action;
                        } else {
                            url = SyncEngine.urlscheme(activity) + "://" + ad.action;
                        }
                    } else if (ad.exhibitorId != null && ad.exhibitorId.length() > 0) {
                        url = SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + ad.exhibitorId + "&ad=" + ad.serverId;
                    } else {
                        // Ad has no action, landing page, creatives or exhibitorId
                        handled = true;
                    }
                }

                // The rewritten ad URL loses any position suffix before falling through below.
                url = removePosition(url);
			}
		}

        // Handled cases stop here; everything else, including a rewritten ad URL, goes to the
        // generic handler.
        if (!handled) {
            handled = htmlViewShouldOverrideUrlLoading(view, url);
        }
		
		return handled;
    }

    protected boolean htmlViewShouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = true;
        Uri uri = Uri.parse(url);

        if (uri.getScheme().equals("schedule")) {
            String serverId = url.substring("schedule://".length());

            Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[] {serverId});
            if (c.moveToFirst()) {
                EventDetailFragment eventDetailFragment = new EventDetailFragment();

                Bundle args = new Bundle();
                args.putLong("id", c.getLong(0));
                eventDetailFragment.setArguments(args);

                addFragment(eventDetailFragment);
            }

            c.close();
        } else if (uri.getScheme().equals("speaker")) {
            String serverId = url.substring("speaker://".length());

            Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM speakers WHERE serverId = ?", new String[] {serverId});
            if (c.moveToFirst()) {
                SpeakerDetailFragment speakerDetailFragment = new SpeakerDetailFragment();

                Bundle args = new Bundle();
                args.putLong("id", c.getLong(0));
                speakerDetailFragment.setArguments(args);

                addFragment(speakerDetailFragment);
            }

            c.close();
        } else if (url.startsWith(SyncEngine.urlscheme(activity))) {
            PanesURILauncher.launchUri(activity, Uri.parse(url), getSecondaryId(), this);
        } else if (url.startsWith("file:")) {
            handled = false;
        } else if (uri.getScheme().equals("mailto")) {
            MailTo mt = MailTo.parse(uri.toString());
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
            i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
            i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
            startActivity(i);
        } else {
            PanesURILauncher.launchUri(activity, Uri.parse(url), getSecondaryId(), this);
        }

        return handled;
    }

	/**
	 * Removes only a trailing position parameter, for example
	 * "<scheme>://exhibitors?position=right" becomes "<scheme>://exhibitors".
	 */
	private String removePosition(String url) {
		if(url.endsWith("?position=right")) {
			url = url.replace("?position=right", "");
    	}
		
		if(url.endsWith("?position=left")) {
			url = url.replace("?position=left", "");
    	}
		
		return url;
	}
	
	/**
	 * True when at least one activity can view application/pdf data for this file.
	 */
	private boolean canDisplayPdf(Context context, Uri file) {
	    PackageManager packageManager = context.getPackageManager();
	    Intent testIntent = new Intent(Intent.ACTION_VIEW);
	    testIntent.setDataAndType(file, "application/pdf");

        return packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	/**
	 * A dialog that cannot be cancelled: OK opens the people list, and My Profile pushes the
	 * profile screen.
	 */
	private void showAttendeeDialog(final Context ctx) {
		new AlertDialog.Builder(ctx)
		.setTitle(SyncEngine.localizeString(ctx, "About %%People%%", "About %%People%%", "People"))
		.setMessage(SyncEngine.localizeString(ctx, "About People Text", "The %%People%% List is populated by people who have chosen to make their profile public. To make your profile public, tap on %%My Profile%% and turn ON Publish my %%Profile%% to %%People%% list.", "People"))
		.setNegativeButton(SyncEngine.localizeString(ctx, "OK", "OK", "People"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(ctx) + "://people"), ScreenRendererFragment.this);
			}
		})
		.setPositiveButton(SyncEngine.localizeString(ctx, "My Profile", "My Profile", "People"), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	addFragment(new MyProfileFragment());
	        }
	    })
		.setCancelable(false)
		.create()
		.show();
	}

    /**
     * Looks up the download row for the URL. If the row is complete, the dialog closes and the
     * file opens in a PDF chooser, or a toast asks for a viewer app. If the row exists but is
     * incomplete, nothing happens until the next downloadsChanged. With no row, the loading dialog
     * is shown, the download is queued and logged, and the URL is recorded.
     */
    private void handleDocument(String name, final String url) {
        Cursor dl = UserDatabase.getDatabase(activity).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", new String[] {url});

        if (dl.moveToFirst()) {
            if (!dl.isNull(0)) {
                if ((loadingDialog != null) && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // The match is case-insensitive, so a differently cased URL still clears the
                // pending document.
                if (url.equalsIgnoreCase(pendingDocumentUrl)) pendingDocumentUrl = null;

                try {
                    File file = new File(dl.getString(2));

                    if (canDisplayPdf(activity, Uri.fromFile(file))) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(Uri.fromFile(file), "application/pdf");

                        UserDatabase.logAction(activity, "Viewing PDF", url);
                        startActivity(Intent.createChooser(i, "Open PDF:"));
                    } else {
                        Toast.makeText(activity, SyncEngine.localizeString(activity, "Please make sure you have installed an application to view files of this type."), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    // Any failure while opening the file shows the same missing-viewer message.
                    Toast.makeText(activity, SyncEngine.localizeString(activity, "Please make sure you have installed an application to view files of this type."), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            if (loadingDialog == null) {
                loadingDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true);
            } else if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }

            DownloadsManager.addDownload(activity, "document", null, null, null, name, url);
            if (requestedDocuments == null) requestedDocuments = new ArrayList<String>();
            requestedDocuments.add(url);

            UserDatabase.logAction(activity, "Downloading PDF", url);
        }

        dl.close();
    }

	@Override
	public void onPause() {
		super.onPause();
		// Ends the timing started in onStart and stops pushes from reaching this paused fragment.
		UserDatabase.stopTimingAction(activity, "Screen: " + screenName);
		GCMIntentService.removeDelegate();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stopping cancels both executors; the next onStart creates new ones because the fields
		// are null.
		cancelTimers();
	}
    
    /**
     * The banner shows when the server has updates, leads are unsynced or the profile is marked
     * dirty. It is called from the sync check thread and from onPageFinished, and it also
     * recolours the sync icon.
     */
    private void updateDashboardSyncBanner() {
    	boolean show = false;
    	
    	if (serverHasUpdates || Leads.hasUnsyncedLeads(activity) ||
    			ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE).getBoolean("profile_dirty", false)) {
    		show = true;
    	}
    	
    	if (dashboardInterface != null) {
            dashboardInterface.showSyncBanner(show, dashboardSyncMessage, dashboardSyncCallback);

            updateSyncIcon();
        }
    }
    
    /**
     * The condition is evaluated on the calling thread and only the image change is posted to the
     * UI thread.
     */
    private void updateSyncIcon() {
    	if (sync != null) {
	    	if (serverHasUpdates || Leads.hasUnsyncedLeads(activity) ||
	                ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE).getBoolean("profile_dirty", false)) {
	    		activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sync.setImageResource(R.drawable.sync_red);
					}	    			
	    		});
	    	}
	    	else {
	    		activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sync.setImageResource(R.drawable.sync_ab);
					}	    			
	    		});
	    	}
    	}
    }

    /**
     * Records "forcedDialogDisplayed" before showing, so together with showForcedDialogDisplayed
     * the notice appears once until that preference is cleared.
     */
    public static void displayShowForcedDialog(Context ctx, String showName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(SyncEngine.localizeString(ctx, "msaShowForcedTitle", "Show Switched"));
        builder.setMessage(SyncEngine.localizeString(ctx, "msaShowForcedDescription", showName + " has been opened automatically."));
        builder.setCancelable(false);

        builder.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        SharedPreferences slugPrefs = ctx.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor slugPrefsEditor = slugPrefs.edit();
        slugPrefsEditor.putBoolean("forcedDialogDisplayed", true);
        slugPrefsEditor.commit();

        builder.show();
    }

    public static boolean showForcedDialogDisplayed(Context ctx) {
        return ctx.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE).getBoolean("forcedDialogDisplayed", false);
    }

    @Override
    public void onBackPressed(boolean hardwarePressed) {
        // Back on the dashboard sends the app to the background instead of removing the root
        // screen.
        if (screenName.equals("dashboard")) Utils.backgroundApp(activity);
        else popLastFragment();
    }

    /**
     * Acts only while the fragment tagged as the dashboard is active: the dashboard recolours the
     * menu icon, and any other screen resets it.
     */
    @Override
    public void updateIcon() {
        if (isActiveFragment(BASE_TAG + "_dashboard")) {
            if (screenName.equals("dashboard")) {
                updateMessageCenterIcon();
            } else if (defaultBar != null) {
                defaultBar.resetIcon();
            }
        }
    }

    public String getScreenName() {
        return screenName;
    }

    public interface RefreshDashboardListener {
        public boolean serverHasUpdates();
        public void refreshDashboard(TimedFragment fragment);
    }

    /**
     * Finishes each page load and routes link taps to the fragment's handler.
     */
    public class ScreenRendererWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // After each load it restores layer and transparency, shows at most one pending
            // show-switch notice, pushes the dashboard's live state, and closes the loading dialog
            // last.
            super.onPageFinished(view, url);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                parentView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
            }

            if (isCustomBackgroundEnabled()) {
                Utils.makeWebviewTransparent(activity, parentView, webView);
            }

            webView.setBackgroundColor(Color.TRANSPARENT);

            SharedPreferences slugPrefs = activity.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE);
            if (slugPrefs.getBoolean("gentleNudge", false)) {
                // Each flag is removed before its dialog appears, so the notice is shown once;
                // gentleNudge takes priority over forcedToShow.
                slugPrefs.edit().remove("gentleNudge").commit();
                msaUpdateNotification();
            } else if (slugPrefs.getBoolean("forcedToShow", false)) {
                slugPrefs.edit().remove("forcedToShow").commit();
                String showName = ShellUtils.getShow(activity, SyncEngine.abbreviation(activity)).name;
                if (!showForcedDialogDisplayed(activity)) {
                    displayShowForcedDialog(activity, showName);
                }
            }

            if (screenName.equals("dashboard")) {
                updateDashboardSyncBanner();
                // Uses the flag left by RenderHtmlTask, so a broadcast-driven reload without
                // action bar updates leaves the icon alone, then resets the flag for later loads.
                updateNotifications(shouldUpdateActionBar);
                shouldUpdateActionBar = true;
                triggerDashboardContextualHelp();
                dashboardInterface.setTemplateLoaded(activity);
                Utils.applyBackgroundWebView(activity, parentView);
            }

            if ((loadingDialog != null) && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A link the fragment handles is stopped; otherwise the default WebViewClient decision
            // applies.
            return ScreenRendererFragment.this.shouldOverrideUrlLoading(view, url) ? true
                    : super.shouldOverrideUrlLoading(view, url);
        }
    }
}
