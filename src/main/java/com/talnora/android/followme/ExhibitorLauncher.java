/*
 * Activity version of the exhibitor menu, offering three buttons. onCreate sets their localized
 * captions and the bar title. Each public handler that takes a View starts one activity: all
 * exhibitors, browse by category or browse by location. The two browse handlers log the chosen
 * mode first.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;

public class ExhibitorLauncher extends TimedDualPaneActivity {
	
	private static final String CAPTION_CONTEXT = "Exhibitors";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exhibitor_launcher);
		
		TextView all = (TextView) findViewById(R.id.allExhibitorsButton);
		// Text size limits are enforced after the localized text is set, since the check works on
		// the final caption.
		all.setText(SyncEngine.localizeString(this, "All %%Exhibitors%%", "All %%Exhibitors%%", CAPTION_CONTEXT), TextView.BufferType.SPANNABLE);
		ListUtils.enforceTextSizeLimits(this, all);
		
		TextView categoriesButton = (TextView) findViewById(R.id.allCategoriesButton);
		categoriesButton.setText(SyncEngine.localizeString(this, "Browse by Category", "Browse by Category", CAPTION_CONTEXT), TextView.BufferType.SPANNABLE);
		ListUtils.enforceTextSizeLimits(this, categoriesButton);
		
		TextView locationsButton = (TextView) findViewById(R.id.allLocationsButton);
		locationsButton.setText(SyncEngine.localizeString(this, "Browse by Location", "Browse by Location", CAPTION_CONTEXT), TextView.BufferType.SPANNABLE);
		ListUtils.enforceTextSizeLimits(this, locationsButton);
		
		defaultBar.setTitle(SyncEngine.localizeString(this, "Exhibitors", "Exhibitors", CAPTION_CONTEXT));
	}
	
	public void allExhibitorsClicked(View v) {
		Intent i = new Intent(this, Exhibitors.class);
		startActivity(i);
	}
	
	public void categoriesClicked(View v) {
		// The browse mode is logged before navigation, so each tap is recorded once per click.
		UserDatabase.logAction(this, "Exhibitor Browse By", "Category");
		Intent i = new Intent(this, ExhibitorCategories.class);
		startActivity(i);
	}
	
	public void allLocationsClicked(View v) {
		UserDatabase.logAction(this, "Exhibitor Browse By", "Location");
		Intent i = new Intent(this, ExhibitorLocations.class);
		startActivity(i);
	}
	
}
