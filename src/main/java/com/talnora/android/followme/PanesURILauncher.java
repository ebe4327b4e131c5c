/*
 * Routes URIs in this app's own scheme to screens inside a paned fragment activity, and passes
 * every other URI on to FMUriLauncher. launchUri checks the scheme, handles the dashboard and
 * show-selection hosts, and splits the URI into host and path parts. It then walks those parts and
 * dispatches on the first one it recognises. Most branches build a fragment and push it with
 * addFragment, or open it in the menu pane with openInMenu. Both helpers read the static mActivity
 * and mCurrentFragment, which launchUri and launchFragment must set first. onCreate is a
 * short-lived entry activity: it rewrites landing-page links, forwards the URI to the right
 * activity and finishes.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.talnora.android.followme.scanner.ActivityCaptureFragment;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * PanesURILauncher
 * This is the activity that listens for incoming uri calls as well as internal calls to
 * open views using uri strings.
 * 
 * Uri's associated with this schema look like this:
 * urlscheme://{function}/
 * 
 * some functions even have parameters for a certain action or detail view.
 */


public class PanesURILauncher extends FragmentActivity {
    /**
     * Activity of the latest launchUri or launchFragment call. It is static, so the private
     * addFragment and openInMenu helpers, and connectivity callbacks that run later, use whatever
     * activity was stored last.
     */
    private static Activity mActivity;
	/**
	 * Fragment that new fragments are added next to. It is set per call and may be replaced by the
	 * activity's active or top fragment when null or when the call came from the message center.
	 */
	private static Fragment mCurrentFragment;
	
	/**
	 * Overload without a secondary id. Internal redirects such as logUrl and the nested beacon URL
	 * go through it, so they lose any secondary id.
	 */
	public static void launchUri(Activity activity, Uri uri, Fragment oldFragment) {
		launchUri(activity, uri, null, oldFragment);
	}

    /**
     * Pushes an already built fragment without parsing a URI. The static state is set first
     * because addFragment reads it. When no current fragment is given, the delegate's active
     * fragment is used as the anchor.
     */
    public static void launchFragment(Activity activity, Fragment fragment, Fragment currentFragment){
        mActivity = activity;
        if (currentFragment == null) {
            mCurrentFragment = ((PanesActivity)activity).mDelegate.getActiveFragment();
        } else {
            mCurrentFragment = currentFragment;
        }
        // Passing null arguments keeps any arguments the caller already set on the fragment.
        addFragment(fragment, null);
    }
	
