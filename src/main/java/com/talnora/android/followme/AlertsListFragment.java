/*
 * The fragment rebuilds a sectioned list on each resume. It walks the alerts in newest-first order
 * and collects rows until the formatted day changes, then hands that run to the adapter as one
 * section headed by the day. Tapping a row opens AlertDetailFragment with the alert's rowid and
 * type.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.gagohs2015.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** Every alert, newest first, in one section per day; unread ones in bold. An alert opens its page. */
public class AlertsListFragment extends ListScreenFragment {
	public static final String TAG = "AlertsListFragment";
	private static final String CAPTION_CONTEXT = "Alerts";

	public AlertsListFragment() {
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Alerts");
		setActionBarTitle(SyncEngine.localizeString(activity, CAPTION_CONTEXT, CAPTION_CONTEXT, CAPTION_CONTEXT));
	}

	/** Built on every resume, so alerts read elsewhere show as read. */
	@Override
	public void onResume() {
		super.onResume();
		// Both formats use the show's time zone, so section days follow show time rather than
		// device time.
		SimpleDateFormat day = Utils.getDateFormat(activity);
		SimpleDateFormat time = Utils.getDateTimeFormat(activity);
		day.setTimeZone(FMDatabase.getTimeZone(activity));
		time.setTimeZone(FMDatabase.getTimeZone(activity));
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
		List<ListRowAdapter.Row> section = new ArrayList<ListRowAdapter.Row>();
		String sectionDay = null;
		ArrayList<Alert> alerts = AlertConveniences.getAllAlerts(activity);
		for (Alert alert : alerts) {
			String alertDay = day.format(alert.date);
			// The alerts arrive sorted by date, so each day forms one contiguous run. For days A,
			// A, B, the two A rows are added as a section when B is reached.
			if (sectionDay != null && !sectionDay.equals(alertDay)) {
				adapter.addSection(sectionDay, new ListRowAdapter(activity, section));
				section = new ArrayList<ListRowAdapter.Row>();
			}
			sectionDay = alertDay;
			ListRowAdapter.Row row = new ListRowAdapter.Row(alert.title, time.format(alert.date), alert);
			row.bold = !alert.read;
			row.imageRes = alert.read ? R.raw.blankalert : R.raw.unreadindicator;
			section.add(row);
		}
		// The last run is added after the loop. sectionDay stays null only when there are no
		// alerts.
		if (sectionDay != null) {
			adapter.addSection(sectionDay, new ListRowAdapter(activity, section));
		}
		setRows(adapter, alerts.isEmpty(), SyncEngine.localizeString(activity, "There are currently no alerts", "There are currently no alerts", CAPTION_CONTEXT));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (!(item instanceof ListRowAdapter.Row)) return;
		Alert alert = (Alert) ((ListRowAdapter.Row) item).item;
		AlertDetailFragment detail = new AlertDetailFragment();
		Bundle args = new Bundle();
		// The rowid is passed with the type because the type decides which table that rowid refers
		// to.
		args.putLong("id", alert.rowId);
		args.putString("type", AlertConveniences.getAlertType(alert));
		args.putBoolean("inSidebar", false);
		detail.setArguments(args);
		addFragment(detail);
	}
}
