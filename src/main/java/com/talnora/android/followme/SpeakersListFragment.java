/*
 * Lists speakers in lettered sections with a live search box. onActivityCreated reads the optional
 * "type" argument, sets up the search UI, and calls filterList once at the start and again after
 * every edit. filterList runs buildAdapter on a worker thread; buildAdapter queries the speakers,
 * sorts them, and groups them into sections using the base class's section state. A tap opens
 * SpeakerDetailFragment with the row's rowid.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.talnora.android.followme.DataTypes.SortableListData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The speakers A–Z with a search box (name, title, company); the argument "type" keeps only the
 * speakers of that speaker type (speakers?type=author). A speaker opens the speaker page.
 */
public class SpeakersListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "SpeakersListFragment";
	private static final String CAPTION_CONTEXT = "Speakers";

	private String type;

	public SpeakersListFragment() {
		fragmentTag = TAG;
	}

	/**
	 * Builds the fragment from action parameters; only "type" is carried over, and any other
	 * parameter is ignored.
	 */
	public static TimedFragment handleSpeakersFragmentAction(Context ctx, HashMap<String, String> parameters) {
		SpeakersListFragment fragment = new SpeakersListFragment();
		Bundle args = new Bundle();
		if (parameters.containsKey("type")) {
			args.putString("type", parameters.get("type"));
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A null type means all speakers are listed, without the join.
		type = getArguments() != null ? getArguments().getString("type") : null;
		setTimedAction("Speakers");
		setTimedId(type);
		String title = SyncEngine.localizeString(activity, "Speakers", "Speakers", CAPTION_CONTEXT);
		setActionBarTitle(title);
		setSearchBoxHint(title);
		initSearchUI(SyncEngine.getListMetrics(activity, "default"));
		getListView().setOnItemClickListener(this);
		etSearchText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable e) {
				filterList();
			}
		});
		filterList();
		initializationComplete();
	}

	@Override
	public void filterList() {
		// The text is read on the UI thread before the task starts, because the worker must not
		// touch the EditText.
		final String filter = etSearchText.getText().toString();
		new AsyncTask<Void, Void, ListAdapter>() {
			@Override
			protected ListAdapter doInBackground(Void... params) {
				return buildAdapter(filter);
			}

			@Override
			protected void onPostExecute(ListAdapter adapter) {
				// The adapter is set only while parentView is non-null.
				if (parentView != null) setListAdapter(adapter);
			}
		}.execute();
	}

	private ListAdapter buildAdapter(String filter) {
		// Surrounding the text with % gives a substring match, so an empty filter, %%, matches any
		// speaker with a non-null name, title or company; a % or _ typed by the user also acts as
		// a wildcard.
		String like = "%" + filter + "%";
		// DISTINCT keeps one row per speaker even when the join matches several speakerTypes rows.
		String sql = "SELECT DISTINCT speakers.rowid, name, sort_text, picture, title, company FROM speakers"
				+ (type != null ? " INNER JOIN speakerTypes ON speakerTypes.speakerId = speakers.rowid AND speakerTypes.type = ?" : "")
				+ " WHERE (name LIKE ? OR title LIKE ? OR company LIKE ?)";
		// The bind order follows the placeholders: the join's type comes before the three WHERE
		// patterns.
		String[] args = type != null ? new String[] { type, like, like, like } : new String[] { like, like, like };
		List<Speaker> speakers = new ArrayList<Speaker>();
		Cursor c = FMDatabase.getDatabase(activity).rawQuery(sql, args);
		while (c.moveToNext()) {
			Speaker s = new Speaker(activity);
			s.rowid = c.getLong(0);
			s.name = c.getString(1);
			s.sortText = c.getString(2);
			// The caption is the title, or the company when the title is NULL; the item is the
			// rowid as a boxed Long, which onItemClick casts back.
			s.row = new ListRowAdapter.Row(s.name, c.isNull(4) ? c.getString(5) : c.getString(4), s.rowid);
			s.row.imageUrl = c.isNull(3) ? null : c.getString(3);
			speakers.add(s);
		}
		c.close();
		Collections.sort(speakers);

		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
		// Resetting first makes the section tracking start fresh for this build.
		resetPreviousSection();
		List<ListRowAdapter.Row> section = new ArrayList<ListRowAdapter.Row>();
		for (Speaker s : speakers) {
			currentSection = s.getSection();
			// At a section change, the rows gathered so far are added as one section, and a new
			// list starts for the following speakers.
			if (isListItemInNewSection()) {
				adapter.addSection(getSectionTitle(), new ListRowAdapter(activity, section));
				section = new ArrayList<ListRowAdapter.Row>();
			}
			previousSection = currentSection;
			section.add(s.row);
		}
		// The last section is never followed by a change, so it is added here; a search with no
		// match yields an adapter with no sections.
		if (!section.isEmpty()) {
			adapter.addSection(getSectionTitle(), new ListRowAdapter(activity, section));
		}
		return adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// Section headers are not Rows, so taps on them are ignored.
		if (!(item instanceof ListRowAdapter.Row)) return;
		SpeakerDetailFragment detail = new SpeakerDetailFragment();
		Bundle args = new Bundle();
		args.putLong("id", (Long) ((ListRowAdapter.Row) item).item);
		detail.setArguments(args);
		addFragment(detail);
	}

	private static class Speaker extends SortableListData {
		long rowid;
		ListRowAdapter.Row row;

		Speaker(Context ctx) {
			super(ctx);
		}
	}
}
