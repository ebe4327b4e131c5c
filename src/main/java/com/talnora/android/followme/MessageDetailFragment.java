/*
 * Loads one inbox message in a background task, marks it read and renders sender, subject, date
 * and body through the "message" template. The task also keeps the sender id and subject in
 * fields. After the page is shown, those fields feed the Reply menu item, which opens a
 * SendMessageFragment addressed to the sender.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.talnora.android.followme.Template.Template;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One message of the user's inbox in the message-center menu (argument "id" = userMessages rowid,
 * or "serverId"): marks it read and shows sender, subject, date and text, with a reply.
 */
public class MessageDetailFragment extends MenuDetailFragment {
	public static final String TAG = "MessageDetailFragment";
	private static final String CAPTION_CONTEXT = "MessageCenter";

	private String fromAttendeeId;
	private String subject;

	public MessageDetailFragment() {
		super(TAG);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Message View");
		initNav(SyncEngine.localizeString(activity, "Message"));
		new LoadMessageTask().execute();
	}

	private class LoadMessageTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			Bundle args = getArguments();
			// The message is looked up by either key. An absent "id" falls back to 0 and an absent
			// "serverId" to an empty string, so one argument is enough.
			String[] ids = new String[] { Long.toString(args.getLong("id", 0)), args.getString("serverId", "") };
			// The read flag is set before the row is selected, so the refresh in onPostExecute
			// runs after the change.
			UserDatabase.getDatabase(activity).execSQL("UPDATE userMessages SET read = 1 WHERE rowId = ? OR serverId = ?", ids);
			Cursor message = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT fromAttendeeId, subject, message, date, serverId FROM userMessages WHERE rowId = ? OR serverId = ?", ids);
			if (!message.moveToFirst()) {
				message.close();
				return null;
			}
			// These fields are set here in the background and read later by reply(), which only
			// becomes reachable once a message was found.
			fromAttendeeId = message.getString(0);
			subject = message.isNull(1) ? "" : message.getString(1);
			setTimedId(message.getString(4));
			Cursor friend = UserDatabase.getDatabase(activity).rawQuery("SELECT firstName, lastName FROM friends WHERE serverId = ?", new String[] { fromAttendeeId });
			// A sender found in friends is shown by name, linked to <scheme>://friend?id=<id>.
			// Otherwise the encoded raw id is shown.
			String from = friend.moveToFirst()
					? "<a href=\"" + SyncEngine.urlscheme(activity) + "://friend?id=" + TextUtils.htmlEncode(fromAttendeeId) + "\">"
							+ TextUtils.htmlEncode(friend.getString(0) + " " + friend.getString(1)) + "</a>"
					: TextUtils.htmlEncode(String.valueOf(fromAttendeeId));
			friend.close();

			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, "message", null);
			row(tpl, "From", from);
			if (subject.trim().length() > 0) row(tpl, "Subject", TextUtils.htmlEncode(subject));
			SimpleDateFormat format = Utils.getDateTimeFormat(activity);
			format.setTimeZone(FMDatabase.getTimeZone(activity));
			// The stored date is in seconds and Date takes milliseconds, hence * 1000.
			row(tpl, "Date", format.format(new Date(message.getLong(3) * 1000)));
			tpl.parse("main.attributes");
			if (!message.isNull(2)) {
				tpl.assign("MSGBODY", Utils.convertPlainTextToHtml(activity, message.getString(2), 2));
				tpl.parse("main.msgbody");
			}
			message.close();
			return finishParsingTemplate(tpl);
		}

		/**
		 * The value is inserted as it is, so callers pass text that is already HTML: the from
		 * link, the encoded subject or the formatted date.
		 */
		private void row(Template tpl, String name, String value) {
			tpl.assign("ATTRNAME", SyncEngine.localizeString(activity, name));
			tpl.assign("ATTRVALUE", value);
			tpl.parse("main.attributes.row");
		}

		@Override
		protected void onPostExecute(String html) {
			// The Reply item is added only for a found message. For null, showPage has already
			// gone back.
			MessageCenterFragment.refreshMessages(activity);
			ScreenRendererActivity.updateNotifications(activity);
			showPage(html);
			if (html == null) return;
			messageCenterNav.addMenuItem(Utils.menuText(activity, SyncEngine.localizeString(activity, "Reply"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reply();
				}
			}));
		}
	}

	/** Writes back to the sender, with "Re: " before the subject unless it is there already. */
	private void reply() {
		// With "Re" localized as "Re", a subject "Lunch" becomes "Re: Lunch", "Re: Lunch" stays as
		// it is, and an empty subject gives "Re: ".
		String re = SyncEngine.localizeString(activity, "Re") + ": ";
		Fragment compose = new SendMessageFragment();
		Bundle args = new Bundle();
		args.putString("id", fromAttendeeId);
		args.putString("subject", subject.startsWith(re) ? subject : re + subject);
		compose.setArguments(args);
		messageCenterNav.openInMenu(compose);
	}
}
