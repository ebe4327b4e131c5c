/*
 * List pane for the abstracts screens. onActivityCreated reads the level and scope from the
 * arguments and then fills the list. filterList builds either a picker, whose rows each open
 * another AbstractsListFragment with arguments kept in choices, or a sectioned list of papers read
 * from the papers table. The favorites and visited toggles in the action bar flip their flags and
 * rebuild the list. Tapping a paper opens AbstractDetailFragment by serverId, and every new pane
 * goes in through addFragment.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.talnora.android.followme.DataTypes.SortableListData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pane form of the abstracts screens. Argument LEVEL names the screen AbstractsList's routing
 * picked: AbstractsLauncher (by type, by category, all), AbstractTypes (paper types),
 * AbstractCategories (categories, or with "category" its subcategories), else the list of papers
 * within the optional "type", "category" and "subcategory", searchable and filterable to
 * favorites (and, for posters, visited ones).
 */
public class AbstractsListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	/**
	 * Assigned to fragmentTag in the constructor.
	 */
	public static final String TAG = "AbstractsListFragment";
	/**
	 * Argument key holding a fully qualified activity class name; null or any name other than the
	 * three picker classes means the paper list.
	 */
	public static final String LEVEL = "level";
	private static final String CAPTION_CONTEXT = "Abstracts";

	/**
	 * Read from the arguments in onActivityCreated; type is carried into every scope built from
	 * this pane.
	 */
	private String level, type, category, subcategory;
	/**
	 * Both start false and are flipped only by the action bar toggles; they are not kept in the
	 * arguments.
	 */
	private boolean filterFavorites, filterVisited;
	/** Arguments of the pane each picker row opens, by row (the section header takes position 0). */
	private final List<Bundle> choices = new ArrayList<Bundle>();
	/**
	 * Null until populateActionBarMenuItems runs; visitedItem is created only when the type is
	 * "poster".
	 */
	private ImageView favoriteItem, visitedItem;

	public AbstractsListFragment() {
		super();
		fragmentTag = TAG;
	}

	public static boolean areAbstractsUnlocked(Context ctx) {
		return AbstractsList.areAbstractsUnlocked(ctx);
	}

	public static void showUnlockDialog(Context ctx) {
		AbstractsList.showUnlockDialog(ctx);
	}

	/** AbstractsList's routing, as a pane: the chosen screen becomes the level. */
	public static Fragment handleAbstractsAction(Context ctx, HashMap<String, String> parameters) {
		// The routing answers with an Intent: its extras become the arguments and its target class
		// name becomes the level.
		Intent screen = AbstractsList.handleAbstractsAction(ctx, parameters);
		// Example: if the routing picks AbstractTypes, level becomes AbstractTypes' class name and
		// the new pane shows the paper type picker.
		Bundle args = screen.getExtras() != null ? screen.getExtras() : new Bundle();
		args.putString(LEVEL, screen.getComponent().getClassName());
		return withArguments(args);
	}

	private static AbstractsListFragment withArguments(Bundle args) {
		AbstractsListFragment fragment = new AbstractsListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Missing arguments count as an empty bundle, so every field reads null and the pane lists
		// all papers.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		level = args.getString(LEVEL);
		type = args.getString("type");
		category = args.getString("category");
		subcategory = args.getString("subcategory");
		setTimedAction("Abstracts");
		String title = SyncEngine.localizeString(activity, "Abstracts", "Abstracts", CAPTION_CONTEXT);
		// The type, when set, is the action bar title instead of the localized caption.
		setActionBarTitle(type != null ? type : title);
		setSearchBoxHint(title);
		setEmptyText(title);
		// Picker levels have no search box.
		if (isPicker()) {
			hideSearchUI();
		}
		getListView().setOnItemClickListener(this);
		filterList();
	}

	private boolean isPicker() {
		// Only these three levels are pickers; a null level or any other value gives the paper
		// list.
		return AbstractsLauncher.class.getName().equals(level) || AbstractTypes.class.getName().equals(level)
				|| AbstractCategories.class.getName().equals(level);
	}

	@Override
	public void filterList() {
		// Rebuilt from the database each time, so search text or a toggle change is applied by
		// calling this again.
		setListAdapter(isPicker() ? pickerAdapter() : papersAdapter());
	}

	/** One row per choice of this level; choices holds what each row opens. */
	private ListAdapter pickerAdapter() {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// Cleared on every build so choices stays index-aligned with rows.
		choices.clear();
		if (AbstractsLauncher.class.getName().equals(level)) {
			addChoice(rows, SyncEngine.localizeString(activity, "Abstract Types", "Abstract Types", CAPTION_CONTEXT), scope(AbstractTypes.class.getName(), null, null));
			addChoice(rows, SyncEngine.localizeString(activity, "Abstract Categories", "Abstract Categories", CAPTION_CONTEXT), scope(AbstractCategories.class.getName(), null, null));
			// A null level opens the paper list of the current type.
			addChoice(rows, SyncEngine.localizeString(activity, "All Abstracts", "All Abstracts", CAPTION_CONTEXT), scope(null, null, null));
		} else if (AbstractTypes.class.getName().equals(level)) {
			// Each type row goes through the same routing as handleAbstractsAction, so it opens
			// whatever screen AbstractsList picks for that type.
			for (String value : distinct("paperType", null)) {
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("type", value);
				addChoice(rows, value, handleAbstractsAction(activity, parameters).getArguments());
			}
		} else if (category == null) {
			for (String value : distinct("category", null)) {
				// A category that has subcategories opens the AbstractCategories level again, now
				// with that category; one without subcategories opens its paper list directly.
				boolean hasSubcategories = !distinct("subcategory", value).isEmpty();
				addChoice(rows, value, scope(hasSubcategories ? AbstractCategories.class.getName() : null, value, null));
			}
		} else {
			// Reached only with a category set: each subcategory row opens the papers in both
			// category and subcategory.
			for (String value : distinct("subcategory", category)) {
				addChoice(rows, value, scope(null, category, value));
			}
		}
		// A single section, whose header takes position 0.
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
		adapter.addSection(SyncEngine.localizeString(activity, "Abstracts", "Abstracts", CAPTION_CONTEXT), new AbstractAdapter(activity, rows));
		return adapter;
	}

	private void addChoice(List<Map<String, String>> rows, String label, Bundle target) {
		Map<String, String> row = new HashMap<String, String>();
		row.put(AbstractsList.ITEM_TITLE, label);
		rows.add(row);
		choices.add(target);
	}

	private Bundle scope(String nextLevel, String nextCategory, String nextSubcategory) {
		Bundle args = new Bundle();
		args.putString(LEVEL, nextLevel);
		// The type is carried unchanged through every level.
		args.putString("type", type);
		args.putString("category", nextCategory);
		args.putString("subcategory", nextSubcategory);
		return args;
	}

	/** Distinct non-empty values of a papers column (paperType, category or subcategory) within the type and the given category. */
	private List<String> distinct(String column, String inCategory) {
		List<String> args = new ArrayList<String>();
		// column is always one of the fixed names passed in this class; the scope values go in as
		// ? arguments. NULL and empty values are dropped, since length(NULL) is NULL and not > 0.
		StringBuilder sql = new StringBuilder("SELECT DISTINCT " + column + " FROM papers WHERE length(" + column + ") > 0");
		if (type != null) {
			sql.append(" AND paperType = ?");
			args.add(type);
		}
		if (inCategory != null) {
			sql.append(" AND category = ?");
			args.add(inCategory);
		}
		// The values come back sorted case-insensitively through upper().
		return FMDatabaseConveniences.strings(FMDatabase.getDatabase(activity), sql.append(" ORDER BY upper(" + column + ")").toString(), args.toArray(new String[args.size()]));
	}

	private static class Paper extends SortableListData {
		String serverId;

		Paper(Context ctx) {
			super(ctx);
		}

		@Override
		public int compareTo(SortableListData another) {
			// Papers sort by sortText where one is set, else by name, using HumanComparer.
			return HumanComparer.compareStringTo(sortText != null ? sortText : name, another.sortText != null ? another.sortText : another.name);
		}
	}

	/** The papers in scope, without those under an "all" embargo, filtered by the toggles and the search text. */
	private ListAdapter papersAdapter() {
		boolean searchAuthor = SyncEngine.isFeatureEnabled(activity, "abstractsSearchAuthor", true);
		boolean searchBody = SyncEngine.isFeatureEnabled(activity, "abstractsSearchBody", true);
		// With no filter text the search is "", which every text contains, so nothing is dropped
		// by search.
		String search = getFilterText() != null ? getFilterText().toLowerCase() : "";
		List<String> args = new ArrayList<String>();
		// Column indexes used below: 0 name, 1 serverId, 2 sortText, 3 embargoDate, 4 embargoType,
		// 5 body, 6 authors, 7 the linked speakers' names joined by spaces; coalesce turns the
		// NULLs into '' so the concatenation never meets null.
		StringBuilder sql = new StringBuilder("SELECT papers.name, papers.serverId, papers.sortText, papers.embargoDate, papers.embargoType, coalesce(papers.body, ''), coalesce(papers.authors, ''),"
				+ " coalesce((SELECT group_concat(speakers.name, ' ') FROM paperAuthors INNER JOIN speakers ON speakers.rowid = paperAuthors.speakerId WHERE paperAuthors.paperId = papers.rowid), '')"
				+ " FROM papers WHERE length(papers.name) > 0");
		// Only the scope values that are set become conditions.
		String[][] clauses = { { "paperType", type }, { "category", category }, { "subcategory", subcategory } };
		for (String[] clause : clauses) {
			if (clause[1] != null) {
				sql.append(" AND papers." + clause[0] + " = ?");
				args.add(clause[1]);
			}
		}
		List<Paper> papers = new ArrayList<Paper>();
		Cursor c = FMDatabase.getDatabase(activity).rawQuery(sql.toString(), args.toArray(new String[args.size()]));
		while (c.moveToNext()) {
			// embargoDate is stored in seconds and Date takes milliseconds: 60 becomes 60000.
			Date embargo = c.isNull(3) ? null : new Date(c.getLong(3) * 1000);
			// The searchable text is the name, plus the body and the author and speaker names when
			// those features are on (both default to true).
			String text = c.getString(0) + (searchBody ? " " + c.getString(5) : "") + (searchAuthor ? " " + c.getString(6) + " " + c.getString(7) : "");
			// A paper is dropped if isAbstractEmbargoed says so, if its text lacks the search, or
			// if an active toggle's UserDatabase check fails for its serverId.
			if (AbstractsList.isAbstractEmbargoed(embargo, c.getString(4)) || !text.toLowerCase().contains(search)
					|| (filterFavorites && !UserDatabase.isAbstractBookmarked(activity, c.getString(1)))
					|| (filterVisited && !UserDatabase.isAbstractVisited(activity, c.getString(1)))) {
				continue;
			}
			Paper paper = new Paper(activity);
			paper.name = c.getString(0);
			paper.serverId = c.getString(1);
			paper.sortText = c.getString(2);
			papers.add(paper);
		}
		c.close();
		// Sorted before grouping, so each section's rows stay in sort order and the LinkedHashMap
		// keeps sections in the order they first appear.
		Collections.sort(papers);
		Map<String, List<Map<String, String>>> sections = new LinkedHashMap<String, List<Map<String, String>>>();
		for (Paper paper : papers) {
			if (!sections.containsKey(paper.getSection())) {
				sections.put(paper.getSection(), new ArrayList<Map<String, String>>());
			}
			Map<String, String> item = new HashMap<String, String>();
			item.put(AbstractsList.ITEM_TITLE, paper.name);
			item.put(AbstractsList.ITEM_SERVERID, paper.serverId);
			sections.get(paper.getSection()).add(item);
		}
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
		for (Map.Entry<String, List<Map<String, String>>> section : sections.entrySet()) {
			adapter.addSection(section.getKey(), new AbstractAdapter(activity, section.getValue()));
		}
		return adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions count section headers, so the picker's single header shifts its rows by one.
		Map<String, String> item = (Map<String, String>) parent.getAdapter().getItem(position);
		if (isPicker()) {
			// Example: on the launcher, "All Abstracts" sits at position 3 and opens
			// choices.get(2).
			addFragment(withArguments(choices.get(position - 1)));
		} else {
			Bundle args = new Bundle();
			// The detail pane finds its paper by serverId.
			args.putString("serverId", item.get(AbstractsList.ITEM_SERVERID));
			Fragment detail = new AbstractDetailFragment();
			detail.setArguments(args);
			addFragment(detail);
		}
	}

	@Override
	protected void populateActionBarMenuItems(List<View> items) {
		// Toggles exist only on paper lists; pickers get no bar items here.
		if (!isPicker()) {
			favoriteItem = toggleItem(items, true);
			// The visited filter is offered only when the type is "poster".
			if ("poster".equals(type)) {
				visitedItem = toggleItem(items, false);
			}
			updateToggles();
		}
	}

	/** A bar item that flips the favorites (or visited) filter. */
	private ImageView toggleItem(List<View> items, final boolean favorites) {
		ImageView item = new ImageView(activity);
		item.setClickable(true);
		item.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each item flips only its own flag, then the icons and the list are refreshed.
				if (favorites) {
					filterFavorites = !filterFavorites;
				} else {
					filterVisited = !filterVisited;
				}
				updateToggles();
				filterList();
			}
		});
		items.add(item);
		return item;
	}

	/**
	 * Called only after favoriteItem has been created, which happens solely for paper lists;
	 * visitedItem may be null and is then skipped.
	 */
	private void updateToggles() {
		favoriteItem.setImageDrawable(filterFavorites ? Utils.getActionBarFavoriteSelectedDrawable(activity) : Utils.getActionBarFavoriteUnSelectedDrawable(activity));
		if (visitedItem != null) {
			visitedItem.setImageDrawable(filterVisited ? Utils.getActionBarVisitedSelectedDrawable(activity) : Utils.getActionBarVisitedUnSelectedDrawable(activity));
		}
	}
}
