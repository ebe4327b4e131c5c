/*
 * Hosts the friends screens in panes and routes menu events to the active fragment. On a fresh
 * start it makes the friends list in an AsyncTask and adds it as the first pane. After a restore
 * the fragment manager brings back the existing fragments. On pane tablets, options menu
 * preparation and item selection go to the fragment named by getActiveFragmentTag.
 */
package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

public class FriendsActivity extends FMPanesActivity implements FriendDetailFragment.FriendsListListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Skipped after a restore, since the restored fragments already include the list and
		// adding it again would duplicate it.
		if (savedInstanceState == null) {
			new LoadFriendsTask().execute();
		}

	}
	
	private class LoadFriendsTask extends AsyncTask<Void, Void, Fragment> {

		@Override
		protected Fragment doInBackground(Void... params) {
			// Only the fragment's construction runs in the background; adding it happens on the UI
			// thread.
			return new FriendsListFragment();
		}

		@Override
		public void onPostExecute(Fragment f) {
			addFirstPanesFragment(f);
		}
	}

	/** The friends list shows the change, for instance after a friend was removed. */
	@Override
	public void onUpdateFriendsListRequested() {
		Fragment list = getSupportFragmentManager().findFragmentByTag(FriendsListFragment.TAG);
		// The list is reloaded only while it is attached.
		if (list != null && list.isAdded()) {
			((FriendsListFragment) list).reload();
		}
	}

	@Override
	public boolean onFriendsListActionBarItemPressed(MenuItem item) {
		return onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Rebuilds the menu so it matches whichever pane is active after going back.
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// On tablets this returns true whether or not the fragment used the item; on other devices
		// non-home items return false.
		boolean optionReturned = true;
		if (item.getItemId() == android.R.id.home) {
			optionReturned = super.onOptionsItemSelected(item);
		} else if (Utils.isPanesTablet(this)) {
			String activeFragmentTag = getActiveFragmentTag();
			Fragment active = getSupportFragmentManager().findFragmentByTag(activeFragmentTag);
			if (active != null && active.isAdded()) {
				active.onOptionsItemSelected(item);
			}
		} else {
			optionReturned = false;
		}
		return optionReturned;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only tablets delegate; elsewhere the menu is left unchanged and shown.
		if (Utils.isPanesTablet(this)) {
			String activeFragmentTag = getActiveFragmentTag();
			if (activeFragmentTag != null) {
				Fragment active = getSupportFragmentManager().findFragmentByTag(activeFragmentTag);
				if (active != null && active.isAdded()) {
					active.onPrepareOptionsMenu(menu);
				}
			}
		}
		return true;
	}
}
