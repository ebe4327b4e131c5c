/*
 * Merges several section adapters into one list by giving each section a header row before its
 * items. locate turns a flat position into a section and an index within it, with -1 for the
 * header. getItem, getItemViewType, isEnabled and getView all route through it. View types are
 * numbered with 0 for headers and each section's own types shifted past those of the sections
 * before it. A highlighted section's header is drawn in its own color, and the others get the
 * colors read from the first header view.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins section adapters into one list, with exactly one header row (not enabled) before each
 * section's items. getItem returns the header title for a header row, else the section's item.
 */
public class SeparatedListAdapter extends BaseAdapter {
	/**
	 * Headers take type 0, so section types start at 1.
	 */
	private static final int TYPE_HEADER = 0;

	private final Context ctx;
	private final List<String> headers = new ArrayList<String>();
	private final List<Adapter> sections = new ArrayList<Adapter>();
	/**
	 * -1 means no section is highlighted.
	 */
	private int highlightSection = -1;
	private int highlightColor;
	/**
	 * Default header text colors, saved so that a recycled header can be reset after it was
	 * highlighted.
	 */
	private ColorStateList headerColors;

	public SeparatedListAdapter(Context ctx) {
		this.ctx = ctx;
	}

	public void addSection(String header, Adapter adapter) {
		headers.add(header);
		sections.add(adapter);
	}

	/** Draws the header title of section sectionIndex in color. */
	public void setHighlightSection(int sectionIndex, int color) {
		highlightSection = sectionIndex;
		highlightColor = color;
	}

	/** {section, position within it}; the position is -1 for the section's header. */
	private int[] locate(int position) {
		for (int s = 0; s < sections.size(); s++) {
			// Each section covers its items plus one header. With sections of 2 and 3 items,
			// position 0 is {0,-1}, position 3 is {1,-1} and position 4 is {1,0}.
			int size = sections.get(s).getCount() + 1;
			if (position < size) {
				return new int[] { s, position - 1 };
			}
			position -= size;
		}
		// Reached only for positions at or beyond getCount.
		throw new IndexOutOfBoundsException("position " + position);
	}

	public int getCount() {
		int count = 0;
		for (Adapter a : sections) {
			count += a.getCount() + 1;
		}
		return count;
	}

	public Object getItem(int position) {
		int[] at = locate(position);
		return at[1] < 0 ? headers.get(at[0]) : sections.get(at[0]).getItem(at[1]);
	}

	public long getItemId(int position) {
		// Ids are flat positions, so they are not stable across changes to any section.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One type for headers, plus each section's type count.
		int count = 1;
		for (Adapter a : sections) {
			count += a.getViewTypeCount();
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		if (at[1] < 0) {
			return TYPE_HEADER;
		}
		int type = sections.get(at[0]).getItemViewType(at[1]);
		if (type < 0) {
			// Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unshifted, so the list
			// still treats them as not recyclable.
			return type;
		}
		// Example: if section 0 has 2 types, type 0 in section 1 becomes 1 + 2 + 0 = 3.
		int offset = 1;
		for (int s = 0; s < at[0]; s++) {
			offset += sections.get(s).getViewTypeCount();
		}
		return offset + type;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] at = locate(position);
		if (at[1] < 0) {
			return false;
		}
		Adapter a = sections.get(at[0]);
		// A plain Adapter has no isEnabled, so its rows count as enabled.
		return !(a instanceof ListAdapter) || ((ListAdapter) a).isEnabled(at[1]);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		if (at[1] >= 0) {
			return sections.get(at[0]).getView(at[1], convertView, parent);
		}
		// The list recycles only views of the same type, so a non-null convertView here is a
		// header view.
		View header = convertView != null ? convertView : ListUtils.getListSeparator(ctx);
		TextView title = (TextView) header.findViewById(R.id.list_header_title);
		// Read once from the first header built, before any highlight has changed its colors.
		if (headerColors == null) {
			headerColors = title.getTextColors();
		}
		title.setText(headers.get(at[0]));
		if (at[0] == highlightSection) {
			title.setTextColor(highlightColor);
		} else {
			title.setTextColor(headerColors);
		}
		ListUtils.enforceTextSizeLimits(ctx, title);
		return header;
	}
}
