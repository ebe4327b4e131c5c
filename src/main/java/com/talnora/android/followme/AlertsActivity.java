/*
 * Hosts the alerts screen as fragments in a panes layout and builds the intents and fragments
 * other code uses to open one alert. On a fresh start a background task picks the fragments: with
 * an alert id or server id in the extras it adds a detail fragment, with the list fragment before
 * it on a panes tablet; without either it adds only the list. The static helpers write and read
 * the same "serverid", "id" and "type" keys, with conferenceAlert as the type when none is given.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talnora.android.followme.DataTypes.Alert;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class AlertsActivity extends FMPanesActivity {
	
	private class LoadAlertsTask extends AsyncTask<Void, Void, Void> {
		ArrayList<Fragment> fragmentsList;
		ProgressDialog pd;
		@Override
		public void onPreExecute() {
			// A non-cancelable progress dialog covers the loading time and is dismissed in
			// onPostExecute.
			pd = ProgressDialog.show(AlertsActivity.this, SyncEngine.localizeString(AlertsActivity.this, "Please Wait"), SyncEngine.localizeString(AlertsActivity.this, "Please wait..."), false);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			fragmentsList = new ArrayList<Fragment>();
			Bundle extras = getIntent().getExtras();
			if(extras != null && (extras.containsKey("id") || extras.containsKey("serverid"))) {
				if(Utils.isPanesTablet(AlertsActivity.this)) {
					pd.show();
					// On a tablet the list pane sits beside the detail, so the alert is marked
					// read here and the dashboard refresh is queued only when it was unread.
					Alert alert = AlertsActivity.getAlert(AlertsActivity.this, extras);
					if(!alert.read) {
						alert.markAsRead(AlertsActivity.this);
						ScreenRenderer.queueDashboardRefresh(AlertsActivity.this);
					}
					fragmentsList.add(new AlertsListFragment());
				}
				// The detail fragment gets the launch extras unchanged, so it sees the same id,
				// serverid and type keys.
				Fragment f = new AlertDetailFragment();
				f.setArguments(extras);
				fragmentsList.add(f);
			} else {
				fragmentsList.add(new AlertsListFragment());
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void v) {
			// Every branch of doInBackground adds at least one fragment, so index 0 always exists.
			Fragment firstFragment = fragmentsList.get(0);
			addFirstPanesFragment(firstFragment);

			// This is a possible way for a second Fragment to be launched
			Activity activity = AlertsActivity.this;
			// A second fragment exists only on the tablet branch, where the list comes first and
			// the detail second.
			if (fragmentsList.size() > 1) {
				Fragment secondFragment = fragmentsList.get(1);
		        if (secondFragment != null && activity != null && activity instanceof FragmentLauncher) {
		            ((PanesActivity) activity).addFragment(firstFragment, secondFragment);
		        }
			}
			
			if (pd != null && pd.isShowing()){
				pd.dismiss();
			}
		}
	}

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance skips the task, so the fragments are not added a second time.
        if(savedInstanceState == null) {
			LoadAlertsTask loadFragmentsTask = new LoadAlertsTask();
			loadFragmentsTask.execute();
		}
    }

	/**
	 * The value under "alert" becomes the server id, and the type defaults to conferenceAlert when
	 * the parameters give none.
	 */
	public static Intent handleAlertAction(Context ctx, HashMap<String, String> parameters) {
		Intent i = new Intent(ctx, AlertsActivity.class);
		i.putExtra("serverid", parameters.get("alert"));
		if(parameters.containsKey("type")) {
			i.putExtra("type", parameters.get("type"));
		} else {
			i.putExtra("type", "conferenceAlert");
		}
		return i;
	}
	
	/**
	 * Same mapping as handleAlertAction but into fragment arguments; any fromNotification key,
	 * whatever its value, sets the flag to true.
	 */
	public static TimedFragment handleAlertFragmentAction(Context ctx, HashMap<String, String> parameters) {
		TimedFragment fragment = new AlertDetailFragment();
		Bundle args = new Bundle();
		
		args.putString("serverid", parameters.get("alert"));
		if(parameters.containsKey("type")) {
			args.putString("type", parameters.get("type"));
		} else {
			args.putString("type", "conferenceAlert");
		}
		if(parameters.containsKey("fromNotification")) {
			args.putBoolean("fromNotification", true);
		}
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Prefers the server id when present; otherwise it looks up by numeric id, which
	 * Bundle.getLong returns as 0 when the key is missing.
	 */
	public static Alert getAlert(Context ctx, Bundle extras) {
		String type = extras.getString("type");
		if(type == null) {
			type = "conferenceAlert";
		}
		return extras.containsKey("serverid") ?
					AlertConveniences.getAlert(ctx, extras.getString("serverid"), type)
				:
					AlertConveniences.getAlert(ctx, extras.getLong("id"), type);
	}

}
