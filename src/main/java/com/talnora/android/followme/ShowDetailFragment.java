/*
 * Shows one show's details and lets the user switch the app to it. onActivityCreated looks the
 * show up by its "abbreviation" argument, fills the labels and the logo from it, and wires the
 * button to openShow. openShow records that the user chose the show, selects it through ShellUtils
 * and restarts the app on LaunchScreen in a new task.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;

import java.text.SimpleDateFormat;

/**
 * One show of the group (arg "abbreviation"): logo, name, dates, location, size and description,
 * and Open, which makes it the current show and restarts the app on it through LaunchScreen.
 */
public class ShowDetailFragment extends TimedFragment {
	public static final String TAG = "ShowDetailFragment";
	private FMShow show;

	public ShowDetailFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.show_detail);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String abbreviation = getArguments().getString("abbreviation");
		show = ShellUtils.getShow(activity, abbreviation);
		// When the lookup finds nothing, a minimal FMShow built from the abbreviation alone is
		// used, so the screen still opens; each optional field below is checked for null or zero
		// before it is shown.
		if (show == null) {
			show = new FMShow(abbreviation, abbreviation);
		}
		actionBar.show();
		setActionBarTitle(show.name);
		// The pattern gives a month abbreviation, a two-digit day and a four-digit year in the
		// default locale; the range line stays empty unless both dates are set.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd, yyyy");
		((TextView) findViewById(R.id.show_name)).setText(show.name);
		((TextView) findViewById(R.id.show_dates)).setText(show.startDate != null && show.endDate != null
				? dateFormatter.format(show.startDate.getTime()) + " - " + dateFormatter.format(show.endDate.getTime()) : "");
		((TextView) findViewById(R.id.show_location)).setText(show.location != null ? show.location : "");
		((TextView) findViewById(R.id.show_size)).setText(show.size > 0 ? SyncEngine.localizeString(activity, "Size") + ": " + Formatter.formatShortFileSize(activity, show.size) : "");
		((TextView) findViewById(R.id.show_description)).setText(show.description != null ? show.description : "");
		// Without an icon the logo view keeps whatever the layout gives it.
		if (show.icon != null) {
			Utils.setImageInView(activity, (ImageView) findViewById(R.id.show_logo), show.icon);
		}
		Button open = (Button) findViewById(R.id.open_button);
		open.setText(SyncEngine.localizeString(activity, "Open"));
		open.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openShow();
			}
		});
	}

	/** The user's own choice, so the next sync does not force another show (SlugPrefs userSelectedShow). */
	private void openShow() {
		// commit() writes synchronously, so the flag is stored before the task is cleared and this
		// activity finishes below.
		activity.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE).edit().putBoolean("userSelectedShow", true).commit();
		ShellUtils.selectShow(activity, show);
		Intent i = new Intent(activity, LaunchScreen.class);
		// NEW_TASK together with CLEAR_TASK drops the whole back stack, so no screen of the
		// previous show stays behind LaunchScreen.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.putExtra("shellRefresh", true);
		activity.startActivity(i);
		// This activity is finished as well, so it is not left running outside the new task.
		activity.finish();
	}
}
