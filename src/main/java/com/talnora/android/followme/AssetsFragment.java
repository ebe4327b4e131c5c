/*
 * Asks for a badge id in a static dialog, stores it in the FM_Profile preferences as BadgeId and
 * then opens this screen as a new pane. The screen shows the stored id in a list header above one
 * row per userAssets url, in rowid order, and a tapped row opens its picture through the
 * socialImage URI. The id and the pictures are read once, when the screen is created, so a later
 * sync or a new id shows only after the screen is opened again.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The registration screen: the badge id linked to this app (FM_Profile "BadgeId") and the
 * registration's pictures (user table userAssets, filled by sync). A picture opens full size.
 */
public class AssetsFragment extends ListScreenFragment {
	public static final String TAG = "AssetsFragment";
	private static final String CAPTION_CONTEXT = "Registration";

	public AssetsFragment() {
		fragmentTag = TAG;
	}

	/** Asks for the badge id printed on the registration; once given, it is kept and the registration opens. */
	public static void handleRegistration(final Activity activity, final Fragment currentFragment) {
		final EditText badge = new EditText(activity);
		badge.setSingleLine(true);
		badge.setHint(SyncEngine.localizeString(activity, "Badge ID", "Badge ID", CAPTION_CONTEXT));
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Registration", "Registration", CAPTION_CONTEXT))
				.setMessage(SyncEngine.localizeString(activity, "registrationBadgeMessage", "Enter the badge ID from your registration to link it to this app.", CAPTION_CONTEXT))
				.setView(badge)
				.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel", CAPTION_CONTEXT), null)
				.setPositiveButton(SyncEngine.localizeString(activity, "OK", "OK", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String badgeId = badge.getText().toString().trim();
						// Empty or whitespace-only input stores nothing and opens no screen,
						// though the dialog still closes as usual for a positive button.
						if (badgeId.length() == 0) return;
						// commit() writes at once, so the id is in place before the new screen
						// reads it in onActivityCreated.
						ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE).edit().putString("BadgeId", badgeId).commit();
						// When the activity is not a FragmentLauncher, the id is still saved but
						// no screen opens.
						if (activity instanceof FragmentLauncher) {
							((PanesActivity) activity).addFragment(currentFragment, new AssetsFragment());
						}
					}
				}).show();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Registration");
		setActionBarTitle(SyncEngine.localizeString(activity, "Registration", "Registration", CAPTION_CONTEXT));
		TextView badge = new TextView(activity);
		badge.setPadding(16, 16, 16, 16);
		// With no id stored yet, the header ends in an empty value after the colon.
		badge.setText(SyncEngine.localizeString(activity, "Badge ID", "Badge ID", CAPTION_CONTEXT) + ": "
				+ ShellUtils.getSharedPreferences(activity, "FM_Profile", Context.MODE_PRIVATE).getString("BadgeId", ""));
		// The header is added as not selectable, so tapping it fires no onItemClick; it still
		// takes position 0 in the list.
		getListView().addHeaderView(badge, null, false);

		List<ListRowAdapter.Row> rows = new ArrayList<ListRowAdapter.Row>();
		Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT url FROM userAssets ORDER BY rowid", null);
		while (c.moveToNext()) {
			// Rows are numbered from 1 by cursor position, so the third url is captioned
			// "Registration Item 3".
			ListRowAdapter.Row row = new ListRowAdapter.Row(SyncEngine.localizeString(activity, "Registration Item", "Registration Item", CAPTION_CONTEXT)
					+ " " + (c.getPosition() + 1), null, c.getString(0));
			// The same url is passed to the row's constructor and set as its imageUrl.
			row.imageUrl = c.getString(0);
			rows.add(row);
		}
		c.close();
		// rows.isEmpty() and the noRegistrationItems text are handed to setRows together for the
		// case where sync has brought no pictures.
		setRows(new ListRowAdapter(activity, rows), rows.isEmpty(),
				SyncEngine.localizeString(activity, "noRegistrationItems", "Your registration has no items yet. They arrive with the next sync.", CAPTION_CONTEXT));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItemAtPosition is read through the list, which counts the header, so position 1 gives
		// the first picture row.
		ListRowAdapter.Row row = (ListRowAdapter.Row) parent.getItemAtPosition(position);
		// The url is encoded as one query value, so characters such as '&' or '?' inside it cannot
		// split the image parameter.
		PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://socialImage?image=" + Uri.encode((String) row.item)), this);
	}
}
