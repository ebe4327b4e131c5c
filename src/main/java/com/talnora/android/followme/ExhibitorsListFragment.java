/*
 * Shows a searchable list of exhibitors from the event database, either alphabetically or grouped
 * by booth-number ranges, optionally narrowed to a category, a location, bookmarked or visited
 * exhibitors, and typed keywords. onActivityCreated starts InitializeFragmentTask, which reads
 * arguments and theme metrics, wires the booth-sort toggle and calls setupExhibitorsList. That
 * starts a LoadExhibitorsListTask, which picks a query in getExhibitorCursor and turns the cursor
 * into a SeparatedListAdapter of sections backed by ExhibitorListAdapter or
 * ExhibitorCategoriesAdapter rows built by createItem. The sort mode, the in-flight load task and
 * the host callback are static and shared by every instance. Filters, the booth-attribute map and
 * name translations live on the instance and are read by the background tasks.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Inherited members used throughout include activity, parentView, scrollPosition, etSearchText,
 * listInvalidated, the section-tracking fields and the action-bar and help helpers. The fragment
 * is also the list's item click listener, so taps on any section row arrive in onItemClick.
 */
public class ExhibitorsListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	
	public static final String TAG = "ExhibitorsListFragment";
	/**
	 * Context string passed to setTimedAction and to every SyncEngine.localizeString call here;
	 * setupCategories passes the same text as a literal.
	 */
	private static final String CAPTION_CONTEXT = "Exhibitors";
	
	/**
	 * Sentinel group for exhibitors whose booth number is missing or contains no digit. compareTo
	 * puts such exhibitors after all grouped ones, and their section title is the empty string.
	 */
	private static final String EMPTY_GROUP = "#EMPTY#GROUP#";
	
	/**
	 * Keys of the per-row string maps built by createItem and read by the adapters and
	 * onItemClick. The flag keys (bookmarked, videos, handouts, notes) are present only when true,
	 * so readers test them with containsKey and never read their value.
	 */
	public static final String ITEM_ROWID = "rowid";
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_BOOTHS = "boothNumbers";
	public static final String ITEM_ROWCOLOR = "rowColor";
	public static final String ITEM_TYPE = "type";
	public static final String ITEM_COUNT = "count";
	public static final String ITEM_BOOKMARKED = "bookmarked";
	public static final String ITEM_VIDEOS 		= "videos";
	public static final String ITEM_HANDOUTS 	= "handouts";
	public static final String ITEM_NOTES 		= "notes";
	
	/**
	 * The one list load that may be in flight. Because it is static, a load started by one
	 * instance is cancelled and replaced when any instance calls setupExhibitorsList.
	 */
	private static LoadExhibitorsListTask loadExhibitorsListTask;
	/**
	 * Static and shared by every instance of this fragment. The query builder reads it
	 * directly, so it must not change while a load is running.
	 */
	private static boolean boothSort = false;
	/**
	 * Language code read in InitializeFragmentTask and passed to the category-name and
	 * exhibitor-name translation lookups.
	 */
	static String language;
	
	/**
	 * Static listener shared across instances. It is set in onAttach, cleared in onDetach, and
	 * re-read from the activity in the bookmark click handler when it is null.
	 */
	static OnExhibitorUpdatedListener mCallback;
	
	/**
	 * Image options with in-memory caching and the shared ImageLoader. Both are set up in
	 * initResources and used for the star, disclosure and category arrow images.
	 */
	private DisplayImageOptions imageDisplayOptions;
	private ImageLoader imageLoader;
	
	/**
	 * listMetrics is loaded in onPreExecute. tableMetrics and rowMetrics are its "table" and "row"
	 * objects, read later for padding, colors, separators and the disclosure icon size.
	 */
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	
	/**
	 * Theme image URLs resolved in initResources and loaded into row ImageViews through
	 * imageLoader.
	 */
	String bookmarkIconPath;
	String bookmarkIconActivePath;
	String disclosureIconPath;
	String categoryDisclosureIconPath;
	
	/**
	 * Pixel sizes computed in initResources from dp values and applied to each newly created
	 * exhibitor row view.
	 */
	int disclosureSize;
	int buttonSize;
	int adornmentSize;
	
	/**
	 * Row ids of the category and place to restrict to, taken from the fragment arguments. A value
	 * of zero or less means no restriction. In getExhibitorCursor a category filter takes
	 * precedence over a location filter.
	 */
	private long categoryFilter = -1;
	private long locationFilter = -1;
	
	/**
	 * Toggled from the overflow menu. When either is set, getExhibitorCursor limits results to
	 * server ids read from the user database.
	 */
	boolean filterFavorites = false;
	boolean filterVisited = false;
	
	/**
	 * True when the chosen category has child categories that have exhibitors. It hides the
	 * booth-sort toggle and makes the booth-sort builder put a sub-category section first.
	 */
	boolean showingCatsList;
	
	/**
	 * Toggle backgrounds, loaded once in updateBoothSortButtons and reused on later calls.
	 */
	Drawable black;
	Drawable white;

	/**
	 * Views of the booth-sort toggle, filled when the toggle is enabled. updateBoothSortButtons
	 * looks the views up again instead of reading these fields.
	 */
	TextView numericText;
	TextView alphaTxt;
	
	/**
	 * Maps an exhibitor row id to a comma-separated list of its "Booth" attribute values. It is
	 * built in InitializeFragmentTask and appended to booth numbers in the alphabetical list.
	 */
	Map<Long, String> exhibitorAttriBooths;
	/**
	 * Maps an exhibitor row id, as a string, to its translated name. It is loaded before exhibitor
	 * items are created so createItem can substitute titles.
	 */
	private Map<String, String> exhibitorNameTranslations;
	
	/**
	 * Number of sub-category rows read by the last setupCategories call.
	 */
	int numberOfCategoriesDisplayed = 0;
	
	/**
	 * Created on first use and reused, so repeated action-bar rebuilds share one overflow icon
	 * view.
	 */
	private ImageView overflowMenuIcon;
	
	/**
	 * Sets the inherited fragmentTag to this class's TAG.
	 */
	public ExhibitorsListFragment() {
	    fragmentTag = TAG;
	}
	/**
	 * Container Activity must implement this interface
	 */
	public interface OnExhibitorUpdatedListener {
		/**
		 * Called after a bookmark star is toggled, with the fragment showing the row and the
		 * exhibitor's server id.
		 */
		public void onExhibitorUpdatedUpdated(Fragment currentFragment, String exhibitorId);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
            // If the host does not implement the listener, the failure is only logged. The static
            // field then keeps whatever value it held, which is why the click handler checks it
            // for null.
            mCallback = (OnExhibitorUpdatedListener) activity;
        } catch (ClassCastException e) {
        	Log.d("debug", "Exception: " + activity.toString() + " does not implement OnExhibitorUpdatedListener");
        }
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the shared static field stops it from pointing at the detached activity.
		mCallback = null;
	}

	/**
	 * Registers the timed caption and the "exhibitor" broadcast listener, then starts setup with
	 * first=true so the action bar title is set. onResume reruns setup with first=false.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    setTimedAction(CAPTION_CONTEXT);
		setupBroadcastListener("exhibitor");
		init(true);
	}

	/**
	 * Prepares the screen in three stages. onPreExecute loads metrics and the search UI on the UI
	 * thread. doInBackground reads arguments and database lookups into fields. onPostExecute
	 * styles the ListView, wires the toggle and starts the first load.
	 */
	private class InitializeFragmentTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Carries the toggle decision from the background stage to onPostExecute, where the views
		 * are changed.
		 */
		private boolean initBoothSortUI = false;
		private boolean first;
		
		public InitializeFragmentTask(boolean first) {
			this.first = first;
		}
		
		public void onPreExecute() {
		    
		    // Metrics load before doInBackground because initResources, called there, reads
		    // tableMetrics for the disclosure icon size.
		    listMetrics = SyncEngine.getListMetrics(activity, "default");
	    	tableMetrics = listMetrics.optJSONObject("table");
		    rowMetrics = listMetrics.optJSONObject("row");
	    	initSearchUI(listMetrics);
		}
		
		protected Void doInBackground(Void... params) {
			
			// language must be set before getCategoryName, which passes it to the translation
			// lookup.
			language = SyncEngine.getLanguage(activity);
			initResources();
			String viewTitle;
			
			Bundle extras = getArguments();
			String sectionTitle = null;
			// A categoryId argument narrows the list. showingCatsList becomes true only for a
			// positive id that has at least one child category with a positive exhibitorCount.
			if (extras != null && extras.containsKey("categoryId")) {
				categoryFilter = extras.getLong("categoryId");
				
				showingCatsList = (categoryFilter > 0 && FMDatabase.queryHasResults(activity, "SELECT rowid FROM categories WHERE parentId = ?  AND exhibitorCount > 0", new String[] {Long.toString(categoryFilter)}));
				
				sectionTitle = getCategoryName(Long.toString(categoryFilter));
			}
			
			// With a known category, its translated name becomes the title and the view is logged
			// under the category's server id. Otherwise the localized "Exhibitors" string is used.
			// With default strings, a category named "Software" gives the search hint "Search
			// Software".
			if (sectionTitle != null) {
				viewTitle = sectionTitle;
				String categoryServerId = getCategoryServerId(Long.toString(categoryFilter));
				UserDatabase.logAction(activity, "Exhibitor Category", categoryServerId);
			} else {
				viewTitle = SyncEngine.localizeString(activity, "Exhibitors", 
						"Exhibitors", CAPTION_CONTEXT);
			}

			// Only the first setup sets the title; reruns from onResume leave it unchanged.
			if (first) {
				setActionBarTitle(viewTitle);
			}
			setSearchBoxHint(SyncEngine.localizeString(activity, "Search", "Search", CAPTION_CONTEXT) + " " + viewTitle);
			
			// A locationId argument limits the list to exhibitors with a booth at that place,
			// unless a category filter is also present.
			if (extras != null && extras.containsKey("locationId")) {
				locationFilter = extras.getLong("locationId");
			}
			
			// setup booth sort ui
			boothSort = false;
			
			// setup attribute booth map for filter
			exhibitorAttriBooths = new HashMap<Long, String>();
			// Collects every exhibitor attribute whose name equals the localized "Booth" string.
			// Several rows for one exhibitor are joined, so rows (12, "A1") and (12, "B2") give
			// the entry 12 -> "A1, B2".
			Cursor exhibitorAttriBoothCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT exhibitorid, value FROM exhibitorAttributes WHERE name = ?", 
					new String[] {SyncEngine.localizeString(activity, "Booth", "Booth", CAPTION_CONTEXT)});
			
			while (exhibitorAttriBoothCursor.moveToNext()) {
				Long exhibitorId = exhibitorAttriBoothCursor.getLong(0);
				String value = exhibitorAttriBoothCursor.getString(1);
				if (exhibitorAttriBooths.containsKey(exhibitorId)) {
					// append to the booth values already collected for this exhibitor
					exhibitorAttriBooths.put(exhibitorId, exhibitorAttriBooths.get(exhibitorId) + ", " + value);
				} else {
					// first time setting value
					exhibitorAttriBooths.put(exhibitorId, value);
				}
			}
			exhibitorAttriBoothCursor.close();
			
			// The toggle is offered only when the exhibitorsSortByBooth feature is enabled and no
			// sub-category section will be shown.
			if (SyncEngine.isFeatureEnabled(activity, "exhibitorsSortByBooth", false) && !showingCatsList) {
				initBoothSortUI = true;
			}
			
			return null;
		}
		
	  	public void onPostExecute(Void v) {
	  		// Runs on the UI thread, so all view changes from the setup happen here.
	  		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
	  		
		    // The table padding becomes the list's top and bottom margins. This branch expects a
		    // "padding" object and a parseable "background-color" in the table metrics.
		    if (tableMetrics != null) {
		    	JSONObject padding = tableMetrics.optJSONObject("padding");
				
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(
						0,
						padding.optInt("top"),
						0,
						padding.optInt("bottom"));
				lv.setLayoutParams(layoutParams);
				
				lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
		    }
		    
	    	// When the row metrics define a separator, its color and thickness replace the list's
	    	// default divider; the thickness is converted from dp to pixels.
	    	if (rowMetrics.has("separator")) {
	    		JSONObject separator = rowMetrics.optJSONObject("separator");
				ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
				lv.setDivider(color);
				
				lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
			}
	    	// Taps on any row, including rows inside nested section adapters, reach onItemClick.
	    	lv.setOnItemClickListener(ExhibitorsListFragment.this);
	    	lv.setTextFilterEnabled(true);
	    	
	    	// booth sort status
	    	if (initBoothSortUI) {
	    		// Each side of the toggle sets the static sort mode, restyles both buttons and
	    		// reloads from the first row, because an old scroll position refers to a different
	    		// row order.
	    		parentView.findViewById(R.id.toggleBoothSort).setVisibility(View.VISIBLE);
	    		alphaTxt = (TextView) parentView.findViewById(R.id.alphaTxt);
	    		numericText = (TextView) parentView.findViewById(R.id.numericTxt);
	    		
	    		alphaTxt.setText(SyncEngine.localizeString(activity, "Alpha", "Alpha", CAPTION_CONTEXT));
	    		numericText.setText(SyncEngine.localizeString(activity, "Booth", "Booth", CAPTION_CONTEXT));
	    		
	    		alphaTxt.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boothSort = false;
						updateBoothSortButtons();
						setupExhibitorsList(0);
					}
				});
	    		
	    		numericText.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boothSort = true;
						updateBoothSortButtons();
						setupExhibitorsList(0);
					}
				});
	    		
	    		// Styles the toggle for the alphabetical mode that doInBackground just set.
	    		updateBoothSortButtons();
	    	}
	    	
	    	// Text shown by the list's empty view when a query returns nothing.
	    	TextView empty = (TextView) parentView.findViewById(android.R.id.empty);
			empty.setText(SyncEngine.localizeString(activity, "emptyExhibitors", "There are no Exhibitors", CAPTION_CONTEXT));
			
	  		// Loads the list at the inherited scroll position, then rebuilds the action bar items
	  		// that hold the overflow filter menu.
	  		setupExhibitorsList(scrollPosition);
	  		rebuildActionBarMenuItems();

	  		helpManager.trigger("ch_tmpl_exhibitors_list");
	  		// Signals the base class that setup has finished, after the first load has been
	  		// started.
	  		initializationComplete();
	  	}
	}
	
	private void init(boolean first) {
		// A new task is made on each call because an AsyncTask instance can execute only once.
		new InitializeFragmentTask(first).execute();
	}
	
	/**
	 * Runs on InitializeFragmentTask's background thread. It initializes the shared ImageLoader
	 * with a default configuration and in-memory caching, then resolves the icon URLs and pixel
	 * sizes used by both row adapters.
	 */
	protected void initResources() {
	  	imageLoader = ImageLoader.getInstance();
	  	imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
	  	
	  	DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();
	  	imageOptionsBuilder.cacheInMemory(true);
	  	imageDisplayOptions = imageOptionsBuilder.build();
	  	bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
	  	bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
	  	disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
	  	
	  	// The category arrow comes from the default menu metrics. Any exception while reading
	  	// them, such as a missing "row" object, falls back to the ordinary disclosure icon.
	  	try {
	  		categoryDisclosureIconPath = SyncEngine.getThemeResourceUrl(activity, SyncEngine.getMenuMetrics(activity, "default").optJSONObject("row").optString("disclosure-icon-variable"));
	  	} catch (Exception e) {
	  		e.printStackTrace();
	  		categoryDisclosureIconPath = disclosureIconPath;
	  	}
	  	
	  	// The star button is fixed at 30 dp and adornments at 16 dp. The disclosure icon uses the
	  	// table metric "disclosure-icon-size", defaulting to 16 dp.
	  	buttonSize = Utils.dpToPx(activity, 30);
	    adornmentSize = Utils.dpToPx(activity, 16);
	  	disclosureSize = Utils.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16));	
	}
	
	/**
	 * Reloads while keeping the user's place: the first visible row is stored in scrollPosition
	 * and restored by the load task.
	 */
	public void updateList() {
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
  		scrollPosition = lv.getFirstVisiblePosition();
  		setupExhibitorsList(scrollPosition);
	}
	
	/**
	 * Keeps at most one load alive through the static field. An unfinished AsyncTask is PENDING or
	 * RUNNING, so an unfinished old task is always cancelled and replaced. Its progress dialog is
	 * then dismissed in onCancelled, and a running query closes its cursor when it sees the
	 * cancellation.
	 */
	private void setupExhibitorsList(int scrollPosition) {
		if (loadExhibitorsListTask != null 
                && (loadExhibitorsListTask.getStatus() != AsyncTask.Status.FINISHED)) {
            // only run one at a time, cancel if running
            if (loadExhibitorsListTask.getStatus() == AsyncTask.Status.RUNNING ||
                    loadExhibitorsListTask.getStatus() == AsyncTask.Status.PENDING) {
            	loadExhibitorsListTask.cancel(true);
            	loadExhibitorsListTask = new LoadExhibitorsListTask(activity, scrollPosition);
            }
		} else {
			loadExhibitorsListTask = new LoadExhibitorsListTask(activity, scrollPosition);
		}
        // The new task runs whether it replaced an old one or not. Its constructor has already
        // shown the progress dialog.
        loadExhibitorsListTask.execute();
	}
	
	@Override
	public void filterList() {
		setupExhibitorsList(0);
	}
	
	/**
	 * Returns the translated name of a category row. It returns null for a missing row or a null
	 * name, which makes InitializeFragmentTask fall back to the generic title.
	 */
	private String getCategoryName(String rowId) {
        Cursor c = FMDatabase.getDatabase(activity).rawQuery(
        		"SELECT name, rowId FROM categories WHERE rowid = ?", 
                new String[] { rowId });
        
        String name = null;
        if (c.moveToFirst() && !c.isNull(0)) {
        	name = Utils.getCategoryTranslation(activity, "name", c.getString(0), language, c.getString(1));
        }
        c.close();
        return name;
    }
	
	/**
	 * Returns the category's server id, or null for a missing row or null value. It is used only
	 * to log the category view.
	 */
	private String getCategoryServerId(String rowId) {
        Cursor c = FMDatabase.getDatabase(activity).rawQuery(
        		"SELECT serverId, rowId FROM categories WHERE rowid = ?", 
                new String[] { rowId });
        
        String serverId = null;
        if (c.moveToFirst() && !c.isNull(0)) {
        	serverId = c.getString(0);
        }
        c.close();
        return serverId;
    }
	
	/**
	 * One result row held in memory for sorting. The booth-sort builder fills number, group,
	 * groupNumber and groupDisplayName. The alphabetical builder leaves group null and sets
	 * sortText, which switches compareTo to the inherited ordering.
	 */
	private class Exhibitor extends SortableListData {
		String name;
		String alpha;
		String rowColor;
		String number;
		String boothNumbers;
		String type;
		String group;
		long groupNumber;
		String groupDisplayName;
		long rowId;
		boolean bookmarked;
		boolean hasVideos;
		boolean hasHandouts;
		boolean hasNotes;
		
		String count;
		String serverId;
		public Exhibitor(Context ctx) {
			super(ctx);
		}
		
		/**
		 * Exhibitors in the same group compare by booth number with HumanComparer, and different
		 * groups compare by group text. Empty-group exhibitors sort after all others and tie with
		 * each other. For example "A510" and "A502" in group A500 compare as booth numbers, while
		 * A500 against B100 compares "A500" with "B100". The other exhibitor must also have a
		 * non-null group.
		 */
		@Override
		public int compareTo(SortableListData another) {
			if (group != null) {
				
				// if one or both exhibitors have an empty group then we need to sort the group name first as the empty group will be listed
				// at the end of the list / list segment
				if (!this.group.equals(EMPTY_GROUP) && !((Exhibitor)another).group.equals(EMPTY_GROUP)) {
				
					// if both exhibitors have a value in their group name then we need to sort them as groups themselves first
					if ((group + groupNumber).equalsIgnoreCase((((Exhibitor)another).group + ((Exhibitor)another).groupNumber) )) {
						// The group text already ends in the group number, so this equality holds
						// for exhibitors in the same prefixed hundred-block.
						return HumanComparer.compareStringTo(number, ((Exhibitor)another).number);
					} else {
						return HumanComparer.compareStringTo(group, ((Exhibitor)another).group);
					}
				} else {
					
					// if both exhibitors have an empty group name then we return 0 as they are equal for sorting
					if (group.equals(EMPTY_GROUP) && ((Exhibitor)another).group.equals(EMPTY_GROUP)) {
						// Returning 0 keeps ungrouped exhibitors in their existing relative order,
						// because Collections.sort is stable.
						return 0;
					} else if (group.equals(EMPTY_GROUP) && !((Exhibitor)another).group.equals(EMPTY_GROUP)) {
						
						// this exhibitor has an empty group and comes after non-empty group exhibitors so we return a 'greater than' 
						return 1;
					} else {
						
						// this exhibitor has a non-empty group and comes before empty group exhibitors so we return a 'less than' 
						return -1;
					}
				}
			} else {
				// A null group means the alphabetical builder made this object, so ordering comes
				// from SortableListData.
				return super.compareTo(another);
			}
		}
	}
	
	/**
	 * Row adapter for one section of exhibitors. items holds the maps from createItem, and the
	 * bookmark click handler edits those maps in place so later binds of the same row show the new
	 * state.
	 */
	public class ExhibitorListAdapter extends BaseAdapter {	
		Context ctx;
		List<Map<String, String>> items;
		ViewGroup.LayoutParams params;
		ContentDescriptionManager cdm;
		private ContentDescriptionManager bookmarkButtonCdm;
		
		public ExhibitorListAdapter(Context ctx, List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
		}	
		
		/**
		 * Refreshes the bookmark icon and its accessibility text from the user database and
		 * returns the stored state. A new ContentDescriptionManager is made for the given button
		 * on each use.
		 */
		public boolean setupButtons(Context ctx, final long exhibitorId, ImageView button) {
			
			// setup accessibility stuff
			bookmarkButtonCdm = new ContentDescriptionManager(ctx, button);
			
			// update button visual state and return it
			boolean bookmarked = false;
			// The user database is read here, not the item map, so the star reflects the state
			// after the toggle just made.
			if (UserDatabase.isExhibitorBookmarked(ctx, exhibitorId)) {
				bookmarked = true;
				imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
				
				// setup accessibility
				bookmarkButtonCdm.addBookmarked();
				// complete() finishes the button's spoken description after the bookmark state is
				// added.
				bookmarkButtonCdm.complete();
				
				button.invalidate();
			} else {
				bookmarked = false;
				imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
				
				// setup accessibility
				bookmarkButtonCdm.addNotBookmarked();
				bookmarkButtonCdm.complete();
				
				button.invalidate();
			}
			return bookmarked;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int i) {
			return items.get(i);
		}

		/**
		 * Ids are positions within this section; onItemClick reads the row id from the item map
		 * instead.
		 */
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Builds or reuses a row. A new view gets its holder, fixed icon sizes and disclosure
		 * arrow once. Every call then resets background, star, caption, adornments and spoken
		 * text, because a recycled view may still show another exhibitor.
		 */
		public View getView(int position, View view, ViewGroup container) {
			// get view holder
			ListViewHolder holder;
			if (view == null) {
				// Sizes set in this branch stay on the view when it is recycled, so they are
				// applied only at creation.
				view = ListUtils.getListLayout(ctx);
				
				holder = new ListViewHolder();
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView) view.findViewById(R.id.button);
				holder.adornmentPdf	= (ImageView) view.findViewById(R.id.adornmentPdf);
				holder.adornmentVideo = (ImageView) view.findViewById(R.id.adornmentVideo);
				holder.adornmentNotes = (ImageView) view.findViewById(R.id.adornmentNotes);
				holder.arrow = (ImageView) view.findViewById(R.id.arrow);
				
				// update button (bookmarked) size
				LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) holder.listImage.getLayoutParams();
				buttonParams.width = buttonSize;
				buttonParams.height = buttonSize;
				holder.listImage.setLayoutParams(buttonParams);

				// update adornment (video / pdf) size
				LinearLayout.LayoutParams videoParams = (LinearLayout.LayoutParams) holder.adornmentVideo.getLayoutParams();
				videoParams.width = adornmentSize;
				videoParams.height = adornmentSize;
				holder.adornmentVideo.setLayoutParams(videoParams);
				
				LinearLayout.LayoutParams handoutParams = (LinearLayout.LayoutParams) holder.adornmentPdf.getLayoutParams();
				handoutParams.width = adornmentSize;
				handoutParams.height = adornmentSize;
				holder.adornmentPdf.setLayoutParams(handoutParams);
				
				LinearLayout.LayoutParams noteParams = (LinearLayout.LayoutParams) holder.adornmentNotes.getLayoutParams();
				noteParams.width = adornmentSize;
				noteParams.height = adornmentSize;
				holder.adornmentNotes.setLayoutParams(noteParams);
				
				// update arrow (disclosure) size
				LinearLayout.LayoutParams disclosureParams = (LinearLayout.LayoutParams) holder.arrow.getLayoutParams();
				disclosureParams.width = disclosureSize;
				disclosureParams.height = disclosureSize;
				holder.arrow.setLayoutParams(disclosureParams);
				// The disclosure arrow is the same for every exhibitor row, so it is loaded once
				// per created view.
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
				
				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}
			
    		// A fresh description manager per bind collects the row's spoken text: star state,
    		// booth caption, title and adornments.
    		cdm = new ContentDescriptionManager(ctx, view);
			
			// Map of the exhibitor at this position in this section's own item list.
			Map<String, String> map = items.get(position);
			
			// create a new final reference for the button to use in inner onClick class
			final ImageView button = holder.listImage;
			
			// increase a bookmark button's touch extents
			View parent = (View)button.getParent();
			if (parent != null) {
				parent.post(new Runnable() {
					public void run() {
						Rect r = new Rect();
						button.getHitRect(r);
						r.right += 7;
			            r.left -= 7;
			            parent.setTouchDelegate(new TouchDelegate(r, button));
					}
				});
			}
			
			// apply background color
			final String rowColor = map.get(ITEM_ROWCOLOR);
			if (rowColor != null && rowColor.length() > 0 && !rowColor.equals("-1")) {
				int color = Integer.parseInt(rowColor);
				view.setBackgroundColor(0xFF000000 | color);
			} else {
				view.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));
			}
			
			// draw bookmark button (always assume visible)
			final long exhibitorId = Long.valueOf(map.get(ITEM_ROWID));
			button.setVisibility(View.VISIBLE);
			
			// The initial star comes from the cached map flag, which avoids a database read on
			// every bind; clicks read the database through setupButtons.
			if (map.containsKey(ExhibitorsListFragment.ITEM_BOOKMARKED)) {
				imageLoader.displayImage(bookmarkIconActivePath, button, imageDisplayOptions);
				cdm.addBookmarked();
			} else {
				imageLoader.displayImage(bookmarkIconPath, button, imageDisplayOptions);
				cdm.addNotBookmarked();
			}
				
			// setup button click handler
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					// update status in db by toggling
					Cursor exhibitorNames = FMDatabase.getDatabase(ctx).rawQuery(
							"SELECT serverId FROM exhibitors WHERE rowid = ?", 
							new String[] { Long.toString(exhibitorId) });
					// The exhibitor row is expected to exist. The cursor stays open until the end
					// of the handler because its server id is read again for the callback.
					exhibitorNames.moveToFirst();
					UserDatabase.toggleExhibitorBookmark(ctx, exhibitorNames.getString(0));
					boolean bookmarked = setupButtons(ctx, exhibitorId, button);

					// update the adapter item state
					Map<String, String> item = items.get(pos);
					if (bookmarked) {
						speakText("Exhibitor Bookmarked");
						item.put(ExhibitorsListFragment.ITEM_BOOKMARKED, "true");
					} else {
						speakText("Exhibitor Unbookmarked");
						item.remove(ExhibitorsListFragment.ITEM_BOOKMARKED);
					}
					// The map was already changed in place; setting it back at the same index
					// keeps the list entry and the edited map the same object.
					items.set(pos, item);

					// notify activity if necessary
					if (mCallback == null && activity instanceof OnExhibitorUpdatedListener) {
						mCallback = (OnExhibitorUpdatedListener) activity;
					}
					if (mCallback != null) {
						mCallback.onExhibitorUpdatedUpdated(ExhibitorsListFragment.this, exhibitorNames.getString(0));
					}
					exhibitorNames.close();
				}
				// Field initializer of the anonymous listener, which copies position when the
				// listener is created. A new listener is set on every bind, so it always matches
				// the row currently shown.
				int pos = position; // store item position
			});
			
			// Adornment flags are present in the map only when the exhibitor has that content.
			boolean hasVideos = map.containsKey(ExhibitorsListFragment.ITEM_VIDEOS);
			boolean hasHandouts = map.containsKey(ExhibitorsListFragment.ITEM_HANDOUTS);
			boolean hasNotes = map.containsKey(ExhibitorsListFragment.ITEM_NOTES);
			
    		// truncate caption and title text if necessary (and store layout params to possibly restore)
    		if (params == null) {
    			params = holder.listTitle.getLayoutParams();
    		}
		    // With booth numbers, the caption shows the localized "Booths" label, so "A1, B2"
		    // becomes "Booths: A1, B2", and that text is added to the description. Without booth
		    // numbers, the caption is hidden in both remaining branches.
		    if (map.get(ITEM_BOOTHS) != null) {	
		    	holder.listTitle.setLayoutParams(params);
		    	
		    	String boothText = SyncEngine.localizeString(ctx, "Booths", "Booths", CAPTION_CONTEXT); 
				holder.listCaption.setText(boothText + ": " + map.get(ITEM_BOOTHS));
				
				// set up accessibility
				cdm.add(holder.listCaption.getText().toString());
				
				holder.listCaption.setVisibility(View.VISIBLE);

				// Size limits are enforced on the caption only when it has text; the title is
				// limited at the end of the method.
				ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);
				
		    } else if (hasHandouts || hasVideos | hasNotes) {
		    	holder.listTitle.setLayoutParams(params);
		    	holder.listCaption.setVisibility(View.GONE);
		    	
		    } else {
		    	holder.listTitle.setLayoutParams(params);
		    	holder.listCaption.setVisibility(View.GONE);
		    }
		    
			// The title is the translated name when createItem found one, otherwise the database
			// name.
			holder.listTitle.setText(map.get(ITEM_TITLE));
			// set up accessibility
			cdm.add(map.get(ITEM_TITLE));
		    
		    // draw adornments (always assume draw is needed for orientation changes)
			if (hasVideos) {
				holder.adornmentVideo.setBackgroundResource(R.drawable.icon_video);
				holder.adornmentVideo.setVisibility(View.VISIBLE);
				
				// set up accessibility
				cdm.addVideoAdornment();
			} else {
				holder.adornmentVideo.setVisibility(View.GONE);
			}
			if (hasHandouts) {
				holder.adornmentPdf.setBackgroundResource(R.drawable.icon_document);
				holder.adornmentPdf.setVisibility(View.VISIBLE);
				// set up accessibility
				cdm.addHandoutAdornment();
			} else {
				holder.adornmentPdf.setVisibility(View.GONE);
			}
			if (hasNotes) {
				holder.adornmentNotes.setBackgroundResource(R.drawable.icon_notes);
				holder.adornmentNotes.setVisibility(View.VISIBLE);
				// set up accessibility
				cdm.addHandoutAdornment();
			} else {
				holder.adornmentNotes.setVisibility(View.GONE);
			}
		    
			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);				
			return view;
		}
	}
	
	/**
	 * Loads and groups the list off the UI thread. The constructor shows a progress dialog.
	 * doInBackground picks a query and builds a SeparatedListAdapter; onPostExecute installs it
	 * and restores scroll; onCancelled only dismisses the dialog. Fragment fields such as filters,
	 * sort mode and search text are read during the background run.
	 */
	private class LoadExhibitorsListTask extends AsyncTask<Void, Void, ListAdapter> {
		
		int scrollPosition;
		String constraint;
	    Context ctx;
	    ProgressDialog pd;
	    
	    public LoadExhibitorsListTask(Context ctx, int scrollPosition) {
	    	
	    	this.ctx = ctx;
	    	this.scrollPosition = scrollPosition;
	    	// The dialog is shown at construction, on the thread that creates the task, before the
	    	// task executes.
	    	pd = ProgressDialog.show(ctx,
					SyncEngine.localizeString(ctx, "Loading...", "Loading...", CAPTION_CONTEXT), null);
	    }
	    
	    @Override
	    public ListAdapter doInBackground(Void... arg0) {
	    	
	    	Cursor c = null;
	    	// Cancellation is checked before the query and again after it. A superseded load
	    	// therefore closes its cursor and returns null instead of building an adapter.
	    	if (!isCancelled()) {
	    		c = getExhibitorCursor();
	    	}
	    	if (c != null && isCancelled()) {
	    		c.close();
	    		c = null;
	    	}
			// The static sort mode picks the builder and must still match the query just made: the
			// booth builder reads a "number" column and the alphabetical builder reads
			// "alphasort".
			return (c != null) ? ExhibitorsListFragment.boothSort ? 
					setupBoothSortAdapter(c) : setupListAdapter(c) : null;
	    }
	    
	    @Override
	    protected void onPostExecute(ListAdapter result) {
	    	if (result != null) {
	    		// Runs on the UI thread, where the finished adapter replaces the list's current
	    		// one.
	    		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
				lv.setAdapter(result);
				
				// A positive position puts that row at the top of the list; position 0 is already
				// the default after setAdapter.
				if (scrollPosition > 0) {
					lv.setSelectionFromTop(scrollPosition, 0);
				}
	    	}
	      	
	      	// The dialog is dismissed whether or not an adapter was produced.
	      	if ((pd != null) && pd.isShowing()) {
	      		pd.dismiss();
	      	}
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	
	    	// An IllegalArgumentException from dismissal is only printed, so cancellation itself
	    	// never fails.
	    	if ((pd != null) && pd.isShowing()) {
	    		try {
		      		pd.dismiss();
	    		} catch (IllegalArgumentException ex) {
	    			ex.printStackTrace();
	    		}
	      	}
	    }
	    
	    /**
	     * Chooses a query from four inputs: category filter, location filter, bookmark/visit
	     * filters and search text, each in booth order or alphabetical order. Booth forms return
	     * booths.number and one row per exhibitor-booth pair. Alphabetical forms return stored
	     * boothNumbers and an alphasort column, one row per exhibitor. The cursor is returned open
	     * for the builder to close.
	     */
	    private Cursor getExhibitorCursor() {
	    	
	    	String constraint = etSearchText.getText().toString();
			Cursor exhibitors;
			// Empty search text becomes null, which selects the queries without keyword clauses.
			if (constraint != null && constraint.length() == 0) {
				constraint = null;
			}
			
			SQLiteDatabase db = FMDatabase.getDatabase(activity);
			
			// assume any favorites/visited set
			String args = "";
			// With both filters, only exhibitors that are bookmarked (tag not deleted) and also
			// visited (visit not deleted) are kept.
			if (filterVisited && filterFavorites) {
				// get user database
				Cursor visitedAndFavorites = UserDatabase.getDatabase(activity).rawQuery(
						"SELECT userExhibitorTags.exhibitorServerId FROM userExhibitorTags " +
						"INNER JOIN userExhibitorVisits ON userExhibitorTags.exhibitorServerId = userExhibitorVisits.exhibitorServerId " +
						"WHERE userExhibitorTags.isDeleted IS NOT NULL AND userExhibitorTags.isDeleted <> 1 AND userExhibitorVisits.isDeleted <> 1", 
						null);
				StringBuilder bookmarks = new StringBuilder();
				
				// build arguments string array
				if (ExhibitorsListFragment.boothSort && categoryFilter <= 0 && locationFilter <= 0 && constraint == null) {
					bookmarks.append("e.serverId IN(");
				} else {
					bookmarks.append("exhibitors.serverId IN(");
				}
				
				boolean first = true;
				while (visitedAndFavorites.moveToNext()) {
					if (first) {
						first = false;
					} else {
						bookmarks.append(',');
					}
					bookmarks.append('\'');
					bookmarks.append(visitedAndFavorites.getString(0));
					bookmarks.append('\'');
				}
				bookmarks.append(")");
				visitedAndFavorites.close();
				args = bookmarks.toString();
			} else if (filterVisited && !filterFavorites) {
				// get user database
				Cursor visited = UserDatabase.getDatabase(activity).rawQuery(
						"SELECT exhibitorServerId FROM userExhibitorVisits WHERE isDeleted <> 1", null);
				StringBuilder bookmarks = new StringBuilder();
				
				// build arguments string array
				if (ExhibitorsListFragment.boothSort && categoryFilter <= 0 && locationFilter <= 0 && constraint == null) {
					bookmarks.append("e.serverId IN(");
				} else {
					bookmarks.append("exhibitors.serverId IN(");
				}
				
				boolean first = true;
				while (visited.moveToNext()) {
					if (first) {
						first = false;
					} else {
						bookmarks.append(',');
					}
					bookmarks.append('\'');
					bookmarks.append(visited.getString(0));
					bookmarks.append('\'');
				}
				bookmarks.append(")");
				visited.close();
				args = bookmarks.toString();
			} else if (!filterVisited && filterFavorites) {
				// get user database
				Cursor favorites = UserDatabase.getDatabase(activity).rawQuery(
						"SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);
				StringBuilder bookmarks = new StringBuilder();
				
				// build arguments string array
				if (ExhibitorsListFragment.boothSort && categoryFilter <= 0 && locationFilter <= 0 && constraint == null) {
					bookmarks.append("e.serverId IN(");
				} else {
					bookmarks.append("exhibitors.serverId IN(");
				}
				
				boolean first = true;
				while (favorites.moveToNext()) {
					if (first) {
						first = false;
					} else {
						bookmarks.append(',');
					}
					bookmarks.append('\'');
					bookmarks.append(favorites.getString(0));
					bookmarks.append('\'');
				}
				bookmarks.append(")");
				favorites.close();
				args = bookmarks.toString();
			}
			
			// proceed with query
			
			if (categoryFilter > 0) {
				// The category's two hierarchy bounds are read and compared as a range. An
				// exhibitor qualifies through any linked category whose lowerHierarchyTest is at
				// least the selected one's and whose upperHierarchyTest is at most the selected
				// one's. The selected category row is expected to exist.
				Cursor cat = db.query("categories", 
						new String[] {"lowerHierarchyTest", "upperHierarchyTest"}, 
						"rowId = ?", new String[] {Long.toString(categoryFilter)}, null, null, null);
				cat.moveToFirst();
				String lower = Long.toString(cat.getLong(0));
				String higher = Long.toString(cat.getLong(1));
				cat.close();
				
				if (!filterVisited && !filterFavorites) {
					if (constraint == null) {
						
						if (ExhibitorsListFragment.boothSort) {
							// Booth order inner-joins booths through boothExhibitors, so an
							// exhibitor appears once per booth and exhibitors without a booth are
							// left out. Handout and video counts are only compared with zero
							// later.
							exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, " +
							"exhibitors.rowColor as rowColor, booths.number, count(exhibitorHandouts.rowid) AS handoutCount," +
							" count(exhibitorVideos.rowid) AS videoCount, exhibitors.serverId as serverId FROM exhibitors " +
							"INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
							"INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
							"INNER JOIN boothExhibitors ON exhibitors.rowid = boothExhibitors.exhibitorId " +
							"INNER JOIN booths on boothExhibitors.boothId = booths.rowid " +
							"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
							"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid WHERE " +
							"categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? " +
							"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number ORDER BY booths.number", 
							new String[] { lower, higher });
						} else {
							// Alphabetical order keeps one row per exhibitor, with its stored
							// boothNumbers and sort_text exposed as alphasort.
							exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, " +
							"exhibitors.rowColor as rowColor, exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount," +
							" count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort, exhibitors.serverId as serverId FROM exhibitors " +
							"INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
							"INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
							"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
							"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid WHERE " +
							"categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? " +
							"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers ORDER BY upper(alpha ||  sort_text)", 
							new String[] { lower, higher }); 
						}
						
					} else {
						
						if (ExhibitorsListFragment.boothSort) {
							
							// The keyword clause is wrapped in parentheses so its ORs cannot
							// bypass the category condition.
							exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, " +
							"exhibitors.rowColor as rowColor, booths.number, count(exhibitorHandouts.rowid) AS handoutCount," +
							" count(exhibitorVideos.rowid) AS videoCount, exhibitors.serverId as serverId " +
							"FROM exhibitors " +
							"INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
							"INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
							"INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorid " +
							"INNER JOIN booths on booths.rowid = boothexhibitors.boothid " +
							"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
							"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
							"WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? AND " +
							"(" + getKeywordFilters(constraint) + ") " +
							"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number " +
							" ORDER BY booths.number", 
							new String[] { lower, higher });
						} else {
							
							exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, " +
							"exhibitors.rowColor as rowColor, exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount," +
							" count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort, exhibitors.serverId as serverId FROM exhibitors " +
							"INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
							"INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
							"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
							"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
							"WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? AND " +
							"(" + getKeywordFilters(constraint) + ") " +
							"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers " +
							"ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)", 
							new String[] { lower, higher });
						}
					}
				} else {
					
					// assume we have to filter favorites and/or visited
					if (constraint == null) {
						
						if (ExhibitorsListFragment.boothSort) {
							// Bookmark/visit filters are spliced in through args after the
							// category range.
							exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, " +
							"exhibitors.rowColor as rowColor, booths.number, count(exhibitorHandouts.rowid) AS handoutCount," +
							" count(exhibitorVideos.rowid) AS videoCount, exhibitors.serverId as serverId " +
							"FROM exhibitors " +
							"INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
							"INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
							"INNER JOIN boothExhibitors ON exhibitors.rowid = boothExhibitors.exhibitorid " +
							"INNER JOIN booths on boothExhibitors.boothid = booths.rowid " +
							"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
							"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
							"WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? AND " + args + " " +
							"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number " +
							" ORDER BY booths.number", 
							new String[] { lower, higher });
						} else {
						
							exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, " +
							"exhibitors.rowColor as rowColor, exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount," +
							" count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort, exhibitors.serverId as serverId FROM exhibitors " +
							"INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
							"INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
							"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
							"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
							"WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? AND " + args + " " +
							"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers " +
							"ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)", 
							new String[] { lower, higher });
						}
					} else {

						if (ExhibitorsListFragment.boothSort) {
						
							exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, " +
							"exhibitors.rowColor as rowColor, booths.number, count(exhibitorHandouts.rowid) AS handoutCount," +
							" count(exhibitorVideos.rowid) AS videoCount, exhibitors.serverId as serverId " +
							"FROM exhibitors " +
							"INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
							"INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
							"INNER JOIN boothExhibitors ON exhibitors.rowid = boothExhibitors.exhibitorId " +
							"INNER JOIN booths on boothExhibitors.boothId = booths.rowid " +
							"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
							"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
							"WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? AND " + args + " AND " +
							"(" + getKeywordFilters(constraint) + ") " +
							"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number " +
							"ORDER BY booths.number", 
							new String[] { lower, higher });
						} else {
						
							exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha," +
							" exhibitors.rowColor as rowColor, exhibitors.boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount," +
							" count(exhibitorVideos.rowid) AS videoCount, exhibitors.sort_text as alphasort, exhibitors.serverId as serverId FROM exhibitors " +
							"INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
							"INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
							"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
							"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
							"WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? AND " + args + " AND " +
							"(" + getKeywordFilters(constraint) + ") " +
							"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers " +
							"ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)", 
							new String[] { lower, higher }); 
						}
					}
				}
				
			} else if (locationFilter > 0) {
				if (!filterVisited && !filterFavorites) {
					if (constraint == null) {
						
						if (ExhibitorsListFragment.boothSort) {
						
							exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, " +
							"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, " +
							"count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
							"exhibitors.serverId as serverId " +
							"FROM exhibitors " +
							"INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId " +
							"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
							"INNER JOIN places ON booths.placeId = places.rowid " +
							"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
							"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
							"WHERE places.rowid = ? " +
							"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number\n" +
							" ORDER BY booths.number", new String[] { Long.toString(locationFilter) });
						} else {
						
							// This SQL order differs from the other alphabetical queries, but
							// setupListAdapter re-sorts the rows in memory anyway.
							exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, " +
							"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, " +
							"count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
							"exhibitors.sort_text as alphasort, exhibitors.serverId as serverId " +
							"FROM exhibitors " +
							"INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId " +
							"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
							"INNER JOIN places ON booths.placeId = places.rowid " +
							"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
							"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
							"WHERE places.rowid = ? " +
							"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers " +
							"ORDER BY coalesce(upper(exhibitors.sort_text),upper(exhibitors.name))", 
							new String[] { Long.toString(locationFilter) });
						}
							
					} else {
						
						if (ExhibitorsListFragment.boothSort) {
							
							exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, " +
							"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, " +
							"count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
							"exhibitors.serverId as serverId  " +
							"FROM exhibitors " +
							"INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId " +
							"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
							"INNER JOIN places ON booths.placeId = places.rowid " +
							"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
							"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
							"WHERE places.rowid = ? AND (" + getKeywordFilters(constraint) + ") " +
							"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number " +
							"ORDER BY booths.number", 
							new String[] { Long.toString(locationFilter) });
						} else {
						
							exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, " +
							"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, " +
							"count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
							"exhibitors.sort_text as alphasort, exhibitors.serverId as serverId " +
							"FROM exhibitors " +
							"INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId " +
							"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
							"INNER JOIN places ON booths.placeId = places.rowid " +
							"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
							"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
							"WHERE places.rowid = ? AND (" + getKeywordFilters(constraint) + ") " +
							"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers " +
							"ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)", 
							new String[] { Long.toString(locationFilter) });
						}
					}
				} else {
					// assume we have to filter favorites and/or visited
					if (constraint == null) {
						
						if (ExhibitorsListFragment.boothSort) {
						
							exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, " +
							"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, " +
							"count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
							"exhibitors.serverId as serverId " +
							"FROM exhibitors " +
							"INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId " +
							"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
							"INNER JOIN places ON booths.placeId = places.rowid " +
							"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
							"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
							"WHERE places.rowid = ? AND " + args + " " +
							"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number " +
							"ORDER BY booths.number", 
							new String[] { Long.toString(locationFilter) });
						} else {
						
							exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, " +
							"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, " +
							"count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
							"exhibitors.sort_text as alphasort, exhibitors.serverId as serverId " +
							"FROM exhibitors " +
							"INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId " +
							"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
							"INNER JOIN places ON booths.placeId = places.rowid " +
							"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
							"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
							"WHERE places.rowid = ? AND " + args + " " +
							"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers " +
							"ORDER BY upper(exhibitors.sort_text)", 
							new String[] { Long.toString(locationFilter) });
						}
					} else {
						
						if (ExhibitorsListFragment.boothSort) {
						
							exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, " +
							"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, booths.number, " +
							"count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
							"exhibitors.serverId as serverId " +
							"FROM exhibitors " +
							"INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId " +
							"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
							"INNER JOIN places ON booths.placeId = places.rowid " +
							"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
							"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
							"WHERE places.rowid = ? AND " + args + " AND (" + getKeywordFilters(constraint) + ") " +
							"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, booths.number " +
							"ORDER BY booths.number", 
							new String[] { Long.toString(locationFilter) });
						} else {
						
							exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, " +
							"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers, " +
							"count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
							"exhibitors.sort_text as alphasort, exhibitors.serverId as serverId " +
							"FROM exhibitors " +
							"INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId " +
							"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
							"INNER JOIN places ON booths.placeId = places.rowid " +
							"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
							"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
							"WHERE places.rowid = ? AND " + args + " AND (" + getKeywordFilters(constraint) + ") " +
							"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers " +
							"ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)", 
							new String[] { Long.toString(locationFilter) });
						}
					}
				}
				
			} else if (!filterVisited && !filterFavorites) {
				
				// No category or location. Booth order uses implicit joins with aliases b, e and
				// be. The alphabetical form queries every exhibitor, with or without booths.
				if (constraint == null) {
					
					if (ExhibitorsListFragment.boothSort) {
					
						exhibitors = db.rawQuery("SELECT e.rowId as _id, e.name, e.alpha, e.rowColor, b.number, " +
						"count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
						"e.serverId as serverId " +
						"FROM booths b, exhibitors e, boothExhibitors be " +
						"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = e.rowId " +
						"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = e.rowid " +
						"WHERE b.rowId = be.boothId AND e.rowId = be.exhibitorId " +
						"GROUP BY e.rowid, e.name, e.rowColor, b.number " +
						"ORDER BY b.number", null);
					} else {
					
						exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name, alpha, rowColor, boothNumbers, " +
						"count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
						"exhibitors.sort_text as alphasort, exhibitors.serverId as serverId " +
						"FROM exhibitors " +
						"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
						"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
						"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.alpha, exhibitors.rowColor, boothNumbers " +
						"ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)", null);
					}
				} else {
					
					if (ExhibitorsListFragment.boothSort) {
						
						exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name, exhibitors.alpha, " +
						"exhibitors.rowColor, b.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) " +
						"AS videoCount, exhibitors.serverId as serverId " +
						"FROM exhibitors, booths b, boothExhibitors be " +
						"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
						"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
						"WHERE b.rowId = be.boothId AND exhibitors.rowId = be.exhibitorId AND " +
						"(" + getKeywordFilters(constraint) + ") " +
						"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, b.number " +
						"ORDER BY b.number", null);
					} else {
						exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name, exhibitors.alpha, " +
						"exhibitors.rowColor, boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) " + 
						"AS videoCount, exhibitors.sort_text as alphasort, exhibitors.serverId as serverId FROM exhibitors " +
						"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
						"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
						"WHERE (" + getKeywordFilters(constraint) + ") " +
						"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, boothNumbers " +
						" ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)", null); 
					}
				}
			} else {
				// assume we have to filter favorites and/or visited
				if (constraint == null) {
					
					// With filters but no category or location, the booth form is the one that
					// needs the "e." prefix built above.
					if (ExhibitorsListFragment.boothSort) {
					
						exhibitors = db.rawQuery("SELECT e.rowid as _id, e.name, e.alpha, e.rowColor, b.number, count(exhibitorHandouts.rowid) " +
						"AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, e.serverId as serverId " +
						"FROM booths b, exhibitors e, boothExhibitors be " +
						"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = e.rowId " +
						"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = e.rowid " +
						"WHERE b.rowId = be.boothId AND e.rowId = be.exhibitorId AND " + args + " " +
						"GROUP BY e.rowid, e.name, e.rowColor, b.number " +
						"ORDER BY b.number", null);
					} else {
					
						exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name, alpha, rowColor, boothNumbers, " +
						"count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
						"exhibitors.sort_text as alphasort, exhibitors.serverId as serverId " +
						"FROM exhibitors " +
						"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
						"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
						"WHERE " + args +
						"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, exhibitors.boothNumbers " +
						"ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)", null);
					}
				} else {
					
					if (ExhibitorsListFragment.boothSort) {
					
						exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name, exhibitors.alpha, " +
						"exhibitors.rowColor, b.number, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS " +
						"videoCount, exhibitors.serverId as serverId " +
						"FROM booths b, exhibitors, boothExhibitors be " +
						"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
						"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
						"WHERE b.rowId = be.boothId AND exhibitors.rowId = be.exhibitorId AND " + args + " AND " +
						"(" + getKeywordFilters(constraint) + ") " +
						"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, b.number " +
						"ORDER BY b.number", null);
					} else {
						exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name, alpha, rowColor, " +
						"boothNumbers, count(exhibitorHandouts.rowid) AS handoutCount, count(exhibitorVideos.rowid) AS videoCount, " +
						"exhibitors.sort_text as alphasort, exhibitors.serverId as serverId " +
						"FROM exhibitors " +
						"LEFT OUTER JOIN exhibitorHandouts ON exhibitorHandouts.exhibitorId = exhibitors.rowId " +
						"LEFT OUTER JOIN exhibitorVideos on exhibitorVideos.exhibitorId = exhibitors.rowid " +
						"WHERE " + args + " AND (" + getKeywordFilters(constraint) + ") " +
						"GROUP BY exhibitors.rowid, exhibitors.name, exhibitors.rowColor, boothNumbers " +
						"ORDER BY upper(exhibitors.alpha || exhibitors.sort_text)", null);
					}
				}
			}
			return exhibitors;
	    }
	    
	    /**
	     * Builds the search clause. Each word must appear in a field (words joined with AND),
	     * checked separately against name, booth numbers and description, and the three groups
	     * joined with OR. Since AND binds tighter than OR, "acme tools" matches when name has both
	     * words, or booth numbers have both, or description has both. Callers add the outer
	     * parentheses.
	     */
	    private String getKeywordFilters(String constraint) {
	    	// The text is split on single whitespace characters, so two spaces in a row produce an
	    	// empty word, whose pattern '%%' matches any non-null value.
	    	String[] keywords = constraint.split("\\s");
	    	
	    	StringBuilder name = new StringBuilder();
	    	StringBuilder description = new StringBuilder();
	    	StringBuilder boothNumbers = new StringBuilder();
	    	
	    	for (int i = 0; i < keywords.length; i++) {
	    		// escape quotes so the keyword stays inside the LIKE literal
	    		String keyword = keywords[i].replace("'", "''");
	    		if (i > 0) {
	    			name.append(" AND ");
	    			description.append(" AND ");
	    			boothNumbers.append(" AND ");
	    		}
	    		
	    		name.append("exhibitors.name LIKE '%").append(keyword).append("%'");
	    		description.append("exhibitors.boothNumbers LIKE '%").append(keyword).append("%'");
	    		boothNumbers.append("exhibitors.description LIKE '%").append(keyword).append("%'");
	    	}
	    	// Joins the field groups with OR in the order name, booth numbers, description. Every
	    	// keyword query names the table "exhibitors" without an alias, matching these column
	    	// references.
	    	name.append(" OR ").append(description);
	    	name.append(" OR ").append(boothNumbers);
	    	return name.toString();
	    }

		/**
		 * Turns a booth-order cursor into booth-range sections. Each row becomes an Exhibitor with
		 * its booth group, and the list is sorted by group then booth number. Optional
		 * sub-categories and a Featured section come first, then one section per group display
		 * name such as "A500 - A599", with ungrouped exhibitors last under an empty title. Closes
		 * the cursor.
		 */
		private SeparatedListAdapter setupBoothSortAdapter(Cursor c) {
			ArrayList<Exhibitor> exhibitorsList = new ArrayList<Exhibitor>();
			// Columns are found by name, so the differing table prefixes among booth queries do
			// not matter.
			int idIndex = c.getColumnIndex("_id");
			int nameIndex = c.getColumnIndex("name");
			int alphaIndex = c.getColumnIndex("alpha");
			int colorIndex = c.getColumnIndex("rowColor");
			int numberIndex = c.getColumnIndex("number");
			int serverIdIndex = c.getColumnIndex("serverId");
			int videoCountIndex	= c.getColumnIndex("videoCount");
			int handoutCountIndex = c.getColumnIndex("handoutCount");
			c.getColumnIndex("noteCount");
			// Bookmarks and notes are fetched once as server-id lists and matched per row, instead
			// of one query per exhibitor.
			ArrayList<String> bookmarked = UserDatabase.getBookmarkedExhibitors(activity);
			ArrayList<String> annotated = UserDatabase.getExhibitorsWithNotes(activity);
			
			// Featured exhibitors are looked up only for a category view with no search text,
			// using the base class's current filter text.
			String constraint = getFilterText();
			
			// only get featured exhibitors if we are not filtering the list
			ArrayList<String> featuredExhibitors = null;
			if (categoryFilter > 0 && (constraint == null || constraint.length() == 0)) {
				featuredExhibitors = getFeaturedExhibitorsByCategory(activity, categoryFilter);
			}
			ArrayList<Exhibitor> featuredExhibitorsList = new ArrayList<Exhibitor>();
				
			while (c.moveToNext()) {
				Exhibitor e = new Exhibitor(activity);
				e.rowId = c.getLong(idIndex);
				e.serverId = c.getString(serverIdIndex);
				e.name = c.getString(nameIndex);
				e.alpha = c.getString(alphaIndex);
				e.rowColor = c.getString(colorIndex);
				e.number = c.getString(numberIndex);
				// Fills group, groupNumber and groupDisplayName from the booth number just read.
				calculateExhibitorGroup(e);
				e.bookmarked = bookmarked.contains(c.getString(serverIdIndex));
				e.hasVideos	= (c.getInt(videoCountIndex) > 0 ? true : false);
				e.hasHandouts  = (c.getInt(handoutCountIndex) > 0 ? true : false);
				e.hasNotes  = annotated.contains(c.getString(serverIdIndex));
				exhibitorsList.add(e);
				
				// if this exhibitor is a featured exhibitor, then add them to the
				// featuredExhibitorsList
				if (featuredExhibitors != null && featuredExhibitors.contains(e.serverId)) {
					featuredExhibitorsList.add(e);
				}
			}
			// sort the exhibitors list by group then booth number
			Collections.sort(exhibitorsList);
			
			// Featured entries follow the same group and booth ordering.
			if (!featuredExhibitorsList.isEmpty()) {
				// sort the featured exhibitors list
				Collections.sort(featuredExhibitorsList);
			}
			
			SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
			List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
			// Resets the inherited section tracking so the first group opens a new section.
			// shouldNormalize is false here and true in the alphabetical builder.
			resetPreviousSection();
			shouldNormalize = false;
			
			// setupCategories adds its section to the same adapter and returns it, so
			// sub-categories come first.
			if (showingCatsList) {
				adapter = setupCategories(adapter);
			}
			
			if (!exhibitorsList.isEmpty()) {
				// Translations load before any exhibitor item is made, because createItem reads
				// this map for every exhibitor row.
				exhibitorNameTranslations = Utils.getAllTranslationsForField(activity, "name", "exhibitor", language);
				
				// add featured exhibitors if any exist
				if (!featuredExhibitorsList.isEmpty()) {
					for (Exhibitor e : featuredExhibitorsList) {
						tempList.add(createItem(Long.toString(e.rowId), e.name, e.number, e.rowColor, "exhibitor", null, e.bookmarked, e.hasVideos, e.hasHandouts, e.hasNotes));
					}
					// The Featured section title is localized, and tempList is replaced so the
					// normal groups start from an empty list.
					adapter.addSection(SyncEngine.localizeString(activity, "Featured %%Exhibitors%%", "Featured %%Exhibitors%%", CAPTION_CONTEXT), new ExhibitorListAdapter(activity, tempList));
					tempList = new LinkedList<Map<String, String>>(); 
				}
				
				// add normal exhibitors
				for (Exhibitor e : exhibitorsList) {
					
					// use the booth group as the section name
					currentSection = e.groupDisplayName;
					// When the group display name changes, the items gathered so far become a
					// section titled with the previous group.
					if (isListItemInNewSection()) {
						adapter.addSection(previousSection, new ExhibitorListAdapter(activity, tempList));
						tempList = new LinkedList<Map<String, String>>();
					}
					previousSection = currentSection;
					tempList.add(createItem(Long.toString(e.rowId), e.name, e.number, 
							e.rowColor, "exhibitor", null, e.bookmarked, e.hasVideos, e.hasHandouts, e.hasNotes));
				}
				// Closes the last group's section after the loop.
				adapter.addSection(previousSection, new ExhibitorListAdapter(activity, tempList));
			}
			c.close();
			return adapter;
		}

		/**
		 * Turns an alphabetical cursor into letter sections. _id (0), name (1), rowColor (3) and
		 * boothNumbers (4) are read by position, so the alphabetical queries must keep that column
		 * order. alphasort, the counts and serverId are read by name.
		 */
		private SeparatedListAdapter setupListAdapter(Cursor exhibitors) {
			ArrayList<Exhibitor> exhibitorsList = new ArrayList<Exhibitor>();
			int alphaSortIndex = exhibitors.getColumnIndex("alphasort");
			int videoCountIndex = exhibitors.getColumnIndex("videoCount");
			int handoutCountIndex = exhibitors.getColumnIndex("handoutCount");
			int serverIdIndex = exhibitors.getColumnIndex("serverId");
			
			ArrayList<String> bookmarked = UserDatabase.getBookmarkedExhibitors(activity);
			ArrayList<String> annotated = UserDatabase.getExhibitorsWithNotes(activity);
			
			String constraint = getFilterText();
			
			// only get featured exhibitors if we are not filtering the list
			List<String> featuredExhibitors = null;
			if (categoryFilter > 0 && (constraint == null || constraint.length() == 0)) {
				featuredExhibitors = getFeaturedExhibitorsByCategory(activity, categoryFilter);
			}
			List<Exhibitor> featuredExhibitorsList = new ArrayList<Exhibitor>();
			
			while (exhibitors.moveToNext()) {
				
				Exhibitor exhibitor = new Exhibitor(activity);
				exhibitor.rowId = exhibitors.getLong(0);
				exhibitor.serverId = exhibitors.getString(serverIdIndex);
				exhibitor.name = exhibitors.getString(1);
				exhibitor.boothNumbers = exhibitors.getString(4);
				
				// add additional booth numbers from the exhibitor's booth attributes
				if (exhibitorAttriBooths.containsKey(exhibitor.rowId)) {
					if (exhibitor.boothNumbers != null && exhibitor.boothNumbers.length() > 0) {
						exhibitor.boothNumbers = exhibitor.boothNumbers + ", " + exhibitorAttriBooths.get(exhibitor.rowId);
					} else {
						exhibitor.boothNumbers = exhibitorAttriBooths.get(exhibitor.rowId);
					}
				}
				exhibitor.rowColor = exhibitors.getString(3);
				exhibitor.type = "exhibitor";
				// Exhibitor rows carry no count; only category rows use ITEM_COUNT.
				exhibitor.count = null;
				exhibitor.sortText = exhibitors.getString(alphaSortIndex);
				exhibitor.bookmarked = bookmarked.contains(exhibitors.getString(serverIdIndex));
				exhibitor.hasVideos = exhibitors.getInt(videoCountIndex) > 0;
				exhibitor.hasHandouts = exhibitors.getInt(handoutCountIndex) > 0;
				exhibitor.hasNotes = annotated.contains(exhibitors.getString(serverIdIndex));
				exhibitorsList.add(exhibitor);
				
				// if this exhibitor is a featured exhibitor, then add them to the
				// featuredExhibitorsList
				if (featuredExhibitors != null && featuredExhibitors.contains(exhibitor.serverId)) {
					featuredExhibitorsList.add(exhibitor);
				}
			}
			exhibitors.close();
			// Sorted with SortableListData's ordering, since group is null for these objects.
			Collections.sort(exhibitorsList);
			
			if (!featuredExhibitorsList.isEmpty()) {
				// sort the featured exhibitors list
				Collections.sort(featuredExhibitorsList);
			}
			
			SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
			List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
			resetPreviousSection();
			shouldNormalize = true;
			
			// This check looks for any child category. setupCategories still lists only children
			// with exhibitors and adds no section when none qualify.
			if (categoryFilter > 0 && FMDatabase.queryHasResults(activity, "SELECT rowid FROM categories WHERE parentId = ?", 
					new String[] { Long.toString(categoryFilter) })) {
				adapter = setupCategories(adapter);
			}
						
			if (!exhibitorsList.isEmpty()) {
				exhibitorNameTranslations = Utils.getAllTranslationsForField(activity, "name", "exhibitor", language);
				
				// add featured exhibitors if any exist
				if (!featuredExhibitorsList.isEmpty()) {
					for (Exhibitor e : featuredExhibitorsList) {
						tempList.add(createItem(Long.toString(e.rowId), e.name, e.boothNumbers, 
								e.rowColor, "exhibitor", null, e.bookmarked, e.hasVideos, e.hasHandouts, e.hasNotes));
					}
					adapter.addSection(SyncEngine.localizeString(activity, "Featured %%Exhibitors%%", "Featured %%Exhibitors%%", CAPTION_CONTEXT), new ExhibitorListAdapter(activity, tempList));
					tempList = new LinkedList<Map<String, String>>(); 
				}
				
				// add regular exhibitors
				for (Exhibitor e : exhibitorsList) {
					// Exhibitors with a null or blank sort text are not listed. The section key is
					// the upper-cased first character of the sort text, with digits and the listed
					// symbols folded into "#": "3M" goes under "#" and "acme" under "A".
					if (e.sortText != null && e.sortText.trim().length() > 0) {
						String firstChar = e.sortText.toUpperCase().substring(0, 1);
						if (firstChar.matches("[0-9!@#$%^&*\\-+=]")) {
							firstChar = "#";
						}
						currentSection = firstChar;
						if (isListItemInNewSection()) {
							// Section titles come from the inherited getSectionTitle, not from
							// currentSection directly.
							adapter.addSection(getSectionTitle(), new ExhibitorListAdapter(activity, tempList));
							tempList = new LinkedList<Map<String, String>>();
						}
						previousSection = currentSection;
						
						tempList.add(createItem(Long.toString(e.rowId), e.name, e.boothNumbers, 
								e.rowColor, e.type, e.count, e.bookmarked, e.hasVideos, e.hasHandouts, e.hasNotes));
					}
				}
				// Closes the last letter section after the loop.
				adapter.addSection(getSectionTitle(), new ExhibitorListAdapter(activity, tempList));
				
				exhibitors.close();
			}
			return adapter;
		}
		
		/**
		 * Work out which 'group' an exhibitor resides in.  The groups are hundreds of booths,
		 * e.g. booth A555 falls in the group A500 - A599
		 */
		private void calculateExhibitorGroup(Exhibitor e) {
			
			// Example "A555": scanning from the end finds digits at indexes 3, 2 and 1 and stops
			// at "A". The digits "555" give group number 500 and prefix "A", so the group is
			// "A500" and the title "A500 - A599". "12-305" gives "12-300 - 12-399".
			String boothNumber = e.number;
			
			// A missing booth number gives the empty group, sorted last under an empty title.
			if (boothNumber == null || boothNumber.length() == 0) {
				e.group = EMPTY_GROUP;
				e.groupDisplayName = "";
				return;
			}
			
			// find the last number or numbers after any letters
			int finalDigitsStart = -1;
			int finalDigitsEnd	 = -1;
			
			// Scans backwards for the last run of digits; finalDigitsEnd is the run's last index
			// and finalDigitsStart its first. Non-digits after the run are skipped, so "A12B" uses
			// "12" and the trailing "B" is dropped from the group.
			for (int i = boothNumber.length() - 1; i >= 0; i--) {
				char c = boothNumber.charAt(i);
				
				if (Character.isDigit(c)) {
					if (finalDigitsEnd == -1) {
						finalDigitsEnd = i;
					}
					
					finalDigitsStart = i;
				} else {
					if (finalDigitsEnd != -1) {
						break; // if we have started with a digit, then stop
					}
				}
			}
			
			// if we have no final numbers (maybe the whole thing is alpha text?),
			// then use the empty group
			if (finalDigitsStart == -1 && finalDigitsEnd == -1) {
				e.group 			= EMPTY_GROUP;
				e.groupDisplayName 	= "";
				return;
			}
			
			// ok, work out which hundreds block this last number falls into
			long groupNumber;
			
			// A one-digit run takes the branch that reads the character itself; longer runs are
			// parsed as an integer.
			if (finalDigitsStart == finalDigitsEnd) {
				char c = boothNumber.charAt(finalDigitsStart);
				groupNumber = Math.round(Math.floor((c / 100)) * 100);
			} else {
				// Integer division drops the last two digits before multiplying back: 555/100 is
				// 5, giving 500. For "A12B", 12 gives 0, so that booth falls in "A0 - A99".
				int tempNum = Integer.parseInt(boothNumber.substring(finalDigitsStart, finalDigitsEnd + 1));
				double flooredTempNum = Math.floor((tempNum / 100)) * 100;
				groupNumber = Math.round(flooredTempNum);
			}
			e.groupNumber = groupNumber;
			
			// work out any prefix text for this section
			String groupText = null;
			
			// Everything before the digit run becomes prefix text, including digits that a dash or
			// letter separates from the run.
			if (finalDigitsStart > 0) {
				// this implies we have preceding text or numbers that we should keep with the
				// section name
				groupText = boothNumber.substring(0, finalDigitsStart);
			}
			
			// build the group display name
			StringBuilder group = new StringBuilder("");
			
			if (groupText != null) {
				group.append(groupText);
			}
			group.append(Long.toString(groupNumber));
			
			String groupDisplayText = group.toString();
			groupDisplayText += " - ";
			
			if (groupText != null) {
				groupDisplayText += groupText;
			}
			// The upper bound is groupNumber + 99, so each range spans one hundred booth numbers.
			groupDisplayText += (groupNumber + 99);
			
			// set the groups for this exhibitor
			e.group 			= group.toString().trim();
			e.groupDisplayName	= groupDisplayText.trim();
		}
	}
	
	/**
	 * Adds a "Sub-Categories" section listing direct children of the current category that have
	 * exhibitors, ordered by name. It runs on the load task's background thread, so hiding the
	 * booth-sort toggle is posted to the UI thread. The toggle is hidden whenever this runs, even
	 * if no child qualifies.
	 */
	private SeparatedListAdapter setupCategories(SeparatedListAdapter adapter) {
		
		activity.runOnUiThread(
			new Runnable() {
				public void run() {
					parentView.findViewById(R.id.toggleBoothSort).setVisibility(View.GONE);
				}
			});
		
		// add sub-categories to table
		Cursor cat = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid as _id, name, exhibitorCount " +
				"FROM categories WHERE parentId = ? AND exhibitorCount > 0 ORDER BY upper(name)",
				new String[] {Long.toString(categoryFilter)});
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
		String section = SyncEngine.localizeString(activity, "Sub-Categories", "Sub-Categories", "Exhibitors");
		
		while (cat.moveToNext()) {
			// Category items carry the child row id and its exhibitor count. Their type "category"
			// makes onItemClick open a nested list and skips the translation lookup in createItem.
			tempList.add(createItem(cat.getString(0), cat.getString(1), null,
					null, "category", cat.getString(2), false, false, false, false));
		}
		numberOfCategoriesDisplayed = cat.getCount();
		// An empty result adds no section, so no "Sub-Categories" header appears without rows.
		if (numberOfCategoriesDisplayed > 0) {
			adapter.addSection(section, new ExhibitorCategoriesAdapter(activity, tempList));
		}
		cat.close();
		
		return adapter;
	}
	
	/**
	 * Builds one row map. An exhibitor title is replaced by a translation keyed by row id when one
	 * exists. The type check comes first, so category items never read the translation map, which
	 * may not be loaded yet. For example createItem("7", "Acme", "A1", "-1", "exhibitor", null,
	 * true, false, true, false) stores the plain fields plus the bookmarked and handouts keys.
	 */
	public Map<String, String> createItem(String rowid, String title, String boothNumbers, 
			String rowColor, String type, String count, boolean bookmarked, boolean hasVideos, 
			boolean hasHandouts, boolean hasNotes) {
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_ROWID, rowid);
		
		// substitute title (name) translation when type (exhibitor)
		title = (type.equals("exhibitor") && exhibitorNameTranslations.containsKey(rowid)) ? exhibitorNameTranslations.get(rowid) : title;
		item.put(ITEM_TITLE, title);
		item.put(ITEM_BOOTHS, boothNumbers);
		item.put(ITEM_ROWCOLOR, rowColor);
		item.put(ITEM_TYPE, type);
		item.put(ITEM_COUNT, count);
		if (bookmarked) {
			item.put(ITEM_BOOKMARKED, "true");
		}
		if (hasVideos) {
			item.put(ExhibitorsListFragment.ITEM_VIDEOS, "true");
		}
		if (hasHandouts) {
			item.put(ExhibitorsListFragment.ITEM_HANDOUTS, "true");
		}
		if (hasNotes) {
			item.put(ExhibitorsListFragment.ITEM_NOTES, "true");
		}
		return item;
	}
	
	/**
	 * Row adapter for the sub-category section, using the menu layout and the category disclosure
	 * icon.
	 */
	private class ExhibitorCategoriesAdapter extends BaseAdapter {
		
		Context ctx;
		List<Map<String, String>> items;
		
		public ExhibitorCategoriesAdapter(Context ctx, List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
		}
		public int getCount() {
			return items.size();
		}

		public Object getItem(int i) {
			return items.get(i);
		}

		public long getItemId(int i) {
			// Unlike the exhibitor adapter, ids here are category row ids parsed from the item
			// map.
			return Long.valueOf((items.get(i)).get(ITEM_ROWID));
		}
		public View getView(int position, View view, ViewGroup parent) {
			// get view holder
			ListViewHolder holder;
			if (view == null) {
				view = ListUtils.getMenuLayout(ctx);
				
				holder = new ListViewHolder();
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.arrow = (ImageView) view.findViewById(R.id.arrow);
				// The category arrow is loaded once per created view and kept when the view is
				// recycled.
				imageLoader.displayImage(categoryDisclosureIconPath, holder.arrow, imageDisplayOptions);
				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}
			
			Map<String, String> item = items.get(position);
			// The title shows the name with its exhibitor count, for example "Software (12)".
			holder.listTitle.setText(item.get(ITEM_TITLE) + " (" + item.get(ITEM_COUNT) + ")");
			
			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
			return view;
		}
	}
	
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
	
		// The "type" and "rowid" literals match ITEM_TYPE and ITEM_ROWID in maps from both row
		// adapters.
		Map<String, String> item = (Map<String, String>) l.getAdapter().getItem(position);
		
		Fragment f;
		Bundle bundle = new Bundle();
		
		// Exhibitor rows open ExhibitorDetailFragment with argument "id". Category rows open a new
		// ExhibitorsListFragment with "categoryId", which narrows the list to that sub-category.
		if (item.get("type").equals("exhibitor")) {
			f = new ExhibitorDetailFragment();
			bundle.putLong("id", Long.valueOf(item.get("rowid")));
		} else {
			f = new ExhibitorsListFragment();
			bundle.putLong("categoryId", Long.valueOf(item.get("rowid")));
		}
		f.setArguments(bundle);
		
		// The new fragment is added only when the host is a FragmentLauncher; it is added through
		// PanesActivity.
		if (activity != null && activity instanceof FragmentLauncher) {
    		((PanesActivity)activity).addFragment(this, f);
		}
		l.clearFocus();
	}
	
	/**
	 * The active mode's button gets the black background and white text; the other gets white with
	 * black text.
	 */
	private void updateBoothSortButtons() {
		TextView alphaTxt = (TextView) parentView.findViewById(R.id.alphaTxt);
		TextView numericText = (TextView) parentView.findViewById(R.id.numericTxt);
		
		if (black == null) {
			black = getResources().getDrawable(R.drawable.black);
		}
		if (white == null) {
			white = getResources().getDrawable(R.drawable.white);
		}

		if (ExhibitorsListFragment.boothSort) {
			numericText.setBackgroundDrawable(black);
			alphaTxt.setBackgroundDrawable(white);
			numericText.setTextColor(Color.WHITE);
			alphaTxt.setTextColor(Color.BLACK);
		} else {
			numericText.setBackgroundDrawable(white);
			alphaTxt.setBackgroundDrawable(black);
			numericText.setTextColor(Color.BLACK);
			alphaTxt.setTextColor(Color.WHITE);
		}
	}

	// Overflow menu methods

	private String[] getOverflowMenuItems() {

		// Order matters: index 0 is the bookmark filter and index 1 the visit filter, matching the
		// positions handled by the menu's click listener.
		String bookmarkFilterString = SyncEngine.localizeString(activity, "Filter by Bookmarks", "Filter by Bookmarks", CAPTION_CONTEXT);
		String visitedFilterString = SyncEngine.localizeString(activity, "Filter by Visits", "Filter by Visits", CAPTION_CONTEXT);
		
		return new String[] {bookmarkFilterString, visitedFilterString};
	}

	/**
	 * Builds the overflow filter menu on the reused icon view. Picking an entry flips the matching
	 * filter, rebuilds the popup adapter, clears the search text and reloads from the first row.
	 */
	private ImageView getExhibitorsOverflowMenu() {
		if (overflowMenuIcon == null) {
			overflowMenuIcon = new ImageView(activity);
		}
		ImageView v = getBaseOverflowMenu(overflowMenuIcon, getOverflowMenuItems(), new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				/*
				 * filter options indexes:
				 *  0: bookmarks
				 *  1: visits
				 */
				if (position == 0) {
					
					// toggle the bookmark filter
					filterFavorites = (!filterFavorites);
					
				} else if (position == 1) {
					
					// toggle the visit filter
					filterVisited = (!filterVisited);
				}
				
				// update the caption
				listPopupWindow.setAdapter(new OverflowAdapter(activity, R.layout.popout_menu_row, getOverflowMenuItems(), ExhibitorsListFragment.this));
				
				// reset search bar to clear auto-searches
				resetSearchText();
				
				// The reload reads the flipped filter fields in getExhibitorCursor.
				setupExhibitorsList(0);
			}
		});
		return v;
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		// The overflow filter menu is the one item this fragment adds to the action bar.
		menuItems.add(getExhibitorsOverflowMenu());
	}
	
	public void toggleBookmarked() {
		if (filterFavorites) {
			Utils.getActionBarFavoriteSelectedDrawable(activity);
		} else {
			Utils.getActionBarFavoriteUnSelectedDrawable(activity);
		}
	}

	public void toggleVisited() {
		if (filterVisited) {
			Utils.getActionBarVisitedSelectedDrawable(activity);
		} else {
			Utils.getActionBarVisitedUnSelectedDrawable(activity);
		}
	}

	/**
	 * Saves the first visible row so the next reload can return to it.
	 */
	@Override
	public void onPause() {
		super.onPause();

		ListView lv = (ListView) parentView
				.findViewById(android.R.id.list);
		// Stored in the inherited scrollPosition, which InitializeFragmentTask passes to
		// setupExhibitorsList.
		scrollPosition = lv.getFirstVisiblePosition();
	}
	
	/**
	 * Returns server ids of the category's featured exhibitors, or an empty list when it has none.
	 * The adapter builders compare these ids with each row's serverId.
	 */
	public ArrayList<String> getFeaturedExhibitorsByCategory(Context ctx, long categoryId) {
		ArrayList<String> featured = new ArrayList<String>();
		Cursor exhibitors = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitorServerId FROM categoryFeaturedExhibitors WHERE categoryId = ?", new String[] {Long.toString(categoryId)});
		while (exhibitors.moveToNext()) {
			featured.add(exhibitors.getString(0));
		}
		exhibitors.close();
		return featured;
	}
	
	/**
	 * When the base class marks the list invalid, setup reruns without resetting the title and the
	 * flag is cleared.
	 */
	@Override
	public void onResume() {
	    super.onResume();
	    
	    if (listInvalidated) {	    	
	    	// The position is captured before init, because init only starts an asynchronous task;
	    	// the selection is applied to the list currently shown.
	    	int index = getListView().getFirstVisiblePosition();
	    	init(false);
		    listInvalidated = false;
		    
		    if (index > 0) {
	    		getListView().setSelectionFromTop(index, 0);
	    	}
	    }
	}
}
