package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the audience response panes: reads the "scheduleId" argument, polls the session's open
 * question while the pane is in front (onPollComplete) and shows the connection state through the
 * page's Ars.setStatus(colour, message).
 */
public abstract class ArsTemplateFragment extends FMTemplateFragment implements Ars.PollListener {
	protected String scheduleId;
	private Ars.Poller poller;
	/** This pane's own page: FMTemplateFragment.webView is the page made last, which may be another pane's. */
	private WebViewMod page;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int resource) {
		View v = super.onCreateView(inflater, container, savedInstanceState, resource);
		page = webView;
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		scheduleId = getArguments().getString("scheduleId");
		setActionBarTitle(Ars.getArsSessionTitle(activity, scheduleId));
	}

	public abstract void onPollComplete(String result, String qId, String qText);

	@Override
	public void onResume() {
		super.onResume();
		poller = new Ars.Poller(activity, scheduleId, this);
		poller.start();
	}

	@Override
	public void onPause() {
		poller.stop();
		super.onPause();
	}

	protected void setConnectivityIndicatiorGreen(String msg) {
		setStatus("green", msg);
	}

	protected void setConnectivityIndicatiorYellow(String msg) {
		setStatus("yellow", msg);
	}

	protected void setConnectivityIndicatiorRed(String msg) {
		setStatus("red", msg);
	}

	private void setStatus(String colour, String msg) {
		if (page != null) {
			page.loadUrl(Ars.statusScript(activity, colour, msg));
		}
	}

	/** Answers need a filled-out profile: offers to open My Profile. */
	protected void displayMyProfileRequiredDialog() {
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Profile Required"))
				.setMessage(SyncEngine.localizeString(activity, "arsProfileRequired", "Please fill out your profile before answering."))
				.setPositiveButton(SyncEngine.localizeString(activity, "My Profile"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://myProfile"), ArsTemplateFragment.this);
					}
				})
				.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), null)
				.show();
	}
}
