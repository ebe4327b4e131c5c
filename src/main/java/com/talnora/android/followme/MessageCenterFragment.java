/*
 * Shows a message center (friends, friend requests, alerts and messages) inside a WebView built
 * from a theme template, and fills it through MessageCenterInterface. onActivityCreated registers
 * local broadcast receivers and starts MessageCenterFragmentInit, which reads the template and the
 * local database off the main thread and loads the HTML. The page then calls back
 * onMessageCenterLoaded, which pushes the cached data into the page and starts a refresh timer
 * that repeats every minute. Links clicked in the page return as custom-scheme URLs to
 * ShouldOverrideUrlLoadingTask, which runs in-page actions or hands the URL to PanesURILauncher.
 * Background tasks, the timer thread and the UI thread all read and replace the cached lists, the
 * counters and the pending tab in currentTab.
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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.ConferenceAlert;
import com.talnora.android.followme.DataTypes.FMUserData;
import com.talnora.android.followme.DataTypes.GeofencedAlert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.DataTypes.UserMessage;
import com.talnora.android.followme.Template.MessageCenterInterface;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.rollbar.android.Rollbar;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * Implements the JavaScript callbacks so the page can report that it has loaded and return the
 * user's status. It implements UpdateFriendsCompleted so SyncEngine.updateFriendsSync can call
 * onUpdateFriendsCompleted when a friend sync ends.
 */
public class MessageCenterFragment extends TimedFragment implements MessageCenterInterface.JavascriptCallbacks, SyncEngine.UpdateFriendsCompleted{
	
	/**
	 * One row from either the friends table or the friendRequests table. Friends rows fill status
	 * and serverId; request rows fill attendeeId. Fields from the other source stay null.
	 */
	private class Friend {
		public long rowId;
		public String firstName;
		public String lastName;
		public String status;
		public String profileThumbUrl;
		public String serverId;
		public String attendeeId;
	}
	
	/**
	 * Key used by getInstance to find this fragment among the panes menu fragments; it matches the
	 * fragmentTag set in the constructor.
	 */
	public static final String BASE_TAG = "MessageCenterFragment";
	
	/** Messages / Alerts tab types */
	public static final String TAB_MESSAGES = "messages";
	/**
	 * The tab constants are the only values selectTab acts on. A "tabSelection" argument or a
	 * pending currentTab with any other string is cleared without selecting a tab.
	 */
	public static final String TAB_ALERTS = "alerts";
	public static final String TAB_FRIENDS = "friends";
	
	/**
	 * Links with this scheme are handled in-page by ShouldOverrideUrlLoadingTask. Links with any
	 * other scheme are launched through PanesURILauncher.
	 */
	private static final String messageCenterScheme = "messagecenter";
	
	
	/**
	 * Caption context passed to FMTemplateTheme.getTemplate when the page template is built.
	 */
	public static final String CAPTION_CONTEXT = "MessageCenter";
	/**
	 * Set once the template HTML has been loaded. While it is true, MessageCenterFragmentInit
	 * skips its database pass. The invalidate broadcast clears it so the next init reads the
	 * database again.
	 */
	boolean firstLoadComplete = false;
	
	/**
	 * Counts every cached alert, read or not, and decides setAlertsAvailable.
	 */
	private int totalAlerts;

	/**
	 * Badge number for the messages tab: non-deleted messages whose read flag is false.
	 */
	private int unreadMessagesCount;
	/**
	 * Counts non-deleted messages only and decides setMessageAvailable.
	 */
	private int totalMessages;
	/**
	 * Badge number for the alerts tab: cached alerts whose read flag is false.
	 */
	private int visibleAlertsCount;
	private Template tpl;
	private MessageCenterInterface messageCenterInterface;
	private WebView webView;
	MessageCenterNav messageCenterNav;
	private static MessageCenterFragment instance;
	/**
	 * Static, so RequestFriendCodeTask and the OK button in showCode work on the same dialog.
	 * RequestFriendCodeTask dismisses any dialog still showing before it opens its own.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * Created when onMessageCenterLoaded runs with loaded false, and cancelled in onStop. A
	 * cancelled Timer cannot be scheduled again, so each restart builds a new one.
	 */
	private Timer refreshTimer;
	/**
	 * Localized "Updating Friends" text, set only by the first init pass. updateStatus shows it as
	 * a toast and showCode uses it as the progress message, so it is null until that pass has run.
	 */
	String updatingString;
	/**
	 * True once loadMessageCenterData has pushed everything into the page. While it is false, the
	 * next onMessageCenterLoaded runs page setup and starts a timer. onPause, link clicks,
	 * RefreshTask and the invalidate broadcast clear it.
	 */
	boolean loaded = false;
	/**
	 * Date format built in MessageCenterFragmentInit.onPreExecute. setupAlert and setupMessage
	 * call it, so neither may run before init has started.
	 */
	SimpleDateFormat format;
	/**
	 * The alert and message caches are replaced wholesale by fetchMessageCenterData, the init task
	 * and the update tasks, not edited in place. The exception is cacheAlert, which edits alerts.
	 */
	List<UserMessage> messages;
	List<Alert> alerts;
	/**
	 * Friend requests not marked ignored. Its size is the friends-tab badge.
	 */
	ArrayList<Friend> pendingFriendsList;
	ArrayList<Friend> friendsList;
	/**
	 * Set by refreshFriends. On the next onPageFinished it makes the page reload messages, alerts
	 * and friends, and is then cleared.
	 */
	public boolean update = false;
	
	/** Current tab for consumption by the template */
	String currentTab;

	/**
	 * Same value as BASE_TAG.
	 */
	public MessageCenterFragment() {
		fragmentTag = "MessageCenterFragment";
	}

	/**
	 * Returns the panel width in pixels from a theme percentage: the tablet variable on panes
	 * tablets, otherwise the phone one, with 0.9 when the variable is missing. For a 1080 px
	 * display, "0.75" gives round(810.0) = 810 and a missing variable gives 972. "1.5" gives 1620,
	 * which the final min cuts back to 1080. Zero or a negative value gives the full 1080. A value
	 * that is not numeric makes Float.parseFloat throw NumberFormatException.
	 */
	public static int getMessageCenterWidth(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		int displayWidth = dm.widthPixels;
		
		float mcPercent;
		ThemeVariable mcWidthVar;
		if (Utils.isPanesTablet(ctx)) {
			mcWidthVar = SyncEngine.getThemeVariable(ctx, "mc-view-width-tablet-pcnt");
		} else {
			mcWidthVar = SyncEngine.getThemeVariable(ctx, "mc-view-width-pcnt");
		}
		if (mcWidthVar != null) {
			mcPercent = Float.parseFloat(mcWidthVar.value);
		} else {
			mcPercent = 0.9F;
		}
		
		int w;
		if (mcPercent <= 0) {
			// A value of 0 is infinite width
			w = displayWidth;
		} else {
			w = Math.round(displayWidth * mcPercent);	
		}
		
		// Caps percentages above 1 at the display width.
		w = Math.min(w, displayWidth);
		return w;
	}
	
