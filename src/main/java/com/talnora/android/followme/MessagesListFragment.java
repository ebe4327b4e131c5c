/*
 * Shows the user's stored messages as a list grouped by day, newest first, and opens a detail
 * screen when one is tapped. A background task queries the userMessages table. It builds one
 * MessagesListAdapter per calendar day and hands the combined SeparatedListAdapter to the ListView
 * on the UI thread. While building, it fills rowIdMap from list position to message rowid.
 * onItemClick reads that map, so it only works once the task has run. A tap marks the message
 * read, then goes to a meeting response screen if the message carries a meeting id, or to the
 * plain message view if not.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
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

import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MessagesListFragment extends TimedFragment implements AdapterView.OnItemClickListener {

	public static final String TAG = "MessagesListFragment";

	public static final String ITEM_ROWID = "rowid";
	public static final String ITEM_SUBJECT = "subject";
	public static final String ITEM_DATE = "date";
	public static final String ITEM_READ = "read";
	/**
	 * Day headings of the row being read and of the row before it; setupListAdapter moves them
	 * forward row by row and isMessageInNewSection compares them.
	 */
	String currentSection;
	String previousSection;
	/**
	 * List position to message rowid, keyed the way setupListAdapter counts positions, with day
	 * headings included.
	 */
	HashMap<Integer, Long> rowIdMap;
	/**
	 * Per-row date caption format; doInBackground assigns it before setupListAdapter reads it.
	 */
	SimpleDateFormat format;

	public MessagesListFragment() {
		fragmentTag = TAG;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState,
				R.layout.messages_list);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Messages");
		init();
	}

	private void init() {
		new InitializeMessagesTask().execute();
	}

	private class InitializeMessagesTask extends
			AsyncTask<Void, Void, ListAdapter> {

		@Override
		protected ListAdapter doInBackground(Void... params) {
			setActionBarTitle(SyncEngine
					.localizeString(activity, "Messages"));
			// Must be set before setupListAdapter runs below, because every row caption is
			// formatted with this field.
			format = Utils.getDateTimeFormat(activity);
			format.setTimeZone(FMDatabase.getTimeZone(activity));
			// Columns come back as 0 rowid, 1 subject, 2 message, 3 fromAttendeeId, 4 date, 5
			// read; setupListAdapter reads them by index, so a change to this projection means
			// changing those indexes too.
			Cursor messages = UserDatabase.getDatabase(activity).query(
					"userMessages",
					new String[] { "rowid as _id", "subject", "message",
							"fromAttendeeId", "date", "read" }, null, null,
					null, null, "date DESC");

			return setupListAdapter(messages);
		}

		@Override
		public void onPostExecute(ListAdapter result) {
			ListView lv = (ListView) parentView
					.findViewById(android.R.id.list);
			lv.setAdapter(result);
			// Once the adapter and click listener are set, the empty placeholder is hidden, even
			// when the list has no rows.
			lv.setOnItemClickListener(MessagesListFragment.this);
			((TextView) parentView.findViewById(android.R.id.empty))
					.setVisibility(View.GONE);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The position counts day headings as rows, matching the keys setupListAdapter stored.
		long longValue = rowIdMap.get(position).longValue();

		// Marked read before routing, so the row shows as read the next time the list is built.
		UserDatabase.getDatabase(activity).execSQL(
				"UPDATE userMessages SET read = 1 WHERE rowId = ?",
				new String[] { Long.toString(longValue) });

		// Returns a row only when meetingId is neither SQL NULL nor the literal text 'null'; an
		// empty cursor sends the tap to the plain message view.
		Cursor c = UserDatabase.getDatabase(activity).rawQuery(
				"SELECT meetingId, read FROM userMessages " + "WHERE rowId = ? "
						+ "AND meetingId IS NOT null "
						+ "AND meetingId IS NOT 'null' ",
				new String[] { Long.toString(longValue) });
		if (c.moveToFirst()) {
			MeetingResponseDetailFragment meetingResponseDetailFragment = new MeetingResponseDetailFragment();
			Bundle args = new Bundle();
			args.putString("meetingid", c.getString(0));
			meetingResponseDetailFragment.setArguments(args);
			// Opens only when the host activity is a FragmentLauncher; otherwise the tap just
			// marks the message read.
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity) activity)
						.openInMenu(meetingResponseDetailFragment);
			}
		} else {
			Fragment f = new MessageDetailFragment();
			Bundle args = new Bundle();
			args.putLong("id", longValue);
			f.setArguments(args);
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity) activity).openInMenu(f);
			}
		}
		c.close();
		parent.clearFocus();
	}

	/**
	 * Packs one row into the string map MessagesListAdapter reads; the date is already formatted
	 * text and read is "y" or "n".
	 */
	public Map<String, String> createItem(String rowid, String title,
			String caption, String read) {
		// map to store data for each element in the list
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_ROWID, rowid);
		item.put(ITEM_SUBJECT, title);
		item.put(ITEM_DATE, caption);
		item.put(ITEM_READ, read);
		return item;
	}

	private SeparatedListAdapter setupListAdapter(Cursor messages) {
		SeparatedListAdapter sla = new SeparatedListAdapter(activity);
		List<Map<String, String>> daysList = new LinkedList<Map<String, String>>();

		// Rebuilt on each call, so positions from an earlier load are dropped.
		rowIdMap = new HashMap<Integer, Long>();

		// Rows whose day text differs start a new section. Stored dates are in seconds, hence the
		// * 1000L below.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM d");
		sdf.setTimeZone(FMDatabase.getTimeZone(activity));
		// Position 0 belongs to the first day's heading, so the first message sits at 1, and each
		// later heading takes one position too. Example: two Monday messages and one Sunday
		// message give heading 0, rows 1 and 2, heading 3, row 4.
		int mapPosition = 1;
		if (messages.moveToFirst()) {
			// The first row seeds both headings, so the loop compares each later row with the one
			// before it. A NULL read column counts as unread ("n").
			currentSection = sdf
					.format(new Date(messages.getLong(4) * 1000L));
			// map to store data for each element in the list
			daysList.add(createItem(messages.getString(0),
					messages.getString(1), format.format(new Date(messages
							.getLong(4) * 1000L)),
					(!messages.isNull(5) && messages.getInt(5) == 1) ? "y"
							: "n"));
			previousSection = currentSection;
			rowIdMap.put(mapPosition, messages.getLong(0));
			mapPosition++;
			while (messages.moveToNext()) {
				currentSection = sdf.format(new Date(
						messages.getLong(4) * 1000L));
				if (isMessageInNewSection()) {
					sla.addSection(previousSection,
							new MessagesListAdapter(activity, daysList));
					daysList = new LinkedList<Map<String, String>>();
					// Skips the position the new heading takes before this row is recorded.
					mapPosition++;
				}
				previousSection = currentSection;
				daysList.add(createItem(messages.getString(0),
						messages.getString(1), format.format(new Date(messages
								.getLong(4) * 1000L)),
						(!messages.isNull(5) && messages.getInt(5) == 1) ? "y"
								: "n"));
				rowIdMap.put(mapPosition, messages.getLong(0));
				mapPosition++;
			}
			// Flushes the last day, which the loop never closes because no later row differs from
			// it. With no messages at all the adapter stays empty.
			sla.addSection(previousSection, new MessagesListAdapter(activity,
					daysList));
		}
		messages.close();
		return sla;
	}

	private boolean isMessageInNewSection() {
		return !currentSection.equals(previousSection);
	}

	/**
	 * Adapter for the rows of one day; it keeps the list it is given, and getItemId is just the
	 * index within that day.
	 */
	private static class MessagesListAdapter extends BaseAdapter {
		Context ctx;
		List<Map<String, String>> items;

		public MessagesListAdapter(Context ctx,
				List<Map<String, String>> items) {
			super();
			this.ctx = ctx;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return (long) i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ListViewHolder holder;
			// Only newly inflated rows look up their child views; recycled rows take them from the
			// tag set here.
			if (view == null) {
				LayoutInflater.from(ctx);
				view = ListUtils.getListLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) view
						.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) view
						.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView) view.findViewById(R.id.button);
				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}

			Map<String, String> item = items.get(i);

			holder.listTitle.setText(item.get(ITEM_SUBJECT));
			holder.listTitle.setTypeface(null, Typeface.BOLD);
			holder.listCaption.setText(item.get(ITEM_DATE));
			holder.listCaption.setVisibility(View.VISIBLE);
			holder.listImage.setImageResource(R.drawable.messages);

			// INVISIBLE rather than GONE keeps the icon's space, so read and unread rows stay
			// aligned.
			if (item.get(ITEM_READ).equals("y")) {
				holder.listImage.setVisibility(View.INVISIBLE);
			} else {
				holder.listImage.setVisibility(View.VISIBLE);
			}

			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
			ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);

			return view;
		}
	}

}
