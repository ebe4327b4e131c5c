package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.mivarix.paneslayout.PanesActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Audience response (ARS): the sessions running now that take answers or questions, the open
 * question of a session (GET {server}/{abbr}/ars/{scheduleId}/question), answers (POST ars/answer)
 * and questions (POST ars/question). Network work runs on worker threads; results come back on
 * the UI thread.
 */
public class Ars {
	public interface ArsQuestionListener {
		void onQuestionReceived();
	}

	/** Receives poll results: "OK" (with question id and text), "noopenquestions", "nonetconnection" or an error. */
	public interface PollListener {
		void onPollComplete(String result, String qId, String qText);
	}

	private static final long POLL_INTERVAL = 5000;
	private static final Handler ui = new Handler(Looper.getMainLooper());
	/** Schedule serverIds of the sessions found by the last updateAvailableSessions, in list order. */
	private static ArrayList<String> availableSessions;
	/** Last poll result per schedule serverId: result, question id, question text. */
	private static final Map<String, String[]> openQuestions = new HashMap<String, String[]>();

	/** Takes a snapshot of the ARS sessions running now, so the list and its taps see the same rows. */
	public static synchronized void updateAvailableSessions(Context ctx) {
		long now = System.currentTimeMillis() / 1000;
		availableSessions = FMDatabaseConveniences.strings(FMDatabase.getDatabase(ctx), "SELECT schedules.serverId FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId"
				+ " WHERE (schedules.audienceResponseEnabled = 1 OR schedules.questionsEnabled = 1) AND schedules.date <= CAST(? AS INTEGER) AND schedules.date + schedules.duration * 60 > CAST(? AS INTEGER)"
				+ " ORDER BY schedules.date, sessions.title, schedules.rowid", new String[] { Long.toString(now), Long.toString(now) });
	}

