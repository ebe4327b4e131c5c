/*
 * Shows a "browse by" menu for events. The first row browses by day, and one row follows for each
 * track type not yet filtered on, sorted by its localized caption. The filter state comes from the
 * intent extras, or from the parent activity's extras when those are empty. A TrackCacher works
 * out the remaining track types from that state. If none remain, the activity forwards to Events
 * and finishes. Otherwise a tap opens Events or TracksListActivity, passing the filter state
 * along.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class TracksFilterActivity extends TimedDualPaneActivity {
	private static final String CAPTION_CONTEXT = "Events";
	HashMap<String, String> selectedTracks;
	String sessionType;
	String parentTrack;
	String trackType;

	final String NULL_TRACK_TYPE = "track"; // "track" is to browse by track name, and is treated as a track type
	ArrayList<String> trackTypes;
	ArrayList<String> unselectedTrackTypes;
	/**
	 * Wrapped, captioned copy of unselectedTrackTypes; entry i of this list is shown at list
	 * position i + 1 because row 0 is the day row.
	 */
	ArrayList<TrackType> unselectedTrackTypesSorted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// A bundle that exists but holds nothing is replaced by the parent activity's extras, so
		// state passed to a hosting activity still reaches this screen.
		if ((extras != null) && (extras.isEmpty())) {
			Activity parent = getParent();
			if (parent != null) {
				extras = parent.getIntent().getExtras();
			}
		}
		
		if (extras != null) {
			sessionType = extras.getString("type");
			selectedTracks = (HashMap<String, String>)extras.getSerializable("selectedTracks");
			trackType = extras.getString("trackType");
			parentTrack = extras.getString("parentTrack");
			FMDatabaseConveniences.TrackCacher cacher = new FMDatabaseConveniences.TrackCacher(this, selectedTracks, parentTrack, sessionType, trackType);
			unselectedTrackTypes = cacher.unselectedTrackTypes;
			// The cacher's selection is used only when the caller passed none, because later code
			// calls size() on this map and copies it.
			if (selectedTracks == null) {
				selectedTracks = cacher.selectedTracks;
			}
		}
		else {
			FMDatabaseConveniences.TrackCacher cacher = new FMDatabaseConveniences.TrackCacher(this);
			unselectedTrackTypes = cacher.unselectedTrackTypes;
			selectedTracks = cacher.selectedTracks;
		}
		
		// With no track type left to narrow by, the menu is skipped. finish() does not end
		// onCreate, so the setup below still runs.
		if (unselectedTrackTypes.isEmpty()) {
			Intent i = new Intent(this, Events.class);
			if (sessionType != null) {
				i.putExtra("type", sessionType);
			}
			if (selectedTracks.size() > 0) {
				// A copy of the map is put in the intent rather than the field itself.
				i.putExtra("selectedTracks", new HashMap<String, String>(selectedTracks));
			}
			startActivity(i);
			finish();
		}

		unselectedTrackTypesSorted = new ArrayList<TrackType>();
		for (String trackType : unselectedTrackTypes) {
			TrackType t = new TrackType(trackType);
			// The "track" entry gets a caption with a %%Track%% placeholder, while other types
			// have their translated name put in place of %@. The Sub- forms are used whenever a
			// parent track is set.
			if (trackType.equals("track")) {
				if (parentTrack != null) {
					t.displayText = SyncEngine.localizeString(this, "Browse by %%Sub-Track%%", "Browse by %%Sub-Track%%", CAPTION_CONTEXT);
				}
				else {
					t.displayText = SyncEngine.localizeString(this, "Browse by %%Track%%", "Browse by %%Track%%", CAPTION_CONTEXT);
				}
			}
			else {
				if (parentTrack != null) {
					t.displayText = SyncEngine.localizeString(this, "Browse by Sub-%@", "Browse by Sub-%@", CAPTION_CONTEXT).replace("%@", Utils.getTrackTypeTranslation(this, trackType));
				}
				else {
					t.displayText = SyncEngine.localizeString(this, "Browse by %@", "Browse by %@", CAPTION_CONTEXT).replace("%@", Utils.getTrackTypeTranslation(this, trackType));
				}
			}
			unselectedTrackTypesSorted.add(t);
		}
		// Sorting by caption fixes the row order that the click listener and the adapter both
		// index into.
		Collections.sort(unselectedTrackTypesSorted);

		setContentView(R.layout.tracks);
		defaultBar.setTitle(SyncEngine.localizeString(this, "Events", "Events", CAPTION_CONTEXT));

		TracksFilterListAdapter adapter = new TracksFilterListAdapter(this);
		setListAdapter(adapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Position 0 is the day row, and other positions map to index position - 1; for
				// example, position 2 opens the type at index 1.
				if (position == 0) {
					UserDatabase.logAction(TracksFilterActivity.this, "Session Browse By", "Day");
					Intent i = new Intent(TracksFilterActivity.this, Events.class);
					i.putExtra("type", sessionType);
					i.putExtra("selectedTracks", selectedTracks);
					startActivity(i);	
				}
				else {
					String type = unselectedTrackTypesSorted.get(position-1).trackType;
					UserDatabase.logAction(TracksFilterActivity.this, "Session Browse By", type.equals(NULL_TRACK_TYPE) ? "Track" : type);
					Intent i = new Intent(TracksFilterActivity.this, TracksListActivity.class);
					i.putExtra("type", sessionType);
					i.putExtra("trackType", type);
					i.putExtra("selectedTracks", new HashMap<String, String>(selectedTracks));
					i.putExtra("parentTrack", parentTrack);
					startActivity(i);
				}
			}
		});

		/* Hide the header and background views of the shared tracks layout. */
		findViewById(R.id.list_header_title).setVisibility(View.GONE);
		findViewById(R.id.browseByDay).setVisibility(View.GONE);
		findViewById(R.id.background).setVisibility(View.GONE);
	}

	private class TracksFilterListAdapter extends BaseAdapter {
		Context ctx;
		LayoutInflater inflater;
		
		public TracksFilterListAdapter(Context ctx) {
			this.ctx = ctx;
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			// One extra row for "Browse by Day"; three remaining types give four rows.
			return unselectedTrackTypesSorted.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Row 0 is "Browse by Day"; the track types follow it
			return position == 0 ? null : unselectedTrackTypesSorted.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// A recycled row is reused, and a new layout is built only when none is supplied.
				view = ListUtils.getListLayout(ctx);
			}
			view.setMinimumHeight(75);
			
			TextView text = (TextView)view.findViewById(R.id.list_complex_title);
			text.setTextSize(21);
			
			if (position == 0) {
				text.setText(SyncEngine.localizeString(ctx, "Browse by %%Day%%", "Browse by %%Day%%", CAPTION_CONTEXT));
			}
			else {
				TrackType trackType = unselectedTrackTypesSorted.get(position - 1);
				text.setText(trackType.displayText);
			}
			
			ListUtils.enforceTextSizeLimits(ctx, text);
			
			return view;
		}
	}
	
	private class TrackType implements Comparable<TrackType> {
		String trackType;
		String displayText;
		public TrackType(String trackType) {
			this.trackType = trackType;
		}
		@Override
		public int compareTo(TrackType another) {
			// Orders by displayText, so every entry must have its caption set before sorting, as
			// onCreate does for each one.
			return displayText.compareTo(another.displayText);
		}
	}
}
