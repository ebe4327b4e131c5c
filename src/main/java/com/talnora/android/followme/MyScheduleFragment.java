/*
 * Displays the user's schedule one day at a time in a ScheduleView, with a day selector that is
 * either a pair of arrow buttons with a caption and a date picker, or a row of per-day buttons
 * when they fit on screen. init starts InitializeMyScheduleTask. Its background step loads theme
 * colours, an optional target item, a sponsor logo and the day count. Its UI step then builds
 * allDates and captions, picks the starting day, chooses the selector and selects that day.
 * selectDate is the single point that moves the view, the caption, currentDay and the selector
 * look. Arrow clicks, day buttons, the date picker and the SET_MYSCHEDULE_DATE local broadcast all
 * end in selectDate.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the click listener for the two arrow buttons and receives scroll reports from the
 * ScheduleView through scrollUpdated.
 */
public class MyScheduleFragment extends TimedFragment implements View.OnClickListener, ScheduleView.ScrollPositionListener {
	public static final String TAG = "MyScheduleFragment";

	/**
	 * Action of the local broadcast handled by mMessageReceiver; the intent must carry a long
	 * extra "currentDate" in milliseconds.
	 */
	public static final String SET_MYSCHEDULE_DATE = "setMyScheduleDate";

	/**
	 * With more days than this, useScrollSelect chooses the arrow selector even if the buttons
	 * would fit.
	 */
	private static final int MAX_DAY_BUTTON_COUNT = 12;
	private static final int DAY_BUTTON_FONT_SIZE = 12; // in pt
	private static final int DAY_BUTTON_SPACE = 5; // in dp
	private static final int DAY_BUTTON_MIN_WIDTH = 50; // in dp
	/**
	 * Index into allDates of the selected day; being static, it is shared by every instance and is
	 * not reset when a new instance is created.
	 */
	private static int currentDay;

	/**
	 * Item ids added in onCreateContextMenu and matched in onContextItemSelected.
	 */
	private final int MENU_NEW_EVENT = 1;
	private final int MENU_VIEW_EVENT = 2;
	private final int MENU_REMOVE_EVENT = 3;

	/**
	 * One Date per day from the earliest date onward, filled in onPostExecute; captions holds the
	 * long caption per day, and lookups with allDates entries work because Date equality compares
	 * milliseconds.
	 */
	private ArrayList<Date> allDates;
	private Map<Date,String> captions;
	/**
	 * Rowid of the long-pressed schedule item, saved when the context menu is built and read when
	 * an item is chosen.
	 */
	long contextMenuRowid;

	int dateButtonTextWidth = 0;
	private ImageButton leftButton;
	private ImageButton rightButton;
	Map<String, ThemeVariable> themeVariables;

	/**
	 * Time of the item passed in through the "id" argument; scrollDown scrolls to its hour once
	 * and then clears it.
	 */
	Date itemDate;
	/**
	 * Fallback day used when the ScheduleView has no current date: the effective date, or the
	 * target item's day.
	 */
	Date scheduleViewInitialDate;
	SimpleDateFormat dayButtonFormatter;
	/**
	 * Last scroll offset reported by scrollUpdated; once scrollPositionSet is true, scrollDown
	 * restores this offset instead of computing one from the hour.
	 */
	int scrollPosition;
	boolean scrollPositionSet;
	/**
	 * True while a phone is in landscape and the date-select header is hidden.
	 */
	boolean hideHeader;

	public MyScheduleFragment() {
		hideHeader = false;
		fragmentTag = TAG;
	}

	/**
	 * Moves the selection by the number of whole days between the broadcast time and the view's
	 * current date. For example, an event 2.5 days after the view's date gives days = 2 and
	 * selects currentDay + 2.
	 */
	private BroadcastReceiver mMessageReceiver =  new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Date eventDate = new Date(intent.getExtras().getLong("currentDate"));
			long eventDateInMilliseconds = eventDate.getTime();
			ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
			Date mTempDate = scheduleView.getCurrentDate();
			if (mTempDate == null) {
				mTempDate = scheduleViewInitialDate;
			}
			long scheduleViewDateInMs = mTempDate.getTime();
			// check if event date is in the future
			if (eventDateInMilliseconds > scheduleViewDateInMs) {
				// Integer division truncates, so a gap under one day gives 0 and leaves the
				// selection unchanged.
				long days = (eventDateInMilliseconds - scheduleViewDateInMs) / (1000*60*60*24);
				if (days > 0) {
					selectDate(currentDay + (int) days);
				}
			} else {
				long days = (scheduleViewDateInMs - eventDateInMilliseconds) / (1000*60*60*24);
				if (days > 0) {
					// For an earlier time the extra -1 counts the partial day. For example, with
					// the view at midnight and the event 1.5 days earlier, days = 1 and the
					// selection moves back two days to the event's own day.
					selectDate(currentDay - (int) days - 1);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the my_schedule layout through the TimedFragment helper.
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.my_schedule);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTimedAction("My Schedule");
		// Registered here and unregistered in onDestroy, so broadcasts are handled for the
		// fragment's whole life after creation.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(SET_MYSCHEDULE_DATE));

		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}

