/*
 * Fragment version of the ongoing ARS session list, loaded behind a cancellable progress dialog.
 * onActivityCreated starts a task that reads list metrics on the UI thread. In the background it
 * then sets up the image loader, resolves the disclosure icon, refreshes the available sessions
 * and queries the ongoing-sessions cursor. onPostExecute binds that cursor to the list, applies
 * margins and a background from the metrics, and dismisses the dialog. Cancelling the dialog stops
 * the task and pops this fragment, and a tap re-queries the cursor by position to push the
 * question or multiple-choice fragment with the schedule id.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.DateFormat;

import org.json.JSONObject;

public class ArsSessionListFragment extends TimedFragment
		implements AdapterView.OnItemClickListener, DialogInterface.OnCancelListener {
	public final static String TAG = "ArsSessionListFragment";
	
	/**
	 * Theme metrics for the default list; tableMetrics is its "table" section, null when absent,
	 * and sets the list's margins and background colour.
	 */
	JSONObject listMetrics, tableMetrics;
	DisplayImageOptions imageDisplayOptions;
	ImageLoader imageLoader;

	/**
	 * Theme URL of the disclosure arrow, set in the background task before any row is built.
	 */
	String disclosureIconPath;
	
	/**
	 * Kept so onCancel can stop the load that is in flight.
	 */
	private InitializeArsSessionListTask initializeArsSessionListTask;

	public ArsSessionListFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = onCreateView(inflater, container, savedInstanceState, R.layout.generic_list_with_search);
		view.findViewById(android.support.v7.appcompat.R.id.search_bar).setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("ARS Session List");
		init();
	}
	
	private void init() {
		initializeArsSessionListTask = new InitializeArsSessionListTask();
		initializeArsSessionListTask.execute();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if (initializeArsSessionListTask != null && initializeArsSessionListTask.getStatus() == AsyncTask.Status.RUNNING ||
				initializeArsSessionListTask.getStatus() == AsyncTask.Status.PENDING	) {
			initializeArsSessionListTask.cancel(true);
		}
		// The pop is skipped once the fragment is no longer attached to its activity.
		if (isAdded()) {
			popLastFragment();
		}
	}
	private class InitializeArsSessionListTask extends AsyncTask<Void, Void, Cursor> {
		ProgressDialog progressDialog;
		
		@Override
		public void onPreExecute() {
			((EditText)findViewById(R.id.searchText)).setVisibility(View.GONE);
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(SyncEngine.localizeString(activity, "Loading") + "...");
			progressDialog.setIndeterminate(true);
			// Back cancels the dialog, which calls this fragment's onCancel.
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(ArsSessionListFragment.this);
			progressDialog.show();
			
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
		}
		
		@Override
		protected Cursor doInBackground(Void... params) {
	    	// imageLoader and disclosureIconPath are filled here and read by the adapter's
	    	// getView, which runs only after onPostExecute sets the adapter.
	    	imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
			
			setActionBarTitle(SyncEngine.localizeString(activity, "ARS"));
			
			Ars.updateAvailableSessions(activity);
			Cursor openSessions = Ars.getOngoingSessionsCursor(activity);		
			return openSessions;
		}
		
		@Override
		public void onPostExecute(Cursor openSessions) {
			ListView lv = (ListView) findViewById(android.R.id.list);
			// An empty cursor is closed and no adapter is set, leaving the list blank.
			if (openSessions != null && openSessions.getCount() > 0) {
				ArsSessionListAdapter adapter = new ArsSessionListAdapter(activity, 
						R.layout.generic_list_row, openSessions, 
						new String[] {"title" }, 
						new int[] {R.id.list_complex_title});
				lv.setAdapter(adapter);
			} else if (openSessions != null) {
				openSessions.close();
			}
			if (tableMetrics != null){
				JSONObject padding = tableMetrics.optJSONObject("padding");
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Example: padding {"top": 8, "bottom": 4} gives pixel margins of 0, 8, 0, 4;
				// "background-color" must be a string that Color.parseColor accepts, such as
				// "#FFFFFF", or it throws.
				layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
				lv.setLayoutParams(layoutParams);
				lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
			}
		
			lv.setOnItemClickListener(ArsSessionListFragment.this);
			
			((TextView)findViewById(android.R.id.empty)).setVisibility(View.GONE);	
			
			// Dismissed only while attached, and the reference is cleared so a second pass does
			// not dismiss it again.
			if (isAdded() && progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
					progressDialog = null;
			}
		}

		/**
		 * A cursor from a cancelled run never reaches onPostExecute, so it is closed here.
		 */
		@Override
		protected void onCancelled(Cursor openSessions) {
			if (openSessions != null) {
				openSessions.close();
			}
		}

	}

	private class ArsSessionListAdapter extends SimpleCursorAdapter {
		private LayoutInflater inflater;
		private Context ctx;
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
			View row;
			ListViewHolder holder;
			// On a row's first build, its views are looked up once and kept in a ListViewHolder
			// tag, the caption is shown and the arrow icon is loaded; recycled rows reuse the tag
			// and keep their icon.
			if (convertView == null) {
				row = ListUtils.getListLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) row.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) row.findViewById(R.id.list_complex_caption); 
				holder.arrow = (ImageView) row.findViewById(R.id.arrow);		

				holder.listCaption.setVisibility(View.VISIBLE);
				
				imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
				row.setTag(holder);
			} else {
				row = convertView;
				holder = (ListViewHolder) row.getTag();
			}
			
			
			Cursor c = getCursor();
			c.moveToPosition(position);
			
			// Column 1 is the title, 3 the start in seconds and 4 the duration in minutes.
			holder.listTitle.setText(c.getString(1));

			// duration is in minutes, start time in seconds
			long durationInMs = c.getLong(4) * 60000L;
			// Example: a start of 2000 s and a duration of 30 min give 30*60000 + 2000*1000 =
			// 3,800,000 ms, the end time in milliseconds.
			long sessionEndTime = (durationInMs + (c.getLong(3)*1000));
			holder.listCaption.setText(SyncEngine.localizeString(ctx, "Ends at %@").replace("%@", timeFormatter.format(sessionEndTime)));

			return row;
		}
	}


	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Relies on this fresh cursor listing rows in the same order as the adapter's, so that
		// position maps to the same session.
		Cursor c = Ars.getOngoingSessionsCursor(activity);
		c.moveToPosition(position);
		
		boolean questionSubmittal = (c.getInt(6) == 1);
		boolean responseEnabled = (c.getInt(c.getColumnIndex("audienceResponseEnabled")) == 1);
		
		Bundle args = new Bundle();
		args.putString("scheduleId", c.getString(0));		
		
		// The id has already been copied into the Bundle, so the cursor can be closed before the
		// fragment is built.
		c.close();
		
		Fragment fragment;
		// Only question submittal on with audience response off gives the question fragment; every
		// other combination opens multiple choice.
		if (questionSubmittal && !responseEnabled) {
			fragment = new ArsSubmitQuestionFragment();
		} else {
			fragment = new ArsMultipleChoiceFragment();
		}
		fragment.setArguments(args);
		
		addFragment(fragment);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, not only on the first display.
		Ars.refreshOpenQuestions(activity);
	}
}
