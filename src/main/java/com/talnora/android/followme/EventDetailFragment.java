/*
 * Renders the detail page for one schedule row, joined to its session, as HTML in a WebView and
 * reacts to the links that page fires. onActivityCreated starts InitializeEventDetailTask. Its
 * doInBackground reads the event database into a Template section by section: title, the location
 * and date table, attributes, buttons, description, topics, speakers, abstracts, tracks, exhibitor
 * and handouts. Its onPostExecute loads the HTML and, one second later, syncs the bookmark and
 * handout buttons. overrideUrl then dispatches taps by URL host or prefix to bookmarking,
 * handouts, rating, check-in, maps and other detail fragments. The static owningId and sessionId
 * carry the last loaded event into the static handout helpers.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.Attribute;
import com.talnora.android.followme.Template.DetailInterface;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own translation source (getTranslation), download listener (downloadsChanged,
 * registered in onStart and removed in onStop) and URL listener (overrideUrl, installed in
 * onActivityCreated), so all three callbacks read the fields that the load task fills.
 */
public class EventDetailFragment extends FMTemplateFragment implements 
	TranslationInterface, DownloadsManager.DownloadListener, FMTemplateFragment.URLListener
{
	public final static String TAG = "EventDetailFragment";
    public final static String PREFS_NAME = "bookmarkToast";
    public static final String CAPTION_CONTEXT = "Events";
    /**
     * Local broadcast action carrying an "id" extra; mMessageReceiver passes that id to
     * detailInterface so the page adds a notes adornment to the matching handout.
     */
    public static final String HANDOUT_NOTES_UPDATED = "sessionHandoutNotesUpdated";
	private static final String BOOKMARK_ABSTRACT = "bookmarkabstract";
	/**
	 * Appended to every target built in getArbitraryButtons; overrideUrl strips it again to
	 * recognise and log taps on those buttons before normal dispatch.
	 */
	private static final String ARBITRARY_BUTTON_APPEND = "/arbitrarybutton";
	/**
	 * Inside InitializeEventDetailTask these two names are shadowed by the task's own constants
	 * "NAME" and "VALUE", and the attribute loops there assign the shadowing values, which match
	 * the NAME and VALUE placeholders used by the other table rows.
	 */
	private static final String ATTRIBUTENAME = "ATTRIBUTENAME";
	private static final String ATTRIBUTEVALUE = "ATTRIBUTEVALUE";
    boolean showBookmarkToast;
    /**
     * Event start in epoch milliseconds, computed in doInBackground as schedules.date (seconds)
     * times 1000; copyEventToCalendar uses it as dtstart.
     */
    long eventStart;
    /**
     * Raw schedules.duration; copyEventToCalendar multiplies it by 60000, so it is treated as
     * minutes.
     */
    long eventDuration;
    /**
     * owningId and sessionId are static, so they hold the values from the most recently loaded
     * detail. Static helpers such as handleHandoutAction depend on that.
     */
    public static String owningId;
    public static long sessionId;
    /**
     * Written from sessions.exhibitorId in doInBackground and passed as selectedExhibitorId when
     * the map link is followed. The task declares its own field with this name, so the task writes
     * this one through the class name.
     */
    static String exhibitorServerId = "";
	private SimpleDateFormat timeFormatter;
	private String language;

	private String scheduleServerId;
	private TemplateForm templateForm;
	private TemplateSidebar sidebar;
	private String eventTitle;
	String location;
	String locationUrl;
	private String sessionServerId;
	private String placeId;
	private String boothId;
	/**
	 * Id of the first phone calendar, set only when isCalendarValid finds one; otherwise it keeps
	 * 0, and copyEventToCalendar copies it into the saved event either way.
	 */
	private int calendarId;
	
	

	/**
	 * Set from schedules.allowAddToSchedule being non-zero. The toggle links in overrideUrl act
	 * only when it is true.
	 */
	boolean allowBookmark;
	/**
	 * Set from schedules.prepopulate being zero; the sidebar bookmark item is hidden unless both
	 * this and allowBookmark are true.
	 */
	boolean allowUnbookmark;
	
	/**
	 * Stays null when the host activity does not implement the interface; toggleBookmark checks
	 * for null before calling it.
	 */
	EventsListFragment.OnEventBookmarkToggledListener onEventBookmarkToggledListener;
	/**
	 * Rowid in the schedules table, read from the "id" argument at the start of doInBackground;
	 * every later schedule query binds it.
	 */
	public long scheduleId;
	private MessageCenterNav messageCenterNav;
	private DetailInterface detailInterface;
	private String surveyId;

    /**
     * Localised captions for the sidebar bookmark item, filled in doInBackground and chosen by
     * updateBookmarkUI from the stored bookmark state.
     */
    private String bookmarkedString;
    private String notBookmarkedString;

	/**
	 * Reacts only to HANDOUT_NOTES_UPDATED; it depends on detailInterface, which the load task
	 * creates in doInBackground.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(HANDOUT_NOTES_UPDATED)) {
				String itemId = intent.getExtras().getString("id");
				detailInterface.addHandoutNotesAdornment(itemId);
			}
		}
	};
    /**
     * True when the schedule has audience response or questions enabled; it keeps the ARS sidebar
     * item visible and puts an ARS button first in getArbitraryButtons.
     */
    private boolean enableARS = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Pairs with the registration in onActivityCreated. Without it, the local broadcast
    	// manager would keep holding the anonymous receiver and, through it, this fragment.
    	LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }
    
    public EventDetailFragment() {
    	super();
    	this.fragmentTag = TAG;
    	// Marks this fragment as a right-pane detail rather than a left-pane list for the panes
    	// layout.
    	leftPaneFragment = false;
    }
            
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
        try {
        	// The cast throws when the activity lacks the interface; the exception is only logged,
        	// so the listener stays null.
        	onEventBookmarkToggledListener = (EventsListFragment.OnEventBookmarkToggledListener) activity;
        } catch (ClassCastException e) {
        	Log.d("debug", "Exception: " + activity.toString() + " does not implement OnEventBookmarkToggledListener");
        }
    }
    
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
		setTimedAction("Event Detail");
    	setUseActiveFragmentMenuOnly(true);
		setURLListener(this);
    	// inSidebar decides in onPreExecute whether the message-center navbar is built or hidden.
    	inSidebar = getArguments().getBoolean("inSidebar", false);
    	// Registered before the load task starts and removed in onDestroy.
    	LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(HANDOUT_NOTES_UPDATED));
		init();
    }
    
	@Override
	public void onLoadFinished(WebView view, String url) {
		// Fires the help trigger for the session template each time the page finishes loading in
		// the WebView.
		helpManager.trigger("ch_tmpl_session");
	}
    
    
    private void init() {
    	// Each call runs a new task, so calling init again rebuilds the whole page and overwrites
    	// the fields the previous run set.
    	new InitializeEventDetailTask().execute();
    }
    
    /**
     * Builds the page off the UI thread. onPreExecute sets up the navbar and loading dialog,
     * doInBackground queries and fills the template and fields, and onPostExecute loads the HTML
     * and schedules the delayed UI syncs. Its private helpers decide the calendar item and the
     * arbitrary buttons.
     */
    private class InitializeEventDetailTask extends AsyncTask<Void, Void, String> {
    	/**
    	 * These shadow the outer ATTRIBUTENAME and ATTRIBUTEVALUE for all code in the task, so the
    	 * attribute loops assign the NAME and VALUE placeholders.
    	 */
    	private static final String ATTRIBUTENAME = "NAME";
    	private static final String ATTRIBUTEVALUE = "VALUE";

		private static final String BOOKMARK_ABSTRACT = "bookmarkabstract";
		boolean firstLoad;
		private boolean reload = false;
        private String chevronUrl = "file:///android_asset/chevron.png";
		Handler handler = new Handler();
		/**
		 * Shadows the outer static field; the task writes EventDetailFragment.exhibitorServerId
		 * explicitly.
		 */
		String exhibitorServerId = "";
		
		@Override
	    public void onPreExecute() {
	    	if (inSidebar) {
	    		// In the sidebar, a navbar titled with the localised "Schedule Item" is created;
	    		// otherwise the navbar view is hidden.
	    		messageCenterNav = new MessageCenterNav(EventDetailFragment.this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Schedule Item"), false);
	    	} else {
	    		findViewById(R.id.message_center_navbar).setVisibility(View.GONE);
	    	}
	        // The dialog stays up until the delayed runnable in onPostExecute dismisses it, one
	        // second after the HTML starts loading.
	        showLoadingDialog();
	    }
				
		@Override
		protected String doInBackground(Void... params) {
			// Created in the background on the existing WebView; onPostExecute later calls
			// setTemplateLoaded on it, and the notes receiver uses it.
			detailInterface = new DetailInterface(activity, webView);
			
	        Bundle args = getArguments();
	        scheduleId = args.getLong("id");
			SQLiteDatabase db = FMDatabase.getDatabase(activity);
		 	// Handout rowids that have user notes; the handouts list below adds a notes adornment
		 	// for each rowid found here.
		 	handoutsWithNotes = UserDatabase.getHandoutIdsWithNotes(activity, "session");
			
		    SharedPreferences settings = ShellUtils.getSharedPreferences(activity, PREFS_NAME, 0);
		    showBookmarkToast = settings.getBoolean("showbookmarktoast", true);
		      
		    language = SyncEngine.getLanguage(activity);
		    timeFormatter = Utils.getTimeFormat(activity);
		    // Times are formatted in the event's time zone, not the device's; the field formatter
		    // is also used by the overlap toast in eventScheduleCheck.
		    timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		    
			noteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(activity);
	        // Lighter first query for identifiers and type only: index 7 is the schedule serverId
	        // (used for timing and the ARS link), 8 the session serverId (owningId), and 9 the
	        // session type (added to track links).
	        Cursor event = db.rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, schedules.serverId, sessions.serverId, sessions.type FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});
	        event.moveToFirst();
	        
	    	setTimedAction("Event Detail");
	    	scheduleServerId = event.getString(7);
	    	setTimedId(scheduleServerId);
	        owningId = event.getString(8);
	        String eventType = event.getString(9);
	        event.close();
	        
	        notBookmarkedString = SyncEngine.localizeString(activity, "Add to schedule", "Add to schedule", CAPTION_CONTEXT);
	        bookmarkedString = SyncEngine.localizeString(activity, "Remove from schedule", "Remove from schedule", CAPTION_CONTEXT);

	        
	        setActionBarTitle(SyncEngine.localizeString(activity, "Event", "Event", CAPTION_CONTEXT));
	        // A boothSchedules row makes column 8 that booth's serverId; otherwise column 8 is
	        // schedules.locationBoothId. Both queries select 22 columns in the same order, read by
	        // index: 9 exhibitorId, 10 parentServerId, 11 exhibitorServerId, 12/13 sponsor image,
	        // 14/15 sponsor link, 16 checkinEnabled, 17 allowAddToSchedule, 18 session serverId,
	        // 19 prepopulate, 20/21 ARS flags. Reordering a column means updating every getter.
	        if (FMDatabase.queryHasResults(activity, "SELECT rowid FROM boothSchedules WHERE scheduleId = ? LIMIT 1", new String[]{Long.toString(scheduleId)}))
	        	event = db.rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, schedules.serverId, booths.serverId, sessions.exhibitorId, schedules.parentServerId, schedules.exhibitorServerId, schedules.sponsorImageUrl, sessions.sponsorImageUrl, schedules.sponsorLinkURL, sessions.sponsorLinkURL, sessions.checkinEnabled, schedules.allowAddToSchedule, sessions.serverId,  schedules.prepopulate, schedules.audienceResponseEnabled, schedules.questionsEnabled FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid INNER JOIN booths ON booths.rowid = boothSchedules.boothId WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});
	        else
	        	event = db.rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, schedules.serverId, schedules.locationBoothId, sessions.exhibitorId, schedules.parentServerId, schedules.exhibitorServerId, schedules.sponsorImageUrl, sessions.sponsorImageUrl, schedules.sponsorLinkURL, sessions.sponsorLinkURL, sessions.checkinEnabled, schedules.allowAddToSchedule, sessions.serverId, schedules.prepopulate, +schedules.audienceResponseEnabled, schedules.questionsEnabled FROM schedules  INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});
	        event.moveToFirst();
	        // sessions.rowid goes into the static sessionId, which getTranslation, the handout
	        // queries and handleHandoutAction all bind.
	        EventDetailFragment.sessionId = event.getLong(6);
	        String boothID = event.getString(8);
	        // The booth id is bound below as a selection argument, and Android's SQLiteDatabase
	        // rejects null bind values, so a missing id becomes "0".
	        if (boothID == null) {
	        	boothID = "0";
	        }
	        System.out.println("Found boothId for this event: " + boothID);
	        
	        EventDetailFragment.exhibitorServerId = event.getString(9);
	        
	        sessionServerId = event.getString(18);
	        allowBookmark = event.getInt(17) != 0;
	        // Example: prepopulate = 1 gives allowUnbookmark false, and the sidebar bookmark item
	        // is hidden even when allowAddToSchedule is set.
	        allowUnbookmark = event.getInt(19) == 0;
	        // ARS is on when either flag is exactly 1; a value of 2 in both would leave it off.
	        enableARS = event.getInt(20) == 1 || event.getInt(21) == 1;
	        
	        boolean hasLinkableLocation = false;
	        
	        Template tpl = FMTemplateTheme.getTemplate(activity, "Events");
	        tpl.assign("DETAILTYPE", "session");
	        templateForm = new TemplateForm(activity, tpl);
	        // WebView calls belong on the UI thread, so templateForm is attached there while this
	        // method carries on in the background.
	        activity.runOnUiThread(new Runnable() {
				public void run() {
					templateForm.setWebview(webView);
				}
			});
	        // An exception anywhere in this block is reported and the remaining sidebar steps
	        // after it are skipped, but the rest of the page still builds.
	        try {
	        	sidebar = new TemplateSidebar(activity, tpl, "session", webView);
				// SERVERID is the schedule serverId from column 7, substituted into the sidebar
				// item URLs.
				sidebar.setUrlVariable("SERVERID", event.getString(7));

			    if (UserDatabase.isScheduleBookmarked(activity, scheduleId)) {
			    	sidebar.addClassOverride("add_schedule_session", "toggled");
			    }
				
				// isCalendarValid runs first and, on success, stores calendarId as a side effect.
				// The calendar item stays only when a calendar exists and the copyToPhoneCalendar
				// feature is on; because of short-circuiting, the feature is not checked when no
				// calendar is found.
				if (!isCalendarValid() || !SyncEngine.isFeatureEnabled(activity, "copyToPhoneCalendar", false)){
					sidebar.setVisible("session_add_calendar", false);
				}
				
				boolean canRateSession = false;
				try {
					if (SyncEngine.isFeatureEnabled(activity, "sessionRating", true)) {
						Cursor ratingEnabled = db.rawQuery("SELECT value FROM scheduleAttributes WHERE lower(name) = 'ratable' AND scheduleId = ?", new String[]{Long.toString(scheduleId)});
						// Rating is allowed unless a 'ratable' attribute exists whose value equals
						// "false" ignoring case; a missing row also means ratable. Example:
						// "FALSE" hides rate_session, "no" keeps it.
						if (!ratingEnabled.moveToFirst() || !ratingEnabled.getString(0).equalsIgnoreCase("false")) {
							canRateSession = true;
						}
						
						ratingEnabled.close();
					
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					Rollbar.reportException(ex);
				}
				if (!canRateSession) {
					sidebar.setVisible("rate_session", false);
				}
					
				hasLinkableLocation = false;
				// Location falls back from the translated schedule description to the translated
				// session description; a booth number is used only when both are blank.
				location = getTranslation("location_description", event.getString(3));
				if (location == null || location.trim().length() == 0) {
					location = Utils.getSessionTranslation(activity, "location_description", event.getString(4), language, Long.toString(sessionId));
				}
				
				Cursor booth = db.rawQuery("SELECT name, number, booths.serverId, places.serverId FROM booths INNER JOIN places on places.rowid = placeId WHERE booths.serverId = ?", new String[]{boothID});
				if (booth.moveToNext()) {
					placeId = booth.getString(3);
					boothId = booth.getString(2);
					hasLinkableLocation = true;
					// Both branches build the same map URL; the branch only decides whether the
					// booth number replaces a blank location.
					if (location == null || location.trim().length() == 0) {
						location = booth.getString(1);
						locationUrl = SyncEngine.urlscheme(activity)+"://map?map=" + booth.getString(3) + "&booth=" + booth.getString(2);
					} else {
						locationUrl = SyncEngine.urlscheme(activity)+"://map?map=" + booth.getString(3) + "&booth=" + booth.getString(2);
					}
				}
				booth.close();
				if (!hasLinkableLocation) {
					sidebar.setVisible("see_booth", false);
				} else {
					sidebar.setUrlOverride("see_booth", locationUrl);
				}
				
				if (!allowBookmark || !allowUnbookmark) {
					sidebar.setVisible("add_schedule_session", false);
				}
				
		        boolean sessionCheckinEnabled = false;
				try {
		    		// Check-in needs both the sessionVerification feature and checkinEnabled = 1
		    		// on the session; only then is the checkin action parsed with the
		    		// sessioncheckin URL.
		    		if (SyncEngine.isFeatureEnabled(activity, "sessionVerification", false) && event.getInt(16) == 1) {
		    			tpl.assign("CHECKINURL", "sessioncheckin");
		    			tpl.parse("main.actions.checkin");
		    			sessionCheckinEnabled = true;
		    		}
				} catch (Exception ex) {
					ex.printStackTrace();
					Rollbar.reportException(ex);
				}
		    	if (!sessionCheckinEnabled) {
		    		sidebar.setVisible("session_checkin", false);
		        }
		        

		    	if (!enableARS) {
		    		sidebar.setVisible("session_ars", false);
		        }
		        
				// Runs only if no step above threw, after all visibility and class overrides have
				// been set.
				sidebar.parse("Events");
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}

            String sponsorImgUrl = null;

            try {

                String sponsorLinkUrl = null;

                // Schedule-level sponsor image and link (columns 12 and 14) win over session-level
                // ones (13 and 15); blank strings count as missing.
                if (event.getString(12) != null && event.getString(12).trim().length() > 0) {

                    sponsorImgUrl = event.getString(12);

                } else if (event.getString(13) != null && event.getString(13).trim().length() > 0) {

                    sponsorImgUrl = event.getString(13);

                }

                if (event.getString(14) != null && event.getString(14).trim().length() > 0) {

                    sponsorLinkUrl = event.getString(14);

                } else if (event.getString(15) != null && event.getString(15).trim().length() > 0) {

                    sponsorLinkUrl = event.getString(15);

                }

                // A link without an image is dropped, because the image_link block is parsed only
                // when an image exists.
                if (sponsorImgUrl != null) {

                    tpl.assign("IMAGEURL", sponsorImgUrl);

                    if (sponsorLinkUrl != null) {
                        tpl.assign("BTNURL", sponsorLinkUrl);
                    }

                    tpl.parse("main.content.section.item.image_link");
                    tpl.parse("main.content.section.item");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                Rollbar.reportException(ex);
            }
	
			try {
		        // The title is translated through the session translation table and kept in
		        // eventTitle for the calendar entry, notes and check-in title.
		        eventTitle = getTranslation("title", event.getString(0));
		        tpl.assign("TEXT", eventTitle);
		        tpl.parse("main.content.section.item.title");
		        tpl.parse("main.content.section.item");
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
	        
	        // SECTIONHEADERCLASS is "header" only for this first section and is reset before any
	        // later section is parsed.
	        tpl.assign("SECTIONHEADERCLASS","header");
	        tpl.parse("main.content.section");
	        tpl.assign("SECTIONHEADERCLASS","");
	        
	        // schedules.date is epoch seconds, read as a double and scaled; e.g. 1.5e9 seconds
	        // becomes 1,500,000,000,000 ms.
	        eventStart = (long)(event.getDouble(1) * 1000);
	        eventDuration = (long)event.getDouble(2);
	        Date d;
	                
	        Cursor parentEvent = null;
	        
			// These local formatters shadow the timeFormatter field inside this method; both are
			// set to the event time zone below.
			SimpleDateFormat timeFormatter = Utils.getTimeFormat(activity);
			SimpleDateFormat dateFormatter = Utils.getDateFormat(activity);
			
			timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
			dateFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
			            
	        d = new Date(eventStart); 
	        
	        try {
	        // Potentially add the link to the parent session
	        if (event.getString(10) != null) {
	        	parentEvent = db.rawQuery("SELECT sessions.title FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?", new String[]{event.getString(10)});
	        	if (parentEvent.moveToFirst()) {
	        		String parentUrl = SyncEngine.urlscheme(activity)+"://event?event=" + event.getString(10) + "&position=right";
		    		tpl.assign("NAME", SyncEngine.localizeString(activity, "Session", "Session", CAPTION_CONTEXT) + ": ");
					tpl.assign("VALUE", Utils.formatHyperlink(parentUrl, parentEvent.getString(0)));
		            tpl.parse("main.content.section.item.table.table_row");
		        }            
	        }
	        } catch (Exception e) {
	        	e.printStackTrace();
				Rollbar.reportException(e);
	        } finally {
	        	if (parentEvent != null) {
	        		parentEvent.close();
	        	}
	        }
	        try {
	        // With a booth match the location value becomes a hyperlink to locationUrl; otherwise
	        // it is shown as plain text.
	        if (location != null && location.trim().length() > 0) {
	        	if (hasLinkableLocation && locationUrl != null) {
		    		tpl.assign("NAME", SyncEngine.localizeString(activity, "Location", "Location") + ": ");
					tpl.assign("VALUE", Utils.formatHyperlink(locationUrl, location));
		            tpl.parse("main.content.section.item.table.table_row");
	        	} else {
		    		tpl.assign("NAME", SyncEngine.localizeString(activity, "Location", "Location") + ":");
					tpl.assign("VALUE", location);
		            tpl.parse("main.content.section.item.table.table_row");
	        	}
	        }
	        } catch (Exception e) {
	        	e.printStackTrace();
				Rollbar.reportException(e);
	        }
	        // Date and time join with one space, e.g. a date string and "9:30 AM" become "<date>
	        // 9:30 AM".
	        StringBuilder dateDescription = new StringBuilder(dateFormatter.format(d));
	        dateDescription.append(" " + timeFormatter.format(d));     
	        
	        try {
				tpl.assign("NAME", SyncEngine.localizeString(activity, "Date", "Date", CAPTION_CONTEXT) + ":");
				tpl.assign("VALUE", dateDescription.toString());
	            tpl.parse("main.content.section.item.table.table_row");
			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
	        try {
	        // A zero or negative duration adds no Duration row.
	        if (eventDuration > 0) {
		    	tpl.assign("NAME", SyncEngine.localizeString(activity, "Duration", "Duration", CAPTION_CONTEXT) + ":");
		        tpl.assign("VALUE", Utils.getDurationAsString(activity, (int)eventDuration));
		        tpl.parse("main.content.section.item.table.table_row");
		    }
	        } catch (Exception ex) {
	        	ex.printStackTrace();
				Rollbar.reportException(ex);
	        }
	        
	        String attribName;
        	String attribValue;
            // Each schedule attribute with a non-empty name and value becomes one row. http(s) and
            // mailto values become link rows, exhibitor_id and abstract_id become detail links,
            // and anything else becomes a plain table_row that skips the link_table_row parse
            // through continue.
            for (Attribute attrib : Utils.getAttributes(activity, "schedule", scheduleId)) {
            	attribName = attrib.name;
				attribValue = attrib.value;
                if (attribName != null && attribValue != null) {
                	if (attribName.length() > 0 && attribValue.length() > 0) {
                		// exhibitor_id and abstract_id hold server ids. They are resolved to
                		// exhibitor:// and abstract:// links on the local rowid for BTNURL and to
                		// names for display, and a failed lookup is only printed.
                		if (attribName.toLowerCase().equals("exhibitor_id")) {
                			try {
                    			Cursor exhibitor = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId, name FROM exhibitors WHERE serverId = ?", new String[]{attribValue});
                    			try {
                    				exhibitor.moveToFirst();
                    				tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", CAPTION_CONTEXT));
                    				tpl.assign("BTNURL", "exhibitor://" + exhibitor.getString(0));
                    				tpl.assign(ATTRIBUTEVALUE, exhibitor.getString(1));
                    			} finally {
                    				exhibitor.close();
                    			}
                			} catch (Exception ex) {
                				ex.printStackTrace();
                			}
                		} else if (attribName.toLowerCase().equals("abstract_id")) {
                			try {
                    			Cursor eventAbstract = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId, name FROM papers WHERE serverId = ?", new String[]{attribValue});
                    			try {
                    				eventAbstract.moveToFirst();
                    				tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(activity, "Abstract", "Abstract", CAPTION_CONTEXT));
                    				tpl.assign("BTNURL", "abstract://" + eventAbstract.getString(0));
                    				tpl.assign(ATTRIBUTEVALUE, eventAbstract.getString(1));
                    			} finally {
                    				eventAbstract.close();
                    			}
                			} catch (Exception e) {
                				e.printStackTrace();
                			}
                		} else if (attribValue.toLowerCase().startsWith("http://") || attribValue.toLowerCase().startsWith("https://")) {
                			tpl.assign(ATTRIBUTENAME, attribName);
                			tpl.assign("BTNURL", attribValue);
                			tpl.assign(ATTRIBUTEVALUE, attribValue);
                		} else if (attribValue.toLowerCase().startsWith("mailto:")) {
                			tpl.assign(ATTRIBUTENAME, attribName);
                			tpl.assign("BTNURL", attribValue);
                			// For mailto the shown text drops the prefix: "mailto:xyz" is linked
                			// as is but displays "xyz".
                			tpl.assign(ATTRIBUTEVALUE, attribValue.substring("mailto:".length()));
                		} else {
	                		tpl.assign(ATTRIBUTENAME, attribName);
	                		tpl.assign(ATTRIBUTEVALUE, attribValue);
	                		tpl.parse("main.content.section.item.table.table_row");
                			continue;
                		}
                		
                		tpl.parse("main.content.section.item.table.link_table_row");
                	}
                }
            }
            
            // Session attributes follow the same rules after the schedule ones, so both sets end
            // up in one table in that order.
            for (Attribute attrib : Utils.getAttributes(activity, "session", sessionId)) {
            	attribName = attrib.name;
				attribValue = attrib.value;
                if (attribName != null && attribValue != null) {
                	if (attribName.length() > 0 && attribValue.length() > 0) {
                		if (attribName.toLowerCase().equals("exhibitor_id")) {
                			try {
                    			Cursor exhibitor = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId, name FROM exhibitors WHERE serverId = ?", new String[]{attribValue});
                    			try {
                    				exhibitor.moveToFirst();
                    				tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", CAPTION_CONTEXT));
                    				tpl.assign("BTNURL", "exhibitor://" + exhibitor.getString(0));
                    				tpl.assign(ATTRIBUTEVALUE, exhibitor.getString(1));
                    			} finally {
                    				exhibitor.close();
                    			}
                			} catch (Exception ex) {
                				ex.printStackTrace();
                			}
                		} else if (attribName.toLowerCase().equals("abstract_id")) {
                			try {
                    			Cursor eventAbstract = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId, name FROM papers WHERE serverId = ?", new String[]{attribValue});
                    			try {
                    				eventAbstract.moveToFirst();
                    				tpl.assign(ATTRIBUTENAME, SyncEngine.localizeString(activity, "Abstract", "Abstract", CAPTION_CONTEXT));
                    				tpl.assign("BTNURL", "abstract://" + eventAbstract.getString(0));
                    				tpl.assign(ATTRIBUTEVALUE, eventAbstract.getString(1));
                    			} finally {
                    				eventAbstract.close();
                    			}
                			} catch (Exception e) {
                				e.printStackTrace();
                			}
                		} else if (attribValue.toLowerCase().startsWith("http://") || attribValue.toLowerCase().startsWith("https://")) {
                			tpl.assign(ATTRIBUTENAME, attribName);
                			tpl.assign("BTNURL", attribValue);
                			tpl.assign(ATTRIBUTEVALUE, attribValue);
                		} else if (attribValue.toLowerCase().startsWith("mailto:")) {
                			tpl.assign(ATTRIBUTENAME, attribName);
                			tpl.assign("BTNURL", attribValue);
                			tpl.assign(ATTRIBUTEVALUE, attribValue.substring("mailto:".length()));
                		} else {
	                		tpl.assign(ATTRIBUTENAME, attribName);
	                		tpl.assign(ATTRIBUTEVALUE, attribValue);
	                		tpl.parse("main.content.section.item.table.table_row");
                			continue;
                		}
                		
                		tpl.parse("main.content.section.item.table.link_table_row");
                	}
                }
            }
	        
	        // The table is parsed innermost first: rows, then the table, then the item that holds
	        // it.
	        tpl.parse("main.content.section.item.table");
	        tpl.parse("main.content.section.item");
	        
	        // ARBITRARY BUTTONS
	        ArrayList<ArbitraryButton> arbitraryButtons = getArbitraryButtons();
	        // Computed before the loop and used after it to add one extra item parse when any
	        // button exists.
	        boolean hasCustomButtons = !arbitraryButtons.isEmpty();
	        for (ArbitraryButton arbitraryButton : arbitraryButtons) {
	            // The button class joins css_class and icon with a space, e.g. css_class "primary"
	            // and icon "star" give "primary star"; the ARS button yields "ars-btn".
	            StringBuilder btnClass = new StringBuilder("");
	            if (arbitraryButton.css_class != null) {
	                btnClass.append(arbitraryButton.css_class);
	            }
	            if (arbitraryButton.icon != null) {
	                if (btnClass.length() > 0) {
	                    btnClass.append(" ");
	                }
	                btnClass.append(arbitraryButton.icon);
	            }

	            tpl.assign("BTNURL",arbitraryButton.target);
	            tpl.assign("BTNCLASS", btnClass.toString());
	            tpl.assign("BTNTEXT",arbitraryButton.label);
	            tpl.parse("main.content.section.item.link");
	            tpl.parse("main.content.section.item");
	        }
	        // BTNCLASS is cleared so later blocks that do not set it do not inherit the last
	        // button's class.
	        tpl.assign("BTNCLASS","");
	        if (hasCustomButtons) {
	        	tpl.parse("main.content.section.item");
	        }

	        tpl.parse("main.content.section");
	        tpl.assign("SECTIONHEADERCLASS","");
	        
	        try {
	        String description = null;

	        // A blank description becomes null before translation, so getTranslation gets null as
	        // its default. The about section appears only when the result is non-null.
	        if (event.getString(5) != null && event.getString(5).trim().length() > 0) {
	            description = event.getString(5);
	        }

	        description = getTranslation("description", description);

	        if (description != null) {

	            tpl.assign("SECTIONCLASS", "section-about");
	            tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, description, 6));
	            tpl.parse("main.content.section.item.paragraph");
	            tpl.parse("main.content.section.item");
	            tpl.parse("main.content.section");
	            tpl.assign("SECTIONHEADERCLASS","");
	        }
	        } catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}

	        // CHILD SESSIONS
	        try {
	            Cursor subsessions = db.rawQuery("SELECT schedules.rowid, sessions.title, sessions.rowId, schedules.date, schedules.serverId, schedules.duration FROM schedules INNER JOIN sessions ON sessionId = sessions.rowid WHERE schedules.parentServerId = ? ORDER BY date, upper(title) ASC", new String[]{event.getString(7)});
	            boolean hasTopics = false;
	            if (subsessions.getCount() > 0) {
	                hasTopics = true;
	                tpl.assign("TEXT", SyncEngine.localizeString(activity, "Topics", "Topics", CAPTION_CONTEXT));
	                tpl.parse("main.content.section.item.heading");
	                tpl.parse("main.content.section.item");
	                tpl.assign("SECTIONCLASS", "section-timeline");
	                tpl.assign("LISTCLASS", "btn_list-timeline");
	            }
	            while(subsessions.moveToNext()) {

	                Calendar subSessionStart = Calendar.getInstance();
	                subSessionStart.setTimeInMillis((long)(subsessions.getDouble(3) * 1000));
	                int subSessionDuration = (int)subsessions.getDouble(5);
	
	                 // LABEL
	                 tpl.assign("LABEL", timeFormatter.format(subSessionStart.getTime()));
	                 
	                 // LINE ONE
	                 tpl.assign("LINEONE", Utils.getSessionTranslation(activity, "title", subsessions.getString(1), language, subsessions.getString(2)));

	                 // ITEM CLASS
	                 Date now = new Date();
	                 // A start after now is future. Otherwise start plus duration minutes is
	                 // compared with now: start 10:00 and duration 30 give present at 10:15 and
	                 // past at 10:45.
	                 if (subSessionStart.getTimeInMillis() > now.getTime()) {
	                     tpl.assign("ITEMCLASS", "future");
	                 } else {
	                     Calendar subSessionEnd = subSessionStart;
	                     subSessionEnd.add(Calendar.MINUTE, subSessionDuration);
	                     if (subSessionEnd.getTimeInMillis() > now.getTime()) {
	                         tpl.assign("ITEMCLASS", "present");
	                     } else {
	                         tpl.assign("ITEMCLASS", "past");
	                     }
	                 }

	                 // ITEM URL
	                 tpl.assign("ITEMURL",
	                         "event://" + Long.toString(subsessions.getLong(0)));
	                 
	                 // LIST ITEM, LIST, ITEM, SECTION
	                 tpl.parse("main.content.section.item.list.list_item.lineone.label");
	                 tpl.parse("main.content.section.item.list.list_item.lineone");
	                 tpl.parse("main.content.section.item.list.list_item");
	            }
	                subsessions.close();
	            // The list, item and section are closed only when at least one topic exists, and
	            // the list classes are then reset.
	            if (hasTopics) {
	                tpl.parse("main.content.section.item.list");
	                tpl.parse("main.content.section.item");
	                tpl.parse("main.content.section");
	                tpl.assign("SECTIONCLASS", "");
	                tpl.assign("LISTCLASS", "");
	            }
	        } catch (Exception ex) {
	            ex.printStackTrace();
			}
			
			try {
			// Now add speakers
			boolean hasSpeakers = false;
			// DISTINCT speakers linked to this schedule, grouped by role and then by speaker sort
			// text, both case-insensitive.
			Cursor speakers = db.rawQuery("SELECT DISTINCT speakers.name as name, scheduleSpeakers.role, speakers.serverId as _id, speakers.rowid as rowid, speakers.company, speakers.picture FROM speakers INNER JOIN scheduleSpeakers on scheduleSpeakers.speakerId = speakers.rowid WHERE scheduleSpeakers.scheduleId = ? ORDER BY upper(scheduleSpeakers.role), upper(speakers.sort_text)",new String[]{Long.toString(scheduleId)});
			if (speakers.getCount() > 0) {
				hasSpeakers = true;
                tpl.assign("TEXT", SyncEngine.localizeString(activity, "Speakers", "Speakers", CAPTION_CONTEXT));
                tpl.parse("main.content.section.item.heading");
			}
			while(speakers.moveToNext()) {
                try {
                    String speakerName = speakers.getString(0);
                    String speakerRole = speakers.getString(1);
                    String speakerServerId = speakers.getString(2);
                    String speakerCompany = speakers.getString(4);
                    String speakerPicture = speakers.getString(5);
                    Uri localPath = null;
                    // A picture not cached locally starts caching and is shown without a thumbnail
                    // on this load.
                    if (speakerPicture != null) {
                    	localPath = ImageCaching.localURLForURL(activity, speakerPicture, false);
                    	if (localPath == null) {
                        	ImageCaching.cacheURL(activity, speakerPicture, null);
                        }
                    }

                    if (localPath != null) {
                        tpl.assign("THUMBURL", localPath.toString());
                        tpl.parse("main.content.section.item.list.list_item.thumbnail");
                    }

                    // A blank role falls back to the localised "Speaker" as the first line.
                    if (speakerRole == null || speakerRole.length() == 0) {
                        speakerRole = SyncEngine.localizeString(activity, "Speaker", "Speaker", CAPTION_CONTEXT);
                    }

                    tpl.assign("LINEONE", speakerRole);
                    tpl.parse("main.content.section.item.list.list_item.lineone");

                    tpl.assign("LINETWO", speakerName);
                    tpl.parse("main.content.section.item.list.list_item.linetwo");

                    if (speakerCompany != null && speakerCompany.length() > 0) {
                        tpl.assign("LINETHREE", speakerCompany);
                        tpl.parse("main.content.section.item.list.list_item.linethree");
                    }

                    // Speaker items link by speaker serverId, not rowid; overrideUrl lets speaker
                    // URLs through unhandled.
                    tpl.assign("ITEMURL", "speaker://" + speakerServerId);
                    tpl.parse("main.content.section.item.list.list_item");

                } catch (Exception ex) {
				
					ex.printStackTrace();
					Rollbar.reportException(ex);
				
				}
			}
			
			if (hasSpeakers) {
                tpl.assign("LISTCLASS", "btn_list-accordion");
				tpl.parse("main.content.section.item.list");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
				tpl.assign("SECTIONHEADERCLASS","");
			}
			speakers.close();

			} catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			
			/*****************************
			 * BEGIN ABSTRACTS
			 *****************************/
	        List<SessionAbstract> abstracts = new ArrayList<SessionAbstract>();
	        try {
		        // Abstracts are matched to the session rowid through sessionPapers and ordered by
		        // poster number, then sort text, then name, all uppercased. The list is re-sorted
		        // below with SessionAbstract.compareTo.
		        Cursor sessionPapers = db.rawQuery("SELECT papers.rowid, papers.name, sessionPapers.posterNumber, embargoDate, papers.serverId, papers.sortText, embargoType FROM papers INNER JOIN sessionPapers ON paperServerId = papers.serverId WHERE sessionId = ? ORDER BY coalesce(upper(sessionPapers.posterNumber),upper(papers.sortText),upper(name))",new String[]{Long.toString(sessionId)});
		        List<String> bookmarkedAbstracts = UserDatabase.getBookmarkedAbstractIds(activity);
		        SessionAbstract abs;
		    	while (sessionPapers.moveToNext()) {
		    		abs = new SessionAbstract();
		    		abs.rowid = sessionPapers.getLong(0);
		    		abs.serverId = sessionPapers.getString(4);
		    		// embargoDate is epoch seconds; a failed read is printed and leaves the date
		    		// null.
		    		if (!sessionPapers.isNull(sessionPapers.getColumnIndex("embargoDate"))) {
		    			try {
		    				abs.embargoDate = new Date(sessionPapers.getLong(sessionPapers.getColumnIndex("embargoDate"))*1000);
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    			}
		    		}
		    		abs.embargoType = sessionPapers.getString(sessionPapers.getColumnIndex("embargoType"));
		    		// With poster number "P12" and name "Cells", the text is "P12. Cells"; a null
		    		// or blank number shows the name alone.
		    		if (sessionPapers.isNull(2) || (sessionPapers.getString(2).trim().length() == 0)) {
		    			abs.displayText = sessionPapers.getString(1);
		    		} else {
		    			abs.displayText = sessionPapers.getString(2) + ". " + sessionPapers.getString(1);
		    		}
		    		abs.sortText = sessionPapers.getString(sessionPapers.getColumnIndex("sortText"));
		    		abs.bookmarked = bookmarkedAbstracts.contains(abs.serverId);
		    		// Only abstracts that are not embargoed are unlocked in the database and
		    		// listed; embargoed ones are dropped from the page.
		    		if (!AbstractsList.isAbstractEmbargoed(abs.embargoDate, abs.embargoType)) {
		    			FMDatabase.unlockAbstract(activity, sessionPapers.getString(4));
		    			abstracts.add(abs);
		    		}
		    	}
		    	sessionPapers.close();
		    	Collections.sort(abstracts);
	        } catch (Exception ex) {
	        	ex.printStackTrace();
				Rollbar.reportException(ex);
	        }
            boolean hasSessionPapers = false;

            boolean showBookmarkAbstractsButton = true;
	        try {
                if (!abstracts.isEmpty()) {
                    // The feature check runs only when abstracts exist; with an empty list the
                    // default true is never used.
                    showBookmarkAbstractsButton = AbstractDetailFragment.showBookmarkAbstractsButton(activity);
                    hasSessionPapers = true;
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "Abstracts", "Abstracts", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");
		        }
		        for (SessionAbstract abs : abstracts) {
		        	if (showBookmarkAbstractsButton) {
		        		tpl.assign("OBJECTID",
		                        abs.serverId);
		                tpl.assign("OBJECTFAVURL",
		                        "bookmarkabstract://" + abs.serverId);
		                tpl.parse("main.content.section.item.fav_link.favorite");
		    		}
		            tpl.assign("BTNCLASS", "disclosed");
					tpl.assign("BTNURL", "abstract://" + Long.toString(abs.rowid));
			        tpl.assign("BTNTEXT", abs.displayText);
		            tpl.parse("main.content.section.item.fav_link");
		    		tpl.parse("main.content.section.item");
		        }
		    	if (hasSessionPapers) {
                    tpl.parse("main.content.section");
                    tpl.assign("SECTIONHEADERCLASS","");
		        }
	        } catch (Exception ex) {
				ex.printStackTrace();
				Rollbar.reportException(ex);
			}
			/***************************
			 * END ABSTRACTS
			 ***************************/
				
				
			
			/************************************
			 * BEGIN TRACKS
			 ************************************/
	        Cursor tracks = db.rawQuery("SELECT tracks.title as name, tracks.serverId as _id, tracks.rowId, tracks.trackType FROM tracks INNER JOIN trackSessions on trackSessions.trackId = tracks.rowid WHERE trackSessions.sessionId = ? ORDER BY upper(tracks.tracktype), upper(tracks.title)", new String[]{Long.toString(sessionId)});
	        String currentType = null;
	        boolean headingSet = false;
	        if (tracks.getCount() > 0) {
	        	while (tracks.moveToNext()) {
	        		// Null, empty and "track" types share one group named "Track"; other types
	        		// group by exact value. Example: types null, "Track", "Workshop" give a Tracks
	        		// heading for the first two rows, then close that section and open Workshops.
	        		// A heading is emitted at each group start.
	        		boolean currentTypeIsTrack = currentType == null ? false : currentType.equalsIgnoreCase("track");
	        		boolean trackOrEmpty = tracks.isNull(3) || tracks.getString(3).length() == 0 || tracks.getString(3).equalsIgnoreCase("track");
	        		if (currentType == null || (currentTypeIsTrack != trackOrEmpty) || (!trackOrEmpty && !currentType.equals(tracks.getString(3)))) {
	        			if (currentType != null) {
	        				headingSet = false;
		        			tpl.assign("SECTIONCLASS", "section-about");
		        			tpl.assign("SECTIONHEADERCLASS", "");
		        			tpl.parse("main.content.section");
	        			}
	        			currentType = tracks.getString(3);
	        			if (currentType == null || currentType.length() == 0) {
	        				currentType = "Track";
	        			}
	        			
	        			// The plural heading appends "s" to the translated type, e.g. "Workshop"
	        			// gives "Workshops", which is then localised.
	        			String trackTypePlural = Utils.getTrackTypeTranslation(activity, currentType) + "s";
	        			if (!headingSet) {
		        			tpl.assign("TEXT", SyncEngine.localizeString(activity, trackTypePlural, trackTypePlural, CAPTION_CONTEXT));
		        			tpl.parse("main.content.section.item.heading");
		        			tpl.parse("main.content.section.item");
	        			}
	        		}
        			tpl.assign("BTNCLASS", "");
					tpl.assign("BTNTEXT", Utils.getTrackTranslation(activity, "title", tracks.getString(0), language, tracks.getString(2)));
					// Track links carry the track serverId and, when the session has a type, a
					// URI-encoded type parameter; e.g. "Poster Session" adds
					// &type=Poster%20Session.
					String trackURL = SyncEngine.urlscheme(activity)+"://events?track=" + tracks.getString(1);
					if (eventType != null && eventType.length() > 0) {
						trackURL += "&type=" + Uri.encode(eventType);
					}
					tpl.assign("BTNURL", trackURL);
					tpl.parse("main.content.section.item.link");
					tpl.parse("main.content.section.item");
	        	}
	        	
	        	// Closes the last open track group; earlier groups are closed when the type
	        	// changes.
	        	tpl.assign("SECTIONCLASS", "section-about");
	        	tpl.assign("SECTIONHEADERCLASS", "");
	        	tpl.parse("main.content.section");
				tpl.assign("SECTIONHEADERCLASS","");
	        }
			tracks.close();
			/******************************
			 * END TRACKS
			 ******************************/
	        
            try {
				/********************************
				 * BEGIN EXHIBITOR IF EXISTS
				 ********************************/
				if (!event.isNull(11) || !event.isNull(9)) {
					// schedules.exhibitorServerId (column 11) takes precedence over
					// sessions.exhibitorId (column 9) as the exhibitor serverId.
					Cursor exhibitor = db.rawQuery("SELECT rowId, name, serverId FROM exhibitors WHERE serverId = ?",new String[]{!event.isNull(11) ? event.getString(11) : event.getString(9)});
					if (exhibitor.moveToFirst()) {
						tpl.assign("TEXT", SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", CAPTION_CONTEXT));
						tpl.parse("main.content.section.item.heading");
                        tpl.assign("BTNCLASS", "disclosed");
						tpl.assign("BTNURL", SyncEngine.urlscheme(activity)+"://exhibitors?exhibitor=" + exhibitor.getString(2));
						tpl.assign("BTNTEXT", Utils.getExhibitorTranslation(activity, "name", exhibitor.getString(1), language, exhibitor.getString(0)));
						tpl.parse("main.content.section.item.link");
						tpl.parse("main.content.section.item");
						tpl.parse("main.content.section");
						tpl.assign("SECTIONHEADERCLASS","");
					}
					exhibitor.close();
				}
				/*********************************
				 * END EXHIBITOR IF EXISTS
				 *********************************/
            } catch (Exception ex) {
                ex.printStackTrace();
                Rollbar.reportException(ex);
			}

            try {
	            // Handouts are shown only inside their window: holdUntil earlier than now and
	            // removeAfter later than now, both in epoch seconds; a null bound is open.
	            Cursor eventHandouts = db.rawQuery("SELECT sessionHandouts.permalink as permalink,sessionHandouts.name as name, sessionHandouts.serverId as id, sessionHandouts.type, sessionHandouts.rowId FROM sessionHandouts WHERE sessionHandouts.sessionId = ? AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) ORDER BY sessionHandouts.name COLLATE NOCASE",new String[]{Long.toString(sessionId),Long.toString(new Date().getTime()/1000),Long.toString(new Date().getTime()/1000)});
	            boolean hasHandouts = false;
	            if (eventHandouts.getCount() > 0) {
	            	tpl.assign("BTNCLASS", "");
                    hasHandouts = true;
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "Resources", "Resources", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");
		            // The accordion title carries the count, e.g. three visible handouts give
		            // "Handouts (3)".
		            tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(activity, "Handouts", "Handouts", CAPTION_CONTEXT) + " (" + eventHandouts.getCount() + ")");
		            tpl.parse("main.content.section.item.list_accordion_button");

                    tpl.assign("LISTCLASS", "btn_list-accordion");
	                while (eventHandouts.moveToNext()) {
                        tpl.assign("IID", "handouts");
	                    tpl.assign("LINEONE", eventHandouts.getString(1));
	                    // A userDownloads row whose url equals the handout serverId gives the
	                    // disclosed class; otherwise the item shows the download class.
	                    Cursor handoutDownloaded = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE url = ?", new String[]{eventHandouts.getString(2)});
	                    if (handoutDownloaded.moveToFirst()) {
				            tpl.assign("BTNCLASS", "disclosed");
	                	} else {
	                		tpl.assign("BTNCLASS", "download");
	                	}
	                    handoutDownloaded.close();
						tpl.assign("ITEMID", eventHandouts.getString(2));
	                    // The handout URL carries the sessionHandouts rowid, which
	                    // handleHandoutAction reads back as parameters.get("rowId").
	                    tpl.assign("ITEMURL", SyncEngine.urlscheme(activity)+"://handout?type=event&rowId=" + eventHandouts.getLong(4));
		            	// handoutsWithNotes holds rowids loaded at the start of doInBackground, so
		            	// this compares rowid with rowid.
		            	if (handoutsWithNotes.contains(eventHandouts.getLong(4))) {
		            		tpl.parse("main.content.section.item.list.list_item.adornments.notes");
		            		tpl.parse("main.content.section.item.list.list_item.adornments");
		            	}
		            	tpl.parse("main.content.section.item.list.list_item.lineone");
	                    tpl.parse("main.content.section.item.list.list_item");
	                }
	                tpl.parse("main.content.section.item.list");
		        	tpl.parse("main.content.section.item");
	            }

	            if (hasHandouts) {
					// SECTIONID is set only for the resources section and cleared right after it
					// is parsed.
					tpl.assign("SECTIONID", "resources");
                    tpl.assign("SECTIONCLASS", "section-resources");
                    tpl.parse("main.content.section");
                    tpl.assign("SECTIONHEADERCLASS","");
					tpl.assign("SECTIONID", "");
	            }
	            eventHandouts.close();

	            // INVISIBLE ATTRIBUTES
	            Cursor attribs = db.rawQuery("SELECT value FROM scheduleAttributes WHERE visible = 0 AND name = 'survey_id' AND scheduleId = ?",new String[]{Long.toString(scheduleId)});
				if (attribs.moveToFirst()) {
				    surveyId = attribs.getString(0);
				} else {
				    attribs.close();
				    attribs = db.rawQuery("SELECT value FROM sessionAttributes WHERE visible = 0 AND name = 'survey_id' AND sessionId = ?",new String[]{Long.toString(sessionId)});
				    if (attribs.moveToFirst()) {
				    	surveyId = attribs.getString(0);
				    }

				}
				attribs.close();
            } catch (Exception e) {
            	e.printStackTrace();
            }
            
			// The main event cursor stays open through every section because they all read columns
			// from it.
			event.close();

			tpl.parse("main.content");
			
			// The show theme block is added before finishParsingTemplate produces the final HTML
			// string.
			return finishParsingTemplate(parseTheme(tpl));
		}
		
		@Override
		public void onPostExecute(String html) { 
			setHasOptionsMenu(true);
			// The JavaScript bridge is added before the HTML loads, under the name "Android".
			webView.addJavascriptInterface(new GenericJavascriptInterface(activity), "Android");
	        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	        
	        // Each helper is told the template has loaded so it can run its page-side setup on the
	        // new content.
	        sidebar.setTemplateLoaded(activity);
	        templateForm.setTemplateLoaded(activity);
	        detailInterface.setTemplateLoaded(activity);
	        
	        rebuildActionBarMenuItems();

	        Handler handler = new Handler();
	        // After one second the bookmark caption and handout button states are pushed into the
	        // page and the loading dialog is closed.
	        handler.postDelayed(new Runnable() {
		        	public void run() {
			        	updateBookmarkUI();
			        	handleHandouts();
			        	dismissProgressDialog();
		        	}
	        }, 1000);
        }
		
		/**
		 * Returns the _id of the first row the calendar provider returns, or 0 when the query
		 * gives null, has no rows or throws; 0 therefore means no usable calendar.
		 */
		private int getCalendarId() { 
			String projection[] = {"_id", "name"};
			Uri calendars;
			calendars = Uri.parse("content://com.android.calendar/calendars");
			Cursor managedCursor;
			managedCursor = activity.managedQuery(calendars, projection, null, null, null);
			
			if (managedCursor != null) {
				try {
			        if (managedCursor.moveToFirst()) {
			        	int idCol = managedCursor.getColumnIndex("_id");
			        	return managedCursor.getInt(idCol);
			        } else {
			        	return 0;
			        }
				} catch (Exception e) {
					System.out.println("ERROR: " + e.toString());
		        	return 0;
				}
			} else {
				return 0;
			}
		}

		/**
		 * True only when the calendar provider package is installed and a calendar with a positive
		 * id exists; that id is stored in calendarId.
		 */
		private boolean isCalendarValid() {
			if (isCalendarInstalled()){
				int calId = getCalendarId();
				if (calId > 0){
				    calendarId = calId;
				    return true;
				}
			}
			return false;
		}

       /**
        * Treats the calendar provider as installed unless the package manager throws
        * NameNotFoundException for its package name.
        */
       public boolean isCalendarInstalled() {
           PackageManager pm = activity.getPackageManager();
           String calendarPackage = "com.android.providers.calendar";
           
           boolean installed = true;
           try {
               pm.getPackageInfo(calendarPackage, PackageManager.GET_ACTIVITIES);
           } catch (PackageManager.NameNotFoundException e) {
           	installed = false;
           }
           return installed;
       }

       private void handleSponsorLogo(Template tpl, String sponsorImg, String sponsorUrl) {
           tpl.assign("SPONSORIMGSRC", sponsorImg);
           if (sponsorUrl != null) {
               tpl.assign("SPONSORURL", sponsorUrl);
           }
           tpl.parse("main.sponsor");
       }

	   /**
	    * Reads schedule attribute values starting with "[" (LIKE '[%') as JSON arrays of buttons.
	    * The ARS button, when enabled, is added first.
	    */
	   private ArrayList<ArbitraryButton> getArbitraryButtons() {
		   Cursor scheduleArbitraryButtons = FMDatabase.getDatabase(activity).rawQuery(
				   "SELECT value FROM scheduleAttributes WHERE scheduleId = ? AND value LIKE ?"
				   , new String[]{Long.toString(scheduleId), "[%"});

		   ArrayList<ArbitraryButton> arbitraryButtons = new ArrayList<ArbitraryButton>();

		   if (enableARS) {
			   ArbitraryButton arsButton = new ArbitraryButton();
			   arsButton.label = SyncEngine.localizeString(activity, "Audience Response System", "Audience Response System", CAPTION_CONTEXT);
			   arsButton.css_class = "ars-btn";
			   arsButton.target = SyncEngine.urlscheme(activity) + "://ars?session=" + scheduleServerId;
			   arbitraryButtons.add(arsButton);
		   }
		   // Only the first attribute whose value opens a JSON array is parsed, as the button objects.
		   // If parsing fails, the exception is printed and buttons stop being added at that
		   // point; the ARS button, if any, is kept.
		   if (scheduleArbitraryButtons.moveToFirst()) {
			   try {
				   String custom = scheduleArbitraryButtons.getString(0);
				   JSONArray json = new JSONArray(custom);

				   for (int i = 0; i < json.length(); i++) {
					   JSONObject button = json.getJSONObject(i);
					   if (button != null) {
						   ArbitraryButton arbitraryButton = new ArbitraryButton();

						   // optString returns an empty string for a missing key, so these fields
						   // are empty rather than null when the JSON omits them.
						   arbitraryButton.label = button.optString("label");
						   arbitraryButton.icon = button.optString("icon");
						   arbitraryButton.css_class = button.optString("css_class");
						   String target = button.optString("target");
						   if (target != null) {
							   // A target without "://" that is not mailto gets the app
							   // abbreviation as scheme, e.g. "agenda" becomes
							   // "<abbreviation>://agenda". Every target then has
							   // ARBITRARY_BUTTON_APPEND added, e.g.
							   // "<abbreviation>://agenda/arbitrarybutton".
							   if (!target.contains("://") && !target.startsWith("mailto:")) {
								   target = SyncEngine.abbreviation(activity) + "://" + target;
							   }
							   arbitraryButton.target = target;
							   arbitraryButton.target += ARBITRARY_BUTTON_APPEND;
						   }

						   if (arbitraryButton.target == null) {
							   arbitraryButton.target = "#";
						   }

						   arbitraryButtons.add(arbitraryButton);
					   }
				   }
			   } catch (Exception ex) {
				   ex.printStackTrace();
			   }
		   }
		   scheduleArbitraryButtons.close();

		   return arbitraryButtons;
	   }
        
        /**
         * Sort key for session abstracts. Bookmarked abstracts come before unbookmarked ones.
         * Between abstracts with the same bookmark state, the order is by human-style comparison
         * of displayText when abstractsSortBookmarksFirst is on (the default), and tied when it is
         * off.
         */
        class SessionAbstract implements Comparable {
        	long rowid;
        	String displayText;
        	String serverId;
        	String sortText;
        	boolean bookmarked;
        	Date embargoDate;
        	String embargoType;
        	
			@Override
			public int compareTo(Object another) {
				// Example: this bookmarked, the other not, gives -1; this unbookmarked, the other
				// bookmarked, keeps the initial 1.
				SessionAbstract absToCompare = (SessionAbstract)another;
		        int compare = 1;
				if (SyncEngine.isFeatureEnabled(activity, "abstractsSortBookmarksFirst", true) && (absToCompare.bookmarked == bookmarked)) {
		        	compare=HumanComparer.compareStringTo(this.displayText, absToCompare.displayText);
		        } else if (absToCompare.bookmarked == bookmarked) {
		            compare = 0;
		        } else if (!absToCompare.bookmarked) {
		            compare = -1;
		        }
				return compare;
			}
        }
        
        /**
         * Plain holder for one page button: label, CSS class, icon class and the target URL that
         * the button opens.
         */
        private class ArbitraryButton {
            public String label;
            public String css_class;
            public String target;
            public String icon;
        }


    }
    
    /**
     * Saves the event to the phone calendar, first bookmarking it if needed, so the calendar entry
     * always has a matching schedule bookmark; then shows a confirmation dialog.
     */
    private void copyEventToCalendar() {

    	if (!UserDatabase.isScheduleBookmarked(activity, scheduleId)) {
    		toggleBookmark();
    	}
    	
		EventInfo event = new EventInfo();
    	// First see if this event already has been added to the calendar
    	Cursor getSavedRowid = UserDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ? AND isDeleted <> 1", new String[]{scheduleServerId});
    	// When this schedule already has a non-deleted userScheduleItems row, its rowid is set on
    	// the EventInfo passed to saveEvent.
    	if (getSavedRowid.moveToFirst()) {
    		event.rowid = getSavedRowid.getLong(0);
    	}
    	getSavedRowid.close();
    		
    	CalendarAbstractor calendar = CalendarAbstractor.getInstance();
    	
    	event.calendarId = calendarId;
		event.title = eventTitle;
		event.dtstart = eventStart;
	        // Duration is in minutes: 45 minutes gives dtend = dtstart + 2,700,000 ms.
	        event.dtend = eventStart+eventDuration*60000;
	    	
		if (location != null) {
			event.location = location;
		}
		
		CharSequence dialogMessage = eventTitle + " " + SyncEngine.localizeString(activity, "has been added to your calendar", "has been added to your calendar", CAPTION_CONTEXT);
		

		calendar.saveEvent(activity, event);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(dialogMessage)
		.setNeutralButton(SyncEngine.localizeString(activity, "OK", "OK", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		
	}
    
	@Override
	public String getTranslation(String fieldName, String defaultText) {
		// Uses the static sessionId, so translations come from the most recently loaded session.
		return Utils.getSessionTranslation(activity, fieldName, defaultText, language, Long.toString(sessionId));
	}
	
	@Override
	public void downloadsChanged() {
		// Each download change re-posts the handout button states to the page.
		handleHandouts();
	}
	
	@Override
	public void onStop() {
		// Removes the listener that onStart added, so download callbacks reach this fragment only
		// while it is started.
		DownloadsManager.removeListener(this);
		super.onStop();
	}
		
	// Warns about overlaps, notifies the listener and toggles the schedule bookmark
    private void toggleBookmark() {
    	// The overlap check runs before the toggle because it only warns when the schedule is not
    	// yet bookmarked; after toggling, that check would no longer apply.
    	eventScheduleCheck();
        if (onEventBookmarkToggledListener != null) {
            onEventBookmarkToggledListener.onEventBookmarkToggled(this, scheduleId);
	    }
        // The listener is notified before the stored bookmark flips, and updateBookmarkUI then
        // reads the new state.
        UserDatabase.toggleScheduleBookmark(activity, scheduleId);
	    updateBookmarkUI();
    }
    
    /**
     * Updates the text displayed on the bookmark button after each toggle.
     */
    public void updateBookmarkUI() {
    	// Reads the stored bookmark state rather than a cached flag, so the caption always matches
    	// the database.
    	boolean bookmark = UserDatabase.isScheduleBookmarked(activity, scheduleId);
    	String sessionString;
    	if (bookmark) {
    		sessionString = bookmarkedString;
    	} else {
    		sessionString = notBookmarkedString;
    	}
    	
		// When any friend shares schedules, a schedule update timer is started after each caption
		// refresh.
		if (UserDatabase.queryHasResults(activity, "SELECT rowid FROM friends WHERE shareSchedule = 1", null)) {
			SyncEngine.setScheduleUpdateTimer(activity);
		}
		
        // Passes the item id, the state and a JS string literal to the page; the literal is
        // percent-encoded because it sits inside a javascript: URL.
        webView.loadUrl("javascript:Template.toggleSidebarItem(\"add_schedule_session\", "+bookmark+", "+jsStringLiteral(sessionString)+")");
    }

    /**
     * JSON-quotes and then percent-encodes, e.g. Remove from schedule becomes
     * %22Remove%20from%20schedule%22.
     */
    private static String jsStringLiteral(String value) {
        return Uri.encode(JSONObject.quote(value));
    }
    
    public void eventScheduleCheck() {
    	// Only checks if the item has not yet been added
    	// If cursor result has items, session overlaps with existing
    	if (!UserDatabase.isScheduleBookmarked(activity, scheduleId)) {
			Cursor mySchedule = UserDatabase.getDatabase(activity).rawQuery("SELECT date, duration, name FROM userScheduleItems WHERE (isDeleted IS NULL OR isDeleted <> 1) AND date >0", null);
			Cursor newSession = FMDatabase.getDatabase(activity).rawQuery("SELECT date, duration FROM schedules WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});
		   
			if (newSession.moveToFirst() && mySchedule.moveToFirst()) {

				long newSessionStartTime = newSession.getLong(newSession.getColumnIndex("date"));
				long newSessionEndTime = newSessionStartTime + 60 * newSession.getLong(newSession.getColumnIndex("duration"));
				
				Context ctx = activity;
				
				// Iterates through each session in user's schedule
				while (!mySchedule.isAfterLast()) {
						
					long existingStartTime = mySchedule.getLong(mySchedule.getColumnIndex("date"));
					long existingEndTime = existingStartTime + 60 * mySchedule.getLong(mySchedule.getColumnIndex("duration"));
					int duration = 0;
					// Dates are seconds and durations minutes: new 1000–2800 (30 min) and existing
					// 2000–5600 (60 min) overlap, since 1000 < 5600 and 2000 < 2800. Back-to-back
					// items whose end equals the other's start do not count as an overlap.
					if (newSessionStartTime < existingEndTime && existingStartTime < newSessionEndTime) {
						String name;
						GregorianCalendar cal;
						cal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
						cal.setTime(new Date((long)(1000*existingStartTime)));
						Date existingStart = cal.getTime();
						cal.setTime(new Date((long)(1000*existingEndTime)));
						Date existingEnd = cal.getTime();
				    	
						// Check to see if name of conflicting session is empty, Have default name
				    	if (mySchedule.getString(2).length() == 0) {
				  		  	name = SyncEngine.localizeString(activity, "an event", "an event", CAPTION_CONTEXT);
				    	} else {
				    		name = mySchedule.getString(2);
				    	}
				    	String eventOverLapMessage = SyncEngine.localizeString(activity, "Your Schedule already contains", "Your Schedule already contains", CAPTION_CONTEXT) + " " + name + " " 
					    + SyncEngine.localizeString(activity, "between", "between", CAPTION_CONTEXT) + " " + timeFormatter.format(existingStart) + " " + SyncEngine.localizeString(activity, "and", "and", CAPTION_CONTEXT) + " " + timeFormatter.format(existingEnd);
				    	
				    	// A duration of 0 is Toast.LENGTH_SHORT; one toast is shown per
				    	// overlapping item.
				    	Toast.makeText(ctx, eventOverLapMessage, duration).show();
					}
						
					// After checking, move on to next session
					mySchedule.moveToNext();
					}
			}
			newSession.close();
			mySchedule.close();
		}
	}
    
    /**
     * True when the session has at least one handout inside its holdUntil/removeAfter window now;
     * LIMIT 1 stops at the first.
     */
    public static boolean sessionHasHandouts(Context ctx, long sessionRowId) {
    	Cursor eventHandouts = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessionHandouts.rowId FROM sessionHandouts WHERE sessionHandouts.sessionId = ? AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) ORDER BY sessionHandouts.name COLLATE NOCASE LIMIT 1",new String[]{Long.toString(sessionRowId),Long.toString(new Date().getTime()/1000),Long.toString(new Date().getTime()/1000)});
    	boolean hasHandouts = eventHandouts.moveToFirst();
    	eventHandouts.close();
    	
    	return hasHandouts;
    }
    
    /**
     * Checks each child schedule's session in date order and stops at the first that has a visible
     * handout.
     */
    public static boolean subessionsHaveHandouts(Context ctx, String serverId) {
    	boolean hasHandouts = false;
    	Cursor subsessions = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessions.rowId FROM schedules INNER JOIN sessions ON sessionId = sessions.rowid WHERE schedules.parentServerId = ? ORDER BY date, upper(title) ASC", new String[]{serverId});
        while(subsessions.moveToNext()) {
        	hasHandouts = sessionHasHandouts(ctx, subsessions.getLong(0));
	    	if (hasHandouts) break;
        }
        subsessions.close();
    	return hasHandouts;
    }
    
	/**
	 * Schedule serverIds that have linked notes, loaded in doInBackground for use with
	 * subsessionsHaveNotes.
	 */
	ArrayList<String> noteLinkedIds;
	Handler handler = new Handler();
	/**
	 * Rowids of handouts with notes, filled in doInBackground and read when the handouts list is
	 * built.
	 */
	List<Long> handoutsWithNotes;
    /**
     * Posts to the UI thread a pass that sets each visible handout button: completed download
     * (false, true), row not completed (true, false), no row (false, false). Downloads are matched
     * on the static owningId and the handout serverId.
     */
    private void handleHandouts() {
    	final Context ctx = activity;
		handler.post(new Runnable() {
			@Override
			public void run() {
				Cursor eventHandouts = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessionHandouts.permalink as permalink,sessionHandouts.name as name, sessionHandouts.serverId as id FROM sessionHandouts WHERE sessionHandouts.sessionId = ? AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) ORDER BY sessionHandouts.name COLLATE NOCASE",new String[]{Long.toString(sessionId),Long.toString(new Date().getTime()/1000),Long.toString(new Date().getTime()/1000)});
	
				while (eventHandouts.moveToNext()) {

					String id = eventHandouts.getString(2);
					Cursor downloads = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?", new String[]{owningId,id});
					if (downloads.moveToFirst()) {
						if (downloads.getInt(0) == 1) {
							webView.loadUrl("javascript:Template.setButtonLoading("+jsStringLiteral(id)+", false, true)");
						} else {
							webView.loadUrl("javascript:Template.setButtonLoading("+jsStringLiteral(id)+", true, false)");
						}
					} else {
						webView.loadUrl("javascript:Template.setButtonLoading("+jsStringLiteral(id)+", false, false)");
					}
					downloads.close();
		
				}
				eventHandouts.close();
			}
		});
	}
	
	/**
	 * Reset at the start of every overrideUrl call and set when the URL carried the
	 * arbitrary-button suffix.
	 */
	boolean isArbitraryButtonUrl;

	@Override
	public boolean overrideUrl(final WebView view, String url) {
		isArbitraryButtonUrl = false;
		// Example: "<abbreviation>://agenda/arbitrarybutton" becomes "<abbreviation>://agenda" and
		// is marked as a button tap.
		if (url.endsWith(ARBITRARY_BUTTON_APPEND)) {
			url = url.substring(0, url.length() - ARBITRARY_BUTTON_APPEND.length());
			isArbitraryButtonUrl = true;
		}
		
		Uri u = null;
		try {
			u = Uri.parse(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HashMap<String, String> parameters = null;
		parameters = Utils.getUriParameters(activity, u);

		if (isArbitraryButtonUrl && u != null && u.getHost() != null) {
			try {
				// Only the logged copy is decoded; dispatch below still uses the parsed Uri of the
				// undecoded string.
				url = URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			UserDatabase.logAction(activity, "Arbitrary Button Clicked", sessionServerId, url);
		}

		if (u.getHost() == null) {
			return false;
		}
		// Both hosts toggle the bookmark only when allowBookmark holds, but are consumed either
		// way.
		if (u.getHost().equals("toggleBookmark") || u.getHost().equals("addToSchedule")) {
			if (allowBookmark) {
				toggleBookmark();
			}
			return true;
		} else if (u.getHost().equals("handout")) {
			handleHandoutAction(activity, parameters, this);
			return true;
		} else if (u.getHost().equals("rateSession")) {
			Cursor evt = FMDatabase.getDatabase(activity).rawQuery("SELECT schedules.date, schedules.sessionId FROM schedules WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});
			evt.moveToFirst();

			// Rating opens only after the schedule's start time; before that a dialog says rating
			// is not yet possible.
			if (new Date().getTime() > evt.getLong(0) * 1000) {
				final String LIMESURVEY_KEY = "LimeSurvey";
				// If the session has an attribute named by the survey key constant, an external
				// survey URL is built and opened with the session title, the date as yyyy-MM-dd
				// and speaker names.
				Cursor lime = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId FROM sessionAttributes WHERE name = ? AND sessionId = ?", new String[]{LIMESURVEY_KEY, Integer.toString(evt.getInt(1))});
				if (lime.moveToNext()) {
					final String LIMESURVEY_BASEURL = "http://survey.example/index.php?sid=24333&newtest=Y&lang=en";
					final int[] qids = {42,43,44,45,50,51,52};
					
					String limeurl = LIMESURVEY_BASEURL;
					Cursor name = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM sessions WHERE rowid = ?", new String[]{Integer.toString(evt.getInt(1))});
					name.moveToNext();
					limeurl += "&24333X7X28=" + Uri.encode(getTranslation("title", name.getString(0)));
					name.close();
					Date occuringDate = new Date(evt.getLong(0) * 1000);
					SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");
					limeurl += "&24333X7X29=" + dateformatYYYYMMDD.format(occuringDate);
					int i = 0;
					// LIMIT 0,7 caps speakers at seven, the number of entries in qids, so
					// qids[i++] stays in range.
					Cursor speakers = FMDatabase.getDatabase(activity).rawQuery("SELECT speakers.name FROM speakers INNER JOIN scheduleSpeakers ON speakerId = speakers.rowId WHERE scheduleId = ? LIMIT 0,7", new String[]{Long.toString(scheduleId)});
					while (speakers.moveToNext()) {
						limeurl += "&24333X14X" + Integer.toString(qids[i++]) + "=" + Uri.encode(speakers.getString(0));
					}
					speakers.close();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri data = Uri.parse(limeurl);
					intent.setData(data);
	
					startActivity(intent);
				} else {
					Fragment f;
					Bundle fargs = new Bundle();
					// Survey choice: the hidden survey_id found in doInBackground, then the
					// show-wide session_survey_id, and otherwise the built-in rating fragment
					// keyed by the schedule serverId.
					String globalSurveyId = SyncEngine.getShowRecord(activity).optString("session_survey_id", null);

					if (surveyId != null) {
						f = new SurveyFragment();
						ArrayList<String> surveys = new ArrayList<String>();
						surveys.add(surveyId);
						fargs.putSerializable("surveys", surveys);
						fargs.putString("otherId", scheduleServerId);
					} else if (globalSurveyId != null && globalSurveyId.length() > 0) {
						f = new SurveyFragment();
						ArrayList<String> surveys = new ArrayList<String>();
						surveys.add(globalSurveyId);
						fargs.putSerializable("surveys", surveys);
						fargs.putString("otherId", scheduleServerId);
					} else {
						f = new EventRatingFragment();
						fargs.putString("id", scheduleServerId);
						fargs.putBoolean("eventRating", true);
					}
					
					f.setArguments(fargs);

					// The new fragment is shown only when the activity is a FragmentLauncher; it
					// is then cast to PanesActivity to add it.
					if ((activity != null) && (activity instanceof FragmentLauncher)) {
						((PanesActivity)activity).addFragment(getCurrentFragment(), f);
					}
				}
				lime.close();
			} else {
				new AlertDialog.Builder(activity).setMessage(
							SyncEngine.localizeString(activity, "noRateMessage", getString(R.string.rate_session_not_yet), CAPTION_CONTEXT)
						).setNeutralButton(SyncEngine.localizeString(activity
							, getString(android.R.string.cancel)
							, getString(android.R.string.cancel)
							, CAPTION_CONTEXT
						), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}
			evt.close();
			
			return true;
    	} else if (url.startsWith("schedule://")) {
    		String id = url.substring(11);
    		Fragment fragment = new EventDetailFragment();
            Bundle args = new Bundle();
            args.putLong("id", Long.parseLong(id));
            fragment.setArguments(args);		        
	        if ((activity != null) && (activity instanceof FragmentLauncher)) {
	    		((PanesActivity)activity).addFragment(getCurrentFragment(), fragment);
	    	}
	        return true;
    	} else if (u.getHost().equals("notes")) {
    		// The notes fragment gets the session parameter as linked id and the title as linked
    		// name.
    		String id = parameters.get("session");
    		Fragment fragment = new NotesFragment();
            Bundle args = new Bundle();
            args.putString("linkedId", id);
            args.putString("linkedName", eventTitle);
            args.putString("type", "event");
            fragment.setArguments(args);
    		
	        if ((activity != null) && (activity instanceof FragmentLauncher)) {
	    		((PanesActivity)activity).addFragment(getCurrentFragment(), fragment);
	    	}
	        return true;
    	} else if (url.startsWith(SyncEngine.urlscheme(activity)+"://map")) {
            Bundle launchExtras = new Bundle();
            launchExtras.putString("selectedExhibitorId", exhibitorServerId);
            PlacesActivity.handleMapAction((PanesActivity)activity, placeId, boothId, this, launchExtras);
            UserDatabase.logAction(activity, "Locate Event on Map", scheduleServerId);

		    return true;
        } else if (url.startsWith("abstract://")) {
            // Abstract detail opens only once abstracts are unlocked; otherwise the unlock dialog
            // is shown. Both paths consume the URL.
            if (AbstractsList.areAbstractsUnlocked(activity)) {
                String id = url.substring(11);

                Bundle args = new Bundle();
                args.putLong("id", Long.parseLong(id));

                Fragment fragment = new AbstractDetailFragment();
                fragment.setArguments(args);

                if ((activity != null) && (activity instanceof FragmentLauncher)) {
                    ((PanesActivity) activity).addFragment(getCurrentFragment(), fragment);
                }
                return true;
            } else {
                AbstractsListFragment.showUnlockDialog(activity);
                return true;
            }
	    } else if (u.getHost().equals("sessionAddCalendar")) {
	    	copyEventToCalendar();
	    	return true;
        } else if (url.startsWith("exhibitor://")) {
            String id = url.substring("exhibitor://".length());

            Fragment fragment = new ExhibitorDetailFragment();
            Bundle args = new Bundle();
            args.putLong("id", Long.parseLong(id));

            fragment.setArguments(args);

            if ((activity != null) && (activity instanceof FragmentLauncher)) {
                ((PanesActivity) activity).addFragment(getCurrentFragment(), fragment);
            }

            return true;
        } else if (u.getHost().equals("sessionCheckin")) {
	    	
	    	// Check-in, like rating, is refused before the schedule's start time, and the early
	    	// attempt is logged.
	    	Cursor event = FMDatabase.getDatabase(activity).rawQuery("SELECT date FROM schedules WHERE rowid = ?", new String[]{Long.toString(scheduleId)});
	    	event.moveToFirst();
	    	
	    	// Getting the current date and time
	    	Date currentDate = new Date();

	    	// Check-in is only available once the session has started
	    	if (currentDate.getTime() > event.getLong(0) * 1000) {
	    		// The check-in page opens only after connectivity is confirmed; its URL is
	    		// server/abbreviation/attendees/<FMID>/schedules/<schedule serverId>/checkin, and
	    		// FMID falls back to an empty string.
	    		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
                    @Override
                    public void onConnectionEstablished() {
                        HTMLViewFragment f;
                        Bundle fargs;
                        String checkinUrl = SyncEngine.getServerUrl(activity)+"/";
                        checkinUrl += SyncEngine.abbreviation(activity)+"/attendees/";

                        checkinUrl += ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getString("FMID", "");
                        checkinUrl += "/schedules/" + scheduleServerId + "/checkin";

                        f = new HTMLViewFragment();
                        fargs = new Bundle();

                        fargs.putString("url", checkinUrl);
                        fargs.putString("title", SyncEngine.localizeString(activity, "Check in to", "Check in to", CAPTION_CONTEXT)+" '" + eventTitle + "'");
                        fargs.putBoolean("sessionVerification", true);
                        fargs.putString("eventId", owningId);
                        f.setArguments(fargs);
                        addFragment(getCurrentFragment(), f);

                        UserDatabase.logAction(activity, "Session Check-in Web View", owningId);
                    }
                });
	    	} else {
                UserDatabase.logAction(activity, "Early Checking Attempted", owningId);

	    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    		builder.setTitle(SyncEngine.localizeString(activity, "Checkin Unavailable", "Checkin Unavailable", CAPTION_CONTEXT));
	    		builder.setMessage(SyncEngine.localizeString(activity, "session checkin early", "Session verification is available once a session has started. Please try again once the session is underway.", CAPTION_CONTEXT))
	    		.setNeutralButton(SyncEngine.localizeString(activity, "OK", "OK", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				dialog.dismiss();
	    			}
	    		});
	    		AlertDialog alert = builder.create();
	    		alert.show();
	    	}
	    	event.close();
	    	return true;
        } else if (url.startsWith(SyncEngine.urlscheme(activity)+"://events?track") ||
            url.startsWith("speaker") || url.startsWith("event") || url.startsWith("attendee") ||
            url.startsWith("exhibitor") || url.startsWith("exhibitor")) {
            return false;
        } else if (u != null && u.getScheme().equals(BOOKMARK_ABSTRACT)) {
            UserDatabase.toggleAbstractBookmark(activity, u.getHost());
            if (UserDatabase.isAbstractBookmarked(activity, u.getHost())) {
                templateForm.executeJavascript("Template.setButtonStarred("+JSONObject.quote(u.getHost())+", true)");
            } else {
                templateForm.executeJavascript("Template.setButtonStarred("+JSONObject.quote(u.getHost())+", false)");
            }
            return true;
        } else {
	        return false;
		}
	}

    /**
     * True when any child schedule's serverId appears in noteLinkedIds; the scan stops at the
     * first match.
     */
    public static boolean subsessionsHaveNotes(Context ctx, ArrayList<String> noteLinkedIds, String serverId) {
    	boolean hasNotes = false;
    	Cursor subsessions = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.serverId FROM schedules INNER JOIN sessions ON sessionId = sessions.rowid WHERE schedules.parentServerId = ? ORDER BY date, upper(title) ASC", new String[]{serverId});
        while(subsessions.moveToNext()) {
        	hasNotes = noteLinkedIds.contains(subsessions.getString(0));
	    	if (hasNotes) break;
        }
        subsessions.close();
    	return hasNotes;
    }

    /**
     * Adds the show-wide theme block when the show record's features contain non-empty
     * themeSettings and a themeBlock with content; a JSON error is printed and the template
     * returned unchanged.
     */
    private Template parseTheme(Template tpl) {
    	FMDatabase.getDatabase(activity);
    	JSONObject showThemeSettings = null;
    	try {
    		JSONObject showFeatures = SyncEngine.getShowRecord(activity).getJSONObject("features");
    		if (showFeatures.has("themeSettings")) {
    			showThemeSettings = showFeatures.getJSONObject("themeSettings");
    		}
    		// The show-wide theme block is only used when theme settings are present
    		if (showFeatures.has("themeBlock") && showThemeSettings != null && showThemeSettings.length() > 0) {
    			JSONObject showThemeData = showFeatures.getJSONObject("themeBlock");
    			if (showThemeData.has("content")) {
    				tpl.assign("SHOWTHEMEBLOCK", showThemeData.getString("content"));
    				tpl.parse("main.showthemeblock");
    			}
    		}
    	} catch (JSONException ex) {
    		ex.printStackTrace();
    	}
    	return tpl;
    }

	/**
	 * Shows the action menu for the handout in parameters "rowId", or first asks to unlock it.
	 * Lock checks run in order: all handouts, this session (static owningId), then the first
	 * locked track of the static sessionId. Each unlock callback re-enters this method, which
	 * rechecks the locks.
	 */
	public static void handleHandoutAction(final Activity activity, final HashMap<String, String> parameters, final Fragment currentFragment) {
		final Context ctx = activity;
		
		String trackServerId = "";
		boolean isTrackLocked = false;
		boolean isSessionLocked = SyncEngine.isFeatureLocked(ctx, "session::"+owningId+"::eventHandouts", false);
		boolean areAllHandoutsLocked = SyncEngine.isFeatureLocked(ctx, "eventHandouts", false);
		Cursor handout = FMDatabase.getDatabase(ctx).rawQuery(
			"SELECT sessionHandouts.serverId, sessions.serverId, sessionHandouts.name, sessions.title, sessionHandouts.permalink, sessionHandouts.type, sessionHandouts.removeAfter FROM sessionHandouts INNER JOIN sessions ON sessions.rowid = sessionHandouts.sessionId WHERE sessionHandouts.rowId = ? "
			, new String[]{parameters.get("rowId")});
		if (handout.moveToFirst()) {
			final String permalink = handout.getString(4);
			String url = permalink;
			
			// retrieve track info for this handout's session
			Cursor track = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT tracks.serverId FROM tracks INNER JOIN trackSessions ON tracks.rowid = trackSessions.trackId WHERE trackSessions.sessionId = ?"
				, new String[]{Long.toString(sessionId)});
			// Stops at the first locked track, so trackServerId names that track; with no locked
			// track it keeps the last track's id.
			while(track.moveToNext()) {
				// check for if the track is locked. if so, break out of the cursor
				trackServerId = track.getString(0);
				isTrackLocked = SyncEngine.isFeatureLocked(ctx, "track::"+trackServerId+"::eventHandouts", false);
				if (isTrackLocked) {
					break;
				}
			}
			track.close();

			if (areAllHandoutsLocked) {
				SyncEngine.handleUnlock(ctx, "eventHandouts", new SyncEngine.UnlockDelegate() {
                    @Override
                    public void unlockFinished(Context ctx, Boolean unlocked, String[] features) {
                        // For the global lock, re-entry depends only on "eventHandouts" being in
                        // the returned features, not on the unlocked flag.
                        if (features != null) {
                            for (String feature : features) {
                                if ("eventHandouts".equals(feature)) {
                                    handleHandoutAction(activity, parameters, currentFragment);
                                }
                            }
                        }
                    }
                });
			} else if (isSessionLocked) {
				final String feature = "session::"+owningId+"::eventHandouts";
				SyncEngine.handleUnlock(ctx, feature, new SyncEngine.UnlockDelegate() {
                    @Override
                    public void unlockFinished(Context ctx, Boolean unlocked, String[] features) {
                        // Session and track unlocks re-enter only when unlocked is true and the
                        // returned features include this exact feature name.
                        if (!unlocked || features == null) {
                            return;
                        }

                        boolean isLocked = false;
                        for (String item : features) {
                            if (feature.equals(item)) {
                                isLocked = true;
                                break;
                            }
                        }

                        if (isLocked) {
                            handleHandoutAction(activity, parameters, currentFragment);
                        }
                    }
                });
			} else if (isTrackLocked) {
				final String feature = "track::" + trackServerId + "::eventHandouts";
				SyncEngine.handleUnlock(ctx, feature, new SyncEngine.UnlockDelegate() {
                    @Override
                    public void unlockFinished(Context ctx, Boolean unlocked, String[] features) {
                        if (!unlocked || features == null) {
                            return;
                        }
                        boolean isLocked = false;
                        for (String item : features) {
                            if (feature.equals(item)) {
                                isLocked = true;
                                break;
                            }
                        }
                        if (isLocked) {
                            handleHandoutAction(activity, parameters, currentFragment);
                        }
                    }
                });
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with this handout?", "What would you like to do with this handout?", CAPTION_CONTEXT));
				ArrayList<String> menuItems = new ArrayList<String>();
				ArrayList<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();
				final String handoutId = handout.getString(0);
				final String sessionServerId = handout.getString(1);
				final String handoutName = handout.getString(2);
				// Column 3 is sessions.title, so this variable holds the session title, used as
				// the download owner name and in the email subject.
				final String exhibitorName = handout.getString(3);
				final String handoutType = handout.getString(5);
				// True when the handout's removeAfter column is null; it is one condition for
				// offering the notes item below.
				final boolean removeAfter = handout.isNull(6);
				// The last path segment of the permalink, e.g. one ending in /slides.pdf gives
				// slides.pdf, lets a download match by name as well as by url.
				String cachedFilename = url.substring(url.lastIndexOf("/") + 1);
				Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?"
						, new String[]{url, cachedFilename});
				// A download row with non-null completed offers Open; a row whose completed is
				// null offers neither Open nor Download.
				if (dl.moveToFirst()) {
					if (!dl.isNull(0)) {
						dl.getString(1);
						final String path = dl.getString(2);
						menuItems.add(SyncEngine.localizeString(ctx, "Open", "Open", CAPTION_CONTEXT));
						listeners.add(new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								UserDatabase.logAction(ctx, "Opening Session Handout", sessionServerId, handoutId);
								ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();

								// A null type is treated as PDF and opened through a chooser; when
								// that fails an alert asks the user to install a viewer.
								if (handoutType == null || handoutType.equalsIgnoreCase("pdf")) {

									try {

										Intent i = new Intent(Intent.ACTION_VIEW);

										File file = new File(path);

										i.setDataAndType(Uri.fromFile(file), "application/pdf");

										ctx.startActivity(Intent.createChooser(i, "Open PDF:"));

									} catch (Exception e) {

										new AlertDialog.Builder(ctx).setTitle(
												SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found", CAPTION_CONTEXT)
										).setMessage(
												SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type.", CAPTION_CONTEXT)
										).setNegativeButton(SyncEngine.localizeString(ctx, "OK", "OK", CAPTION_CONTEXT), null).create().show();

									}
								} else if (handoutType.equalsIgnoreCase("mp3")) {
									Intent i = new Intent(Intent.ACTION_VIEW);
									File file = new File(path);
									i.setDataAndType(Uri.fromFile(file), "audio/mp3");
									ctx.startActivity(i);
								}
							}
						});
					}
				} else {
					menuItems.add(SyncEngine.localizeString(ctx, "Download", "Download", CAPTION_CONTEXT));
					// The download starts only after connectivity is confirmed; the click listener
					// checks it too before running this.
					final Runnable downloader = new Runnable() {
						@Override
						public void run() {
							ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                @Override
                                public void onConnectionEstablished() {
                                    UserDatabase.logAction(ctx, "Downloading Session Handout", sessionServerId, handoutId);
                                    DownloadsManager.addDownload(ctx, "sessionHandout", sessionServerId, exhibitorName, handoutId, handoutName, url);
                                }
                            });
						}
					};
					listeners.add(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                @Override
                                public void onConnectionEstablished() {
                                    downloader.run();
                                }
                            });
						}
					});

					if (handoutType != null && handoutType.equalsIgnoreCase("mp3")) {
						menuItems.add(SyncEngine.localizeString(ctx, "Stream", "Stream", CAPTION_CONTEXT));
						listeners.add(new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                    @Override
                                    public void onConnectionEstablished() {
                                        try {
                                            ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
                                            UserDatabase.logAction(ctx, "Opening Session Handout", sessionServerId, handoutId);

                                            Intent i = new Intent();
                                            i.setAction(Intent.ACTION_VIEW);
                                            i.setDataAndType(Uri.parse(permalink), "audio/*");

                                            ctx.startActivity(i);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
							}
						});
					}
				}
				dl.close();

				// The email item opens a mailto with subject "<handout name> from <session title>"
				// and the permalink as body.
				if (SyncEngine.isFeatureEnabled(ctx, "emailEventHandouts", true)) {
					menuItems.add(SyncEngine.localizeString(ctx, "Email", "Email", CAPTION_CONTEXT));
					listeners.add(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							UserDatabase.logAction(ctx, "Emailing Session Handout", sessionServerId, handoutId);
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse("mailto:?subject=" + Uri.encode(handoutName) + "%20from%20" + Uri.encode(exhibitorName) + "&body=" + Uri.encode(permalink)));
							ctx.startActivity(i);
						}
					});
				}

				// The notes item appears for a null type, or for a PDF when handoutsTakeNotes is
				// on and removeAfter is null.
				if (handoutType == null || (handoutType.equalsIgnoreCase("pdf") && SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true) && removeAfter)) {
					menuItems.add(PDFViewer.getHandoutButtonText(ctx, handoutId, "session", CAPTION_CONTEXT));
					listeners.add(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								((ScreenRendererActivity)ctx).disableSplashScreen();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							PDFViewer.handlePDFAction(ctx, handoutId, "session");
						}
					});
				}
				// menuItems and listeners are passed together, so every item added above is paired
				// with a listener added in the same step.
				Utils.showHandoutMenu(ctx, menuItems, listeners);
			}
		}
        handout.close();
	}
	
	@Override
	public void onStart() {
		// Registers for download changes while started; onStop removes the listener.
		DownloadsManager.addListener(this);
		super.onStart();
	}

    /**
     * Collects handout rowids with non-null notes into a comma list, e.g. "3,7", then returns the
     * serverIds of those sessionHandouts rows; an empty list skips the second query.
     */
    public static List<String> getHandoutIdsWithNotes(Context ctx, String type) {
        String linkedIds = "";
        Cursor notes = null;
        try{
            notes = UserDatabase.getDatabase(ctx).rawQuery("SELECT handoutId FROM userHandoutNotes WHERE notes IS NOT NULL",null);
            while(notes.moveToNext()) {
                if(linkedIds.length() > 0) {
                    linkedIds += ","; 
                }
                linkedIds += Long.toString(notes.getLong(0));
            }
        } catch (Exception ex){
            ex.printStackTrace();
        } finally {
            if(notes != null) {
                notes.close();
            }
        }
        List<String> handoutIds = new ArrayList<String>();
        if(linkedIds.length() > 0) {
            Cursor handouts = null;
            try {
                // The IN list is built only from numbers read with getLong, so it holds digits and
                // commas alone.
                handouts = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM sessionHandouts WHERE rowid IN ("+linkedIds+")",null);
                while(handouts.moveToNext()){
                    handoutIds.add(handouts.getString(0));
                }

            } catch (Exception ex){
                ex.printStackTrace();
            } finally{
                if(handouts != null){
                    handouts.close();
                }
            }
        }
        return handoutIds;

    }

}
