/*
 * Shows either an event-rating form or a survey in the left pane of a two-pane screen, chosen by
 * whether the launching intent's extras contain "eventRating", and hides the right pane. Back
 * presses go to whichever form is attached, so it can check for unsaved edits.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.talnora.android.followme.gagohs2015.R;

public class SurveyTemplateActivity extends TimedDualPaneActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	@Override
	public void initFragments() {
		super.initFragments();
		
		Bundle extras = getIntent().getExtras();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (extras != null && extras.containsKey("eventRating")) {
			EventRatingFragment eventRatingFragment = new EventRatingFragment();
		   	// Both kinds of fragment receive the full intent extras as their arguments.
		   	eventRatingFragment.setArguments(getIntent().getExtras());
		   	ft.replace(R.id.leftFragment, eventRatingFragment, "EventRatingFragment");
		} else {
			SurveyFragment surveyFragment = new SurveyFragment();
		   	surveyFragment.setArguments(getIntent().getExtras());
		   	ft.replace(R.id.leftFragment, surveyFragment, "SurveyFragment");
		}
	    // Set to "SurveyFragment" in both branches, even when the rating fragment is shown.
	    leftFragmentTag = "SurveyFragment";
	    ft.addToBackStack(null);
	    ft.commit();
		
        rightFragment.setVisibility(View.GONE);
	}
	
	@Override
	public void onBackPressed() {
		// Let the shown survey check for unsaved edits
		FragmentManager fm = getSupportFragmentManager();
		SurveyFragment surveyFragment = (SurveyFragment)fm.findFragmentByTag("SurveyFragment");
		if (surveyFragment != null && surveyFragment.isAdded()) {
			surveyFragment.surveyEditedCheck();
		} else {
			EventRatingFragment eventRatingFragment = (EventRatingFragment)fm.findFragmentByTag("EventRatingFragment");
			if (eventRatingFragment != null && eventRatingFragment.isAdded()) {
				eventRatingFragment.surveyEditedCheck();
			}
		}
	}
}
