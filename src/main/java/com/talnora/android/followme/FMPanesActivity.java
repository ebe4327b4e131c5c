/*
 * Hosts the multi-pane screen and acts as the switchboard between its fragments. Each listener
 * callback looks up sibling fragments by tag in the support fragment manager and touches them only
 * when they are found and added, so a pane that isn't on screen is skipped. Activity results are
 * routed by request-code range to the fragment that started the request, while codes 291 and 294
 * are handled here through the image chooser. Picture requests keep their listener, chooser type
 * and returned file path in fields, so a result that arrives after the chooser manager is gone can
 * rebuild it. On panes tablets, menu preparation and three menu items are also forwarded to a
 * fragment before the base class handles them.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.mivarix.paneslayout.PanesActivity;

public class FMPanesActivity extends PanesActivity implements EditEventFragment.ScheduleItemListener, ExhibitorsListFragment.OnExhibitorUpdatedListener,
        EventsListFragment.OnEventBookmarkToggledListener, ScreenRendererFragment.RefreshDashboardListener, SurveyFragment.SurveyParentActivity {

    /**
     * Either 291 (set by selectPicture) or 294 (set by takePicture); reinitializeImageChooser
     * reuses it to rebuild the manager.
     */
    private int chooserType;
    /**
     * Path returned by ImageChooserManager.choose(), kept so reinitializeImageChooser can hand it
     * back to a new manager.
     */
    private String filePath;
    /**
     * Created anew on each getPicture call and null until then, which onActivityResult checks
     * before submitting a result.
     */
    private ImageChooserManager imageChooserManager;
    private ImageChooserListener imageChooserListener;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button goes straight to the base class with no forwarding.
        if (item.getItemId() == android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else {
            if (Utils.isPanesTablet(this)) {
                String title = item.getTitle().toString();
                if (title != null) {
                    // Only these three titles reach the dashboard, and the base class still
                    // handles the item afterwards, so the dashboard's handling comes in addition
                    // to it, not instead.
                    if (title.equals("Sync_") || title.equals("Search_") || title.equals("Settings_")) {
                        // Flushes committed but pending transactions so that a dashboard fragment
                        // added moments ago is found by the tag lookup below.
                        getSupportFragmentManager().executePendingTransactions();
                        Fragment dashboardFrag = getSupportFragmentManager().findFragmentByTag("ScreenRendererFragment");
                        if (dashboardFrag != null && dashboardFrag.isAdded()) {
                            dashboardFrag.onOptionsItemSelected(item);
                        }

                    }
                }
            }
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (Utils.isPanesTablet(this)) {
            // Lets the fragment in the active pane adjust the shared menu before the base class
            // finishes preparing it; phones skip this.
            String activeFramentTag = getActiveFragmentTag();
            Fragment activeFragment = getSupportFragmentManager().findFragmentByTag(activeFramentTag);
            if (activeFragment != null && activeFragment.isAdded()) {
                activeFragment.onPrepareOptionsMenu(menu);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes fall into the ranges that onActivityResult dispatches on: 1001–1004 go to the profile
     * fragment, 1005–1009 to the social fragment and 1101–1103 to the photos grid. The two
     * protected codes, 2 and 3, lie outside every range and so reach the active fragment.
     */
    public static class RequestCodes {
        public static final int PICTURE = 1001;
        public static final int PICK_CONTACT = 1002;

        public static final int FACEBOOK_PROFILE_IMPORT = 1003;
        public static final int LINKEDIN_PROFILE_IMPORT = 1004;

        public static final int SOCIAL_INSTAGRAM_SELECT_PICTURE = 1005;
        public static final int SOCIAL_INSTAGRAM_TAKE_PICTURE = 1006;
        public static final int SOCIAL_PHOTOS_SELECT_PICTURE = 1007;
        public static final int SOCIAL_PHOTOS_TAKE_PICTURE = 1008;
        public static final int SOCIAL_PHOTO_UPLOAD = 1009;

        protected static final int MY_PROFILE_IMPORT_CONTACT = 2;
        protected static final int MY_PROFILE_CHOOSE_PROFILE_PHOTO = 3;

        public static final int PHOTOS_CHOOSE_PICTURE = 1101;
        public static final int PHOTOS_UPLOAD_PICTURE = 1102;
        public static final int PHOTOS_TAKE_PICTURE = 1103;
    }

    @Override
    public void onNewScheduleItemAdded(long currentDate) {
        // Moves the schedule pane to the day of the newly added item, but only if that pane is
        // showing.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("MyScheduleFragment");

        if (fragment != null && fragment.isAdded()) {
            MyScheduleFragment schedule = (MyScheduleFragment) fragment;
            schedule.navigateToDay(currentDate);
        }
    }

    @Override
    public void onScheduleItemDeleted() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("MyScheduleFragment");

        if (fragment != null && fragment.isAdded()) {
            MyScheduleFragment schedule = (MyScheduleFragment) fragment;
            schedule.refresh();
        }
    }

    @Override
    public void onExhibitorUpdatedUpdated(Fragment f, String exhibitorServerId) {
        // Keeps the list and detail panes in step: a change made in the list refreshes the
        // detail's bookmark and visited state, and a change made in the detail rebuilds the list.
        // Any other tag, or a fragment with no tag, updates nothing. exhibitorServerId is not used
        // here.
        String tag = f.getTag();
        if (tag != null) {
            if (tag.equals("ExhibitorsListFragment")) {
                ExhibitorDetailFragment fragment = (ExhibitorDetailFragment) getSupportFragmentManager().findFragmentByTag("ExhibitorDetailFragment");
                if (fragment != null && fragment.isAdded()) {
                    fragment.updateBookmarkUI();
                    fragment.updateVisitedUI();
                }
            } else if (tag.equals("ExhibitorDetailFragment")) {
                ExhibitorsListFragment fragment = (ExhibitorsListFragment) getSupportFragmentManager().findFragmentByTag("ExhibitorsListFragment");
                if (fragment != null && fragment.isAdded()) {
                    fragment.updateList();
                }
            }
        }
    }

    @Override
    public void onEventBookmarkToggled(Fragment f, long scheduleId) {
        // Refreshes the two event views other than the one that toggled the bookmark. For example,
        // a toggle in EventDetailFragment updates the events list and current events but not the
        // detail itself. scheduleId is not used.
        String tag = f.getTag();

        if (tag != null) {
            if (tag.equals("EventsListFragment")) {
                updateEventDetail();
                updateCurrentEvents();
            } else if (tag.equals("EventDetailFragment")) {
                updateEventsList();
                updateCurrentEvents();
            } else if (tag.equals("CurrentEventsFragment")) {
                updateEventDetail();
                updateEventsList();
            }
        }
    }

    private void updateEventsList() {
        EventsListFragment eventsList = (EventsListFragment) getSupportFragmentManager().findFragmentByTag("EventsListFragment");

        if (eventsList != null && eventsList.isAdded()) {
            eventsList.updateUI();
        }
    }

    private void updateEventDetail() {
        EventDetailFragment eventDetail = (EventDetailFragment) getSupportFragmentManager().findFragmentByTag("EventDetailFragment");

        if (eventDetail != null && eventDetail.isAdded()) {
            eventDetail.updateBookmarkUI();
        }
    }

    private void updateCurrentEvents() {
        CurrentEventsFragment currentEvents = (CurrentEventsFragment) getSupportFragmentManager().findFragmentByTag("CurrentEventsFragment");

        if (currentEvents != null && currentEvents.isAdded()) {
            currentEvents.updateUI();
        }
    }

    @Override
    public void refreshDashboard(TimedFragment f) {
        // The dashboard is looked up under this tag, which differs from the plain tag used in
        // onOptionsItemSelected.
        String tag = "ScreenRendererFragment_dashboard";
        ScreenRendererFragment dashboardFragment = (ScreenRendererFragment) getSupportFragmentManager().findFragmentByTag(tag);

        if (dashboardFragment != null && dashboardFragment.isAdded()) {
            // reload(false) runs whichever fragment f asked for the refresh.
            dashboardFragment.reload(false);
        }
    }

    @Override
    public boolean serverHasUpdates() {
        // Reads the static flag on ScreenRendererFragment only when the menu pane holds an added
        // instance of that class; otherwise it reports no updates.
        boolean serverHasUpdates = false;

        Fragment fragment = mDelegate.getMenuFragment();
        if (fragment != null && fragment instanceof ScreenRendererFragment && fragment.isAdded()) {
            serverHasUpdates = ScreenRendererFragment.serverHasUpdates;
        }

        return serverHasUpdates;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Route the result to the fragment that owns the request code range.

        if (requestCode >= RequestCodes.PICTURE && requestCode <= RequestCodes.LINKEDIN_PROFILE_IMPORT) {
            // Example: requestCode 1002 (PICK_CONTACT) lies within 1001–1004 and is handed to
            // MyProfileFragment; if that fragment isn't added, the result is dropped.
            MyProfileFragment myProfileFragment = (MyProfileFragment) getSupportFragmentManager().findFragmentByTag("MyProfileFragment");
            if (myProfileFragment != null && myProfileFragment.isAdded()) {
                myProfileFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode >= RequestCodes.SOCIAL_INSTAGRAM_SELECT_PICTURE && requestCode <= RequestCodes.SOCIAL_PHOTO_UPLOAD) {
            Fragment socialFragment = getSupportFragmentManager().findFragmentByTag("SocialFragment");
            if (socialFragment != null && socialFragment.isAdded()) {
                socialFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode >= RequestCodes.PHOTOS_CHOOSE_PICTURE && requestCode <= RequestCodes.PHOTOS_TAKE_PICTURE) {
            PhotosGridViewFragment photosGridViewFragment = (PhotosGridViewFragment) getSupportFragmentManager().findFragmentByTag("photosGridViewFragment");
            if (photosGridViewFragment != null && photosGridViewFragment.isAdded()) {
                photosGridViewFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 291 || requestCode == 294) {
            if (resultCode == RESULT_OK) {
                // If the manager is gone when the result arrives, it is rebuilt from chooserType
                // and filePath before submit, and submit then reports through the saved listener.
                if (imageChooserManager == null) {
                    reinitializeImageChooser();
                }
                imageChooserManager.submit(requestCode, data);
            } else if (resultCode != RESULT_CANCELED) {
                Toast.makeText(this, SyncEngine.localizeString(this, "Error Choosing Image"), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Any code outside the known ranges goes to the active pane's fragment, which the cast
            // requires to be a TimedFragment.
            TimedFragment fragment = (TimedFragment) getActiveFragment();

            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

        // Runs after every branch, so the active fragment's text and icon are refreshed whatever
        // the result was for.
        TimedFragment fragment = (TimedFragment) getActiveFragment();

        if (fragment != null) {
            fragment.updateText();
            fragment.updateIcon();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Opens a new UniversalSearchFragment next to the active one; returning true marks the
        // search request as handled.
        Fragment searchFragment = new UniversalSearchFragment();
        addFragment(getActiveFragment(), searchFragment);
        return true;
    }

    @Override
    public void selectPicture(ImageChooserListener listener) {
        imageChooserListener = listener;
        chooserType = 291;
        getPicture();
    }

    @Override
    public void takePicture(ImageChooserListener listener) {
        imageChooserListener = listener;
        chooserType = 294;
        getPicture();
    }

    /**
     * Builds a fresh manager for the current chooserType and then starts the chooser. Any
     * exception is printed, and filePath then keeps its previous value.
     */
    private void getPicture() {
        imageChooserManager = new ImageChooserManager(this, chooserType, SyncEngine.abbreviation(this), true);
        imageChooserManager.setImageChooserListener(imageChooserListener);
        try {
            disableSplashScreen();
            filePath = imageChooserManager.choose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike getPicture, this launches no chooser: it only restores the manager's state from
     * filePath so that submit can process the pending result.
     */
    private void reinitializeImageChooser() {
        imageChooserManager = new ImageChooserManager(this, chooserType, SyncEngine.abbreviation(this), true);
        imageChooserManager.setImageChooserListener(imageChooserListener);
        imageChooserManager.reinitialize(filePath);
    }
}
