/*
 * Hosts a single SocialTwitterFeed page in a plain FrameLayout and acts as that page's parent
 * controller. The page's requests to open links, fragments and activities, to run UI work and to
 * change the title are passed to this fragment and its activity. The feed is built, attached and
 * shown in onActivityCreated, and its menu items become this fragment's action bar items.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talnora.android.followme.Pager.Page;

import java.util.List;

/** The tweets of the show's hashtag on a screen of their own (the twitter link): one SocialTwitterFeed. */
public class TwitterListFragment extends TimedFragment implements Page.ParentController {
	public static final String TAG = "TwitterListFragment";

	private SocialTwitterFeed feed;

	public TwitterListFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment is retained across configuration changes, but a new FrameLayout is still
		// made each time its view is created.
		setRetainInstance(true);
		parentView = new FrameLayout(inflater.getContext());
		return parentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Twitter");
		feed = new SocialTwitterFeed(this, SyncEngine.localizeString(activity, "Twitter"));
		View list = feed.getView(activity);
		// The feed view is detached from any earlier parent first, because a view can have only
		// one parent and addView would throw otherwise.
		if (list.getParent() != null) ((ViewGroup) list.getParent()).removeView(list);
		((ViewGroup) parentView).addView(list);
		feed.onShow();
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		// Uses feed, so this needs onActivityCreated to have run first.
		feed.updateMenuItems(menuItems);
	}

	public void handleUrl(String url) {
		PanesURILauncher.launchUri(activity, Uri.parse(url), this);
	}

	public void finishActivity() {
		activity.finish();
	}

	public void launchFragment(Fragment fragment) {
		addFragment(fragment);
	}

	public void launchActivity(Intent intent) {
		startActivity(intent);
	}

	public void launchActivityForResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	public void runOnUiThread(Runnable runnable) {
		activity.runOnUiThread(runnable);
	}

	public void updateActionBar(String title) {
		setActionBarTitle(title);
	}

	public Context getContext() {
		return activity;
	}
}
