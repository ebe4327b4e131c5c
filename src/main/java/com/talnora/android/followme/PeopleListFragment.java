/*
 * Shows a searchable list of people from the local database, sorted and split into alphabetical
 * sections, optionally limited to one group named by the "groupName" argument or, when
 * filterFavorites is set, to names found in the user database's userPersonTags table.
 * InitializePeopleListTask first prepares image loading and theme metrics on the UI thread, then
 * builds the first adapter in the background, and finally wires up the search box, list styling
 * and item clicks. After that, each text change runs SearchPeopleTask and the sync button runs
 * SyncPeopleTask, and both rebuild the whole adapter through setupPeopleList. That method prepares
 * the favorites clause, getPeopleCursor picks one of four queries, and setupListAdapter groups the
 * rows into sections while filling rowIdMap, which onItemClick reads to open a person's detail
 * view.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

public class PeopleListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener{
	
	public static final String TAG = "PeopleListFragment";
	
    public static final String ITEM_TITLE = "title";
    public static final String ITEM_ROWID = "rowid";
    public static final String ITEM_PHOTOURL = "photoUrl";
    
    String defaultImagePath;
    DisplayImageOptions options;
    private static final int imageSize = 30;
    ImageLoader imageLoader;
    DisplayImageOptions imageDisplayOptions;
    String disclosureIconPath;
    DisplayImageOptions attendeeOptions;
    JSONObject tableMetrics;
    JSONObject rowMetrics;
    JSONObject listMetrics;
    
    /**
     * Maps absolute list positions, which also count section header rows, to people.rowId values;
     * it is replaced each time an adapter is built, so it always matches the adapter that was set
     * last.
     */
    HashMap<Integer,Long> rowIdMap;
    
    /**
     * Shared by sync runs: onPreExecute shows it only when it is null, and onPostExecute dismisses
     * it and clears it, so overlapping syncs do not stack dialogs.
     */
    ProgressDialog pd;
    
    /**
     * Holds a SQL fragment such as people.name IN('Ann','Bob') while filtering favorites, and null
     * otherwise; getPeopleCursor pastes it straight into the WHERE clause.
     */
    StringBuilder bookmarks;
    
    boolean filterFavorites = false;
    
    private static final String CAPTION_CONTEXT = "People";
	/**
	 * Set in the background by InitializePeopleListTask when any person has a photo URL; when
	 * false, rows hide their image view and load no photo.
	 */
	boolean displayPeoplePhotos;
	
	String groupName = null;
	
	public PeopleListFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        setTimedAction(CAPTION_CONTEXT);
        
        init();
    }
	
	private void init() {
    	new InitializePeopleListTask().execute();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	//save scroll position
		ListView lv = (ListView)parentView.findViewById(android.R.id.list);
		scrollPosition = lv.getFirstVisiblePosition();
	}
    
    public void onResume() {
    	super.onResume();
    	//set scroll position
		if (scrollPosition > 0) {
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			lv.setSelectionFromTop(scrollPosition, 0);
		}
    }

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		ImageView sync = new ImageView(activity);
		sync.setClickable(true);
		sync.setImageResource(R.drawable.sync_ab);
		sync.setScaleType(ImageView.ScaleType.FIT_XY);
		sync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				syncPeople();
			}
		});
		menuItems.add(sync);  	
	}
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PersonDetailFragment personDetailFragment = new PersonDetailFragment();
		Bundle args = new Bundle();
		// The click position counts section headers, which is the same numbering setupListAdapter
		// used when it filled rowIdMap.
		args.putLong("id", rowIdMap.get(position));
		personDetailFragment.setArguments(args);
		addFragment(personDetailFragment);
	}
    
    public class PeopleAdapter extends BaseAdapter {
		Context ctx;
		List<Map<String,String>> items;
		
		public PeopleAdapter(Context ctx, List<Map<String, String>> items) {
			super();
			this.ctx = ctx;
			this.items = items;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Holder pattern: a new row is inflated and its disclosure arrow loaded only once, and
			// a recycled row reuses its holder, so only the title and photo are set on each call.
			View vi=v;
			ListViewHolder holder;
			
			if(v==null){
				vi = ListUtils.getListLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView)vi.findViewById(R.id.list_complex_title);
				holder.listImage = (ImageView)vi.findViewById(com.facebook.android.R.id.button);
				if (displayPeoplePhotos) {
					holder.listImage.setImageResource(R.drawable.nopicture2);
					holder.listImage.setVisibility(View.VISIBLE);					
					holder.listImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				} else {
					holder.listImage.setVisibility(View.GONE);
				}
				
		        ImageView disclosure = (ImageView)vi.findViewById(R.id.arrow);
		        imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);
		        vi.setTag(holder);
				
			} else {
				holder = (ListViewHolder)v.getTag();
			}
			
		
			Map<String,String> map = items.get(position);
			holder.listTitle.setText(map.get(ITEM_TITLE));
			if (displayPeoplePhotos) {
				if (map.get(ITEM_PHOTOURL) != null && map.get(ITEM_PHOTOURL).length() > 0) {
					imageLoader.displayImage(map.get(ITEM_PHOTOURL), holder.listImage, attendeeOptions);
				} else {
					// An empty URI is still passed to the loader, so a recycled image view is
					// reassigned to this row instead of keeping the previous person's photo.
					imageLoader.displayImage("", holder.listImage, attendeeOptions);
				}
			}
			
			
			return vi;
		}
		
	}
	
	public void syncPeople() {
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2(){

            @Override
            public void onConnectionDetermined(boolean isConnected, boolean isAsync) {
                // A sync starts only when the check reports a connection and the answer came back
                // synchronously.
                if (isConnected && !isAsync) {
                	new SyncPeopleTask().execute();
                }				
            }
        });
	}
    
    private class SyncPeopleTask extends AsyncTask<Void, Void, ListAdapter> {
		@Override
		public void onPreExecute() {
			if (pd == null) {
	            pd = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Syncing"), SyncEngine.localizeString(activity, "Updating %%Attendees%%...")); 
			}
		}

		@Override
		protected ListAdapter doInBackground(Void... params) {
			SyncEngine.syncPeople(activity);
			// Reads the current search text so the list rebuilt after the sync keeps the user's
			// filter.
			String constraint = etSearchText.getText().toString();
			return setupPeopleList(constraint);
		}

		@Override
		public void onPostExecute(ListAdapter listAdapter) {
			
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
			// The view may already be gone when the sync ends; in that case the dismissed dialog
			// is the only result.
			if (parentView != null) {
				ListView lv = (ListView)parentView.findViewById(android.R.id.list);
				lv.setAdapter(listAdapter);
			}
			
			
		}
	}
    
    private ListAdapter setupPeopleList(String constraint) {
    	resetPreviousSection();

		// The group argument is read again on every rebuild, and without it groupName goes back to
		// null so that all people are listed.
		Bundle extras = getArguments();
		if (extras != null && extras.containsKey("groupName")) {
			groupName = extras.getString("groupName");
			setTimedId(groupName);
		} else {
			groupName = null;
		}
		
		if(filterFavorites) {
			// Builds the IN list from every tagged name, with commas only between entries; if the
			// tag table is empty the result is IN(), which SQLite accepts and which matches no
			// row.
			Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT name FROM userPersonTags", null);
			bookmarks = new StringBuilder();
			bookmarks.append("people.name IN(");
			boolean first = true;
			while (c.moveToNext()) {
				if (first) {
					first = false;
				} else {
					bookmarks.append(',');
				}
				bookmarks.append('\'');
				// escape quotes for the SQL string literal
				String name = c.getString(0);
				bookmarks.append(name != null ? name.replace("'", "''") : null);
				bookmarks.append('\'');
			}
			bookmarks.append(")");
			c.close();
		} else {
			bookmarks = null;
		}
		
		// The cursor is consumed and closed inside setupListAdapter.
		return setupListAdapter(getPeopleCursor(constraint));
    }
    
    private Cursor getPeopleCursor(CharSequence constraint) {
    	String searchFilterText = "";
    	
    	// A null constraint, as on the first load, adds no search clause; an empty string still
    	// adds one, and LIKE '%%' matches any row where at least one of the four columns is
    	// non-null.
    	if (constraint != null) {
    		// escape quotes for the SQL string literals
    		String escaped = constraint.toString().replace("'", "''");
	    	// Doubling quotes keeps input inside the literal, so O'Brien becomes '%O''Brien%'. The
	    	// same text is matched against name, title, company and bio.
	    	searchFilterText =  "AND (people.name LIKE '%"+escaped+"%' OR people.title LIKE '%"+escaped+"%' OR " +
							"people.company LIKE '%"+escaped+"%' OR people.bio LIKE '%"+escaped+"%')";
    	}
    	
    	Cursor people;
    	// Four query shapes: with or without the favorites clause, crossed with all people or a
    	// join to peopleGroups on personID, where the group name is bound as a parameter. Each
    	// returns the columns _id, name, alpha and photoUrl in that order, which setupListAdapter
    	// relies on.
    	if (filterFavorites && bookmarks != null) {
			if (groupName == null) {
				people = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId as _id, name, sortText as alpha, photoUrl FROM people WHERE "+bookmarks.toString()+" AND hide = 0 " + searchFilterText +" ORDER BY upper(sortText)",null);
			} else {
				people = FMDatabase.getDatabase(activity).rawQuery("SELECT people.rowId as _id, people.name, sortText as alpha, photoUrl FROM people,peopleGroups WHERE "
						+bookmarks.toString() + "AND people.hide = 0 AND people.rowId = peopleGroups.personID AND peopleGroups.groupName = ? " +
						searchFilterText +" ORDER BY upper(people.sortText)", new String[]{groupName});
	    	}
    	} else {
			if (groupName == null) {
				people = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId as _id, name, sortText as alpha, photoUrl FROM people WHERE hide = 0 "+searchFilterText+" ORDER BY upper(sortText)",null);
			} else {
				people = FMDatabase.getDatabase(activity).rawQuery("SELECT people.rowId as _id, people.name, sortText as alpha, photoUrl FROM people, peopleGroups WHERE people.rowId = peopleGroups.personID AND peopleGroups.groupName = ? AND hide = 0 " +
						searchFilterText +" ORDER BY upper(people.sortText)", new String[]{groupName});
			}
		}
    	return people;
    }
    
    /**
     * Copies each cursor row into a Person by column index, closes the cursor, sorts the list by
     * SortableListData's ordering, and then walks it to cut sections wherever getSection changes.
     */
    private SeparatedListAdapter setupListAdapter(Cursor people) {    	
		resetPreviousSection();
    	
		ArrayList<Person> personsList = new ArrayList<Person>();
		
		while(people.moveToNext()) {
			Person c = new Person(activity);
			c.rowid = people.getString(0);
			c.name = people.getString(1);
			c.sortText = people.getString(2);
			c.photoUrl = people.getString(3);
			
			personsList.add(c);
		}
		people.close();
		
		Collections.sort(personsList);
	
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
		List<Map<String,String>> tempList = new LinkedList<Map<String,String>>();
		rowIdMap = new HashMap<Integer,Long>();
		// i starts at 1 and is raised once more for each new section, so keys skip one position
		// for each header row. For example, if Ann and Abe in section A are keyed 1 and 2, then i
		// is 3 when Bob opens section B; the extra increment makes it 4, and 3 is left for B's
		// header.
		int i = 1;
		// With no people, the adapter is returned with no sections and rowIdMap stays empty.
		if(!personsList.isEmpty()) {
			for(Person person: personsList) {
				currentSection = person.getSection();
				if(isListItemInNewSection()) {
					adapter.addSection(getSectionTitle(), new PeopleAdapter(activity, tempList));
					tempList = new LinkedList<Map<String,String>>();
					i++;
				}
				previousSection = currentSection;
				tempList.add(createItem(person.rowid, person.name, person.photoUrl));
				rowIdMap.put(i, Long.parseLong(person.rowid));
				i++;
			}
			// The loop only adds a section when the next one starts, so the last section is added
			// here.
			adapter.addSection(getSectionTitle(), new PeopleAdapter(activity, tempList));
		}	
		return adapter; }

	public Map<String,String> createItem(String rowid, String title, String photoUrl) {
		Map<String,String> item = new HashMap<String, String>();
		item.put(ITEM_ROWID, rowid);
        item.put(ITEM_TITLE, title);
        item.put(ITEM_PHOTOURL, photoUrl);
        return item;
	}
	
	private class Person extends SortableListData {
		String rowid;
		String photoUrl;
		
		public Person(Context ctx) {
			super(ctx);
		}
	}
	
	/**
	 * Opens the group browser if peopleGroups has any row, and the flat list otherwise; any
	 * failure during the check also falls back to the flat list.
	 */
	public static TimedFragment handlePeopleFragmentAction(final Context context) {
		TimedFragment fragment;
    	try {
    		boolean groups = FMDatabase.queryHasResults(context, "SELECT rowId FROM peopleGroups",null);
        	if (groups) {
    			fragment = new PeopleGroupsFragment();
    		} else {
    			fragment = new PeopleListFragment();
    		}    		
    	} catch (Exception e) {
    		fragment = new PeopleListFragment();
    	}
    	return fragment;
	}
        
    /**
     * Runs after each edit of the search text and rebuilds the full adapter in the background from
     * the box's current contents, not from the text at the moment of the edit.
     */
    private class SearchPeopleTask extends AsyncTask<Void, Void, ListAdapter> {
    	
    	String searchText;
    	@Override
		public void onPreExecute() {
			
		}
    	
		@Override
        protected ListAdapter doInBackground(Void... params) {
    		return setupPeopleList(etSearchText.getText().toString());
        }
        
        @Override
        public void onPostExecute(ListAdapter listAdapter) {
        	ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			lv.setAdapter(listAdapter);
        }
    }
    
    @Override
    public void filterList() {
    	new SearchPeopleTask().execute();
    }
    
	private class InitializePeopleListTask extends AsyncTask<Void, Void, ListAdapter> {
    	
    	String searchText;
    	
    	@Override
		public void onPreExecute() {
    		// Runs on the UI thread before doInBackground, so metrics, icon paths, the image
    		// loader and the search UI all exist before any row view is created.
    		listMetrics = SyncEngine.getListMetrics(activity, "default");
            tableMetrics = listMetrics.optJSONObject("table");
            rowMetrics = listMetrics.optJSONObject("row");
            
            defaultImagePath = SyncEngine.getThemeResourceUrl(activity, "user-icon-dark");
            disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");

            options = ListUtils.getListDisplayImageOptions();

            imageLoader = ImageLoader.getInstance();
    		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));

    		imageDisplayOptions = ListUtils.getListDisplayImageOptions();

    		// Rows with no photo, or whose photo fails to load, use this placeholder drawable.
    		attendeeOptions = ListUtils.getListDisplayImageOptions(R.drawable.nopicture2, R.drawable.nopicture2);
            
            initSearchUI(listMetrics);
		}
    	
		@Override
        protected ListAdapter doInBackground(Void... params) {
    		String people = SyncEngine.localizeString(activity, "Persons", "Persons", "People");
    		setActionBarTitle(people);
    		
    		// The probe uses LIMIT 1, so only whether any person has a photo URL matters, not how
    		// many do.
    		displayPeoplePhotos = FMDatabase.queryHasResults(activity, "SELECT rowId FROM people WHERE photourl IS NOT NULL LIMIT 1", null);
    		
            searchText = SyncEngine.localizeString(activity, "Search", "Search", "People") + " " +people;
            
            setSearchBoxHint(searchText);
    		
    		// A null constraint loads everyone in scope with no search clause.
    		return setupPeopleList(null);
        }

        @Override
        public void onPostExecute(ListAdapter listAdapter) {
        	// The fragment may have been detached while the query ran, so nothing touches views
        	// unless it is still added.
        	if(isAdded()){
	            if (listAdapter != null) {
	            	etSearchText.setHint(searchText);
	        		// The watcher is added only after the first list is shown, so no search runs
	        		// before the initial adapter exists.
	        		etSearchText.addTextChangedListener(new TextWatcher(){
	        			public void onTextChanged(CharSequence s, int start, int before, int count) {}
	        			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {	}
	        			public void afterTextChanged(Editable e) {
	        				filterList();
	        			}
	        		});
	        		
	        		ListView lv = (ListView)parentView.findViewById(android.R.id.list);
	        		if (tableMetrics != null) {
	        			JSONObject padding = tableMetrics.optJSONObject("padding");
	        			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        			// Expects tableMetrics to contain a padding object; its top and bottom
	        			// values become the list's vertical margins.
	        			layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
	        			lv.setLayoutParams(layoutParams);
	        			lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
	        		}
	        		lv.setAdapter(listAdapter);
	        		lv.setOnItemClickListener(PeopleListFragment.this);
	        		// Applies the scroll position saved in onPause; for a first visit this is the
	        		// field's starting value.
	        		lv.setSelectionFromTop(scrollPosition, 0);
	        		
	        		// A divider is styled only when the row metrics define a separator, using its
	        		// color and its thickness converted from dp to pixels.
	        		if (rowMetrics.has("separator")) {
	        			JSONObject separator = rowMetrics.optJSONObject("separator");
	        			ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
	        			lv.setDivider(color);
	        			lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
	        		} 
	        		
	        		ImageView disclosure = (ImageView)parentView.findViewById(R.id.search_layout).findViewById(R.id.arrow);
	    	        imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);

	    	        // Chooses between two help templates depending on whether the
	    	        // friendsAllowPublish feature is enabled; the default is false.
	    	        if (SyncEngine.isFeatureEnabled(activity, "friendsAllowPublish", false)) {
	    	        	helpManager.trigger("ch_tmpl_people_list");
					} else {
						helpManager.trigger("ch_tmpl_people_list_no_publish");
					}
					
					// once we've completed initializing the list of People, let the activity know we're done initializing.
					initializationComplete();
	            }
        	}
        }
        
    }

}