	private void init() {
		new InitializeMyScheduleTask().execute();
	}

	@Override
	public void onClick(View v) {
		// Arrows stop at the ends; the upper bound uses captions.size(), which equals the number
		// of days in allDates.
		if (v.getId() == leftButton.getId()) {
			if (currentDay > 0) {
				selectDate(currentDay - 1);
			}
		} else if (v.getId() == rightButton.getId()) {
			if (currentDay < captions.size() - 1) {
				selectDate(currentDay + 1);
			}
		}
	}

	@Override
	public void scrollUpdated() {
		// Called by the ScheduleView on scroll; recording the offset lets scrollDown restore it
		// instead of jumping back to the current hour.
		View view = findViewById(R.id.scrollview);
		scrollPosition = view.getScrollY();
		scrollPositionSet = true;
	}

	/**
	 * Runs 10 ms after the first selection in onPostExecute. With no saved offset, it scrolls to
	 * the row of itemDate's hour, or of the current hour in the database time zone.
	 */
	final Runnable scrollDown = new Runnable() {
		@Override
		public void run() {
			View view = findViewById(R.id.scrollview);
			if (!scrollPositionSet) {
				// densityDpi / 160 gives the dp-to-px factor; for example, 320 dpi gives 2, so one
				// 44 dp hour row is 88 px.
				float density = (float) (activity.getResources().getDisplayMetrics().densityDpi / 160.0);
				// height of one hour row in pixels
				float scaleFactor = 44 * density;
				Calendar scrollTime = Calendar.getInstance();
				scrollTime.setTimeZone(FMDatabase.getTimeZone(activity));

				// is an item date being sent in?
				if (itemDate != null) {
					scrollTime.setTime(itemDate);
					// Cleared so a later run does not jump back to the item.
					itemDate = null;
				}

				// The cast applies to scaleFactor before multiplying. At 420 dpi, 44 × 2.625 =
				// 115.5 becomes 115, so 14:00 scrolls to y = 1610.
				int y = (int) scaleFactor*scrollTime.get(Calendar.HOUR_OF_DAY);
				view.scrollTo(0,y);
			} else {
				view.scrollTo(0,scrollPosition);
			}
		}
	};

	/**
	 * Check if we have room to draw date buttons
	 * @return true to show the arrow selector, otherwise show date buttons
	 */
	private boolean useScrollSelect() {		
		// Each button needs its minimum width plus a margin on both sides. At density 2 that is
		// 100 + 20 = 120 px, so 8 days need 960 px and fit on a 1080 px screen, while 10 days need
		// 1200 px and fall back to arrows.
		int buttonWidthPx = Utils.dpToPx(activity, DAY_BUTTON_MIN_WIDTH);
		int buttonSpacePx = Utils.dpToPx(activity, DAY_BUTTON_SPACE);
		int totalWidth = allDates == null ? 0 : (buttonWidthPx + buttonSpacePx*2) * allDates.size();
		int screenWidth = Utils.getScreenWidthInPixels(activity);

		// Also returns true while allDates is null or empty, so callers only build day buttons
		// after the task has filled the list.
		return (allDates == null || allDates.size() <1 || allDates.size() > MAX_DAY_BUTTON_COUNT || totalWidth > screenWidth);
	}

