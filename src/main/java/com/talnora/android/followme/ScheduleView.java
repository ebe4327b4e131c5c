/*
 * Draws one day of a personal schedule as a vertical 24-hour timeline and turns touches on it into
 * navigation. setCurrentDate picks the day, and onDraw renders the whole day once into a cached
 * bitmap through innerDraw. innerDraw queries the user's items, accepted meetings, optional friend
 * items and the supplied meeting slots, lays overlapping boxes out side by side, and records each
 * drawn box in two parallel lists. The gesture callbacks hit-test those lists, using the per-kind
 * counts saved during drawing to tell which kind was touched. They then open screens through the
 * activity and fragment set by the caller, or pass a chosen slot to the static listeners.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES10;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ScheduleView extends View implements GestureDetector.OnGestureListener {

	/**
	 * Unscaled pixel height of one hour; 24 hours times 44 gives the 1056 used as the view's
	 * unscaled height, so the view holds exactly one full day.
	 */
	final float HOUR_RENDER_HEIGHT = 44.0f;
	
	public ArrayList<Date> dates;
	
	/**
	 * Parallel to drawnItemRectangles: a Long rowid for user, friend and meeting boxes, and the
	 * Utils.MeetingBlock itself for slot boxes, in drawing order.
	 */
	private ArrayList<Object> drawnItems;
	/**
	 * Rebuilt on every render, so hit-testing always matches the last bitmap drawn.
	 */
	private ArrayList<RectF> drawnItemRectangles;
	
	/**
	 * The three counts are saved during innerDraw because the touch handlers need them to split
	 * the drawn lists into index ranges: user items first, then friend items, then meetings, then
	 * slots.
	 */
	private int scheduleItemCount;
	private int meetingCount;
	private int friendItemCount;
		
	public String friendServerId;

	/**
	 * Slots shown as bookable boxes after everything else; innerDraw replaces null with an empty
	 * list.
	 */
	private ArrayList<Utils.MeetingBlock> meetingSlots;
	public String exhibitorServerId;
	public String attendeeId;
	
	private Context ctx;
	private Activity activity;
	TimedFragment currentFragment;
	
	/**
	 * Computed once by getScale and reused by both measuring and drawing; null means not yet
	 * computed.
	 */
	private Float scale = null;
	
	private GestureDetector gestureDetector;
	Typeface ssBold;
	
	Date currentDate;
	
	/**
	 * Full-day rendering reused by onDraw until resetCache clears it or the width changes.
	 */
	Bitmap cache;
	
	public String language;
		
	/**
	 * Static, so every ScheduleView instance notifies the same listeners when a slot is tapped.
	 */
	static ArrayList<Utils.ScheduleListener> scheduleListeners = new ArrayList<Utils.ScheduleListener>();
	
	Map<String, ThemeVariable> themeVariables; // Theme variables; this view reads the ones starting with "ms-"

	int scheduleBgColor;
	int scheduleFgColor;
	int scheduleBorderColor;
	
	int meetingBgColor;
	int meetingFgColor;
	int meetingBorderColor;
	
	int userItemBgColor;
	int userItemFgColor;
	int userItemBorderColor;
	
	int friendItemBgColor;
	int friendItemFgColor;
	int friendItemBorderColor;
	
	int meetingSlotBgColor;
	int meetingSlotFgColor;
	int meetingSlotBorderColor;
	
	float itemBorderRadius;
	float itemBorderSize;
	
	int pastBackgroundColor;
	
	/**
	 * 102 of 255 is about 40% opacity, applied to the default background colours so the hour lines
	 * show through item boxes.
	 */
	int eventOpacity = 102; // alpha (0-255) for item backgrounds
	
	// Constants for the two types of items we can show
	public static final int SCHEDULE_ITEM_COLOR = 0xC06021;
	/**
	 * Stored item colours are compared against SCHEDULE_ITEM_COLOR; any other value falls back to
	 * the user-item palette. The masks split 0x20C1 into red 0x00, green 0x20 and blue 0xC1.
	 */
	public static final int USER_ITEM_COLOR = 0x20C1;
	
	// Keep track of which item was last clicked so we can show the correct
	// context menu item for it
	long contextMenuRowid;
	
	MessageCenterNav messageCenterNav;
	ScrollPositionListener scrollPositionListener;

	
	/**
	 * ctx must be assigned before setupThemeValues, which reads theme variables through it;
	 * eventOpacity is already set because field initialisers run before the constructor body.
	 */
	public ScheduleView(Context context) {
		super(context);
		initView(context);
		ctx = context;
		language = SyncEngine.getLanguage(activity);
		this.ssBold = Typeface.create("SANS_SERIF", Typeface.BOLD);
		setupThemeValues();
	}
	
	/**
	 * Same setup as the one-argument constructor, used when the view is inflated from layout XML.
	 */
	public ScheduleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		setupThemeValues();
		initView(context);
	}
	
	public void setDates(ArrayList<Date> dates) {
		this.dates = dates;
		drawnItems = new ArrayList<Object>();
	}
		
	public void setFriendServerId(String friendServerId) {
		this.friendServerId = friendServerId;
	}
	
	public void setAttendeeInfo(String exhibitorServerId, String attendeeId) {
		this.exhibitorServerId = exhibitorServerId;
		this.attendeeId = attendeeId;
	}
	
	public void setMeetingSlots(ArrayList<Utils.MeetingBlock> meetingSlots) {
		this.meetingSlots = meetingSlots; 
	}
	
	/**
	 * Reads every colour, the corner radius and the border thickness once at construction, so
	 * later theme changes take effect only in a new view.
	 */
	private void setupThemeValues() {
		themeVariables = SyncEngine.getThemeVariables(ctx);
		
		pastBackgroundColor = Color.parseColor("#F0F0F0");
		
		// Background defaults use eventOpacity as alpha, while text and border defaults are fully
		// opaque.
		meetingBgColor = setupColor("ms-meeting-item-bg", Color.argb(eventOpacity, 0x2E, 0x00, 0x2E));
		meetingFgColor = setupColor("ms-meeting-item-fg", Color.argb(255, 0x2E, 0x14, 0x2E));
		meetingBorderColor = setupColor("ms-meeting-item-border-color", Color.argb(255, 0x2E, 0x14, 0x2E));
		
		// The shifts and masks split 0xC06021 into red 0xC0, green 0x60 and blue 0x21, so the
		// default palette derives from the same constant used to classify stored items.
		scheduleBgColor = setupColor("ms-schedule-item-bg", Color.argb(eventOpacity, (SCHEDULE_ITEM_COLOR & 0xFF0000) >> 16, (SCHEDULE_ITEM_COLOR & 0x00FF00) >> 8, (SCHEDULE_ITEM_COLOR & 0x0000FF)));
		scheduleFgColor = setupColor("ms-schedule-item-fg", Color.argb(255, (SCHEDULE_ITEM_COLOR & 0xFF0000) >> 16, (SCHEDULE_ITEM_COLOR & 0x00FF00) >> 8, (SCHEDULE_ITEM_COLOR & 0x0000FF)));
		scheduleBorderColor = setupColor("ms-schedule-item-border-color", Color.argb(255, (SCHEDULE_ITEM_COLOR & 0xFF0000) >> 16, (SCHEDULE_ITEM_COLOR & 0x00FF00) >> 8, (SCHEDULE_ITEM_COLOR & 0x0000FF)));
		
		userItemBgColor = setupColor("ms-user-item-bg", Color.argb(eventOpacity, (USER_ITEM_COLOR & 0xFF0000) >> 16, (USER_ITEM_COLOR & 0x00FF00) >> 8, (USER_ITEM_COLOR & 0x0000FF)));
		userItemFgColor = setupColor("ms-user-item-fg", Color.argb(255, (USER_ITEM_COLOR & 0xFF0000) >> 16, (USER_ITEM_COLOR & 0x00FF00) >> 8, (USER_ITEM_COLOR & 0x0000FF)));
		userItemBorderColor = setupColor("ms-user-item-border-color", Color.argb(255, (USER_ITEM_COLOR & 0xFF0000) >> 16, (USER_ITEM_COLOR & 0x00FF00) >> 8, (USER_ITEM_COLOR & 0x0000FF)));
		
		friendItemBgColor = setupColor("ms-friend-item-bg", Color.argb(eventOpacity, 0xAF, 0x14, 0x14));
		friendItemFgColor = setupColor("ms-friend-item-fg", Color.argb(255, 0xAF, 0x14, 0x14));
		friendItemBorderColor = setupColor("ms-friend-item-border-color", Color.argb(255, 0xAF, 0x14, 0x14));
		
		meetingSlotBgColor = setupColor("ms-meeting-slot-item-bg", Color.argb(eventOpacity, 0x16, 0x48, 0x16));
		meetingSlotFgColor = setupColor("ms-meeting-slot-item-fg", Color.argb(255, 0x16, 0x48, 0x16));
		meetingSlotBorderColor = setupColor("ms-meeting-slot-item-border-color", Color.argb(255, 0x16, 0x48, 0x16));
		
		
		// A missing radius is stored as -1, a sentinel that innerDraw replaces with 10*scale once
		// the scale is known. Float.valueOf throws NumberFormatException on a non-numeric theme
		// value.
		ThemeVariable tempVar = themeVariables.get("ms-item-border-radius");
		if(tempVar != null) {
			itemBorderRadius = Float.valueOf(tempVar.value);
		}
		else {
			itemBorderRadius = -1;
		}
			
		// Without a theme value, borders are 2 pixels wide, unscaled.
		tempVar = themeVariables.get("ms-item-border-thickness");
		if(tempVar != null) {
			itemBorderSize = Float.valueOf(tempVar.value);
		}
		else {
			itemBorderSize = 2;
		}
		
	}
	
	/**
	 * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
	 * IllegalArgumentException on anything else, which would abort setupThemeValues.
	 */
	private int setupColor(String colorName, int defaultColor) {
		ThemeVariable tempVar = themeVariables.get(colorName);
		int color;
		if(tempVar != null) {
			color = Color.parseColor(tempVar.value);
		}
		else {
			color = defaultColor;
		}
		return color;
	}
	
	/**
	 * Long-press must be enabled for onLongPress and the context menu to fire.
	 */
	private void initView(Context context) {	
		gestureDetector = new GestureDetector(context, this);
		gestureDetector.setIsLongpressEnabled(true);
		// setLayerType exists only from API 11, hence the version guard.
		if(Utils.apiLevelCheck(11)) { 
			this.setLayerType(View.LAYER_TYPE_NONE, null);
		} 
	}
	
	/**
	 * Normalises to midnight in the app's configured time zone, not the device zone, because every
	 * query and pixel offset in innerDraw is measured from this instant.
	 */
	public void setCurrentDate(Date currentDate) {
		TimeZone timeZone = FMDatabase.getTimeZone(ctx);
		GregorianCalendar startDate = new GregorianCalendar(timeZone);
		startDate.setTime(currentDate);
		startDate.set(GregorianCalendar.HOUR_OF_DAY, 0);
		startDate.set(GregorianCalendar.MINUTE, 0);
		startDate.set(GregorianCalendar.SECOND, 0);
		startDate.set(GregorianCalendar.MILLISECOND, 0);
		
		this.currentDate = startDate.getTime();
		// The day changed, so the cached bitmap must be dropped or onDraw would keep showing the
		// old day.
		resetCache();
		invalidate();
	}
	
	public Date getCurrentDate() {
		return currentDate;
	}
	
	/**
	 * Only a null cache or a width change triggers a full re-render; otherwise the stored bitmap
	 * is blitted.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		
		// Hitbox lists are cleared, so our positions must be recalculated
		if (cache == null || cache.getWidth() != getMeasuredWidth())
		{
			// Frees the old bitmap's pixel memory before allocating the replacement.
			if (cache != null) cache.recycle();
			cache = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(cache);
			innerDraw(c);
		}
		
		canvas.drawBitmap(cache, 0, 0, null);
	}

	/**
	 * Callers pair this with invalidate so the next onDraw rebuilds the bitmap and the hit lists.
	 */
	public void resetCache()
	{
		cache = null;
	}
	
	/**
	 * Does all the work behind a redraw: background, hour grid, queries, box layout, drawing and
	 * accessibility text, in that order. Any exception stops drawing of the remaining items, but
	 * boxes already recorded stay hit-testable.
	 */
	private void innerDraw(Canvas canvas) {

		StringBuilder contentDescription = new StringBuilder();
		
		// Fresh lists, so boxes from the previous day or previous render can no longer be tapped.
		drawnItems = new ArrayList<Object>();
		drawnItemRectangles = new ArrayList<RectF>();
		
		try {
			
			float scale = getScale();
			
			float hourScaledHeight = HOUR_RENDER_HEIGHT*scale;
			
			// Resolves the -1 sentinel from setupThemeValues; with scale 3 the radius becomes 30
			// pixels.
			if(itemBorderRadius == -1) {
				itemBorderRadius = 10*scale; // border radius of the highlighted region cell 
			}
	
			
			Paint timePaint = new Paint();
			Paint whitePaint = new Paint();
			Paint blackPaint = new Paint();
					
			timePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));
			timePaint.setTextSize(11*scale);
			timePaint.setARGB(255, 0xA6, 0xA6, 0xA6);
			
			whitePaint.setARGB(255, 0xCA, 0xCA, 0xCA);
			
			// Despite its name, blackPaint is opaque white; it only seeds textPaint, whose colour
			// each item sets again before drawing.
			blackPaint.setARGB(255, 255, 255, 255);
			
			TextPaint textPaint = new TextPaint(blackPaint);
			textPaint.setAntiAlias(true);
			textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
			textPaint.setTextSize(16*scale);
					
			Paint pastPaint = new Paint();
			pastPaint.setColor(pastBackgroundColor);
			pastPaint.setStyle(Paint.Style.FILL);
			
			TimeZone timeZone = FMDatabase.getTimeZone(getContext());
		
			GregorianCalendar date = new GregorianCalendar(timeZone);
			date.setTime(currentDate);
			date.set(GregorianCalendar.HOUR_OF_DAY, 0);
			date.set(GregorianCalendar.MINUTE, 0);
			date.set(GregorianCalendar.SECOND, 0);
			
			GregorianCalendar now = new GregorianCalendar(timeZone);
			now.setTime(new Date());
					
			// Compares year and day-of-year in the app's zone to decide whether to draw the
			// current-time marker.
			if (date.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
				date.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
			{
				Paint currentTimePaint = new Paint();
				currentTimePaint.setColor(Color.RED);
				currentTimePaint.setStyle(Paint.Style.STROKE);
				currentTimePaint.setStrokeWidth(3/getResources().getDisplayMetrics().density);
				currentTimePaint.setAntiAlias(true);
				
				// Item boxes are placed by elapsed seconds since midnight, but HOUR_OF_DAY is
				// wall-clock time. When DST differs between midnight and now, the offset converts
				// one to the other: on a spring-forward day at 10:00 wall clock only 9 hours have
				// elapsed, so -1 is applied.
				int daylightSavingsOffset = 0;
				if (timeZone.inDaylightTime(now.getTime()) &&
					!timeZone.inDaylightTime(date.getTime()))
				{
					daylightSavingsOffset = -1;
				}
				else if (!timeZone.inDaylightTime(now.getTime()) &&
					timeZone.inDaylightTime(date.getTime()))
				{
					daylightSavingsOffset = 1;
				}
				
				// Example with hourScaledHeight 88 at 14:30 and no DST change: 14*88 + 30*(88/60)
				// = 1232 + 44 = 1276 pixels.
				float hour = (float)(now.get(Calendar.HOUR_OF_DAY)+daylightSavingsOffset) * hourScaledHeight +
							 (float)now.get(Calendar.MINUTE) * (hourScaledHeight/60.0f);
				
				// Shades the elapsed part of today, from the top down to the current-time line,
				// right of the hour labels.
				canvas.drawRect(50*scale, 0, this.getMeasuredWidth(), hour, pastPaint);
				
				canvas.drawLine(50*scale, hour, this.getMeasuredWidth(), hour, currentTimePaint);
				
				currentTimePaint.setStyle(Paint.Style.FILL);
				
				// A filled triangle whose tip touches the time-column divider at x = 50*scale and
				// whose back edge sits 10 unscaled pixels further left.
				Path trianglePath = new Path();
				final int indicatorWidth = 10;
				int indicatorX = (int)(50*scale);
				int indicatorY = (int)hour+1;
				trianglePath.moveTo(indicatorX, indicatorY);
				trianglePath.lineTo(indicatorX-indicatorWidth, indicatorY-indicatorWidth);
				trianglePath.lineTo(indicatorX-indicatorWidth, indicatorY+indicatorWidth);
				trianglePath.lineTo(indicatorX, indicatorY);
				trianglePath.close();
				canvas.drawPath(trianglePath, currentTimePaint);
			}
			else
			{
				// Other days are either fully past and shaded, or in the future and left plain.
				if (date.before(now))
				{
					canvas.drawRect(50*scale, 0, this.getMeasuredWidth(), this.getMeasuredHeight(), pastPaint);
				}
			}
			
			// Divider between the hour labels (left of 50*scale) and the item area.
			canvas.drawLine(50*scale, 0, 50*scale, this.getMeasuredHeight(), timePaint);
			
			SimpleDateFormat formatter;
			if (DateFormat.is24HourFormat(getContext())) {
				formatter = new SimpleDateFormat("HH");
			}
			else {
				formatter = new SimpleDateFormat("h a");
			}
			formatter.setTimeZone(FMDatabase.getTimeZone(getContext()));
			
			// Draw the hours in the background for reference
			for (int i=0; i<24; i++) {
				canvas.drawLine(50*scale, i*hourScaledHeight, this.getMeasuredWidth(), i*hourScaledHeight, timePaint);
				canvas.drawLine(50*scale, (i*hourScaledHeight)+hourScaledHeight/2, this.getMeasuredWidth(), 
								 (i*hourScaledHeight)+(hourScaledHeight/2), whitePaint);
				
				String s = formatter.format(date.getTime());
				canvas.drawText(s, 35*scale-timePaint.measureText(s) , i*hourScaledHeight+timePaint.getTextSize(), timePaint);
				date.add(GregorianCalendar.HOUR_OF_DAY, 1);
			}
			
			SimpleDateFormat dbFormatter = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
			// Stored item dates are Unix seconds, so the window is [midnight, midnight + 86400 s).
			long startDate = currentDate.getTime()/1000;
			long endDate = currentDate.getTime()/1000 + 86400;
			
			final SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
			// The signed-in attendee id, bound into the meeting query; an empty string when none
			// is stored.
			final String FMID = prefs.getString("FMID", "");
			
			// Selects non-deleted items that overlap the window, meaning they end after midnight
			// and start before the window's end, or start inside it. date is in seconds and
			// duration in minutes, hence duration * 60. Rows come back sorted by start.
			String query = "SELECT rowid, name, date, duration, color, serverId, location FROM userScheduleItems" +
			" WHERE IFNULL(isDeleted,0) <> 1 AND (" +
					" (date + duration * 60) > " + Long.toString(startDate) + " AND date < "  + Long.toString(endDate) + 
					" OR date >= " + Long.toString(startDate) + " AND date < "  + Long.toString(endDate) + " )" +
					 " ORDER BY date";

			// Meetings come only through the join, so only those where the stored attendee has
			// accepted=1 appear; status is fetched to colour them.
			String meetingQuery = "SELECT meetings.rowid, meetings.name, date, duration, status, location FROM meetings" +
								  " INNER JOIN meetingAttendees ON meetingServerId = meetings.serverId" +
								  " WHERE (" +
					               " (date + duration * 60) > " + Long.toString(startDate) + " AND date < " + Long.toString(endDate) +
					               " OR date >= " + Long.toString(startDate) + " AND date < " + Long.toString(endDate) + " )" +
					               " AND meetingAttendees.attendeeId = ? AND meetingAttendees.accepted = 1" +
					               " ORDER BY date";
			
			System.out.println(query);
			
			Cursor userScheduleItems = UserDatabase.getDatabase(getContext()).rawQuery(query, null);
			Cursor meetingItems = UserDatabase.getDatabase(getContext()).rawQuery(meetingQuery, new String[] {FMID});
			
			// Saved to the field because eventRects indexes and the touch handlers depend on it
			// after this method returns.
			scheduleItemCount = userScheduleItems.getCount();
			
			// Get the friend items if a friend was specified
			Cursor friendItems = null;
			friendItemCount = 0;
			
			// Friend items are queried only when setFriendServerId has supplied a friend;
			// otherwise friendItemCount stays 0 and the friend index range is empty.
			if (friendServerId != null) {
				query = "SELECT rowid, name, date, duration, color, serverId FROM friendScheduleItems" +
				" WHERE friendId = ? AND IFNULL(deleted,0) <> 1" +
				" AND ( (date + duration * 60) > " + Long.toString(startDate) + " AND date < "  + Long.toString(endDate) + 
				" OR date >= " + Long.toString(startDate) + " AND date < "  + Long.toString(endDate) + " )" +
				" ORDER BY date";
		
				friendItems = UserDatabase.getDatabase(getContext()).rawQuery(query, new String[] {friendServerId});
				
				friendItemCount = friendItems.getCount();
			
			}
			
			System.out.println("Found " + userScheduleItems.getCount() + " event items");
			meetingCount = meetingItems.getCount();
			System.out.println("Found " + meetingItems.getCount() + " meetings");
			System.out.println("Found " + friendItemCount + " friend schedule items");
									
			// Calculate rectangles representing the items' place in the calendar
			
			if (meetingSlots == null) {
				meetingSlots = new ArrayList<Utils.MeetingBlock>(0);
			}
			
			// One slot per box, grouped as [user | friend | meeting | slot]; the same offsets are
			// used when drawing and when touch handlers map an index back to its kind.
			RectF[] eventRects = new RectF[ userScheduleItems.getCount() + friendItemCount + meetingItems.getCount() + meetingSlots.size()];
			
			// The user's schedule items first
			while(userScheduleItems.moveToNext()) {
				System.out.println("Calculating bounds for event " + userScheduleItems.getString(1));
				double left = 50.0f*scale; // leave room for the times to the left 
				// Seconds since midnight, negative for items that started on an earlier day, which
				// gives them a negative top edge.
				double startTime = ((double)userScheduleItems.getDouble(2) - (double)currentDate.getTime()/1000.0);
				double hourOffset = (double)startTime/3600.0;	
				
				// Minutes to hours, with a 30-minute floor so short items still get a visible,
				// tappable box. Example at hourScaledHeight 88: a 20-minute item at 09:30 has
				// offset 9.5 and is lengthened to 0.5 h, so top 836 and bottom 880.
				double durationInHours = userScheduleItems.getDouble(3) / 60;
				double minimumHours = 0.5;
				if (durationInHours < minimumHours) {
					durationInHours = minimumHours;
				}
				double durationFromOffsetInHours = (hourOffset + durationInHours);
				
				double right = this.getMeasuredWidth();
				double top = hourScaledHeight*hourOffset;
				double bottom = (hourScaledHeight*durationFromOffsetInHours);
				
				RectF eventRect = new RectF((float)left, (float)top, (float)right, (float)bottom);
				// The cursor position doubles as the index within the user range of eventRects.
				eventRects[userScheduleItems.getPosition()] = eventRect;
			}
			
			if (friendServerId != null) {
				// Now the friend items
				while(friendItems.moveToNext()) {
					double left = 50.0f*scale; // leave room for the times to the left 
					double startTime = ((double)friendItems.getDouble(2) - (double)currentDate.getTime()/1000.0);
					double hourOffset = (double)startTime/3600.0;	
					
					double durationInHours = friendItems.getDouble(3) / 60;
					double minimumHours = 0.5;
					if (durationInHours < minimumHours) {
						durationInHours = minimumHours;
					}
					double durationFromOffsetInHours = (hourOffset + durationInHours);
					
					double right = this.getMeasuredWidth();
					double top = hourScaledHeight*hourOffset;
					double bottom = (hourScaledHeight*durationFromOffsetInHours);
					
					RectF eventRect = new RectF((float)left, (float)top, (float)right, (float)bottom);
					eventRects[scheduleItemCount+friendItems.getPosition()] = eventRect;
				}
			}
			
			// Same geometry again, stored after the user and friend ranges.
			while (meetingItems.moveToNext()) {
				System.out.println("Calculating bounds for meeting " + meetingItems.getString(1));
				double left = 50.0f*scale;
				double startTime = ((double)meetingItems.getDouble(2) - (double)currentDate.getTime()/1000.0);
				double hourOffset = (double) startTime/3600.0;
				
				double durationInHours = meetingItems.getDouble(3) / 60;
				double minimumHours = 0.5;
				if (durationInHours < minimumHours) {
					durationInHours = minimumHours;
				}
				double durationFromOffsetInHours = (hourOffset + durationInHours);
				
				double right = this.getMeasuredWidth();
				double top = hourScaledHeight*hourOffset;
				double bottom = (hourScaledHeight*durationFromOffsetInHours);
				
				RectF eventRect = new RectF((float)left, (float)top, (float)right, (float)bottom);
				eventRects[scheduleItemCount+friendItemCount+meetingItems.getPosition()] = eventRect;
			}
			
			// Bounds for the offered meeting slots
			for (int i = 0; i < meetingSlots.size(); i++) {
				TimeZone tz = FMDatabase.getTimeZone(ctx);
				
				Utils.MeetingBlock meetingSlot = meetingSlots.get(i);
				
				double left = 50.0f*scale; // leave room for the times to the left 
				double startTime = ((double)meetingSlot.start.getTime()/1000.0 - (double)currentDate.getTime()/1000.0);
				double hourOffset = (double) startTime/3600.0;
				
				double slotDurationInHours = (double) (meetingSlot.end.getTime() - meetingSlot.start.getTime())/1000/3600;
				double minimumHours = 0.5;
				if (slotDurationInHours < minimumHours) {
					slotDurationInHours = minimumHours;
				}
				
				double right = this.getMeasuredWidth();
				double top = hourScaledHeight*hourOffset;
				double bottom = (hourScaledHeight*(hourOffset+slotDurationInHours));
				
				RectF eventRect = new RectF((float)left, (float)top, (float)right, (float)bottom);
				eventRects[scheduleItemCount+friendItemCount+meetingCount+i] = eventRect;
			}
			
			
			// Now that we have a list of all rectangles, mutate them for ones that intersect
			
			for (int i = 0; i < eventRects.length; i++) {
				int intersectingRectCount = 1;
				List<Integer> intersectingRectIndicies = new ArrayList<Integer>();
				// Copied so union below grows only the search area and leaves the stored box
				// untouched.
				RectF origRect = new RectF(eventRects[i]);
				
				for (int j = i + 1; j < eventRects.length; j++) {
					RectF testRect = new RectF(eventRects[j]);
					
					if (RectF.intersects(origRect, testRect)) {
						intersectingRectCount++;
						intersectingRectIndicies.add(j);
						// Make the origRect bounding box grow larger to encompass items that
						// might intersect with the original, so we capture all intersecting rects
						origRect.union(testRect);
					}
				}
				
				// Only add the original rectangle itself to the list of intersecting rectangles if
				// it's a control group, ie. if there ended up being more than one rectangle that
				// needs to be dealt with (cut up)
				if (intersectingRectCount > 1) {
					intersectingRectIndicies.add(i);
				}
				
				float xPos = (50.0f*scale);
				// intersectingRectCount starts at 1 to count box i itself, so a box that overlaps
				// nothing keeps the full width.
				float itemWidth = (getMeasuredWidth()-xPos)/intersectingRectCount;
				
				for (int idx : intersectingRectIndicies) {
					RectF rect = eventRects[idx];
					// Boxes are only ever narrowed, never widened, so a box already squeezed by an
					// earlier, larger group keeps its narrower width when its own turn comes.
					if (itemWidth < rect.width()) {
						RectF newRect = new RectF(xPos, rect.top, xPos+itemWidth, rect.bottom);
						eventRects[idx] = newRect;
					}
					xPos += itemWidth;
				}
			}
			
			// Now that rectangles are properly spaced out due to conflicts,
			// start drawing them
			
			userScheduleItems.moveToPosition(-1);
			
			Paint eventPaint = new Paint();
			eventPaint.setAntiAlias(true);
			Paint eventBorderPaint = new Paint();
			eventBorderPaint.setStyle(Paint.Style.STROKE);
			eventBorderPaint.setStrokeWidth(itemBorderSize);
			eventBorderPaint.setAntiAlias(true);
			
			while (userScheduleItems.moveToNext()) {
				
				try {
					// Check whether this item is a meeting
					String serverId = userScheduleItems.getString(5);
					
					// A user item whose serverId matches a meeting row takes meeting colours: the
					// themed palette when accepted, red tones otherwise. If this lookup throws,
					// for example because no meeting matches and getString is called on an empty
					// cursor, the catch below colours the item from its stored colour column
					// instead.
					Cursor c2 = UserDatabase.getDatabase(ctx).rawQuery("SELECT status FROM meetings WHERE serverId = ?", new String[] {serverId});
					String status;
					try {
						c2.moveToFirst();
						status = c2.getString(0);
					} finally {
						c2.close();
					}
					
					if (status.equals("accepted")) {
						eventPaint.setColor(meetingBgColor);
						eventBorderPaint.setColor(meetingBorderColor);
						textPaint.setColor(meetingFgColor);
					} else {
						eventPaint.setARGB(eventOpacity, 150, 0, 0);
						eventBorderPaint.setARGB(255, 150, 0, 0);
						textPaint.setARGB(255, 150, 0, 0);
					}
					
				}
				catch (Exception e) {
					if (userScheduleItems.getInt(4) == SCHEDULE_ITEM_COLOR) {
						eventPaint.setColor(scheduleBgColor);
						eventBorderPaint.setColor(scheduleBorderColor);
						textPaint.setColor(scheduleFgColor);
					} 
					else {
						eventPaint.setColor(userItemBgColor);
						eventBorderPaint.setColor(userItemBorderColor);
						textPaint.setColor(userItemFgColor);
					}
				}
				
				RectF eventRect = eventRects[userScheduleItems.getPosition()];
				
				// Filled with the translucent background, then outlined with the opaque border
				// colour.
				canvas.drawRoundRect(eventRect, itemBorderRadius, itemBorderRadius, eventPaint);
				canvas.drawRoundRect(eventRect, itemBorderRadius, itemBorderRadius, eventBorderPaint);
				
				// Clipping to the box keeps the title and location from spilling into neighbouring
				// boxes; restore at the end of the item undoes both the clip and the translations.
				canvas.save();
				canvas.clipRect(eventRect);
				
				// Reduced width and height by 20dp to allow for padding
				int totalWidth = (int)((float)(eventRect.width()-20)*scale);
				int totalHeight = (int)((float)(eventRect.height()-20)*scale);
				
				String eventTitle = userScheduleItems.getString(1);
				
				// Items linked to a session replace their title with the translation for the
				// current language, when the session is found in the schedules table.
				if (!userScheduleItems.isNull(5) && userScheduleItems.getString(5).length() > 0) {
					Cursor schedule = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM schedules WHERE serverId = ?", new String[]{ userScheduleItems.getString(5) });
					if (schedule.moveToFirst())
						eventTitle = Utils.getSessionTranslation(ctx, "title", eventTitle, language, schedule.getString(0));
					schedule.close();
				}
				
				String location = "";
				if (!userScheduleItems.isNull(userScheduleItems.getColumnIndex("location"))) {
					location = userScheduleItems.getString(userScheduleItems.getColumnIndex("location"));
					if (location == null) {
						location = "";
					}
				}
				// Long locations are cut to 18 characters plus "..", so a 25-character location
				// becomes exactly 20 characters.
				if (location.length() > 20) {
					location = location.substring(0, 18);
					location = location + "..";
				}
				
				SpannableStringBuilder eventTitleSpannable = new SpannableStringBuilder(eventTitle);
				// A DynamicLayout over a SpannableStringBuilder reflows whenever the text is
				// edited, so the height read inside the trimming loop reflects each deletion.
				DynamicLayout titleLayout = new DynamicLayout(eventTitleSpannable, textPaint, (int)eventRect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
				int eventTitleHeight = titleLayout.getHeight();
				float eventTitleWidth = titleLayout.getWidth();
				// For a single line, the layout width is the whole box width, so the actual text
				// width is measured instead for the location-fit test below.
				if (titleLayout.getLineCount() == 1) {
					eventTitleWidth = textPaint.measureText(eventTitle);
				}
				int numEventLines = 1;
				
				// The dimensions of the location text within the event box
				int eventLocationHeight = 0;
				int eventLocationWidth = 0;
				
				Rect bounds = new Rect();
				if (location.length() > 0) {
					textPaint.getTextBounds(location, 0, location.length(), bounds);
					eventLocationHeight = bounds.height();
					eventLocationWidth = bounds.width();
				}
				
				final int eventPadding = (int)(4*scale);
				// Trim the title three characters at a time until it fits above the location
				while (eventTitleHeight > (int)eventRect.height() - eventLocationHeight - eventPadding
						&& eventTitleSpannable.length() > 3 && titleLayout.getLineCount() > 1) {
					eventTitleSpannable.delete(eventTitleSpannable.length() - 3, eventTitleSpannable.length());
					eventTitleHeight = titleLayout.getHeight();
					numEventLines += 3;
				}
				
				// After trimming, the last three remaining characters are replaced by "..." to
				// show the title was cut.
				if (numEventLines > 1 && eventTitle.length() - numEventLines >= 3) {
					eventTitleSpannable.delete(eventTitleSpannable.length() - 3, eventTitleSpannable.length());
					eventTitleSpannable.append("...");
				}
				
				// A negative top would move text above the canvas, so boxes that started on an
				// earlier day draw their text from the top of the view.
				canvas.translate(eventPadding + eventRect.left, eventPadding + (eventRect.top >= 0 ? eventRect.top : 0));
				
				titleLayout.draw(canvas);
				
				// The location is drawn only when there is room beside the title or below it, and
				// never for the literal text "null".
				if (location.length() > 0 && !location.equalsIgnoreCase("null") && (eventRect.width() > (eventTitleWidth + eventLocationWidth) || eventRect.height() > (titleLayout.getHeight() + eventLocationHeight))) {
					textPaint.setTextSize(14*scale);
					textPaint.setTypeface(Typeface.SANS_SERIF); // No special type, just regular (not bold or italic)
					
					// ALIGN_OPPOSITE right-aligns the location in left-to-right text, inside the
					// box width less 20*scale.
					StaticLayout locationLayout = new StaticLayout(location, textPaint, (int)(eventRect.width() - 20*scale), 
																   Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0, false);
					
					// Moves from the title's origin to about 20*scale above the box bottom, so the
					// location sits at the foot of the box.
					canvas.translate(0, eventRect.bottom - eventRect.top - 20*scale);
					locationLayout.draw(canvas);
					
					textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
				}
				
				canvas.restore();
				
				// Added in the same order as drawing, so user items occupy indexes 0 to
				// scheduleItemCount-1 in both hit lists.
				drawnItems.add(Long.valueOf(userScheduleItems.getLong(0)));
				drawnItemRectangles.add(eventRect);
				
				SimpleDateFormat dateFormat;
				
				// The time pattern comes from the localised strings, falling back to HH:mm or h:mm
				// a according to the device's 24-hour setting.
				if (DateFormat.is24HourFormat(ctx)){
					dateFormat = new SimpleDateFormat(SyncEngine.localizeString(ctx, "timeFormatString24", "HH:mm"));
				} else {
					dateFormat = new SimpleDateFormat(SyncEngine.localizeString(ctx, "timeFormatString", "h:mm a"));
				}
				dateFormat.setTimeZone(FMDatabase.getTimeZone(ctx));
				Calendar cal = Calendar.getInstance();
				// date is stored in seconds, so it is multiplied by 1000 for Date; the end time
				// adds the duration in minutes.
				cal.setTime(new Date(1000*userScheduleItems.getLong(2)));
				String startDateString = dateFormat.format(cal.getTime());
				cal.add(Calendar.MINUTE, userScheduleItems.getInt(3));
				String endDateString = dateFormat.format(cal.getTime());
				// Accessibility text covers only the user's own items, one title and time range
				// each, followed by the location when present.
				contentDescription.append(userScheduleItems.getString(1) + "." + startDateString + " to " + endDateString + ".");
				if (!userScheduleItems.isNull(userScheduleItems.getColumnIndex("location")) && userScheduleItems.getString(userScheduleItems.getColumnIndex("location")).length() > 0) {
					contentDescription.append(SyncEngine.localizeString(ctx, "Location ") + userScheduleItems.getString(userScheduleItems.getColumnIndex("location")));
				}
			}
			
			userScheduleItems.close();
			
			// Friend boxes get a fill but no border, and only their name as text.
			if (friendServerId != null) {
				friendItems.moveToPosition(-1);
				
				while(friendItems.moveToNext()) {
					eventPaint.setColor(friendItemBgColor);
					eventBorderPaint.setColor(friendItemBorderColor);
					textPaint.setColor(friendItemFgColor);
					RectF eventRect = eventRects[scheduleItemCount+friendItems.getPosition()];
					canvas.drawRoundRect(eventRect, itemBorderRadius, itemBorderRadius, eventPaint);
					
					canvas.save();
					canvas.clipRect(eventRect);
					// Clamped to at least 1 pixel so a box narrowed by many overlaps still yields
					// a valid layout width.
					int totalWidth = (int)(eventRect.width()-20*scale);
					if (totalWidth < 1) {
						totalWidth = 1;
					}
					StaticLayout layout = new StaticLayout(friendItems.getString(1), textPaint, totalWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
					
					// Don't use eventRect->top here because if it's negative the canvas translation
					// and subsequent clipping rect thing gets very messed up :(
					canvas.translate(eventRect.left + 4*scale, (eventRect.top >= 0 ? eventRect.top : 0)+4*scale);
					layout.draw(canvas);
					canvas.restore();
					
					drawnItems.add(Long.valueOf(friendItems.getLong(0)));
					drawnItemRectangles.add(eventRect);
				}
				friendItems.close();
			}
			
			// Meetings were read once during layout, so the cursor is rewound to keep positions
			// aligned with eventRects.
			meetingItems.moveToPosition(-1);
			
			while (meetingItems.moveToNext()) {
				
				// Column 4 of the meeting query; only "accepted" uses the themed meeting palette,
				// every other status is drawn in bright red.
				String status = meetingItems.getString(4); // status of meeting
				
				if (status.equals("accepted")) {
					eventPaint.setColor(meetingBgColor);
					eventBorderPaint.setColor(meetingBorderColor);
					textPaint.setColor(meetingFgColor);
				} else {
					eventPaint.setARGB(eventOpacity, 255, 10, 10);
					eventBorderPaint.setARGB(255, 255, 10, 10);
					textPaint.setARGB(255, 255, 10, 10);
				}
				
				RectF eventRect = eventRects[scheduleItemCount+friendItemCount+meetingItems.getPosition()];
				canvas.drawRoundRect(eventRect, itemBorderRadius, itemBorderRadius, eventPaint);
				
				canvas.save();
				canvas.clipRect(eventRect);
				
				int totalWidth = (int)(eventRect.width()-20*scale);
				if (totalWidth < 1) {
					totalWidth = 1;
				}
				
				StaticLayout layout = new StaticLayout(meetingItems.getString(1), textPaint, totalWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
				
				canvas.translate(eventRect.left + 4*scale, (eventRect.top >= 0 ? eventRect.top : 0)+4*scale);
				layout.draw(canvas);
				
				canvas.restore();
				
				// Meeting rowids fill the range right after user and friend entries, matching the
				// offsets used in onSingleTapUp.
				drawnItems.add(Long.valueOf(meetingItems.getLong(0)));
				drawnItemRectangles.add(eventRect);
			}
			
			meetingItems.close();
			
			// Slot boxes are drawn with no text. The MeetingBlock itself goes into drawnItems,
			// although scheduleMeeting selects the slot by its index in meetingSlots.
			for (int i = 0; i < meetingSlots.size(); i++) {
				eventPaint.setColor(meetingSlotBgColor);
				eventBorderPaint.setColor(meetingBorderColor);
				textPaint.setColor(meetingSlotFgColor);
			
				RectF eventRect = eventRects[scheduleItemCount+friendItemCount+meetingCount+i];
				canvas.drawRoundRect(eventRect, itemBorderRadius, itemBorderRadius, eventPaint);
				
				canvas.save();
				canvas.clipRect(eventRect);
				
				StaticLayout layout = new StaticLayout("", textPaint, (int)(eventRect.width()-20*scale), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
				
				canvas.translate(eventRect.left + 4*scale, (eventRect.top >= 0 ? eventRect.top : 0)+4*scale);
				layout.draw(canvas);
				
				canvas.restore();
				
				drawnItems.add(meetingSlots.get(i));
				drawnItemRectangles.add(eventRect);
			}

		} catch (Exception e) {
			System.out.println("BAHAHAH");
			e.printStackTrace();
		}
		
		// Announces the day's items to accessibility services, or a localised "No Events
		// Scheduled" when none were drawn.
		if (contentDescription != null && contentDescription.length() > 0) {
			this.setContentDescription(contentDescription);
		} else {
			this.setContentDescription(SyncEngine.localizeString(ctx, "No Events Scheduled"));
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);

		setMeasuredDimension(width, height);
	}
		
	/**
	 * With no constraint the width is 100; under AT_MOST or EXACTLY the offered size is taken in
	 * full.
	 */
	private int measureWidth(int measureSpec) {
		int result = 100;
		int specMode = MeasureSpec.getMode(measureSpec);

		if (specMode != MeasureSpec.UNSPECIFIED) {
			// We were told how big to be
			result = MeasureSpec.getSize(measureSpec);
		}

		return result;
	}
	
	/**
	 * Uses the smaller of the density scale (densityDpi/160) and the scale at which the 1056-pixel
	 * day fits the GL maximum texture size. Example: 480 dpi gives 3.0, and a 4096 texture limit
	 * gives about 3.88, so the scale is 3.0. When glGetIntegerv returns 0, which it does with no
	 * current GL context, 2048 is assumed, giving about 1.94.
	 */
	private float getScale() {
		
		if (scale == null) {
			float dpi = getContext().getResources().getDisplayMetrics().densityDpi;
			float baselineDpi = 160.0f;
	
			float densityScale = (float) (dpi / baselineDpi);
			
			//get the max texture size
			int[] glInt = new int[1];
			GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, glInt, 0);
			float desiredBitmapHeight = 1056.0f;
			int maxHeight = (int)((glInt[0] == 0) ? 2048 : glInt[0]);
			float textureScale = (float)maxHeight/(float)desiredBitmapHeight;
			
			//set scale to the min of these
			scale = Math.min(textureScale, densityScale);
		}
				
		return scale;
	}
	
	/**
	 * The height ignores the measure spec and is always the full day at the current scale, so a
	 * parent must scroll the view to show it all.
	 */
	private int measureHeight(int measureSpec) {
		float desiredBitmapHeight = 1056.0f;
		float scale = getScale();
		int result = (int)(desiredBitmapHeight * scale);
		return result;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// All touches go through the GestureDetector, which calls the OnGestureListener methods
		// below.
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Returns true only when the press lands inside a drawn box. A false return for empty space
	 * reports the down event as unhandled, so the rest of that gesture's events go elsewhere.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		for (RectF rect : drawnItemRectangles) {
			if (rect.contains(e.getX(), e.getY())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	
	@Override
	protected ContextMenuInfo getContextMenuInfo() {
		// Built when the context menu is created, carrying the rowid chosen by the latest long
		// press to whoever handles the menu.
		ContextMenuInfo inf = new ScheduleView.ContextMenuInfo();
		inf.rowid = contextMenuRowid;
		return inf;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Go from the back, since items drawn on top are later in the list. Only the user's own
		// items hold userScheduleItems rowids, which the context menu acts on.
		for (int i = drawnItemRectangles.size()-1; i >= 0; i--)
		{
			// The i < scheduleItemCount test limits the context menu to the user's own items, the
			// first range in drawing order.
			RectF rect = drawnItemRectangles.get(i);
			if (i < scheduleItemCount && rect.contains(e.getX(), e.getY())) {
				contextMenuRowid = (Long) drawnItems.get(i);
				showContextMenu();
				break;
			}
		}	
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		
		// For a friend's schedule, just show the event's details
		if (friendServerId == null) {
			// We're going to go from the back because if there is overlap
			// on canvas, the objects on top will be actually be in the back
			// of the list.
			for (int i=drawnItemRectangles.size()-1; i >= 0; i--)
			{
				// Searches from the end of the list because later entries were drawn on top where
				// boxes overlap.
				RectF rect = drawnItemRectangles.get(i);
			
				if (rect.contains(e.getX(), e.getY())) {
					// Slot entries come last; subtracting the preceding counts turns the list
					// index into an index into meetingSlots.
					if (i>=scheduleItemCount+meetingCount) {
						scheduleMeeting(i-scheduleItemCount-meetingCount);
					}
					else if (i>=scheduleItemCount) {
						openMeetingWithRowid((Long) drawnItems.get(i));
					}
					else {
						openEventWithRowid((Long) drawnItems.get(i));
					}
					return true;
				}
			}
		}
		else
		{
			// We're going to go from the back because if there is overlap
			// on canvas, the objects on top will be actually be in the back
			// of the list.
			for (int i = drawnItemRectangles.size()-1; i >= 0; i--) {
				
				// Same back-to-front walk, with the friend range inserted between the user's items
				// and the meetings.
				RectF rect = drawnItemRectangles.get(i);
				
				if (rect.contains(e.getX(), e.getY())) {
					if (i>=scheduleItemCount+friendItemCount+meetingCount) {
						scheduleMeeting(i-scheduleItemCount-friendItemCount-meetingCount);
					}
					else if (i>=scheduleItemCount+friendItemCount) {
						openMeetingWithRowid((Long) drawnItems.get(i));
					}
					else if (i>=scheduleItemCount) {
						openFriendEventWithRowId((Long) drawnItems.get(i));	
					}
					else {
						openEventWithRowid((Long) drawnItems.get(i));
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Inner class, so each instance is tied to the ScheduleView that created it; only rowid is
	 * carried.
	 */
	public class ContextMenuInfo implements ContextMenu.ContextMenuInfo 
	{
		long rowid;
	}

	/**
	 * eventId is an index into meetingSlots, not a rowid; every registered listener receives that
	 * slot along with the exhibitor and attendee ids set through setAttendeeInfo.
	 */
	public void scheduleMeeting(int eventId) {
		for (Utils.ScheduleListener listener: scheduleListeners) {
			listener.eventScheduled(meetingSlots.get(eventId), exhibitorServerId, attendeeId);
		}
	}
	
	void notifyListeners()
	{
	}
	
	/**
	 * Listeners are held statically until removeListener is called with the same object.
	 */
	public static void addListener(Utils.ScheduleListener topic)
	{
		scheduleListeners.add(topic);
	}
	
	public static void removeListener(Utils.ScheduleListener topic)
	{
		scheduleListeners.remove(topic);
	}
	
	
	/**
	 * Three outcomes. An item linked to a session opens that session's detail, or is deleted from
	 * the schedule if the session is gone. An item with a serverId matching a local meeting opens
	 * the meeting response screen. Anything else opens the editor. Navigation happens only after
	 * setActivity has supplied an activity that is a FragmentLauncher.
	 */
	public void openEventWithRowid(long rowid) {
		Cursor userScheduleItem = UserDatabase.getDatabase(getContext())
						 .rawQuery("SELECT scheduleServerId, rowid, serverId FROM userScheduleItems WHERE rowid = ?",
									new String[] {Long.toString(rowid)});
		
		// Column 0 is scheduleServerId; a non-empty value means the item mirrors a session from
		// the schedules table.
		if (userScheduleItem.moveToFirst() && !userScheduleItem.isNull(0) && userScheduleItem.getString(0).length() > 0) {
			Cursor event = FMDatabase.getDatabase(getContext())
							 .rawQuery("SELECT rowid FROM schedules WHERE serverId = ? AND sessionId IS NOT NULL", 
										new String[] {userScheduleItem.getString(0)});
			
			if (event.moveToFirst()) {
				Fragment eventDetail = new EventDetailFragment();
				Bundle args = new Bundle();
				args.putLong("id", event.getLong(0));
				args.putBoolean("inSidebar", false);
				eventDetail.setArguments(args);
				if (activity != null && activity instanceof FragmentLauncher) {
					notifyListeners();
					((PanesActivity)activity).addFragment(currentFragment, eventDetail);
				}
			} else {
				// The scheduled session no longer exists, so drop it from the user's schedule
				UserDatabase.getDatabase(getContext())
						.delete("userScheduleItems", "rowid = ?", new String[] {Long.toString(rowid)});
				Toast.makeText(getContext(),
						SyncEngine.localizeString(getContext(), "eventRemovedFromSchedule",
								"This event has been changed, and must be removed from your schedule."),
						Toast.LENGTH_SHORT).show();
				// The deleted item must disappear from the cached bitmap and the hit lists, so the
				// cache is dropped and a redraw requested.
				resetCache();
				invalidate();
			}
			event.close();
		} else {
			// Column 2 is serverId; a value that matches a local meeting opens that meeting,
			// otherwise the item is edited as a plain custom event.
			if (userScheduleItem.getCount() > 0 && !userScheduleItem.isNull(2)) {
				String serverMeetingId = userScheduleItem.getString(2);
				System.out.println(serverMeetingId);
				Cursor local_meeting = UserDatabase.getDatabase(getContext()).rawQuery("SELECT rowId FROM meetings WHERE serverId = ?", new String[] {serverMeetingId});
				if (local_meeting.moveToFirst() ) {
					MeetingResponseDetailFragment meetingFragment = new MeetingResponseDetailFragment();
					Bundle args = new Bundle();
					args.putString("meetingid", userScheduleItem.getString(2));
					meetingFragment.setArguments(args);
					
					if (activity != null && activity instanceof FragmentLauncher) {
						notifyListeners();
						((PanesActivity)activity).openInMenu(meetingFragment);
					}
				} else {				
					Fragment editEvent = new EditEventFragment();
					Bundle args = new Bundle();
					args.putLong("id", rowid);
					editEvent.setArguments(args);
					
					
					if (activity != null && activity instanceof FragmentLauncher) {
						notifyListeners();
						((PanesActivity)activity).addFragment(editEvent);
					}
				}
				local_meeting.close();
			} else {					
				// Items with neither a session link nor a serverId are custom events and open
				// straight into the editor.
				Fragment editEvent = new EditEventFragment();
				Bundle args = new Bundle();
				args.putLong("id", rowid);
				args.putBoolean("inSidebar", false);
				editEvent.setArguments(args);
				
				
				if (activity != null && activity instanceof FragmentLauncher) {
					notifyListeners();
					((PanesActivity)activity).addFragment(currentFragment, editEvent);
				}
			}
		}
		
		userScheduleItem.close();
	}
	
	
	/**
	 * A box of the meetings table opens that meeting's response screen in the menu, as a meeting's
	 * schedule item does.
	 */
	public void openMeetingWithRowid(long rowid) {
		// The meeting's serverId is passed as "meetingid" in the arguments, the same key
		// openEventWithRowid uses.
		Cursor meeting = UserDatabase.getDatabase(getContext()).rawQuery("SELECT serverId FROM meetings WHERE rowid = ?", new String[] {Long.toString(rowid)});
		if (meeting.moveToFirst() && activity instanceof FragmentLauncher) {
			MeetingResponseDetailFragment meetingFragment = new MeetingResponseDetailFragment();
			Bundle args = new Bundle();
			args.putString("meetingid", meeting.getString(0));
			meetingFragment.setArguments(args);
			((PanesActivity)activity).openInMenu(meetingFragment);
		}
		meeting.close();
	}

	/**
	 * Flags the row instead of deleting it and clears synced; the IFNULL(isDeleted,0) <> 1 filter
	 * in innerDraw hides it on the redraw triggered here.
	 */
	public void removeEventWithRowid(long rowid)
	{
		UserDatabase.getDatabase(getContext())
				.execSQL("UPDATE userScheduleItems SET isDeleted = 1, synced = 0 WHERE rowId = ?",
							new String[] { Long.toString(rowid) } );		
		UserDatabase.logAction(activity, "Removed Custom Schedule Item");
		resetCache();
		invalidate();	
	}
	
	/**
	 * Resolves the friend item's scheduleId to a local schedules rowid and opens that session's
	 * detail. When a MessageCenterNav was supplied it opens in that menu with inSidebar true,
	 * otherwise it is added after the activity's active fragment.
	 */
	public void openFriendEventWithRowId(long rowid) {
				
		Cursor friendSchedule = UserDatabase.getDatabase(getContext())
				.rawQuery("SELECT scheduleId FROM friendScheduleItems WHERE rowid = ?", new String[] {Long.toString(rowid)});
		
		if (friendSchedule.moveToFirst()) {
			Cursor event = FMDatabase.getDatabase(getContext()).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[] {friendSchedule.getString(0)});
			
			if (event.moveToFirst()) {
				Fragment eventDetail = new EventDetailFragment();
				Bundle args = new Bundle();
				args.putLong("id", event.getLong(0));
				if (messageCenterNav != null) {
					args.putBoolean("inSidebar", true);
					eventDetail.setArguments(args);
					messageCenterNav.openInMenu(eventDetail);

				} else {
					eventDetail.setArguments(args);
					if (activity != null && activity instanceof FragmentLauncher) {
						notifyListeners();
						((PanesActivity)activity).addFragment(((PanesActivity)activity).getActiveFragment(), eventDetail);
					}
				}
			}
			event.close();
		}
		friendSchedule.close();
	}
	
	
	/**
	 * Held through setScrollPositionListener; the view itself never calls scrollUpdated.
	 */
	public interface ScrollPositionListener 
	{
		void scrollUpdated();
	}
	
	public void setScrollPositionListener(ScrollPositionListener listener)
	{
		this.scrollPositionListener = listener;
	}
	
	

	/**
	 * Required for any navigation from taps: every open method does nothing unless an activity has
	 * been set and is a FragmentLauncher.
	 */
	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}
	/**
	 * The fragment passed as the anchor when event detail or edit screens are added from a tap.
	 */
	public void setFragment(TimedFragment tf)
	{
		this.currentFragment = tf;
	}
	
	public void setMessageCenterNav(MessageCenterNav messageCenterNav) {
		this.messageCenterNav = messageCenterNav;
	}
	
}
