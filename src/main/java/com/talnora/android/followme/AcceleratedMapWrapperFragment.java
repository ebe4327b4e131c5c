/*
 * Hosts an interactive map for one place by placing an AcceleratedMapFragment as a child in
 * R.id.map_content, creating it 500 ms after each resume and removing it on pause. When the view
 * is created, loadPlace reads the place's row into a Place, decides whether routing is offered and
 * whether a booth should get initial focus, and fires a help trigger. The action bar gets either a
 * filter button or a routing search button, and each opens another fragment through the hosting
 * activity. Setters store arguments, a route, a camera position and a note to move, which are
 * handed to the next child fragment when it is built.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.util.List;

public class AcceleratedMapWrapperFragment extends TimedFragment {

    /**
     * Set in onPause and cleared in onResume; the delayed runnable in createWrappedFragment checks
     * it so a pause within the 500 ms delay stops the child from being created.
     */
    private boolean mIsPaused = false;
    /**
     * Read only in onResume, so a hidden wrapper resumes without building a map child.
     */
    private boolean mIsHidden = false;
    private Bundle mSavedArgs = null;
    private MapRoute mSavedRoute = null;

    private AcceleratedMapFragment mCurrentFragment = null;
    /**
     * Boxed so null means no camera to restore; all three restart values must be non-null before
     * they are applied to a new child.
     */
    private Float mRestartX = null;
    private Float mRestartY = null;
    private Float mRestartCamSize = null;

    /**
     * Used once: cleared as soon as it is passed to a new child, so later recreations do not
     * repeat the move-note mode.
     */
    private Long mMoveNoteId = null;

    private Place mPlace = null;
    private boolean mMapHasRouting = false;

    public static final String TAG = "AcceleratedMapWrapperFragment";
    public static final String CAPTION_CONTEXT = "Maps";

    /**
     * Used once: set by loadPlace and cleared after the next child is told to focus on its initial
     * booth.
     */
    private boolean mHasInitialBooth = false;

    /**
     * Sets fields inherited from TimedFragment to identify this fragment and keep it out of the
     * left pane.
     */
    public AcceleratedMapWrapperFragment() {
        fragmentTag = TAG;
        leftPaneFragment = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("Interactive Map");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates accelerated_map through the inherited helper; the layout must contain
        // R.id.map_content, where the child map fragment is added.
        parentView = onCreateView(inflater, container, savedInstanceState, R.layout.accelerated_map);
        disableCustomBackground();

        // Runs at each view creation, so a bundle given earlier through setSavedArgs is replaced
        // by the fragment arguments here.
        mSavedArgs = getArguments();

        loadPlace(mSavedArgs);

        return parentView;
    }

    @Override
    public void onResume() {
        Log.d("AccMapWrapperFragment", "onResume - hidden: " + (mIsHidden ? "yes" : "no"));
        mIsPaused = false;
        if (!mIsHidden) {
            // The child is built after a delay by createWrappedFragment, not during this call.
            createWrappedFragment();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        Log.d("AccMapWrapperFragment", "onStop");
        super.onStop();
    }

    @Override
    public void onPause() {
        Log.d("AccMapWrapperFragment", "onPause - hidden: " + (mIsHidden ? "yes" : "no"));
        mIsPaused = true;
        // Passing true leaves a child that already reports itself paused in place;
        // mCurrentFragment then stays set and the next delayed creation removes it
        // unconditionally.
        removeWrappedFragment(true);
        super.onPause();
    }

    public void loadPlace(Bundle args) {
        mPlace = new Place();
        if (args.containsKey("id")) {
            mPlace.id = args.getLong("id");
            // Columns are read below by position, so the order of this SELECT list must match
            // those indexes.
            Cursor placeCursor = FMDatabase.getDatabase(getActivity()).rawQuery("SELECT backgroundImage, backgroundImageScale, offsetX, offsetY, width, height, serverId, name, equatorialCorrection, scale, locationTechnology, contentType, minZoomLevel, maxZoomLevel, type "
                    + "FROM places WHERE rowid = ?", new String[] { Long.toString(mPlace.id) });
            placeCursor.moveToFirst();
            mPlace.backgroundImageURL = placeCursor.getString(0);
            mPlace.backgroundImageScale = placeCursor.getFloat(1);
            // A zero or negative stored scale, for example 0, is treated as 1.0 so the background
            // image is drawn unscaled.
            if (mPlace.backgroundImageScale <= 0.0f) {
                mPlace.backgroundImageScale = 1.0f;
            }
            mPlace.offsetX = placeCursor.getFloat(2);
            mPlace.offsetY = placeCursor.getFloat(3);
            mPlace.width = placeCursor.getFloat(4);
            mPlace.height = placeCursor.getFloat(5);
            mPlace.serverId = placeCursor.getString(6);
            mPlace.locationTechnology = placeCursor.getString(10);
            // A NULL correction becomes -1.0, which keeps it apart from a real correction of 0.
            if (!placeCursor.isNull(8)) {
                mPlace.equatorialCorrection = placeCursor.getFloat(8);
            } else {
                mPlace.equatorialCorrection = -1.0f;
            }
            mPlace.scale = placeCursor.getFloat(9);
            mPlace.contentType = placeCursor.getString(placeCursor.getColumnIndex("contentType"));
            // NULL zoom limits are stored as 0.0.
            mPlace.minZoom = (!placeCursor.isNull(12)) ? placeCursor.getFloat(12) : 0.0f;
            mPlace.maxZoom = (!placeCursor.isNull(13)) ? placeCursor.getFloat(13) : 0.0f;
            mPlace.type = placeCursor.getString(14);
            placeCursor.close();

            if (mPlace.backgroundImageURL != null) {
                // The stored URL is swapped for a local file path from ImageCaching.
                mPlace.backgroundImageURL = ImageCaching.localPathForURL(getActivity(), mPlace.backgroundImageURL, true);
            }

            // Routing needs both a routeConnections row with this place's serverId as start or end
            // and the mapRouting feature, which defaults to off.
            mMapHasRouting = FMDatabase.queryHasResults(activity, "SELECT rowid FROM routeConnections WHERE startPlaceId = ? OR endPlaceId = ? LIMIT 1", new String[] { mPlace.serverId, mPlace.serverId }) && SyncEngine.isFeatureEnabled(activity, "mapRouting", false);
        }

        // Help priority: a map opened from the hit list wins, then routing maps, then the generic
        // maps help.
        if (args != null && args.getBoolean("fromHitList", false)) {
            helpManager.trigger("ch_tmpl_quicklist_map");
        } else if (mMapHasRouting) {
            helpManager.trigger("ch_tmpl_map_routing");
        } else {
            helpManager.trigger("ch_tmpl_maps");
        }

        // see if we need to scroll to an initial booth
        Long boothId = null;
        if (args.containsKey("initialBoothId")) {
            boothId = args.getLong("initialBoothId");
        } else if (args.containsKey("initialBoothServerId") && args.getString("initialBoothServerId") != null) {
            Cursor c = FMDatabase.getDatabase(getActivity()).rawQuery("SELECT rowid FROM booths WHERE serverId = ?", new String[] { args.getString("initialBoothServerId") });
            if (c.moveToFirst()) {
                boothId = c.getLong(0);
            }
            c.close();
        } else if (ShellUtils.getSharedPreferences(getActivity(), "Prefs", Activity.MODE_PRIVATE).contains("selectedBooth")) {
            boothId = ShellUtils.getSharedPreferences(getActivity(), "Prefs", Activity.MODE_PRIVATE).getLong("selectedBooth", 0l);
        }
        // Only the fact that a booth was found is kept; the child fragment gets the same arguments
        // and uses setFocusOnInitialBooth to focus it.
        if (boothId != null) {
            mHasInitialBooth = true;
        }
    }

    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {

        // Buttons are added only for places whose type is "dynamic".
        if (mPlace == null || (mPlace != null && !"dynamic".equals(mPlace.type))) {
            return;
        }
        // The filter button needs the mapFilters feature (on by default), exactly one exhibit map,
        // existing categories, and a contentType that is null or "exhibits".
        if (SyncEngine.isFeatureEnabled(activity, "mapFilters", true) && Places.getExhibitMapsCount(activity) == 1 && PlacesFilterSelectionFragment.hasCategories(activity) && (mPlace.contentType == null || mPlace.contentType.equals("exhibits"))) {
            ImageView filter = new ImageView(activity);
            filter.setClickable(true);
            // The selected icon shows whenever a primary category greater than 0 is saved in
            // FM_Filters.
            filter.setImageDrawable(
                    (ShellUtils.getSharedPreferences(activity, "FM_Filters", activity.MODE_PRIVATE).getInt("FMPrimaryCategory", 0) > 0)
                            ? Utils.getActionBarFilterSelectedDrawable(activity)
                            : Utils.getActionBarFilterUnSelectedDrawable(activity)
            );
            filter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment f = new PlacesFilterSelectionFragment();
                    Bundle args = new Bundle();
                    args.putString("context", CAPTION_CONTEXT);
                    f.setArguments(args);
                    if (activity != null && activity instanceof FragmentLauncher) {
                        ((PanesActivity) activity).addFragment(AcceleratedMapWrapperFragment.this, f);
                    }
                }
            });
            menuItems.add(filter);
        } else if (mMapHasRouting) {
            ImageView routing = new ImageView(activity);
            routing.setClickable(true);
            routing.setImageDrawable(Utils.getActionBarDrawable(activity, R.drawable.search_ab));
            routing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment f = new ExhibitorSearchFragment();
                    // Extra keys are added to the bundle returned by getArguments, which is then
                    // passed to the search fragment.
                    Bundle args = getArguments();
                    // When the child has an initial booth and either a booth is selected or a
                    // current location is known, that booth's rowid is saved as selectedBooth so
                    // the search can route from it.
                    if (mCurrentFragment != null && mCurrentFragment.mInitialBooth != null && (mCurrentFragment.mAnyBoothSelected || mCurrentFragment.mCurrentMapLocation != null)) {
                        SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Activity.MODE_PRIVATE);
                        prefs.edit().putLong("selectedBooth", mCurrentFragment.mInitialBooth.rowid).commit();
                        args.putBoolean("routing", true);
                    } else if (mCurrentFragment != null && mCurrentFragment.mInteractiveEndLocation != null) {
                        args.putBoolean("routing",  true);
                    }

                    System.gc();

                    // Uses the child's place id when a child exists, otherwise the id loaded by
                    // loadPlace.
                    args.putLong("comingFromPlace", mCurrentFragment != null ? mCurrentFragment.mPlace.id : mPlace.id);
                    f.setArguments(args);
                    if (activity != null && activity instanceof FragmentLauncher) {
                        ((PanesActivity) activity).addFragment(AcceleratedMapWrapperFragment.this, f);
                    }
                }
            });
            menuItems.add(routing);
        }
    }

    public void setHidden(boolean hidden) {
        mIsHidden = hidden;
    }

    private void createWrappedFragment() {
        // create the map fragment after 500 ms, unless this fragment was paused again by then
        Handler h = new Handler();
        // The runnable is not cancelled on pause; the mIsPaused check inside it does that job.
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!mIsPaused) {
                    // Removing first means that two runnables queued by quick resume cycles still
                    // leave just one child map fragment.
                    removeWrappedFragment(false);

                    if (mCurrentFragment == null) {
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        mCurrentFragment = new AcceleratedMapFragment();
                        mCurrentFragment.setArguments(mSavedArgs);
                        // The camera is restored only when setCameraDetails has supplied all three
                        // values.
                        if (mRestartX != null && mRestartY != null && mRestartCamSize != null) {
                            mCurrentFragment.setCameraRestart(mRestartX, mRestartY, mRestartCamSize);
                        }
                        if (mMoveNoteId != null) {
                            mCurrentFragment.setMoveNoteId(mMoveNoteId);
                            mMoveNoteId = null;
                            // display a toast explaining what to do
                            Toast.makeText(getActivity(), SyncEngine.localizeString(getActivity(), "Move Note Explaination", "Tap a new location to move the note.", CAPTION_CONTEXT), Toast.LENGTH_LONG).show();
                        }
                        // Passed on each creation, even when null.
                        mCurrentFragment.setSavedRoute(mSavedRoute);

                        if (mHasInitialBooth) {
                            mCurrentFragment.setFocusOnInitialBooth();
                            mHasInitialBooth = false;
                        }

                        ft.add(R.id.map_content, mCurrentFragment, mCurrentFragment.getFragmentId());
                        ft.commit();
                    }
                }
            }

        }, 500);
    }

    private void removeWrappedFragment(boolean skipIfAlreadyPaused) {
        // With skipIfAlreadyPaused false the child is always removed; with true it is removed only
        // if the child is not yet paused.
        if (mCurrentFragment != null && (!skipIfAlreadyPaused || (skipIfAlreadyPaused && !mCurrentFragment.isPaused()))) {
            FragmentManager fm = getChildFragmentManager();
            Fragment f = fm.findFragmentByTag(mCurrentFragment.getFragmentId());
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(f);
            // commitAllowingStateLoss lets the removal go through even after the activity state
            // has been saved, where commit would throw.
            ft.commitAllowingStateLoss();
            mCurrentFragment = null;
        }
    }

    /**
     * Takes effect for the next child built by createWrappedFragment, unless onCreateView replaces
     * it first.
     */
    public void setSavedArgs(Bundle args) {
        mSavedArgs = args;
    }

    public void setSavedRoute(MapRoute route) {
        mSavedRoute = route;
    }

    /**
     * Stored for the next child; a map fragment already showing is not moved.
     */
    public void setCameraDetails(float x, float y, float camSize) {
        mRestartX = x;
        mRestartY = y;
        mRestartCamSize = camSize;
    }

    /**
     * Used once by the next child creation, which also shows a toast telling the user to tap a new
     * location.
     */
    public void setMoveNoteId(Long id) {
        mMoveNoteId = id;
    }
}
