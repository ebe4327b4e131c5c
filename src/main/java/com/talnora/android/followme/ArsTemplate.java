package com.talnora.android.followme;

import android.os.Bundle;

/**
 * Activity base of the audience response screens (legacy theme): reads the "scheduleId" extra,
 * polls the session's open question while in front and shows the connection state through the
 * page's Ars.setStatus(colour, message).
 */
public abstract class ArsTemplate extends FMTemplateTheme implements Ars.PollListener {
	protected String scheduleId;
	private Ars.Poller poller;

	@Override
	public void onCreate(Bundle savedInstanceState, String tplName) {
		super.onCreate(savedInstanceState, tplName);
		scheduleId = getIntent().getStringExtra("scheduleId");
	}

	public abstract void onPollComplete(String result, String qId, String qText);

	@Override
	protected void onResume() {
		super.onResume();
		poller = new Ars.Poller(this, scheduleId, this);
		poller.start();
	}

	@Override
	protected void onPause() {
		poller.stop();
		super.onPause();
	}

	protected void setConnectivityIndicatiorGreen(String msg) {
		setStatus("green", msg);
	}

	protected void setConnectivityIndicatiorRed(String msg) {
		setStatus("red", msg);
	}

	private void setStatus(String colour, String msg) {
		webView.loadUrl(Ars.statusScript(this, colour, msg));
	}
}
