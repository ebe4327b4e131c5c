package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.gagohs2015.R;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class MessageDetail extends FMTemplateTheme {

	private long rowid;
	String messageSubject;
	String messageBody;
	String friendFirstName;
	String friendLastName;
	String serverId;
	String friendServerId;
	long messageDate;
	private String fromAttendee;
	String fromAttendeeId;
	private String friendRowId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "message");
		defaultBar.setTitle(SyncEngine.localizeString(this, "Message"));

		setTimedAction("Message View");
		Bundle extras = this.getIntent().getExtras();
		rowid = 0;
		// A missing id extra gives 0, and the row can then still be found through serverId.
		rowid = extras.getLong("id");
		serverId = "";
		// serverId defaults to empty so the query arguments are never null.
		if(extras.getString("serverId") != null) serverId = extras.getString("serverId");
		// The message is marked read with the same rowid-or-serverId match that the SELECT below
		// uses.
		UserDatabase.getDatabase(this)
			.execSQL(
				"UPDATE userMessages SET read = 1 WHERE rowId = ? OR serverId = ?",
				new String[]{Long.toString(rowid), serverId});
        Cursor message = UserDatabase.getDatabase(this).rawQuery(
                "SELECT fromAttendeeId, date, fromExhibitorId, message, subject, rowid, serverId FROM userMessages WHERE rowid = ? OR serverId = ?",
                new String[]{Long.toString(rowid), serverId});
        // Reads the first matching row. Column indexes follow the SELECT list: 0 sender id, 1
        // date, 3 body, 4 subject, 5 rowid and 6 server id.
        message.moveToFirst();
        	fromAttendee = message.getString(0);
        	// rowid is replaced by the stored row id, so a message opened by serverId alone still
        	// has the right id for messageReply.
        	rowid = message.getLong(5);
        	setTimedId(message.getString(6));
        	// The sender's attendee id is matched as the friend's serverId, and is kept for the
        	// link handler.
        	friendServerId = message.getString(0);
         Cursor friend = UserDatabase.getDatabase(this).query(
        		"friends", new String[]{"firstName", "lastName", "rowId"}, "serverId = ?", new String[]{friendServerId}, null, null, null);
         // Without a friend row, friendRowId and the name fields stay null.
         boolean hasFriend = friend.moveToFirst();
         	if (hasFriend) friendRowId = friend.getString(2);
        	// Subject and body are stored only when they are not blank, which onResume tests
        	// through its null checks.
        	if (!message.isNull(4) && message.getString(4).trim().trim().length() > 0)
        		this.messageSubject = message.getString(4);
        	this.messageDate = message.getLong(1);
        	if (!message.isNull(3) && message.getString(3).trim().length() > 0)
        		this.messageBody = message.getString(3);
        	this.fromAttendeeId = message.getString(0);
        	if (hasFriend) {
        		this.friendFirstName = friend.getString(0);
        		this.friendLastName = friend.getString(1);
        	}
        message.close();
        friend.close();
	}

	@Override
	public void onResume() {
		super.onResume();

		tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "From"));
		// The link carries fromAttendeeId. shouldOverrideUrlLoading ignores the URL and uses
		// friendServerId, which holds the same column value.
		tpl.assign("ATTRVALUE", "<a href=\"friend://" + htmlText(this.fromAttendeeId) + "\">" +
				htmlText(this.friendFirstName) + " " + htmlText(this.friendLastName) + "</a>");
		tpl.parse("main.attributes.row");

		if (this.messageSubject != null) {
			tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Subject"));
			tpl.assign("ATTRVALUE", htmlText(this.messageSubject));
			tpl.parse("main.attributes.row");
		}
		
		SimpleDateFormat format;
		if (DateFormat.is24HourFormat(this)) {
			// The quoted literal puts "Date: " in front of the localized pattern, and the last
			// argument is the fallback pattern.
			format = new SimpleDateFormat("'Date: '" +
				SyncEngine.localizeString(this, "dateTimeFormatString24", "EEEE, MMM d HH:mm"));
		} else {
			format = new SimpleDateFormat("'Date: '" +
				SyncEngine.localizeString(this, "dateTimeFormatString", "EEEE, MMM d h:mm a"));
		}
		format.setTimeZone(FMDatabase.getTimeZone(this));
		tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Date"));
		// messageDate is stored in seconds, so 90 becomes 90,000 ms before formatting.
		tpl.assign("ATTRVALUE", format.format(new Date(this.messageDate * 1000)));
		tpl.parse("main.attributes.row");

		tpl.parse("main.attributes");

		if (this.messageBody != null) {
			tpl.assign("MSGBODY", Utils.convertPlainTextToHtml(this,
				this.messageBody, 2));
			tpl.parse("main.msgbody");
		}
		
		finishParsingTemplate();
	}

	/**
	 * String.valueOf lets a null input through as the text null, which is then HTML-escaped.
	 */
	private static String htmlText(String text) {
		return TextUtils.htmlEncode(String.valueOf(text));
	}

	/**
	 * Re-reads sender and subject for rowId and opens SendMessage with request code 0. The prefix
	 * is added unless it is already there: "Lunch" becomes "Re: Lunch", "Re: Lunch" is kept as is,
	 * and a null subject gives just "Re: ".
	 */
	public void messageReply(long rowId) {
		Cursor message = UserDatabase.getDatabase(MessageDetail.this)
			.rawQuery("SELECT fromAttendeeId, subject, message, " +
				"date FROM userMessages WHERE rowId = ?", new String[]{String.valueOf(rowId)});
		message.moveToFirst();
		String fromAttendeeId = message.getString(message.getColumnIndex("fromAttendeeId"));
		String friendMessageSubject = message.getString(message.getColumnIndex("subject"));
		message.close();
		if (friendMessageSubject == null) friendMessageSubject = "";
		Intent i = new Intent(MessageDetail.this, SendMessage.class);
		i.putExtra("id", fromAttendeeId);
		String subject = "";
		if (!friendMessageSubject.startsWith(SyncEngine.localizeString(this, "Re") + ": "))
			subject = SyncEngine.localizeString(this, "Re") + ": ";
		subject += friendMessageSubject;
		i.putExtra("subject", subject);
		startActivityForResult(i, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 maps to the success toast and -1 to the error toast. Any other code shows
		// nothing.
		switch (resultCode) {
		case 1:
			message("Message sent successfully");
			break;
		case -1:
			message("There was an error sending your message");
			break;
		default:
			break;
		}
	}

	/**
	 * Every result toast is followed by a call to SyncEngine.updateFriendsSync.
	 */
	private void message(String message) {
		Toast.makeText(this, SyncEngine.localizeString(this, message),
			Toast.LENGTH_SHORT).show();
		
		SyncEngine.updateFriendsSync(this, null);
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean handled = true;
		Uri uri = Uri.parse(url);

		if (uri.getScheme().equals("friend")) {
			Intent i;
			i = new Intent(this, FriendDetail.class);
			Cursor f = UserDatabase.getDatabase(this).rawQuery(
						"SELECT rowId FROM friends WHERE serverId = ?",
						new String[]{this.friendServerId});
					boolean found = f.moveToFirst();
	 			if (found) i.putExtra("id", Long.parseLong(
	 					Long.toString(f.getLong(0))));
		 			f.close();
			if (found) startActivity(i);
		}
		else
			handled = super.shouldOverrideUrlLoading(view, url);

		return handled;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared first so repeated prepares do not stack duplicate items. The single
		// Message action is always shown in the bar.
		menu.clear();
		MenuItem message = menu.add("Message");
		message.setIcon(Utils.getActionBarDrawable(this, R.drawable.messages));
		MenuItemCompat.setShowAsAction(message, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Matched by the unlocalized title set in onPrepareOptionsMenu, so both must change
		// together. The reply starts only after ConnectivityCheck reports a connection, using the
		// rowid fixed in onCreate.
		if(item.getTitle().equals("Message")) {
			ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {

				@Override
				public void onConnectionEstablished() {
					MessageDetail.this.messageReply(rowid);
				}
			});
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
