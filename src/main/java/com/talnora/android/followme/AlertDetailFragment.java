/*
 * The fragment shows one alert in a web view. onCreateView chooses the layout from "inSidebar",
 * and onActivityCreated sets up the title or the message-center nav bar, then starts
 * LoadAlertTask. The task looks up the alert off the UI thread, marks it read, and fills the
 * "Alerts" template section by section. onPostExecute then either loads the HTML or, when the
 * alert is missing, navigates back.
 */
package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.PanesActivity;

import java.text.SimpleDateFormat;

/**
 * One alert (arguments "serverid" or "id", "type"; see AlertsActivity.getAlert): title, time and
 * text, with a link for a beacon alert that has one. Showing it marks it read. It sits in the
 * message-center menu unless "inSidebar" is false; "fromNotification" opens the menu.
 */
public class AlertDetailFragment extends FMTemplateFragment {
	public static final String TAG = "AlertDetailFragment";
	private static final String CAPTION_CONTEXT = "Alerts";

	private MessageCenterNav messageCenterNav;

	public AlertDetailFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This is read here, not later, because it chooses the layout. It defaults to true when
		// the argument is absent.
		inSidebar = getArguments().getBoolean("inSidebar", true);
		return inSidebar ? super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail)
				: super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Alert");
		String title = SyncEngine.localizeString(activity, "Alert", "Alert", CAPTION_CONTEXT);
		if (inSidebar) {
			// In sidebar mode the nav bar from message_center_detail carries the title and the
			// back action; otherwise the action bar shows the title.
			messageCenterNav = new MessageCenterNav(this, findViewById(R.id.message_center_navbar), title, false);
			PanesActivity panes = (PanesActivity) activity;
			// The menu is shown only for a notification launch, and only when it is not already
			// open.
			if (getArguments().getBoolean("fromNotification", false) && !panes.isMenuOpen()) {
				panes.showMenu();
			}
		} else {
			setActionBarTitle(title);
		}
		new LoadAlertTask().execute();
	}

	private class LoadAlertTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			Alert alert = AlertsActivity.getAlert(activity, getArguments());
			if (alert == null) return null;
			setTimedId(alert.serverId);
			// Only an unread alert is written back. The message-center entry and the dashboard are
			// then refreshed so they show the new read state.
			if (!alert.read) {
				alert.markAsRead(activity);
				MessageCenterFragment.updateAlert(activity, alert);
				ScreenRendererActivity.reloadDashboard(activity);
			}
			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT);
			tpl.assign("DETAILTYPE", "alert");
			tpl.assign("SECTIONCLASS", "header");
			// String.valueOf turns a null title into the text "null" rather than throwing.
			tpl.assign("TEXT", TextUtils.htmlEncode(String.valueOf(alert.title)));
			tpl.parse("main.content.section.item.title");
			tpl.parse("main.content.section.item");
			SimpleDateFormat format = Utils.getDateTimeFormat(activity);
			// The time is shown in the show's time zone, not the device's.
			format.setTimeZone(FMDatabase.getTimeZone(activity));
			tpl.assign("TEXT", format.format(alert.date));
			tpl.parse("main.content.section.item.heading");
			tpl.parse("main.content.section.item");
			String description = AlertConveniences.getAlertDescription(activity, alert);
			if (description != null && description.length() > 0) {
				tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, description, 2));
				tpl.parse("main.content.section.item.paragraph");
				tpl.parse("main.content.section.item");
			}
			if (alert instanceof IBeaconAlert) {
				String url = ((IBeaconAlert) alert).actionUrl;
				// The literal string "null" is treated the same as a missing link.
				if (url != null && url.length() > 0 && !url.equals("null")) {
					tpl.assign("BTNCLASS", "alert");
					tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "More Info", "More Info", CAPTION_CONTEXT));
					tpl.assign("BTNURL", TextUtils.htmlEncode(url));
					tpl.parse("main.content.section.item.link");
					tpl.parse("main.content.section.item");
				}
			}
			tpl.parse("main.content.section");
			tpl.parse("main.content");
			return finishParsingTemplate(tpl);
		}

		@Override
		protected void onPostExecute(String html) {
			// A null result means no alert matched the arguments. In sidebar mode the nav bar goes
			// back; otherwise this fragment is popped.
			if (html != null) {
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			} else if (messageCenterNav != null) {
				messageCenterNav.back(true);
			} else {
				popLastFragment();
			}
		}
	}
}
