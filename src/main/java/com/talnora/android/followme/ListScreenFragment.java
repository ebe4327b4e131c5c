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

	protected ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	/** Rows of text in generic_list_row. */
	protected ListView showList(List<String> rows, String emptyText) {
		return showList(new ArrayAdapter<String>(activity, R.layout.generic_list_row, R.id.list_complex_title, rows), emptyText);
	}

	/** emptyText shows in place of the list whenever the adapter has no rows. */
	protected ListView showList(ListAdapter adapter, String emptyText) {
		ListView list = getListView();
		list.setEmptyView(setRows(adapter, emptyText));
		return list;
	}

	/** Lists the rows; emptyText shows (below the list) when empty is set. */
	protected void setRows(ListAdapter adapter, boolean empty, String emptyText) {
		setRows(adapter, emptyText).setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	private TextView setRows(ListAdapter adapter, String emptyText) {
		getListView().setAdapter(adapter);
		getListView().setOnItemClickListener(this);
		TextView empty = (TextView) findViewById(android.R.id.empty);
		empty.setText(emptyText);
		return empty;
	}
}
