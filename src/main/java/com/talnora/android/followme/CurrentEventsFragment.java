/*
 * On creation the screen sets its title, image loader and a time formatter in the show's time
 * zone, then calls updateUI. updateUI works out the effective time in seconds, queries the listed
 * schedules whose span covers it, fills the index-aligned events and titles lists and hands a new
 * adapter to showList. A tapped row opens EventDetailFragment for its schedule rowid. A tapped
 * star goes through toggleBookmark, which checks both the add and remove permissions, toggles,
 * notifies the activity, sets the schedule update timer when a friend shares schedules, and
 * reloads the list.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "What's on now": the listed sessions running at the effective time, that is the current time of
 * day on FMDatabase.getEffectiveDate's day. A row opens the event; its star toggles the bookmark.
 */
public class CurrentEventsFragment extends ListScreenFragment {
	public static final String TAG = "CurrentEventsFragment";
	private static final String CAPTION_CONTEXT = "Events";

	private EventsListFragment.OnEventBookmarkToggledListener mCallback;
	/**
	 * Each entry is {schedule rowid, start in seconds, duration in minutes}, at the same index as
	 * its title in titles.
	 */
	private final ArrayList<long[]> events = new ArrayList<long[]>();
	private final ArrayList<String> titles = new ArrayList<String>();
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	private SimpleDateFormat timeFormatter;

	public CurrentEventsFragment() {
		fragmentTag = TAG;
	}