	/**
	 * Rebuilds one TextView per day with equal width; colours are then set by
	 * updateButtonVisibility according to the selection.
	 */
	private void addDateButtons() {
		LinearLayout dayButtonContainer = (LinearLayout) findViewById(R.id.day_button_container);

		// Clears earlier buttons so a configuration change does not add a second row.
		if (dayButtonContainer.getChildCount() > 0) {
			dayButtonContainer.removeAllViews();
		}

		int buttonSpacePx =  Utils.dpToPx(activity, DAY_BUTTON_SPACE);
		float fontSizeSp = Utils.ptToSp(activity, DAY_BUTTON_FONT_SIZE);
		// Weight sum equals the day count and each button has weight 1, so the buttons share the
		// row width equally.
		dayButtonContainer.setWeightSum(allDates.size());

		for (Date date : allDates) {
			TextView dateButton = new TextView(activity);

			// Background
			GradientDrawable sh = new GradientDrawable();
			int color = themeVariables.containsKey("daypicker-normal-bg") ? Color.parseColor(themeVariables.get("daypicker-normal-bg").value) : Color.parseColor("#555555");
			sh.setColor(color);
			sh.setCornerRadius(Utils.dpToPx(activity, 5));
			dateButton.setBackgroundDrawable(sh);			

			// Layout
			LinearLayout.LayoutParams layoutParams = null;
			// A newly created TextView has no layout params yet, so new params are normally
			// created here.
			if (dateButton.getLayoutParams() != null) {
				layoutParams = (LinearLayout.LayoutParams) dateButton.getLayoutParams();
			} else {
				layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			}
			layoutParams.weight = (float) 1;
			layoutParams.width = 0;
			layoutParams.setMargins(buttonSpacePx, buttonSpacePx, buttonSpacePx, buttonSpacePx);
			dateButton.setLayoutParams(layoutParams);

			// Text
			dateButton.setGravity(Gravity.CENTER);
			dateButton.setTextSize(fontSizeSp);
			dateButton.setText(dayButtonFormatter.format(date));
			// The tag is the day index that the click handler passes to selectDate; each Date is a
			// distinct day, so indexOf matches the loop position.
			dateButton.setTag(allDates.indexOf(date));
			dateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					selectDate(index);
				}
			});

			// Add the button
			dayButtonContainer.addView(dateButton);
		}
	}

	/**
	 * Requires 0 <= day < allDates.size(), otherwise get throws IndexOutOfBoundsException.
	 * currentDay is set before updateButtonVisibility because that method reads it.
	 */
	private void selectDate(int day) {
		ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
		Date date = allDates.get(day);

		// Logs the new begin time in seconds.
		System.out.println("Setting schedule begin date as: " + date.getTime() / 1000);
		scheduleView.setCurrentDate(date);
		((TextView) findViewById(R.id.dateText)).setText(captions.get(date));
		currentDay = day;

		updateButtonVisibility();
	}

	/**
	 * In arrow mode, hides the left arrow on the first day and the right arrow on the last. Each
	 * visible arrow's content description is set to the caption of the day it leads to.
	 */
	private void updateButtonVisibility() {
		if (useScrollSelect()) {
			// update arrow button visibility
			if (currentDay == 0) {
				leftButton.setVisibility(View.INVISIBLE);
			} else {
				leftButton.setVisibility(View.VISIBLE);
				leftButton.setContentDescription(captions.get(allDates.get(currentDay - 1)));
			}
			if (currentDay == allDates.size() - 1) {
				rightButton.setVisibility(View.INVISIBLE);
			} else {
				rightButton.setVisibility(View.VISIBLE);
				rightButton.setContentDescription(captions.get(allDates.get(currentDay + 1)));
			}
		} else {
			// In button mode, recolours every button; child i is day i because addDateButtons adds
			// them in allDates order.
			LinearLayout dayButtonContainer = (LinearLayout) findViewById(R.id.day_button_container);

			// Unselected Background
			GradientDrawable sh = new GradientDrawable();
			int unselectedBackgroundColor;
			if (themeVariables.containsKey("daypicker-normal-bg")) {
				unselectedBackgroundColor = Color.parseColor(themeVariables.get("daypicker-normal-bg").value);
			} else {
				unselectedBackgroundColor = Color.parseColor("#555555");
			}
			sh.setColor(unselectedBackgroundColor);
			sh.setCornerRadius(Utils.dpToPx(activity, 5));

			// Unselect Text
			int unselectedTextColor;
			if (themeVariables.containsKey("daypicker-normal-fg")) {
				unselectedTextColor = Color.parseColor(themeVariables.get("daypicker-normal-fg").value);
			} else {
				unselectedTextColor = Color.WHITE;
			}

			// Selected Background
			GradientDrawable iSh = new GradientDrawable();
			int selectedBackgroundColor;
			if (themeVariables.containsKey("daypicker-selected-bg")) {
				selectedBackgroundColor = Color.parseColor(themeVariables.get("daypicker-selected-bg").value);
			} else {
				selectedBackgroundColor = Color.parseColor("#aaaaaa");
			}

			// Selected Text
			int selectedTextColor;
			if (themeVariables.containsKey("daypicker-selected-fg")) {
				selectedTextColor = Color.parseColor(themeVariables.get("daypicker-selected-fg").value);
			} else {
				selectedTextColor = Color.BLACK;
			}
			
			iSh.setColor(selectedBackgroundColor);
			iSh.setCornerRadius(Utils.dpToPx(activity, 5));

			// Update Colors
			for (int i = 0; i < dayButtonContainer.getChildCount(); i++) {
				TextView dayButton = (TextView) dayButtonContainer.getChildAt(i);
				if (currentDay == i) {
					dayButton.setBackgroundDrawable(iSh);
					dayButton.setTextColor(selectedTextColor);
				} else {
					dayButton.setBackgroundDrawable(sh);
					dayButton.setTextColor(unselectedTextColor);
				}
			}
		}
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		// Adds the current-events shortcut only when the dashboard has its icon; the add-event
		// button is always added after it.
		if (CurrentEventsFragment.isDashboardIconPresent(activity)) {
			ImageView currentEvents = new ImageView(activity);
			currentEvents.setClickable(true);
			currentEvents.setImageDrawable(Utils.getActionBarDrawable(activity, R.drawable.alarm_clock_white));
			currentEvents.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openCurrentEvents();
				}
			});
			menuItems.add(currentEvents);
		}

		ImageView add = new ImageView(activity);
		add.setClickable(true);
		add.setImageDrawable(Utils.getActionBarDrawable(activity, R.drawable.add_ab));
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createNewEvent();
			}
		});
		menuItems.add(add);
	}

	/**
	 * Opens an editable event editor for the day the view shows.
	 */
	public void createNewEvent() {
		ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
		Fragment fragment = new EditEventFragment();
		Bundle args = new Bundle();

		try {
			// If reading the view's date throws, for example when getCurrentDate returns null, the
			// initial date is used instead.
			args.putLong("date", scheduleView.getCurrentDate().getTime());
		} catch (Exception e) {
			args.putLong("date", scheduleViewInitialDate.getTime());
		}

		args.putBoolean("editable", true);
		args.putBoolean("inSidebar", false);
		fragment.setArguments(args);
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, fragment);
		}
	}

	public void openCurrentEvents() {
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, new CurrentEventsFragment());
			// Records the navigation in the user action log.
			UserDatabase.logAction(activity, "Opened What's On Now from My Schedule");
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.schedule) {
			ScheduleView.ContextMenuInfo scheduleInfo = (ScheduleView.ContextMenuInfo) menuInfo;

			contextMenuRowid = scheduleInfo.rowid;
			Cursor items = UserDatabase.getDatabase(activity).rawQuery("SELECT scheduleServerId, rowid FROM userScheduleItems WHERE rowid = ?", new String[]{Long.toString(contextMenuRowid)});

			if (items.moveToFirst() && !items.isNull(0) && items.getString(0).length() > 0) {
				Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT schedules.allowAddToSchedule FROM schedules WHERE serverId = ?", new String[]{items.getString(0)});
				boolean allowRemove = true;

				// If no schedule row matches, allowRemove stays true and removal is offered.
				if (c.moveToFirst()) {
					if (c.getInt(0) == 1) {
						allowRemove = true;
					} else {
						allowRemove = false;
					}
				}
				c.close();
				menu.add(0, MENU_VIEW_EVENT, 0, SyncEngine.localizeString(activity, "View Bookmark"));				
				if (allowRemove) {
					menu.add(0, MENU_REMOVE_EVENT, 0, SyncEngine.localizeString(activity, "Remove Bookmark", "Remove Bookmark"));
				}
			} else {
				menu.add(0, MENU_VIEW_EVENT, 0, SyncEngine.localizeString(activity, "View Event"));
				menu.add(0, MENU_REMOVE_EVENT, 0, SyncEngine.localizeString(activity, "Remove Event", "Remove Event"));
			}
			items.close();
		} else {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ScheduleView sv;
		switch(item.getItemId()) {
		case MENU_VIEW_EVENT:
			sv = (ScheduleView) findViewById(R.id.schedule);
			sv.openEventWithRowid(contextMenuRowid);
			break;
		case MENU_REMOVE_EVENT:
			sv = (ScheduleView) findViewById(R.id.schedule);
			sv.removeEventWithRowid(contextMenuRowid);
			// After a removal the dashboard is reloaded so it reflects the change.
			ScreenRendererActivity.reloadDashboard(activity);
			break;
		}

		// Always passes the item on to the superclass after handling it.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onResume() {
		ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
		// Clearing the cache before redrawing makes changes made while away from this screen
		// appear.
		scheduleView.resetCache();
		scheduleView.invalidate();
		scheduleView.postInvalidate();
		super.onResume();
	}

	@Override
	public void onStop() {
		ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
		// Drops cached drawing data while the fragment is not visible.
		scheduleView.resetCache();
		super.onStop();
	}

	/**
	 * Selects the day that contains the given time
	 * @param currentDate time in milliseconds
	 */
	public void navigateToDay(long currentDate) {
		Date date = new Date(currentDate);
		// The index is the whole number of days since the earliest date. For example, with the
		// earliest date at midnight, a time two days and fifteen hours later selects index 2.
		selectDate((int) ((date.getTime() - FMDatabase.getEarliestDate(activity).getTime()) / 24 / 60 / 60 / 1000));
	}

	public void refresh() {
		ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
		scheduleView.resetCache();
		scheduleView.invalidate();
		scheduleView.postInvalidate();
		// Re-selecting currentDay reapplies the caption and the selector after the cache reset.
		selectDate(currentDay);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// On phones, portrait shows the picker header with wrap height; landscape makes the
		// date-select panel fill the height and hides the header.
		if (!isPanesTablet()) {
			LinearLayout dateSelect = (LinearLayout) findViewById(R.id.date_select);
			RelativeLayout header = (RelativeLayout) dateSelect.findViewById(R.id.header);
			RelativeLayout.LayoutParams dateSelectParams;
			if (dateSelect.getLayoutParams() != null) {
				dateSelectParams = (RelativeLayout.LayoutParams) dateSelect.getLayoutParams();
			} else {
				dateSelectParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			}
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				dateSelectParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				header.setVisibility(View.VISIBLE);
				hideHeader = false;
			} else {
				dateSelectParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				header.setVisibility(View.GONE);
				hideHeader = true;
			}
			dateSelect.setLayoutParams(dateSelectParams);

			RelativeLayout rl = (RelativeLayout) findViewById(R.id.dateLayout);
			LinearLayout dayButtonContainer = (LinearLayout) findViewById(R.id.day_button_container);

			// usage through layout file identical for initial load and configuration change
			if (useScrollSelect()) {
				rl.setVisibility(View.VISIBLE);
				dayButtonContainer.setVisibility(View.GONE);
				// The arrow bar takes its background colour from the "default" list metrics table.
				rl.setBackgroundColor(Color.parseColor(SyncEngine.getListMetrics(activity, "default").optJSONObject("table").optString("background-color")));
				leftButton = (ImageButton) findViewById(R.id.leftButton);
				leftButton.setOnClickListener(this);
				rightButton = (ImageButton) findViewById(R.id.rightButton);
				rightButton.setOnClickListener(this);
			} else {
				rl.setVisibility(View.GONE);
				dayButtonContainer.setVisibility(View.VISIBLE);
				addDateButtons();
			}

			// Before the task has finished, allDates and captions are not ready, so colours and
			// arrows are left alone.
			if (initialized) {
				updateButtonVisibility();
			}
		}
	}

	/**
	 * Used only in arrow mode. A long press on the caption shows a spinner date picker; picking a
	 * day navigates to it and Done hides the panel again.
	 */
	public void setupDateSelect() {
		// Setup wrapper
		final LinearLayout dateSelect = (LinearLayout) findViewById(R.id.date_select);

		// Setup DatePicker
		final DatePicker datePicker = (DatePicker) dateSelect.findViewById(R.id.date_picker);
		Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(activity));
		c.setTime(scheduleViewInitialDate);
		datePicker.setSpinnersShown(true);
		datePicker.setCalendarViewShown(false);
		// The listener's calendar keeps the time of day at which it was created. navigateToDay
		// truncates to whole days, so the picked day's index still results.
		datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(activity));
				c.set(year, monthOfYear, dayOfMonth);
				navigateToDay(c.getTimeInMillis());
			}
		});

		// Set min/max
		if (allDates != null && allDates.size() > 0) {
			// Limits the picker to the range of days held in allDates.
			datePicker.setMinDate(allDates.get(0).getTime());
			datePicker.setMaxDate(allDates.get(allDates.size() - 1).getTime());
		}

		// Setup header
		RelativeLayout header = (RelativeLayout) dateSelect.findViewById(R.id.header);
		Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(activity);
		if (themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {
			header.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
		} else {
			header.setBackgroundColor(Color.parseColor("#006BBD"));
		}
		LinearLayout menu = (LinearLayout) dateSelect.findViewById(R.id.menu);
		TextView done = new TextView(activity);
		done.setText(SyncEngine.localizeString(activity, "Done"));
		done.setTextColor(Color.WHITE);
		int margin = Utils.dpToPx(activity, 2);
		LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		doneParams.setMargins(margin, margin, margin, margin);
		done.setLayoutParams(doneParams);
		done.setGravity(Gravity.CENTER);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dateSelect.setVisibility(View.GONE);
			}
		});
		menu.addView(done);

		// Setup wrapper data
		TextView dateText = (TextView) findViewById(R.id.dateText);
		dateText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				dateSelect.setVisibility(View.VISIBLE);
				dateSelect.bringToFront();
				// Returns false, so the long click is not marked as consumed.
				return false;
			}
		});
	}

	/**
	 * Splits set-up between threads. doInBackground reads data into the task fields, and
	 * onPostExecute, on the UI thread, builds the day lists and wires the views.
	 */
	private class InitializeMyScheduleTask extends AsyncTask<Void, Void, Void> {
		GregorianCalendar cal;
		SimpleDateFormat dayFormatter;
		Bitmap logo;
		Calendar testCal;
		Date effectiveDate;
		int targetDayOfYear;
		int targetYear;
		int numberOfDays;
		boolean hasTargetDay = false;

		@Override
		protected Void doInBackground(Void... arg0) {
			// Skipped when the fragment is no longer attached; onPostExecute checks the same
			// condition.
			if (isAdded()) {
				themeVariables = SyncEngine.getThemeVariables(activity);
				setActionBarTitle(SyncEngine.localizeString(activity, "My Schedule"));
				ShellUtils.getSharedPreferences(activity, "Prefs", 0);
				Bundle extras = getArguments();

				effectiveDate = FMDatabase.getEffectiveDate(activity);
				// With an "id" argument, reads that item's date, stored in seconds and hence
				// multiplied by 1000. Its day of year and year become the target day, and itemDate
				// is kept for scrollDown.
				if (extras != null && extras.containsKey("id")) {
					Cursor item = UserDatabase.getDatabase(activity).rawQuery("SELECT date FROM userScheduleItems WHERE rowId = ?", new String[]{Long.toString(extras.getLong("id"))});
					item.moveToFirst();
					itemDate = new Date(item.getLong(0) * 1000);
					Calendar itemCalendar = Calendar.getInstance(FMDatabase.getTimeZone(activity));
					itemCalendar.setTime(itemDate);
					item.close();
					targetDayOfYear = itemCalendar.get(Calendar.DAY_OF_YEAR);
					targetYear = itemCalendar.get(Calendar.YEAR);
					hasTargetDay = true;
				}

				JSONObject show = SyncEngine.getShowRecord(activity);
				if (show.has("sponsor_logo_url")) {
					logo = ImageCaching.imageForURL(activity, show.optString("sponsor_logo_url"), false);
				}
				// cal starts at the earliest date and is stepped one day per entry in
				// onPostExecute; testCal holds the effective date used to choose the default day.
				numberOfDays = FMDatabase.getNumberOfDays(activity);
				allDates = new ArrayList<Date>(numberOfDays);
				captions = new HashMap<Date,String>();
				cal = new GregorianCalendar(FMDatabase.getTimeZone(activity));
				cal.setTime(FMDatabase.getEarliestDate(activity));

				testCal = new GregorianCalendar(FMDatabase.getTimeZone(activity));

				testCal.setTime(effectiveDate);

				dayFormatter = Utils.getDateFormat(activity);
				dayFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
			}
			return null;
		}

		@Override
		public void onPostExecute(Void vo) {
			if (isAdded()) {
				ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schedule);
				// The initial date is the effective date unless the target day is found below.
				scheduleViewInitialDate = effectiveDate;
				boolean targetReached = false;

				dayButtonFormatter = Utils.getDayFormat(activity);
				dayButtonFormatter.setTimeZone(FMDatabase.getTimeZone(activity));

				// The starting day is chosen only before the first initialization. The target
				// item's day wins, and otherwise the effective date's day is used. For example,
				// with the effective date on day 1 and the target on day 3, currentDay is 1 and
				// then becomes 3. If neither matches, currentDay keeps its earlier static value.
				for (int i = 0; i < numberOfDays; i++) {
					allDates.add(i, cal.getTime());
					Rect textDim = Utils.getTextDrawDimensions(dayButtonFormatter.format(cal.getTime()), 12f);

					if (textDim.width() > dateButtonTextWidth) {
						dateButtonTextWidth = textDim.width();
					}
					captions.put(cal.getTime(),dayFormatter.format(cal.getTime()));
					int calDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
					int calYear = cal.get(Calendar.YEAR);
					// Comparing day of year and year matches calendar days in the database time
					// zone regardless of time of day.
					if (hasTargetDay && (calDayOfYear == targetDayOfYear) && (calYear == targetYear)) {
						((TextView) findViewById(R.id.dateText)).setText(dayFormatter.format(cal.getTime()));
						if (!initialized) {
							currentDay = i;
							targetReached = true;
							scheduleViewInitialDate = cal.getTime();
						}
					} else if (!targetReached && (calDayOfYear == testCal.get(Calendar.DAY_OF_YEAR)) && (calYear == testCal.get(Calendar.YEAR))) {
						((TextView) findViewById(R.id.dateText)).setText(dayFormatter.format(cal.getTime()));
						if (!initialized) {
							currentDay = i;
						}
					}
					// Advances one calendar day, so each date keeps the earliest date's time of
					// day.
					cal.add(Calendar.DATE, 1);
				}

				scheduleView.setActivity(activity);
				scheduleView.setFragment(MyScheduleFragment.this);
				scheduleView.setScrollPositionListener(MyScheduleFragment.this);
				// Long presses on the schedule build the menu in onCreateContextMenu.
				registerForContextMenu(scheduleView);

				RelativeLayout rl = (RelativeLayout) findViewById(R.id.dateLayout);
				LinearLayout dayButtonContainer = (LinearLayout) findViewById(R.id.day_button_container);

				// usage through layout file identical for initial load and configuration change
				if (useScrollSelect()) {
					rl.setVisibility(View.VISIBLE);
					dayButtonContainer.setVisibility(View.GONE);
					rl.setBackgroundColor(Color.parseColor(SyncEngine.getListMetrics(activity, "default").optJSONObject("table").optString("background-color")));
					leftButton = (ImageButton) findViewById(R.id.leftButton);
					leftButton.setOnClickListener(MyScheduleFragment.this);
					rightButton = (ImageButton) findViewById(R.id.rightButton);
					rightButton.setOnClickListener(MyScheduleFragment.this);
				} else {
					rl.setVisibility(View.GONE);
					dayButtonContainer.setVisibility(View.VISIBLE);
					addDateButtons();
				}

				if (logo != null) {
					ImageView sponsorLogoView = (ImageView) findViewById(R.id.sponsor);
					sponsorLogoView.setImageBitmap(logo);
					sponsorLogoView.setContentDescription(SyncEngine.localizeString(activity, "Sponsor Graphic"));
					sponsorLogoView.setAlpha(.25f);
				}

				// Selects the chosen day before initialized is set; the scroll runs later on the
				// main thread.
				selectDate(currentDay);
				Handler handler = new Handler();
				handler.postDelayed(scrollDown, 10);
				// From here on, onConfigurationChanged updates the selector, and later runs of
				// this task keep currentDay.
				initialized = true;
				rebuildActionBarMenuItems();
				helpManager.trigger("ch_tmpl_my_schedule_friends");

				// The date picker belongs to the arrow selector, so it is set up only in that
				// mode.
				if (useScrollSelect()) {
					setupDateSelect();
				}
			}
		}
	}

	/**
	 * Set at the end of onPostExecute; it guards the choice of starting day and the selector
	 * updates on configuration change.
	 */
	private boolean initialized = false;
}
