/*
 * Builds a tappable settings list. onActivityCreated sets the title, then calls init, which
 * refills settingsListItems through populateSettings and binds the list to settings_list. The
 * adapter and the click listener both read that list by position, so a subclass adds items only in
 * populateSettings and calls init again to show changes.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;

import java.util.ArrayList;

/**
 * Base of the settings screens: a list of captions that the subclass fills (populateSettings) and
 * answers taps on (handleItemClick). init() builds the list again.
 */
public class SettingsFragment extends TimedFragment {
	protected ArrayList<SettingsListItem> settingsListItems = new ArrayList<SettingsListItem>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.settings_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setActionBarTitle(SyncEngine.localizeString(activity, "Settings"));
		init();
	}

	public void init() {
		// A new list rather than clearing the old one, so a second init starts empty instead of
		// appending duplicates.
		settingsListItems = new ArrayList<SettingsListItem>();
		populateSettings(settingsListItems);
		ListView list = (ListView) findViewById(R.id.settings_list);
		list.setAdapter(new ArrayAdapter<SettingsListItem>(activity, 0, settingsListItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row keeps its themed background; only the title is set again.
				View row = convertView != null ? convertView : ListUtils.getMenuLayout(getContext());
				((TextView) row.findViewById(R.id.list_complex_title)).setText(getItem(position).title);
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the field at tap time, which after init is the list this adapter shows.
				handleItemClick(settingsListItems.get(position));
			}
		});
	}

	protected void populateSettings(ArrayList<SettingsListItem> settingsListItems) {
	}

	protected void handleItemClick(SettingsListItem item) {
	}
}
