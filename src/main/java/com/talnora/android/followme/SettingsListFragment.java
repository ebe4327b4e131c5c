package com.talnora.android.followme;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The show's settings screen (the "settings" link): profile, multi-device sync (with the linked
 * account, which is why init() runs again after linking), sync, the group's show list, linking an
 * exhibitor staff account and the privacy policy. Each row opens its app link; the exhibitor row,
 * which has none, opens ExhibitorLoginFragment.
 */
public class SettingsListFragment extends SettingsFragment {
	public static final String TAG = "SettingsListFragment";
	private final Map<SettingsListItem, String> links = new HashMap<SettingsListItem, String>();

	public SettingsListFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	protected void populateSettings(ArrayList<SettingsListItem> settingsListItems) {
		links.clear();
		addItem(settingsListItems, SyncEngine.localizeString(activity, "MyProfile"), "myProfile");
		String linked = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getString("OnlineUsername", "");
		addItem(settingsListItems, SyncEngine.localizeString(activity, "Multi-Device Sync") + (linked.length() > 0 ? " (" + linked + ")" : ""), "multiDeviceSync");
		addItem(settingsListItems, SyncEngine.localizeString(activity, "Sync"), "sync");
		if (SyncEngine.slug(activity).length() > 0) {
			addItem(settingsListItems, SyncEngine.localizeString(activity, "Select Show"), "selectShow");
		}
		addItem(settingsListItems, SyncEngine.localizeString(activity, "Link Exhibitor"), null);
		addItem(settingsListItems, SyncEngine.localizeString(activity, "Privacy Policy"), "privacyPolicy");
	}

	private void addItem(ArrayList<SettingsListItem> settingsListItems, String caption, String link) {
		SettingsListItem item = new SettingsListItem(caption);
		links.put(item, link);
		settingsListItems.add(item);
	}

	@Override
	protected void handleItemClick(SettingsListItem item) {
		if (links.get(item) == null) {
			addFragment(new ExhibitorLoginFragment());
			return;
		}
		PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://" + links.get(item)), this);
	}
}
