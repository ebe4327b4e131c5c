/*
 * Fragment form of the events "browse by" menu for a paned activity. init() runs
 * InitializeTracksTask. Its doInBackground loads theme resources, reads the filter arguments, and
 * asks a TrackCacher for the remaining track types. When exactly one type yields exactly one
 * track, it also fetches that track's title and rowid, so the row shows the track's name and a tap
 * goes straight to the events list. The results go into fields shared with the adapter and the
 * click listener. onPostExecute attaches both, restores the scroll position saved in onPause, and
 * hides parts of the shared layout. All navigation goes through PanesActivity.addFragment.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TracksFilterFragment extends TimedFragment {
	private static final String CAPTION_CONTEXT = "Events";
	public static final String TAG = "TracksFilterFragment";

	/**
	 * First visible row recorded in onPause; onPostExecute applies it once and then resets it to
	 * 0.
	 */
	int scrollPosition = 0;

	String disclosureIconPath;
	JSONObject menuMetrics;
	JSONObject rowMetrics;
	Map<String, ThemeVariable> variables;
	ArrayList<TrackType> unselectedTrackTypesSorted;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;

	public TracksFilterFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.tracks);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	@Override
	public void onPause() {
		super.onPause();
		ListView lv = (ListView)parentView.findViewById(android.R.id.list);
		// Saves the scroll offset so a later run of the initialize task can put the list back
		// where it was.
		scrollPosition = lv.getFirstVisiblePosition();
	}
	
	private void init() {
		// The database queries run in the task's doInBackground instead of on the main thread, and
		// the adapter is attached only in onPostExecute.
		new InitializeTracksTask().execute();
	}

	/**
	 * Called from doInBackground. rowMetrics is used later for row separators, and the image
	 * loader, options and disclosure icon path are used by the adapter when it inflates rows.
	 */
	protected void initResources() {
		variables = SyncEngine.getThemeVariables(activity);
		menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
		rowMetrics = menuMetrics.optJSONObject("row");

		imageLoader = ImageLoader.getInstance();
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
	}

	private class InitializeTracksTask extends AsyncTask<Void, Void, ListAdapter> {
		final String NULL_TRACK_TYPE = "track"; // "track" is to browse by track name, and is treated as a track type
		Bundle extras;
		HashMap<String, String> selectedTracks;
		String sessionType;
		String parentTrack;
		String trackType;

		ArrayList<String> trackTypes;
		ArrayList<String> unselectedTrackTypes;
		/**
		 * These three fields are filled only when one remaining type leaves one track that is
		 * found in the tracks table; all click and caption logic tests singleTrackId for that
		 * case.
		 */
		String singleTrackId;
		String singleTrackTitle;
		String getSingleTrackRowid;
		
		@Override
		protected ListAdapter doInBackground(Void... values) {
			extras = getArguments();
			initResources();

			if ((extras != null) && (extras.isEmpty())) {
				Activity parent = activity.getParent();
				if (parent != null) {
					extras = parent.getIntent().getExtras();
				}
			}
			
			if (extras != null) {
				sessionType = extras.getString("type");
				selectedTracks = (HashMap<String, String>)extras.getSerializable("selectedTracks");
				trackType = extras.getString("trackType");
				parentTrack = extras.getString("parentTrack");
				FMDatabaseConveniences.TrackCacher cacher = new FMDatabaseConveniences.TrackCacher(activity, selectedTracks, parentTrack, sessionType, trackType);
				unselectedTrackTypes = cacher.unselectedTrackTypes;
				if (selectedTracks == null) {
					selectedTracks = cacher.selectedTracks;
				}
			}
			else {
				FMDatabaseConveniences.TrackCacher cacher = new FMDatabaseConveniences.TrackCacher(activity);
				unselectedTrackTypes = cacher.unselectedTrackTypes;
				selectedTracks = cacher.selectedTracks;
			}
			
			// When no type remains, the events list is pushed on the UI thread because
			// doInBackground runs on a worker thread. The task still goes on to build and return
			// the adapter.
			if (unselectedTrackTypes.isEmpty()) {
				Fragment frag = new EventsListFragment();
				Bundle args = new Bundle();
				if (sessionType != null) {
					args.putString("type", sessionType);
				}
				if (selectedTracks.size() > 0) {
					args.putSerializable("selectedTracks", new HashMap<String, String>(selectedTracks));
				}
				frag.setArguments(args);
				final Fragment f = frag;
				if (activity != null && activity instanceof FragmentLauncher) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((PanesActivity)activity).addFragment(TracksFilterFragment.this, f);
						}
					});
				}
			}
			
			// Example: if the only remaining type has one filtered track, that track's serverId is
			// looked up. If no row matches, the fields stay null and the normal captions apply.
			if (unselectedTrackTypes.size() == 1) {
				List<String> subTracks = TracksListFragment.getFilteredTracks(activity, unselectedTrackTypes.get(0), sessionType, parentTrack, selectedTracks);
				if (subTracks.size() == 1) {
					Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT title, rowid FROM tracks WHERE serverId = ?", new String[]{subTracks.get(0)});
					if (c.moveToFirst()) {
						singleTrackId = subTracks.get(0);
						singleTrackTitle = c.getString(0);
						getSingleTrackRowid = c.getString(1);
					}
					c.close();
				}
			}
			
			unselectedTrackTypesSorted = new ArrayList<TrackType>();
			for (String trackType : unselectedTrackTypes) {
				TrackType t = new TrackType(trackType);
				if (trackType.equals("track")) {
					// In the single-track case, both branches put the translated title of that
					// track in place of %@ instead of a type name.
					if (singleTrackId != null) {
						t.displayText = SyncEngine.localizeString(activity, "Browse by %@", "Browse by %@", CAPTION_CONTEXT).replace("%@", Utils.getTrackTranslation(activity, "title", singleTrackTitle, SyncEngine.getLanguage(activity), getSingleTrackRowid));
					}
					else if (parentTrack != null) {
						t.displayText = SyncEngine.localizeString(activity, "Browse by %%Sub-Track%%", "Browse by %%Sub-Track%%", CAPTION_CONTEXT);
					}
					else {
						t.displayText = SyncEngine.localizeString(activity, "Browse by %%Track%%", "Browse by %%Track%%", CAPTION_CONTEXT);
					}
				}
				else {
					if (singleTrackId != null) {
						t.displayText = SyncEngine.localizeString(activity, "Browse by %@", "Browse by %@", CAPTION_CONTEXT).replace("%@", Utils.getTrackTranslation(activity, "title", singleTrackTitle, SyncEngine.getLanguage(activity), getSingleTrackRowid));
					}
					else if ((parentTrack != null) && (selectedTracks.get(trackType) != null)) {
						t.displayText = SyncEngine.localizeString(activity, "Browse by Sub-%@", "Browse by Sub-%@", CAPTION_CONTEXT).replace("%@", Utils.getTrackTypeTranslation(activity, trackType));
					}
					else {
						t.displayText = SyncEngine.localizeString(activity, "Browse by %@", "Browse by %@", CAPTION_CONTEXT).replace("%@", Utils.getTrackTypeTranslation(activity, trackType));
					}
				}
				unselectedTrackTypesSorted.add(t);
			}
			Collections.sort(unselectedTrackTypesSorted);

			setActionBarTitle(SyncEngine.localizeString(activity, "Events", "Events", CAPTION_CONTEXT));

			// The adapter reads the fragment's unselectedTrackTypesSorted, which must be filled
			// above before the list is bound.
			return new TracksFilterListAdapter(activity);
		}

		@Override
		public void onPostExecute(ListAdapter adapter) {
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					Fragment f;
					if (position == 0) {
						UserDatabase.logAction(activity, "Session Browse By", "Day");
						f = new EventsListFragment();
						Bundle args = new Bundle();
						args.putString("type", sessionType);
						args.putSerializable("selectedTracks", selectedTracks);
						f.setArguments(args);
					}
					else {
						String type = unselectedTrackTypesSorted.get(position-1).trackType;
						UserDatabase.logAction(activity, "Session Browse By", type.equals(NULL_TRACK_TYPE) ? "Track" : type);
						// A copy is made so that adding the single track does not change this
						// task's own selectedTracks.
						HashMap<String, String> newSelected = new HashMap<String,String>(selectedTracks);
						// With a single track, the type key is mapped to that track's serverId,
						// and the events list opens directly instead of a one-entry track list.
						if (singleTrackId != null) {
							newSelected.put(type, singleTrackId);
							f = new EventsListFragment();
							Bundle args = new Bundle();
							if (sessionType != null) {
								args.putString("type", sessionType);
							}
							if (newSelected.size() > 0) {
								args.putSerializable("selectedTracks", newSelected);
							}
							f.setArguments(args);
						}
						else {
							f = new TracksListFragment();
							Bundle args = new Bundle();
							args.putString("type", sessionType);
							args.putString("trackType", unselectedTrackTypesSorted.get(position-1).trackType);
							args.putSerializable("selectedTracks", newSelected);
							// The parent track is passed on only for the "track" entry.
							if (unselectedTrackTypesSorted.get(position-1).trackType.equals(NULL_TRACK_TYPE)) {
								args.putString("parentTrack", parentTrack);
							}
							f.setArguments(args);
						}
					}
					if (activity != null && activity instanceof FragmentLauncher) {
						((PanesActivity)activity).addFragment(TracksFilterFragment.this, f);
					}
				}
			});

			// Restores the saved row once, and resetting to 0 keeps a later run from jumping back
			// to it.
			if (scrollPosition > 0) {
				lv.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}

			ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
			
			/* Hide the header, background and menu views of the shared tracks layout. */
			parentView.findViewById(R.id.list_header_title).setVisibility(View.GONE);
			parentView.findViewById(R.id.browseByDay).setVisibility(View.GONE);
			parentView.findViewById(R.id.background).setVisibility(View.GONE);
			parentView.findViewById(R.id.menuLayout).setVisibility(View.GONE);

			helpManager.trigger("ch_tmpl_sessions_menu");
		}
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
			// Adds one row for "Browse by Day" ahead of the sorted types.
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
				// The disclosure arrow image is loaded only when a row is newly inflated; recycled
				// rows keep their arrow.
				view = ListUtils.getMenuLayout(ctx);
				ImageView disclosure = (ImageView)view.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);
			}
			
			TextView text = (TextView)view.findViewById(R.id.list_complex_title);

			if (position == 0) {
				text.setText(SyncEngine.localizeString(ctx, "Browse by %%Day%%", "Browse by %%Day%%", CAPTION_CONTEXT));
			}
			else {
				TrackType trackType = unselectedTrackTypesSorted.get(position - 1);
				text.setText(trackType.displayText);
			}
			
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
			// Sorts by the caption that doInBackground sets on every entry before it calls
			// Collections.sort.
			return displayText.compareTo(another.displayText);
		}
	}
}