	/**
	 * Looks the fragment up by BASE_TAG in the activity's menu. The cast throws ClassCastException
	 * if another fragment type sits under that tag.
	 */
	public static MessageCenterFragment getInstance(PanesActivity activity) {
		return (MessageCenterFragment) activity.getMenuFragmentByTag(MessageCenterFragment.BASE_TAG);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// All seven actions share one receiver, so the single unregisterReceiver in onDestroyView
		// removes them all. init() runs after onCreateView has set parentView and webView, which
		// its tasks use.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(MESSAGECENTER_FRIENDS_TAB));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(MESSAGECENTER_ALERTS_TAB));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(MESSAGECENTER_MESSAGES_TAB));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(MESSAGECENTER_REFRESH_FRIENDS));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(MESSAGECENTER_REFRESH_MESSAGES));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(MESSAGECENTER_UPDATE_ALERT));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(MESSAGECENTER_INVALIDATE));
		init();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and so its caches and flags, across configuration changes; the
		// views are still rebuilt by onCreateView.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must contain R.id.webview and R.id.message_center_navbar; the init task looks
		// up the nav bar.
		parentView = super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new MessageCenterWebViewClient());
		// The template page relies on JavaScript for its bridge. File access lets it reference
		// local files such as theme resources.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		// Below API 15 the WebView is forced onto a software layer; newer versions keep the
		// default.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH); 
		// LOAD_NO_CACHE makes each load fetch resources again instead of using the WebView cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		return parentView;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Stops the per-minute refresh while the fragment is not visible. refreshTimer is not
		// cleared, so it keeps pointing at the cancelled timer.
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
	}
	
	public void onPause() {
		super.onPause();
		// Forces the next onMessageCenterLoaded to run page setup again and start a fresh timer.
		loaded = false;
	}

	@Override
	public void onMessageCenterLoaded() {
		// On first load it sends the page its title and the URLs its header controls should emit.
		// The profile link uses the app scheme; the other five use messageCenterScheme and come
		// back to ShouldOverrideUrlLoadingTask. It then loads the data and starts RefreshTask
		// after 60 s, repeating every 60 s.
		if (!loaded) {
			messageCenterInterface.setup(SyncEngine.localizeString(activity, "Message Center"), true, true, true, 
					SyncEngine.urlscheme(activity) + "://profile", messageCenterScheme + "://changeStatus",
					messageCenterScheme + "://addFriend", messageCenterScheme + "://refreshFriends",
					messageCenterScheme + "://markAllAlertsAsRead", messageCenterScheme + "://markAllMessagesAsRead"
			);
			new LoadMessageCenterDataTask().execute();
			refreshTimer = new Timer();
			refreshTimer.schedule(new RefreshTask(), 60000, 60000);
		}
		else {
			// When already loaded, only the data is pushed again; no new timer is made.
			new LoadMessageCenterDataTask().execute();
						
		}
		// Uses the 2000 ms delay so the page has been filled before a pending tab is selected.
		handleTabSelection();
	}
	
	@Override
	public void onGetUserStatus(String status) {
		// Answer to the getUserStatus request sent for the "changeStatus" link.
		updateStatus(status);
		
	}

	public void onDrawerOpened(Activity activity) {
		// Viewing time is measured between drawer open and close under the same action name, so
		// both calls must keep matching strings.
		triggerContextualHelp();

		UserDatabase.timeAction(activity, "Message Center Viewed");
	}

	public void onDrawerClosed(Activity activity) {
		UserDatabase.stopTimingAction(activity, "Message Center Viewed");
	}

	/** Shows the message center to the "Friends tab" */
	public void selectFriends() {
		// The three select methods set the pending tab and reveal the menu; the tab is applied 500
		// ms later.
		currentTab = TAB_FRIENDS;
		selectTabInMenu();
	}
	
	
	/** Shows the message center to the "Alerts tab" */
	public void selectAlerts() {
		currentTab = TAB_ALERTS;
		selectTabInMenu();
	}
	
	/** Shows the message center to the "Messages tab" */
	public void selectMessages() {
		currentTab = TAB_MESSAGES;
		selectTabInMenu();
	}
	
	public void selectTabInMenu() {
		// Does nothing when the fragment has no activity. Otherwise it returns the panes to the
		// root menu so the message center is the visible pane, schedules the tab and opens the
		// menu.
		if (activity != null) {
			if (!((PanesActivity) activity).isAtRootMenu()) {
				( (PanesActivity) activity).openRootMenu();
			} 
			handleTabSelection(500);
			( (PanesActivity) activity).showMenu(); 
		}
	}
	
	/**
	 * Always returns true, so the WebView never navigates to a clicked URL itself; every URL goes
	 * to the background task.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		new ShouldOverrideUrlLoadingTask(url).execute();
		return true;
	}

	protected void init() {
		// Runs MessageCenterFragmentInit, which needs parentView and webView already set.
		new MessageCenterFragmentInit().execute();
	}
	
	protected void handleTabSelection() {
		handleTabSelection(2000);
	}
	
	protected void handleTabSelection(final int delay) {
		// Does nothing if no tab is pending at call time. selectTab reads currentTab again when
		// the delay ends, so a tab set in the meantime wins.
		if (currentTab != null) {
			// new Handler() binds to the looper of the thread that creates it, and throws on a
			// thread with no looper. Building it inside runOnUiThread makes the delayed selectTab
			// run on the main thread, even when this is called from a receiver or a task.
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							selectTab();
							
						}
						
					}, delay);
					
				}
				
			});		
			
		}
	}
	
	public void selectTab() {
		// A pending tab stays pending while the interface has not been created. Once it exists,
		// any non-null value is cleared, whether it matched a constant or not.
		if (messageCenterInterface != null && currentTab != null) {
		    if (TAB_FRIENDS.equals(currentTab)) {
		                messageCenterInterface.selectFriends();
		    } else if (TAB_ALERTS.equals(currentTab)) {
		                messageCenterInterface.selectAlerts();
		    } else if (TAB_MESSAGES.equals(currentTab)) {
		                messageCenterInterface.selectMessages();
		    }
		    currentTab = null;
		}
	    
	}
	
	/**
	 * Synchronized with fetchMessageCenterData, so RefreshTask's fetch and this push cannot
	 * interleave on the same instance. It runs on a worker thread, from LoadMessageCenterDataTask
	 * or the timer. Only the friends section is cleared here; alerts and messages are appended
	 * from the caches.
	 */
	protected synchronized void loadMessageCenterData() {
		messageCenterInterface.clearFriends();
		
        // The friends badge shows pending requests, 0 when the list has never been fetched.
        messageCenterInterface.setFriendsCount((pendingFriendsList != null) ? pendingFriendsList.size() : 0);
        
		messageCenterInterface.setAlertsCount(visibleAlertsCount);
		messageCenterInterface.setMessagesCount(unreadMessagesCount);
		
		// Profile data is loaded by a separate task, so the profile may reach the page after the
		// friends, alerts and messages below.
		loadProfileData();
		displayFriendsData();

		messageCenterInterface.setAlertsAvailable(totalAlerts > 0);
		messageCenterInterface.setMessageAvailable(totalMessages > 0);

		if (alerts != null) {
			for (Alert alert : alerts) {
				setupAlert(alert);
			}
		}
		
		if (messages != null) {
			for (UserMessage msg : messages) {
				setupMessage(msg);
			}
		}
		// Set last, so loaded is true only after every section has been sent.
		loaded = true;
	}
	
	/**
	 * Redraws from the caches without reading the database. It clears alerts and messages before
	 * adding them again; displayFriendsData clears friends itself. It does nothing until the
	 * interface exists.
	 */
	public void updateMessageCenterData() {
		if (messageCenterInterface != null) {
			messageCenterInterface.clearAlerts();
			messageCenterInterface.clearMessages();

    		messageCenterInterface.setAlertsCount(visibleAlertsCount);
    		messageCenterInterface.setMessagesCount(unreadMessagesCount);
    		messageCenterInterface.setAlertsAvailable(totalAlerts > 0);
    		messageCenterInterface.setMessageAvailable(totalMessages > 0);

    		if (alerts != null) {
    			for (Alert alert : alerts) {
    				setupAlert(alert);
    			}
    		}

    		if (messages != null) {
    			for (UserMessage msg : messages) {
    				setupMessage(msg);
    			}
    		}
    		
    		displayFriendsData();
		}
	}

    protected void loadProfileData() {
    	// Runs in the background because it reads preferences and profile state before calling the
    	// interface.
    	new LoadProfileDataTask().execute();
    }
	@Override
	public void onUpdateFriendsCompleted() {
		// Called by SyncEngine after a friend sync. It re-reads both friend tables in the
		// background and redraws the friends section on the UI thread.
		updateFriendsData();
		
	}

	/**
	 *  Expensive call, MUST call this in background or on separate thread
	 * @param applicationContext
	 */
	public synchronized void fetchMessageCenterData(Context applicationContext) {
		
    	// Rebuilds every cache from the database on the calling thread: friends and requests
    	// first, then alerts and messages. Example: 3 alerts with 1 unread and 4 messages with 1
    	// deleted and 2 unread give totalAlerts 3, visibleAlertsCount 1, totalMessages 3 and
    	// unreadMessagesCount 2.
    	fetchFriendsData(applicationContext);

    	// Cache data from alerts/messages
    	ArrayList<FMUserData> listData = AlertConveniences.getAllAlertsAndMessages(applicationContext, true, true);
		
    	// Counters are reset before the new lists are built, so the totals always describe the
    	// list built in this pass.
    	totalMessages = 0;
    	unreadMessagesCount = 0;
    	totalAlerts = 0;
    	visibleAlertsCount = 0;
    	
		alerts = new ArrayList<Alert>();
		messages = new ArrayList<UserMessage>();
		
		for (FMUserData data : listData) {
			if (data instanceof Alert) {
				Alert alert = (Alert) data;
				if (!alert.read) {
					visibleAlertsCount++;
				}
				totalAlerts++;
				alerts.add(alert);
			} else if (data instanceof UserMessage) {
				UserMessage msg = (UserMessage)data;
				// Deleted messages are neither listed nor counted.
				if (!msg.deleted) {
					messages.add(msg);
					if (!msg.read) {
						unreadMessagesCount++;
					}
					totalMessages++;
				}
			}
		}
	}
    
    private void setupFriend(Friend friend) {
        // A null, empty or literal "null" status becomes "". The Friend is changed in place, so
        // the cached list keeps the normalized values.
        if ((friend.status == null) || (friend.status.length() < 1) || (friend.status.equals("null"))) {
            friend.status = "";
        }
        
        // With no thumbnail, the themed "user-icon-dark" resource is used; otherwise the stored
        // value is turned into a path by MyProfileFragment.getPhotoPath.
        if ((friend.profileThumbUrl == null) || (friend.profileThumbUrl.length() < 1) || (friend.profileThumbUrl.equals("null"))) {
            friend.profileThumbUrl = SyncEngine.getThemeResourceUrl(activity, "user-icon-dark");
        } else {
            friend.profileThumbUrl = MyProfileFragment.getPhotoPath(activity, friend.profileThumbUrl);
        }
        
        // The id and the tap link both use serverId, and the link uses the app scheme, so
        // PanesURILauncher opens it.
        messageCenterInterface.setFriend(
                friend.serverId,
                friend.firstName,
                friend.lastName,
                friend.status,
                friend.profileThumbUrl,
                SyncEngine.urlscheme(activity) + "://friend?id=" + friend.serverId
        );
    }
    
    /**
     * Unlike setupFriend, a missing photo becomes "" instead of the default icon.
     */
    private void setupFriendRequest(Friend request) {
        if ((request.profileThumbUrl == null) || (request.profileThumbUrl.length() < 1) || (request.profileThumbUrl.equals("null"))) {
            request.profileThumbUrl = "";
        } else {
            request.profileThumbUrl = MyProfileFragment.getPhotoPath(activity, request.profileThumbUrl);
        }

        // Approve and ignore links use messageCenterScheme with the attendeeId, so they return to
        // ShouldOverrideUrlLoadingTask and become RespondToRequest tasks. The profile link uses
        // the app scheme.
        messageCenterInterface.setFriendRequest(
                request.attendeeId,
                request.firstName,
                request.lastName,
                request.profileThumbUrl,
                messageCenterScheme + "://approveRequest?id=" + request.attendeeId,
                messageCenterScheme + "://ignoreRequest?id=" + request.attendeeId,
                SyncEngine.urlscheme(activity) + "://friend?id=" + request.attendeeId
        );
    }
    
    private void setupAlert(Alert alert) {
        String type = AlertConveniences.getAlertType(alert);
		String url = SyncEngine.urlscheme(activity) + "://";
		// A beacon alert with an action URL that is neither null nor "null" links to ibeaconalert
		// and carries its serverId and action URL. Every other alert links to alert with its
		// serverId and lowercased type. For a beacon alert with no action URL and serverId "17"
		// the link is <scheme>://alert?alert=17&type=beaconalert.
		if (type.equals("beaconAlert")
				&& ((IBeaconAlert) alert).actionUrl != null && !((IBeaconAlert) alert).actionUrl.equals("null")) {
			url += "ibeaconalert?" + "ibeaconalertid=" + ((IBeaconAlert) alert).serverId
					+ "&ibeaconalerturl=" + ((IBeaconAlert) alert).actionUrl;
		} else {
			url += "alert?" + "alert=" + alert.serverId + "&type=" + type.toLowerCase();
		}
        // The date is printed with the init-time format, in the time zone from FMDatabase.
        messageCenterInterface.setAlert(
                alert.serverId, 
                alert.title,
                format.format(alert.date),
                alert.read,
                url
        );
    }

    /**
     * Replaces the cached alert with the same serverId or appends it. With [a1, a2], an update to
     * a2 stops at index 1 and overwrites it. A new a3 ends the loop at index 2, which equals the
     * size, so it is appended. alerts must not be null.
     */
    protected void cacheAlert(Alert alert) {
    	int index;
    	for (index=0; index < alerts.size(); index++) {
    		if (alerts.get(index).serverId.equals(alert.serverId)) {
    			break;
    		}
    	}
    	if (index < alerts.size()) {
    		alerts.set(index, alert);
    	} else {
    		alerts.add(alert);
    	}
    }
    
    protected void updateAlertsCount() {
    	// Counts unread alerts in the cache again from zero, then pushes the badge.
    	visibleAlertsCount = 0;
    	for (Alert a : alerts) {
    		if (!a.read) {
    			visibleAlertsCount++;
    		}
    	}
   		messageCenterInterface.setAlertsCount(visibleAlertsCount);
    }
    
    private void setupMessage(UserMessage message) {
        String url = SyncEngine.urlscheme(activity) + "://message?message=" + message.serverId;
        String subject;
        // A null or whitespace-only subject falls back to the message body as the line shown in
        // the list.
        if ((message.subject != null) && (message.subject.trim().length() > 0)) {
            subject = message.subject;
        } else {
            subject = message.message;
        }

        messageCenterInterface.setMessage(
                message.serverId, 
                subject, 
                format.format(message.date),
                message.read,
                url
        );
    }
    
    /**
     * Reads both friend tables on the calling thread. Failures are printed and reported to
     * Rollbar, not thrown, and each cursor is closed in finally.
     */
    private void fetchFriendsData(Context context) {
        SQLiteDatabase db = UserDatabase.getDatabase(context);
        
        // friendsList is replaced before the query, so a failed query leaves it empty, not stale.
        friendsList = new ArrayList<Friend>();
        
        Cursor cursor = null;
        try {
        	// upper(lastName) sorts without regard to case. The getters below read by position, so
        	// their indexes must follow the column order here.
        	cursor = db.query("friends", new String[] { "rowid as _id", "firstName", "lastName", "status", "profileThumbUrl", "serverId" }, null, null, null, null, "upper(lastName)");
            while (cursor.moveToNext()) {
                Friend friend = new Friend();
                friend.rowId = cursor.getLong(0);
                friend.firstName = cursor.getString(1);
                friend.lastName = cursor.getString(2);
                friend.status = cursor.getString(3);
                friend.profileThumbUrl = cursor.getString(4);
                friend.serverId = cursor.getString(5);
                
                friendsList.add(friend);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Rollbar.reportException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        Cursor cursor2 = null;
        try {
            // Rows whose ignored column is NULL also fail the SQL comparison "!= 1" and are left
            // out.
            cursor2 = db.rawQuery("SELECT rowid as _id, firstName, lastName, profileThumbUrl, attendeeId FROM friendRequests WHERE ignored != 1", null);
            // Unlike friendsList, this list is only replaced after rawQuery succeeds, so a failing
            // query keeps the previous list, or null.
            pendingFriendsList = new ArrayList<Friend>();
            while (cursor2.moveToNext()) {
                Friend friend = new Friend();
                friend.rowId = cursor2.getLong(0);
                friend.firstName = cursor2.getString(1);
                friend.lastName = cursor2.getString(2);
                friend.profileThumbUrl = cursor2.getString(3);
                friend.attendeeId = cursor2.getString(4);

                pendingFriendsList.add(friend);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Rollbar.reportException(e);
        } finally {
            if (cursor2 != null) {
                cursor2.close();
            }
        }
    }
    
    private void displayFriendsData() {
    	// Clears and redraws friends, then requests, then sets the badge to the number of
    	// requests. It does nothing until the interface exists.
    	if (messageCenterInterface != null) {
    		messageCenterInterface.clearFriends();

    		if (friendsList != null) {
    			for (Friend friend : friendsList) {
    				setupFriend(friend);
    			}
    		}

    		if (pendingFriendsList != null) {
    			for (Friend friend : pendingFriendsList) {
    				setupFriendRequest(friend);
    			}
    		}

    		messageCenterInterface.setFriendsCount(pendingFriendsList.size());
    	}
    }

    public void updateFriendsData() {
    	// Re-reads both friend tables in the background; onPostExecute redraws on the UI thread.
    	new UpdateFriendsTask().execute();
    }
    
    public void updateAlertsData() {
    	// The one-argument forms pass false, which appends to what the page shows instead of
    	// clearing first.
    	updateAlertsData(false);
    }
    

    public void updateAlertsData(boolean clearAlerts) {
    	new UpdateAlertsTask(clearAlerts).execute();
    }
    
    public void updateMessagesData() {
    	updateMessagesData(false);
    }
    
    public void updateMessagesData(boolean clearMessages) {
    	new UpdateMessagesTask(clearMessages).execute();
    }
    
    private void markAllMessagesAsRead() {
    	// Reached from ShouldOverrideUrlLoadingTask.doInBackground, a worker thread. Dialogs must
    	// be built on the UI thread, so the call is posted there unless this already is the main
    	// looper.
    	if (Looper.myLooper() == Looper.getMainLooper()) {
    		showMarkAllMessagesReadDialog();
    	} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
			    	showMarkAllMessagesReadDialog();
				}
			});
    	}
    }

    private void showMarkAllMessagesReadDialog() {
    	// Only "Yes" starts MarkAllMessagesReadTask; "No" just closes the dialog.
    	AlertDialog d = new AlertDialog.Builder(activity)
	    	.setTitle(SyncEngine.localizeString(activity, "Mark All Read"))
	    	.setMessage(SyncEngine.localizeString(activity, "Would you like to mark all messages as read?"))
	    	.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
	    	})
	    	.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					new MarkAllMessagesReadTask().execute();
				}
	    	})
	    	.create();
    	d.show();
    }
    
    private void showMarkAllAlertsReadDialog() {
    	// Same flow as the messages dialog, ending in MarkAllAlertsReadTask.
    	AlertDialog d = new AlertDialog.Builder(activity)
	    	.setTitle(SyncEngine.localizeString(activity, "Mark All Read"))
	    	.setMessage(SyncEngine.localizeString(activity, "Would you like to mark all alerts as read?"))
	    	.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
	    	})
	    	.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					new MarkAllAlertsReadTask().execute();
				}
	    	})
	    	.create();
    	d.show();
    }
    
    private void markAllAlertsAsRead() {
    	if (Looper.myLooper() == Looper.getMainLooper()) {
        	showMarkAllAlertsReadDialog();
    	} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
			    	showMarkAllAlertsReadDialog();
				}
			});
    	}
    }
    
    /**
     * Asks for a friend code. It is submitted either by the Add Friend button or by the keyboard
     * action, and both start FriendCodeEntryTask. Dashes in the typed code are removed inside the
     * task.
     */
    private void handleFriendCodeEntry(){
    	LayoutInflater factory = LayoutInflater.from(activity);
		final View textEntryView = factory.inflate(R.layout.add_friend_dialog, null);
		
		TextView tv = (TextView)textEntryView.findViewById(R.id.instructions);
		final EditText et = (EditText)textEntryView.findViewById(R.id.unlock_code);
		
		et.setHint(SyncEngine.localizeString(activity, "Friend Code", "Friend Code", "MessageCenter"));
		
		tv.setText(SyncEngine.localizeString(activity, 
				"In order to add a friend, have them request a friend code so you may enter it here.", 
				"In order to add a friend, have them request a friend code so you may enter it here.", 
				"MessageCenter"));
		
		tv.setTextColor(Color.BLACK);
		final Context ctx = activity;
		final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(
				SyncEngine.localizeString(activity, "Friend Code", "Friend Code", "MessageCenter"))
				.setView(textEntryView)
				.setPositiveButton(SyncEngine.localizeString(activity, "Add Friend", "Add Friend", "MessageCenter"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						TextView tv = (TextView)textEntryView.findViewById(R.id.unlock_code);
						String code = tv.getText().toString();
						new FriendCodeEntryTask(code).execute();
					}
				})
				.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel", "Cancel", "MessageCenter"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only editor action id 6 submits. It dismisses the dialog itself because, unlike
				// a dialog button, an editor action does not close it. Returning false for other
				// ids leaves them to default handling.
				if(actionId == 6){
					TextView tv = (TextView)textEntryView.findViewById(R.id.unlock_code);
					String code = tv.getText().toString();
					dialog.dismiss();
					new FriendCodeEntryTask(code).execute();
					return true;
				}
				return false;
			}
		});
		
		dialog.show();
		et.requestFocus();
		
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		// Shows the soft keyboard with SHOW_FORCED right after the field gets focus, so typing can
		// start at once.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,  0);
		
    }
    
    private void refreshFriends(){
    	// update is set before the connectivity check, so it is set even when no connection is
    	// found. The next onPageFinished then reloads every section.
    	update = true;
		ConnectivityCheck.isConnected(activity, 
			new ConnectivityCheck.ConnectivityDeterminedListener() {
				
				@Override
				public void onConnectionEstablished() {
					Toast toast = Toast.makeText(
							activity, 
							SyncEngine.localizeString(activity, 
									"Refreshing Friends", 
									"Refreshing Friends...", 
									"MessageCenter"), Toast.LENGTH_SHORT);
					toast.show();
					// The sync calls onUpdateFriendsCompleted when done, which re-reads and
					// redraws friends.
					SyncEngine.updateFriendsSync(activity, MessageCenterFragment.this);
				}
			}
		);
    }
    
    private void addFriend(){
    	// The choice dialog opens only when a connection is found. It has no cancel button; Back
    	// dismisses it.
    	ConnectivityCheck.isConnected(activity,
			new ConnectivityCheck.ConnectivityDeterminedListener() {
				
				@Override
				public void onConnectionEstablished() {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(SyncEngine.localizeString(activity,
							"Add Friend Explanation with Substitutions",
							"Friends are added by exchanging friend codes. To give a code to a friend, select Request Friend Code. To enter a code from a friend, select Enter Friend code. Press back to cancel.",
							"MessageCenter"));
					builder.setPositiveButton(SyncEngine.localizeString(activity, "Request Friend Code", "Request Friend Code", "MessageCenter"), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							new RequestFriendCodeTask().execute();
						}
					});
					builder.setNeutralButton(SyncEngine.localizeString(activity, "Enter Friend Code", "Enter Friend Code", "MessageCenter"), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							handleFriendCodeEntry();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
	    );
    }
    
    /**
     * Builds the GET URL the friend-code task calls: server URL, app abbreviation,
     * "/android/acceptFriend", then device_id, token (the code as given) and install_id. The
     * caller strips dashes first, so "123-456" is sent as token=123456.
     */
    public static String getFriendCodeSubmitUrl(Context ctx, String code) {
    	String uid = SyncEngine.getDeviceId(ctx);
    	String shortcode = SyncEngine.abbreviation(ctx);
    	String urlCode = code;
    	String installId = Installation.id(ctx);
    	return SyncEngine.getServerUrl(ctx) + "/" + shortcode + "/android/acceptFriend?device_id=" + uid + "&token=" + urlCode + "&install_id=" + installId;
    }
    
    public void updateStatus(String status) {
		// Reached from the page's bridge and from a background task, so the toast is posted.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, updatingString, Toast.LENGTH_SHORT).show();
			}
		});
	    	// Stores the status in the "FM_Profile" preferences with a UTC time stamp in
	    	// yyMMddHHmm form, ten digits for year, month, day, hour and minute. profile_edited is
	    	// set to true, and commit writes synchronously before the upload starts.
	    	SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor prefsEditor = myPrefs.edit();
			InputMethodManager inputManager =
		        (InputMethodManager)
		            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        inputManager.hideSoftInputFromWindow(
	        		activity.getWindow().getDecorView().getWindowToken(),
	                InputMethodManager.HIDE_NOT_ALWAYS);
			prefsEditor.putString("status", status);
			SimpleDateFormat UTCDateFormat = new SimpleDateFormat("yyMMddHHmm");
			UTCDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			prefsEditor.putString("status_date", UTCDateFormat.format(new Date()));
			prefsEditor.putBoolean("profile_edited", true);
			prefsEditor.commit();
		    UserDatabase.logAction(activity, "Updating Status");
			// The upload runs on its own thread so it never blocks the caller. loadProfileData
			// then shows the stored status again.
			new Thread(new Runnable() { public void run() { SyncEngine.sendUserInformation(activity); } }).start();
		loadProfileData();
    }
    
    private void friendSuccess(String message) {
    	AlertDialog.Builder present = new AlertDialog.Builder(activity);
    	
    	present.setTitle(SyncEngine.localizeString(activity, "Success", "Success", "MessageCenter"));
		present.setMessage(message);
		present.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", "MessageCenter"),null);
		present.create().show();
		// Starts a friend sync so the new friend appears once onUpdateFriendsCompleted runs.
		SyncEngine.updateFriendsSync(activity, this);
    }

    private void friendError(String message) {
    	AlertDialog.Builder present = new AlertDialog.Builder(activity);
    	present.setTitle(SyncEngine.localizeString(activity, "Error", "Error", "MessageCenter"));
		present.setMessage(message);
		present.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", "MessageCenter"),null);
		present.create().show();
    }
    
    /**
     * Shows a requested code split after three characters; "123456" appears as "123-456". The code
     * must have at least six characters or substring throws, and characters past the sixth are not
     * shown.
     */
    private void showCode(final String code) {
    	final Context ctx = activity;
    	AlertDialog.Builder present = new AlertDialog.Builder(activity);
		present.setTitle(SyncEngine.localizeString(activity, "Friend Code", "Friend Code", "MessageCenter"));
		present.setMessage(
				SyncEngine.localizeString(activity, "friendCodeEntryMessage", "Please tell your friend to enter the following friend code", "MessageCenter") + ": " + 
				code.substring(0, 3) + "-" + code.substring(3, 6) + "\n\n" + 
				SyncEngine.localizeString(activity, "friendCodeEntryMessagePart2", "You'll need a new code for each friend.", "MessageCenter")
				);
		present.setNegativeButton(SyncEngine.localizeString(activity, "Email Code", "Email Code", "MessageCenter"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String subject = SyncEngine.localizeString(activity, "friendEmailSubject", "%@ would like to be your friend.", "MessageCenter");
		    	SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE);
				// Every "%@" in the subject is replaced with the user's first and last name from
				// the profile preferences.
				subject = subject.replaceAll("%@", myPrefs.getString("first_name", "") + " " + myPrefs.getString("last_name", ""));
				String splitCode = code.substring(0, 3) + "-" + code.substring(3,6);
				String original = SyncEngine.localizeString(ctx, "customFriendCodeEmailBodyUniversal", "If you are reading this email on your mobile device, Go to http://l.vendor.example/%@/friendCode?code=%@ to add %@ %@ as a Friend. If you're not viewing this on your mobile device, enter this code on the Friends screen: %@. Not using the %@ app?  Go to  http://m.vendor.example/%@ to get it on your mobile device or computer now.", "MessageCenter");
				// Fills the seven "%@" placeholders in order: abbreviation, raw code, first name,
				// last name, dashed code, show name, abbreviation. Only the show name is wrapped
				// in Matcher.quoteReplacement, so a "$" or "\" in it is copied as-is and not read
				// as a group reference. The result is passed through Html.fromHtml before it is
				// sent as the email text.
				String emailBody = original.replaceFirst("%@", SyncEngine.abbreviation(activity))
						.replaceFirst("%@", code)
						.replaceFirst("%@", myPrefs.getString("first_name", ""))
						.replaceFirst("%@", myPrefs.getString("last_name", ""))
						.replaceFirst("%@", splitCode)
						.replaceFirst("%@", Matcher.quoteReplacement(SyncEngine.getShowName(ctx)))
						.replaceFirst("%@", SyncEngine.abbreviation(ctx));
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,Html.fromHtml(emailBody));
				startActivity(Intent.createChooser(emailIntent, SyncEngine.localizeString(ctx, "Email", "Email", "MessageCenter")+":"));
				UserDatabase.logAction(activity, "Tapped Send Friend Code Button");
			}
		});
		// OK shows a progress dialog, starts a friend sync and dismisses the dialog as soon as
		// updateFriendsSync returns. How long the dialog stays up therefore depends on whether
		// that call blocks.
		present.setNeutralButton(SyncEngine.localizeString(activity, "OK", "OK", "MessageCenter"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final String waitString = SyncEngine.localizeString(activity, "Please wait", "Please wait...", "MessageCenter");
				final String cancelling = SyncEngine.localizeString(activity, "Cancelling", "Cancelling...", "MessageCenter");
			 	progressDialog = ProgressDialog.show(ctx, waitString, updatingString, true);
			 	progressDialog.setCancelable(false);
			 	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						progressDialog = ProgressDialog.show(ctx, waitString + "...", cancelling + "...", true);
					}
			 	});
			 	SyncEngine.updateFriendsSync(ctx, MessageCenterFragment.this);
			 	progressDialog.dismiss();
			}
		});
		present.create().show();
    }
    
    private void triggerContextualHelp() {
     	// Fires the message center contextual help; called when the drawer opens and when init
     	// handles tab or refresh arguments.
     	helpManager.trigger("ch_tmpl_message_center");
    }
    
    @Override
    public void onDestroyView() {
    	// Removes the receiver for all seven actions registered in onActivityCreated.
    	LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    	super.onDestroyView();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

    /**
     * The static helpers broadcast locally, so only fragments registered in this process react;
     * with none registered the broadcast has no effect.
     */
    public static void openFriendsTab(Context ctx) {
		sendMessageCenterBroadcast(ctx, MESSAGECENTER_FRIENDS_TAB);
	}

    public static void openAlertsTab(Context ctx) {
		sendMessageCenterBroadcast(ctx, MESSAGECENTER_ALERTS_TAB);
	}

    public static void openMessagesTab(Context ctx) {
		sendMessageCenterBroadcast(ctx, MESSAGECENTER_MESSAGES_TAB);
	}

    public static void refreshFriends(Context ctx) {
		sendMessageCenterBroadcast(ctx, MESSAGECENTER_REFRESH_FRIENDS);
	}
    
    public static void refreshMessages(Context ctx) {
		sendMessageCenterBroadcast(ctx, MESSAGECENTER_REFRESH_MESSAGES);
	}
    
    /**
     * Sends only the alert's id and type. The receiver loads the alert from the database again, so
     * changes must be saved before this is called.
     */
    public static void updateAlert(Context ctx, Alert alert) {
    	Intent i = new Intent(MESSAGECENTER_UPDATE_ALERT);
    	i.putExtra("id", alert.serverId);
    	i.putExtra("type", AlertConveniences.getAlertType(alert));
    	sendMessageCenterBroadcast(ctx, i);
    }
    
    private static void sendMessageCenterBroadcast(Context ctx, String action) {
    	sendMessageCenterBroadcast(ctx, new Intent(action));
    }
    
    private static void sendMessageCenterBroadcast(Context ctx, Intent i) {
    	LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
    }
    
    /**
     * Action names for the local broadcasts; each is registered in onActivityCreated and matched
     * in mMessageReceiver.
     */
    private static final String MESSAGECENTER_FRIENDS_TAB = "friendsTab";
    
    private static final String MESSAGECENTER_ALERTS_TAB = "alertsTab";
    
    private static final String MESSAGECENTER_MESSAGES_TAB = "messagesTab";
    
    private static final String MESSAGECENTER_REFRESH_FRIENDS = "refreshFriends";
    
    private static final String MESSAGECENTER_REFRESH_MESSAGES = "refreshMessages";
    
    private static final String MESSAGECENTER_UPDATE_ALERT = "updateAlert";
    
    private static final String MESSAGECENTER_INVALIDATE = "invalidateMC";
    
    /**
     * Runs on the main thread, because LocalBroadcastManager delivers broadcasts through the main
     * looper.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	if (intent.getAction().equals(MESSAGECENTER_FRIENDS_TAB)){
        		
        		// A tab request is ignored only while the same tab is already pending. Example:
        		// two friends-tab broadcasts within 500 ms select it once. Because selectTab
        		// clears currentTab, a later request works again.
        		if ( (currentTab == null) || !currentTab.equals(MessageCenterFragment.TAB_FRIENDS)) {
	        		currentTab = MessageCenterFragment.TAB_FRIENDS;
	    	    	handleTabSelection(500);
        		}
        	}
        	else if (intent.getAction().equals(MESSAGECENTER_ALERTS_TAB)){
        		if ( (currentTab == null) || !currentTab.equals(TAB_ALERTS)) {
        			currentTab = TAB_ALERTS;
        			handleTabSelection(500);
        		}
        	}else if (intent.getAction().equals(MESSAGECENTER_MESSAGES_TAB)){
        		if ( (currentTab == null) || !currentTab.equals(TAB_MESSAGES)) {
        			currentTab = TAB_MESSAGES;
        			handleTabSelection(500);
        		}
        	} else if (intent.getAction().equals(MESSAGECENTER_REFRESH_FRIENDS)){
        		refreshFriends();
        	} else if (intent.getAction().equals(MESSAGECENTER_REFRESH_MESSAGES)) {
        		// Clears the messages section and reloads it from the database.
        		updateMessagesData(true);
        	} else if (intent.getAction().equals(MESSAGECENTER_UPDATE_ALERT)) {
        		// Reloads the alert, draws it, then updates the cache by serverId and recounts the
        		// unread badge from the cache.
        		Bundle b = intent.getExtras();
        		Alert alert = AlertConveniences.getAlert(activity, b.getString("id"), b.getString("type"));
        		setupAlert(alert);
        		cacheAlert(alert);
        		updateAlertsCount();
        	} else if (intent.getAction().endsWith(MESSAGECENTER_INVALIDATE)) {
        		firstLoadComplete = false;
        		loaded = false;
        		instance = null;
        	}
        }
    };
    
    /**
     * Runs URL handling off the UI thread. Actions that touch dialogs or start tasks are posted
     * back with runOnUiThread. URLs with any other scheme set launchUri and are opened in
     * onPostExecute on the UI thread.
     */
    private class ShouldOverrideUrlLoadingTask extends AsyncTask<Void, Void, Void> {
    	private String url;
    	private Uri uri;
    	private boolean launchUri;
    	
    	public ShouldOverrideUrlLoadingTask(String url) {
    		this.url = url;
    	}

		@Override
		protected Void doInBackground(Void... params) {
			uri = Uri.parse(url);
			
	    	// Query parameters are read once here; only "updateStatus" uses them.
	    	Map<String, String> parms = Utils.getUriParameters(activity, uri);
	    	if (messageCenterScheme.equals(uri.getScheme())) {
    			String host = uri.getHost();
    			if (host != null) {
	    	    	if ("markAllAlertsAsRead".equals(host)) {
	    	            UserDatabase.logAction(activity, "Message Center Mark All Alerts Read");
	    	            markAllAlertsAsRead();
	    	    	} else if ("markAllMessagesAsRead".equals(host)) {
	    	            UserDatabase.logAction(activity, "Message Center Mark All Messages Read");
	    	            markAllMessagesAsRead();
	    	    	} else if ("addFriend".equals(host)) {
	    		    	// Adding friends needs a completed profile. Otherwise a dialog offers a
	    		    	// button that opens the profile screen.
	    		    	if (MyProfileFragment.profileFilledOut(activity)) {
	    		    		activity.runOnUiThread(new Runnable() {
	    						@Override
	    						public void run() {
	    				    		addFriend();
	    						}
	    		    		});
	    		        	
	    		    	}
	    		    	else
	    		    	{
	    		    		activity.runOnUiThread(new Runnable() {
	    						@Override
	    						public void run() {
	    				    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    				    		builder.setTitle(SyncEngine.localizeString(activity, "mustFillOutProfileTitle", "Profile Empty", "Friends"));
	    				    		builder.setMessage(SyncEngine.localizeString(activity, "noProfileText", "You must fill out your profile before you can use the friends feature within this application.", "Friends"));
	    				    		builder.setNeutralButton(SyncEngine.localizeString(activity, "My Profile", "My Profile", "Friends"), new DialogInterface.OnClickListener(){
	    				    			public void onClick(DialogInterface dialog, int which) {
	    				    				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity)+"://profile"), MessageCenterFragment.this);
	    				    			}
	    				    		});
	    				    		builder.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", "Friends"), null);
	    				    		AlertDialog dialog = builder.create();
	    				    		dialog.show();
	    						}
	    		    		});
	    		    	}
	    		    	
	    	    	} else if ("approveRequest".equals(host)) {
	    	    		activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
	    	    		    	// The id comes from the link built in setupFriendRequest. The task
	    	    		    	// must be created and started on the UI thread, hence
	    	    		    	// runOnUiThread.
	    	    		    	new RespondToRequest("approveRequest", uri.getQueryParameter("id")).execute();
							}
	    	    		});
	    	    	} else if ("ignoreRequest".equals(host)) {
	    	    		activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
	    	    		    	new RespondToRequest("ignoreRequest", uri.getQueryParameter("id")).execute();
							}
	    	    		});
	    	    	} else if ("updateStatus".equals(host)) {
	    	    		String status = parms.get("status");
	    	    		// A missing status parameter is stored as an empty status.
	    	    		updateStatus(status != null ? status : "");
	    	    	} else if ("refreshFriends".equals(host)) {
	    	    		activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
	    	    		    	refreshFriends();
							}
	    	    		});
	    	    	} else if ("changeStatus".equals(host)) {
	    	    		// Asks the page for the status text; the answer comes back through
	    	    		// onGetUserStatus.
	    	    		messageCenterInterface.getUserStatus();
	    	    	} else if (uri.getHost().equals("ready")) {
	    	    		// "ready" tells the interface that the page template has loaded.
	    	    		messageCenterInterface.setTemplateLoaded(activity);
	    	    	}
	    		}
	    	} else {
	    		// App-scheme links are launched in every case. The profile host is also logged,
	    		// while message and alert links leave their tab pending for the next
	    		// handleTabSelection.
	    		if ("profile".equals(uri.getHost())) {
	    			// User is editing their profile - log it
	                UserDatabase.logAction(activity, "Message Center Edit Profile Tapped");
	    		} else if ("message".equals(uri.getHost())) {
	    			currentTab = TAB_MESSAGES;
	    		} else if ("alert".equals(uri.getHost())) {
	    			currentTab = TAB_ALERTS;
	    		}
	    		launchUri = true;
	    	}
			return null;
		}
		
		@Override
	    public void onPostExecute(Void v) {
			if (launchUri) {
		        PanesURILauncher.launchUri(activity, uri, MessageCenterFragment.this);
	    	}
		}
	}
    
    /**
     * Re-reads both friend tables in the background, then redraws the friends section on the UI
     * thread.
     */
    private class UpdateFriendsTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... arg0) {
			fetchFriendsData(activity);
			return true;
		}
		
	    @Override
	    public void onPostExecute(Boolean success) {
	    	displayFriendsData();
	    }
	}
    
    /**
     * Replaces the alert cache with getAllAlerts in the background. onPostExecute draws each alert
     * and counts the unread ones for the badge. Without clearAlerts the drawn alerts are added
     * after the ones already shown. totalAlerts and the availability flag are left as they were.
     */
    private class UpdateAlertsTask extends AsyncTask<Void, Void, Void> {
    	
    	boolean clearAlerts = false;
    	List<Alert> loadedAlerts;
    	public UpdateAlertsTask(boolean clearAlerts) {
    		this.clearAlerts = clearAlerts;
    	}
    	
		@Override
		protected Void doInBackground(Void... params) {
			// The badge count reads 0 from here until onPostExecute stores the new count.
			visibleAlertsCount = 0;
			loadedAlerts = AlertConveniences.getAllAlerts(activity, true);
			alerts = loadedAlerts;
			return null;
		}
		
	    @Override
	    public void onPostExecute(Void params) {
	    	if (messageCenterInterface != null) {
	    		if (clearAlerts) {
	    			messageCenterInterface.clearAlerts();
	    		}
	    		int count = 0;
	    		for (Alert alert : loadedAlerts) {
	    			if (!alert.read) {
	    				count++;
	    			}
	    			setupAlert(alert);
	    		}
	    		visibleAlertsCount = count;
	    		messageCenterInterface.setAlertsCount(visibleAlertsCount);
	    		loadProfileData();
	    	}
	    }
	}
    
    /**
     * Replaces the message cache in the background. The unread count is rebuilt on the UI thread
     * while skipping deleted messages. totalMessages and the availability flag are left as they
     * were.
     */
    private class UpdateMessagesTask extends AsyncTask<Void, Void, Void> {
    	boolean clearMessages = false;
    	List<UserMessage> loadedMessages;
    	public UpdateMessagesTask(boolean clearMessages) {
    		this.clearMessages = clearMessages;
    	}
    	
		@Override
		protected Void doInBackground(Void... params) {
    		// Reset here and increased only in onPostExecute, so the count is rebuilt from zero on
    		// each run.
    		unreadMessagesCount = 0;
    		loadedMessages = AlertConveniences.getAllUserMessages(activity, true);
    		messages = loadedMessages;
			return null;
		}
		
		@Override
		public void onPostExecute(Void params) {
	    	if (messageCenterInterface != null) {
	    		if (clearMessages) {
	    			messageCenterInterface.clearMessages();
	    		}
	    		for (UserMessage msg : loadedMessages) {
	    			if (!msg.deleted) {
		    			if (!msg.read) {
		    				unreadMessagesCount++;
		    			}
		    			setupMessage(msg);
	    			}
	    		}
	    		messageCenterInterface.setMessagesCount(unreadMessagesCount);
	    	}
		}
	}
    
    /**
     * Marks cached alerts read in the background, then reloads alerts through updateAlertsData.
     */
    private class MarkAllAlertsReadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			markAllAlertsRead();
			return null;
		}
		
	    @Override
	    public void onPostExecute(Void parmas) {
	    	updateAlertsData();
	    }
	    
	    /**
	     * Works from the cached alert list, so it must not be null. updated turns true for any
	     * unread alert, but only ConferenceAlert and GeofencedAlert instances are written through
	     * AlertConveniences. The dashboard reload is posted to the UI thread only when something
	     * was unread.
	     */
	    private void markAllAlertsRead() {
			boolean updated = false;
			List<Alert> alerts = MessageCenterFragment.this.alerts;
			for (Alert alert : alerts) {
				if (!alert.read) {
					updated = true;
					if (alert instanceof ConferenceAlert) {
						AlertConveniences.markConferenceAlertRead(activity, ((ConferenceAlert) alert).serverId);
					} else if (alert instanceof GeofencedAlert) {
						AlertConveniences.markGeofencedAlertRead(activity, ((GeofencedAlert) alert).serverId);
					}
				}
			}

			if (updated) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
				    	ScreenRendererActivity.reloadDashboard(activity);
					}
				});
			}
	    }
	}
    
    /**
     * Sets read = 1 for each cached unread message, one parameterized UPDATE per serverId. The
     * dashboard is then reloaded and the message data refreshed.
     */
    private class MarkAllMessagesReadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			List<UserMessage> messages = MessageCenterFragment.this.messages;
			boolean updated = false;
			for (UserMessage message : messages) {
				if (!message.read) {
					updated = true;
					UserDatabase.getDatabase(activity).execSQL("UPDATE userMessages SET read = 1 WHERE serverId = ?", new String[] {message.serverId});
				}
			}

			if (updated) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
				    	ScreenRendererActivity.reloadDashboard(activity);
					}
				});
			}
			return null;
		}
		
	    @Override
	    public void onPostExecute(Void parmas) {
	    	updateMessagesData();
	    }
	}
    
    /**
     * Submits a friend code with a GET request and turns the result into a message for the success
     * or error dialog. The success field is written in the background and read in onPostExecute.
     */
    private class FriendCodeEntryTask extends AsyncTask<Void, Void, String>  {
        boolean success = false;
		String code;
		public FriendCodeEntryTask(String code){
			this.code = code;
		}
    	@Override
        protected String doInBackground(Void... voids) {
    		String message;
    		// Removes dashes so a code typed as "123-456" is sent as "123456".
    		code = code.replace("-", "");
	        String authURL = getFriendCodeSubmitUrl(activity, code);
	        InputStream in = null;
	        HttpURLConnection c = null;
	        try {
	            URL u = new URL(authURL);
	            c = (HttpURLConnection) u.openConnection();
	            // Waits up to 10 s to connect and 60 s for each read.
	            c.setConnectTimeout(10000);
	            c.setReadTimeout(60000);
	            c.setRequestMethod("GET");
	            c.connect();
	            
	            StringBuilder sb = new StringBuilder();
                in = c.getInputStream();
	            byte[] buffer = new byte[1024];
	            int len1; 
	            // Each byte is cast to a char, which is correct only for single-byte text. The
	            // body must be exactly "OK" to count as success; any other body gives the error
	            // message.
	            while ((len1 = in.read(buffer)) > 0) {
	                for (int i = 0; i < len1; i++) {
	                    sb.append((char)buffer[i]);
	                }
	            }
	            String value = sb.toString();
	            UserDatabase.logAction(activity, "Message Center Enter Friend Code");
	            if (value.equals("OK")) {
	            	message = SyncEngine.localizeString(activity, "friendAddedMessage", "Your friend has been added!", "MessageCenter");
	            	success = true;
	            } else {
	            	message = SyncEngine.localizeString(activity, "errorAddingFriend", "Error adding friend, please try again", "MessageCenter");
	            }
	        } catch (FileNotFoundException exc) {
	            exc.printStackTrace();
	            message = SyncEngine.localizeString(activity, "invalidFriendCodeMessage", "Invalid friend code, friend not added", "MessageCenter");
	        } catch (Exception exc) {
	            exc.printStackTrace();
	            message = SyncEngine.localizeString(activity, "serverCommunicationError", "Error communicating with server, please try again", "MessageCenter");
	        } finally {
	            if (in != null) {
	                IoUtils.closeSilently(in);
	            }
	            if (c != null) {
	                c.disconnect();
	            }
	        }
	        return message;
    	}
    	@Override
        public void onPostExecute(String message) {
    		if (success) {
    			UserDatabase.logAction(activity, "Friend Code Success");
    			MessageCenterFragment.this.friendSuccess(message);
    		} else {
    			UserDatabase.logAction(activity, "Friend Code Fail");
    			MessageCenterFragment.this.friendError(message);
    		}
    	}
    }

    
    /**
     * Requests a new friend code from the server and shows it with showCode. The progress dialog
     * can be cancelled, which cancels the task and skips both result dialogs.
     */
    private class RequestFriendCodeTask extends AsyncTask<Void, Void, String> {
    	@Override
        public void onPreExecute() {
			// Closes any progress dialog left open in the shared static field before this task
			// opens its own.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = ProgressDialog.show(activity, 
					SyncEngine.localizeString(activity, "Please wait", "Please wait...", "MessageCenter"),
					SyncEngine.localizeString(activity, "Requesting Friend Code", "Requesting Friend Code", "MessageCenter"),
					true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog){
					progressDialog.dismiss();
					cancel(true);
				}
			});
			progressDialog.show();
    	}
        @Override
        protected String doInBackground(Void... params) {
        	String code = null;
        	// Cancellation is checked before the request and again before reading the reply, so a
        	// cancel during the connect still skips parsing.
        	if (isCancelled()) {
	            return code; // Task was already cancelled
	        }
        	String uid = SyncEngine.getDeviceId(activity);
	        String requestUrl = SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/android/newFriendToken?device_id=" + uid + "&install_id=" + Installation.id(activity) + "&format=json";
	        HttpURLConnection c = null;
	        InputStream in = null;
	        try {
	            URL u = new URL(requestUrl);
	            c = (HttpURLConnection) u.openConnection();
	            c.setConnectTimeout(10000);
	            // The read timeout is 240 s, longer than the 60 s used for code entry.
	            c.setReadTimeout(240000);
	            c.setRequestMethod("GET");
	            c.connect();
	            
		        StringBuilder sb = new StringBuilder();
		        in = c.getInputStream();
		        byte[] buffer = new byte[1024];
		        
	            int len1;
	            if (isCancelled()) {
    	            return code; // Return before reading the response
    	        }
	            while ((len1 = in.read(buffer)) > 0) {
	                for(int i = 0; i < len1; i++) {
	                    sb.append((char)buffer[i]);
	                }
	            }
	            String value = sb.toString();
	            
	            // The reply must be JSON with a "token" string. A missing key, a parse error or a
	            // network error leaves code null and is reported to Rollbar.
	            JSONObject token = new JSONObject(value);
	            code  = token.getString("token");
	            
	            
	        } catch (Exception exc) {
	            exc.printStackTrace();
	            Rollbar.reportException( exc);
	        } finally {
	            if (in != null) {
	                IoUtils.closeSilently(in);
	            }
	            if (c != null) {
	                c.disconnect();
	            }
	        }
	        UserDatabase.logAction(activity, "Message Center Request Friend Code");
	        return code;
        }
        @Override
        public void onPostExecute(String code) {
			// A null code shows the error dialog unless the task was cancelled. In every case the
			// shared progress dialog is closed and cleared.
			if ((code != null) && !isCancelled()) {
        		showCode(code);
		    	SyncEngine.updateFriendsSync(activity, MessageCenterFragment.this);
            } else if (!isCancelled()) {
            	friendError(SyncEngine.localizeString(activity, "serverCommunicationError", "Error communicating with server, please try again", "MessageCenter"));
	        }
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
    	}
    }

    /**
     * Approves or ignores one friend request on the server and, on HTTP 200, deletes its row from
     * friendRequests. action is used as the URL path segment, so it must be "approveRequest" or
     * "ignoreRequest".
     */
    private class RespondToRequest extends AsyncTask<Void, Void, Boolean> {
    	String attendeeId = null;
    	String action = null;
    	ProgressDialog pgd;
    	boolean cancelled = false;
    	
    	public RespondToRequest(String action, String attendeeId) {
    		this.action = action;
    		this.attendeeId = attendeeId;
    	}
    	
		public void onPreExecute() {
			
			pgd = ProgressDialog.show(
				activity, 
				SyncEngine.localizeString(activity, "In progress", "In progress", "MessageCenter"), 
				SyncEngine.localizeString(activity, "Loading", "Loading", "MessageCenter"));
	    	pgd.setCancelable(true);
	    	// Cancelling the progress dialog shows a toast and cancels the task; onPostExecute
	    	// then shows nothing.
	    	pgd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(pgd != null){
						pgd.dismiss();
					}
					Toast toast = Toast.makeText(
							activity,
							SyncEngine.localizeString(activity, "Cancelling..."), 
							Toast.LENGTH_SHORT);
					toast.show();
					cancel(true);
				}
			});
		}
		
    	@Override
        protected Boolean doInBackground(Void... params) {
    		Cursor cursor = null;
    		BufferedReader br = null;
    		HttpURLConnection c;
    		Boolean success = false;
    		int responseCode = 0;
    		SQLiteDatabase db;
    		String hashkey;
    		String lines, myId;
    		try {
    			db = UserDatabase.getDatabase(activity);
    			// If no row matches attendeeId, moveToFirst returns false and getString throws.
    			// The catch then makes the task return false.
    			cursor = db.rawQuery("SELECT key, attendeeId FROM friendRequests WHERE attendeeId = ?", new String[] {attendeeId});
        		cursor.moveToFirst();
        		SharedPreferences myprefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
        		myId = myprefs.getString("FMID", "");
    			// The key sent to the server is the SHA-1 hex of the request's stored key followed
    			// by this user's FMID from the "Prefs" preferences.
    			hashkey = computeSHA1(cursor.getString(0) + myId);
    			if (isCancelled()) {
    				return success;
    			}
    			URL u = new URL(SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/friends/" + action + "?myid=" + myId + "&theirid=" + cursor.getString(1) + "&key=" + hashkey);
    			c = (HttpURLConnection) u.openConnection();
    			c.setConnectTimeout(10000);
    			c.setReadTimeout(60000);
    			c.setRequestMethod("GET");
    			c.connect();

	            if (isCancelled()) {
    	            return success; // Cancelling...
    	        }
    			StringBuilder sb = new StringBuilder();
    			InputStream in = c.getInputStream();
    			br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    			// The body is read to the end, or until cancelled, but its text is not used; only
    			// the response code decides success.
    			while (((lines = br.readLine()) != null) && (!isCancelled())) {
    			    sb.append(lines);
    			}
    			if (isCancelled()) {
    	            return success; // Cancelling...
    	        }
    			responseCode = c.getResponseCode();

    			if (responseCode == 200) {
    		        // The cursor is closed before the delete so the row is no longer held open;
    		        // the finally block skips it once it is null.
    		        cursor.close();
    				cursor = null;
    	    		db = UserDatabase.getDatabase(activity);
    	    		db.execSQL("DELETE FROM friendRequests WHERE attendeeId = ?", new String[] {attendeeId});
    	    		success = true;
    			} else {
    				success = false;
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}  finally {

    			if (br != null) {
    				IoUtils.closeSilently(br);
    			}
    			if (cursor != null) {
    				cursor.close();
    				cursor = null;
    			}
    		}
    		return success;
    	}
    	
    	/**
    	 * Hashes text with the "SHA" algorithm, SHA-1 in Java providers, and returns lowercase
    	 * hex. Each byte becomes two digits: -1 becomes 255, giving "ff", and 10 becomes "a",
    	 * padded to "0a". A 20-byte digest gives 40 characters. Bytes come from the default
    	 * charset, and any exception returns null.
    	 */
    	private String computeSHA1(String text) {
    	    try {
    	        MessageDigest sha1 = MessageDigest.getInstance("SHA");
    	        sha1.reset();
    	        sha1.update(text.getBytes());
    	        byte[] data = sha1.digest();
    	        StringBuffer sb = new StringBuffer(sha1.getDigestLength() * 2);
    	        for (int i = 0; i < sha1.getDigestLength(); i++) {
    	            String hexbyte = Integer.toHexString(data[i] < 0 ? data[i] + 256 : (int) data[i]);
    	            if (hexbyte.length() == 1) {
    	                sb.append('0');
    	            }
    	            sb.append(hexbyte);
    	        }
    	        return sb.toString();
    	    } catch (Exception e) {
    	        return null;
    	    }
    	}
    	
	    @Override
	    public void onPostExecute(Boolean result) {
	    	String title;
	    	String message;
	    	// When not cancelled, it starts a friend sync, closes the progress dialog and shows
	    	// the result. It also removes the request from the page whether the server call
	    	// succeeded or not.
	    	if(!isCancelled()){
    			SyncEngine.updateFriendsSync(activity, MessageCenterFragment.this);
		    	if (pgd != null && pgd.isShowing()) {
		    		pgd.dismiss();
		    	}
		    	if (result) {
		    		if (action.equals("approveRequest")) {
		    			title = SyncEngine.localizeString(activity, "Approved", "Approved", "MessageCenter");
		    			message = SyncEngine.localizeString(activity, "Friend request approved", "Friend request approved", "MessageCenter");
		    		} else {
		    			title = SyncEngine.localizeString(activity, "Ignored", "Ignored", "MessageCenter");
		    			message = SyncEngine.localizeString(activity, "Friend request ignored", "Friend request ignored", "MessageCenter");
		    		}
		    	} else {
		    		title = SyncEngine.localizeString(activity, "Error", "Error", "MessageCenter");
		    		message = SyncEngine.localizeString(activity, "An error has occured", "An error has occured", "MessageCenter");
		    	}
		    	
		    	AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		    	adb.setTitle(title);
		
		    	adb.setMessage(message).setCancelable(false);
		    	adb.setPositiveButton(SyncEngine.localizeString(activity, "Ok", "Ok", "MessageCenter"), new DialogInterface.OnClickListener() {
		
		    	    @Override
		    	    public void onClick(DialogInterface dialog, int id) {
		    	        //if this button is clicked, just close
		    	        dialog.cancel();
		    	    }
		    	});
		    	AlertDialog dialog = adb.create();
		    	dialog.show();
		    	messageCenterInterface.removeFriendRequest(attendeeId);
	    	}
	    }
	}
    
    /**
     * Pushes the caches into the page from a worker thread; loadMessageCenterData is synchronized
     * against RefreshTask.
     */
    private class LoadMessageCenterDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... voids) {
			 loadMessageCenterData();
			return null;
		}

    }

    /**
     * Sends the profile header to the page. When the profile is not filled out, the name, photo
     * and status are all empty strings. A filled-out profile with no picture uses the themed
     * default icon.
     */
    private class LoadProfileDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... voids) {
			boolean profileFilledOut = MyProfileFragment.profileFilledOut(activity);

	    	SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE);
	    	// Empty strings are used if the profile isn't filled out
	    	String fullName = "";
	    	String profilePhotoPath = "";

	    	String statusString = "";
	    	if (profileFilledOut) {
        		fullName = myPrefs.getString("first_name", "") + " " + myPrefs.getString("last_name", "");
	        	profilePhotoPath = myPrefs.getString("FM_Profile_Picture", "");
	    		if ((profilePhotoPath == null) || (profilePhotoPath.equals(""))) {
	    			profilePhotoPath = SyncEngine.getThemeResourceUrl(activity, "user-icon-dark");
	    		} else {
	    			profilePhotoPath = MyProfileFragment.getPhotoPath(activity, profilePhotoPath);
	    		}
	    		statusString = myPrefs.getString("status", "");
	    	}
	    	messageCenterInterface.setProfileInformation(profileFilledOut, fullName, profilePhotoPath, statusString);
			return null;
		}
    }

    /**
     * onPreExecute runs on the UI thread and builds the date format and nav bar. doInBackground
     * builds the template and the interface, and on first load reads friends, alerts and messages.
     * onPostExecute loads the HTML and applies the fragment arguments.
     */
    private class MessageCenterFragmentInit extends AsyncTask<Void, Void, Void> {
    	List<FMUserData> alertsAndMessages;
		@Override
		public void onPreExecute() {
			format = Utils.getDateTimeFormat(activity);
	    	format.setTimeZone(FMDatabase.getTimeZone(activity));
	    	
			messageCenterNav = new MessageCenterNav(
					MessageCenterFragment.this, 
					parentView.findViewById(R.id.message_center_navbar), 
					SyncEngine.localizeString(activity, "Message Center"), true);

		}
		@Override
		public void onPostExecute(Void param) {
			if (tpl != null) {
				// firstLoadComplete is set only when a template was built, so a failed template
				// build repeats the database pass next time.
				webView.loadDataWithBaseURL(null, tpl.out(), "text/html", "utf-8", null);
				firstLoadComplete = true;
			}
			
			// Read arguments and load what needs to be loaded
			Bundle args = getArguments();
			// "tabSelection" stores a pending tab and selects it after 2000 ms. "refreshFriends"
			// true starts a friend sync. Both also fire the contextual help.
			if (args != null) {
				// Selects a specific tab, if specified in the arguments
				if (args.containsKey("tabSelection")) {
					triggerContextualHelp();
					currentTab = args.getString("tabSelection");
                    handleTabSelection();
				}
				
				// Refreshes the friends screen, if requested
				if (args.getBoolean("refreshFriends", false)) {
					triggerContextualHelp();
					refreshFriends();
				}
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			tpl = FMTemplateTheme.getTemplate(activity, MessageCenterFragment.CAPTION_CONTEXT, "message_center", null);
			// Until this runs, messageCenterInterface is null; the guarded methods check for that
			// before use.
			messageCenterInterface = new MessageCenterInterface(activity, webView, MessageCenterFragment.this);
			if(tpl != null){
				// The header class is assigned before the "main" block is parsed; assignments made
				// after parse would not appear in tpl.out().
				tpl.assign("MCHEADERCLASS", "hide");
				tpl.parse("main");
			}
			// Like fetchMessageCenterData, this pass leaves out deleted messages.
			if(!firstLoadComplete) {
			   	fetchFriendsData(activity);
				// updatingString is only set here, on the first pass.
				updatingString = SyncEngine.localizeString(activity, "Updating Friends", "Updating Friends...", "MessageCenter");
			   	// Cache data from alerts/messages
		    	alertsAndMessages = AlertConveniences.getAllAlertsAndMessages(activity, true, true);
				totalMessages = 0;
		    	unreadMessagesCount = 0;
				totalAlerts = 0;
				visibleAlertsCount = 0;
				
		    	alerts = new ArrayList<Alert>();
		    	messages = new ArrayList<UserMessage>();
		    	// Unlike fetchMessageCenterData, this pass checks the list for null and keeps
		    	// empty caches.
		    	if (alertsAndMessages != null) {
			    	for (FMUserData data : alertsAndMessages) {
			        	if (data instanceof Alert) {
			        		Alert alert = (Alert) data;
			        		alerts.add(alert);
			        		if (!alert.read) {
			        			visibleAlertsCount++;
			        		}
			        		totalAlerts++;
			        	} else if (data instanceof UserMessage) {
			        		UserMessage message = (UserMessage) data;
			        		if (!message.deleted) {
			        		messages.add(message);
			        		if (!((UserMessage) data).read) {
			        			unreadMessagesCount++;
			        		}
			        		totalMessages++;
			        		}
			        	}
			        }
		    	}
			}		
						
			return null;
		}
    }
    
    /**
     * Page events of the message center WebView: a finished load can trigger a full reload, and
     * each link click goes to the fragment's handler.
     */
    public class MessageCenterWebViewClient extends WebViewClient {
		
		@Override
    	public void onPageFinished(WebView view, String url) {
    		super.onPageFinished(view, url);
    		// Runs after refreshFriends set update. Messages and alerts are cleared and reloaded,
    		// friends are re-read, and the flag is cleared so later loads do not repeat this.
    		if (update == true){
    			updateMessagesData(true);
    			updateAlertsData(true);
    			updateFriendsData();
    			update = false;
    		}
    	}
    	
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
    	}
    	
    	@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// Each link click clears loaded. The next onMessageCenterLoaded therefore runs page
    		// setup again and starts another timer.
    		loaded = false;
        	return MessageCenterFragment.this.shouldOverrideUrlLoading(view, url) ? true : super.shouldOverrideUrlLoading(view, url);
    	}
	}
    
    /**
     * Runs on the Timer's thread every 60 s. It rebuilds the caches from the database and pushes
     * them into the page; loaded is false until the push finishes.
     */
    class RefreshTask extends TimerTask {

	    public void run() {
	    	loaded = false;
	    	fetchMessageCenterData(activity);
	    	loadMessageCenterData();
	    }
	}
    
    /**
     * Clears the load flags of every registered instance, so the next init and the next page load
     * run in full.
     */
    public static void invalidateMessageCenter(Context ctx) {
    	sendMessageCenterBroadcast(ctx, MESSAGECENTER_INVALIDATE);
    }
    
 }