	/**
	 * Columns: 0 schedule serverId, 1 title, 2 location, 3 start (s), 4 duration (min),
	 * 5 audienceResponseEnabled, 6 questionsEnabled, 7 _id.
	 */
	public static synchronized Cursor getOngoingSessionsCursor(Context ctx) {
		if (availableSessions == null) {
			updateAvailableSessions(ctx);
		}
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < availableSessions.size(); i++) {
			in.append(i == 0 ? "?" : ",?");
		}
		return FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.serverId, sessions.title, schedules.locationDescription, schedules.date, schedules.duration,"
				+ " schedules.audienceResponseEnabled AS audienceResponseEnabled, schedules.questionsEnabled, schedules.rowid AS _id"
				+ " FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId IN (" + in + ")"
				+ " ORDER BY schedules.date, sessions.title, schedules.rowid", availableSessions.toArray(new String[availableSessions.size()]));
	}

	public static String getArsSessionTitle(Context ctx, String scheduleId) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessions.title FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?", new String[] { scheduleId });
		String title = c.moveToFirst() ? c.getString(0) : SyncEngine.localizeString(ctx, "ARS");
		c.close();
		return title;
	}

	/** Opens the session list, or the screen of the given session: questions only, else multiple choice. */
	public static void handleArsFragmentAction(Activity activity, Fragment current, String sessionScheduleServerId) {
		Fragment fragment = new ArsSessionListFragment();
		if (sessionScheduleServerId != null && sessionScheduleServerId.length() > 0) {
			Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT questionsEnabled, audienceResponseEnabled FROM schedules WHERE serverId = ?", new String[] { sessionScheduleServerId });
			if (c.moveToFirst()) {
				fragment = (c.getInt(0) == 1 && c.getInt(1) != 1) ? new ArsSubmitQuestionFragment() : new ArsMultipleChoiceFragment();
				Bundle args = new Bundle();
				args.putString("scheduleId", sessionScheduleServerId);
				fragment.setArguments(args);
			}
			c.close();
		}
		if (activity instanceof PanesActivity) {
			((PanesActivity) activity).addFragment(current, fragment);
		}
	}

	/** The script that shows the connection state in an ARS page (its Ars.setStatus). */
	public static String statusScript(Context ctx, String colour, String msg) {
		return "javascript:if (window.Ars) Ars.setStatus('" + colour + "', " + JSONObject.quote(SyncEngine.localizeString(ctx, msg)) + ")";
	}

	/** The last known poll result of a session, or null. */
	public static String[] getOpenQuestion(String scheduleId) {
		synchronized (openQuestions) {
			return openQuestions.get(scheduleId);
		}
	}

	/** Polls every available session once in the background and keeps the results. */
	public static void refreshOpenQuestions(final Context ctx) {
		final Context app = ctx.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				ArrayList<String> ids;
				synchronized (Ars.class) {
					ids = availableSessions == null ? new ArrayList<String>() : new ArrayList<String>(availableSessions);
				}
				for (String id : ids) {
					poll(app, id);
				}
			}
		}).start();
	}

	/** Asks the server for the session's open question (blocking); the result is also kept. */
	public static String[] poll(Context ctx, String scheduleId) {
		String[] result;
		String body = request(ctx, "ars/" + Uri.encode(scheduleId) + "/question?device_id=" + Uri.encode(SyncEngine.getDeviceId(ctx)), null);
		if (body == null) {
			result = new String[] { "nonetconnection", null, null };
		} else {
			try {
				JSONObject json = new JSONObject(body);
				result = new String[] { json.optString("status", "error"), json.optString("id", null), json.optString("question", null) };
			} catch (Exception e) {
				result = new String[] { "error", null, null };
			}
		}
		synchronized (openQuestions) {
			openQuestions.put(scheduleId, result);
		}
		return result;
	}

	/** Polls a session every few seconds between start and stop, handing each result over on the UI thread. */
	public static class Poller implements Runnable {
		private final Context ctx;
		private final String scheduleId;
		private final PollListener listener;
		private boolean running;

		public Poller(Context ctx, String scheduleId, PollListener listener) {
			this.ctx = ctx.getApplicationContext();
			this.scheduleId = scheduleId;
			this.listener = listener;
		}

		public void start() {
			running = true;
			String[] last = getOpenQuestion(scheduleId);
			if (last != null) {
				listener.onPollComplete(last[0], last[1], last[2]);
			}
			ui.post(this);
		}

		public void stop() {
			running = false;
			ui.removeCallbacks(this);
		}

		public void run() {
			new Thread(new Runnable() {
				public void run() {
					final String[] r = poll(ctx, scheduleId);
					ui.post(new Runnable() {
						public void run() {
							if (running) {
								listener.onPollComplete(r[0], r[1], r[2]);
								ui.postDelayed(Poller.this, POLL_INTERVAL);
							}
						}
					});
				}
			}).start();
		}
	}

	public static void submitResponse(Context ctx, String questionId, String label) {
		send(ctx, "ars/answer", "question_id=" + Uri.encode(questionId) + "&answer=" + Uri.encode(label), "Answer submitted", null);
	}

	public static void submitQuestion(Context ctx, String scheduleId, String text, ArsQuestionListener listener) {
		send(ctx, "ars/question", "schedule_id=" + Uri.encode(scheduleId) + "&question=" + Uri.encode(text), "Question submitted", listener);
	}

	/** Posts the form (with the device id) in the background and reports the outcome on the UI thread. */
	private static void send(final Context ctx, final String path, final String form, final String done, final ArsQuestionListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final boolean ok = request(ctx, path, form + "&device_id=" + Uri.encode(SyncEngine.getDeviceId(ctx))) != null;
				ui.post(new Runnable() {
					public void run() {
						Toast.makeText(ctx, ok ? SyncEngine.localizeString(ctx, done)
								: SyncEngine.localizeString(ctx, "arsSubmitError", "Unable to send. Please try again."), Toast.LENGTH_SHORT).show();
						if (ok && listener != null) {
							listener.onQuestionReceived();
						}
					}
				});
			}
		}).start();
	}

	/** GET (form null) or form POST to {server}/{abbr}/{path}; the body of a 200 reply, else null. */
	private static String request(Context ctx, String path, String form) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/" + path).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(30000);
			if (form != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = c.getOutputStream();
				try {
					out.write(form.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return Utils.readText(c.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
	}
}
