/*
 * Activity that lists the ARS sessions currently under way and opens the right screen for the one
 * tapped. onCreate refreshes the available sessions, binds the ongoing-sessions cursor to the list
 * and hides the search box and empty text. Each row shows the session title and its end time in
 * conference time. A tap re-queries the same cursor by position and opens either the question-only
 * screen or the multiple-choice screen, passing the schedule id. onStart requests a refresh of
 * open questions each time the activity becomes visible.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;

import java.text.DateFormat;
import java.util.ArrayList;

public class ArsSessionList extends TimedDualPaneActivity
		implements AdapterView.OnItemClickListener {
	public final String TAG = "ArsSessionList";
	Context ctx;
	
	ArrayList<String> arsScheduleIds;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list_with_search);

		updateSessionsList();
		getListView().setOnItemClickListener(this);
		EditText searchText = (EditText) findViewById(R.id.searchText);
		searchText.setVisibility(View.GONE);
		TextView nothing = (TextView) findViewById(android.R.id.empty);
		nothing.setVisibility(View.GONE);
		defaultBar.setTitle(SyncEngine.localizeString(this, "ARS"));
	}
	
	private void updateSessionsList() {
		Ars.updateAvailableSessions(this);
		Cursor openSessions = Ars.getOngoingSessionsCursor(this);		
		// With no rows, the cursor is closed and no adapter is set, so the list stays empty; a
		// cursor with rows is handed to the adapter, which reads it in getView.
		if (openSessions != null && openSessions.getCount() > 0) {
			ArsSessionListAdapter adapter = new ArsSessionListAdapter(this, 
					R.layout.generic_list_row, openSessions, 
					new String[] {"title" }, 
					new int[] {R.id.list_complex_title});
			setListAdapter(adapter);

		} else if (openSessions != null) {
			openSessions.close();
		}
	}
	
	
	private class ArsSessionListAdapter extends SimpleCursorAdapter {
		private LayoutInflater inflater;
		private Context ctx;
		
		/**
		 * Formats session end times in the conference time zone rather than the device's.
		 */
		DateFormat timeFormatter;

		public ArsSessionListAdapter(Context context, int listrowlayout,
				Cursor openSessionCursor, String[] fields, int[] viewIds) {
			super(context, listrowlayout, openSessionCursor, fields, viewIds);
			inflater = LayoutInflater.from(context);
			ctx = context;
			
			timeFormatter = Utils.getTimeFormat(ctx);
			timeFormatter.setTimeZone(FMDatabase.getTimeZone(ctx));  //conference time
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = ListUtils.getListLayout(ctx);
			}
			
			Cursor c = getCursor();
			// Moves the shared cursor to this row; column 1 is read as the title, 3 as the start
			// in seconds and 4 as the duration in minutes.
			c.moveToPosition(position);
			
			
			TextView title = (TextView) row.findViewById(R.id.list_complex_title);
			title.setText(c.getString(1));
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
		    // Passing 0 removes the CENTER_VERTICAL rule, so the title sits above the caption
		    // instead of centred in the row.
		    params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
		    title.setLayoutParams(params);
		      
			TextView subTitle = (TextView) row.findViewById(R.id.list_complex_caption);
			// duration is in minutes, start time in seconds
			long durationInMs = c.getLong(4) * 60000L;
			// Both parts are scaled to milliseconds for DateFormat; for example, a start of 1000 s
			// and 90 min give 90*60000 + 1000*1000 = 6,400,000 ms.
			long sessionEndTime = (durationInMs + (c.getLong(3)*1000));
			subTitle.setVisibility(View.VISIBLE);
			subTitle.setText(SyncEngine.localizeString(ctx, "Ends at %@").replace("%@", timeFormatter.format(sessionEndTime)));

			ListUtils.enforceTextSizeLimits(ctx, title);
			ListUtils.enforceTextSizeLimits(ctx, subTitle);
			return row;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A fresh cursor is opened, relying on it ordering rows as the adapter's does, so that
		// position picks the same session.
		Cursor c = Ars.getOngoingSessionsCursor(this);
		c.moveToPosition(position);
		
		boolean questionSubmittal = (c.getInt(6) == 1);
		boolean responseEnabled = (c.getInt(c.getColumnIndex("audienceResponseEnabled")) == 1);
		
		Intent i;
		
		// Only question submittal on with audience response off leads to the question screen;
		// every other combination, including both off, opens multiple choice.
		if (questionSubmittal && !responseEnabled) {
			i = new Intent(this, ArsSubmitQuestion.class);
		} else {
			i = new Intent(this, ArsMultipleChoice.class);
		}
		String schedId = c.getString(0);
		i.putExtra("scheduleId", schedId);
		
		c.close();
		startActivity(i);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so returning to the list also refreshes open questions.
		Ars.refreshOpenQuestions(this);
	}
}
