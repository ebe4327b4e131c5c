/*
 * Settings screen for the shell with two entries, the profile and emailing all notes. A click is
 * matched by comparing the item title with the same localized strings used to build the list.
 * Profile opens MyProfileFragment with sharedProfile set to true, and email opens the app-scheme
 * URL "emailMsaNotes".
 */
package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.util.ArrayList;

public class ShellSettingsFragment extends SettingsFragment {
	public static final String TAG = "ShellSettingsFragment";
	public static final String CAPTION_CONTEXT = "Msa";
	ListView settingsList;

	public ShellSettingsFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	protected void populateSettings(ArrayList<SettingsListItem> settingsListItems) {
		settingsListItems.add(new SettingsListItem(SyncEngine.localizeString(activity, "MyProfile")));
		settingsListItems.add(new SettingsListItem(SyncEngine.localizeString(activity, "Email All Notes")));
	}

	@Override
	protected void handleItemClick(SettingsListItem item) {

		String caption = item.title;

		// The titles are matched as localized text, so populateSettings and this method must use
		// the same keys.
		if(caption.equals(SyncEngine.localizeString(activity, "MyProfile"))) {
			Bundle bundle = new Bundle();
			bundle.putBoolean( "sharedProfile", true );
			Fragment frag = new MyProfileFragment();
			frag.setArguments(bundle);
			addFragment(this, frag );
		} else if (caption.equals(SyncEngine.localizeString(activity, "Email All Notes"))) {
			String urlString = SyncEngine.urlscheme(activity) + "://emailMsaNotes";
			PanesURILauncher.launchUri(activity, Uri.parse(urlString), this);
		}

	}
}
