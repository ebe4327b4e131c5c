/*
 * Shows the scheduled events of one selected day as a list grouped into hour sections, with a day
 * picker, a bookmark star on each row and a search box. handleEventsAction counts tracks in the
 * database to decide whether an events action opens this list, a track list or a track filter.
 * onCreateView reads table metrics and wires the search box; onActivityCreated then calls init,
 * which sets the title, fills calendars, captions and selectionIndex through getDates, picks the
 * arrow or day-button picker and builds the hour-sectioned adapter in setupAdapter. Day changes
 * move selectionIndex and rebuild that adapter, while search text runs SearchEventsTask, which
 * either swaps in one flat result list or falls back to the day view. An "invalidateList" local
 * broadcast marks the list so that the next onResume runs init again.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Shared state lives in fields. calendars, captions and selectionIndex describe the picker, and
 * adapter is the last day adapter built; setupAdapter, updateScrollPosition, the button setup
 * methods and the search task all read or replace these fields.
 */
public class EventsListFragment extends TimedFragment implements OnClickListener, OnItemClickListener {
  
  public static final String TAG = "EventsListFragment";
  
  /**
   * Assigned in onAttach only when the host activity implements the interface; while it is null,
   * bookmark toggles update the database and the star but notify no one.
   */
  OnEventBookmarkToggledListener mCallback;
  
  /**
   * Notifies the host activity when the bookmark of an event has been toggled in this list.
   */
  public interface OnEventBookmarkToggledListener {
    /**
     * scheduleId is the schedules rowid of the row whose star was tapped, read from that row's
     * "rowid" entry.
     */
    public void onEventBookmarkToggled(Fragment fragment, long scheduleId);
  }
  
  /**
   * Filled in init from the "type", "boothId" or "title" argument, in that order of precedence,
   * with "title" overriding the others; it also becomes the search box hint.
   */
  public String actionBarTitle;
  String bookmarkIconPath;
  String bookmarkIconActivePath;
  String disclosureIconPath;
  /**
   * Row image sizes in pixels, set in init: 30dp for the star, 16dp for the adornment icons and
   * the table metric "disclosure-icon-size" (default 16dp) for the arrow, all used when getView
   * first builds a row.
   */
  int buttonSize;
  int adornmentSize;
  int disclosureSize;
  public static final String CAPTION_CONTEXT = "Events"; 
  String language;
  EditText etSearchText;
  View dateLayout;
  LinearLayout dayButtonContainer;

  /**
   * Widest measured day-label width in pixels. getDates only ever raises it, so it keeps the
   * largest value it has seen.
   */
  int dateButtonTextWidth = 0;

  public static String defaultProfilePhoto = "drawable://2130837698";
  /**
   * Theme colours looked up by name, such as "daypicker-normal-bg" or "event-current-hour-fg";
   * each lookup in this class has a hard-coded fallback for when the key is absent.
   */
  Map<String, ThemeVariable> themeVariables;
    
  /**
   * Retrieve the metric values for theming the list, table and rows
   */
  JSONObject listMetrics;
  /**
   * Read only on the first view creation and kept across view recreations; initSearch needs
   * tableMetrics for its padding, so onCreateView reads the metrics before calling it.
   */
  JSONObject tableMetrics;
  JSONObject rowMetrics;

  private DisplayImageOptions imageDisplayOptions; 
  private ImageLoader imageLoader;
  
  private ListAdapter listAdapter;
  
  /**
   * The ID of the booth passed in the arguments
   */
  public String boothId;
  
  /**
   * Additional variables for the session date picker
   */
  SimpleDateFormat dateFormatter;
  /**
   * hourFormatter labels the section headers and timeFormatter the start–end caption of each row;
   * getDates creates both and sets the event time zone on each.
   */
  SimpleDateFormat hourFormatter;
  SimpleDateFormat timeFormatter;
  SimpleDateFormat dayButtonFormatter;
  
  /**
   * One Calendar per distinct event day, set to midnight plus one millisecond in the event time
   * zone and kept in ascending date order. captions holds the formatted date at the same index,
   * and selectionIndex points into both lists.
   */
  ArrayList<Calendar> calendars;
  ArrayList<String> captions;
  
  /**
   * useScrollSelect switches to the arrow picker when there are more than six days or when the
   * days would not fit at the minimum button width plus the spacing on both sides.
   */
  private static final int MAX_DAY_BUTTON_COUNT = 6;
  private static final int DAY_BUTTON_SPACE = 5; // in dp
  private static final int DAY_BUTTON_MIN_WIDTH = 50; // in dp
  private static final int DAY_BUTTON_FONT_SIZE = 12;

  /**
   * While the list is being built, previousSection is used to remember the last hour section that new events get added to.
   * 
   * currentSection is used to remember the hour section of the current record
   */
  Calendar previousSection;
  Calendar currentSection;
  /**
   * The day adapter built last by setupAdapter; updateScrollPosition scans its items to find the
   * current hour.
   */
  SeparatedListAdapter adapter;
  
  private ImageButton leftButton;
  private ImageButton rightButton;
  private RelativeLayout searchLayout;

  /**
   * -1 means no day has been chosen yet, so getDates picks one. Once set, the value survives later
   * init calls, which is why a re-init from onResume stays on the same day.
   */
  int selectionIndex = -1;
  /**
   * False when the selected day has no events or a search found nothing; toggleListDisplay then
   * hides the list.
   */
  boolean displayList = true;
  /**
   * First visible row to restore after the adapter is rebuilt. Zero means "no saved position",
   * which makes updateScrollPosition jump to the current hour instead; day changes and searches
   * reset it.
   */
  int scrollPosition = 0;
  /**
   * Set at the end of the first init so that later view creations skip reading the metrics again.
   */
  boolean initialized = false;
  Bundle extras;
  
  /**
   * Search variables and constants:
   * filterText - the current search text
   * globalSearchEnabled - to display the global search or not.
   * universalSearchListener - launches the global search for the current filter text as soon as it is clicked.
   * searchBoxHint - the text for the search box hint and also the title.
   * */
    
