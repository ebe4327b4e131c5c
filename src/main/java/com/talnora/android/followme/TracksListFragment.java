/*
 * Lists tracks, either top-level tracks or the children of a parent track, that still match at
 * least one schedule when added to the tracks already chosen, and moves deeper into the selection
 * when a row is tapped. Loading runs in an AsyncTask: doInBackground reads theme resources and the
 * fragment arguments, sets the titles and header views through runOnUiThread, and fills
 * cachedTracks; onPostExecute then binds the adapter and the row click handler. A tap adds the
 * track to a copy of the selection map and opens an events list, another TracksListFragment or a
 * TracksFilterFragment, depending on child tracks and on the track types still unselected. The
 * scroll position saved in onPause is restored once after the next load.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FMDatabaseConveniences.TrackCacher;
import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class TracksListFragment extends TimedFragment {

    public static final String TAG = "TracksListFragment";
    public TracksListFragment() {
        super();
        fragmentTag = TAG;
    }

	/**
	 * First visible row, saved in onPause and reapplied in onPostExecute. It is reset to 0 after
	 * use, and 0 means nothing is restored, so each saved value is applied once.
	 */
	int scrollPosition = 0;

	String disclosureIconPath;
	Map<String, ThemeVariable> variables;
	JSONObject menuMetrics;
	JSONObject rowMetrics;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	/**
	 * Stands for tracks whose trackType column is NULL: in the queries it becomes "trackType IS
	 * NULL" rather than an equality test.
	 */
	private static final String NULL_TRACK_TYPE = "track";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.tracks);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading starts only here because the task reads activity and parentView.
		init();
	}
	public void onPause() {
		super.onPause();
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		scrollPosition = lv.getFirstVisiblePosition();
	}

	private void init() {
		(new InitializeTracksTask()).execute();
	}

	/**
	 * Called from doInBackground, so it runs on the worker thread. The "row" part of the default
	 * menu metrics is kept for the row separator set in onPostExecute.
	 */
	protected void initResources() {
		variables = SyncEngine.getThemeVariables(activity);
		menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
		rowMetrics = menuMetrics.optJSONObject("row");
		imageLoader = ImageLoader.getInstance();
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
	}
	
	/**
	 * Returns the serverIds of candidate tracks that, added to the non-null selected ids, still
	 * match at least one schedule. selectedTracks must be non-null. Candidates are the children of
	 * parentTrack only when parentTrack is set and trackType is null or "track". Otherwise they
	 * are top-level tracks filtered by type. For example, parentTrack "p1" with trackType "room"
	 * gives top-level "room" tracks, and p1 is ignored.
	 */
	public static ArrayList<String> getFilteredTracks(Context context, String trackType, String sessionType, String parentTrack, HashMap<String, String> selectedTracks) {
        Cursor c;
        
        ArrayList<String> allTracks = new ArrayList<String>();
        if(parentTrack == null || (trackType != null && !trackType.equals(NULL_TRACK_TYPE)))
        {
	        StringBuilder query = new StringBuilder("SELECT serverId FROM tracks WHERE (parentServerId IS NULL OR parentServerId = '')");
	        String[] queryArgs = null;
	        // A null trackType adds no type condition, so every top-level track is a candidate.
	        if(trackType != null && trackType.equals(NULL_TRACK_TYPE)) {
	        	query.append(" AND (trackType IS NULL) ");
	        } else if(trackType != null) {
	        	query.append(" AND (trackType = ?)");
	        	queryArgs = new String[] {trackType};
	        }
	        // Sorted by raw title, so the order can differ from reloadCachedTracks, which sorts by
	        // upper(title).
	        query.append(" ORDER BY(title) ASC");
	        c = FMDatabase.getDatabase(context).rawQuery(query.toString(), queryArgs);
	        while(c.moveToNext()) {
	        	allTracks.add(c.getString(0));
	        }
	        c.close();
        }
        else
        {
        	c = FMDatabase.getDatabase(context).rawQuery("SELECT serverId FROM tracks WHERE parentServerId = ? ORDER BY(title) ASC", new String[] {parentTrack});
        	while(c.moveToNext()) {
        		allTracks.add(c.getString(0));
        	}
        	c.close();

        }
        
        // Null map values are skipped so they never reach the schedule query.
        ArrayList<String> selectedTrackIds = new ArrayList<String>();
        for(String track : selectedTracks.values()) {
        	if(track != null) {
        		selectedTrackIds.add(track);
        	}
        }
        
        // Place into a new ArrayList so we don't modify allTracks while iterating.
        ArrayList<String> filteredTracks = new ArrayList<String>(allTracks);
        // Makes one schedulesMatchingTracks call per candidate. Removal acts on the copy, so
        // iterating allTracks is unaffected.
        for(String track : allTracks) {
        	ArrayList<String> testSelectedTracks = new ArrayList<String>(selectedTrackIds);
        	testSelectedTracks.add(track);
        	
        	Set<String> scheduleIds = FMDatabaseConveniences.schedulesMatchingTracks(context, testSelectedTracks, sessionType);
        	// A null result and an empty set both drop the candidate.
        	if(scheduleIds == null || scheduleIds.size() < 1) {
        		filteredTracks.remove(track);
        	}
        }
        
        return filteredTracks;
	}
	
	/**
	 * Also handles taps on the "Browse By Day" title. Fields set in doInBackground are read later
	 * by onPostExecute, the adapter and the click handlers.
	 */
	private class InitializeTracksTask extends AsyncTask<Void, Void, ListAdapter> implements OnClickListener {

		private static final String CAPTION_CONTEXT = "Events";
		private static final String NULL_TRACK_TYPE = "track";
		String parentTrack;
		String trackType;
		String sessionType;
		HashMap<String, String> selectedTracks;
		boolean singleTrack;
		String language;
		/**
		 * Filtered track ids backing the adapter. A list position indexes straight into this list.
		 */
		ArrayList<String> cachedTracks;

		@Override
		protected ListAdapter doInBackground(Void... params) {

			initResources();

			language = SyncEngine.getLanguage(activity);
			// Argument keys match those written by the click handlers below, so a fragment opened
			// from here reads back its own state.
			final Bundle extras = getArguments();
			if(extras != null) {
				trackType = extras.getString("trackType");
				selectedTracks = (HashMap<String, String>) extras.getSerializable("selectedTracks");
				parentTrack = extras.getString("parentTrack");
				sessionType = extras.getString("type");
				singleTrack = extras.getBoolean("singleTrack");
			}

			// Guarantees a map, since later code iterates and copies it without null checks.
			if(selectedTracks == null) {
				selectedTracks = new HashMap<String, String>();
			}
			
			// Title choice: in single-track mode with exactly one selection, stored under the
			// "track" key, the selected track's own title is shown. With no type or "track" the
			// generic "Tracks" caption is shown. Otherwise the translated type name is used.
			// Example: singleTrack with {"track":"t9"} shows t9's title.
			if(singleTrack && selectedTracks.size() == 1 && selectedTracks.get(NULL_TRACK_TYPE) != null) {
				setActionBarTitle(getTrackTitle(activity, selectedTracks.get(NULL_TRACK_TYPE)));
			} else if(trackType == null || trackType.equals(NULL_TRACK_TYPE)) {
				setActionBarTitle(SyncEngine.localizeString(activity, "Tracks", "Tracks", CAPTION_CONTEXT));
			} else {
				setActionBarTitle(SyncEngine.localizeString(activity, 
						Utils.getTrackTypeTranslation(activity, trackType), 
						Utils.getTrackTypeTranslation(activity, trackType),
						CAPTION_CONTEXT));
			}
			// The view is looked up here but changed only inside runOnUiThread.
			final TextView browseBy = (TextView) parentView.findViewById(R.id.list_header_title);
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(parentTrack != null) {
						browseBy.setText(SyncEngine.localizeString(activity, "Browse by %%Sub-Track%%", "Browse by %%Sub-Track%%", CAPTION_CONTEXT));
					} else {
						browseBy.setText(SyncEngine.localizeString(activity, "Browse by %%Track%%", "Browse by %%Track%%", CAPTION_CONTEXT));
					}
					
					ImageView backgroundView = (ImageView) parentView.findViewById(R.id.background);
					if (backgroundView != null) {
						backgroundView.setBackgroundColor(Color.WHITE);
					}
				}
			});
			final TextView browseByDay = (TextView) parentView.findViewById(R.id.list_complex_title);
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					browseByDay.setText(SyncEngine.localizeString(activity, "Browse By Day", "Browse By Day", CAPTION_CONTEXT));
					LinearLayout menuLayout = (LinearLayout) parentView.findViewById(R.id.menuLayout);
					
					// Outside single-track mode the header, day title, background and menu are
					// hidden. In single-track mode the menu's existing LayoutParams are reused, or
					// MATCH_PARENT by WRAP_CONTENT is created.
					if(!singleTrack) {
						browseByDay.setVisibility(View.GONE);
						browseBy.setVisibility(View.GONE);
						parentView.findViewById(R.id.background).setVisibility(View.GONE);
						menuLayout.setVisibility(View.GONE);
					} else {
						LayoutParams params = null;
						if(menuLayout.getLayoutParams() != null) {
							params = (LayoutParams) menuLayout.getLayoutParams();
						} else {
							params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						}
						ListUtils.applyMenuLayout(activity, menuLayout, params);
					}
				}
			});
			browseByDay.setOnClickListener(this);
			// Must run before the adapter is built, since getCount reads cachedTracks.
			reloadCachedTracks();
			TracksListAdapter adapter = new TracksListAdapter(activity);
			return adapter;
		}

		@Override
		public void onClick(View v) {
			// Opens the events list for the current selection without adding a track. It only
			// navigates when the activity is a FragmentLauncher, and it is then cast to
			// PanesActivity.
			Fragment fragment = new EventsListFragment();
			Bundle args = new Bundle();
			if(sessionType != null) {
				args.putString("type", sessionType);
			}
			if(trackType!=null)
				args.putString("trackType", trackType);
			args.putSerializable("selectedTracks", selectedTracks);
			fragment.setArguments(args);
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity)activity).addFragment(TracksListFragment.this, fragment);
			}
		}
		
		@Override
		public void onPostExecute(ListAdapter adapter) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					UserDatabase.logAction(activity, "Track Click", cachedTracks.get(position));
					HashMap<String,String> newSelectedTracks = new HashMap<String,String>(selectedTracks);
					// The copy leaves this task's selectedTracks unchanged for later taps. The key
					// is trackType, which may be null; HashMap accepts a null key.
					newSelectedTracks.put(trackType, cachedTracks.get(position));
					// True when the tapped track has child tracks linked to sessions; those
					// children are offered next.
					if(FMDatabase.queryHasResults(activity, "SELECT tracks.rowid FROM tracks INNER JOIN trackSessions ON " +
	                        			"trackSessions.trackId = tracks.rowid WHERE parentServerId = ?", new String[] {cachedTracks.get(position)}))
					{
						TrackCacher cacher = new TrackCacher(activity, newSelectedTracks, cachedTracks.get(position), sessionType, trackType);
						boolean openEvents = false;
						// When "track" is the only unselected type left and no child survives
						// filtering, there is nothing to drill into, so the events list opens
						// directly.
						if(cacher.unselectedTrackTypes.size() == 1 && 
								cacher.unselectedTrackTypes.get(0).equals(NULL_TRACK_TYPE)) {
							List<String> subTracks = getFilteredTracks(activity, cacher.unselectedTrackTypes.get(0), sessionType, cachedTracks.get(position), newSelectedTracks);
							if(subTracks.size() < 1) {
								openEvents = true;
							}
						}
						Fragment f;
						Bundle args = new Bundle();
						if(openEvents) {
							f = new EventsListFragment();
							if(sessionType != null) {
								args.putString("type", sessionType);
							}
							args.putSerializable("selectedTracks", newSelectedTracks);
						} else {
							// Drills into the tapped track's children: single-track mode reuses
							// this fragment class, otherwise the filter screen is used.
							if(singleTrack) {
								f = new TracksListFragment();
							} else {
								f = new TracksFilterFragment();
							}
							
							if(sessionType != null) {
								args.putString("type", sessionType);
							}
							if(trackType != null) {
								args.putString("trackType", trackType);
							}
							args.putString("parentTrack", cachedTracks.get(position));
							args.putSerializable("selectedTracks", newSelectedTracks);
							if(singleTrack) {
								args.putSerializable("singleTrack", singleTrack);
							}
						}
						f.setArguments(args);	
						if (activity != null && activity instanceof FragmentLauncher) {
							((PanesActivity)activity).addFragment(TracksListFragment.this, f);
						}						
					}
					else
					{
						// The tapped track has no child tracks with sessions, so the remaining
						// track types decide what opens next.
						TrackCacher cacher = new TrackCacher(activity, newSelectedTracks, parentTrack, sessionType, trackType);
						boolean consolidateTracks = false;
						
						// The consolidation check runs when one type remains, or two remain with
						// one being "track". trackIndex picks the type that is not "track":
						// ["track","room"] gives nullIndex 0, so trackIndex 1 selects "room".
						if((cacher.unselectedTrackTypes.size() == 2 && cacher.unselectedTrackTypes.contains(NULL_TRACK_TYPE)) ||
								(cacher.unselectedTrackTypes.size() == 1)) {
							int trackIndex = 0;
							if(cacher.unselectedTrackTypes.size() == 2) {
								int nullIndex = cacher.unselectedTrackTypes.indexOf(NULL_TRACK_TYPE);
								if(nullIndex == 0) {
									trackIndex = 1;
								} else {
									trackIndex = 0;
								}
							}
							TrackCacher subtrackCacher = new TrackCacher(activity, newSelectedTracks, parentTrack, sessionType, cacher.unselectedTrackTypes.get(trackIndex));
							// Consolidation is only tried when the chosen type would leave exactly
							// one unselected type.
							if(subtrackCacher.unselectedTrackTypes.size() == 1) {
								
								List<String> subTracks = getFilteredTracks(activity, cacher.unselectedTrackTypes.get(trackIndex), sessionType, parentTrack, newSelectedTracks);
								
								ArrayList<String> tracks = new ArrayList<String>();
								for(String s : newSelectedTracks.values()) {
									if(s != null) {
										tracks.add(s);
									}
								}
								// Schedules matching the selection as it stands, used as the
								// baseline for each subtrack.
								Set<String> allSchedules = FMDatabaseConveniences.schedulesMatchingTracks(activity, tracks, sessionType);

								// consolidateTracks stays true only if every subtrack gives the
								// same schedule set as the baseline: equal size and every baseline
								// schedule contained. Example: baseline {a,b}, subtrack {a,b}
								// keeps true; a next subtrack giving {a} differs in size and stops
								// with false. With no subtracks it stays false.
								for(String trackId : subTracks) {
									ArrayList<String> testTracks = new ArrayList<String>(tracks);
									testTracks.add(trackId);
									Set<String> trackSchedules = FMDatabaseConveniences.schedulesMatchingTracks(activity, testTracks, sessionType);
									if(allSchedules.size() == trackSchedules.size()) {
										consolidateTracks = true;
										for(String schedule : allSchedules) {
											if(!trackSchedules.contains(schedule)) {
												consolidateTracks = false;
												break;
											}
										}
										if(!consolidateTracks) {
											break;
										}
									} else {
										consolidateTracks = false;
										break;
									}
								}
							}
						}
						// Goes to events when choosing further would not narrow the schedules,
						// when no types are left, or in single-track mode with one type left.
						if(consolidateTracks || cacher.unselectedTrackTypes.size() < 1 || 
								(cacher.unselectedTrackTypes.size() == 1 && singleTrack)) {
							final Fragment fragment = new EventsListFragment();
							Bundle args = new Bundle();
							if(sessionType != null) {
								args.putString("type", sessionType);
							}
							if(newSelectedTracks.size() > 0) {
								args.putSerializable("selectedTracks", new HashMap<String,String> (newSelectedTracks));
								// With a single selected track, that track's title is passed as
								// the events list title.
								if(newSelectedTracks.size() == 1) {
									List<String> list = new ArrayList<String>(newSelectedTracks.values());
									args.putString("title", getTrackTitle(activity, list.get(0)));
								}
							}
							fragment.setArguments(args);
							if (activity != null && activity instanceof FragmentLauncher) {
								((PanesActivity)activity).addFragment(TracksListFragment.this, fragment);
							}
						} else {
							// More types remain to choose, so the next selection level opens
							// without a parentTrack.
							final Fragment fragment;
							if(singleTrack) {
								fragment = new TracksListFragment();
							} else {
								fragment = new TracksFilterFragment();
							}
							Bundle args = new Bundle();
							if(sessionType != null) {
								args.putString("type", sessionType);
							}
							args.putSerializable("selectedTracks", newSelectedTracks);
							if(singleTrack) {
								args.putBoolean("singleTrack", singleTrack);
							}
							fragment.setArguments(args);
							if (activity != null && activity instanceof FragmentLauncher) {
								((PanesActivity)activity).addFragment(TracksListFragment.this, fragment);
							}
						}
					}
				}
			});
			
			// Reapplies the position saved in onPause, then clears it so later loads start at the
			// top.
			if (scrollPosition > 0) {
				lv.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}
			
			// Uses rowMetrics loaded by initResources, which may be null if the metrics lack
			// "row".
			ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
			helpManager.trigger("ch_tmpl_sessions_menu");
		}
		

		/**
		 * Looks up title and rowId by serverId and passes them to Utils.getTrackTranslation in the
		 * current language. The serverId must match a tracks row, because the first row is read
		 * without checking moveToFirst. language must already be set, as doInBackground does
		 * before its first call.
		 */
		private String getTrackTitle(Context ctx, String serverId) {
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT title, rowId FROM tracks WHERE serverId = ?", new String[] {serverId});
			c.moveToFirst();
			String trackTitle = Utils.getTrackTranslation(ctx, "title", c.getString(0), language, c.getString(1));
			c.close();
			return trackTitle;
		}
		
		/**
		 * Filters in the same way as getFilteredTracks, except that a set parentTrack always
		 * selects its children whatever trackType is, and sorting uses upper(title). The result is
		 * stored in cachedTracks.
		 */
		private void reloadCachedTracks() {
			Cursor c;
			ArrayList<String> allTracks = new ArrayList<String>();
	        if(parentTrack != null)
	        {
	        	c = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM tracks WHERE parentServerId = ? ORDER BY upper(title)", new String[] {parentTrack});
	        	while(c.moveToNext()) {
	        		allTracks.add(c.getString(0));
	        	}
	        	c.close();
	        }
	        else
	        {

		        StringBuilder query = new StringBuilder("SELECT serverId FROM tracks WHERE " +
		        		"(parentServerId IS NULL OR parentServerId = '')");
		        String[] queryArgs = null;
		        if(trackType != null && trackType.equals(NULL_TRACK_TYPE)) {
		        	query.append(" AND (trackType IS NULL) ");
		        } else if(trackType != null) {
		        	query.append(" AND (trackType = ?)");
		        	queryArgs = new String[] {trackType};
		        }
		        query.append(" ORDER BY upper(title)");
		        c = FMDatabase.getDatabase(activity).rawQuery(query.toString(), queryArgs);
		        while(c.moveToNext()) {
		        	allTracks.add(c.getString(0));
		        }
		        c.close();
	        }
	        
	        ArrayList<String> selectedTrackIds = new ArrayList<String>();
	        for(String track : selectedTracks.values()) {
	        	if(track != null) {
	        		selectedTrackIds.add(track);
	        	}
	        }
	        
	        ArrayList<String> filteredTracks = new ArrayList<String>(allTracks);
	        for(String track : allTracks) {
	        	ArrayList<String> testSelectedTracks = new ArrayList<String>(selectedTrackIds);
	        	testSelectedTracks.add(track);
	        	Set<String> scheduleIds = FMDatabaseConveniences.schedulesMatchingTracks(activity, testSelectedTracks, sessionType);
	        	if(scheduleIds == null || scheduleIds.size() < 1) {
	        		filteredTracks.remove(track);
	        	}
	        }
	        
	        // When no track survives, the events list for the current selection is opened straight
	        // away on the UI thread. "type" is written even when sessionType is null.
	        if(filteredTracks.size() == 0 && activity != null && activity instanceof FragmentLauncher) {
	        	activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Fragment fragment = new EventsListFragment();
						Bundle args = new Bundle();
						args.putString("type", sessionType);
						args.putSerializable("selectedTracks", selectedTracks);
						fragment.setArguments(args);
						((PanesActivity)activity).addFragment(TracksListFragment.this, fragment);
					}
	        	});
	        }
	        cachedTracks = filteredTracks;
		}

		/**
		 * Reads cachedTracks of the enclosing task; item ids are simply positions.
		 */
		private class TracksListAdapter extends BaseAdapter {
			Context ctx;
			LayoutInflater inflater;

			public TracksListAdapter(Context ctx) {
				this.ctx = ctx;
				inflater = LayoutInflater.from(ctx);
			}
			@Override
			public int getCount() {
				return cachedTracks.size();
			}

			@Override
			public Object getItem(int i) {
				return cachedTracks.get(i);
			}

			@Override
			public long getItemId(int i) {
				return i;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup container) {
				View view;
				// Only new rows are inflated and given the disclosure icon; recycled rows keep the
				// icon they already have.
				if(convertView == null) {
					view = ListUtils.getMenuLayout(ctx);
					ImageView disclosure = (ImageView) view.findViewById(R.id.arrow);
					imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);
				} else {
					view = convertView;
				}
				TextView text = (TextView) view.findViewById(R.id.list_complex_title);
				// Each bind runs one title query on the UI thread for that row's serverId.
				text.setText(getTrackTitle(ctx, cachedTracks.get(position)));
				
				return view;
			}

		}
	}
}
