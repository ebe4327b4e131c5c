/*
 * Builds the compose screen with the friend's name, an optional preset subject and a Send item. On
 * Send, postMessage runs on a background thread. On success it re-syncs friends and navigates
 * back; either way a toast reports the result. postMessage is a static, blocking call usable apart
 * from the screen: it form-posts the message and logs the outcome.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.gagohs2015.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Composes a message to a friend in the message-center menu (argument "id" = the friend's
 * serverId, optional "subject"), the fragment twin of SendMessage.
 */
public class SendMessageFragment extends TimedFragment {
	public static final String TAG = "SendMessageFragment";
	private static final String CAPTION_CONTEXT = "MessageCenter";

	private String friendServerId;
	private MessageCenterNav messageCenterNav;

	public SendMessageFragment() {
		fragmentTag = TAG;
		useActionBar = false;
		leftPaneFragment = false;
	}

	/** Posts one message (android/sendMessage); true when the server took it (HTTP 200). */
	static boolean postMessage(Context ctx, String to, String subject, String message) {
		try {
			// Every value is URL-encoded so that "&" or "=" in a message cannot split the form
			// fields.
			String body = "device_id=" + URLEncoder.encode(SyncEngine.getDeviceId(ctx), "UTF-8")
					+ "&install_id=" + URLEncoder.encode(Installation.id(ctx), "UTF-8")
					+ "&to=" + URLEncoder.encode(to, "UTF-8")
					+ "&message=" + URLEncoder.encode(message, "UTF-8")
					+ "&subject=" + URLEncoder.encode(subject, "UTF-8");
			// The endpoint is the server URL, the show abbreviation, then android/sendMessage.
			HttpURLConnection c = (HttpURLConnection) new URL(SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/android/sendMessage").openConnection();
			try {
			// Waits up to 10 s to connect and 60 s to read the response.
			c.setConnectTimeout(10000);
			c.setReadTimeout(60000);
			c.setRequestMethod("POST");
			// setDoOutput is required before getOutputStream so that the request can carry a body.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = c.getOutputStream();
			try {
				out.write(body.getBytes("UTF-8"));
			} finally {
				// The body stream is closed before the response code is read, which completes the
				// request.
				out.close();
			}
			// Only status 200 counts as sent; any other code, 201 included, is false.
			boolean sent = c.getResponseCode() == 200;
			// Both outcomes are logged against the recipient.
			UserDatabase.logAction(ctx, sent ? "Sent message" : "Error occured sending message", to);
			return sent;
			} finally {
				// The connection is released on every path, including a thrown exception.
				c.disconnect();
			}
		} catch (Exception e) {
			// Any failure, from encoding to I/O, returns false; in that case no action is logged.
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.send_message);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		// Arguments are read without a null check, so callers must supply at least "id".
		friendServerId = args.getString("id");
		setTimedAction("Compose Message");
		setTimedId(friendServerId);
		messageCenterNav = new MessageCenterNav(this, findViewById(R.id.message_center_navbar),
				SyncEngine.localizeString(activity, "Compose", "Compose", CAPTION_CONTEXT), false);
		messageCenterNav.addMenuItem(Utils.menuText(activity, SyncEngine.localizeString(activity, "Send", "Send", CAPTION_CONTEXT), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		}));

		if (args.getString("subject") != null) {
			EditText subject = (EditText) findViewById(R.id.etSubject);
			subject.setText(args.getString("subject"));
			// Puts the caret after the preset subject so that typing continues it.
			subject.setSelection(subject.getText().length());
		}
		// The name comes from the friends table; with no matching serverId the "To" line shows an
		// empty name.
		Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT firstName, lastName FROM friends WHERE serverId = ?", new String[] { friendServerId });
		String name = c.moveToFirst() ? c.getString(0) + " " + c.getString(1) : "";
		c.close();
		((TextView) findViewById(R.id.tvTo)).setText(SyncEngine.localizeString(activity, "To") + ": " + name);
		((TextView) findViewById(R.id.tvSubject)).setText(SyncEngine.localizeString(activity, "Subject") + ": ");
	}

	private void send() {
		// Text is trimmed, so a subject of only spaces is sent empty.
		final String subject = ((EditText) findViewById(R.id.etSubject)).getText().toString().trim();
		final String body = ((EditText) findViewById(R.id.etBody)).getText().toString().trim();
		// The post runs off the main thread, since Android rejects network calls on it.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return postMessage(activity, friendServerId, subject, body);
			}

			@Override
			protected void onPostExecute(Boolean sent) {
				Toast.makeText(activity, SyncEngine.localizeString(activity, sent ? "Message sent successfully" : "There was an error sending your message"),
						Toast.LENGTH_SHORT).show();
				if (sent) {
					// On success friends are re-synced and the screen goes back; on failure it
					// stays open with the text kept.
					SyncEngine.updateFriendsSync(activity, null);
					messageCenterNav.back(true);
				}
			}
		}.execute();
	}
}
