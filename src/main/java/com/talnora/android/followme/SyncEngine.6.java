package com.talnora.android.followme;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import com.rollbar.android.Rollbar;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncEngine {
	public static boolean cancelled = false;

	static private boolean downloadedUpdates;
	static private boolean updateAvailable;

	static private Handler handler;

	public interface Delegate {
		public void syncDone();
	}

	static private final int MAX_PROGRESS = 100;

	static public interface ProgressDelegate {
		public void setMaxProgress(int value);
		public void setCurrentProgress(int value);
		public void updateStatus(String message);
	}

	public static void filterExceptions(Exception e) {
		// Only report certain exceptions to Rollbar
		e.printStackTrace();
		addToSyncLog(e.getMessage());
		// These three are still printed and written to the sync log, just not sent to Rollbar.
		if (!(e instanceof NoRouteToHostException)
				&& !(e instanceof UnknownHostException)
						&& !(e instanceof EOFException)) {
			Rollbar.reportException(e);
		}
	}

	static private WeakReference<ProgressDelegate> progressDelegate;

    /**
     * This returns an empty string when no FMID has been stored.
     */
    static String getFmid(Context ctx)
    {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
        return prefs.getString("FMID", "");
    }

    static String getPersonId(Context ctx)
    {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
        return prefs.getString("person_id", "");
    }

	public static void setProgressDelegate(Context ctx, ProgressDelegate pd) {
		// The delegate is held weakly, so the caller has to keep its own reference for updates to
		// keep arriving.
		progressDelegate = new WeakReference<ProgressDelegate>(pd);
		pd.setMaxProgress(MAX_PROGRESS);
		pd.updateStatus(SyncEngine.localizeString(ctx, "Downloading Updates"));
	}

	public static boolean downloadedUpdates() {
		return downloadedUpdates;
	}

	/**
	 * Runs updateFriends off the main thread and always reports success. The listener is optional.
	 */
	private static class UpdateFriendsTask extends AsyncTask<Void, Void, Boolean> {
		Context ctx;
		UpdateFriendsCompleted listener;

		public UpdateFriendsTask(Context ctx, UpdateFriendsCompleted listener) {
			this.ctx = ctx;
			this.listener = listener;
		}

		@Override
		public Boolean doInBackground(Void... args) {
			updateFriends(ctx);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (listener != null) {
				listener.onUpdateFriendsCompleted();
			}
		}
	}

	public interface UpdateFriendsCompleted {
		public void onUpdateFriendsCompleted();
	}

	public static void updateFriendsSync(Context ctx, UpdateFriendsCompleted closure) {
		// This returns at once, and the closure runs after the friend update finishes.
		new SyncEngine.UpdateFriendsTask(ctx, closure).execute();
	}

	public static void updateFriends(Context ctx) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
		JSONObject constructedObj = new JSONObject();
		Cursor c = null;
		try {
			JSONArray friendJSONArray = new JSONArray();
			c = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId, shareSchedule, timestamp FROM friends", null);
			while (c.moveToNext()) {
				JSONObject obj = new JSONObject();
				obj.put("id", c.getString(0));
				obj.put("publish_schedule_to", c.getInt(1) == 1);
				obj.put("timestamp", c.getInt(2));
				friendJSONArray.put(obj);
			}
			constructedObj.put("friends", friendJSONArray);
		} catch (JSONException e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}

		// If building the list threw partway, the friends collected so far are still posted.
		String message = constructedObj.toString();
		addToSyncLog("Updating friends");

		String uid = getDeviceId(ctx);

		try {
			byte []postData = message.getBytes("UTF-8");

			// The timestamp defaults to "1" before any friend sync has stored one.
			String address = getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/friends?device_id=" + uid + "&ts=" + prefs.getString("friendTSKey", "1") + "&install_id=" + Installation.id(ctx);
			HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(60000);

			con.setRequestMethod("POST");
			con.addRequestProperty("Content-Type", "application/json");
			con.setDoOutput(true);
			con.setDoInput(true);

			con.connect();

			OutputStream out = con.getOutputStream();
			out.write(postData);
			out.close();

			// On a non-200 reply, local tables and the stored timestamp stay untouched.
			if (con.getResponseCode() != 200) {
				addToSyncLog("Bad response code from server on friend sync: " + con.getResponseCode());
				return;
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			StringBuilder builder = new StringBuilder();

			String str;
			while ((str = reader.readLine()) != null) {
				builder.append(str).append('\n');
				// A cancel during the read returns before anything is stored.
				if (cancelled) return;
			}
			reader.close();

			String resp = builder.toString();


			JSONObject json = new JSONObject(resp);

			SharedPreferences.Editor editor = prefs.edit();
			// The new timestamp is stored before any table is rewritten, so a failure further down
			// still advances it. A reply without "ts" stores an empty string.
			editor.putString("friendTSKey", json.optString("ts"));
			editor.commit();

			JSONArray friendArray = json.optJSONArray("friends");
			// The friend tables are replaced only when the reply carries a "friends" array. A
			// reply without one keeps the local copy.
			if (friendArray != null) {
				UserDatabase.getDatabase(ctx).execSQL("DELETE FROM friends WHERE 1");
				UserDatabase.getDatabase(ctx).execSQL("DELETE FROM friendScheduleItems WHERE 1");
				UserDatabase.getDatabase(ctx).execSQL("DELETE FROM friendCustomFields WHERE 1");
				for (int i = 0; i < friendArray.length(); i++) {
					JSONObject j = friendArray.getJSONObject(i);

					JSONArray scheduleArray = j.optJSONArray("schedule");
					if (scheduleArray != null) {
						for (int k = 0; k < scheduleArray.length(); k++) {
							try {
								JSONObject s = scheduleArray.getJSONObject(k);

								// Deleted items and items whose start can't be parsed are not
								// stored.
								if (s.optBoolean("deleted"))
									continue;

								Date dt = dateFromServerString(ctx, s.optString("start"));
								if (dt == null) continue;
								ContentValues cv = new ContentValues();
								cv.put("scheduleId", s.optString("schedule_id"));
								cv.put("deleted", s.optInt("deleted"));
								cv.put("color", "12601010");
								cv.put("name", s.optString("title"));
								String loc = s.optString("description");
								// optString turns a JSON null into the text "null", so it is
								// mapped back to empty.
								if (loc.equals("null")) {
									loc = "";
								}
								cv.put("notes", loc);
								cv.put("duration", s.optString("minutes_long"));
								cv.put("isFromServer", 1);
								// Stored in seconds, e.g. 1700000000123 ms becomes 1700000000.
								cv.put("date", dt.getTime()/1000);
								cv.put("serverId", s.optString("id"));
								loc = s.optString("location_description");
								if (loc.equals("null")) {
									loc = "";
								}
								cv.put("location", loc);
								cv.put("friendId", j.optString("id"));
								cv.put("exhibitorId", s.optString("exhibitor_id"));

								UserDatabase.getDatabase(ctx).insert("friendScheduleItems", null, cv);
							} catch (Exception e) {
								// A bad schedule entry is skipped without stopping the rest of
								// this friend.
								e.printStackTrace();
							}
						}
					}

					Cursor existingQuery = null;
					try {
						// The friends table was emptied above, so a row only matches here when the
						// same id appeared earlier in this response; the later entry then
						// overwrites it.
						existingQuery = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM friends WHERE serverId = ?", new String[] {j.optString("id")});

						int shareSch = 0;
						if (j.optBoolean("sharing_schedule")) {
							shareSch = 1;
						}
						int sharedSchToFriend = 0;
						if (j.optBoolean("sending_schedule")) {
							sharedSchToFriend = 1;
						}

						Long friendRowId = null;
						Cursor rowIdQuery = null;
						try {
							if (existingQuery.moveToFirst()) {
								friendRowId = existingQuery.getLong(0);
								UserDatabase.getDatabase(ctx).execSQL("UPDATE friends SET firstName = ?, lastName = ?, title = ?, company = ?, email = ?, twitterProfile = ?, profileImageUrl = ?," +
										"profileThumbUrl = ?, status = ?, statusDate = ?, statusExhibitorId = ?, phone = ?, shareSchedule = ?, scheduleSharedByFriend = ?, timeStamp = ?, facebookProfile = ?," +
										" linkedinProfile = ? WHERE rowid = ?",
										new Object[] {j.optString("first_name"), j.optString("last_name"),
										j.optString("title"), j.optString("company"),
										j.optString("email"), j.optString("twitter_profile"),
										j.optString("profile_image_url"), j.optString("profile_thumb_url"),
										j.optString("status"), j.optString("status_date"),
										j.optString("status_exhibitor_id"), j.optString("phone"),
										sharedSchToFriend, shareSch, j.optInt("ts"),
										j.optString("facebook_profile"), j.optString("linkedin_profile"), friendRowId});
							}
							else {
								// The columns cross over on purpose: shareSchedule takes
								// sending_schedule, which matches the publish_schedule_to value
								// posted from that column, and scheduleSharedByFriend takes
								// sharing_schedule.
								UserDatabase.getDatabase(ctx).execSQL("INSERT INTO friends(firstName, lastName, title, company, email, twitterProfile, profileImageUrl," +
										" profileThumbUrl, status, statusDate, statusExhibitorId, phone, shareSchedule, scheduleSharedByFriend, timeStamp, serverId, facebookProfile, linkedinProfile)" +
										" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
										new Object[] {j.optString("first_name"), j.optString("last_name"),
										j.optString("title"), j.optString("company"),
										j.optString("email"), j.optString("twitter_profile"),
										j.optString("profile_image_url"), j.optString("profile_thumb_url"),
										j.optString("status"), j.optString("status_date"),
										j.optString("status_exhibitor_id"), j.optString("phone"),
										sharedSchToFriend, shareSch, j.optInt("ts"),
										j.optString("id"), j.optString("facebook_profile"), j.optString("linkedin_profile")});

								// last_insert_rowid() gives the new friend's local rowid, and
								// custom fields key on that rowid. Schedule items key on the
								// server id instead.
								rowIdQuery = UserDatabase.getDatabase(ctx).rawQuery("SELECT last_insert_rowid()", null);
								rowIdQuery.moveToNext();
								friendRowId = rowIdQuery.getLong(0);
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (rowIdQuery != null) {
								rowIdQuery.close();
								rowIdQuery = null;
							}
						}

						JSONObject customProfile = j.optJSONObject("custom_profile");
						if (customProfile != null) {
							Iterator<?> keys = customProfile.keys();
							while (keys.hasNext()) {
								try {
									String key = (String) keys.next();
									Object o = customProfile.get(key);
									String val = "";

									if (o instanceof String) {
										val = (String) o;
									}
									else {
										// Any value that is not a string is read as an array and
										// joined with ", ", e.g. ["a","b"] becomes "a, b". Other
										// types throw, and only that field is skipped.
										JSONArray arr = (JSONArray) customProfile.getJSONArray(key);
										for (int k = 0; k < arr.length(); k++) {
											val += k > 0
													? ", " + arr.getString(k)
															: arr.getString(k);
										}
									}
									ContentValues customValues = new ContentValues();
									customValues.put("friendId", friendRowId);
									customValues.put("name", key);
									customValues.put("value", val);
									UserDatabase.getDatabase(ctx).insert("friendCustomFields", null, customValues);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (existingQuery != null) {
							existingQuery.close();
							existingQuery = null;
						}
					}
				}
			}

			JSONArray requestsArray = json.optJSONArray("requests");
			// Requests are cleared even when the reply has no "requests" array, unlike friends.
			UserDatabase.getDatabase(ctx).execSQL("DELETE FROM friendRequests WHERE 1");
			if (requestsArray != null && requestsArray.length() > 0) {
				for (int l = 0; l < requestsArray.length(); l++) {
					try {
						JSONObject j = requestsArray.getJSONObject(l);
						ContentValues cv = new ContentValues();
						cv.put("firstName", j.optString("first_name"));
						cv.put("lastName", j.optString("last_name"));
						cv.put("title", j.optString("title"));
						cv.put("company", j.optString("company"));
						cv.put("key", j.optString("key"));
						cv.put("profileThumbUrl", j.optString("profile_image_url"));
						cv.put("attendeeId", j.optString("id"));
						if (j.optBoolean("ignored")) {
							cv.put("ignored", 1);
						}
						else {
							cv.put("ignored", 0);
						}
						UserDatabase.getDatabase(ctx).insert("friendRequests", null, cv);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.fillInStackTrace();
			e.printStackTrace();
			addToSyncLog("Exception occurred while updating friends information: " + e.toString());
		}
	}

	public static void autosync(Context ctx, Delegate delegate, boolean displayDialog) {

		// The log is cleared first, so it only holds entries from this run.
		clearSyncLog();
		addToSyncLog("Autosyncing");

		// The Handler binds to the Looper of the first thread that autosyncs.
		if (handler == null) {
			handler = new Handler();
		}

		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
		// The -1 defaults make the first run always sync, because -1 plus the interval is long
		// past.
		long lastSyncDate = prefs.getLong("last_sync_date", -1);
		long lastSyncVersion = prefs.getLong("last_sync_version", -1);
		long currentVersion = -1;
		long currentTime = new java.util.Date().getTime();

		ScreenRenderer.queueDashboardRefresh(ctx);


		try {
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			currentVersion = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}


		updateAvailable = false;

		// Resync when the forced sync interval has passed, local data is invalid or the app version changed
		if (lastSyncDate + (60 * 60 * 1000 * positiveFloatNamed(ctx, "forcedSyncHours", 8)) < currentTime || !FMDatabase.isValidDatabase(ctx) || !SyncEngine.hasValidThemeJson(ctx) || lastSyncVersion != currentVersion) {
			SyncEngine.sync(ctx, delegate, false);
		}
		else {
			// When no sync is due, the delegate is called at once on the calling thread.
			delegate.syncDone();
		}
	}

	public static void syncEventsToCalendar(Context ctx)
	{
		CalendarAbstractor cal = CalendarAbstractor.getInstance();
		Cursor cursor = null;
		try {
			cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT name, duration, date, rowid, location FROM userScheduleItems WHERE (isDeleted IS NULL OR isDeleted = 0)", null);
			while (cursor.moveToNext()) {
				EventInfo ev = new EventInfo();
				ev.title = cursor.getString(0);
				// Dates are stored in seconds and durations in minutes, e.g. 30 minutes adds
				// 1,800,000 ms to the start.
				ev.dtstart = cursor.getLong(2) * 1000;
				ev.dtend = cursor.getLong(2) * 1000 + (cursor.getLong(1) * 60 * 1000);
				ev.rowid = cursor.getLong(3);
				ev.location = cursor.getString(4);
				cal.saveEvent(ctx, ev);
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			addToSyncLog(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		// This pass has its own try, so a failure in the export pass above doesn't stop removals
		// of deleted items.
		try {
			// Only events for items that were exported to the calendar are removed.
			cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT calendarEventId FROM userScheduleItems WHERE isDeleted = 1 AND exported = 1", null);
			while (cursor.moveToNext()) {
				cal.deleteEvent(ctx, cursor.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			addToSyncLog(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	public static void removeAllExportedScheduleItems(Context ctx) {
		CalendarAbstractor cal = CalendarAbstractor.getInstance();
		Cursor cursor = null;
		try {
			// This removes the event of every exported item, deleted or not.
			cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT calendarEventId FROM userScheduleItems WHERE exported = 1", null);
			while (cursor.moveToNext()) {
				cal.deleteEvent(ctx, cursor.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
			addToSyncLog(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}
}
