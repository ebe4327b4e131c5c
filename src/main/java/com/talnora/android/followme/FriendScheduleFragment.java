/*
 * Shows a friend's schedule one day at a time, picked from a day spinner. When the activity is
 * created, a background task reads the friend's first name and the distinct days that hold
 * undeleted items of either the friend or the user, builds one spinner caption per day and chooses
 * a starting day. On the UI thread it then wires the ScheduleView, the spinner and the scroll
 * listener. The chosen spinner index and the scroll offset live in fields, so later runs of the
 * task and the delayed scroll runnable reuse them. The view's cache is reset on resume and on
 * stop.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talnora.android.followme.gagohs2015.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class FriendScheduleFragment extends TimedFragment implements AdapterView.OnItemSelectedListener, ScheduleView.ScrollPositionListener {
	public static final String TAG = "FriendScheduleFragment";
	private static final String CAPTION_CONTEXT = "Friends";

	/**
	 * Parallel to allDates: the caption at index i labels the day at index i, so a spinner
	 * position indexes both lists.
	 */
	ArrayList<String> captions;
	private ArrayList<Date> allDates;
	/**
	 * Index into allDates of the day shown; updated by the spinner and clamped when the task runs
	 * again.
	 */
	int schedulePosition;
	int scrollPosition;
	/**
	 * Stays false until the user scrolls; it decides whether scrollDown restores scrollPosition or
	 * jumps to the current hour.
	 */
	boolean scrollPositionSet;
	MessageCenterNav messageCenterNav;
	/**
	 * Set at the end of the first onPostExecute, so later runs keep the spinner's day instead of
	 * recomputing the start day.
	 */
	private boolean initialized = false;
	/**
	 * Only assigned while null, so the first qualifying day in the sorted list is the one kept.
	 */
	Date currentDate = null;


	public FriendScheduleFragment() {
		fragmentTag = TAG;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.my_schedule);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}


	private void init() {
		// Runs on every onActivityCreated, rebuilding the day list each time.
		new InitializeMyScheduleTask().execute();
	}


	private class InitializeMyScheduleTask extends AsyncTask<Void, Void, Void> {
		String friendServerId;

		@Override
		protected void onPreExecute() {
			// Built in onPreExecute because it touches views, which must happen on the UI thread
			// before the background work starts.
			messageCenterNav = new MessageCenterNav(FriendScheduleFragment.this, parentView.findViewById(R.id.message_center_navbar),
					SyncEngine.localizeString(activity, "Friend", "Friend", CAPTION_CONTEXT),
					false);
			findViewById(R.id.dateLayout).setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Bundle bundle = getArguments();
			// Requires arguments carrying "friendserverid"; this id selects the friend's name and
			// items.
			friendServerId = bundle.getString("friendserverid");
			
			setTimedAction("Friend Schedule: " + friendServerId);
			
			Cursor cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT firstName FROM friends WHERE serverId = ?", new String[] { friendServerId });
			// Expects a row for this friend; its first column becomes the action bar title.
			cursor.moveToFirst();
			setActionBarTitle(cursor.getString(0));
			cursor.close();

			allDates = new ArrayList<Date>();
			// UNION ALL merges the dates of both schedules and sorts them ascending, so allDates
			// comes out in day order; dates are stored as seconds since the epoch.
			cursor = UserDatabase.getDatabase(activity).rawQuery("SELECT date FROM friendScheduleItems WHERE friendId = ? AND deleted != 1 UNION ALL SELECT date FROM userScheduleItems WHERE isDeleted != 1 order by DATE", new String[] {friendServerId });
			captions = new ArrayList<String>();

			Calendar showEnd = new GregorianCalendar(FMDatabase.getTimeZone(activity));
			showEnd.setTime(SyncEngine.getShowEndDate(activity));
			
			Date now = new Date();
			SimpleDateFormat dayFormatter = Utils.getDateFormat(activity);
			dayFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
			
			while (cursor.moveToNext()) {
				GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(activity));

				// Converts seconds to milliseconds, e.g. 1,000,000,000 s gives 1,000,000,000,000
				// ms; the milliseconds field is therefore zero.
				Date eventStart = new Date((long)cursor.getLong(0) * 1000);
				cal.setTime(eventStart);
				// Truncates to midnight in the database time zone, so two items on the same day
				// give equal Dates.
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);

				// Date.equals compares milliseconds, so each day is added once and gets one
				// caption.
				if (!allDates.contains(cal.getTime())) {
					allDates.add(cal.getTime());
					
					captions.add(dayFormatter.format(eventStart));

					
					// Compares the day's midnight with now, so today only qualifies at exactly
					// midnight; at 10:00 the next later day with items is picked.
					if (cal.getTimeInMillis() >= now.getTime() && currentDate == null) {
						currentDate = cal.getTime();
					}
				}
			}
			cursor.close();
			
			// Every day is past: before the show ends, open the last day; after it ends, open the
			// first.
			if (currentDate == null && !allDates.isEmpty()) {
				if (now.getTime() < showEnd.getTimeInMillis()) {
					currentDate = allDates.get(allDates.size() - 1);					
				} else {
					currentDate = allDates.get(0);
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(Void v) {
			final ScheduleView scheduleView = (ScheduleView)findViewById(R.id.schedule);
			scheduleView.setActivity(activity);
			scheduleView.setFragment(FriendScheduleFragment.this);
			scheduleView.setFriendServerId(friendServerId);
			scheduleView.setMessageCenterNav(messageCenterNav);
			
			// On later runs, reopen the day last picked in the spinner, or the last day if the
			// list has shrunk.
			if (initialized && !allDates.isEmpty()) {
				// Shrinks a stale index, e.g. position 5 with 3 days becomes 2.
				schedulePosition = Math.min(schedulePosition, allDates.size() - 1);
				scheduleView.setCurrentDate(allDates.get(schedulePosition));
			} else {
				// indexOf gives -1 when currentDate is null; the max turns that into 0.
				schedulePosition = Math.max(allDates.indexOf(currentDate), 0);
				if (currentDate != null) {
					scheduleView.setCurrentDate(currentDate);
				} else {
					// No days at all: fall back to the effective date.
					scheduleView.setCurrentDate(FMDatabase.getEffectiveDate(activity));
				}
			}
			
			final Spinner spinner = (Spinner) findViewById(R.id.daypicker);
			spinner.setVisibility(View.VISIBLE);
			
			findViewById(R.id.leftButton).setVisibility(View.GONE);
			findViewById(R.id.rightButton).setVisibility(View.GONE);

			ArrayAdapter<String> dates = new FormattedListArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, captions);
			dates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dates);
			// The listener is attached only after the initial selection is set.
			spinner.setSelection(schedulePosition, false);
			spinner.setOnItemSelectedListener(FriendScheduleFragment.this);
			
			scheduleView.setScrollPositionListener(FriendScheduleFragment.this);

			Handler handler = new Handler();
			// Posted so the scroll runs after the current UI work instead of inside it.
			handler.postDelayed(scrollDown, 10);


			SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
			boolean friendsScheduleToastDisplayed = prefs.getBoolean("friendsScheduleToastDisplayed", false);
			// The flag is committed before the dialog is shown, so it appears once per preference
			// store.
			if (!friendsScheduleToastDisplayed) {
				SharedPreferences.Editor e = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit();
				e.putBoolean("friendsScheduleToastDisplayed", true);
				e.commit();
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				String localizedTitle = SyncEngine.localizeString(activity, "Viewing %%Friend%%'s Schedule", "Viewing %%Friend%%'s Schedule", CAPTION_CONTEXT);
				builder.setTitle(SyncEngine.localizeString(activity, localizedTitle, localizedTitle, CAPTION_CONTEXT));
				builder.setMessage(SyncEngine.localizeString(activity, "About My Friend's Schedule.", "Your %%Friend%%'s scheduled items are displayed in red.", CAPTION_CONTEXT));
				String caption = SyncEngine.localizeString(activity, "Ok", "Ok", CAPTION_CONTEXT);
				builder.setPositiveButton(caption, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
			initialized = true;
			
			helpManager.trigger("ch_tmpl_my_schedule_friend_schedule");

		}
	}
	
	
	// Restores the remembered scroll position, or scrolls to the current hour of the day
	final Runnable scrollDown = new Runnable() {
		@Override
		public void run() {
			ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
			View view = findViewById(R.id.scrollview);
			if (scrollPositionSet) {
				view.scrollTo(0, scrollPosition);
			} else {
			    // densityDpi / 160 is the pixels-per-dp scale; each hour takes 44 dp, e.g. 320 dpi
			    // gives 2.0, 88 px, and 9 o'clock scrolls to 792.
			    float density = (float) (activity.getResources().getDisplayMetrics().densityDpi / 160.0);
			    float offset = 44.0f * density;
				Date d = new Date();
				// Uses the device's default time zone, not the database one.
				int hour = d.getHours();
				// The offset is truncated before multiplying: at 1.5 density, 66 px per hour.
				view.scrollTo(0, (int)offset * hour);
			}
		}
	};

	@Override
	public void scrollUpdated() {
		View view = findViewById(R.id.scrollview);
		// Remembered so scrollDown can restore it on a later run.
		scrollPosition = view.getScrollY();
		scrollPositionSet = true;
	}
	
	
	@Override
	public void onResume() {
		ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
		// Drops cached drawing data and requests a redraw so changed items appear.
		scheduleView.resetCache();
		scheduleView.postInvalidate();
		super.onResume();
	}
	
	@Override
	public void onStop() {
		ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
		scheduleView.resetCache();
		super.onStop();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position indexes allDates because the adapter was built from the parallel captions list.
		schedulePosition = position;
		final ScheduleView scheduleView = (ScheduleView)findViewById(R.id.schedule);
		scheduleView.setCurrentDate(allDates.get(schedulePosition));
	}


	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
