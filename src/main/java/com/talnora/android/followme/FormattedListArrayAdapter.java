/*
 * Passes each row view that ArrayAdapter builds, for both the list and the drop-down, through one
 * formatting step. Only a row whose root view is itself a TextView gets its text size limited;
 * other row layouts are returned unchanged.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * An ArrayAdapter whose rows keep their text within the list text size limits.
 */
public class FormattedListArrayAdapter<T> extends ArrayAdapter<T> {

	public FormattedListArrayAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return format(super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return format(super.getDropDownView(position, convertView, parent));
	}

	private View format(View view) {
		if (view instanceof TextView) {
			ListUtils.enforceTextSizeLimits(getContext(), (TextView) view);
		}
		return view;
	}
}