	/**
	 * Dispatches one URI. It returns early on a null URI or a non-paned activity. The dashboard
	 * and selectShow hosts return before any parts are built. Each matched part returns right
	 * after acting. A part that matches no route and no screen lets the loop try the next part.
	 * Only when nothing matches, or the scheme is foreign, does the URI go to FMUriLauncher.
	 */
	public static void launchUri(Activity activity, Uri uri, String secondaryId, Fragment currentFragment) {
		if(uri == null) { return; }
		FMLog.out("launchUri: " + uri.toString());

        // Activities that are not paned are ignored outright, not even forwarded, because every
        // route below casts to PanesActivity.
        if(!(activity instanceof PanesActivity)) {
            return;
        }
        // only handle URIs that use this app's scheme here.
        if(uri.getScheme() != null && uri.getScheme().equals(SyncEngine.urlscheme(activity))) {

            // Stored statically before any routing so addFragment and openInMenu, which take no
            // activity argument, can reach them.
            mActivity = activity;
            mCurrentFragment = currentFragment;

            // calls coming from the message center are attached to the active fragment instead.
            if (mCurrentFragment != null && mCurrentFragment instanceof MessageCenterFragment) {
                mCurrentFragment = ((PanesActivity)activity).mDelegate.getActiveFragment();
            }

            // A host that is non-empty and not dashboard goes on to routing. A null or empty host,
            // or dashboard, takes the dashboard path in the else branch.
            if (uri.getHost() != null && uri.getHost().length() >= 1 && !"dashboard".equals(uri.getHost())) {
                // Send the user to pick a show page.
                if (SyncEngine.slug(activity).length() > 0 && "selectShow".equals(uri.getHost())) {
                    // The active show is cleared first. CLEAR_TASK with NEW_TASK then drops every
                    // activity in the task, so LaunchScreen starts fresh and back cannot return to
                    // the old show.
                    Utils.deactivateShow(activity);
                    Intent i = new Intent(activity, LaunchScreen.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(i);
                    activity.finish();
                    return;
                }
            } else {
                // Already inside the dashboard activity, so it is enough to unwind the fragment
                // back stack here instead of starting a new activity.
                if (activity instanceof ScreenRendererActivity) {
                    // When the dashboard icon is clicked, clear the back stack
                    // and display the dashboard.

                    if (mCurrentFragment != null
                            && mCurrentFragment.getTag() != null
                            && mCurrentFragment.getTag().equals(
                                    "ScreenRendererFragment_dashboard")) {
                        // The dashboard fragment is already showing, so nothing needs popping.
                        return;
                    }

                    FragmentManager fragmentManager = ((PanesActivity) activity).getSupportFragmentManager();
                    // With an empty back stack there is nothing to pop. The method just returns.
                    if (fragmentManager.getBackStackEntryCount() > 0) {
                        try {
                            // we've got a back stack. Since the dashboard is at the
                            // bottom of the back stack we just need to remove
                            // everything above it.
                            int i = 0;
                            if (Utils.isPanesTablet(activity)) {
                                // tablet, the dashboard sits further up because of the panes.
                                if (fragmentManager.getBackStackEntryCount() > 2) {
                                    // Example on a tablet: with 4 entries, i is 2, so entries 2
                                    // and 3 are popped and entries 0 and 1 stay. With 2 entries, i
                                    // is 1 and only entry 1 is popped. On a phone i stays 0, so
                                    // every entry goes.
                                    i = 2;
                                } else {
                                    i = 1;
                                }
                            }

                            // pop everything from this entry on.
                            FragmentManager.BackStackEntry dashboard = fragmentManager
                                    .getBackStackEntryAt(i);
                            // POP_BACK_STACK_INCLUSIVE removes the entry at index i as well as
                            // everything added after it.
                            fragmentManager.popBackStack(dashboard.getId(),
                                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            // Runs the pop at once, so the tag lookup below sees the state after
                            // the pop rather than before it.
                            fragmentManager.executePendingTransactions();

                            ScreenRendererFragment dashboardFragment = (ScreenRendererFragment) fragmentManager
                                    .findFragmentByTag("ScreenRendererFragment_dashboard");
                            if (dashboardFragment != null
                                    && dashboardFragment.isAdded()) {
                                // we try to bring it to life artificially if it
                                // isn't alive.
                                dashboardFragment.onStart();
                                // The lifecycle callbacks are called by hand in start-then-resume
                                // order, matching the order the framework uses.
                                dashboardFragment.onResume();
                            }
                        } catch (Exception ex) {
                            // sometimes things can go awry. In the event that
                            // it does we just leave.
                            ex.printStackTrace();
                            // Any failure while unwinding is reported and swallowed, so the
                            // dashboard request ends quietly instead of crashing.
                            Rollbar.reportException(ex);
                        }
                    }
                    // The dashboard request ends here whether or not anything was popped.
                    return;
                } else {
                    // if we're not on the dashboard, lets launch it so we have
                    // somewhere to go to back out to
                    if (SyncEngine.abbreviation(activity) != null) {
                        // Without a show abbreviation no dashboard is started. The call then
                        // simply returns.
                        Intent sr = new Intent(activity,
                                ScreenRendererActivity.class);
                        sr.putExtra("name", "dashboard");
                        // CLEAR_TOP reuses an existing ScreenRendererActivity in the task and
                        // closes the activities above it, instead of stacking a second copy.
                        sr.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(sr);
                    }
                    return; // No need to continue if we're launching the
                    // dashboard
                }
            }

            ArrayList<String> parts = new ArrayList<String>();
            // the host is skipped when it is just this show's abbreviation
            // under the slug scheme; otherwise it is the first part.
            if (SyncEngine.slug(activity).length() > 0
                    && SyncEngine.slug(activity).equals(uri.getScheme())
                    && SyncEngine.abbreviation(activity) != null
                    && SyncEngine.abbreviation(activity).equals(uri.getHost())) {

            } else {
                // Under the app scheme the host normally names the function, so it becomes the
                // first part.
                parts.add(uri.getHost());
            }
            // Path segments follow the host, so a later segment can still match if the earlier
            // ones match nothing.
            parts.addAll(uri.getPathSegments());

            // Query parameters shared by every branch. Several branches add to this map before
            // handing it on.
            HashMap<String, String> parameters = Utils.getUriParameters(activity, uri);

            // logUrl is rewritten through UserDatabase.logUrl and dispatched again with the
            // secondary id. It is also caught when the host is the show abbreviation and logUrl
            // appears among the parts.
            if (uri.getHost().equals("logUrl") || (uri.getHost().equals(SyncEngine.abbreviation(activity)) && parts.contains("logUrl"))) {
                launchUri(activity, UserDatabase.logUrl(activity, uri, secondaryId),
                        currentFragment);
                return;
            }

            // A beacon alert URI carries the real target URI inside its query. The alert is marked
            // read before that target is opened.
            if (parameters.containsKey("ibeaconalertid")) {
                IBeaconManger.markBeaconAlertRead(activity, parameters);


                try {
                    Uri nestedUrl = Uri.parse(uri.toString()
                            .split("ibeaconalerturl=")[1]
                            .split("&ibeaconalertid=")[0]);
                    launchUri(activity, nestedUrl, currentFragment);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                return;
            }

            // Parts are tried in order. The lock check runs for each part before its route, so a
            // locked feature stops all routing at that part.
            for (String part : parts) {
            	//send everything through locked screen callback
            	if (SyncEngine.isFeatureLocked(activity, part,false)) {
            		// The anonymous delegate needs effectively final captures. The callback
            		// retries the whole launch only when unlocking succeeds, and drops it
            		// otherwise.
            		final Uri finalUri = uri;
                    SyncEngine.handleUnlock(activity, part, new SyncEngine.UnlockDelegate() {
						
						@Override
						public void unlockFinished(Context context, Boolean success, String[] newFeatures) {
							if(success) {
								launchUri(activity, finalUri, secondaryId, currentFragment);
							}
						}
					});

					// Nothing else runs while the unlock flow is pending.
					return;
				} 
            	else {
	            	
	            	// Message-center destinations (friends, alerts, friendrequests, messages)
	            	// switch tabs on the shared MessageCenterFragment instead of pushing a new
	            	// fragment.
	            	if ("friends".equals(part)) {
	            		MessageCenterFragment.getInstance((PanesActivity)activity).selectFriends();
                        return;
	                } else if ("friend".equals(part)) {
                        // It's for a friend, lets show em!

                        TimedFragment fragment = new FriendDetailFragment();
                        Bundle args = new Bundle();
                        // The friend's server id is read from the id query parameter.
                        args.putString("serverid", parameters.get("id"));
                        fragment.setArguments(args);
                        // Detail views opened from the menu go to the menu pane through openInMenu
                        // rather than next to the current fragment.
                        openInMenu(fragment);
                        return;
		            } else if ("exhibitors".equals(part)) {
                        // Handlers named handle...Action build the target fragment from the
                        // parameters. If a handler returns null, addFragment does nothing.
                        addFragment(ExhibitorCategoryFragment.handleExhibitorsFragmentAction(activity, parameters));
	                	return;
		            } else if ("exhibitor".equals(part)) {
                        addFragment(ExhibitorDetailFragment.handleExhibitorAction(activity, parameters));
		            	return;
	                } else if ("mySchedule".equals(part)) {
                        addFragment(new MyScheduleFragment());
		            	return;
	                } else if ("myProfile".equals(part) || "profile".equals(part)) {
                        addFragment(new MyProfileFragment());
	                	return;
		            } else if ("places".equals(part)) {
                        addFragment(PlacesActivity.handlePlacesFragmentAction(activity, parameters));
		            	return;
	                } else if ("map".equals(part)) {
                        // The map and speaker handlers also get mCurrentFragment as the anchor
                        // they work against.
                        addFragment(PlacesActivity.handleMapFragmentAction(activity, parameters, mCurrentFragment));
	                	return;
		            } else if ("alerts".equals(part)) {

                        MessageCenterFragment.getInstance((PanesActivity)activity).selectAlerts();
		            	return;
	                } else if ("friendrequests".equals(part)) {
	            		MessageCenterFragment.getInstance((PanesActivity)activity).selectFriends();
                        return;
                    } else if ("alert".equals(part)) {
	            		openInMenu(AlertsActivity.handleAlertFragmentAction(activity, parameters));
		            	return;
	                } else if ("twitter".equals(part)) {
                        // The fragment is added only once the connectivity check reports a
                        // connection. If that never happens, the early return below leaves no
                        // navigation.
                        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
                            @Override
                            public void onConnectionEstablished() {

                                addFragment(new TwitterListFragment());
        	                }
                        });
		            	return;

	                } else if ("entertainment".equals(part)) {
                        // Entertainment reuses the events list, forced to the Entertainment type.
                        parameters.put("type","Entertainment");
                        addFragment(EventsListFragment.handleEventsAction(activity, parameters));
		            	return;
	                } else if ("speakers".equals(part)) {
                        addFragment(SpeakersListFragment.handleSpeakersFragmentAction(activity, parameters));
	                	return;
		            } else if ("speaker".equals(part)) {
                        addFragment(SpeakerDetailFragment.handleSpeakerAction(activity, parameters, mCurrentFragment));
		            	return;
	                } else if ("videos".equals(part)) {
                        addFragment(new VideosListFragment());
	                	return;
		            } else if ("event".equals(part)) {
                        addFragment(EventsActivity.handleEventFragmentAction(activity, parameters));
		            	return;
		            } else if ("events".equals(part)) {
                        addFragment(EventsActivity.handleEventsFragmentAction(activity, parameters));
		            	return;
		            } else if ("news".equals(part)) {
                        addFragment(NewsListFragment.handleNewsAction(activity, parameters));
		            	return;
	                } else if ("aboutShow".equals(part)) {
	                  
	                	//we want to to activate the screen if it exists or else launch the webpage
	                	//load screen from database
	                	
						String query = "SELECT rowId FROM screens WHERE name = ?";
						// The screen name equals the part text, so a synced screen called
						// aboutShow takes priority over the external web page.
						String[] args = { part };					
						Boolean screenExist = FMDatabase.queryHasResults(activity, query, args);
						
 						if(screenExist){
 							Bundle data = new Bundle();
 							data.putString("name", part);
                            addFragment(new ScreenRendererFragment(),data);
 							return;
 						} else {
 					    	// With no local screen, the about page opens in an outside viewer,
 					    	// using a path built from the show abbreviation.
 					    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.apps-vendor.example/" + SyncEngine.abbreviation(activity) + "/iphone/show.html"));
                            activity.startActivity(intent);
 							return;
 						}
		            
		            } else if ("aboutApp".equals(part)){
		            
		            	String query = "SELECT rowId FROM screens WHERE name = ?";
						String[] args = { part };					
						Boolean screenExist = FMDatabase.queryHasResults(activity, query, args);
						
 						if(screenExist){

                            Bundle data = new Bundle();
                            data.putString("name", part);
                            addFragment(new ScreenRendererFragment(),data);
 							return;
 						} else {
			                // Same fallback as aboutShow, but the page is built from the sync
			                // server URL and the show abbreviation.
			                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SyncEngine.getServerUrl(activity)+ "/" + SyncEngine.abbreviation(activity) + "/about/android"));
                            activity.startActivity(intent);
 						}
 						return;
		            
		            } else if ("settings".equals(part)) {
                        addFragment(new SettingsListFragment());
		            	return;
		            } else if ("privacyPolicy".equals(part)) {
                        Bundle data = new Bundle();
                        data.putString("title","PrivacyPolicy");
		            	// The html argument holds the localized text for the Privacy Policy key.
		            	data.putString("html", SyncEngine.localizeString(activity, "Privacy Policy"));
                        addFragment(new HTMLViewFragment(),data);
		            	return;

		            } else if ("multiDeviceSync".equals(part)) {
                        addFragment(new MultiDeviceSyncFragment());
		            	return;
		            } else if ("search".equals(part)) {
	                	
                        addFragment(UniversalSearchFragment.handleSearchFragmentAction(activity,parameters));
	                	
	                	return;
		            } else if ("messages".equals(part)) {
                        MessageCenterFragment.getInstance((PanesActivity)activity).selectMessages();
		            	return;
	                } else if ("message".equals(part)) {
	                	// Looks for a meeting tied to this message. Rows whose meetingId is the
	                	// text 'null' are skipped, so a hit means the message is a meeting
	                	// response.
	                	Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT meetingId FROM userMessages WHERE serverId = ? AND meetingId != 'null'", new String[] {parameters.get("message")});
	                	if (c.moveToFirst()) {
	                		Bundle args = new Bundle();
	                		args.putString("meetingid", c.getString(0));
	                		Cursor d = UserDatabase.getDatabase(activity).rawQuery("SELECT subject FROM userMessages WHERE serverId = ?", new String[] {parameters.get("message")});
	                		if (d.moveToFirst()) {
	                			// A subject containing decline marks the response as declined for
	                			// the detail view.
	                			if (d.getString(0).contains("decline")) {
	                				args.putBoolean("declined", true);
	                			}
	                		}
	                		d.close();
	                		// The message is marked read before the badge counts are refreshed, so
	                		// the refreshed counts already exclude it.
	                		UserDatabase.getDatabase(activity).execSQL("UPDATE userMessages SET read = 1 WHERE serverId = ?", new String[]{parameters.get("message")});
	                		ScreenRendererActivity.updateNotifications(activity);
	                		c.close();
                            Fragment fragment = new MeetingResponseDetailFragment();
                            fragment.setArguments(args);
                            openInMenu(fragment);
	                	}
	                	else {
	                        // On a phone the menu is opened first if closed. openInMenu then
	                        // repeats the same check.
	                        if(!Utils.isPanesTablet(activity) && !((PanesActivity)activity).isMenuOpen()) {
                                ((PanesActivity)activity).showMenu();
                            }
	                		Bundle args = new Bundle();
	                		args.putString("serverId", parameters.get("message"));
	                		c.close();
                            Fragment fragment = new MessageDetailFragment();
                            fragment.setArguments(args);
                            openInMenu(fragment);
	                	}
		            	return;
	                } else if ("documents".equals(part)) {
	                	Bundle data = new Bundle();
                        data.putString("type","document");
                        addFragment(new ShowDocumentsFragment(),data);
	                	return;
	                } else if ("dailies".equals(part)) {
                        Bundle data = new Bundle();
                        data.putString("type","daily");
                        addFragment(new ShowDocumentsFragment(),data);
                        return;
                    } else if ("localPlaces".equals(part)) {

                        addFragment(LocalPlacesListFragment.handleLocalPlacesFragmentAction(activity,parameters));
	                	return;
	                } else if ("survey".equals(part)) {

	                	Bundle data = new Bundle();
	                	ArrayList<String> surveys = new ArrayList<String>();
	                	// The list holds exactly one survey id, taken from the survey parameter.
	                	surveys.add(parameters.get("survey"));
	                	if(parameters.containsKey("otherId")) {
	                		data.putString("otherId", parameters.get("otherId"));
	                	}
	                	// otherId is forwarded only when present, so the survey screen can tell it
	                	// apart from an absent value.
	                	data.putSerializable("surveys", surveys);
	                	addFragment(new SurveyFragment(),data);
	                	return;
	                }
	                else if ("onlineProfileLogin".equals(part)) {
	                	// Handled entirely by Utils with the caller's fragment. No fragment is
	                	// pushed here.
	                	Utils.onlineProfileLogin(activity, currentFragment);
	                	return;
	                }
	             
	                else if ("social".equals(part)) {

                            ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                @Override
                                public void onConnectionEstablished() {
                                    // The show record decides the screen variant: a non-empty
                                    // social_screen_features array selects SocialFragment, and a
                                    // missing or empty one selects the legacy fragment.
                                    JSONArray socialFeatures = SyncEngine.getShowRecord(activity).optJSONArray("social_screen_features");
                                    if (socialFeatures != null && socialFeatures.length() > 0) {
                                        addFragment(new SocialFragment());
                                    }
                                    else {
                                        addFragment(new SocialLeagacyFragment());
                                    }
                                }
                            });
	                	
	                	return;
	                } else if ("ars".equals(part)) {
	                	// Only the session parameter is passed on.
	                	Ars.handleArsFragmentAction(activity, mCurrentFragment, parameters.get("session"));
	                	return;
	                } else if ("sync".equals(part)) {
                        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
                            @Override
                            public void onConnectionEstablished() {

                                // restart from the launch screen and force a full sync.

                                Intent i = new Intent(activity, LaunchScreen.class);
                                // The task is cleared so LaunchScreen runs first. force_sync and
                                // no_delay are read by that screen.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.putExtra("force_sync", true);
                                i.putExtra("no_delay", true);
                                activity.startActivity(i);
                            }
                        });
	                	return;
	                } else if ("exhibitorSearch".equals(part)) {
	            		addFragment(new ExhibitorSearchFragment());
		            	return;
	                } else if ("offer".equals(part)) {
	                	addFragment(FullScreenAdViewFragment.handleOfferAction(activity, parameters));
	                	return;
	                } else if ("offers".equals(part)) {
                        // This handler may return null, and the explicit check keeps null out of
                        // addFragment.
                        TimedFragment fragment = SpecialOffersFragment.handleSpecialOffersAction(activity, parameters);
                        if ( fragment != null) {
                            addFragment(fragment);
                        }
                        return;
                    } else if ("people".equals(part)) {
                        addFragment(PeopleListFragment.handlePeopleFragmentAction(activity));
	                	return;
	                } else if ("handout".equals(part)) {
	                	
	                	// The type parameter picks the handout source. exhibitor and product pass
	                	// only the url, and any other value goes to the event handler with all
	                	// parameters.
	                	if ("exhibitor".equals(parameters.get("type"))) {
	            			ExhibitorDetailFragment.handleHandoutAction(mActivity, parameters.get("url"), mCurrentFragment);
	                	}
	                	else if ("product".equals(parameters.get("type"))) {
	                		ProductDetailFragment.handleHandoutAction(mActivity, parameters.get("url"), mCurrentFragment);
	                	}
	                	else {
	                		EventDetailFragment.handleHandoutAction(activity, parameters, mCurrentFragment);
	                	}
	                	return;
	                } else if ("downloads".equals(part)) {
	                	
                        addFragment(new DownloadsFragment());
	                	
	                	return;
	                } else if ("hunt".equals(part)) {
	            		TreasureHuntFragment.handleHuntAction(activity, mCurrentFragment, parameters);
		            	return;
	                } else if ("huntCode".equals(part)) {
	            		TreasureHuntFragment.handleHuntCode(activity, mCurrentFragment, parameters);
                        return;
                    } else if ("enterHuntCode".equals(part)) {
	            		TreasureHuntFragment.handleHuntCodeEntry(activity, mCurrentFragment, secondaryId);
                        return;
                    } else if ("product".equals(part)) {
                        addFragment(ProductDetailFragment.handleProductAction(activity, parameters));
		            	return;
	                } else if ("products".equals(part)) {
                        addFragment(ProductsListFragment.handleProductAction(activity, parameters));
		            	return;
	                } else if ("guidedTours".equals(part)) {
                		
                        addFragment(new com.talnora.android.followme.GuidedToursListFragment());
                		
		            	return;
	                } else if ("video".equals(part)) {
	                	//check to see if we have this in the database or if we want to launch it.
	                	if (FMDatabase.queryHasResults(activity, "SELECT rowid FROM exhibitorVideos WHERE permalink = ?", new String[] {parameters.get("url")})) {
	                		// Enriches the parameters from the synced exhibitor video row that
	                		// matches the permalink, giving the video name, exhibitor name and
	                		// both server ids.
	                		Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT exhibitorVideos.name, exhibitors.name, exhibitorVideos.serverId, exhibitors.serverId FROM exhibitorVideos INNER JOIN exhibitors ON exhibitorVideos.exhibitorId = exhibitors.rowid WHERE exhibitorVideos.permalink = ?", new String[] {parameters.get("url")});
	                		if (c.moveToFirst()) {
	                			parameters.put("name", c.getString(0));
	                			parameters.put("exhibitorName", c.getString(1));
	                			parameters.put("videoId", c.getString(2));
	                			parameters.put("exhibitorId", c.getString(3));
	                		}
	                		c.close();
	                	}
	                	
	            		// Parameters not found in the database stay null here, for example for
	            		// videos that were never synced.
	            		Videos.handleVideoFragmentAction(activity, parameters.get("url"), parameters.get("name"), parameters.get("exhibitorName"), parameters.get("videoId"), parameters.get("exhibitorId"));
		            	return;
	                } else if ("hitList".equals(part)) {
                        // The hit-list handler receives the caller's original fragment, not the
                        // possibly replaced mCurrentFragment.
                        HitListPlacesFragment.handleHitListAction(activity, parameters, currentFragment);
                        return;
                    } else if ("scheduleItem".equals(part)) {
                        EditEventFragment editEventFragment = new EditEventFragment();
                        Bundle args = new Bundle();
                        // The schedule item id must parse as a long. A missing or non-numeric
                        // value makes Long.parseLong throw, and nothing in this method catches it.
                        args.putLong("id", Long.parseLong(parameters.get("scheduleItem")));
                        args.putBoolean("inSidebar",false);
                        addFragment(editEventFragment, args);

                        return;
                    }else if ("barcodeScanner".equals(part)){
                        // Opens the scanner fragment with no arguments.
                        addFragment(new ActivityCaptureFragment());
                        return;
                    }

                    else if("socialImage".equals(part)){

                        Bundle args = new Bundle();
	                	args.putString("image", parameters.get("image"));	
	                	// The image parameter plus flag=true make HTMLViewFragment show an image,
	                	// with an optional caption.
	                	args.putBoolean("flag", true);
                        if(parameters.containsKey("caption")){
                            args.putString("caption", parameters.get("caption"));
                        }
                        addFragment(new HTMLViewFragment(),args);

	                	return;
	                }
	                else if ("premiumDocuments".equals(part)) {
                        addFragment(new PremiumDocumentsListFragment());
	                	return;
	                }
                    else if ("leads".equals(part)) {
                        addFragment(new LeadsListFragment());
                        return;
                    }
                    else if ("leadCapture".equals(part)) {
                        addFragment(new CaptureLeadsFragment());
                        return;
                    }
                    else if ("captureLead".equals(part) && mActivity instanceof PanesActivity) {
                        // A lead is captured unless fromLeadScanner is present and parses as
                        // false. An absent key or "true" captures, and "false" or any other text
                        // does not.
                        if(!parameters.containsKey("fromLeadScanner") || Boolean.parseBoolean(parameters.get("fromLeadScanner"))){
                            CaptureLeadsFragment.captureLead(parameters.get("lead"), (PanesActivity)mActivity, null);
	                	}
	                	return;

                    }
                    else if ("library".equals(part)) {
                        addFragment(new LibraryFragment());
                        return;
                    }
                    else if ("abstracts".equals(part)) {
                        // Abstract screens first check the unlock state. When locked, they show
                        // the unlock dialog instead of navigating.
                        if(AbstractsListFragment.areAbstractsUnlocked(activity)){
                            addFragment(AbstractsListFragment.handleAbstractsAction(activity,parameters));
                        } else {
                            AbstractsListFragment.showUnlockDialog(activity);
                        }
	                	return;
	                	
	                }
                    else if("abstract".equals(part)){
                        if (AbstractsListFragment.areAbstractsUnlocked(activity)) {
                            Bundle args = new Bundle();
                            args.putString("serverId", parameters.get("abstract"));
                            TimedFragment abstractDetail = new AbstractDetailFragment();
                            abstractDetail.setArguments(args);
                            addFragment(abstractDetail);
                        } else {
                            AbstractsListFragment.showUnlockDialog(activity);
                        }
                        return;

                    }
	                else if ("paper".equals(part)) {
	                	final String url = parameters.get("url");
	                	// URLs ending in .pdf are downloaded in-app. Any other URL opens in an
	                	// outside viewer after a connectivity check.
	                	boolean handledInternally = url.endsWith(".pdf");
	                	if(handledInternally){
	                		AbstractDetailFragment.handleAbstractDownload(activity, currentFragment, url);
	                	}
	                	else{

                            ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
                                @Override
                                public void onConnectionEstablished() {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    activity.startActivity(intent);

                                }
                            });

	                	}
	                	
	                	return;
	                } else if ("photos".equals(part)) {

                        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
                            @Override
                            public void onConnectionEstablished() {
                                addFragment(new PhotosGridViewFragment());
                            }
                        });
	                	
	                	return;
	                } else if ("share".equals(part)) {

	                	ShareFriendsListFragment.handleShareAction(activity, parameters, currentFragment);
	                	
	                	return;
	                } else if ("customLink".equals(part)) {
	                	Utils.customLink(activity, parameters);
	                	return;
	                }else if ("emailMsaNotes".equals(part)) {
	        			Utils.emailMSANotes(activity);
	        			return;
	        		}
	                
	                else if ("registration".equals(part)) {
	                	
	                	// A stored badge id means the user is already registered, so the assets
	                	// screen opens. An empty or missing id starts registration.
	                	SharedPreferences myPrefs = ShellUtils.getSharedPreferences(activity, "FM_Profile", 0);
	    				String badgeId = myPrefs.getString("BadgeId", "");
	                	
	                	if (badgeId.length() > 0) {
						    addFragment(new AssetsFragment());
					
					} else {
					
						AssetsFragment.handleRegistration(activity, currentFragment);
					
					}
	                	
	                	return;
	                } 
	                else {
	                	// Under the slug setup, a URI for another show that the shell can handle
	                	// goes to ShellUtils instead of local screens.
	                	if(SyncEngine.slug(activity).length() > 0 && !uri.getHost().equals(SyncEngine.abbreviation(activity)) && ShellUtils.canShellHandleUri(activity, uri)) {
	                		ShellUtils.launchUri(activity, uri);
	                		return;
	                	}

                        else if ("whatsNow".equals(part) || "whatsnow".equals(part)) {

                            // Both whatsNow and whatsnow spellings open the current-events list.
                            addFragment(new CurrentEventsFragment());

                            return;
                        } else {
	                		// check to see if it's in the screen array
	                		 String screenName = part;
	                		 
                        // Generic screens are searched by name in the show record's screens array
                        // first. The first entry whose name matches opens in the screen renderer.
                        JSONArray screens = SyncEngine.getShowRecord(activity).optJSONArray("screens");
                        if (screens != null) {
	                		 for (int j=0; j<screens.length(); j++) {
	                			 JSONObject screen = screens.optJSONObject(j);
	                			 // optString returns an empty string for a missing name, so
	                			 // entries without names never match a non-empty part.
	                			 if (screenName.equals(screen.optString("name"))) {

                                     Bundle data = new Bundle();
                                     data.putString("name", part);
                                     addFragment(new com.talnora.android.followme.ScreenRendererFragment(),data);
	                				 
	                				 return;
	                			 }
	                           }
	                		 }

		                		 // Second lookup in the screens table, for screens missing from
		                		 // the show record.
		                		 Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM screens WHERE name = ?", new String[] {part});
		                		 if (c.moveToFirst()) {
		 							
		                             Bundle data = new Bundle();
		                             data.putString("name", part);
                                     addFragment(new com.talnora.android.followme.ScreenRendererFragment(),data);
		                			
		                			 c.close();
		                			 return;
		                		 }
		                		 else {
					                	// No screen of that name exists, so the loop moves to the
					                	// next part. If none is left, the URI goes to
					                	// FMUriLauncher.
					                	c.close();
		                		 }
	                	}

                    }
	            }
            }
			// Reached when no part matched: the URI carries this app's scheme but no local route.
			Log.d("debug", "Passing to FMURILauncher: " + uri.toString());
            FMUriLauncher.launchUri(activity, uri, secondaryId);
            return;
        }
        // URIs with another scheme skip all local routing.
        Log.d("debug", "Passing to FMURILauncher: " + uri.toString());
        FMUriLauncher.launchUri(activity, uri, secondaryId);
        return;
    }


    // it can take just about anything you can cram into a fragment
    // it appends it to the current pane
    private static void addFragment(Fragment newFragment){
        // Same as the two-argument form without arguments, so arguments already set on the
        // fragment stay.
        addFragment(newFragment, null);
    }

    /**
     * Adds next to mCurrentFragment. It does nothing when the fragment is null, when no activity
     * is stored, or when the activity is not a FragmentLauncher, so null results from handlers are
     * tolerated.
     */
    private static void addFragment(Fragment newFragment, Bundle args) {
        if(newFragment != null && mActivity != null && mActivity instanceof FragmentLauncher) {
            if(mCurrentFragment == null) {
                // With no anchor, the top fragment of the panes is used.
                mCurrentFragment = ((PanesActivity)mActivity).getTopFragment();
            }

            // Null arguments leave any existing ones in place. Non-null arguments replace them.
            if(args != null) {
                newFragment.setArguments(args);
            }
            ((PanesActivity)mActivity).addFragment(mCurrentFragment, newFragment);
        }
    }

    private static void openInMenu(Fragment fragment) {
        // Uses the activity stored by the latest launchUri or launchFragment call.
        openInMenu(mActivity,fragment);
    }

    /**
     * Puts the fragment in the menu pane. On phones it also slides the menu open so the result can
     * be seen. Activities that are not paned are ignored.
     */
    public static void openInMenu(Activity activity, Fragment fragment) {
        if(activity instanceof PanesActivity) {
            ((PanesActivity)activity).openInMenu(fragment);
            if(!Utils.isPanesTablet(activity) && !((PanesActivity)activity).isMenuOpen()) {
                ((PanesActivity)activity).showMenu();
            }
        }
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // The entry activity only forwards its URI and finishes, so it never shows a screen of its
        // own.
        super.onCreate(savedInstanceState);

        // The incoming intent's data URI. The routing below reads its host and path.
        Uri uri = getIntent().getData();
        HashMap<String,String> parameters = Utils.getUriParameters(this, uri);
        // landing page links are turned back into this app's own URI.
        if(uri.getHost() != null && uri.getHost().matches(".*\\.apps-vendor.example") && uri.getPath() != null && uri.getPath().contains("android/landing")) {
            if(parameters.containsKey("original")) {
                uri = Uri.parse(parameters.get("original"));
            } else {
                List<String> pathSegments = uri.getPathSegments();
                uri = Uri.parse(SyncEngine.urlscheme(this) + "://" + pathSegments.get(0));
            }
        }
        
        // A linked external profile restarts through LaunchScreen with a forced sync instead of
        // routing the URI.
        if(uri.getHost() != null && "externalProfileLinked".equals(uri.getHost())) {
            // restart from the launch screen with a forced sync
            Intent i = new Intent(this, LaunchScreen.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("force_sync", true);
            startActivity(i);
        }
        else if(SyncEngine.abbreviation(this) != null) {
            // With a show loaded, the URI goes to the dashboard activity on a cleared task, and
            // that activity routes it.
            Intent i = new Intent(this, ScreenRendererActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.setData(uri);
            startActivity(i);
        }
        else {
            // Without a show abbreviation, the shell activity receives the URI instead.
            Intent i = new Intent(this, ShellFragmentActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.setData(uri);
            startActivity(i);
        }

        // Finished in every case, so this forwarding activity never stays on the back stack.
        finish();
    }
	
	public static void launchDashboard(Activity a, Fragment f) {
		
        // The keyboard is hidden before navigating, so it does not stay open over the dashboard.
        if(a instanceof PanesActivity) {
            ((PanesActivity)a).hideKeyboard();
        }
        launchUri(a, Uri.parse(SyncEngine.urlscheme(a) + "://dashboard"), f);
	}
}
