/*
 * Lists captured leads from the user database and opens LeadDetail for the tapped row, rebuilding
 * the list on every resume. Static helpers share the "Prefs" preferences: showScannerSettings
 * writes the quick-capture and lead-survey toggles, and isQuickCaptureEnabled and
 * leadSurveyCaptureEnabled read them with the same defaults. The class also checks for unsynced
 * leads and resolves which lead survey applies, either the linked exhibitor's or the show's.
 * LeadDetailFragment calls getExhibitorLeadSurvey to decide whether its survey link appears.
 */
package com.talnora.android.followme;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talnora.android.followme.gagohs2015.R;

import java.util.Date;

public class Leads extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {
	/**
	 * Quick capture defaults to off, and lead survey capture defaults to on, in both the settings
	 * dialog and the getters.
	 */
	private static final String QUICK_CAPTURE_KEY = "QuickCapture";
	private static final String LEAD_SURVEY_CAPTURE_KEY = "leadSurveyCapture";
	/**
	 * This cursor backs the current adapter and is kept so that it can be closed once a newer
	 * query replaces it.
	 */
	private Cursor leadsCursor;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("Leads");
        
        setContentView(R.layout.leads_list);
        defaultBar.setTitle(SyncEngine.localizeString(this, "Leads"));
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// The query reruns on each resume, so leads captured elsewhere appear when the screen
		// comes back.
		setupLeadsList();
	}

	/**
	 * id is the leads rowid, aliased as _id in the query, and is passed to LeadDetail as the "id"
	 * extra.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, LeadDetail.class);
		i.putExtra("id", id);
		startActivity(i);
	}

	public void setupLeadsList() { 
		((TextView) findViewById(android.R.id.empty)).setText(SyncEngine.localizeString(this, "No captured leads to display"));
		
		// The column indexes used by getView are 2 for firstname, 3 for lastName and 5 for
		// badgeId, and alphaColumn 3 is lastName.
		Cursor c = UserDatabase.getDatabase(this).rawQuery(
			"SELECT rowid as _id, title, firstname, lastName, date, badgeId, company FROM leads",
			null
		);
		
		// The new adapter is installed before the old cursor is closed, so the list never binds to
		// a closed cursor.
		Cursor oldCursor = leadsCursor;
		leadsCursor = c;
		setListAdapter(new LeadsAdapter(
			this, 
			R.layout.generic_list_row, 
			c, 
			3, 
			new String[] {"firstName"}, 
			new int[] {R.id.list_complex_title}
		));
		if (oldCursor != null) {
			oldCursor.close();
		}
		
		getListView().setOnItemClickListener(this);
	}

	public interface ScannerCallback {
		public void displayCodeEntryDialog();
		public void resetScanner();
		public void removeOrientationLock();
		public TimedFragment getFragment();
	}
	
	/**
	 * Binds rows directly from the cursor instead of through the from/to mapping, caching views in
	 * a ListViewHolder.
	 */
	private class LeadsAdapter extends AlphaSimpleCursorAdapter {
		Context ctx;
		
		public LeadsAdapter(Context context, int layout, Cursor c, int alphaColumn, String[] from, int[] to) {
			super(context, layout, c, alphaColumn, from, to);
			this.ctx = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			
			final ListViewHolder holder;
			
			// A fresh row is built and its holder stored in the tag, while recycled rows reuse
			// their stored holder.
			if (convertView == null) {
				holder = new ListViewHolder();
				row = ListUtils.getListLayout(ctx);
				holder.listTitle = (TextView) row.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) row.findViewById(R.id.list_complex_caption);
				row.setTag(holder);
			} else {
				row = convertView;
				holder = (ListViewHolder) row.getTag();
			}
			
			Cursor c = getCursor();
			// The cursor is positioned by hand because getView reads the columns itself.
			c.moveToPosition(position);
			String title;
			String caption;
			
			// A firstname of "Pending" shows the badgeId as the title with a "Pending..." caption.
			// Otherwise "Ann" and "Lee" with badge "B12" show as "Ann Lee" over "B12".
			if ("Pending".equals(c.getString(2))) {
				title = c.getString(5);
				caption = SyncEngine.localizeString(ctx, "Pending...");
			} else {
				title = c.getString(2) + " " + c.getString(3);
				caption = c.getString(5);
			}
			
			holder.listTitle.setText(title);
			// Passing 0 to addRule drops the title's CENTER_VERTICAL rule so the title sits above
			// the visible caption, and a null caption is set GONE.
			if (caption != null) {
				holder.listCaption.setText(caption);
				holder.listCaption.setVisibility(View.VISIBLE);
				
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.listTitle.getLayoutParams();
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
				holder.listTitle.setLayoutParams(layoutParams);
			} else {
				holder.listCaption.setText(null);
				holder.listCaption.setVisibility(View.GONE);
			}

			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
			ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);

			return row;
		}	
	}
	
	/**
	 * Each toggle saves its preference with commit as soon as it changes and confirms the change
	 * with a short toast.
	 */
	public static void showScannerSettings(final Context ctx) {
		final SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);

		Dialog dialog = new Dialog(ctx);
		dialog.setContentView(R.layout.scanner_settings);
		dialog.setTitle(SyncEngine.localizeString(ctx, "Lead Scanner Settings"));
		
		TextView quickCaptureText = (TextView) dialog.findViewById(R.id.quickCapture);
		quickCaptureText.setText(SyncEngine.localizeString(ctx, "Quick Capture"));
		
		TextView quickCaptureInfo = (TextView) dialog.findViewById(R.id.quickCaptureInfo);
		quickCaptureInfo.setText(SyncEngine.localizeString(ctx, "When Quick Capture is enabled, you can scan one lead after another. When it is disabled, you will be able to review the lead details after every scan. You can always enter notes by opening the lead from the Leads and Statistics screen."));
		
		ToggleButton quickCaptureToggle = (ToggleButton) dialog.findViewById(R.id.toggle);
		quickCaptureToggle.setTextOn(SyncEngine.localizeString(ctx, "Enabled"));
		quickCaptureToggle.setTextOff(SyncEngine.localizeString(ctx, "Disabled"));
		quickCaptureToggle.setChecked(prefs.getBoolean(QUICK_CAPTURE_KEY, false));
		quickCaptureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(QUICK_CAPTURE_KEY, isChecked);
				editor.commit();
				String toastText;
				if (isChecked) {
					toastText = SyncEngine.localizeString(ctx, "Quick Capture Enabled");
				} else {
					toastText = SyncEngine.localizeString(ctx, "Quick Capture Disabled");
				}
				Toast.makeText(ctx, toastText, Toast.LENGTH_SHORT).show();
			}
		});
		
		RelativeLayout surveyLayout = (RelativeLayout) dialog.findViewById(R.id.surveyLayout);
		// The survey section appears only when a lead survey could apply, meaning an exhibitor
		// survey exists or the show record has lead_survey_id.
		if ((getExhibitorLeadSurvey(ctx) == null) && !(SyncEngine.getShowRecord(ctx).has("lead_survey_id"))) {
			surveyLayout.setVisibility(View.GONE);
		} else {
			surveyLayout.setVisibility(View.VISIBLE);
			TextView surveyText = (TextView) dialog.findViewById(R.id.surveyTv);
			surveyText.setText(SyncEngine.localizeString(ctx, "Show Lead Survey"));
			
			TextView surveyInfo = (TextView) dialog.findViewById(R.id.surveyInfo);
			surveyInfo.setText(SyncEngine.localizeString(ctx, "showLeadSurveyHelp", "When lead surveys are enabled, any applicable survey will be displayed in-line as part of the lead capture process."));
			
			ToggleButton surveyToggle = (ToggleButton) dialog.findViewById(R.id.surveyToggle);
			surveyToggle.setTextOn(SyncEngine.localizeString(ctx, "Enabled"));
			surveyToggle.setTextOff(SyncEngine.localizeString(ctx, "Disabled"));
			surveyToggle.setChecked(prefs.getBoolean(LEAD_SURVEY_CAPTURE_KEY, true));
			surveyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				public void onCheckedChanged(CompoundButton btn, boolean checked){
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(LEAD_SURVEY_CAPTURE_KEY, checked);
					editor.commit();
					String str;
					if (checked) {
						str = SyncEngine.localizeString(ctx, "Show Lead Survey Enabled");
					} else {
						str = SyncEngine.localizeString(ctx, "Show Lead Survey Disabled");
					}
					Toast.makeText(ctx, str, Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		dialog.show();
		// The window size is set after show so the dialog spans the full width.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Returns false on non-exhibitor devices without querying. A synced value of 0 or NULL counts
	 * as unsynced, and LIMIT 1 is enough because only existence matters.
	 */
	public static boolean hasUnsyncedLeads(Context ctx) {
		boolean hasUnsynced = false;
		
		if (SyncEngine.isExhibitorDevice(ctx)) {
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery(
				"SELECT rowid FROM leads WHERE synced = 0 OR synced is null LIMIT 1",
				null
			);
			if (c.moveToFirst()) {
				hasUnsynced = true;
			}
			c.close();
		}
		
		return hasUnsynced;
	}
	public static boolean isQuickCaptureEnabled(Context ctx) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		return prefs.getBoolean(QUICK_CAPTURE_KEY, false);
	}
    /**
     * Reads the lead_survey_id attribute of the linked staff exhibitor, taking the first row when
     * several match. If the feature check passes, the exhibitor's survey is returned, or the show
     * record's lead_survey_id when there is none, and that fallback is null when the field is
     * absent. Otherwise null is returned.
     */
    public static String getExhibitorLeadSurvey(Context ctx) {
			SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
			String exhibitorServerId = prefs.getString("linkedStaffExhibitorId", null);
			String firstExhibitorSurvey = null;
			
			//Check for survey in linked exhibitor
			boolean hasExhibitorSurvey = false;
			if (exhibitorServerId != null) {
				Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM exhibitorAttributes INNER JOIN " +
						"exhibitors ON exhibitorAttributes.exhibitorId = exhibitors.rowId " +
						"WHERE exhibitors.serverid = ? AND exhibitorAttributes.name = 'lead_survey_id' ",
					new String[] { exhibitorServerId });
				if (c.moveToFirst()) {
					firstExhibitorSurvey = c.getString(0);
				}
				
				c.close();
				
				hasExhibitorSurvey = (firstExhibitorSurvey != null) ? true : false;
			}
			
			Date currentTime = new Date();
			// The show counts as finished once the current time passes the show end date.
			boolean showIsFinished = (currentTime.getTime() > FMDatabase.getShowEndDate(ctx).getTime());
			// This is true only when the exhibitor has a survey and the show has not ended, and it
			// goes to isFeatureEnabled as its third argument.
			boolean isDuringShow = hasExhibitorSurvey && !showIsFinished;
			
			if (SyncEngine.isFeatureEnabled(ctx, "showExhibitorPortalSurveyTab", isDuringShow)) {
				if (!hasExhibitorSurvey) {
					return SyncEngine.getShowRecord(ctx).optString("lead_survey_id", null);
				} else {
					return firstExhibitorSurvey;
				}
			} else {
				return null;
			}
		}
	public static boolean leadSurveyCaptureEnabled(Context ctx) {
		//true by default
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		return prefs.getBoolean(LEAD_SURVEY_CAPTURE_KEY, true);
	}
}
