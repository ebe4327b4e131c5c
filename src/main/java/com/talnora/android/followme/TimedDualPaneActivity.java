package com.talnora.android.followme;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.gagohs2015.R;

/**
 * Base of the single-activity screens. It gives them the "Default" bar, times their action while
 * they are in front, works like a ListActivity over android.R.id.list, and offers two fragment
 * panes (leftFragment, rightFragment) that a screen with a layout of its own replaces.
 */
public class TimedDualPaneActivity extends FlexibleActionBarActivity {

	protected DefaultModule defaultBar;
	protected String leftFragmentTag;
	protected View rightFragment;
	protected Bundle extras;
	protected boolean logResumes = true;

	private String timedAction;
	private String timedId;
	private boolean isTiming = false;
	private View panes;
	private static FMTextToSpeech textToSpeech;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		extras = (getIntent().getExtras() != null) ? getIntent().getExtras() : new Bundle();
		defaultBar = new DefaultModule(this);
		actionBar.addModule(defaultBar);
		textToSpeech = new FMTextToSpeech(this);
		initFragments();
	}

	/**
	 * Puts in the two panes. Screens that fill them override this and call super first.
	 */
	public void initFragments() {
		panes = getLayoutInflater().inflate(R.layout.timed_dual_pane, activityContentView, false);
		activityContentView.addView(panes);
		rightFragment = findViewById(R.id.rightFragment);
	}

	@Override
	public void setContentView(int layoutResID) {
		activityContentView.removeView(panes);
		super.setContentView(layoutResID);
	}

	/**
	 * Resumes with logResumes false (the launch screen) neither count as an app open nor show the
	 * sponsor splash.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		FMApplication.activityResumed(this, logResumes);
		if (logResumes) {
			SplashScreenFragment.handleResume(this);
		}
		startTiming();
	}

	@Override
	protected void onPause() {
		stopTiming();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		textToSpeech.stop();
		FMApplication.activityStopped(this);
	}

	protected void setTimedAction(String action) {
		stopTiming();
		timedAction = action;
		startTiming();
	}

	protected void setTimedId(String id) {
		timedId = id;
	}

	public String getSecondaryId() {
		return timedId;
	}

	private void startTiming() {
		if (timedAction != null && !isTiming) {
			UserDatabase.timeAction(this, timedAction, timedId, null);
			isTiming = true;
		}
	}

	private void stopTiming() {
		if (timedAction != null && isTiming) {
			UserDatabase.stopTimingAction(this, timedAction, timedId, null);
			isTiming = false;
		}
	}

	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	/**
	 * Like ListActivity, android.R.id.empty (when the layout has it) shows while the list is empty.
	 */
	public void setListAdapter(ListAdapter adapter) {
		ListView list = getListView();
		View empty = findViewById(android.R.id.empty);
		if (empty != null) {
			list.setEmptyView(empty);
		}
		list.setAdapter(adapter);
	}

	public static void speakText(String text) {
		if (textToSpeech != null) {
			textToSpeech.speakText(text);
		}
	}
}
