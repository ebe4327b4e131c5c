/*
 * Adapter for one section of an abstracts list: each row shows its item's title in a list row
 * layout, with the text size kept within limits.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of one abstracts section: the title (item key "title"); getItem returns the item map
 * itself (keys "title", "serverId").
 */
public class AbstractAdapter extends BaseAdapter {
	private final Context ctx;
	private final List<Map<String, String>> items;

	public AbstractAdapter(Context ctx, List<Map<String, String>> items) {
		this.ctx = ctx;
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * The position doubles as the row id, so ids follow the row order.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; a new row comes from ListUtils.getListLayout, and only
		// its title text is set here.
		View row = convertView != null ? convertView : ListUtils.getListLayout(ctx);
		Map<String, String> item = items.get(position);
		TextView title = (TextView) row.findViewById(R.id.list_complex_title);
		title.setText(item.get(AbstractsList.ITEM_TITLE));
		ListUtils.enforceTextSizeLimits(ctx, title);
		return row;
	}
}
