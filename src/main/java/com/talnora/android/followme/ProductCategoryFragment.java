/*
 * Lists the product category names one level below the levels chosen so far, using
 * ProductCategories.getCategoriesCursor, and titles the screen with the last chosen level or
 * "Products". names holds the strings in the same order as the list rows, which lets onItemClick
 * map a tap position back to a name. A tap extends the chosen levels and passes them as
 * category1..categoryN to ProductsListFragment.handleProductAction.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talnora.android.followme.gagohs2015.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One level of product categories (argument "categories": the levels chosen so far). A tap opens
 * the next level, or the products of that category when it has none.
 */
public class ProductCategoryFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "ProductCategoryFragment";

	/**
	 * Null or empty means the top level, and it stays null when the argument is missing.
	 */
	private ArrayList<String> categories;
	private final ArrayList<String> names = new ArrayList<String>();

	public ProductCategoryFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.main);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Product Categories");
		if (getArguments() != null && getArguments().containsKey("categories")) {
			categories = getArguments().getStringArrayList("categories");
		}
		boolean top = categories == null || categories.isEmpty();
		setActionBarTitle(top ? SyncEngine.localizeString(activity, "Products") : categories.get(categories.size() - 1));

		// Cleared first so that a recreated view does not append a second copy of the rows.
		names.clear();
		Cursor c = ProductCategories.getCategoriesCursor(activity, categories);
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();

		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setAdapter(new ArrayAdapter<String>(activity, R.layout.generic_menu_row, R.id.list_complex_title, names));
		lv.setOnItemClickListener(this);
		// The row separator takes the "row" object of the "default" menu metrics.
		ListUtils.setMenuRowSeparator(activity, lv, SyncEngine.getMenuMetrics(activity, "default").optJSONObject("row"));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		// A copy is made so the tap does not grow the list held in this fragment's arguments.
		ArrayList<String> levels = categories == null ? new ArrayList<String>() : new ArrayList<String>(categories);
		levels.add(names.get(position));
		// Example: chosen ["Food", "Dairy"] plus tapped "Cheese" gives category1=Food,
		// category2=Dairy, category3=Cheese.
		for (int i = 0; i < levels.size(); i++) {
			parameters.put("category" + (i + 1), levels.get(i));
		}
		addFragment(ProductsListFragment.handleProductAction(activity, parameters));
	}
}
