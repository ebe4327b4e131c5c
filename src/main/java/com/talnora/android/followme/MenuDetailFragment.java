package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnora.android.followme.gagohs2015.R;

/** A page of the message-center menu (layout message_center_detail) under its own navigation bar. */
public abstract class MenuDetailFragment extends FMTemplateFragment {
	protected MessageCenterNav messageCenterNav;

	public MenuDetailFragment(String tag) {
		fragmentTag = tag;
		useActionBar = false;
		leftPaneFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
	}

	protected void initNav(String title) {
		messageCenterNav = new MessageCenterNav(this, findViewById(R.id.message_center_navbar), title, false);
	}

	/** Shows the page, or goes back when there is nothing to show (html null). */
	protected void showPage(String html) {
		if (html == null) {
			messageCenterNav.back(true);
		} else {
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		}
	}
}
