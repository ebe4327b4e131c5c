package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;

import java.util.List;

/**
 * A screen that is one list (layout places_list): its rows, a text for when it is empty, and taps
 * handed to onItemClick.
 */
public abstract class ListScreenFragment extends TimedFragment implements AdapterView.OnItemClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.places_list);
	}

	/** Rows of text in generic_list_row. */
	protected ListView showList(List<String> rows, String emptyText) {
		return showList(new ArrayAdapter<String>(activity, R.layout.generic_list_row, R.id.list_complex_title, rows), emptyText);
	}

	protected ListView showList(ListAdapter adapter, String emptyText) {
		ListView list = (ListView) parentView.findViewById(android.R.id.list);
		TextView empty = (TextView) parentView.findViewById(android.R.id.empty);
		empty.setText(emptyText);
		list.setEmptyView(empty);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		return list;
	}
}
