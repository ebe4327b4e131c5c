/*
 * Lists the places stored in the localPlaces SQLite table, narrowed by a type or subtype argument
 * and by the search box text, and opens a detail fragment when a row is tapped. A background task
 * picks a query based on which type and subtype columns hold data, sorts the rows with a collator,
 * and groups them into titled sections by type or by "type - subtype". The task fills a map from
 * list position to rowid, which the click handler reads to pass the chosen place's id. A static
 * helper counts distinct types or subtypes to decide whether an action opens this list or the
 * categories screen.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class LocalPlacesListFragment extends 
		TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "LocalPlacesListFragment";
	public static final String ITEM_TITLE = "title";

	private DisplayImageOptions imageDisplayOptions;
	private ImageLoader imageLoader;
	String disclosureIconPath;
	int disclosureSize;
		
	private static final String CAPTION_CONTEXT = "LocalPlaces";

	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;

	/**
	 * Set by getLocalPlacesCursor to match the columns its query returns; row reading, section
	 * grouping and SortableLocalPlace.compareTo all branch on them.
	 */
	boolean useTypes;
	boolean useSubtypes;

	/**
	 * Copied from the fragment arguments at the start of each background run; getLocalPlacesCursor
	 * filters on subtype first, then type.
	 */
	private String type;
	private String subtype;
	/**
	 * Maps a ListView position to the localPlaces rowid shown there; header rows in sectioned
	 * lists have no entry.
	 */
	private HashMap<Integer, Long> rowIdMap;

    /**
     * The tag is kept in the field the base fragment class uses for this fragment's tag.
     */
    public LocalPlacesListFragment() {
        this.fragmentTag = TAG;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction("Local Places");
		
		// Every load, including a search refresh, runs a fresh InitializeLocalPlacesTask.
		init();
	}
	
	private void init() {
		InitializeLocalPlacesTask initTask = new InitializeLocalPlacesTask();
        initTask.execute();
	}

	/**
	 * The rowid comes from the adapter's own id when the adapter is an AlphaSimpleCursorAdapter,
	 * and otherwise from rowIdMap by position.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		TimedFragment localPlaceDetailFragment = new LocalPlaceDetailFragment();
		
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		Bundle args = new Bundle();
		if (lv.getAdapter() instanceof AlphaSimpleCursorAdapter) {
			args.putLong("id", id);
		} else {
			// rowIdMap was published in onPostExecute alongside the adapter, so positions here
			// match the adapter currently shown.
			args.putLong("id", rowIdMap.get(position));
		}
		
		localPlaceDetailFragment.setArguments(args);
		// The detail fragment is pushed beside this one only when the host activity can launch
		// fragments.
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity)activity).addFragment(this, localPlaceDetailFragment);
		}
		parent.clearFocus();
	}

    /**
     * A search re-runs the whole load, so the list, section headers and rowIdMap are rebuilt from
     * the new search text.
     */
    @Override
    public void filterList() {
        init();
    }

	/**
	 * A "subtype" parameter always yields this list filtered to that subtype. A "type" parameter
	 * yields the categories screen when the type has more than one distinct subtype (compared
	 * case-insensitively), otherwise this list filtered to the type. With neither parameter, more
	 * than one distinct type yields the categories screen, otherwise the unfiltered list. Example:
	 * type "Food" with subtypes "cafe" and "CAFE" counts as 1 and opens the list.
	 */
	public static TimedFragment handleLocalPlacesFragmentAction(Context ctx, HashMap<String, String> parameters) {
		TimedFragment fragment = null;
		Bundle args = new Bundle();
		
		if (parameters.containsKey("subtype")) {
			fragment = new LocalPlacesListFragment();
			args.putString("subtype", parameters.get("subtype"));
			((LocalPlacesListFragment)fragment).setArguments(args);
		} else if (parameters.containsKey("type")) {
			// The query counts the distinct subtypes of the type. A count above 1 sends the user to
			// the category screen instead of the list.
			Cursor hasMultipleSubtypes = FMDatabase.getDatabase(ctx).rawQuery("SELECT COUNT(DISTINCT upper(subtype)) FROM localPlaces WHERE type = ?", new String[]{parameters.get("type")});
			// A COUNT query returns exactly one row, so one moveToNext positions the cursor for
			// getInt(0).
			hasMultipleSubtypes.moveToNext();
			int subtypeCount = hasMultipleSubtypes.getInt(0);
			hasMultipleSubtypes.close();
			if (subtypeCount > 1) {
				fragment = new LocalPlaceCategoriesFragment();
				args.putString("type", parameters.get("type"));
				fragment.setArguments(args);
			} else {
				fragment = new LocalPlacesListFragment();
				args.putString("type", parameters.get("type"));
				fragment.setArguments(args);
			}
		} else {
			Cursor hasMultipleTypes = FMDatabase.getDatabase(ctx).rawQuery("SELECT COUNT(DISTINCT(type)) FROM localPlaces", null);
			hasMultipleTypes.moveToNext();
			int typeCount = hasMultipleTypes.getInt(0);
			hasMultipleTypes.close();
			if (typeCount > 1) {
				// No arguments are set here, so the categories screen gets no type.
				fragment = new LocalPlaceCategoriesFragment();
			} else {
				fragment = new LocalPlacesListFragment();
			}
		}
				
		return fragment;
	}
	
	/**
	 * Plain adapter for one section or a flat list; each item is a map whose "title" entry is the
	 * place name.
	 */
	public class LocalBusinessAdapter extends BaseAdapter {
		List<Map<String, String>> items;
		Context ctx;

		public LocalBusinessAdapter(Context ctx, List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int i) {
			return items.get(i);
		}

		/**
		 * The id is the position within this adapter, not a rowid; rowIdMap supplies rowids for
		 * clicks.
		 */
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Reuses recycled rows through a ListViewHolder kept in the view's tag, and only sets the
		 * row's title text on each call.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			ListViewHolder holder;
			if (view == null) {
				view = ListUtils.getListLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) view
						.findViewById(R.id.list_complex_title);
				holder.arrow = (ImageView) view.findViewById(R.id.arrow);
				// The disclosure icon is the same on every row, so it is loaded only when a row
				// view is first created and recycled rows keep it.
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);

				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}

			if (items != null) {
				Map<String, String> map = items.get(position);
				holder.listTitle.setText(map.get(ITEM_TITLE));
			}
			return view;
		}
	}
	
	/**
	 * onPreExecute prepares metrics, the image loader and the search UI; doInBackground reads the
	 * arguments and builds the adapter; onPostExecute styles the ListView and installs the adapter
	 * and rowIdMap.
	 */
	private class InitializeLocalPlacesTask extends AsyncTask<Void, Void, ListAdapter> {
        /**
         * Category of the last place added while grouping; null until the first place is handled.
         */
        String previousCategory;
        /**
         * Built in the background and handed to the fragment's own field only in onPostExecute,
         * together with the adapter it describes.
         */
        HashMap<Integer, Long> rowIdMap;

        /**
         * The list metrics read here are used again in onPostExecute for the divider, padding and
         * background.
         */
        public void onPreExecute() {
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");

			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
			// Size in pixels from the table metrics' "disclosure-icon-size" in dp, falling back to
			// 16 dp when there are no table metrics.
			disclosureSize = Utils.dpToPx(activity, tableMetrics != null ? tableMetrics.optInt("disclosure-icon-size", 16) : 16);
			
			initSearchUI(listMetrics);
			
			ImageView searchIcon = (ImageView) searchLayout.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, searchIcon, imageDisplayOptions);
        }

        /**
         * The title and search hint start as the localized "Local Places", then switch to the type
         * and finally to the subtype when those arguments exist.
         */
        protected ListAdapter doInBackground(Void... v) {
			String typeString = SyncEngine.localizeString(activity, "Local Places", "Local Places", CAPTION_CONTEXT);
			
			setActionBarTitle(SyncEngine.localizeString(activity, "Local Places", "Local Places", CAPTION_CONTEXT));
            
			// Cleared first so a run without arguments does not reuse a filter left by an earlier
			// run.
			type = null;
			subtype = null;
			
        	Bundle args = getArguments();
			if (args != null && args.containsKey("type")) {
				type = args.getString("type");
				setActionBarTitle(type);
				typeString = type;
			}
			// Checked after type, so when both arguments exist the subtype decides the title and
			// hint.
			if (args != null && args.containsKey("subtype")) {
				subtype = args.getString("subtype");
				setActionBarTitle(subtype);
				typeString = subtype;
			}

			setSearchBoxHint(SyncEngine.localizeString(activity, "Search", "Search") 
					+ " " + typeString);
			// The search box text is never null here, so the LIKE queries always run; an empty box
			// gives the pattern %%, which matches every non-null name.
			return setupLocalPlaceList(etSearchText.getText().toString());
        }
    	
    	public Map<String, String> createItem(String title) {
            Map<String,String> item = new HashMap<String, String>();
            item.put(ITEM_TITLE, title);
            return item;
    	}
    	
        /**
         * Gives false while previousCategory is null, so the first place never closes a section.
         */
        private boolean isPlaceInNewCategory(String currentCategory) {
            return (previousCategory != null && !previousCategory.equals(currentCategory));
        }
    	
    	/**
    	 * Returns columns _id and name, plus type when any row has a non-empty type, plus subtype
    	 * when any row has both. Column count tells setupLocalPlaceList which fields exist, and
    	 * the flags tell it how to group.
    	 */
    	private Cursor getLocalPlacesCursor(String constraint) {
            SQLiteDatabase db = FMDatabase.getDatabase(activity);
            Cursor localPl = null;

			if (subtype != null ) {
				// The probe checks the whole table, not just the chosen subtype, for a row with
				// both type and subtype set.
				if (FMDatabase.queryHasResults(activity, "SELECT DISTINCT  type, subtype FROM localPlaces WHERE type IS NOT NULL AND type != '' AND subtype IS NOT NULL AND subtype != '' LIMIT 1", null)) {
					if (constraint != null) {
						localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE subtype = ? AND name LIKE ? ORDER BY type || ' - ' || subtype", new String[] {subtype, "%" + constraint + "%"});
					} else {
						localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE subtype = ? ORDER BY type || ' - ' || subtype", new String[] {subtype});
					}
					useTypes = true;
					useSubtypes = true;
				} else {
					if (constraint != null) {
						localPl = db.rawQuery("SELECT DISTINCT rowid as _id, name, type FROM localPlaces WHERE subtype = ? AND name LIKE ? ORDER BY type, upper(name)", new String[] {subtype, "%" + constraint + "%"});
					} else {
						localPl = db.rawQuery("SELECT DISTINCT rowid as _id, name, type FROM localPlaces WHERE subtype = ? ORDER BY type, upper(name)", new String[] {subtype});
					}
					useTypes = true;
				}

			} else if (type != null) {
				if (FMDatabase.queryHasResults(activity, "SELECT DISTINCT type, subtype FROM localPlaces WHERE type IS NOT NULL AND type != '' AND subtype IS NOT NULL AND subtype != '' LIMIT 1", null)) {
					if (constraint != null) {
						localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE type = ? AND name LIKE ? ORDER BY type || ' - ' || subtype", new String[] {type, "%" + constraint + "%"});
					} else {
						localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE type = ?\t ORDER BY type || ' - ' || subtype", new String[] {type});
					}
					useTypes = true;
					useSubtypes = true;
				} else {
					if (FMDatabase.queryHasResults(activity, "SELECT type FROM localPlaces WHERE type IS NOT NULL AND type != '' LIMIT 1", null)) {
						if (constraint != null) {
							localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type FROM localPlaces WHERE type = ? AND name LIKE ? ORDER BY type, upper(name)", new String[] {type, "%" + constraint + "%"});
						} else {
							localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type FROM localPlaces WHERE type = ? ORDER BY type, upper(name)", new String[] {type});
						}
						useTypes = true;
					} else {
						// No row has a type, so the type argument is not applied and every place
						// matching the search is listed by name.
						if (constraint != null) {
							localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name FROM localPlaces WHERE name LIKE ? ORDER BY upper(name)", new String[] {"%" + constraint + "%"});
						} else {
							localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name FROM localPlaces ORDER BY upper(name)", null);
						}
					}
				}
			} else if (FMDatabase.queryHasResults(activity, "SELECT type, subtype FROM localPlaces WHERE type IS NOT NULL AND type != '' AND subtype IS NOT NULL AND subtype != '' LIMIT 1", null)) {
				// No type or subtype argument: the query lists all places, with as many category
				// columns as the table holds data for.
				if (constraint != null) {
					localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE name LIKE ? ORDER BY type || ' - ' || subtype", new String[] {"%" + constraint + "%"});
				} else {
					localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces ORDER BY type || ' - ' || subtype", null);
				}
				useTypes = true;
				useSubtypes = true;
			} else {
				if (FMDatabase.queryHasResults(activity, "SELECT DISTINCT  type FROM localPlaces WHERE type IS NOT NULL AND type != '' LIMIT 1", null)) {
    				if (constraint != null) {
    					localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type FROM localPlaces WHERE name LIKE ? ORDER BY type, upper(name)", new String[] {"%" + constraint + "%"});
    				} else {
    					localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type FROM localPlaces ORDER BY type, upper(name)", null);
    				}
    				useTypes = true;
				} else {
					if (constraint != null) {
						localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name FROM localPlaces WHERE name LIKE ? ORDER BY upper(name)", new String[] {"%" + constraint + "%"});
					} else {
						localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name FROM localPlaces ORDER BY upper(name)", null);
					}
				}
			}
			
			return localPl;
    	}

    	/**
    	 * Reads every cursor row into a SortableLocalPlace, sorts them, then builds either a
    	 * sectioned adapter or a flat one; returns null when the flat case has no rows.
    	 */
    	private ListAdapter setupLocalPlaceList(String constraint) {
            ListAdapter adapter = null;
            List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
            
			resetPreviousSection();

			// DO THE QUERY         
			Cursor localPl = getLocalPlacesCursor(constraint);

			ArrayList<SortableLocalPlace> sortedLocalPlaces = new ArrayList<SortableLocalPlace>();
			while(localPl.moveToNext()) {
				SortableLocalPlace localPlace = new SortableLocalPlace(activity);
				localPlace.rowid = localPl.getString(0);
				localPlace.name = localPl.getString(1);
				localPlace.sortText = localPlace.name;
				// Guards both column count and NULL, so rows without a type or subtype keep those
				// fields null.
				if (localPl.getColumnCount() > 2 && !localPl.isNull(2)) {
					localPlace.type = localPl.getString(2);
					localPlace.sortText = localPlace.type;
				} 
				if (localPl.getColumnCount() > 3 && !localPl.isNull(3)) {
					localPlace.subtype = localPl.getString(3);
					localPlace.sortText = localPlace.subtype;
				}
				// In type-and-subtype mode the sort text is "type - subtype", matching the section
				// titles built below.
				if (useTypes && useSubtypes) {
					localPlace.sortText = localPlace.type + " - " + localPlace.subtype;
				}
				sortedLocalPlaces.add(localPlace);
			}
			localPl.close();
			
			// Collections.sort is stable, so places with the same collation key keep the order the
			// SQL query gave them.
			Collections.sort(sortedLocalPlaces);
			
			rowIdMap = new HashMap<Integer, Long>();
			// Each section is closed and added when the category changes, and the last open
			// section is added after the loop.
			if (useTypes && useSubtypes) {
				adapter = new SeparatedListAdapter(activity);
				if (!sortedLocalPlaces.isEmpty()) {
					SortableLocalPlace place = sortedLocalPlaces.get(0);
					String currentCategory;
					if (place.subtype == null) {
						currentCategory = place.type;
					} else {
						currentCategory = place.type + " - " + place.subtype;
					}
					tempList.add(createItem(place.name));
					previousCategory = currentCategory;
					// list positions count one header row per section
					rowIdMap.put(new Integer((1)), new Long(place.rowid));
					// Each section header occupies one position, so the first place sits at 1 and
					// each new section skips one. Example: places A1, A2 in A and B1 in B give
					// headers at 0 and 3, and rowIdMap entries 1, 2 and 4.
					int position = 2;
					for (int i = 1; i < sortedLocalPlaces.size(); i++) {
						place = sortedLocalPlaces.get(i);
						
						if (place.subtype == null) {
							currentCategory = place.type;
						} else {
							currentCategory = place.type + " - " + place.subtype;
						}
						if (isPlaceInNewCategory(currentCategory)) {
							((SeparatedListAdapter) adapter).addSection(previousCategory, new LocalBusinessAdapter(activity, tempList));
							tempList = new LinkedList<Map<String, String>>();
							// Skips the position taken by the header of the section that starts
							// with this place.
							position++;
						}
                        previousCategory = currentCategory;
						tempList.add(createItem(place.name));
						rowIdMap.put(new Integer((position)), new Long(place.rowid));
						position++;
					}
					((SeparatedListAdapter) adapter).addSection(previousCategory, new LocalBusinessAdapter(activity, tempList));		
				}
			} else if (useTypes && !useSubtypes) {
				adapter = new SeparatedListAdapter(activity);
				if (!sortedLocalPlaces.isEmpty()) {
					SortableLocalPlace place = sortedLocalPlaces.get(0);
					String currentCategory = place.type;
					tempList.add(createItem(place.name));
					previousCategory = currentCategory;
					rowIdMap.put(new Integer((1)), new Long(place.rowid));
					// Same position counting as above, with one header per distinct type.
					int position = 2;
					for (int i = 1; i < sortedLocalPlaces.size(); i++) {
						place = sortedLocalPlaces.get(i);
						currentCategory = place.type;
						if (isPlaceInNewCategory(currentCategory)) {
							((SeparatedListAdapter) adapter).addSection(previousCategory, new LocalBusinessAdapter(activity, tempList));
							tempList = new LinkedList<Map<String, String>>();
							position++;
						}
                        previousCategory = currentCategory;
                        tempList.add(createItem(place.name));
						rowIdMap.put(new Integer((position)), new Long(place.rowid));
						position++;
					}
					((SeparatedListAdapter) adapter).addSection(previousCategory, new LocalBusinessAdapter(activity, tempList));		
				}
			} else {
				// No headers in the flat list, so positions start at 0 and match the list index i.
				if (!sortedLocalPlaces.isEmpty()) {
					for (int i = 0; i < sortedLocalPlaces.size(); i++) {
						SortableLocalPlace place = sortedLocalPlaces.get(i);
						tempList.add(createItem(place.name));
						rowIdMap.put(new Integer((i)), new Long(place.rowid));
					}
	    			adapter = new LocalBusinessAdapter(activity, tempList);
				}
			}
	
			return adapter;
        }


        //Once we have the data from the background work we display it
        public void onPostExecute(ListAdapter adapter) {
			// The divider, margins and background come from the metrics loaded in onPreExecute.
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			
			if (rowMetrics.has("separator")) {
				JSONObject separator = rowMetrics.optJSONObject("separator");
				ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
				lv.setDivider(color);
				lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
			}
			
			if (tableMetrics != null) {
				JSONObject padding = tableMetrics.optJSONObject("padding");
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
				lv.setLayoutParams(layoutParams);    	
				
			  	lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
			}

			// Published right before setAdapter so onItemClick always reads the map that belongs
			// to the adapter being shown.
			LocalPlacesListFragment.this.rowIdMap = rowIdMap;
			lv.setAdapter(adapter);
			
			lv.setOnItemClickListener(LocalPlacesListFragment.this);			
			
			// Restores the scroll position kept by the base fragment, placing that row at the top
			// edge.
			lv.setSelectionFromTop(scrollPosition, 0);
				
            helpManager.trigger("ch_tmpl_local_places_list");
            
            initializationComplete();
	    }
    }

    /**
     * Sort record for one cursor row; rowid is kept as text and parsed into a Long when rowIdMap
     * is filled.
     */
    private class SortableLocalPlace extends SortableListData{

        String rowid;
        String type;
        String subtype;

        public SortableLocalPlace(Context ctx) {
            super(ctx);
        }

        /**
         * Builds the collation key on first use for both records, from "type - subtype", type or
         * name depending on the current mode, and caches it in the key field. After that the base
         * comparison decides the order.
         */
        @Override
        public int compareTo(SortableListData another) {
            if(useTypes && useSubtypes) {
                if(key == null) {
                    key = collator.getCollationKey(type + " - " + subtype);
                }
                if(another.key == null) {
                    another.key = collator.getCollationKey(((SortableLocalPlace) another).type + " - " + ((SortableLocalPlace) another).subtype);
                }
            } else if(useTypes && !useSubtypes) {
                if(key == null) {
                    key = collator.getCollationKey(type);
                }
                if(another.key == null) {
                    another.key = collator.getCollationKey(((SortableLocalPlace) another).type);
                }
            } else {
                if(key == null) {
                    key = collator.getCollationKey(name);
                }
                if(another.key == null) {
                    another.key = collator.getCollationKey(another.name);
                }
            }
            return super.compareTo(another);
        }
    }
}
