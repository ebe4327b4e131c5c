/*
 * Starts the app's main panes screen. An intent with an abbreviation extra opens that show's
 * ShowDetailFragment directly. Otherwise a ShellFragment becomes the first pane, carrying any
 * shellRefresh flag, and any deep-link URI is then launched against it. It also picks the tablet
 * or phone panes delegate, themes and hides the action bar, and forwards profile-related activity
 * results to MyProfileFragment.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.mivarix.paneslayout.PanesActivity;
import com.mivarix.paneslayout.PhoneDelegate;
import com.mivarix.paneslayout.TabletDelegate;

import java.util.Map;

public class ShellFragmentActivity extends PanesActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This WebView call exists only from KitKat on, and it is turned on only in dev mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && SyncEngine.isDevMode(this)) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		Bundle fragmentArgs = new Bundle();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("abbreviation")) {
				fragmentArgs.putString("abbreviation", extras.getString("abbreviation"));
				
				TimedFragment f = new ShowDetailFragment();
				f.setArguments(fragmentArgs);
				addFragment(f);
				// Returns before the shell is created, so no deep link is handled on this path.
				return;
			} else if (extras.containsKey("shellRefresh")) {
				fragmentArgs.putBoolean("shellRefresh", extras.getBoolean("shellRefresh", false));
			}
		}
		
		TimedFragment f = new ShellFragment();
		f.setArguments(fragmentArgs);
		addFirstPanesFragment(f);
		
		//check deep linking
		Uri deepLinkData = getIntent().getData();
		// Only URIs that have a host are launched, and each is launched relative to the new shell
		// fragment.
		if (deepLinkData != null && deepLinkData.getHost() != null) {
			PanesURILauncher.launchUri(this, deepLinkData, f);
		}
	}

	@Override
	protected void initActivityDelegate(Bundle savedInstanceState) {
		if (Utils.isPanesTablet(this)) {
			mDelegate = new TabletDelegate(this);
		} else {
			mDelegate = new PhoneDelegate(this, false);
		}
		mDelegate.onCreate(savedInstanceState);
	}

	@Override
	protected void initActionBar() {
		actionBar.hide();
		// Without stored theme JSON, the bar keeps its default background.
		if (SyncEngine.getThemeJson(this) != null) {
			Map<String, ThemeVariable> themeVars = SyncEngine.getThemeVariables(this);
			if (themeVars != null && themeVars.containsKey("secondary-theme-color"))
				actionBar.setBackgroundColor(Color.parseColor(themeVars.get("secondary-theme-color").value));
			else
				actionBar.setBackgroundColor(Color.parseColor("#006BBD"));
		}
		
		defaultBar = new DefaultModule(this);
		actionBar.addModule(defaultBar);
		defaultBar.setIconEnabled(false);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Codes from PICTURE to LINKEDIN_PROFILE_IMPORT inclusive go to an attached
		 // MyProfileFragment; other results are not passed on here.
		 if (requestCode >= FMPanesActivity.RequestCodes.PICTURE && requestCode <= FMPanesActivity.RequestCodes.LINKEDIN_PROFILE_IMPORT) {
			 MyProfileFragment f = (MyProfileFragment)getSupportFragmentManager().findFragmentByTag("MyProfileFragment");
			 if (f!=null && f.isAdded()){
				 f.onActivityResult(requestCode, resultCode, data);
			 }
		 }
	}
}
