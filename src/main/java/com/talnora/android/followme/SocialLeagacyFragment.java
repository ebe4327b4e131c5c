/*
 * Builds the tabs of the social screen for a show. A Twitter page is added only when the show
 * record has a nonempty twitter_hash_tag, and a Pictures page is always added. Pages and tabs are
 * both keyed by the localized title. The controller and the tab bar are then attached to the
 * pager, tab widget and more button from SocialFragment, and load() is called last, once
 * everything is wired.
 */
package com.talnora.android.followme;

import android.os.Bundle;

import com.talnora.android.followme.FlexibleActionBar.Tab;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Pager.PagerTabBar;
import com.talnora.android.followme.Pager.PagerTabController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The social screen of a show without social_screen_features: the hashtag's tweets (when the show
 * has a twitter_hash_tag) and the pictures.
 */
public class SocialLeagacyFragment extends SocialFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// LinkedHashMap keeps insertion order, so the pages line up with the tabs: Twitter first
		// when present, then Pictures.
		Map<String, Page> pages = new LinkedHashMap<String, Page>();
		List<Tab> tabs = new ArrayList<Tab>();
		if (SyncEngine.getShowRecord(activity).optString("twitter_hash_tag", "").length() > 0) {
			String twitter = SyncEngine.localizeString(activity, "Twitter");
			pages.put(twitter, new SocialTwitterFeed(this, twitter));
			tabs.add(new Tab(twitter, twitter));
		}
		String pictures = SyncEngine.localizeString(activity, "Pictures");
		pages.put(pictures, new SocialPictures(this, pictures));
		tabs.add(new Tab(pictures, pictures));
		tabController = new PagerTabController(activity, pager, pages);
		tabBar = new PagerTabBar(activity, tabController, tabs);
		tabBar.setTabWidget(tabWidget);
		tabBar.setMoreButton(moreButton);
		tabBar.load();
	}
}