	/** True when the dashboard has a "whatsNow" button and the feature is on. */
	public static boolean isDashboardIconPresent(Context ctx) {
		// The feature counts as on unless it is explicitly turned off.
		if (!SyncEngine.isFeatureEnabled(ctx, "whatsNow", true)) {
			return false;
		}
		boolean present = false;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT json FROM screens WHERE name = ?", new String[]{"dashboard"});
		try {
			if (c.moveToFirst()) {
				JSONArray blocks = new JSONObject(c.getString(0)).optJSONArray("content");
				// The dashboard JSON is a content array of blocks, each with a content array of
				// buttons; both loops stop at the first button whose target is "whatsNow", and a
				// block without a content array is skipped.
				for (int i = 0; blocks != null && i < blocks.length() && !present; i++) {
					JSONArray buttons = blocks.optJSONObject(i).optJSONArray("content");
					for (int j = 0; buttons != null && j < buttons.length() && !present; j++) {
						present = "whatsNow".equals(buttons.optJSONObject(j).optString("target"));
					}
				}
			}
		} catch (Exception e) {
			// Malformed dashboard JSON is logged, and the method answers false.
			e.printStackTrace();
		}
		// The cursor is closed after the catch, so it is closed on both the found and the failed
		// path.
		c.close();
		return present;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the activity does not implement the listener, mCallback stays null and bookmarks
		// still toggle without notification.
		if (activity instanceof EventsListFragment.OnEventBookmarkToggledListener) {
			mCallback = (EventsListFragment.OnEventBookmarkToggledListener) activity;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("What's On Now");
		setActionBarTitle(SyncEngine.localizeString(activity, "What's On Now", "What's On Now", CAPTION_CONTEXT));
		imageLoader = ImageLoader.getInstance();
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		timeFormatter = Utils.getTimeFormat(activity);
		// Times are shown in the show's time zone, matching the seconds stored in schedules.date.
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
		updateUI();
	}

	/** Reloads the running sessions and their bookmark stars. */
	public void updateUI() {
		long now = System.currentTimeMillis();
		// For example, with the effective date at the show day's midnight and the device at 14:30,
		// now minus today's midnight is 52,200,000 ms, which gives 14:30 on the show day, divided
		// by 1000 to match schedules.date in seconds.
		long time = (FMDatabase.getEffectiveDate(activity).getTime() + now - FMDatabase.floorDateToDay(activity, new Date(now)).getTime()) / 1000;
		String language = SyncEngine.getLanguage(activity);
		events.clear();
		titles.clear();
		Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, sessions.rowid " +
				"FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
				"WHERE schedules.unlisted = 0 AND schedules.date <= ? AND schedules.date > ? - schedules.duration * 60 " +
				"ORDER BY schedules.date, upper(sessions.title)", new String[]{Long.toString(time), Long.toString(time)});
		while (c.moveToNext()) {
			// Columns 0, 2 and 3 are kept; column 1, the title, and column 4, the session rowid,
			// are used only for the translated title.
			events.add(new long[]{c.getLong(0), c.getLong(2), c.getLong(3)});
			titles.add(Utils.getSessionTranslation(activity, "title", c.getString(1), language, c.getString(4)));
		}
		c.close();
		// showList receives a fresh adapter on each reload, together with the text to show when
		// nothing is running.
		showList(new CurrentEventsAdapter(), SyncEngine.localizeString(activity, "noCurrentEvents", "There are no events happening now.", CAPTION_CONTEXT));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Fragment f = new EventDetailFragment();
		Bundle args = new Bundle();
		// The EventDetailFragment receives the schedule rowid under "id".
		args.putLong("id", events.get(position)[0]);
		f.setArguments(args);
		// Outside a FragmentLauncher activity a tapped row opens nothing.
		if (activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, f);
		}
	}

	private void toggleBookmark(long scheduleId) {
		// Both permission checks run before anything changes, so either refusal only shows its
		// toast and leaves the bookmark as it was.
		if (!UserDatabase.canBookmarkSchedule(activity, scheduleId)) {
			Toast.makeText(activity, SyncEngine.localizeString(activity, "noAddTitle", "Unable to add to your schedule", CAPTION_CONTEXT), Toast.LENGTH_SHORT).show();
		} else if (!UserDatabase.canUnbookmarkSchedule(activity, scheduleId)) {
			Toast.makeText(activity, SyncEngine.localizeString(activity, "noRemoveTitle", "Unable to remove from your schedule", CAPTION_CONTEXT), Toast.LENGTH_SHORT).show();
		} else {
			UserDatabase.toggleScheduleBookmark(activity, scheduleId);
			if (mCallback != null) {
				mCallback.onEventBookmarkToggled(this, scheduleId);
			}
			// The schedule update timer is set only when at least one friend has shareSchedule =
			// 1.
			if (UserDatabase.queryHasResults(activity, "SELECT rowid FROM friends WHERE shareSchedule = 1", null)) {
				SyncEngine.setScheduleUpdateTimer(activity);
			}
			// Reloading redraws the star with the new state.
			updateUI();
		}
	}

	private class CurrentEventsAdapter extends BaseAdapter {
		/**
		 * The theme image urls are resolved once per adapter, so once per updateUI.
		 */
		private final String starPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
		private final String starActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");
		private final String disclosurePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");

		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public Object getItem(int position) {
			return events.get(position);
		}

		@Override
		public long getItemId(int position) {
			return events.get(position)[0];
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = ListUtils.getListLayout(activity);
				// The disclosure arrow is loaded only for a newly made row view; recycled views
				// already show it.
				imageLoader.displayImage(disclosurePath, (ImageView) view.findViewById(R.id.arrow), imageDisplayOptions);
			}
			final long[] event = events.get(position);
			((TextView) view.findViewById(R.id.list_complex_title)).setText(titles.get(position));
			TextView caption = (TextView) view.findViewById(R.id.list_complex_caption);
			// Seconds are multiplied by 1000 for Date; a 45-minute session starting at 9:00 reads
			// 9:00 to 9:45 in the time format in use.
			caption.setText(timeFormatter.format(new Date(event[1] * 1000)) + " - " + timeFormatter.format(new Date((event[1] + event[2] * 60) * 1000)));
			caption.setVisibility(View.VISIBLE);
			ImageView star = (ImageView) view.findViewById(R.id.button);
			// The bookmark state is read from the user database each time a row is bound.
			imageLoader.displayImage(UserDatabase.isScheduleBookmarked(activity, event[0]) ? starActivePath : starPath, star, imageDisplayOptions);
			// A new listener is set on each bind, so a recycled star toggles the event it now
			// shows, not the one it was made for.
			star.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleBookmark(event[0]);
				}
			});
			return view;
		}
	}
}
