package com.talnora.android.followme;

/**
 * One row of a settings list (SettingsFragment): its caption.
 */
public class SettingsListItem {
	public String title;

	public SettingsListItem(String title) {
		this.title = title;
	}
}
