/*
 * Pane activity whose first pane is an ExhibitorLauncherFragment, created in an AsyncTask and
 * added through addFirstPanesFragment in onPostExecute on the UI thread.
 */
package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class ExhibitorLauncherActivity extends FMPanesActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when state is restored, because the fragment manager brings back the existing
        // pane and adding another would duplicate it.
        if (savedInstanceState == null) {
            (new LoadExhibitorsTask()).execute();
        }
    }

    private class LoadExhibitorsTask extends AsyncTask<Void, Void, Fragment> {

		@Override
		protected Fragment doInBackground(Void... params) {
			return new ExhibitorLauncherFragment();
		}
    	
		@Override
		public void onPostExecute(Fragment f) { 
			addFirstPanesFragment(f);
		}
    }
    
}