  private String filterText = null;
  /**
   * Read once per view creation in initSearch; when it is false the global-search prompt stays
   * hidden and handleSearch never shows it again.
   */
  private boolean globalSearchEnabled = false;
  private String searchBoxHint;
  /**
   * Builds "<scheme>://search?query=<encoded text>" from the app's URL scheme and hands it to the
   * URI launcher; a null or empty filterText makes the tap do nothing.
   */
  private View.OnClickListener universalSearchListener = new View.OnClickListener() {
    public void onClick(View v) {
      if (filterText != null && filterText.length() > 0) {
        PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity)+"://search?query="+Uri.encode(filterText)), EventsListFragment.this);
      }
    }    
  };
  /**
   * The line below the results; it is shown and hidden together with the global-search layout.
   */
  View separator = null;
  
  /**
   * Set by mMessageReceiver and cleared in onResume after init has rebuilt the list.
   */
  boolean listInvalidated = false;
  
  /**
   * Chooses the first screen for an events action. The "type" parameter is mapped through the show
   * record's session_types, and the method counts distinct tracks and distinct track types among
   * sessions of that type. With no track given, one track type and at least one track, it shows a
   * TracksListFragment, unless the single track covers every schedule of the type, in which case
   * it shows the list already filtered. An explicit track, or no tracks at all, opens this list
   * directly. Anything else opens a TracksFilterFragment.
   */
  public static TimedFragment handleEventsAction(Context ctx, HashMap<String, String> parameters) {
    Bundle args = new Bundle();
    
    // For "0" the queries below also include sessions with a negative typeId; any other value
    // matches typeId exactly.
    String type = "0";
    if (parameters.containsKey("type")) {
      // org.json's optString returns an empty string for a missing key, so an unknown type name
      // becomes "" and goes through the exact-match queries.
      type = SyncEngine.getShowRecord(ctx).optJSONObject("session_types").optString(parameters.get("type"));
    }
        
    HashMap<String, String> tracks = new HashMap<String, String>();
    
    if (parameters.containsKey("track")) {
      // The track is stored as both key and value because consumers of "selectedTracks" read only
      // the map's values.
      tracks.put(parameters.get("track"), parameters.get("track"));
    }
    
    TimedFragment fragment = null;

    int trackCount;
    int trackTypeCount;
    Cursor c;

    if (type.equals("0")) {
      c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.typeId < 0 OR sessions.typeId = ?", new String[]{type});
      
      // Only the row count is needed: the number of distinct tracks used by sessions of this type.
      trackCount = c.getCount();
      c.close();
      
      c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.typeId < 0 OR sessions.typeId = ? GROUP BY trackType", new String[]{type});
      
      // GROUP BY trackType yields one row per track type, so the row count is the number of
      // distinct track types; for example, tracks of types "track" and "room" give 2.
      trackTypeCount = c.getCount();  
      c.close();
    }
    else {
      c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.typeId = ?", new String[]{type});
      
      trackCount = c.getCount();
      c.close();
      
      c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.typeId = ? GROUP BY trackType", new String[]{type});
      
      trackTypeCount = c.getCount();  
      c.close();
    }
    
    if (tracks.size() == 0 && trackTypeCount == 1 && trackCount > 0) {
      // there's only one track type, but not manditory tracks, so...
      if (trackCount == 1) {
        // there's only one track, so let's see if that track applies to all schedules
        Set<String> scheduleIds = new HashSet<String>();
        // Collects every schedule of exactly this type so they can be compared against the
        // schedules that the single track covers.
        c = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.rowid FROM schedules INNER JOIN sessions on sessions.rowid = schedules.sessionId WHERE sessions.typeId = ?", new String[]{type});
        while (c.moveToNext()) {
          scheduleIds.add(c.getString(0));
        }
        c.close();
        
        // The same filter as the counting query, so for type "0" the negative typeIds are included
        // here too; it fetches the single track's serverId.
        c = FMDatabase.getDatabase(ctx).rawQuery("SELECT tracks.serverId FROM tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE " + (type.equals("0") ? "sessions.typeId < 0 OR " : "") + "sessions.typeId = ?", new String[]{type});

        // trackCount is 1 at this point, so the cursor is expected to hold that one row.
        c.moveToFirst();
        
        ArrayList<String> tracksTemp = new ArrayList<String>();
        tracksTemp.add(c.getString(0));
        Set<String> sessionList = FMDatabaseConveniences.schedulesMatchingTracks(ctx, tracksTemp, type);
        
        // If the one track reaches every schedule of the type, a track picker would offer only one
        // choice, so the list opens already filtered by that track.
        if (sessionList.containsAll(scheduleIds)) {
          tracks.put(c.getString(0), c.getString(0));
          c.close();
          
          fragment = new EventsListFragment();
          args.putString("type", type);
          args.putSerializable("selectedTracks", tracks);
          fragment.setArguments(args);
          return fragment;
        }
        else {
          c.close();
        }
      }
        
      // Reached when there are several tracks of the one type, or when the single track does not
      // cover every schedule of the type.
      fragment = new TracksListFragment();
      args.putString("type", type);
      // The first row's trackType is used; a null column falls back to "track". Both trackType and
      // the singleTrack flag are put only when a row exists.
      c = FMDatabase.getDatabase(ctx).rawQuery("SELECT trackType FROM tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.typeId = ?", new String[]{type});
      if (c.moveToFirst()) {
        if (!c.isNull(0)) {
          args.putString("trackType", c.getString(0));
        }
        else {
          args.putString("trackType", "track");
        }
        args.putBoolean("singleTrack", true);
      }
      c.close();
      fragment.setArguments(args);
    }
    else if (tracks.size() > 0 || trackCount == 0) {
      fragment = new EventsListFragment();
      args.putSerializable("selectedTracks", tracks);
      args.putString("type", type);
      fragment.setArguments(args);
    }
    else {      
      // Several track types with no track chosen: the user filters tracks first.
      fragment = new TracksFilterFragment();
      args.putString("type", type);
      fragment.setArguments(args);
    }

    return fragment;
  }
  
  public EventsListFragment() {
    // fragmentTag identifies this fragment to the TimedFragment base class.
    fragmentTag = TAG;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The base-class overload inflates the given layout; initSearch below looks up views through
    // parentView.
    View v = onCreateView(inflater, container, savedInstanceState, R.layout.events_list_new);
      
    // Metrics are read only on the first view creation, while the search layout is set up for
    // every new view. initSearch must run before init(), which reads searchLayout and tableMetrics.
    if (!initialized) {
      listMetrics = SyncEngine.getListMetrics(activity, "default");
      tableMetrics = listMetrics.optJSONObject("table");
      rowMetrics = listMetrics.optJSONObject("row");
    }
    initSearch();
    return v;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // init needs both the created view and the attached activity, so it runs here rather than in
    // onCreateView.
    init();
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // A rotation changes the screen width and so can change useScrollSelect's answer; the picker
    // is rebuilt here except on pane tablets.
    if (!isPanesTablet()) {
      RelativeLayout rl = (RelativeLayout)findViewById(R.id.dateLayout);
      LinearLayout dayButtonContainer = (LinearLayout)findViewById(R.id.day_button_container);
      if (useScrollSelect()) {
        rl.setVisibility(View.VISIBLE);
        dayButtonContainer.setVisibility(View.GONE);
        // The background colour comes fresh from the default list metrics, the same source that
        // onCreateView reads.
        rl.setBackgroundColor(Color.parseColor(SyncEngine.getListMetrics(activity, "default").optJSONObject("table").optString("background-color")));
        leftButton = (ImageButton)findViewById(R.id.leftButton);
        leftButton.setOnClickListener(this);
        rightButton = (ImageButton)findViewById(R.id.rightButton);
        rightButton.setOnClickListener(this);
      }
      else {
        rl.setVisibility(View.GONE);
        dayButtonContainer.setVisibility(View.VISIBLE);
        addDateButtons();     
      }
      setupButtons();
    }
  }
  
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    // Rows from both the day adapter and the search adapter are the maps built by createItem, so
    // "rowid" always holds the schedules rowid.
    HashMap<String, String> event = (HashMap<String, String>)adapterView.getItemAtPosition(position);
    
    Fragment fragment = new EventDetailFragment();
    Bundle args = new Bundle();
    args.putLong("id", Long.parseLong(event.get("rowid")));
    fragment.setArguments(args);
    
    // The detail fragment is pushed only while an activity is attached and implements
    // FragmentLauncher; otherwise the tap does nothing.
    if (activity != null && activity instanceof FragmentLauncher) {
      ((PanesActivity)activity).addFragment(this, fragment);
    }
  }
  
    @Override
    public void onAttach(Activity activity) {
      super.onAttach(activity);
      // A host that does not implement the listener only logs this; mCallback is left unassigned
      // and bookmark toggles skip the notification.
      try {
        mCallback = (OnEventBookmarkToggledListener) activity;
      } catch (ClassCastException e) {
        Log.d("debug", "Exception: " +activity.toString() + " does not implement OnEventBookmarkToggledListener");
      }
    }
  
  /**
   * Builds the whole screen and runs again from onResume after an invalidation. getDates has to
   * run before useScrollSelect, addDateButtons and setupAdapter, because all of them read
   * calendars and selectionIndex, and setSearchBoxHint has to run before initSearchUI reads the
   * hint.
   */
  private void init() {
    
    setTimedAction(CAPTION_CONTEXT);
    
    dateLayout = parentView.findViewById(R.id.dateLayout);
    dayButtonContainer = (LinearLayout)parentView.findViewById(R.id.day_button_container);
    themeVariables = SyncEngine.getThemeVariables(activity);
    
    etSearchText = (EditText) findViewById(R.id.searchText);
    
    LinearLayout searchBar = (LinearLayout) parentView.findViewById(android.support.v7.appcompat.R.id.search_bar);
    ListUtils.applySearchBarMetrics(activity, searchBar);
    
    imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
    imageDisplayOptions = ListUtils.getListDisplayImageOptions();
    
    bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
    bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
    disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
    
    buttonSize = Utils.dpToPx(activity, 30);
    adornmentSize = Utils.dpToPx(activity, 16);
    // Falls back to 16dp when the table metrics have no "disclosure-icon-size".
    disclosureSize = Utils.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16));

    extras = getArguments();
    
    language = SyncEngine.getLanguage(activity);
    // Reverse lookup: finds the session_types key whose value equals the type id and uses that key
    // as the localization key and default title. When no key matches, typeName stays null; type
    // "0" always uses CAPTION_CONTEXT.
    if (extras != null && extras.containsKey("type") && extras.getString("type") != null) {
      
      String type = extras.getString("type");
      
      JSONObject sessionTypes = SyncEngine.getShowRecord(activity).optJSONObject("session_types");
      Iterator<String> types = sessionTypes.keys();
      String typeName = null;
      
      String currentType;
      while (types.hasNext()) {
        currentType = types.next();
        
        if (sessionTypes.optString(currentType).equals(type)) {
          typeName = currentType;
          break;
        }
      }
      
      if (type.equals("0")) {
        typeName = CAPTION_CONTEXT;
      }
      
      actionBarTitle = SyncEngine.localizeString(activity, typeName, typeName, CAPTION_CONTEXT);
    }
    else if (extras.containsKey("boothId")) {
      // The booth id arrives as a long and is kept as a string, because getDates and the booth
      // lookup pass it as a query argument.
      boothId = Long.toString(extras.getLong("boothId"));
      Booth booth = Booth.getBoothMatching(activity, "WHERE rowid = ?", new String[]{boothId});
      
      if (booth != null && booth.fullCaption != null) {
        actionBarTitle = booth.fullCaption;
      }
    }
    
    // an explicit title in the extras overrides the one derived above
    
    if (extras != null
        && extras.containsKey("title")) {
      actionBarTitle = extras.getString("title");
    }
    
    // Without a title, searchBoxHint stays unset, and initSearchUI then falls back to the
    // localized timed action.
    if (actionBarTitle != null) {
      setActionBarTitle(actionBarTitle);
      
      setSearchBoxHint(actionBarTitle);
    }
    
    // These lookups must come before getDates, whose final setupButtons call may change the
    // arrows' visibility.
    leftButton = (ImageButton)parentView.findViewById(R.id.leftButton);
    rightButton = (ImageButton)parentView.findViewById(R.id.rightButton);
    
    getDates();
    
    if (useScrollSelect()) {
      dateLayout.setVisibility(View.VISIBLE);
      dayButtonContainer.setVisibility(View.GONE);
      LayoutParams params;
      // Existing layout params are reused so that attributes from the layout file are kept; the
      // metrics helper then adjusts them.
      if (dateLayout.getLayoutParams() != null) {
        params = (LayoutParams)dateLayout.getLayoutParams();
      }
      else {
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      }
      ListUtils.applyDatePickerMetrics(activity, (RelativeLayout)dateLayout, params);
      
      leftButton.setOnClickListener(this);
      rightButton.setOnClickListener(this);
    } else {
      dateLayout.setVisibility(View.GONE);
      dayButtonContainer.setVisibility(View.VISIBLE);
      addDateButtons();
      setupButtons();
    }
    
    ListView lv = (ListView)parentView.findViewById(android.R.id.list);
    lv.setOnItemClickListener(this);
    
    // The table padding becomes the list's top and bottom margins, and the table background colour
    // fills the list.
    if (tableMetrics != null) {
      JSONObject padding = tableMetrics.optJSONObject("padding");
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
      lv.setLayoutParams(layoutParams);
      lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
    }

    //listview has a line above and a line below
    if (rowMetrics.has("separator")) {
      // One separator spec supplies the colour and thickness for the list divider and for the
      // three separator lines below; a thickness in dp is converted to pixels, so 1dp becomes 2px
      // at density 2.
      JSONObject separator = rowMetrics.optJSONObject("separator");
      ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
      lv.setDivider(color);
      lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));

      //grey line under date picker
      View datepickerSeparator = parentView.findViewById(R.id.datepicker_separator);
      JSONObject separatorMetrics = rowMetrics.optJSONObject("separator");
      // A separator without layout params gets fresh params whose height of 1 is overwritten on
      // the next line anyway.
      LinearLayout.LayoutParams params = datepickerSeparator.getLayoutParams() != null
          ? (LinearLayout.LayoutParams)datepickerSeparator.getLayoutParams() : new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
      params.height = Utils.dpToPx(activity, separatorMetrics.optInt("thickness"));
      datepickerSeparator.setLayoutParams(params);
      datepickerSeparator.setBackgroundColor(Color.parseColor(separatorMetrics.optString("color")));
      
      //line under the search bar
      View searchBarSeparator = parentView.findViewById(R.id.searchbar_separator);
      params = searchBarSeparator.getLayoutParams() != null
          ? (LinearLayout.LayoutParams)searchBarSeparator.getLayoutParams() : new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
      params.height = Utils.dpToPx(activity, separatorMetrics.optInt("thickness"));
      searchBarSeparator.setLayoutParams(params);
      searchBarSeparator.setBackgroundColor(Color.parseColor(separatorMetrics.optString("color")));
      
      //results layout has a line under it
      View resultsSeparator = parentView.findViewById(R.id.results_separator);
      params = resultsSeparator.getLayoutParams() != null
          ? (LinearLayout.LayoutParams)resultsSeparator.getLayoutParams() : new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
      params.height = Utils.dpToPx(activity, separatorMetrics.optInt("thickness"));
      resultsSeparator.setLayoutParams(params);
      resultsSeparator.setBackgroundColor(Color.parseColor(separatorMetrics.optString("color")));
    }
    
    ImageView disclosure = (ImageView)searchLayout.findViewById(R.id.arrow);
    // The search layout's arrow uses the same disclosure icon as the list rows.
    imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);      
    
    // The adapter is built for the day that getDates selected; setupAdapter also sets displayList,
    // which toggleListDisplay reads below.
    listAdapter = setupAdapter();
    
    initSearchUI();

    lv.setAdapter(listAdapter);
    
    // On first show scrollPosition is 0, so when today is selected this scrolls to the current
    // hour.
    updateScrollPosition();
    toggleListDisplay();

    initialized = true;
    
    helpManager.trigger("ch_tmpl_sessions_list");
  }
  
  /**
   * Handles the two arrows of the scroll picker. scrollPosition is cleared first so that the new
   * day opens at its top, or at the current hour if it is today.
   */
  @Override
  public void onClick(View v) {
    scrollPosition = 0;
    ListView lv = (ListView)parentView.findViewById(android.R.id.list);
    switch (v.getId()) {
      case R.id.leftButton:
        // The left arrow stops at the first day.
        if (selectionIndex > 0) {
          selectionIndex--;
          lv.setAdapter(setupAdapter());
          updateScrollPosition();
          setupButtons();
        }
        break;
        
      case R.id.rightButton:
        // The right arrow is not bounds-checked here; setupScollSelectButtons hides it on the last
        // day.
        selectionIndex++;
        lv.setAdapter(setupAdapter());
        updateScrollPosition();
        setupButtons();
        break;
    }
  }
  
  /**
   * Only stores the text; initSearchUI and updateSearchBoxHint apply it to the search box.
   */
  public void setSearchBoxHint(String searchName) {
    searchBoxHint = searchName;
  }
  
  public void updateSearchBoxHint() {
    etSearchText.setHint(searchBoxHint);
  }
  
  /**
   * Restores a saved position when there is one. Otherwise, if the selected day is today, it
   * selects the row just before the first event whose hour is at or after the current hour. For
   * example, with the time 14:30 and items [header, 13:00 event, header, 14:00 event], the 14:00
   * event at index 3 matches and index 2 is selected; with no match, the list goes to the top.
   */
  private void updateScrollPosition() {
    ListView lv = (ListView)parentView.findViewById(android.R.id.list);
    if (scrollPosition > 0) {
      lv.setSelectionFromTop(scrollPosition, 0);
    }
    else {
      if (calendars.size() > 0) {
        Calendar selected = calendars.get(selectionIndex);
        Calendar now = new GregorianCalendar(FMDatabase.getTimeZone(activity));
        if (selected.get(Calendar.YEAR) == now.get(Calendar.YEAR) && selected.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
          int position = 0;
          for (int i=0; i < adapter.getCount(); i++) {
            // Only items that are maps are event rows; the other items of the sectioned adapter
            // are skipped.
            if (adapter.getItem(i) instanceof Map) {
              HashMap<String, String> item = (HashMap<String, String>)adapter.getItem(i);
              
              if (item.get("date") != null) {
                Calendar itemDate = new GregorianCalendar(FMDatabase.getTimeZone(activity));
                // Event dates are stored in seconds, hence the factor of 1000.
                itemDate.setTimeInMillis(Long.parseLong(item.get("date")) * 1000);
                if (now.get(Calendar.HOUR_OF_DAY) <= itemDate.get(Calendar.HOUR_OF_DAY)) {
                  // Stepping back one row keeps the row above the match in view; a match at index
                  // 0 stays at 0.
                  position = i > 0 ? i - 1 : 0;
                  break;
                }
              }
            }
          }
          
          lv.setSelectionFromTop(position, 0);
        }
      }
    }
  }
  
  /**
   * Fills calendars and captions with the distinct event days for the current filter and chooses
   * selectionIndex. The source is the booth's schedules; otherwise the schedules of the selected
   * tracks (plus all schedules of the session type when no track is chosen); otherwise schedules
   * with no session type. The SQL turns seconds into milliseconds, and ORDER BY date keeps the
   * days ascending.
   */
  void getDates() {
    SQLiteDatabase db = FMDatabase.getDatabase(activity);
    Cursor c;
    
    if (boothId != null) {
      c = db.rawQuery("SELECT DISTINCT date * 1000 FROM schedules INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid WHERE boothSchedules.boothId = ? ORDER BY schedules.date", new String[]{boothId});
    }
    else if (extras != null && extras.containsKey("selectedTracks")) {
      HashMap<String, String> selectedTracks = (HashMap<String, String>)extras.getSerializable("selectedTracks");
      ArrayList<String> tracks = new ArrayList<String>();

      for (String s : selectedTracks.values()) {
        if (s != null) {
          tracks.add(s);
        }
      }
      Set<String> schedules = FMDatabaseConveniences.schedulesMatchingTracks(activity, tracks, extras.getString("type"));
      
      // A null result is treated as an empty set, so the fallback below queries all schedules.
      if (schedules == null) {
        schedules = new HashSet<String>();
      }
      
      if (tracks.size() == 0 && extras.containsKey("type")) {
        Set<String> sessionTypeSchedules = FMDatabaseConveniences.cachedSchedulesForSessionType(activity, extras.getString("type"));
        
        schedules.addAll(sessionTypeSchedules);        
      }

      String schedulesQuery;
      if (!schedules.isEmpty()) {
        // Set.toString gives "[12, 40]"; removing the brackets leaves "12, 40" for the IN list.
        schedulesQuery = schedules.toString().replace("[", "").replace("]", "");

        c = db.rawQuery("SELECT date * 1000 FROM schedules WHERE rowid IN ("+schedulesQuery+") ORDER BY date", null);
      } else {
        c = db.rawQuery("SELECT date * 1000 FROM schedules ORDER BY date", null);
      }
    }
    else {
      c = db.rawQuery("SELECT date * 1000 FROM schedules WHERE sessionType IS NULL ORDER BY date", null);
    }
    
    calendars = new ArrayList<Calendar>();
    captions = new ArrayList<String>();
    dateFormatter = Utils.getDateFormat(activity);
    dateFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
    hourFormatter = Utils.getTimeFormat(activity);
    timeFormatter = Utils.getTimeFormat(activity);
    hourFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
    timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
    
    // Today will be for 12 am
    Calendar today = new GregorianCalendar(FMDatabase.getTimeZone(activity));
    // Midnight of the current day in the event time zone, used to find the first day that is not
    // yet over.
    today.setTime(FMDatabase.floorDateToDay(activity, new Date()));
    
    Calendar showEnd = new GregorianCalendar(FMDatabase.getTimeZone(activity));
    showEnd.setTime(SyncEngine.getShowEndDate(activity));
    
    
    dayButtonFormatter = Utils.getDayFormat(activity);
    dayButtonFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
    Calendar tempCal;
          
    while (c.moveToNext()) {
      tempCal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
      tempCal.setTimeInMillis(c.getLong(0));
      // Every time from one day collapses to the same instant, so equal days compare equal in
      // contains below. The extra millisecond makes today's entry compare greater than or equal to
      // the floored "today".
      tempCal.set(Calendar.HOUR_OF_DAY, 0);
      tempCal.set(Calendar.MINUTE, 0);
      tempCal.set(Calendar.SECOND, 0);
      tempCal.set(Calendar.MILLISECOND, 1);
      // Calendar.equals compares the instant and the calendar settings, and all of these are built
      // the same way, so each day is added only once.
      if (!calendars.contains(tempCal)) {
        calendars.add(tempCal);
        captions.add(dateFormatter.format(tempCal.getTime()));
        
        // The day label is measured at size 12 and the widest label is kept.
        Rect textDim = Utils.getTextDrawDimensions(dayButtonFormatter.format(tempCal.getTime()), 12);
        if (textDim.width() > dateButtonTextWidth) {
          dateButtonTextWidth = textDim.width();
        }
        
        // Selects the first day at or after today. For example, with days on the 3rd, 4th and 5th
        // and today being the 4th, selectionIndex becomes 1.
        if (selectionIndex == -1 && tempCal.getTimeInMillis() >= today.getTimeInMillis()) {
          selectionIndex = calendars.size() - 1;
        }
      }
    }
    
    // No day from today onward: if the show has ended, the first day is selected; otherwise the
    // last. With no days at all and the show not over, this gives -1, and setupAdapter returns
    // before indexing.
    if (selectionIndex == -1) {
      if (showEnd.getTimeInMillis() < today.getTimeInMillis()) {
        selectionIndex = 0;
      }
      else {
        selectionIndex = calendars.size() - 1;
      }
    }
    
    TextView dateText = ((TextView)parentView.findViewById(R.id.dateText));
    if (!captions.isEmpty()) {
      dateText.setText(captions.get(selectionIndex));
    }
    
    c.close();
    
    // Safe to call from init because init has already looked up leftButton and rightButton.
    setupButtons();
  }
  
  /**
   * Chooses the arrow picker when the days would not fit as buttons. For example, at density 2
   * each day needs (100 + 2×10) = 120px, so six days need 720px and fit a 720px screen, while
   * seven days always switch because of the six-button limit. No days also selects the arrows.
   */
  private boolean useScrollSelect() {
    int minButtonWidth =  Utils.dpToPx(activity, DAY_BUTTON_MIN_WIDTH);
    int minButtonSpace =  Utils.dpToPx(activity, DAY_BUTTON_SPACE);
    int minRequiredWith = (minButtonWidth + (2 * minButtonSpace)) * calendars.size();
    int availableWidth = Utils.getScreenWidthInPixels(activity);
    
    return (calendars == null || calendars.size() < 1 || calendars.size() > MAX_DAY_BUTTON_COUNT || minRequiredWith > availableWidth);
  }
  
  /**
   * Rebuilds the day buttons from calendars. The weight sum equals the day count and each button
   * has weight 1 and width 0, so all buttons share the width equally.
   */
  private void addDateButtons() {
    LinearLayout dayButtonContainer = (LinearLayout)findViewById(R.id.day_button_container);
    if (dayButtonContainer.getChildCount() > 0) {
      dayButtonContainer.removeAllViews();
    }
    
    int margin = Utils.dpToPx(activity, DAY_BUTTON_SPACE);
    float fontSize = Utils.ptToSp(activity, DAY_BUTTON_FONT_SIZE);
    SimpleDateFormat dayButtonFormatter = Utils.getDayFormat(activity);
    dayButtonFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

    dayButtonContainer.setWeightSum(calendars.size());
    for (Calendar cal : calendars) {
      Date date = cal.getTime();
      TextView dateButton = new TextView(activity);
      GradientDrawable bg = new GradientDrawable();

      int color;
      if (themeVariables.containsKey("daypicker-normal-bg")) {
        color = Color.parseColor(themeVariables.get("daypicker-normal-bg").value);
      }
      else {
        color = Color.parseColor("#555555");
      }
      bg.setColor(color);
        
      bg.setCornerRadius(Utils.dpToPx(activity, 5));
      dateButton.setBackgroundDrawable(bg);
      
      LinearLayout.LayoutParams layoutParams;
      if (dateButton.getLayoutParams() != null) {
        layoutParams = (LinearLayout.LayoutParams)dateButton.getLayoutParams();
      }
      else {
        layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
      }
      layoutParams.weight = 1;
      layoutParams.width = 0;
      layoutParams.setMargins(margin, margin, margin, margin);
        
      dateButton.setLayoutParams(layoutParams);
      
      dateButton.setGravity(Gravity.CENTER);
      dateButton.setTextSize(fontSize);
      dateButton.setText(dayButtonFormatter.format(date));
      
      // The tag is the day's index; days are unique, so indexOf returns the button's own position.
      dateButton.setTag(calendars.indexOf(cal));
      
      dateButton.setOnClickListener(new OnClickListener() {
        
        @Override
        public void onClick(View view) {
          // Selecting a day starts from the default position, because scrollPosition was last
          // cleared or left at its earlier value only by the arrow handler and updateUI.
          selectionIndex = (Integer)view.getTag();
          ListView lv = (ListView)parentView.findViewById(android.R.id.list);
          lv.setAdapter(setupAdapter());
          updateScrollPosition();
          setupButtons();
        }
      });
      
      dayButtonContainer.addView(dateButton);
    }
  }
  
  /**
   * setupAdapter starts a new section when the hour differs from the previous event's hour; only
   * the hour of day is compared, which is enough within one day.
   */
  boolean isCurrentEventInNewHour() {
    return (previousSection == null || (currentSection.get(Calendar.HOUR_OF_DAY) != previousSection.get(Calendar.HOUR_OF_DAY)));
  }
  
  /**
   * Converts the cursor's current row into a list item. The cursor must give the schedules rowid
   * at column 0, the title at 1, the date in seconds at 2, the duration in minutes at 3 and the
   * row colour at 6; the search query in SearchEventsTask uses the same column layout.
   */
  HashMap<String, String> createItem(Cursor eventsOnDay) {  
    HashMap<String, String> item = new HashMap<String, String>();
    long rowId = eventsOnDay.getLong(0);
    item.put("rowid", Long.toString(rowId));
    // The title is passed through the session translation for the current language, keyed by the
    // rowid.
    item.put("title", Utils.getSessionTranslation(activity, "title", eventsOnDay.getString(1), language, Long.toString(rowId)));
    item.put("date", Long.toString(eventsOnDay.getLong(2)));   
    item.put("duration", Long.toString(eventsOnDay.getLong(3)));
    item.put("color", Integer.toString(eventsOnDay.getInt(6)));
   
    return item;
  }
  
  /**
   * Styles whichever picker useScrollSelect currently chooses, so it has to be called again after
   * every selectionIndex change.
   */
  void setupButtons() {
    if (useScrollSelect()) {
      setupScollSelectButtons();
    }
    else {
      setupDayButtons();
    }
  }
  
  /**
   * Colours the day buttons so that the selected one stands out. Child i is the button for
   * calendars[i], because addDateButtons adds them in list order. Each colour comes from a theme
   * variable, with a grey, white or black fallback.
   */
  void setupDayButtons() {
    LinearLayout dayButtonContainer = (LinearLayout)findViewById(R.id.day_button_container);
    GradientDrawable normalBg = new GradientDrawable();

    int normalBgColor;
    if (themeVariables.containsKey("daypicker-normal-bg")) {
      normalBgColor = Color.parseColor(themeVariables.get("daypicker-normal-bg").value);
    }
    else {
      normalBgColor = Color.parseColor("#555555");
    }
    normalBg.setColor(normalBgColor);
      
    normalBg.setCornerRadius(Utils.dpToPx(activity, 5));
    
    int normalFgColor;
    if (themeVariables.containsKey("daypicker-normal-fg")) {
      normalFgColor = Color.parseColor(themeVariables.get("daypicker-normal-fg").value);
    }
    else {
      normalFgColor = Color.WHITE;
    }
    
    GradientDrawable selectedBg = new GradientDrawable();
    

    int selectedBgColor;
    if (themeVariables.containsKey("daypicker-selected-bg")) {
      selectedBgColor = Color.parseColor(themeVariables.get("daypicker-selected-bg").value);
    }
    else {
      selectedBgColor = Color.parseColor("#aaaaaa");
    }

    int selectedFgColor;
    if (themeVariables.containsKey("daypicker-selected-fg")) {
      selectedFgColor = Color.parseColor(themeVariables.get("daypicker-selected-fg").value);
    }
    else {
      selectedFgColor = Color.BLACK;
    }

    selectedBg.setColor(selectedBgColor);
    selectedBg.setCornerRadius(Utils.dpToPx(activity, 5));
        
    TextView dayButton;
    
    for (int i = 0 ; i < dayButtonContainer.getChildCount() ; i++) {
      dayButton = (TextView)dayButtonContainer.getChildAt(i);
      if (selectionIndex == i) {
        dayButton.setBackgroundDrawable(selectedBg);
        dayButton.setTextColor(selectedFgColor);
      }
      else {
        dayButton.setBackgroundDrawable(normalBg);
        dayButton.setTextColor(normalFgColor);
      }
    }
  }
  
  void setupScollSelectButtons() {
    // The four checks hide an arrow at either end and show it otherwise; with a single day, index
    // 0 is both ends, so both arrows are hidden.
    if (selectionIndex == 0) {
      leftButton.setVisibility(View.INVISIBLE);
    }
    
    if (selectionIndex == calendars.size() - 1) {
      rightButton.setVisibility(View.INVISIBLE);
    }
    
    if (selectionIndex > 0) {
      leftButton.setVisibility(View.VISIBLE);
    }
    
    if (selectionIndex < calendars.size() - 1) {
      rightButton.setVisibility(View.VISIBLE);
    }
    
    // Keeps the date caption in sync with the selected day.
    TextView dateText = ((TextView)parentView.findViewById(R.id.dateText));
    if (!captions.isEmpty()) {
      dateText.setText(captions.get(selectionIndex));
    }
  }
  
  /**
   * Builds the sectioned adapter for the selected day. Events come in start order, and rows are
   * collected in tempList until an event starts in a new hour; then the collected rows become a
   * section labelled with the previous hour. For example, events at 9:00, 9:30 and 10:15 give a 9
   * o'clock section with two rows and a 10 o'clock section with one. When the selected day is
   * today, the section matching the current hour is highlighted.
   */
  SeparatedListAdapter setupAdapter() {
    SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
    ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
    
    String sessionType = extras.getString("type");
    
    HashMap<String, String> selectedTracks = (HashMap<String, String>)extras.getSerializable("selectedTracks");
    // Booth and untyped lists have no selected tracks, so an empty map stands in and no track
    // filter is applied.
    if (selectedTracks == null) {
      selectedTracks = new HashMap<String, String>();
    }
    ArrayList<String> tracks = new ArrayList<String>();
    
    for (String s : selectedTracks.values()) {
      if (s != null) {
        tracks.add(s);
      }
    }
    
    String boothId = null;
    if (extras != null
        && extras.containsKey("boothId")) {
      boothId = Long.toString(extras.getLong("boothId"));
    }
    
    Calendar now = new GregorianCalendar(FMDatabase.getTimeZone(activity));
          
    // Without days there is nothing to query; an empty adapter is still stored so that later scans
    // find no rows.
    if (calendars.isEmpty()) {
      displayList = false;
      this.adapter = adapter;
      return adapter;
    }
    
    Calendar selectedDay = calendars.get(selectionIndex);
    
    boolean selectedToday = false;
    
    if (now.get(Calendar.YEAR) == selectedDay.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == selectedDay.get(Calendar.DAY_OF_YEAR)) {
      selectedToday = true;
    }
    
    // The empty list is an extra filter argument that this screen leaves empty.
    Cursor eventsOnDay = FMDatabaseConveniences.eventsOnDay(activity, selectedDay.getTime(), tracks, sessionType, new ArrayList<String>(), boothId);
    
    int highlightSection = -1;
    int sectionIndex;
    
    if (eventsOnDay.moveToFirst()) {
      currentSection = new GregorianCalendar(FMDatabase.getTimeZone(activity));
      currentSection.setTime(new Date(eventsOnDay.getLong(2) * 1000));
      // Minutes are zeroed so that the section time shows the hour only.
      currentSection.set(Calendar.MINUTE, 0);
      tempList.add(createItem(eventsOnDay));
      previousSection = currentSection;
      
      sectionIndex = 0;

      if (selectedToday && currentSection.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY)) {
        highlightSection = sectionIndex;
      }
    
      while (eventsOnDay.moveToNext()) {
        currentSection = new GregorianCalendar(FMDatabase.getTimeZone(activity));
        currentSection.setTime(new Date(eventsOnDay.getLong(2) * 1000));
        currentSection.set(Calendar.MINUTE, 0);
  
        if (isCurrentEventInNewHour()) {
          // The header uses previousSection, the hour that the finished section belongs to,
          // lowercased, and each section gets its own row adapter.
          adapter.addSection(hourFormatter.format(previousSection.getTime()).toLowerCase(), new EventsListAdapter(tempList));
          tempList = new ArrayList<HashMap<String, String>>();
          
          sectionIndex++;
          
          if (selectedToday && currentSection.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY)) {
            highlightSection = sectionIndex;
          }
        }
        
        // previousSection always trails by one event, so the next comparison is against the hour
        // just added.
        previousSection = currentSection;
        
        tempList.add(createItem(eventsOnDay));
      }
      
      // The last collected rows are never flushed inside the loop, so they form the final section
      // here.
      adapter.addSection(hourFormatter.format(previousSection.getTime()).toLowerCase(), new EventsListAdapter(tempList));
      
      if (selectedToday && currentSection.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY)) {
        highlightSection = sectionIndex;
      }
      
      displayList = true;
    }
    else {
      displayList = false;
    }
      
    eventsOnDay.close();
    
    if (highlightSection > -1) {
      int highlightColor;
        
      // Theme highlight colour for the current hour, defaulting to red.
      if (themeVariables.containsKey("event-current-hour-fg")) {
        highlightColor = Color.parseColor(themeVariables.get("event-current-hour-fg").value);
      }
      else {
        highlightColor = Color.parseColor("#ff0000");
      }
      
      adapter.setHighlightSection(highlightSection, highlightColor);
    }
    
    // Stored for updateScrollPosition and also returned for the ListView.
    this.adapter = adapter;
    return adapter;
  }
    
  /**
   * Row adapter over a flat list of createItem maps, used for each hour section and for search
   * results. The ids of schedules that have notes are loaded once per adapter and used to show the
   * notes icon.
   */
  private class EventsListAdapter extends BaseAdapter {
    Context ctx = activity;
    ArrayList<HashMap<String, String>> events;
    ArrayList<String> noteLinkedIds;
    
    public EventsListAdapter(ArrayList<HashMap<String, String>> events) {
      this.events = events;
      noteLinkedIds = UserDatabase.fetchAllNoteLinkedIds(ctx);
    }
    
    public int getCount() {
      return events.size();
    }
    

    public Object getItem(int i) {
      return events.get(i);
    }
    

    public long getItemId(int i) {
      return Long.parseLong(events.get(i).get("rowid"));
    }

    public void setUpButtons(ImageView button, Long scheduleId) {
      // Shows the filled star when the schedule is bookmarked and the plain star otherwise.
      if (UserDatabase.isScheduleBookmarked(ctx, scheduleId)) {
        imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
      }
      else {
        imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
      }
    }

    /**
     * Runs only when the event is about to be added, so it must be called before the bookmark is
     * toggled. It compares the event with each of the user's own non-deleted schedule items and
     * shows a toast for every overlap. Times are in seconds and durations are in minutes.
     */
    public void eventConflictCheck(Context ctx, long scheduleId) {
      
      // Check for adding to schedule and if scheduled event conflicts with existing events
      // If the event isn't already in Saved Events
      if (!UserDatabase.isScheduleBookmarked(ctx, scheduleId)) {
        SimpleDateFormat timeFormatter = Utils.getTimeFormat(ctx);
        timeFormatter.setTimeZone(FMDatabase.getTimeZone(ctx));
        int length = Toast.LENGTH_SHORT;
        
        //Fetches the date, duration and name of the user's own saved schedule items
        Cursor savedEvent = UserDatabase.getDatabase(ctx).rawQuery("SELECT date, duration, name FROM userScheduleItems WHERE (isDeleted IS NULL OR isDeleted <> 1) AND date >0", null);
        
        Cursor event = FMDatabase.getDatabase(ctx).rawQuery("SELECT date, duration FROM schedules WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});
        
        //Checking existence
        if (event.moveToFirst() && savedEvent.moveToFirst()) {
          
          long newEventStartTime = event.getLong(event.getColumnIndex("date"));
          // Minutes become seconds: a 45-minute event starting at 36000 ends at 38700.
          long newEventEndTime = newEventStartTime + (event.getLong(event.getColumnIndex("duration")) * 60l);
          //Walks through every saved item
          while (!(savedEvent.isAfterLast())) {
            //Checks if the selected "own personal event" conflicts with the selected "official event"
            long savedEventStartTime = savedEvent.getLong(savedEvent.getColumnIndex("date"));
            long savedEventEndTime = savedEventStartTime + (savedEvent.getLong(savedEvent.getColumnIndex("duration")) * 60l);
            
            // Intervals overlap only when each one starts before the other ends. For example,
            // 10:00–11:00 and 10:30–10:45 overlap, while an item that ends exactly at 10:00 does
            // not.
            if (newEventStartTime < savedEventEndTime && savedEventStartTime < newEventEndTime) {
              
              //seconds to Date
              GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
              cal.setTime(new Date(savedEventStartTime * DateUtils.SECOND_IN_MILLIS));
              Date start = cal.getTime();
              cal.setTime(new Date(savedEventEndTime * DateUtils.SECOND_IN_MILLIS));
              Date end = cal.getTime();
              
              String name;
              // A personal item with an empty name is called "an event" in the message.
              if (savedEvent.getString(2).length() == 0) {
                name = "an event";
              }
              else {
                name = savedEvent.getString(2);
              }         
              
              String testString = "Your Schedule already contains " + name + " between " + timeFormatter.format(start) + " and " + timeFormatter.format(end);
              Toast.makeText(ctx, testString, length).show();
            }
            savedEvent.moveToNext();
          }
        }
        event.close();
        savedEvent.close();
      }
    }

    /**
     * Builds or reuses a row. A new view gets a holder, fixed icon sizes, the disclosure arrow and
     * a caption coloured like the title. A recycled view takes its holder from the tag, which is
     * set at the end for both paths. The star, caption, background and adornments are refreshed on
     * every call because rows are reused.
     */
    public View getView(int i, View view, ViewGroup viewGroup) {
      HashMap<String, String> event = events.get(i);
      final long scheduleId = Long.parseLong(event.get("rowid"));
      ListViewHolder holder;
      
      if (view == null) {
        holder = new ListViewHolder();
        view = ListUtils.getListLayout(ctx);
        holder.listTitle = (TextView)view.findViewById(R.id.list_complex_title);
        holder.listCaption = (TextView)view.findViewById(R.id.list_complex_caption);
        holder.listImage = (ImageView)view.findViewById(R.id.button);
        holder.adornmentPdf = (ImageView)view.findViewById(R.id.adornmentPdf);
        holder.adornmentVideo = (ImageView)view.findViewById(R.id.adornmentVideo);
        holder.adornmentNotes = (ImageView)view.findViewById(R.id.adornmentNotes);
        holder.arrow = (ImageView)view.findViewById(R.id.arrow);
        
        LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams)holder.listImage.getLayoutParams();
        buttonParams.width = buttonSize;
        buttonParams.height = buttonSize;
        holder.listImage.setLayoutParams(buttonParams);
        
        LinearLayout.LayoutParams videoParams = (LinearLayout.LayoutParams)holder.adornmentVideo.getLayoutParams();
        videoParams.width = adornmentSize;
        videoParams.height = adornmentSize;
        holder.adornmentVideo.setLayoutParams(videoParams);

        LinearLayout.LayoutParams handoutParams = (LinearLayout.LayoutParams)holder.adornmentPdf.getLayoutParams();
        handoutParams.width = adornmentSize;
        handoutParams.height = adornmentSize;
        holder.adornmentPdf.setLayoutParams(handoutParams);

        LinearLayout.LayoutParams noteParams = (LinearLayout.LayoutParams)holder.adornmentNotes.getLayoutParams();
        noteParams.width = adornmentSize;
        noteParams.height = adornmentSize;
        holder.adornmentNotes.setLayoutParams(noteParams);
        
        LinearLayout.LayoutParams disclosureParams = (LinearLayout.LayoutParams)holder.arrow.getLayoutParams();
        disclosureParams.width = disclosureSize;
        disclosureParams.height = disclosureSize;
        holder.arrow.setLayoutParams(disclosureParams);
        
        holder.listImage.setVisibility(View.VISIBLE);
        
        imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
        
        holder.listCaption.setTextColor(holder.listTitle.getCurrentTextColor());
      }
      else {
        holder = (ListViewHolder)view.getTag();
      }
         
      final ImageView button = holder.listImage;
      
      // The star state is reloaded from the user database each time, so a toggle made elsewhere
      // shows up the next time the row is drawn.
      setUpButtons(button, scheduleId);
      final View parent = (View) button.getParent();
      
      if (parent != null) {
        // The hit rectangle is valid only after layout, so it is read in a posted task; the star's
        // touch area is then widened by 7px on each side.
        parent.post(new Runnable() {
          @Override
          public void run() {
            final Rect r = new Rect();
            button.getHitRect(r);
            r.right += 7;
            r.left -= 7;
            parent.setTouchDelegate(new TouchDelegate(r, button));
          }
        });
          
      }
      
      button.setOnClickListener(new OnClickListener() {        
        @Override
        public void onClick(View v) {
          
          // Order of checks: a schedule that cannot be added shows one dialog, a schedule that
          // cannot be removed shows another, and only otherwise is the bookmark toggled. The
          // conflict check comes first because it tests the state before the toggle.
          if (!UserDatabase.canBookmarkSchedule(ctx, scheduleId)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
              builder.setTitle(SyncEngine.localizeString(activity, "noAddTitle", "Unable to add to your schedule", CAPTION_CONTEXT));
              builder.setMessage(SyncEngine.localizeString(activity, "noAddMessage", "This event can only be added to your schedule by adding it to your registration and linking your registration to this app in the settings screen.", CAPTION_CONTEXT));
              builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
              });
              
              builder.setCancelable(true);
              builder.show();
          }
          else if (!UserDatabase.canUnbookmarkSchedule(ctx, scheduleId)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
              builder.setTitle(SyncEngine.localizeString(activity, "noRemoveTitle", "Unable to remove from your schedule", CAPTION_CONTEXT));
              builder.setMessage(SyncEngine.localizeString(activity, "noRemoveMessage", "This event cannot be removed.", CAPTION_CONTEXT));
              builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
              });
              
              builder.setCancelable(true);
              builder.show();            
          }
          else {
            eventConflictCheck(ctx, scheduleId);                        
            UserDatabase.toggleScheduleBookmark(ctx, scheduleId);
            
            // The host is told about the toggle before the star is redrawn, using the state now
            // saved in the database.
            if (mCallback != null) {
              mCallback.onEventBookmarkToggled(EventsListFragment.this, scheduleId);
            }
            
            setUpButtons(button, scheduleId);
            
            // Schedule updates are timed only when at least one friend has shareSchedule set to 1.
            if (UserDatabase.queryHasResults(ctx, "SELECT rowid FROM friends WHERE shareSchedule = 1", null)) {
              SyncEngine.setScheduleUpdateTimer(ctx);
            }
          }
        }
      });
      
      holder.listTitle.setText(event.get("title"));
      
      Date startDate = new Date(Long.parseLong(event.get("date")) * 1000);
      // The caption reads "start - end", where end is the date in seconds ×1000 plus the duration
      // in minutes ×60000; for example, 36000s and 45 minutes give 10:00 - 10:45 in UTC.
      holder.listCaption.setText(timeFormatter.format(startDate) + " - " + timeFormatter.format(new Date((Long.parseLong(event.get("date")) * 1000) + (Long.parseLong(event.get("duration")) * 1000 * 60))));
      holder.listCaption.setVisibility(View.VISIBLE);
      
      // Row colours are stored as ints. White uses the theme's row background instead. Any other
      // colour is ORed with 0xff000000 to make it opaque, so 0x00336699 becomes 0xff336699.
      if (Integer.parseInt(event.get("color")) != Color.WHITE) {
        view.setBackgroundColor(Integer.parseInt(event.get("color")) | 0xff000000);
      }
      else {
        view.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color", "#00000000")));
      }
      
      //hasHandouts
      Cursor cur = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessions.rowId, schedules.serverId FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});
      cur.moveToFirst();
      long sessionRowId = cur.getLong(0);
      String scheduleServerId = cur.getString(1);
      cur.close();
      // Handouts count if the session has them or, failing that, any of its subsessions.
      boolean hasHandouts = EventDetail.sessionHasHandouts(ctx, sessionRowId);
      if (!hasHandouts) {
        hasHandouts = EventDetail.subessionsHaveHandouts(ctx, scheduleServerId);
      }
      
      if (hasHandouts) {
        holder.adornmentPdf.setVisibility(View.VISIBLE);
        holder.adornmentPdf.setImageResource(R.drawable.icon_document);
      }
      else {
        holder.adornmentPdf.setVisibility(View.GONE);
      }
      
      //hasNotes
      boolean hasNotes = noteLinkedIds.contains(scheduleServerId);
      if (!hasNotes) {
        hasNotes = EventDetail.subsessionsHaveNotes(ctx, noteLinkedIds, scheduleServerId);
      }
      
      if (hasNotes) {
        holder.adornmentNotes.setVisibility(View.VISIBLE);
        holder.adornmentNotes.setImageResource(R.drawable.icon_notes);
      }
      else {
        holder.adornmentNotes.setVisibility(View.GONE);
      }
      
      view.setTag(holder);
      view.invalidate();
      return view;
    }
  }
  
  private void toggleListDisplay() {
    ListView results = (ListView)parentView.findViewById(android.R.id.list);
    TextView v = (TextView)parentView.findViewById(android.R.id.empty);
    
    // Only the list's visibility changes here; displayList is set by setupAdapter or by the search
    // task.
    if (displayList) {
      results.setVisibility(View.VISIBLE);
    }
    else {
      results.setVisibility(View.GONE);
    }
  }
  
    /**
     * Get the search filter text.
     * @return the filterText
     */
    public String getFilterText() {
        return filterText;
    }
    
    /**
     * The task reads the search box directly, not filterText, so a search started from the
     * keyboard uses the current text.
     */
    public void filterList(){
        (new EventsListFragment.SearchEventsTask()).execute();
    }
    
    /**
     * Rebuilds the current day's list while keeping the first visible row, which
     * updateScrollPosition restores.
     */
    public void updateUI() {
        ListView lv = (ListView)parentView.findViewById(android.R.id.list);
        scrollPosition = lv.getFirstVisiblePosition();
        lv.setAdapter(setupAdapter());
        updateScrollPosition();        
    }
   
    /**
     * Read the global search values and inits the search layout.
     */
    private void initSearch() {

        // Runs on every view creation, before init; it needs tableMetrics, which onCreateView has
        // already read. Global search defaults to enabled when the feature flag is absent.
        globalSearchEnabled = SyncEngine.isFeatureEnabled(activity, "globalSearch", true);
       
        searchLayout = (RelativeLayout)parentView.findViewById(R.id.search_layout);
        
        //just to make sure.
        try {
          separator = parentView.findViewById(R.id.results_separator);
        } catch (Exception e) {  
          e.printStackTrace();
        }
  
        
        // With global search on, the prompt starts visible and tapping it launches the search URI;
        // with it off, the prompt and its separator are hidden for good.
        if (globalSearchEnabled) {
          searchLayout.setOnClickListener(universalSearchListener);
        }
        else {        
          searchLayout.setVisibility(View.GONE);
          
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
    
        }
        
        LayoutParams layoutParams;
        if (searchLayout.getLayoutParams() != null) {
          layoutParams = (LayoutParams)searchLayout.getLayoutParams();
        }
        else {
          layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
      
        JSONObject padding = tableMetrics.optJSONObject("padding");
        // All four table paddings become the margins of the search layout before the metrics
        // helper styles it.
        layoutParams.setMargins(padding.optInt("left"), padding.optInt("top"), padding.optInt("right"), padding.optInt("bottom"));
        ListUtils.applySearchLayoutMetrics(activity, searchLayout, layoutParams);

        etSearchText = (EditText) parentView.findViewById(R.id.searchText);
        
      // The search is debounced. A change runs the search after the configured delay, but only
      // when the text is empty or at least the start length long, and each qualifying change
      // cancels the pending run. For example, with a start length of 3, "ab" does nothing, "abc"
      // schedules a search, and typing "abcd" within the delay replaces it. Clearing the text
      // schedules a search that restores the day list.
      final int searchAutoStartLength = ListUtils.getSearchAutoStartLength(activity);
      final int searchAutoStartDelay = ListUtils.getSearchAutoStartDelay(activity);
 
      etSearchText.addTextChangedListener(new TextWatcher() {
          // The handler is created on the main thread, so the delayed search runs there and can
          // start the AsyncTask.
          Handler handler = new Handler();
          Runnable delayedAction = null;
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            
          }

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
          }

          @Override
          public void afterTextChanged(final Editable e) {
            
            if (e.toString().length() == 0 || (e.toString().length() >= searchAutoStartLength)) {
              
              if (delayedAction != null) {
                handler.removeCallbacks(delayedAction);
              }
              
              delayedAction = new Runnable() {
                @Override
                public void run() {
                  // filterText is updated only here, when the delayed search fires; handleSearch
                  // uses it to show or hide the global-search prompt.
                  filterText = e.toString();
                  filterList();
                }
              };
              handler.postDelayed(delayedAction, searchAutoStartDelay);
            }
          }
        });

        ListView lv = (ListView)parentView.findViewById(android.R.id.list);
        lv.setFastScrollEnabled(true);
    }

    /**
     * Runs a text search across all days of the current filter. The background step builds SQL
     * LIKE clauses from the words in the search box and returns a flat adapter, or null when no
     * word is long enough. The post step either shows those results with the date picker hidden or
     * rebuilds the day view.
     */
    private class SearchEventsTask extends AsyncTask<Void, Void, ListAdapter> {
        String searchText;
        boolean removeDateLayout = false;
        
        public SearchEventsTask() {
        }
        
        @Override
        public void onPreExecute() {
        }

        @Override
        protected ListAdapter doInBackground(Void... params) {
            
            String[] words;
            String constraint = etSearchText.getText().toString();
                                    
            // Search results start at the top.
            scrollPosition = 0;
                        
            if (constraint == null) {
              constraint = "";
            }
            
            // The text is split on single spaces only; a single word is kept whole.
            if (constraint.contains(" ")) {
              words = constraint.split(" ");
            }
            else {
              words = new String[1];
              words[0] = constraint;
            }
            
            ArrayList<String> queryParts = new ArrayList<String>();

            HashMap<String, String> selectedTracks = (HashMap<String, String>)extras.getSerializable("selectedTracks");
            
            String sessionType = extras.getString("type");
            
            // Loop through each search phrase
            for (String word: words) {
                
                // Only words longer than the show's minimum (default 2, so three characters or
                // more) are used; in "AI lab" only "lab" counts.
                if (word.length() > SyncEngine.getShowRecord(activity).optInt("eventsSearchMinWordLength", 2)) {
                    // Single quotes are doubled for the SQL literal and the word is uppercased to
                    // match the upper() columns, so "o'neil" becomes O''NEIL.
                    word = word.replaceAll("'", "''").toUpperCase();
                    // In String.format, %% prints a literal %, so each word is searched as a
                    // substring of the location, description or title.
                    queryParts.add(String.format("(upper(schedules.locationDescription) LIKE '%%%s%%' or upper(sessions.description) LIKE '%%%s%%' or upper(sessions.title) LIKE '%%%s%%')", word, word, word));
                }
            }
            
            BaseAdapter adapter;
            
            // Words are combined with OR, so a schedule matches if any word appears in any of the
            // three fields.
            if (!queryParts.isEmpty()) {
              
              removeDateLayout = true;
              
              StringBuilder finalQuery = new StringBuilder();
    
              ArrayList<String> tracks = new ArrayList<String>();
              
              if (selectedTracks != null) {
                for (String s : selectedTracks.values()) {
                  if (s != null) {
                    tracks.add(s);
                  }
                }
              }
        
              Set<String> trackSessions = FMDatabaseConveniences.schedulesMatchingTracks(activity, tracks, sessionType);
              
              // Falls back to all schedules of the session type when the track lookup fails or
              // when no tracks are chosen and nothing matched.
              if (trackSessions == null || (trackSessions.isEmpty() && tracks.isEmpty())) {
                trackSessions = FMDatabaseConveniences.cachedSchedulesForSessionType(activity, sessionType);
              }
              
              for (String queryPart : queryParts) {
                if (finalQuery.length() > 0) {
                  finalQuery.append(" OR ");
                }
                finalQuery.append(queryPart);
              }
              
              // "[12, 40]" becomes "(12, 40)" for the IN clause.
              String sessions = trackSessions.toString().replace("[", "(").replace("]", ")");
              
              Cursor c = null;
              c = FMDatabase.getDatabase(activity).rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, " +
                  "schedules.locationDescription, sessions.title, schedules.rowColor " +
                  "FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
                  "WHERE schedules.unlisted = 0 "+
                  "AND schedules.rowid IN " + sessions + "AND ("+finalQuery.toString()+") " +
                  "ORDER BY schedules.date, upper(sessions.title)", null);
    
              ArrayList<HashMap<String, String>> eventsList = new ArrayList<HashMap<String, String>>();
              
              while (c.moveToNext()) {
                eventsList.add(createItem(c));
              }
    
              c.close();
              
              adapter = new EventsListAdapter(eventsList);
              
            }
            else {
              // null tells onPostExecute to show the normal day list instead of search results.
              adapter = null;
            }              
            return adapter;
        }

        @Override
        public void onPostExecute(ListAdapter adapter) {
          // setupAdapter sets displayList itself; for search results it depends on whether
          // anything matched.
          if (adapter == null) {
            adapter = setupAdapter();
          }
          else {
            displayList = !adapter.isEmpty();
          }
          TextView dateText = ((TextView)parentView.findViewById(R.id.dateText));
          if (!captions.isEmpty()) {
            dateText.setText(captions.get(selectionIndex));
          }
          // Search results span all days, so the date picker is hidden while they are shown and
          // restored afterwards.
          if (removeDateLayout) {
            dateLayout.setVisibility(View.GONE);            
          }
          else {
            dateLayout.setVisibility(View.VISIBLE);            
          }
          
          /*
           * Perform any UI actions that need to be done when the search is executed.
           */
          handleSearch();
    
          /*
           * Update the list view.
           */
          ListView lv = (ListView)parentView.findViewById(android.R.id.list);
          
          lv.setAdapter(adapter);
          toggleListDisplay();
      }
    }

    /**
     * Init the search UI.
     * Internally, it sets the correct search text in the global search caption, in the search box hint and in the 'no results' text.
     * */
    protected void initSearchUI(){

        /*
         * Set the text for the search.
         */
        String title = null;
        // Search texts use the hint if one was set, otherwise the localized timed action.
        if (searchBoxHint != null) {
          title = searchBoxHint;
        }
        
        if (title == null && getTimedAction() != null) {
          title = SyncEngine.localizeString(activity, getTimedAction(), getTimedAction(), CAPTION_CONTEXT);
        }
        
        TextView titleView;   
        titleView = (TextView)searchLayout.findViewById(R.id.search_layout_title);
        // The global-search prompt reads "Searching" followed by the list title.
        titleView.setText(SyncEngine.localizeString(activity, "Searching", "Searching", CAPTION_CONTEXT) + " " + title);
      
        titleView = (TextView)searchLayout.findViewById(R.id.search_layout_caption);
        titleView.setText(SyncEngine.localizeString(activity,
            "Tap here to search across all data",
            "Tap here to search across all data", CAPTION_CONTEXT));
        
        etSearchText.setHint(SyncEngine.localizeString(activity, "Search", "Search", CAPTION_CONTEXT) + " " + title);

        // Pressing the keyboard's search action hides the keyboard and searches at once, without
        // waiting for the debounce delay.
        etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    filterList();
                    handled = true;
                }
                return handled;
            }
        });

        setEmptyText(title);
    }

    /**
     * Set the 'no results' text.
     * @param searchName the data type name to be used in the text.
     * */
    protected void setEmptyText(String searchName){

        /*
         * Set the text for 'no results'.
         */
        TextView tv = (TextView)parentView.findViewById(android.R.id.empty);
        // The empty-state text reads "There are no" followed by the list name.
        String text = SyncEngine.localizeString(activity, "There are no", "There are no", CAPTION_CONTEXT) + " " + searchName;
        tv.setText(text);
    }

  
    /**
     * Add any new UI actions to be done when the search is executed.
     * It alters the visibility of the universal search layout according to the search state.
     * */
    private void handleSearch() {

        // The global-search prompt is shown only while there is a filter text and only when global
        // search is enabled; otherwise its visibility is left as initSearch set it.
        if (globalSearchEnabled) {
            if (filterText != null && filterText.length() > 0) {
                searchLayout.setVisibility(View.VISIBLE);
                
                if (separator != null) {
                  separator.setVisibility(View.VISIBLE);
                }
            }
            else {
                searchLayout.setVisibility(View.GONE);
                
                if (separator != null) {
                  separator.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Starts listening for invalidations. If one arrived while the screen was away, init rebuilds
     * the screen and the first visible row is restored; the selected day is kept because
     * selectionIndex is no longer -1.
     */
    public void onResume() {
      super.onResume();
      
      LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("invalidateList"));
      
      if (listInvalidated) {
        ListView lv = (ListView)parentView.findViewById(android.R.id.list);
        int index = lv.getFirstVisiblePosition();
        init();
        listInvalidated = false;
        
        if (index > 0) {
          lv.setSelectionFromTop(index, 0);
        }
      }
    }
    
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        
        String action = intent.getAction();
        
        // Only invalidations whose "list" extra is "event" apply to this screen.
        if (action.equals("invalidateList") && intent.getExtras().getString("list").equals("event")) {
          listInvalidated = true;
        }
      }
    };
    
    @Override
    public void onDestroy() {
      super.onDestroy();
      // The receiver is removed when the fragment is destroyed.
      LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }
}
