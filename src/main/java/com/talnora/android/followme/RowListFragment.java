package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;

/** A list screen (layout messages_list) whose rows this fragment handles, with a text for no rows. */
public abstract class RowListFragment extends TimedFragment implements AdapterView.OnItemClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.messages_list);
	}

	protected ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	/** Lists the rows; emptyText shows instead when empty is set. */
	protected void setRows(ListAdapter adapter, boolean empty, String emptyText) {
		getListView().setAdapter(adapter);
		getListView().setOnItemClickListener(this);
		TextView none = (TextView) findViewById(android.R.id.empty);
		none.setText(emptyText);
		none.setVisibility(empty ? View.VISIBLE : View.GONE);
	}
}
