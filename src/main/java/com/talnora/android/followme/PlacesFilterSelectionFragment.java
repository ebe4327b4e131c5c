/*
 * Lists "All" plus the visible first- and second-level categories that have exhibitors, with
 * subcategories indented under their parents. It pre-checks the saved choice. rowIds and
 * primaryIds run in step with the rows after "All", so a tapped position maps back to a
 * primary/secondary pair. That pair is written to the FM_Filters preferences before the maps are
 * told to refresh and the screen is popped.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Chooses the exhibitor category the maps highlight: "All" (no filter), a top-level category
 * (FM_Filters FMPrimaryCategory) or one of its subcategories (FMSecondaryCategory as well). The
 * choice is saved, the maps are told (updateExhibitorFilter) and the screen closes.
 */
public class PlacesFilterSelectionFragment extends ListScreenFragment {
	public static final String TAG = "PlacesFilterSelectionFragment";
	private static final String CAPTION_CONTEXT = "Maps";
	/**
	 * The join keeps top-level categories (parentId 0) and their direct children (parent's
	 * parentId 0); lowerHierarchyTest ordering is what puts each child after its parent.
	 */
	private static final String CATEGORIES = "SELECT c.rowid, c.name, c.parentId FROM categories c LEFT JOIN categories p ON p.rowid = c.parentId"
			+ " WHERE c.hide = 0 AND c.exhibitorCount > 0 AND (c.parentId = 0 OR p.parentId = 0) ORDER BY c.lowerHierarchyTest";

	/** Row i + 1 is category rowIds[i], under primaryIds[i]; row 0 is "All". */
	private final ArrayList<Integer> rowIds = new ArrayList<Integer>();
	private final ArrayList<Integer> primaryIds = new ArrayList<Integer>();

	public PlacesFilterSelectionFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	/** Whether any shown category has exhibitors. */
	public static boolean hasCategories(Context ctx) {
		// LIMIT 1 stops at the first link between an exhibitor and a non-hidden category.
		return FMDatabase.queryHasResults(ctx, "SELECT exhibitorCategories.rowid FROM exhibitorCategories INNER JOIN categories ON exhibitorCategories.categoryId = categories.rowid AND categories.hide = 0 LIMIT 1", null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Map Filter");
		setActionBarTitle(SyncEngine.localizeString(activity, "Filter", "Filter", CAPTION_CONTEXT));

		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "FM_Filters", 0);
		// A saved subcategory wins over its primary: secondary 12 with primary 3 checks row 12,
		// while secondary -1 falls back to 3.
		int selected = prefs.getInt("FMSecondaryCategory", -1) > 0 ? prefs.getInt("FMSecondaryCategory", -1) : prefs.getInt("FMPrimaryCategory", -1);
		String language = SyncEngine.getLanguage(activity);
		ArrayList<String> names = new ArrayList<String>();
		names.add(SyncEngine.localizeString(activity, "All", "All", CAPTION_CONTEXT));
		// The lists are refilled on each creation so that they never hold rows from an earlier
		// pass.
		rowIds.clear();
		primaryIds.clear();
		int checked = 0;
		Cursor c = FMDatabase.getDatabase(activity).rawQuery(CATEGORIES, null);
		while (c.moveToNext()) {
			boolean primary = c.getInt(2) == 0;
			rowIds.add(c.getInt(0));
			// For a primary row both lists hold its own rowid; onItemClick uses that equality to
			// tell primaries from subcategories.
			primaryIds.add(primary ? c.getInt(0) : c.getInt(2));
			names.add((primary ? "" : "    ") + Utils.getCategoryTranslation(activity, "name", c.getString(1), language, c.getString(0)));
			if (c.getInt(0) == selected) {
				// names.size() - 1 is the list row just added; if no rowid matches, row 0 ("All")
				// stays checked.
				checked = names.size() - 1;
			}
		}
		c.close();

		ListView list = showList(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, names), null);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setItemChecked(checked, true);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row 0 clears both filters with -1; any other row reads index position - 1 because "All"
		// sits in front.
		int primary = position == 0 ? -1 : primaryIds.get(position - 1);
		// Example: a subcategory 12 under 3 gives primary 3 and secondary 12, while primary row 3
		// gives primary 3 and secondary -1.
		int secondary = position == 0 || primary == rowIds.get(position - 1) ? -1 : rowIds.get(position - 1);
		// commit writes synchronously, so the new values are stored before the maps are refreshed
		// and the screen closes.
		ShellUtils.getSharedPreferences(activity, "FM_Filters", 0).edit()
				.putInt("FMPrimaryCategory", primary)
				.putInt("FMSecondaryCategory", secondary)
				.commit();
		TileMapFragment.updateExhibitorFilter(activity);
		popLastFragment();
	}
}
