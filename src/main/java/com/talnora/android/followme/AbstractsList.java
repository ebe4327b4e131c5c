/*
 * Shows the conference abstracts ("papers" rows) as a searchable list split into sections, and
 * decides which abstracts screen to open from a deep-link action. setupAbstracts reads the type,
 * category and subcategory extras, builds a SQL query in getAbstractsCursor from those extras, the
 * search text and the favorite/visited toggles, and then groups the rows into adapter sections in
 * setupListAdapter. The list is rebuilt on create, on every resume, on each filter change and on
 * each tap of an action-bar toggle. The filterFavorites and filterVisited flags are shared by the
 * query builder and the icon updaters, so each click handler flips its flag, rebuilds the list,
 * then refreshes the icon.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.talnora.android.followme.DataTypes.SortableListData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbstractsList extends TimedSearchableListActivity implements AdapterView.OnItemClickListener {
	private static final String CAPTION_CONTEXT = "Abstracts";
    public static final String ITEM_SERVERID = "serverId";
    public static final String ITEM_TITLE = "title";

    protected ImageView favoriteMenuItem;
    protected ImageView visitedMenuItem;

    boolean filterFavorites = false;
    boolean filterVisited = false;


    /**
     * Picks the entry screen from how the data is spread. Types and categories count as present
     * only when more than one paper carries a non-empty value. So both present opens the launcher,
     * only types opens the type chooser, only categories opens the category chooser, and neither
     * opens this list directly.
     */
    public static Intent handleAbstractsAction(Context ctx, HashMap<String,String> parameters) {

        Cursor typesCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM papers WHERE paperType IS NOT NULL AND length(paperType) > 0", null);
        boolean types = typesCursor.getCount() > 1;
        typesCursor.close();
        Cursor catsCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM papers WHERE category IS NOT NULL AND length(category) > 0", null);
        boolean cats = catsCursor.getCount() > 1;
        catsCursor.close();


        // With an explicit type, the category screen is only worth showing if at least one paper
        // of that type has a category; otherwise the list opens filtered by that type.
        if (parameters.containsKey("type")) {
            return FMDatabase.queryHasResults(ctx, "SELECT rowid FROM papers WHERE category IS NOT NULL AND length(category) > 0 AND paperType = ? LIMIT 1", new String[] { parameters.get("type") }) ?
                    new Intent(ctx, AbstractCategories.class).putExtra("type", parameters.get("type")) :
                    new Intent(ctx, AbstractsList.class).putExtra("type", parameters.get("type"));
        }

        return (types && cats) ? new Intent(ctx, AbstractsLauncher.class) :
                    types ? new Intent(ctx, AbstractTypes.class) :
                    cats ? new Intent(ctx, AbstractCategories.class) :
                    new Intent(ctx, AbstractsList.class);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Starts the timed action before the list is built. The list is built here and again in
        // onResume, so both paths show current data.
        setTimedAction("Abstracts");

        String title = SyncEngine.localizeString(this, "Abstracts", "Abstracts", CAPTION_CONTEXT);
        defaultBar.setTitle(title);
        setSearchBoxHint(title);
        setEmptyText( SyncEngine.localizeString(this, "emptyAbstracts", "There are no abstracts", CAPTION_CONTEXT));
        setupAbstracts();
        this.getListView().setOnItemClickListener(this);

    }

    @Override
    public void filterList() {
        setupAbstracts();
    }

	private void setupAbstracts() {
		
		String type = null;
        String category = null;
        String subcategory = null;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			type = extras.getString("type");
            category = extras.getString("category");
            subcategory = extras.getString("subcategory");
		}
		
		Cursor c = getAbstractsCursor(this, type, category, subcategory);
		
		SeparatedListAdapter adapter = setupListAdapter(c);
        this.setListAdapter(adapter);
	}
	
	/**
	 * Each row is a map keyed by ITEM_TITLE and ITEM_SERVERID. onItemClick later reads the
	 * serverId back out of this map.
	 */
	public Map<String,String> createItem(String serverId, String title) {
	    Map<String,String> item = new HashMap<String,String>();
	    item.put(ITEM_TITLE, title);
	    item.put(ITEM_SERVERID, serverId);
	    return item;
	}

    /**
     * Holds one cursor row while the rows are filtered for embargo and sorted. name and sortText
     * come from SortableListData and feed the display text and the ordering.
     */
    private class SortableAbstract extends SortableListData {
        String rowid;
        Date embargoDate;
        String embargoType;
        String serverId;


        public SortableAbstract(Context ctx) {
            super(ctx);
        }

        /**
         * Ordering uses only sortText through HumanComparer, not the SQL ORDER BY, so
         * Collections.sort decides the final order.
         */
        @Override
        public int compareTo(SortableListData another) {
            return HumanComparer.compareStringTo(this.sortText, another.sortText);
        }
    }

    /**
     * Works in three passes over the cursor: read rows and drop embargoed ones, sort what is left,
     * then group by section. The cursor is closed here, so callers must not reuse it.
     */
    private SeparatedListAdapter setupListAdapter(Cursor abstracts) {
        SeparatedListAdapter adapter = new SeparatedListAdapter(this);
        List<String> sections = new ArrayList<String>();
        List<Map<String, String>> tempList;
        HashMap<String,List<Map<String,String>>> listsBySection = new HashMap<String, List<Map<String, String>>>();

        ArrayList<SortableAbstract> sortedAbstractsList = new ArrayList<SortableAbstract>();


        while (abstracts.moveToNext()) {
            SortableAbstract a = new SortableAbstract(this);
            a.rowid = abstracts.getString(abstracts.getColumnIndex("_id"));
            a.name = abstracts.getString(abstracts.getColumnIndex("name"));
            a.serverId = abstracts.getString(abstracts.getColumnIndex("serverId"));
            a.sortText = abstracts.getString(abstracts.getColumnIndex("sortText"));
            a.embargoType = abstracts.getString(abstracts.getColumnIndex("embargoType"));


            // embargoDate is stored in seconds and is scaled to milliseconds for Date. If reading
            // it fails, the date stays null, which makes the abstract count as not embargoed.
            if (!abstracts.isNull(abstracts.getColumnIndex("embargoDate"))) {
                try {
                    a.embargoDate = new Date(abstracts.getLong(abstracts.getColumnIndex("embargoDate")) * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!isAbstractEmbargoed(a.embargoDate, a.embargoType) ) {
                sortedAbstractsList.add(a);
            }
        }
        abstracts.close();

        Collections.sort(sortedAbstractsList);

        // The sections list keeps the order in which each section is first met in the sorted list,
        // because the HashMap alone has no order. Example: sorted rows in sections A, A, B give
        // sections [A, B], with two items under A.
        for(SortableAbstract a : sortedAbstractsList) {
            String section = a.getSection();
            if (!listsBySection.containsKey(section)) {
                tempList = new ArrayList<Map<String,String>>();
                listsBySection.put(section, tempList);
                sections.add(section);
            } else {
                tempList = listsBySection.get(section);
            }
            tempList.add(createItem(a.serverId, a.name));
        }

        for(int i = 0; i < sections.size(); i++) {
            String section = sections.get(i);
            adapter.addSection(section, new AbstractAdapter(this, listsBySection.get(section)));
        }

        return adapter;

    }

    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter item is the map built by createItem. The serverId is turned back into the
		// papers rowid, which is passed as the "id" extra to the detail screen.
		HashMap<String,String> item = (HashMap<String,String>) parent.getAdapter().getItem(position);
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM papers WHERE serverId = ?", new String[] {item.get(ITEM_SERVERID)});
		c.moveToFirst();
		Intent i = new Intent(this, AbstractDetail.class);
		i.putExtra("id", c.getLong(0));
		c.close();
		startActivity(i);
		parent.clearFocus();

    }

    @Override
    protected void onPause() {
        super.onPause();
        actionBar.detach(this);
    }

    /**
     * The first visible position is captured before the adapter is replaced and restored
     * afterwards, so returning from a detail screen keeps the scroll place.
     */
    @Override
	protected void onResume() {
		super.onResume();
		ListView lv = this.getListView();
		int selection = lv.getFirstVisiblePosition();
		lv.invalidateViews();
		setupAbstracts();
		lv.setSelection(selection);
        actionBar.attach(this);
	}
	
	public static boolean areAbstractsUnlocked(Context ctx) {
		return !SyncEngine.isFeatureLocked(ctx, "abstracts", false);
	}
	
	public static void showUnlockDialog(Context ctx) {
		SyncEngine.handleUnlock(ctx, "abstracts", null);
	}
	
	/**
	 * The order of the appended clauses must match the order of args, because the ? placeholders
	 * are bound by position. Every fragment ends or starts with a space so the clauses join
	 * cleanly.
	 */
	private Cursor getAbstractsCursor(Context ctx, String type, String category, String subcategory) {


        String constraint = getFilterText();
        StringBuilder query = new StringBuilder();
        StringBuilder favorites = new StringBuilder();
        List<String> args = new ArrayList<String>();
        Cursor c;
        boolean searchAuthor = SyncEngine.isFeatureEnabled(this,"abstractsSearchAuthor", true);
        boolean searchBody = SyncEngine.isFeatureEnabled(this,"abstractsSearchBody", true);

		// DISTINCT is needed because the optional author joins yield one row per author for each
		// paper.
		query.append("SELECT DISTINCT papers.rowid as _id, papers.name, papers.serverId, papers.sortText, embargoDate, embargoType FROM papers ");


        // The author and speaker tables are joined only when author search is on. The
        // speakers.name clause below is added under the same flag, so it never refers to a table
        // that is not joined.
        if (searchAuthor) {
			query.append("LEFT OUTER JOIN paperAuthors ON papers.rowid = paperAuthors.paperId " +
					"LEFT OUTER JOIN speakers ON speakers.rowid = paperAuthors.speakerId ");
		}

		query.append("WHERE length(papers.name) > 0 ");
		
		// Each filter branch reads serverIds from the user database and inlines them as a quoted
		// IN list. With no matching rows the list becomes IN(), which SQLite accepts and which
		// matches nothing, so an empty filter shows an empty list.
		if (filterVisited && filterFavorites) {
		    // Abstracts that are both favorite and visited
		    c = UserDatabase.getDatabase(ctx).rawQuery("SELECT userAbstractTags.serverId FROM userAbstractTags INNER JOIN userAbstractVisits ON userAbstractVisits.serverId = userAbstractTags.serverId WHERE (userAbstractTags.deleted IS NULL OR userAbstractTags.deleted = 0) AND (userAbstractVisits.deleted IS NULL OR userAbstractVisits.deleted = 0)", null);
		    favorites.append("AND papers.serverId IN(");
		    boolean first = true;
		    while (c.moveToNext()) {
		        if (first) {
		            first = false;
		        } else {
		            favorites.append(',');
		        }
		        favorites.append('\'');
		        favorites.append(c.getString(0));
		        favorites.append('\'');
		    }
		    favorites.append(")");
		    c.close();			
		} else if (!filterVisited && filterFavorites) {
			// Favorite abstracts

            c = UserDatabase.getDatabase(this).rawQuery("SELECT serverId FROM userAbstractTags WHERE deleted IS NULL or deleted = 0", null);
            favorites.append("AND papers.serverId IN(");
            boolean first = true;
            while (c.moveToNext()) {
                if (first) {
                    first = false;
                } else {
                    favorites.append(',');
                }
                favorites.append('\'');
                favorites.append(c.getString(0));
                favorites.append('\'');
            }
            favorites.append(")");
            c.close();
		} else if (filterVisited){
			// visited abstracts

            c = UserDatabase.getDatabase(this).rawQuery("SELECT serverId FROM userAbstractVisits WHERE deleted IS NULL or deleted = 0", null);
            favorites.append("AND papers.serverId IN(");
            boolean first = true;
            while (c.moveToNext()) {
                if (first) {
                    first = false;
                } else {
                    favorites.append(',');
                }
                favorites.append('\'');
                favorites.append(c.getString(0));
                favorites.append('\'');
            }
            favorites.append(")");
            c.close();
		}
		query.append(favorites.toString());



		if (type != null) {
			query.append("AND paperType = ? ");
			args.add(type);
		}
		
		if (category != null) {
			query.append("AND category = ? ");
			args.add(category);
		}
		
		if (subcategory != null) {
			query.append("AND subcategory = ? ");
			args.add(subcategory);
		}
		
		// Example: a search for "heart" with body and author search both on binds "%heart%" four
		// times, for the name, body, authors and speakers.name clauses, all wrapped in one
		// parenthesised OR group.
		if (constraint != null && constraint.length() > 0) {
			String pattern = "%" + constraint + "%";
			query.append(" AND (papers.name LIKE ? ");
			args.add(pattern);
			if (searchBody) {
				query.append(" OR papers.body LIKE ? ");
				args.add(pattern);
			}
			if (searchAuthor) {
				query.append(" OR papers.authors LIKE ? ");
				args.add(pattern);
				query.append(" OR speakers.name LIKE ? ");
				args.add(pattern);
			}
			query.append(") ");
		}

		query.append("ORDER BY coalesce(upper(papers.sortText),upper(papers.name))");
		return FMDatabase.getDatabase(ctx).rawQuery(query.toString(), args.toArray(new String[args.size()]));
	}
	
	/**
	 * True only when the type is "all", ignoring case, and the current time is before the embargo
	 * date. Such abstracts are dropped from the list entirely. A null date or type never
	 * embargoes.
	 */
	public static boolean isAbstractEmbargoed(Date embargoDate, String embargoType) {
		return (embargoDate != null && embargoType != null && !embargoType.equalsIgnoreCase("body") && embargoType.equalsIgnoreCase("all") && new Date().getTime() < embargoDate.getTime());
	}

	/**
	 * The counterpart for a body-only embargo. It is true only for type "body" before the date, so
	 * these abstracts still appear in the list.
	 */
	public static boolean isAbstractBodyEmbargoed(Date embargoDate, String embargoType) {
		return (embargoDate != null && embargoType != null && !embargoType.equalsIgnoreCase("all") && embargoType.equalsIgnoreCase("body") && new Date().getTime() < embargoDate.getTime());
	}

    /**
     * The icon matches the current flag when the bar is attached, so the toggle state survives the
     * detach/attach done on pause and resume.
     */
    @Override
    public void onActionBarAttach() {
        Drawable bookmarkIcon;
        favoriteMenuItem = new ImageView(this);
        favoriteMenuItem.setClickable(true);
        if(filterFavorites) {
            bookmarkIcon = Utils.getActionBarFavoriteSelectedDrawable(this);
        } else {
            bookmarkIcon = Utils.getActionBarFavoriteUnSelectedDrawable(this);
        }
        favoriteMenuItem.setImageDrawable(bookmarkIcon);
        favoriteMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterFavorites = !filterFavorites;
                setupAbstracts();
                toggleBookmarked();
            }
        });

        defaultBar.addView(favoriteMenuItem);



        // The visited toggle is offered only when the screen was opened with type "poster".
        // Otherwise visitedMenuItem stays null, and onActionBarDetach skips it.
        if(extras != null && extras.getString("type")!=null  && extras.getString("type").equals("poster") ){
            Drawable filerIcon;
            visitedMenuItem = new ImageView(this);
            visitedMenuItem.setClickable(true);
            if(filterVisited) {
                filerIcon = Utils.getActionBarVisitedSelectedDrawable(this);
            } else {
                filerIcon = Utils.getActionBarVisitedUnSelectedDrawable(this);
            }
            visitedMenuItem.setImageDrawable(filerIcon);
            visitedMenuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filterVisited = !filterVisited;
                    setupAbstracts();
                    toggleVisited();
                }
            });

            defaultBar.addView(visitedMenuItem);
        }
        }

    /**
     * Each view is null-checked because the visited icon may never have been created.
     */
    @Override
    public void onActionBarDetach() {
        if (favoriteMenuItem != null) {
            defaultBar.removeView(favoriteMenuItem);
        }
        if (visitedMenuItem != null) {
            defaultBar.removeView(visitedMenuItem);
        }

    }

    /**
     * Sets the favorite icon from filterFavorites. It is called after the flag flips, so it shows
     * the new state.
     */
    public void toggleBookmarked() {

        Drawable itemIcon;
        if (filterFavorites) {
            itemIcon = Utils.getActionBarFavoriteSelectedDrawable(this);
        } else {
            itemIcon = Utils.getActionBarFavoriteUnSelectedDrawable(this);
        }
        favoriteMenuItem.setImageDrawable(itemIcon);
    }

    /**
     * Sets the visited icon from filterVisited after its flag flips. It relies on visitedMenuItem,
     * which exists only after onActionBarAttach has built it for poster lists.
     */
    public void toggleVisited() {

        Drawable itemIcon;
        if (filterVisited) {
            itemIcon = Utils.getActionBarVisitedSelectedDrawable(this);
        } else {
            itemIcon = Utils.getActionBarVisitedUnSelectedDrawable(this);
        }
        visitedMenuItem.setImageDrawable(itemIcon);
    }

}
