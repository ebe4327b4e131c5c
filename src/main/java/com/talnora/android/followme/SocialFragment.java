/*
 * Builds a tabbed social screen from the show record's "social_screen_features" array. Each entry
 * becomes a page (Twitter feed, RSS feed, web URL or pictures) keyed by its name, plus a matching
 * tab, and both go to a pager tab controller and tab bar. The fragment then serves as parent
 * controller for those pages, passing their requests to launch fragments, activities and URLs, and
 * to update the action bar, back to the hosting activity. Activity results for choosing, taking
 * and uploading photos go to static SocialPictures handlers, and uploads also get on-screen
 * feedback.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.talnora.android.followme.FlexibleActionBar.Tab;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Pager.PagerTabBar;
import com.talnora.android.followme.Pager.PagerTabController;
import com.talnora.android.followme.gagohs2015.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialFragment extends TimedFragment implements Page.ParentController
{
    public static final String TAG = "SocialFragment";

    private static final String STATS_SCREEN_IDENTIFIER = "Social Screen";

    private static final int PHOTO_PREVIEW_SIZE = 300;
    
    /**
     * These are matched against each entry's "service" field; an entry with any other value gets
     * no page and no tab.
     */
    public static final String SERVICE_TWITTER = "Twitter";
    public static final String SERVICE_RSS = "RSS";
    public static final String SERVICE_URL = "URL";

    public static final String SERVICE_PICTURES = "Pictures";

    PagerTabBar tabBar;
    PagerTabController tabController;

    ViewPager pager;
    TabWidget tabWidget;
    ImageView moreButton;

    public SocialFragment() {
        fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The lookups below read from parentView, so this base call with the tabbed_pager layout
        // must come first.
        super.onCreateView(inflater, container, savedInstanceState, R.layout.tabbed_pager);
        
        pager = (ViewPager) parentView.findViewById(R.id.pager);
        // ViewPager treats a limit below 1 as 1, so adjacent pages are still kept alive.
        pager.setOffscreenPageLimit(0);
        
        tabWidget = (TabWidget) parentView.findViewById(R.id.tabbar);
        moreButton = (ImageView) parentView.findViewById(R.id.more_button);

        return parentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction(STATS_SCREEN_IDENTIFIER);
        setHasOptionsMenu(true);

        // optJSONArray gives null when the key is missing or not an array; then no tabs are built,
        // but the controller and bar are still created with empty collections.
        JSONArray tabsJson = SyncEngine
                .getShowRecord(activity)
                .optJSONArray("social_screen_features");
            
        // LinkedHashMap keeps JSON order for the pages. A repeated name replaces the earlier page
        // in the map, while tabList still gets both tabs.
        Map<String, Page> pageList = new LinkedHashMap<String, Page>();
        List<Tab> tabList = new ArrayList<Tab>();
        if(tabsJson != null) {
            for(int i = 0; i < tabsJson.length(); i++) {
                // Elements must be JSON objects, since the result is used without a null check.
                JSONObject tabJson = tabsJson.optJSONObject(i);
                // A missing key gives "", which matches no service constant.
                String service = tabJson.optString("service");
                String name = tabJson.optString("name");
                String icon = tabJson.optString("icon");
                // If a local cached copy exists, the tab uses its URI; otherwise cacheURL is
                // called and the tab keeps the remote URL.
                Uri uri = ImageCaching.localURLForURL(activity, icon, false);
                if(uri == null) {
                    ImageCaching.cacheURL(activity, icon, null);
                } else {
                    icon = uri.toString();
                }

                // A JSON null comes back from optString as the text "null"
                String target = tabJson.optString("target", null);
                // A missing key already yields the null fallback, so either way target ends up
                // null for the RSS and URL pages.
                if ("null".equals(target)) {
                  target = null;
                }

                // Defaults to true when absent; only URL pages use it.
                boolean controlVisibility = tabJson.optBoolean("control_visibility", true);
                
                // These checks are separate ifs, but a service equals at most one constant, so
                // each entry adds at most one page. For example, {"service":"RSS","name":"News"}
                // adds a SocialRssFeed keyed "News" and Tab("News","News",icon).
                if(SERVICE_TWITTER.equals(service)) {
                    Page page = new SocialTwitterFeed(this, name);
                    pageList.put(name, page);
                    tabList.add(new Tab(name, name, icon));
                }
                if(SERVICE_RSS.equals(service)) {
                    Page page = new SocialRssFeed(this, name, target);
                    pageList.put(name, page);
                    tabList.add(new Tab(name, name, icon));
                }
                if(SERVICE_URL.equals(service)) {
                    Page page = new UrlPage(this, name, target, controlVisibility);
                    pageList.put(name, page);
                    tabList.add(new Tab(name, name, icon));
                }
                if(SERVICE_PICTURES.equals(service)) {
                    Page page = new SocialPictures(this, name);
                    pageList.put(name, page);
                    tabList.add(new Tab(name, name, icon));
                }
            }
        }

        // The tab widget and more button are attached to the bar before load() is called.
        tabController = new PagerTabController(activity, pager, pageList);
        tabBar = new PagerTabBar(activity, tabController, tabList);
        tabBar.setTabWidget(tabWidget);
        tabBar.setMoreButton(moreButton);
        tabBar.load();
    }
    
    @Override
    public void updateActionBar(String title) {
        setActionBarTitle(title);
        removeMenuItems();
        actionbarMenuItems = new ArrayList<View>();
        populateActionBarMenuItems(actionbarMenuItems);
        setMenuItems();
    }

    @Override
    public void launchFragment(Fragment fragment) {
        addFragment(fragment);
    }
    
    @Override
    public void launchActivityForResult(Intent intent, int requestCode) {
      startActivityForResult(intent, requestCode);
    }
    
    @Override
    public void launchActivity(Intent intent) {
      startActivity(intent);
    }
    
    @Override
    public void finishActivity() {
      getActivity().finish();
    }

    @Override
    public void handleUrl(String url) {
        // The string is parsed into a Uri, and this fragment is passed along as the controller for
        // whatever gets launched.
        PanesURILauncher.launchUri(activity, Uri.parse(url), this);
    }

    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        Page current = tabController.getCurrentPage();
        // With no pages there is no current page, so the menu list stays empty.
        if(current != null) {
            current.updateMenuItems(menuItems);
        }
    }

    @Override
    public Context getContext() {
        // Returns the hosting activity, which is null while the fragment is detached.
        return getActivity();
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        getActivity().runOnUiThread(runnable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Choosing and taking a picture are handled only on RESULT_OK; a null intent is forwarded
        // as a null Uri.
        if (resultCode == Activity.RESULT_OK && requestCode == FMPanesActivity.RequestCodes.SOCIAL_PHOTOS_SELECT_PICTURE) {
            SocialPictures.onChoosePicture(activity, data != null ? data.getData() : null);
        }
        else if (resultCode == Activity.RESULT_OK && requestCode == FMPanesActivity.RequestCodes.SOCIAL_PHOTOS_TAKE_PICTURE) {
            SocialPictures.onTakePicture(activity, data != null ? data.getData() : null);
        }
        else if (requestCode == FMPanesActivity.RequestCodes.SOCIAL_PHOTO_UPLOAD) {
            if (resultCode == Activity.RESULT_OK) {
                Crouton.makeText(activity, SyncEngine.localizeString(activity, "Your picture has been uploaded."), Style.CONFIRM).show();
                UserDatabase.logAction(activity, "Photo Upload Successful", STATS_SCREEN_IDENTIFIER);
                // After a successful upload, pictures are refreshed only if the connection is up
                // and not captured.
                ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                    @Override
                    public void onConnectionDetermined(boolean connected, boolean captured) {
                        if (connected && !captured) {
                            SocialPictures.updatePictures(activity);
                        }
                    }
                });
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                // Only RESULT_CANCELED reports a failure; any other non-OK upload result shows
                // nothing.
                Crouton.makeText(activity, SyncEngine.localizeString(activity, "There was an error uploading this picture. Please try again later."), Style.ALERT).show();
                UserDatabase.logAction(activity, "Photo Upload Failed", STATS_SCREEN_IDENTIFIER);
            }
        }
    }
}
