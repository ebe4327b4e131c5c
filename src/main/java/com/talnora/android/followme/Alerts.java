/*
 * Shows the user's alerts as a list grouped into one section per calendar day, lets the user mark
 * them all read, and opens a detail screen when a row is tapped. Each resume rebuilds the list:
 * setupAlertsList fetches all alerts, walks them in order, starts a new section whenever the date
 * text changes, and records in rowIdMap which alert sits at each list position so onItemClick can
 * find it. The inner adapter draws each row and reads the outer captionFormat, so that format must
 * be set before any row renders. The menu offers one bulk action whose three steps each write read
 * flags and rebuild the list.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.GeofencedAlert;
import com.talnora.android.followme.gagohs2015.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Alerts extends TimedDualPaneActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Used both as the localization context for every string on this screen and as the key for the
	 * bar title.
	 */
	private static final String CAPTION_CONTEXT = "Alerts";

	private Date previousAlertDate = null;
	private Date currentAlertDate = null;
	SimpleDateFormat separatorFormat;

	/**
	 * Maps list position to alert and is refilled by setupAlertsList; positions taken by day
	 * separators have no entry.
	 */
	private HashMap<Integer, Alert> rowIdMap;

	/**
	 * Date-and-time format for row captions; it is set up in setupAlertsList with the database
	 * time zone before the adapters are built.
	 */
	SimpleDateFormat captionFormat;

	/**
	 * Row adapter for one day's section; setupAlertsList gives the section adapter one of these
	 * per day.
	 */
	private class NewAlertAdapter extends BaseAdapter {

		ArrayList<Alert> alerts;
		Context ctx;
		ContentDescriptionManager cdm;

		LayoutInflater mLayoutInflater;

		public NewAlertAdapter(Context ctx, ArrayList<Alert> alerts) {
			init(ctx);
			this.alerts = alerts;
		}

		/**
		 * Unwraps each map's value under the key "alert" into a plain list, keeping the maps'
		 * order.
		 */
		public NewAlertAdapter(Context ctx, List<Map<String, Alert>> alertList) {
			init(ctx);
			this.alerts = new ArrayList<Alert>();
			for (int i = 0; i < alertList.size(); i++) {
				this.alerts.add(alertList.get(i).get("alert"));
			}
		}

		private void init(Context ctx) {
			this.ctx = ctx;
			mLayoutInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return alerts.size();
		}

		@Override
		public Object getItem(int i) {
			return alerts.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Uses the alert's database row id as the item id.
			return alerts.get(i).rowId;
		}

		@Override
		public View getView(int position, View view, ViewGroup container) {
			// Recycled rows are reused as they are, so every style and text below is set on both
			// branches.
			if (view == null) {
				view = mLayoutInflater.inflate(R.layout.generic_list_row, null);
			}

			// The content description is rebuilt for each bind: the title, the caption and the
			// read state are added in that order, then complete applies them.
			cdm = new ContentDescriptionManager(ctx, view);

			Alert alert = alerts.get(position);
			TextView title = (TextView) view
					.findViewById(R.id.list_complex_title);
			ImageView icon = (ImageView) view
					.findViewById(com.facebook.android.R.id.button);
			icon.setVisibility(View.VISIBLE);

			cdm.add(alert.title);
			cdm.add(captionFormat.format(alert.date));

			// Unread rows get a bold title and the unread indicator, and read rows get a normal
			// title and a blank icon, so a recycled row never keeps the other state's look.
			if (!alert.read) {
				title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				icon.setImageDrawable(ctx.getResources().getDrawable(
						R.raw.unreadindicator));
				cdm.addLocalized("Alert Unread", CAPTION_CONTEXT);
			} else {
				title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				icon.setImageDrawable(ctx.getResources().getDrawable(
						R.raw.blankalert));
				cdm.addLocalized("Alert Read", CAPTION_CONTEXT);
			}

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title
					.getLayoutParams();
			// A value of 0 removes the vertical-centering rule, so the title is no longer centered
			// in the row now that the caption is shown.
			params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			title.setLayoutParams(params);

			title.setText(alert.title);

			TextView subTitle = (TextView) view
					.findViewById(R.id.list_complex_caption);
			subTitle.setText(captionFormat.format(alert.date));

			subTitle.setVisibility(View.VISIBLE);

      cdm.complete();

			// Size limits are applied after the text is set, so they apply to the final strings.
			ListUtils.enforceTextSizeLimits(ctx, title);
			ListUtils.enforceTextSizeLimits(ctx, subTitle);

			return view;
		}

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alerts_list);

		defaultBar.setTitle(SyncEngine.localizeString(this, CAPTION_CONTEXT,
				CAPTION_CONTEXT, CAPTION_CONTEXT));

		setTimedAction("Alerts");
		// Day boundaries follow the database time zone, so sections split by that zone's calendar
		// day rather than the device's.
		separatorFormat = Utils.getDateFormat(this);
		separatorFormat.setTimeZone(FMDatabase.getTimeZone(this));
	}

	/**
	 * Two alerts share a day when their dates print identically through separatorFormat. Returns
	 * false while previousAlertDate is null, so the first alert never opens a new section; the
	 * caller must set currentAlertDate first.
	 */
	public boolean isCurrentAlertOnNewDay() {
		if (previousAlertDate != null) {
			return (separatorFormat.format(currentAlertDate).compareTo(
					separatorFormat.format(previousAlertDate)) == 0 ? false
					: true);
		} else {
			return false;
		}
	}

	/**
	 * First visible list row, saved in onPause and restored in onResume so the scroll position
	 * survives leaving the screen.
	 */
	int index = 0;
	
	protected void onResume() {
		// The list is rebuilt before the base class resumes, so changes made while the screen was
		// away show on return.
		setupAlertsList();

		super.onResume();
		ListView alertsList = (ListView) findViewById(R.id.alertsList);
		alertsList.setSelectionFromTop(index, 0);
	}
	public void onPause() {
		super.onPause();
		ListView alertsList = (ListView) findViewById(R.id.alertsList);
		index = alertsList.getFirstVisiblePosition();
	}

	/**
	 * Builds one section per day and the position map together. Example: for alerts dated Mon,
	 * Mon, Tue, Monday's alerts get positions 1 and 2, position 3 is left for Tuesday's separator,
	 * and Tuesday's alert gets 4.
	 */
	private void setupAlertsList() {
		ArrayList<Alert> allAlerts = AlertConveniences.getAllAlerts(this);

		captionFormat = Utils.getDateTimeFormat(this);
		captionFormat.setTimeZone(FMDatabase.getTimeZone(this));

		SeparatedListAdapter adapter = new SeparatedListAdapter(this);

		ArrayList<Alert> tempList = new ArrayList<Alert>();
		TextView nothing = (TextView) findViewById(android.R.id.empty);
		// Starts at 1 because position 0 belongs to the first day's separator.
		int mapPosition = 1;
		rowIdMap = new HashMap<Integer, Alert>();
		if (allAlerts.size() > 0) {

			Alert alert = allAlerts.get(0);
			currentAlertDate = alert.date;

			tempList.add(alert);
			previousAlertDate = currentAlertDate;
			rowIdMap.put(mapPosition, alert);
			mapPosition++;

			// A section closes only when the day text differs between neighbours, so same-day
			// alerts form one section only if the fetched list keeps them together.
			for (int iter = 1; iter < allAlerts.size(); iter++) {
				Alert nextAlert = allAlerts.get(iter);

				currentAlertDate = nextAlert.date;
				if (isCurrentAlertOnNewDay()) {
					adapter.addSection(separatorFormat.format(previousAlertDate), new NewAlertAdapter(this, tempList));
					tempList = new ArrayList<Alert>();
					// Skips one position for the separator of the section that starts with
					// nextAlert.
					mapPosition++;
				}

				previousAlertDate = currentAlertDate;

				tempList.add(nextAlert);
				rowIdMap.put(mapPosition, nextAlert);
				mapPosition++;
			}
			// The last run of alerts is never closed inside the loop, so it is added here.
			adapter.addSection(separatorFormat.format(previousAlertDate),
					new NewAlertAdapter(this, tempList));

			ListView alertsList = (ListView) findViewById(R.id.alertsList);
			alertsList.setAdapter(adapter);
			alertsList.setOnItemClickListener(this);

			nothing.setVisibility(View.GONE);
		} else {
			nothing.setText(SyncEngine.localizeString(this,
					"There are currently no alerts",
					"There are currently no alerts", CAPTION_CONTEXT));
			nothing.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i = new Intent(this, AlertDetail.class);
		// The position is looked up in rowIdMap, which counts separator rows, instead of using the
		// id argument.
		i.putExtra("id", rowIdMap.get(position).rowId);
		i.putExtra("type",
				AlertConveniences.getAlertType((rowIdMap.get(position))));
		startActivity(i);
		parent.clearFocus();
	}

	/**
	 * Writes a read row for each conference alert dated before now, compared in epoch seconds
	 * (hence the division by 1000), that has no read row yet, so running it again adds nothing
	 * new. The dashboard refresh is queued only when at least one row was inserted.
	 */
	private void markAllConferenceAlertsRead() {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		SQLiteDatabase userDb = UserDatabase.getDatabase(this);
		boolean updated = false;
		Cursor c = db.rawQuery(
				"SELECT serverId FROM conferenceAlerts WHERE date < ?",
				new String[] { Long.toString(new Date().getTime() / 1000) });
		Cursor userRead = userDb
				.rawQuery(
						"SELECT alertServerId FROM userReadAlerts WHERE read = 1",
						null);
		while (c.moveToNext()) {
			if (!UserDatabase
					.queryHasResults(
							this,
							"SELECT rowId FROM userReadAlerts WHERE read = 1 AND alertServerId = ?",
							new String[] { c.getString(0) })) {
				UserDatabase
						.getDatabase(this)
						.execSQL(
								"INSERT INTO userReadAlerts (alertServerId, read) VALUES (?,1)",
								new String[] { c.getString(0) });
				updated = true;
			}
		}
		c.close();
		userRead.close();

		setupAlertsList();
		if (updated) {
			ScreenRenderer.queueDashboardRefresh(Alerts.this);
		}
	}

	/**
	 * Runs the three read steps in turn; each one rebuilds the list itself, so the list is rebuilt
	 * three times.
	 */
	public void markAllAsRead() {
		markAllConferenceAlertsRead();
		markAllGeofencedAlertsRead();
		markAllBeaconAlertsRead();
	}

	/**
	 * Marks each triggered geofenced alert read through its own markAsRead, then runs the same
	 * past-conference-alert insertion as markAllConferenceAlertsRead and rebuilds the list,
	 * without queuing a dashboard refresh.
	 */
	private void markAllGeofencedAlertsRead() {
		ArrayList<GeofencedAlert> alerts = AlertConveniences
				.getTriggeredGeofencedAlerts(this);
		for (int i = 0; i < alerts.size(); i++) {
			alerts.get(i).markAsRead(this);
		}

		SQLiteDatabase db = FMDatabase.getDatabase(this);
		SQLiteDatabase userDb = UserDatabase.getDatabase(this);

		Cursor c = db.rawQuery(
				"SELECT serverId FROM conferenceAlerts WHERE date < ?",
				new String[] { Long.toString(new Date().getTime() / 1000) });
		Cursor userRead = userDb
				.rawQuery(
						"SELECT alertServerId FROM userReadAlerts WHERE read = 1",
						null);
		while (c.moveToNext()) {
			if (!UserDatabase
					.queryHasResults(
							this,
							"SELECT rowId FROM userReadAlerts WHERE read = 1 AND alertServerId = ?",
							new String[] { c.getString(0) })) {
				UserDatabase
						.getDatabase(this)
						.execSQL(
								"INSERT INTO userReadAlerts (alertServerId, read) VALUES (?,1)",
								new String[] { c.getString(0) });
			}
		}
		c.close();
		userRead.close();
		setupAlertsList();
	}

	/**
	 * Flags every triggered beacon alert row as read in one statement, with no per-row check.
	 */
	private void markAllBeaconAlertsRead() {
		UserDatabase.getDatabase(this).execSQL(
				"UPDATE triggeredBeaconAlerts set read = 1");
		setupAlertsList();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps the single item from being added again each time the menu is
		// prepared.
		menu.clear();

		MenuItemCompat
				.setShowAsAction(
						menu.add(SyncEngine.localizeString(Alerts.this,
								"Mark All as Read", "Mark All as Read",
								CAPTION_CONTEXT)),
						MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The item is recognized by its localized title, so this lookup must give the same text as
		// the one in onPrepareOptionsMenu.
		if (item.getTitle().equals(
				SyncEngine.localizeString(Alerts.this, "Mark All as Read",
						"Mark All as Read", CAPTION_CONTEXT))) {
			// Only the positive button marks alerts read; the negative one just closes the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(Alerts.this);
			builder.setTitle(SyncEngine.localizeString(Alerts.this,
					"Mark All as Read", "Mark All as Read", CAPTION_CONTEXT));
			builder.setMessage(SyncEngine.localizeString(Alerts.this,
					"markAllReadMessage",
					"Would you like to mark all alerts as read?",
					CAPTION_CONTEXT));
			builder.setPositiveButton(
					SyncEngine.localizeString(Alerts.this, "Yes", "Yes",
							CAPTION_CONTEXT),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							markAllAsRead();
						}
					});
			builder.setNegativeButton(
					SyncEngine.localizeString(Alerts.this, "No", "No",
							CAPTION_CONTEXT),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Do nothing
						}
					});
			builder.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
