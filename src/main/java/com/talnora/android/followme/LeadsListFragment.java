/*
 * Lists the leads saved in the user database, newest first. The list is rebuilt on every resume,
 * so leads added while another screen was open show up when this one returns. onResume fills two
 * parallel lists, leads and rowIds, at the same index. The adapter reads both lists, and
 * onItemClick turns a row position into the rowid that LeadDetailFragment receives as "id".
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Lead;
import com.talnora.android.followme.gagohs2015.R;

import java.util.ArrayList;

/**
 * Panes form of Leads: the leads captured on this device ("first last" with the badge id, or the
 * badge id with "Pending..." while its registrant is unknown). A tap opens LeadDetailFragment.
 */
public class LeadsListFragment extends ListScreenFragment {
	public static final String TAG = "LeadsListFragment";

	/**
	 * leads and rowIds stay index-aligned: they are cleared and appended together, so row i is
	 * leads.get(i) with rowid rowIds.get(i).
	 */
	private final ArrayList<Lead> leads = new ArrayList<Lead>();
	private final ArrayList<Long> rowIds = new ArrayList<Long>();

	public LeadsListFragment() {
		fragmentTag = TAG;
	}

	/** The lead with this rowid, or null. */
	public static Lead getLead(Context ctx, long rowid) {
		// The selected columns must keep the order that lead(Cursor) reads by position, 0 to 8.
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT badgeId, firstName, lastName, title, company, email, phone, synced, date FROM leads WHERE rowid = ?",
				new String[] { Long.toString(rowid) });
		// No matching row gives null.
		Lead lead = c.moveToFirst() ? lead(c) : null;
		c.close();
		return lead;
	}

	/**
	 * Reads columns 0 to 8 by position, so each query must list badgeId through date first and in
	 * this order. Later columns, such as rowid at 9 in onResume, are ignored here.
	 */
	private static Lead lead(Cursor c) {
		Lead lead = new Lead();
		lead.badgeId = c.getString(0);
		lead.firstName = c.getString(1);
		lead.lastName = c.getString(2);
		lead.title = c.getString(3);
		lead.company = c.getString(4);
		lead.email = c.getString(5);
		lead.phone = c.getString(6);
		lead.synced = c.getInt(7);
		lead.date = c.getLong(8);
		return lead;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Leads");
		setActionBarTitle(SyncEngine.localizeString(activity, "Leads"));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing first keeps a second resume from duplicating every row.
		leads.clear();
		rowIds.clear();
		Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT badgeId, firstName, lastName, title, company, email, phone, synced, date, rowid FROM leads ORDER BY date DESC", null);
		while (c.moveToNext()) {
			leads.add(lead(c));
			// rowid is selected last, at index 9, after the nine lead columns.
			rowIds.add(c.getLong(9));
		}
		c.close();
		showList(new LeadsAdapter(), SyncEngine.localizeString(activity, "No captured leads to display"));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LeadDetailFragment f = new LeadDetailFragment();
		Bundle args = new Bundle();
		// The adapter shows rows in list order, so the position indexes rowIds directly.
		args.putLong("id", rowIds.get(position));
		f.setArguments(args);
		addFragment(f);
	}

	private class LeadsAdapter extends BaseAdapter {
		public int getCount() {
			return leads.size();
		}

		public Object getItem(int position) {
			return leads.get(position);
		}

		public long getItemId(int position) {
			// The list's item id is the leads rowid.
			return rowIds.get(position);
		}

		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = ListUtils.getListLayout(activity);
			}
			Lead lead = leads.get(position);
			// A null part becomes "". For firstName null and lastName "Ng", " Ng" trims to "Ng".
			// When both are null the name is "", and the title falls back to the badge id.
			String name = ((lead.firstName == null ? "" : lead.firstName) + " " + (lead.lastName == null ? "" : lead.lastName)).trim();
			// A first name of exactly "Pending" marks a lead whose registrant is not yet known.
			boolean pending = "Pending".equals(lead.firstName);
			TextView title = (TextView) view.findViewById(R.id.list_complex_title);
			TextView caption = (TextView) view.findViewById(R.id.list_complex_caption);
			((RelativeLayout.LayoutParams) title.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, 0);
			title.setText(pending || name.length() == 0 ? lead.badgeId : name);
			caption.setText(pending ? SyncEngine.localizeString(activity, "Pending...") : lead.badgeId);
			// Set on every bind, so the caption is always shown.
			caption.setVisibility(View.VISIBLE);
			ListUtils.enforceTextSizeLimits(activity, title);
			ListUtils.enforceTextSizeLimits(activity, caption);
			return view;
		}
	}
}
