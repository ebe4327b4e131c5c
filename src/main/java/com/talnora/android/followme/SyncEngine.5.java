package com.talnora.android.followme;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import com.rollbar.android.Rollbar;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads locally recorded user activity to the event server and merges the server's reply back
 * into the user database. All state is static, so calls share the cancel flag.
 */
public class SyncEngine {
     /**
      * Checked after each line of the server reply is read. Setting it to true abandons the
      * current sync before any local row is marked as sent.
      */
     public static boolean cancelled = false;

     /**
      * Gathers unsynced local user data, uploads it to the server and applies the
      * server's reply to the local user database.
      */
     public static void sendUserInformation(final Context ctx) {
		Lock lock = new ReentrantLock();
		boolean hasLock = lock.tryLock();
		if (hasLock) {
			// Request body. Its top-level keys are short codes that the server reads, so renaming
			// any key changes the wire format.
			JSONObject fullObject = new JSONObject();

			String jsonSource = null;
			// These lists hold the rowids of the rows actually placed in the request. After a
			// successful upload only these rows are marked synced or deleted, so rows written
			// after the queries ran stay pending for the next sync.
			ArrayList<Long> statisticsUploaded = new ArrayList<Long>();
			ArrayList<Long> ratingsUploaded = new ArrayList<Long>();
			ArrayList<Long> unsyncedScheduleItems = new ArrayList<Long>();
			ArrayList<Long> unsyncedExhibitorVisits = new ArrayList<Long>();
			ArrayList<Long> unsyncedExhibitorBookmarks = new ArrayList<Long>();
			ArrayList<Long> unsyncedProductBookmarks = new ArrayList<Long>();
			ArrayList<Long> unsyncedSurveys = new ArrayList<Long>();
			ArrayList<Long> unsyncedHuntCodes = new ArrayList<Long>();
			ArrayList<Long> unsyncedMeetingRequestsOut = new ArrayList<Long>();
			ArrayList<Long> unsyncedMeetingResponses = new ArrayList<Long>();
			ArrayList<Long> unsyncedMeetingComments = new ArrayList<Long>();
			ArrayList<Long> unsyncedLeads = new ArrayList<Long>();
			ArrayList<Long> unsyncedAbstractBookmarks = new ArrayList<Long>();
            SQLiteDatabase userDb = UserDatabase.getDatabase(ctx);
			// Reading the pending rows and applying the server reply happen in a single
			// transaction, so the sent/synced marks and the merged server data are committed
			// together.
			userDb.beginTransaction();
			try {
                addToSyncLog("Updating server information");
				SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
                // basic info
                fullObject.put("device_id", getDeviceId(ctx));
                // Besides device_id, the request also carries the per-install id, so the server
                // can tell a reinstall on the same device apart from the same install.
                fullObject.put("install_id", getInstallId(ctx));
				fullObject.put("device_model", getDeviceModel());
				fullObject.put("device_brand", getDeviceBrand());
				fullObject.put("system_version", getSystemVersion());
				fullObject.put("schedule_blocks_availability", prefs.getBoolean("schedule_blocks_availability", false));
				
                // A failure to read the push registration id must not block the sync. The "gcm"
                // key is then left out of the request.
                try {
                    JSONObject gcmId = new JSONObject();
                    gcmId.put("id", GCMRegistrar.getRegistrationId(ctx));
                    fullObject.put("gcm", gcmId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Every timestamp in the request uses this form: ten digits, two-digit year first,
                // in GMT, accurate to the minute. Stored values are epoch seconds, so they are
                // multiplied by 1000 before formatting. Two events in the same minute format
                // identically.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyMMddHHmm",
                        Locale.ENGLISH);
                dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                // Interning tables that keep the payload small. Each distinct string is sent once
                // in "sn" or "i", and records refer to it by index. For actions "view", "view",
                // "tap", the "n" values are 0, 0, 1 and "sn" is {"view":0,"tap":1}.
                HashMap<String, Integer> stringMap = new HashMap<String, Integer>();
                // One table is shared by statistic object ids, statistic sub-ids, rating schedule
                // ids and location place ids. The same server id therefore gets the same index in
                // every section of one request.
                HashMap<String, Integer> sidMap = new HashMap<String, Integer>();

                JSONArray statistics = new JSONArray();
                Cursor stats = userDb.rawQuery(
                        "SELECT rowid,action,serverId,date,duration,subId FROM userStatistics", null);
                updateProgressDialog(5);

                while (stats.moveToNext()) {
                    JSONObject oneStat = new JSONObject();
                    // The rowid is recorded before the null-action check. A statistic with no
                    // action is never sent but is still deleted after a successful upload.
                    statisticsUploaded.add(stats.getLong(0));

                    if (stats.getString(1) != null) {

                        Integer actionIndex = stringMap.get(stats.getString(1));
                        if (actionIndex == null) {
                            // The next index equals the map size before insertion, so indexes run
                            // 0, 1, 2, … in order of first appearance.
                            actionIndex = stringMap.size();
                            stringMap.put(stats.getString(1), actionIndex);
                        }
                        oneStat.put("n", actionIndex);
                        oneStat.put("d",
                                dateFormatter.format(new Date(stats.getLong(3) * 1000)));

                        if (!stats.isNull(2)) {
                            Integer idIndex = sidMap.get(stats.getString(2));
                            if (idIndex == null) {
                                idIndex = sidMap.size();
                                sidMap.put(stats.getString(2), idIndex);
                            }
                            oneStat.put("o", idIndex);
                        }

                        if (!stats.isNull(5)) {
                            Integer subidIndex = sidMap.get(stats.getString(5));
                            if (subidIndex == null) {
                                subidIndex = sidMap.size();
                                sidMap.put(stats.getString(5), subidIndex);
                            }
                            oneStat.put("i", subidIndex);
                        }

                        // A duration is sent only when it is positive. Zero or negative durations
                        // leave out "s" entirely and do not send 0.
                        if (stats.getFloat(4) > 0) {
                            oneStat.put("s", Float.valueOf(stats.getFloat(4)));
                        }

                        statistics.put(oneStat);

                    }
                }
                stats.close();
                
    			JSONArray locations = new JSONArray();
    	    	Cursor locationsC = userDb.rawQuery("SELECT rowid, x, y, placeServerId, date, accuracy FROM userLocations", null);
    	    	
    			// Every location row is sent on each sync. After a successful reply the whole
    			// table is emptied instead of being cleared by rowid.
    			while (locationsC.moveToNext()) {
    				
    				Integer sidKey = sidMap.get(locationsC.getString(3));
    				if (sidKey == null) {
    					sidKey = sidMap.size() + 1;
    					sidMap.put(locationsC.getString(3), sidKey);
    				}
    				
    				JSONObject loc = new JSONObject();
    				loc.put("p", (int) sidKey);
    				loc.put("x", locationsC.getInt(1));
    				loc.put("y", locationsC.getInt(2));
    				loc.put("a", locationsC.getInt(5));
    				loc.put("d", serverShortDate(new java.util.Date((Long) locationsC.getLong(4) * 1000)));
    				locations.put(loc);
    			}

                JSONArray ratings = new JSONArray();
                // Only ratings not yet uploaded are sent. A successful reply sets uploaded = 1 and
                // keeps the row.
                Cursor ratingsc = userDb
                        .rawQuery(
                                "SELECT rowid, scheduleId, date, rating, q1, q2, q3, q4, q5, comments FROM userScheduleRatings WHERE uploaded = 0",
                                null);

                while (ratingsc.moveToNext()) {
                    JSONObject oneRating = new JSONObject();
                    oneRating.put("d",
                            dateFormatter.format(new Date(ratingsc.getLong(2) * 1000)));

                    Integer idIndex = sidMap.get(ratingsc.getString(1));
                    if (idIndex == null) {
                        idIndex = sidMap.size();
                        sidMap.put(ratingsc.getString(1), idIndex);
                    }
                    oneRating.put("s", idIndex);

                    oneRating.put("r", ratingsc.getInt(3));
                    oneRating.put("q1", ratingsc.getInt(4));
                    oneRating.put("q2", ratingsc.getInt(5));
                    oneRating.put("q3", ratingsc.getInt(6));
                    oneRating.put("q4", ratingsc.getInt(7));
                    oneRating.put("q5", ratingsc.getInt(8));
                    oneRating.put("c", ratingsc.getString(9));

                    ratings.put(oneRating);
                    ratingsUploaded.add(ratingsc.getLong(0));
                }
                ratingsc.close();
				updateProgressDialog(10);
                Cursor c = userDb
                        .rawQuery(
                                "SELECT rowid, name, location, notes, scheduleServerId, exhibitorServerId, date, duration, color, isExternal, isFromServer, isDeleted, serverId FROM userScheduleItems WHERE synced = 0 OR synced is null",
                                null);
                JSONArray scheduleItems = new JSONArray();
                // The order in which these rows are read matters. The reply's new_schedule_ids
                // array is matched to unsyncedScheduleItems by position.
                while (c.moveToNext()) {
                    JSONObject obj = new JSONObject();
                    unsyncedScheduleItems.add(c.getLong(0));
                    obj.put("n", c.getString(1));
                    obj.put("l", c.getString(2));
                    obj.put("not", c.getString(3));
                    obj.put("ssid", c.getString(4));
                    obj.put("esid", c.getString(5));
                    obj.put("date", dateFormatter.format(new Date(c.getLong(6) * 1000)));
                    obj.put("dur", c.getFloat(7));
                    obj.put("c", c.getInt(8));
                    obj.put("ex", c.getInt(9) != 0);
                    obj.put("s", c.getInt(10) != 0);
                    obj.put("del", c.getInt(11) != 0);
                    // A serverId of 0 means the server has not assigned an id yet. Leaving out
                    // "id" lets the server create the item, and the new id comes back in
                    // new_schedule_ids.
                    if (c.getInt(12) != 0) {
                        obj.put("id", c.getInt(12));
                    }
                    scheduleItems.put(obj);
                }
                c.close();
              
                c = userDb
                		.rawQuery(
                				"SELECT rowid, exhibitorServerId, isDeleted FROM userExhibitorTags WHERE synced = 0 OR synced is null",
                				null);
                JSONArray exhibitorBookmarks = new JSONArray();
                while (c.moveToNext()) {
                	unsyncedExhibitorBookmarks.add(c.getLong(0));
                	JSONObject obj = new JSONObject();
                	obj.put("esi", c.getString(1));
                	obj.put("del", c.getInt(2) != 0);
                	exhibitorBookmarks.put(obj);
                }
                c.close();
                c = userDb
                		.rawQuery(
                				"SELECT rowid, serverId, isDeleted FROM userProductBookmarks WHERE synced = 0 OR synced is null",
                				null);
                JSONArray productBookmarks = new JSONArray();
                while (c.moveToNext()) {
                	unsyncedProductBookmarks.add(c.getLong(0));
                	JSONObject obj = new JSONObject();
                	obj.put("pri", c.getString(1));
                	obj.put("del", c.getInt(2) != 0);
                	productBookmarks.put(obj);
                }
                c.close();
                c = userDb
                		.rawQuery(
                				"SELECT rowId, serverId, deleted FROM userAbstractTags WHERE synced = 0 OR synced is null",
                				null);
                JSONArray abstractBookmarks = new JSONArray();
                while (c.moveToNext()) {
                	unsyncedAbstractBookmarks.add(c.getLong(0));
                	JSONObject obj = new JSONObject();
                	obj.put("asi", c.getString(1));
                	obj.put("del", c.getInt(2) != 0);
                	abstractBookmarks.put(obj);
                }
                c.close();
                c = userDb
                		.rawQuery(
                				"SELECT rowid, exhibitorServerId, isDeleted FROM userExhibitorVisits WHERE synced = 0 OR synced is null",
                				null);
                JSONArray exhibitorVisits = new JSONArray();
                while (c.moveToNext()) {
                	unsyncedExhibitorVisits.add(c.getLong(0));
                	JSONObject obj = new JSONObject();
                	obj.put("esi", c.getString(1));
                	obj.put("del", c.getInt(2) != 0);
                	exhibitorVisits.put(obj);
                }
                c.close();
                c = userDb.rawQuery("SELECT rowid, badgeId, date, firstName, lastName, title, company, phone, email FROM leads WHERE (synced = 0 OR synced is null)", null);
                JSONArray capturedLeads = new JSONArray();
                while (c.moveToNext()) {
                	unsyncedLeads.add(c.getLong(0));
                	JSONObject obj = new JSONObject();
                	// A lead's note is the userNotes row whose linkedId equals the lead's badgeId.
                	// Only the first matching note is sent. These notes are kept out of the
                	// general notes section by the noteType != 'lead' filter below.
                	Cursor leadNotes = userDb.rawQuery("SELECT notes FROM userNotes WHERE linkedId = ?", new String[] {c.getString(1)});
                	if (leadNotes.moveToFirst()) {
                		obj.put("notes", leadNotes.getString(0));
                	}
                	leadNotes.close();
                	obj.put("rid", c.getString(1));
                	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmm", Locale.ENGLISH);
                	obj.put("date", simpleDateFormat.format(new Date((c.getLong(2) * 1000))));
                	// Lead contact fields are sent only when present, so a null column leaves out
                	// its key and does not send a JSON null.
                	if (!c.isNull(3)) {
                		obj.put("first_name", c.getString(3));
                	}
                	if (!c.isNull(4)) {
                		obj.put("last_name", c.getString(4));
                	}
                	if (!c.isNull(5)) {
                		obj.put("title", c.getString(5));
                	}
                	if (!c.isNull(6)) {
                		obj.put("company", c.getString(6));
                	}
                	if (!c.isNull(7)) {
                		obj.put("phone", c.getString(7));
                	}
                	if (!c.isNull(8)) {
                		obj.put("email", c.getString(8));	
                	}
                	capturedLeads.put(obj);
                }
                c.close();
                
                c = userDb.rawQuery("SELECT rowid, status, name, boothServerId, duration, location, date, serverId, exhibitorServerId, attendeeId, topic FROM meetings WHERE (synced = 0 OR synced is null)", null);
                JSONArray meetingRequestsOut = new JSONArray();
                while (c.moveToNext()) {
                	// Outgoing meeting requests are deleted locally after a successful upload. The
                	// server's copy then comes back through the "meetings" array of the reply.
                	unsyncedMeetingRequestsOut.add(c.getLong(0));
                	JSONObject obj = new JSONObject();
                	obj.put("date", c.getString(6));
                	obj.put("duration", c.getString(4));
                	obj.put("location", c.getString(5));
                	obj.put("exhibitor_id", c.getString(8));
                	obj.put("topic", c.getString(10));
                	obj.put("attendee_id", c.getString(9));
                	meetingRequestsOut.put(obj);
                }
				updateProgressDialog(15);
                c.close();
                c = userDb.rawQuery("SELECT meetingId, response, rowId, comment, date FROM meetingResponses WHERE synced = 0 or synced is null", null);
                JSONArray meetingResponses = new JSONArray();
                while (c.moveToNext()) {
                	unsyncedMeetingResponses.add(c.getLong(2));
                	JSONObject obj = new JSONObject();
                	obj.put("meeting_id", c.getString(0));
                	// Response mapping: NULL is sent as an empty string, "1" as "accept" and "0"
                	// as "decline_and_hide". Any other stored value leaves out "response".
                	if (c.isNull(1)) {
                		obj.put("response", "");
                	} else {
                		if (c.getString(1).equals("1")) {
                			obj.put("response", "accept");
                		} else if (c.getString(1).equals("0")) {
                			obj.put("response", "decline_and_hide");
                		}
                	}
                	
                	// Unsynced comments for this meeting travel inside its response object, keyed
                	// by the meeting's server id.
                	Cursor comments = userDb.rawQuery("SELECT rowId, text FROM meetingComments WHERE synced = 0 AND meetingServerId = ?", new String[] {c.getString(0)});
                	// "comments" is added only when at least one unsynced comment exists for the
                	// meeting.
                	if (comments.getCount() > 0) {
                		JSONArray commentsJSON = new JSONArray();
                		while (comments.moveToNext()) {
                			JSONObject oneComment = new JSONObject();
                			oneComment.put("text", comments.getString(1));
                			commentsJSON.put(oneComment);
                		}
                		obj.put("comments", commentsJSON);
                	}
                	
                	if (c.getString(4) != null) {
                		obj.put("date", c.getString(4));
                	}
                	
                	meetingResponses.put(obj);
                }
                c.close();
                // The profile is fetched before the surveys so the error reporter can be tagged
                // with the user's id, name and email for this session. The name is trimmed so that
                // a missing first or last name leaves no stray space.
                JSONObject profile = getProfileUpdateJson(ctx, false);
                if (profile != null) {
                	Rollbar.setPersonData(getFmid(ctx), (profile.optString("fn") + " " + profile.optString("ln")).trim(), profile.optString("e"));
                }
                JSONArray surveys = new JSONArray();
                // Only rows with synced = 0 are sent. A survey whose synced column is NULL is not
                // picked up, unlike the other sections, which also accept NULL.
                c = userDb.rawQuery("SELECT rowid, surveyServerId, otherId, date FROM survey_responses WHERE synced = 0", null);
                while (c.moveToNext()) {
                	unsyncedSurveys.add(c.getLong(0));
                	JSONObject survey = new JSONObject();
                	survey.put("sid", c.getString(1));
                	survey.put("oid", c.getString(2));
                	survey.put("d", dateFormatter.format(new Date(c.getLong(3) * 1000)));
                	// General answers are sent as {"idx": question, "v": value}. Speaker answers
                	// follow in the same array as {"idx": question, <speakerId>: value}, with the
                	// speaker id as the key. Both queries sort by questionId.
                	Cursor answers = userDb.rawQuery("SELECT questionId, value FROM survey_response_answers WHERE surveyId = ? AND speakerId IS NULL ORDER BY questionId ASC", new String[] {Long.toString(c.getLong(0))});
                	JSONArray a = new JSONArray();
                	while (answers.moveToNext()) {
                		JSONObject obj = new JSONObject();
                		obj.put("idx", (long) answers.getLong(0));
                		obj.put("v", answers.getString(1));
                		a.put(obj);
                	}
                	answers.close();
                	// now get speaker questions
                	answers = userDb.rawQuery("SELECT questionId, value, speakerId FROM survey_response_answers WHERE surveyId = ? AND speakerId IS NOT NULL ORDER BY questionId ASC", new String[] {Long.toString(c.getLong(0))});
                	while (answers.moveToNext()) {
                		JSONObject obj = new JSONObject();
                		obj.put("idx", (long) answers.getLong(0));
                		obj.put(answers.getString(2), answers.getString(1));
                		a.put(obj);
                	}
                	
                	survey.put("a", a);
               		
                	surveys.put(survey);
                }
                c.close();
                
            	updateProgressDialog(20);
            	c = UserDatabase.getDatabase(ctx).rawQuery("SELECT huntId, goalCode, date, rowid FROM completedGoals WHERE synced = 0 OR synced IS NULL", null);
            	JSONArray hunts = new JSONArray();
            	while (c.moveToNext()) {
            		unsyncedHuntCodes.add(c.getLong(3));
            		JSONObject obj = new JSONObject();
            		obj.put("id", c.getString(0));
            		obj.put("code", c.getString(1));
            		obj.put("date", dateFormatter.format(new Date(c.getLong(2) * 1000)));
            		hunts.put(obj);
            	}
            	c.close();
            	// Lead notes are excluded because they are already sent inside each lead object.
            	c = UserDatabase.getDatabase(ctx).rawQuery("SELECT linkedName, notes, linkedId, noteType, rowId, date FROM userNotes WHERE (synced = 0 OR synced IS NULL) AND noteType != 'lead' ", null);
            	JSONArray notes = new JSONArray();
            	while (c.moveToNext()) {
            		JSONObject obj = new JSONObject();
                	obj.put("name", c.getString(0));
                	obj.put("text", c.getString(1));
                	obj.put("model_id", c.getString(2));
                	obj.put("type", c.getString(3));
                	obj.put("timestamp", c.getString(5));
                	notes.put(obj);
            	}
            	c.close();
            	// Every message is sent on each sync, not only the changed ones, so the server
            	// always gets the full read/deleted state.
            	c = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId, read, deleted FROM userMessages", null);
            	JSONArray userMessages = new JSONArray();
            	JSONArray readBy = new JSONArray();
            	// A single shared array that holds only this user's fmid. Read messages report it
            	// as their read_by list, and unread ones send an empty list.
            	readBy.put(getFmid(ctx));
            	while (c.moveToNext()) {
            		JSONObject obj = new JSONObject();
            		obj.put("msi", c.getString(0));
                	// A NULL read column counts as unread. The same holds for NULL deleted below.
                	obj.put("read_by",  (!c.isNull(1) && c.getInt(1) == 1) ? readBy : new JSONArray());
                	boolean deleted = false;
                	if (!c.isNull(2)) {
                		deleted = (c.getInt(2) == 1) ? true : false;
                	}
                	obj.put("deleted", deleted);
            		userMessages.put(obj);
            	}
            	c.close();
                // The interning maps are sent as objects from string to index. They must be
                // complete by this point, because every "n", "o", "i", "s" and "p" index above
                // refers to them.
                fullObject.put("sn", new JSONObject(stringMap));
                fullObject.put("s", statistics);
                fullObject.put("i", new JSONObject(sidMap));
                fullObject.put("r", ratings);
                // The profile is sent only when getProfileUpdateJson returned one. Otherwise "p"
                // is left out.
                if (profile != null) {
                    fullObject.put("p", profile);
                }
                fullObject.put("si", scheduleItems);
                fullObject.put("eb", exhibitorBookmarks);
                fullObject.put("pr", productBookmarks);
                fullObject.put("ab", abstractBookmarks);
                fullObject.put("ev", exhibitorVisits);
                fullObject.put("requestMeetings", meetingRequestsOut);
                fullObject.put("meetingResponses", meetingResponses);
                fullObject.put("survey", surveys);
                fullObject.put("hunt", hunts);
                fullObject.put("notes", notes);
                fullObject.put("leads", capturedLeads);
                fullObject.put("l", locations);
                fullObject.put("mac", Utils.getMacAddress(ctx));
                fullObject.put("ms", userMessages);	
                
                String msaId = null;
                // The MSA id is optional. Any failure while reading it is ignored, and "msaid" is
                // then left out.
                try {
                	msaId = ShellUtils.getMSAId(ctx);
                } catch (Exception e) {
                	
                }
                if (msaId != null) {
                	fullObject.put("msaid", msaId);
                }
				// A JSONException anywhere above leaves jsonSource null, and no request is made.
				jsonSource = fullObject.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (jsonSource != null) {
				try {
					SharedPreferences prefs = ShellUtils.getSharedPreferences(
							ctx, "Prefs", Context.MODE_PRIVATE);
					
                    byte[] data = jsonSource.getBytes("UTF-8");
                    // Shape:
                    // <server>/<abbreviation>/android/update?si=<SSI>&ei=<EI>[&fmid=<fmid>]. SSI
                    // and EI default to 0 and are replaced by the "si" and "ei" values of each
                    // reply, so every request carries the counters from the previous one.
                    String urlString = getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/update?si=";
                    urlString += Integer.toString(prefs.getInt("SSI", 0));
                    urlString += "&ei=";
                    urlString += Integer.toString(prefs.getInt("EI", 0));
                    // fmid is appended when no last_sync_date has been stored (the default -1 is
                    // below 0) or when an fmid is already known.
                    if (prefs.getLong("last_sync_date", -1) < 0
							|| getFmid(ctx).length() > 0) {
						urlString += "&fmid=";
						urlString += getFmid(ctx);

					}

                    HttpURLConnection c = (HttpURLConnection) new URL(urlString)
                            .openConnection();
					// The connect timeout is 10 s. The read timeout is 60 s, because the reply may
					// carry a large amount of data.
					c.setConnectTimeout(10 * 1000);
					c.setReadTimeout(60 * 1000);
                    c.setRequestMethod("POST");
                    c.addRequestProperty("Content-Type", "application/json");
                    c.setDoOutput(true);
                    c.setDoInput(true);
                    c.connect();

                    OutputStream upload = c.getOutputStream();
                    upload.write(data);
                    upload.close();

                    // On any status other than 200, nothing is marked as sent, so every collected
                    // row is offered again on the next sync.
                    if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader stream = new BufferedReader(
                                new InputStreamReader(c.getInputStream(), "UTF-8"));
                        StringBuilder b = new StringBuilder();
                        while (true) {
                            String oneLine = stream.readLine();
                            if (oneLine == null) {
                                break;
                            }
                            b.append(oneLine);
                            b.append('\n');
							if (cancelled) {
								lock.unlock();
								return;
							}
                        }

                        stream.close();
                        SQLiteDatabase db = userDb;

                        // Pending rows are marked before the reply body is parsed. Once this runs,
                        // those rows count as delivered even if the parsing below fails.
                        try {
                            for (Long id : statisticsUploaded) {
                                // Statistics are removed once sent, not flagged, so the table only
                                // ever holds unsent events.
                                db.execSQL("DELETE FROM userStatistics WHERE rowid=?",
                                        new String[] { Long.toString(id) });
                            }
                            for (Long id : ratingsUploaded) {
                                db.execSQL(
                                        "UPDATE userScheduleRatings SET uploaded = 1 WHERE rowid=?",
                                        new String[] { Long.toString(id) });
                            }
                            for (Long id : unsyncedExhibitorBookmarks) {
                                db.execSQL(
                                        "UPDATE userExhibitorTags SET synced = 1 WHERE rowid = ?",
                                        new String[] { Long.toString(id) });
                            }
                            for (Long id : unsyncedProductBookmarks) {
                                db.execSQL(
                                        "UPDATE userProductBookmarks SET synced = 1 WHERE rowid = ?",
                                        new String[] { Long.toString(id) });
                            }
                            for (Long id : unsyncedAbstractBookmarks) {
                                db.execSQL(
                                        "UPDATE userAbstractTags SET synced = 1 WHERE rowId = ?",
                                        new String[] { Long.toString(id) });
                            }
                            for (Long id : unsyncedExhibitorVisits) {
                                db.execSQL(
                                        "UPDATE userExhibitorVisits SET synced = 1 WHERE rowid = ?",
                                        new String[] { Long.toString(id) });
                            }
                            for (Long id : unsyncedScheduleItems) {
                                db.execSQL(
                                        "UPDATE userScheduleItems SET synced = 1 WHERE rowid = ?",
                                        new String[] { Long.toString(id) });
                            }
                            for (Long id: unsyncedSurveys) {
                            	db.execSQL("UPDATE survey_responses SET synced = 1 WHERE rowid = ?",
                            			new String[] {Long.toString(id)});
                            }
                            for (Long id: unsyncedHuntCodes) {
                            	db.execSQL("UPDATE completedGoals SET synced = 1 WHERE rowid = ?", new String[] {Long.toString(id)});
                            }
                            for (Long id: unsyncedMeetingRequestsOut) {
                            	db.execSQL("DELETE FROM meetings WHERE rowid = ?", new String[] {Long.toString(id)});
                            }
                            for (Long id: unsyncedMeetingResponses) {
                            	db.execSQL("UPDATE meetingResponses set synced = 1 WHERE rowId = ?", new String[] {Long.toString(id)});
                            }
                            for (Long id: unsyncedMeetingComments) {
                            	db.execSQL("UPDATE meetingComments set synced = 1 WHERE rowId = ?", new String[] {Long.toString(id)});
                            }
                            for (Long id: unsyncedLeads) {
                            	db.execSQL("UPDATE leads SET synced = 1 WHERE rowid = ?", new String[] {Long.toString(id)});
                            }
                            // Removes every location row. The rows were all sent in this request
                            // because the location query has no filter.
                            db.execSQL("DELETE FROM userLocations");
                        } catch (Exception e) {
                            filterExceptions(e);
                        }

                        String jsonString = b.toString();
                        JSONObject jsonResponse = new JSONObject(jsonString);
                        SharedPreferences.Editor timeEditor = prefs.edit();
                        // getLong throws when "serverTime" is missing. That ends processing of the
                        // entire reply, and control passes to the outer catch.
                        timeEditor.putLong("serverTime", jsonResponse.getLong("serverTime"));
                        timeEditor.commit();
                        System.out.println("Device ID: " + Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
                        System.out.println("Installation ID: " + com.talnora.android.followme.Installation.id(ctx));
                        System.out.println("SSI: " + String.valueOf(prefs.getInt("SSI", 0)));
                        System.out.println("EI: " + String.valueOf(prefs.getInt("EI", 0)));
                        updateProgressDialog(30);
                        JSONArray meetings = jsonResponse.optJSONArray("meetings");
                        if (meetings != null) {
                        	try {
                        		// An exception in any meeting stops processing of the meetings
                        		// after it. Later sections of the reply still run.
                        		for (int i = 0; i < meetings.length(); i++) {
                        			JSONObject oneMeeting = meetings.getJSONObject(i);
                        			String meetingServerId = oneMeeting.optString("_id");
                        			Cursor cur = userDb.rawQuery("SELECT rowId FROM meetings WHERE  serverId = ?", new String[] {meetingServerId});
                        			// An existing meeting is updated by server id, and only this
                        			// path writes "hidden". A new meeting is inserted without a
                        			// hidden value.
                        			if (cur.moveToFirst()) {
                        				ContentValues values = new ContentValues();
                        				values.put("topic", oneMeeting.optString("topic"));
                        				values.put("duration", oneMeeting.optInt("duration"));
                        				values.put("status", oneMeeting.optString("status"));
                        				values.put("location", oneMeeting.optString("location"));
                        				values.put("exhibitorServerId", oneMeeting.optString("exhibitor_id"));
                        				values.put("date", oneMeeting.optString("date"));
                        				values.put("notes", oneMeeting.optString("comments"));
                        				values.put("synced", 1);
                        				// optString gives "" for a missing key, so only the
                        				// literal "true" hides the meeting.
                        				if (oneMeeting.optString("hidden").equals("true")) {
                        					values.put("hidden", 1);
                        				} else {
                        					values.put("hidden", 0);
                        				}
                        				userDb.update("meetings", values, "serverId = ?", new String[] {meetingServerId});
                        			} else {
                        				ContentValues values = new ContentValues();
                        				values.put("topic", oneMeeting.optString("topic"));
                        				values.put("duration", oneMeeting.optInt("duration"));
                        				values.put("serverId", oneMeeting.optString("_id"));
                        				values.put("status", oneMeeting.optString("status"));
                        				values.put("location", oneMeeting.optString("location"));
                        				values.put("exhibitorServerId", oneMeeting.optString("exhibitor_id"));
                        				values.put("date", oneMeeting.optString("date"));
                        				values.put("notes", oneMeeting.optString("comments"));
                        				values.put("synced", 1);
                        				userDb.insert("meetings", null, values);
                        			}
                        			cur.close();
        							boolean allAttendeesAccepted = true;
                        			JSONArray attendees = oneMeeting.getJSONArray("attendees");
                        			// The attendee list is replaced only when the server sends at
                        			// least one attendee. An empty list keeps the stored attendees
                        			// but still stops the meeting from being marked accepted.
                        			if (attendees.length() > 0) {
                                    	UserDatabase.getDatabase(ctx).execSQL("DELETE FROM meetingAttendees WHERE meetingServerId = ?", new String[] {meetingServerId});
                                    	for (int j = 0; j < attendees.length(); j++) {
                                    		JSONObject oneAttendee = attendees.getJSONObject(j);
                                    		ContentValues v = new ContentValues();
                                    		v.put("name", oneAttendee.optString("name"));
                                    		v.put("attendeeId", oneAttendee.optString("attendee_id"));
                                    		v.put("pictureUrl", oneAttendee.optString("picture_url"));
                                    		v.put("title", oneAttendee.optString("title"));
                                    		v.put("phone", oneAttendee.optString("phone"));
                                    		v.put("company", oneAttendee.optString("company"));
                                    		v.put("email", oneAttendee.optString("email"));
                                    		v.put("meetingServerId", meetingServerId);
                                    		// One attendee who has not accepted is enough to keep
                                    		// allAttendeesAccepted false.
                                    		if (oneAttendee.optString("accepted").equals("true")) {
                                    			v.put("accepted", 1);
                                    		} else {
                                    			v.put("accepted", 0);
                                    			allAttendeesAccepted = false;
                                    		}
											if (oneAttendee.optBoolean("staff")) {
												v.put("staff", 1);
											} else {
												v.put("staff", 0);
											}
                                    		UserDatabase.getDatabase(ctx).insert("meetingAttendees", null, v);
                                    	}
                        			} else {
                        				allAttendeesAccepted = false;
									}
									// A calendar event id stored earlier is carried over, so the
									// rewritten schedule row keeps its link to the exported
									// calendar entry.
									long calendarEventId = 0;
									Cursor cachedEventId = userDb.rawQuery("SELECT calendarEventId FROM userScheduleItems WHERE serverId = ?", new String[] { meetingServerId });
									if(cachedEventId.moveToFirst()) calendarEventId = cachedEventId.getLong(0);
                        			// getString throws when "status" or "hidden" is missing. Such
                        			// a meeting ends the meetings loop through the catch below.
                        			if (!oneMeeting.getString("status").equals("declined") && !oneMeeting.getString("hidden").equals("true")) {
                        	                String name = oneMeeting.optString("topic");
                        	                String location = oneMeeting.optString("location");
                        	                String duration = oneMeeting.optString("duration");
                        	                String isFromServer = "1";
                        	                String comments = "";
                        	                String exhibitorServerId = oneMeeting.optString("exhibitor_id");
                        	                String serverId = meetingServerId;
                        	                String synced = "1";

											ContentValues cv = new ContentValues();
											cv.put("name", name);
											cv.put("location", location);
											cv.put("duration", duration);
											cv.put("isFromServer", isFromServer);
											// The meeting date is parsed with the legacy
											// Date(String) constructor and stored as epoch
											// seconds, like the other schedule dates.
											Date d = new Date(oneMeeting.optString("date"));
											cv.put("date", Long.toString(d.getTime() / 1000));
											cv.put("notes", comments);
											cv.put("exhibitorServerId", exhibitorServerId);
											cv.put("serverId", serverId);
											cv.put("synced", synced);

											// 0 means no calendar event was found. The row is then
											// not flagged as exported.
											if(calendarEventId != 0) {
												cv.put("calendarEventId", calendarEventId);
												cv.put("exported", 1);
											}
											// The lookup matches both exhibitor and server id. The
											// update that follows matches server id only.
											Cursor x = userDb.rawQuery("SELECT rowId FROM userScheduleItems WHERE exhibitorServerId = ? AND serverId = ?", new String[] {exhibitorServerId, serverId});
											if (x.moveToFirst()) {
												userDb.update("userScheduleItems", cv, "serverId = ?", new String[] {serverId});
											} else {
												userDb.insert("userScheduleItems", null, cv);
											}
											x.close();
                        			} else {
                        				// Declined or hidden meetings are removed from the
                        				// personal schedule.
                        				userDb.execSQL("DELETE FROM userScheduleItems WHERE serverId = ?", new String[] {meetingServerId});
                        			}


									updateProgressDialog(40);
        							// The local status is set to "accepted" only when a non-empty
        							// attendee list came back with every attendee accepted.
        							if (allAttendeesAccepted) {
    									userDb.execSQL("UPDATE meetings SET status = 'accepted' WHERE serverId = ?", new String[] {meetingServerId});
        							}
        							
                        			JSONArray meetingComments = oneMeeting.getJSONArray("comments");
                        			// Local comments for the meeting are replaced only when the
                        			// server sends at least one. The server copies are inserted
                        			// already synced.
                        			if (meetingComments.length() > 0) {
                                    	userDb.execSQL("DELETE FROM meetingComments WHERE meetingServerId = ?", new String[] {meetingServerId});
                        			}
                        			for (int j = 0; j < meetingComments.length(); j++) {
                        				JSONObject oneComment = meetingComments.getJSONObject(j);
                        				ContentValues v = new ContentValues();
                        				v.put("date", oneComment.optString("date"));
                        				v.put("attendeeId", oneComment.optString("attendee_id"));
                        				v.put("text", oneComment.optString("text"));
                        				v.put("meetingServerId", meetingServerId);
                        				v.put("synced", 1);
                        				userDb.insert("meetingComments", null, v);
                        			}
                        		}
                        	} catch (Exception e) {
                        		filterExceptions(e);
                        	}
                        }

                        try {
                            JSONArray newScheduleIds = jsonResponse.optJSONArray("new_schedule_ids");
                            // Ids are assigned by position, so they are applied only when the
                            // counts match exactly. On any mismatch no serverId is written and
                            // those rows keep the synced = 1 set earlier.
                            if (newScheduleIds != null
                                    && newScheduleIds.length() == unsyncedScheduleItems.size()) {
                                for (int i = 0; i < unsyncedScheduleItems.size(); i++) {
                                    db.execSQL(
                                            "UPDATE userScheduleItems SET synced = 1, serverId = ? WHERE rowid = ?",
                                            new String[] {
                                                    Integer.toString(newScheduleIds.getInt(i)),
                                                    Long.toString(unsyncedScheduleItems.get(i)) });
                                }
                            }
                        } catch (Exception e) {
                            filterExceptions(e);
                        }

                        JSONArray schedules = jsonResponse.optJSONArray("schedule");
                        if (schedules != null) {
                            try {
                                for (int i = 0; i < schedules.length(); i++) {
                                    JSONObject schedule = schedules.getJSONObject(i);
                                    // Items from the server's "schedule" list are matched by
                                    // scheduleServerId. A missing schedule_id is looked up and
                                    // inserted as "".
                                    Cursor existingScheduleItem = UserDatabase
                                            .getDatabase(ctx)
                                            .rawQuery(
                                                    "SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ?",
                                                    new String[] { schedule.optString(
                                                            "schedule_id", "") });
                                    // A missing is_deleted counts as not deleted.
                                    Integer deleted = schedule.optBoolean("is_deleted", false) ? 1
                                            : 0;
                                    if (existingScheduleItem.moveToFirst()) {
                                        UserDatabase
                                                .getDatabase(ctx)
                                                .execSQL(
                                                        "UPDATE userScheduleItems SET isFromServer = 1, isDeleted = ?, color= 12607521 WHERE rowid = ?",
                                                        new String[] {
                                                                Integer.toString(deleted),
                                                                Long.toString(existingScheduleItem
                                                                        .getLong(0)) });
                                    } else {
                                        UserDatabase
                                                .getDatabase(ctx)
                                                .execSQL(
                                                        "INSERT INTO userScheduleItems (scheduleServerId, isFromServer, isDeleted, color) values (?, 1, ?, 12607521)",
                                                        new String[] {
                                                                schedule.optString(
                                                                        "schedule_id",
                                                                        ""),
                                                                Integer.toString(deleted) });
                                    }
                                    existingScheduleItem.close();
                                }
                            } catch (Exception e) {
                                filterExceptions(e);
                            }
                        }
						
						schedules = jsonResponse.optJSONArray("custom_schedule");
						
						if (schedules != null) {
							try {
								for (int i = 0; i < schedules.length(); i++) {
									JSONObject schedule = schedules.getJSONObject(i);
									
									ContentValues values = new ContentValues();
									// An item whose start cannot be parsed is skipped entirely.
									Date dt = dateFromServerString(ctx, schedule.getString("start"));
									if (dt != null) {
										values.put("date", dt.getTime() / 1000);
										values.put("duration", schedule.getInt("minutes_long"));
										values.put("name", schedule.getString("title"));
										values.put("scheduleServerId", schedule.getString("schedule_id"));
										values.put("isExternal", schedule.getBoolean("is_external") ? 1 : 0);
										values.put("location", schedule.getString("location_description"));
										values.put("notes", schedule.getString("notes"));
										// 0x20C1 is used when the server sends no color.
										values.put("color", schedule.optInt("color", 0x20C1));
										values.put("exhibitorServerId", schedule.getString("exhibitor_id"));
										
										values.put("synced", 1);
										values.put("isFromServer", 1);
										values.put("isDeleted", schedule.getBoolean("deleted") ? 1 : 0);
										values.put("serverId", schedule.getInt("id"));
										
										// Custom items are matched by their numeric server id.
										// SQLite table names are case-insensitive, so
										// "UserScheduleItems" below names the same table.
										Cursor existingItem = userDb.rawQuery("SELECT rowid FROM userScheduleItems WHERE serverId = ?", new String[] {Integer.toString(schedule.getInt("id"))});
										if (existingItem.moveToFirst()) {
											userDb.update("UserScheduleItems", values, "rowid = ?", new String[] {Long.toString(existingItem.getLong(0))});
										} else {
											userDb.insert("UserScheduleItems", "", values);
										}
										existingItem.close();
									}
									
								}
							} catch (Exception e) {
								filterExceptions(e);
							}
						}
						
                        try {
                            // Runs after the schedule merges above, so it sees the updated
                            // schedule rows.
                            UserDatabase.updateBookmarks(ctx);

                        } catch (Exception e) {
                            filterExceptions(e);
                        }
						
						updateProgressDialog(50);
                        JSONArray exhibitors = jsonResponse.optJSONArray("exhibitors");
                        if (exhibitors != null) {
                            try {
                                for (int i = 0; i < exhibitors.length(); i++) {
                                    JSONObject exhibitor = exhibitors.getJSONObject(i);
                                    Cursor existingTag = UserDatabase
                                            .getDatabase(ctx)
                                            .rawQuery(
                                                    "SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ?",
                                                    new String[] { exhibitor
                                                            .getString("exhibitor_id") });
                                    // getBoolean throws when "deleted" is missing. That stops the
                                    // rest of the exhibitor list.
                                    Integer deleted = exhibitor.getBoolean("deleted") ? 1 : 0;
                                    if (existingTag.moveToFirst()) {
                                        UserDatabase
                                                .getDatabase(ctx)
                                                .execSQL(
                                                        "UPDATE userExhibitorTags SET isFromServer = 1, isDeleted = ? WHERE rowid = ?",
                                                        new Object[] {
                                                                deleted,
                                                                existingTag.getLong(0) });
                                    } else {
                                        UserDatabase
                                                .getDatabase(ctx)
                                                .execSQL(
                                                        "INSERT INTO userExhibitorTags (exhibitorServerId, isFromServer, isDeleted) values (?, 1, ?)",
                                                        new Object[] {
                                                                exhibitor
                                                                        .getString("exhibitor_id"),
                                                                deleted });
                                    }
                                    existingTag.close();
                                }
                            } catch (Exception e) {
                                filterExceptions(e);
                            }
                        }

                        JSONArray products = jsonResponse.optJSONArray("products");
                        if (products != null) {
                            try {
                                for (int i = 0; i < products.length(); i++) {
                                    JSONObject product = products.getJSONObject(i);
                                    Cursor existingTag = UserDatabase
                                            .getDatabase(ctx)
                                            .rawQuery(
                                                    "SELECT rowid FROM userProductBookmarks WHERE serverId = ?",
                                                    new String[] { product
                                                            .getString("product_id") });
                                    Integer deleted = product.getBoolean("deleted") ? 1 : 0;
                                    if (existingTag.moveToFirst()) {
                                        UserDatabase
                                                .getDatabase(ctx)
                                                .execSQL(
                                                        "UPDATE userProductBookmarks SET isFromServer = 1, isDeleted = ? WHERE rowid = ?",
                                                        new Object[] {
                                                                deleted,
                                                                existingTag.getLong(0) });
                                    } else {
                                        UserDatabase
                                                .getDatabase(ctx)
                                                .execSQL(
                                                        "INSERT INTO userProductBookmarks (serverId, isFromServer, isDeleted) values (?, 1, ?)",
                                                        new Object[] {
                                                                product.getString("product_id"),
                                                                deleted });
                                    }
                                    existingTag.close();
                                }
                            } catch (Exception e) {
                                filterExceptions(e);
                            }
                        }

                        JSONArray abstractBookmarks = jsonResponse.optJSONArray("abstracts");
                		if (abstractBookmarks != null) {	
                			try {
                				for (int i = 0; i < abstractBookmarks.length(); i++) {
                					JSONObject abstractBookmark = abstractBookmarks.getJSONObject(i);
                					Cursor existingTag = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM userAbstractTags WHERE serverId = ?", new String[] {abstractBookmark.getString("abstract_id")});
                					Integer deleted = abstractBookmark.getBoolean("deleted") ? 1 : 0;
                					// is_external is stored in the isFromServer column for
                					// abstract bookmarks.
                					Integer fromServer = abstractBookmark.getBoolean("is_external") ? 1 : 0;
                					// The abstract's name is copied into the bookmark row.
                					String name = UserDatabase.getAbstractName(ctx, abstractBookmark.getString("abstract_id"));
                					if (existingTag.moveToFirst()) {
                						UserDatabase.getDatabase(ctx).execSQL("UPDATE userAbstractTags SET deleted = ?, synced = 1, name = ?, isFromServer = ? WHERE serverId = ?", 
                								new Object[] {deleted, name, fromServer, abstractBookmark.getString("abstract_id")});
                					} else {
                						UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userAbstractTags (serverId, name, synced, deleted, isFromServer) values (?,?,1,?,?)",
                								new Object[] { abstractBookmark.getString("abstract_id"), name, deleted, fromServer });
                					}
                					existingTag.close();
                				}
                			} catch (Exception e) {
                				filterExceptions(e);
                			}
                		}
                        JSONArray exhibitorsVisited = jsonResponse
                                .optJSONArray("exhibitors_visited");
                        if (exhibitorsVisited != null) {
                            try {
                                for (int i = 0; i < exhibitorsVisited.length(); i++) {
                                    JSONObject exhibitor = exhibitorsVisited.getJSONObject(i);
                                    Cursor existingTag = UserDatabase
                                            .getDatabase(ctx)
                                            .rawQuery(
                                                    "SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = ?",
                                                    new String[] { exhibitor
                                                            .getString("exhibitor_id") });
                                    Integer deleted = exhibitor.getBoolean("deleted") ? 1 : 0;
                                    if (existingTag.moveToFirst()) {
                                        UserDatabase
                                                .getDatabase(ctx)
                                                .execSQL(
                                                        "UPDATE userExhibitorVisits SET isFromServer = 1, isDeleted = ? WHERE rowid = ?",
                                                        new Object[] {
                                                                deleted,
                                                                existingTag.getLong(0) });
                                    } else {
                                        UserDatabase
                                                .getDatabase(ctx)
                                                .execSQL(
                                                        "INSERT INTO userExhibitorVisits (exhibitorServerId, isFromServer, isDeleted) values (?, 1, ?)",
                                                        new Object[] {
                                                                exhibitor
                                                                        .getString("exhibitor_id"),
                                                                deleted });
                                    }
                                    existingTag.close();
                                }
                            } catch (Exception e) {
                                filterExceptions(e);
                            }
                        }

                        JSONArray assets = jsonResponse.optJSONArray("assets");
                        if (assets != null) {
                            try {
                                for (int i = 0; i < assets.length(); i++) {
                                    JSONObject a = assets.getJSONObject(i);
                                    // A deleted asset is removed by server id. Any other asset is
                                    // upserted by server id, with only its URL refreshed.
                                    if (a.has("deleted") && a.getBoolean("deleted")) {
                                        UserDatabase
                                                .getDatabase(ctx)
                                                .execSQL(
                                                        "DELETE FROM userAssets WHERE serverId = ?",
                                                        new String[] { a.getString("id") });
                                    } else {
                                        Cursor existingAsset = UserDatabase
                                                .getDatabase(ctx)
                                                .rawQuery(
                                                        "SELECT rowid FROM userAssets WHERE serverId = ?",
                                                        new String[] { a.getString("id") });
                                        // The cursor opened here is left as is after this check.
                                        if (existingAsset.moveToNext()) {
                                            UserDatabase.getDatabase(ctx).execSQL(
                                                    "UPDATE userAssets SET url = ? WHERE rowid = ?",
                                                    new String[] { a.getString("image_url"),
                                                            Long.toString(existingAsset.getLong(0)) });
                                        } else {
                                            UserDatabase.getDatabase(ctx).execSQL(
                                                    "INSERT INTO userAssets (url, serverId) VALUES (?, ?)",
                                                    new String[] { a.getString("image_url"),
                                                            a.getString("id") });
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                filterExceptions(e);
                            }
                        }
                        JSONArray allNotes = jsonResponse.optJSONArray("notes");
                        if(allNotes != null) {
                            try {
                                for(int j = 0; j < allNotes.length(); j++) {

                                    JSONObject oneNote = allNotes.getJSONObject(j);
                                    // Server notes are matched to local ones by linkedId
                                    // (model_id) and are stored already synced.
                                    if (UserDatabase.queryHasResults(ctx, "SELECT rowId FROM userNotes WHERE linkedId = ?", new String[] { oneNote.optString("model_id") })) {
                                        UserDatabase.getDatabase(ctx).execSQL("UPDATE userNotes SET linkedName = ?, notes = ?, noteType = ?, synced = 1 WHERE linkedId = ?", new String[] { oneNote.optString("name"),
                                                oneNote.optString("text"), oneNote.optString("type"), oneNote.optString("model_id") });
                                    } else {
                                        UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userNotes (linkedId, noteType, notes, linkedName, synced) VALUES(?,?,?,?,?)",
                                                new String[] { oneNote.optString("model_id"), oneNote.optString("type"), oneNote.optString("text"),
                                                        oneNote.optString("name"),"1" });
                                    }
                                }
                            } catch (Exception e) {
                                filterExceptions(e);
                            }
                        }
                        try {
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putBoolean("beta", jsonResponse.optBoolean("beta", false));
                            // These counters feed the si and ei query parameters of the next
                            // request. optInt stores 0 when a key is missing, which resets the
                            // counter.
                            prefsEditor.putInt("SSI", jsonResponse.optInt("si"));
                            prefsEditor.putInt("EI", jsonResponse.optInt("ei"));
                            // optString stores "" when fm_id is missing, which clears the stored
                            // FMID.
                            prefsEditor.putString("FMID", jsonResponse.optString("fm_id"));
                            prefsEditor.putString("person_id", jsonResponse.optString("person_id"));
                            if (jsonResponse.has("quick_checkin_image_url")
                                    && jsonResponse.getString("quick_checkin_image_url") != null) {
                                prefsEditor.putString("QuickCheckinImage", jsonResponse
                                        .getString("quick_checkin_image_url"));
                            }
                            JSONArray targetedAlerts = jsonResponse
                                    .optJSONArray("targeted_alerts");
                            // A missing array leaves the stored list as it was. An empty array
                            // removes it. Otherwise ids are joined with commas, e.g. ["a","b"]
                            // becomes "a,b".
                            if (targetedAlerts != null) {
                                StringBuilder targetedList = new StringBuilder();
                                for (int j = 0; j < targetedAlerts.length(); j++) {
                                    if (j > 0) {
                                        targetedList.append(",");
                                    }
                                    String alertServerId = targetedAlerts.getString(j);
                                    targetedList.append(alertServerId);
                                }
                                if (targetedList.length() > 0) {
                                    prefsEditor.putString("targeted_alerts",
                                            targetedList.toString());
                                } else {
                                    prefsEditor.remove("targeted_alerts");
                                }
                            }

                            // The Prefs changes are committed here, so they persist even if the
                            // profile handling below throws.
                            prefsEditor.commit();

                            JSONObject newProfile = jsonResponse.optJSONObject("profile");

                            SharedPreferences myPrefs = ShellUtils.getSharedPreferences(ctx,
                                    "FM_Profile", Context.MODE_PRIVATE);
                            prefsEditor = myPrefs.edit();

                            // A language code is stored only when it is present, non-null and
                            // non-empty. getString would throw on a null newProfile, which skips
                            // the profile and feature updates below.
                            if (newProfile.has("language_code") && !newProfile.isNull("language_code") && newProfile.getString("language_code").length() > 0) {
                                ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putString("language_code", newProfile.optString("language_code")).commit();
                            }
                            int version = jsonResponse.optInt("pversion", 0);
                            int curVersion = myPrefs.getInt("profile_version", 0);
							updateProgressDialog(55);
                            // The profile is overwritten only when the server's version is
                            // strictly newer. With both versions absent, 0 > 0 is false and
                            // nothing changes.
                            if (version > curVersion) {
                                setProfileData(ctx, newProfile, prefsEditor, false, version);
                            }

                            // The unlocked feature names are joined with commas. "features" is
                            // always rewritten, and becomes "" when the server sends none.
                            StringBuilder featuresb = new StringBuilder();

                            JSONObject featuresObject = jsonResponse
                                    .optJSONObject("unlocked_features");
                            if (featuresObject != null) {
                                JSONArray features = featuresObject.names();
                                if (features != null) {
                                    for (int i = 0; i < features.length(); i++) {
                                        if (featuresb.length() > 0) {
                                            featuresb.append(',');
                                        }
                                        featuresb.append(features.getString(i));
                                    }
                                }
                            }
                            prefsEditor.putString("features", featuresb.toString());
                            prefsEditor.commit();

                        } catch (Exception e) {
                            filterExceptions(e);
                        }

                        // Exhibitor devices also fetch registrants. A failure there does not stop
                        // the rest of the reply from being applied.
                        if (isExhibitorDevice(ctx)) {
                            try {
                                getRegistrants(ctx);
                            } catch (Exception e) {
                                filterExceptions(e);
                            }
                        }

                        JSONArray messages = jsonResponse.optJSONArray("inbox");

                        if (messages != null) {
                            try {
                                Cursor messagesCountCursor =
                                        UserDatabase.getDatabase(ctx).rawQuery("SELECT count(rowId) FROM userMessages WHERE date < ?", new String[] { Long.toString(new Date().getTime() / 1000) });
                                messagesCountCursor.moveToFirst();
                                int preSyncMessageCount = messagesCountCursor.getInt(0);
                                messagesCountCursor.close();
                                for (int i = 0; i < messages.length(); i++) {
                                    JSONObject message = messages.getJSONObject(i);
                                    Cursor existingTag = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userMessages WHERE serverId = ?", new String[] {message.getString("_id")});

                                    // dateFromServerString returning null makes this line throw,
                                    // which stops processing of the remaining inbox messages.
                                    Long dateLong = (dateFromServerString(ctx, message.getString("date")).getTime() / 1000);
                                    boolean read = false;
                                    if (message.optJSONArray("read_by") != null) {
                                        JSONArray readBy = message.optJSONArray("read_by");
                                        if (readBy.length() > 0) {
                                            for (int j = 0; j < readBy.length(); j++) {
                                                try {
                                                    String testId = (String) readBy.get(j);
                                                    // A message counts as read when read_by holds this
                                                    // user's fmid or person id. Non-string entries are
                                                    // skipped through the inner catch.
                                                    if (getFmid(ctx).equals(testId) || getPersonId(ctx).equals(testId)) {
                                                        read = true;
                                                        break;
                                                    }
                                                }
                                                catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    if (existingTag.moveToFirst()) {

                                        UserDatabase.getDatabase(ctx).execSQL("UPDATE userMessages SET fromAttendeeId = ?, date = ?, fromExhibitorId = ?, message = ?, subject = ?, meetingId = ?, read = ?, deleted = ?  WHERE rowid = ?", new String[] {
                                                message.getString("from_attendee_id"),
                                                Long.toString(dateLong),
                                                message.getString("from_exhibitor_id"),
                                                message.getString("message"),
                                                message.getString("subject"),
                                                message.getString("meeting_id"),
                                                read ? "1" : "0",
                                                message.optString("deleted", "0"),
                                                Long.toString(existingTag.getLong(0)) });
                                    } else {
                                        UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userMessages (serverId, fromAttendeeId, date, fromExhibitorId, message, subject, meetingId, read, deleted) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[] {
                                                message.getString("_id"),
                                                message.getString("from_attendee_id"),
                                                Long.toString(dateLong),
                                                message.getString("from_exhibitor_id"),
                                                message.getString("message"),
                                                message.getString("subject"),
                                                message.has("meeting_id") && !(message.getString("meeting_id")==null) ? message.getString("meeting_id"): null,
                                                read ? "1" : "0",
                                                message.optString("deleted", "0")
                                        });
                                    }
                                }
                                // The message center is refreshed only when messages arrive into
                                // an inbox that had none dated before now.
                                if (preSyncMessageCount == 0 && messages.length() > 0) {
                                    MessageCenterFragment.invalidateMessageCenter(ctx);
                                }
                            }
                            catch (Exception ex) {
                                filterExceptions(ex);
                            }

                        }

                        updateProgressDialog(60);

                        try {
                        	String newLinkedId = jsonResponse.optString("linked_staff_id", "");
                        	String prevLinkedId = prefs.getString("linkedStaffId", "");
                        	SharedPreferences.Editor editor = prefs.edit();
        					// The staff link was removed on the server, meaning the id was
        					// non-empty before and is empty now. Data for the first meeting that
        					// lists this user as an attendee is then deleted locally.
        					if (newLinkedId.equals("") && !prevLinkedId.equals("")) {
        						editor.putBoolean("unlinked", true);
        						Cursor meeting = userDb.rawQuery("SELECT meetingServerId FROM meetingAttendees WHERE attendeeId = ?", new String[] {getFmid(ctx)});
        						if (meeting.moveToFirst()) {
        							userDb.execSQL("DELETE FROM meetingComments WHERE meetingServerId = ?", new String[] {meeting.getString(0)});
        							userDb.execSQL("DELETE FROM meetingAttendees WHERE meetingServerId = ?", new String[] {meeting.getString(0)});
        							userDb.execSQL("DELETE FROM meetings WHERE serverId = ?", new String[] {meeting.getString(0)});
        							userDb.execSQL("DELETE FROM meetingResponses WHERE meetingId = ?", new String[] {meeting.getString(0)});
        							userDb.execSQL("DELETE FROM userMessages WHERE meetingId = ?", new String[] {meeting.getString(0)});
        						}
        					} else {
        						editor.putBoolean("unlinked", false);
        					}
                        	// optString stores "" when linked_staff_id is missing, which makes the
                        	// next sync treat the device as unlinked.
                        	editor.putString("linkedStaffId", jsonResponse.optString("linked_staff_id"));
                        	editor.putString("linkedStaffExhibitorId", jsonResponse.optString("linked_staff_exhibitor_id", ""));
                        	editor.commit();
                        } catch (Exception e) {
                        	filterExceptions(e);
                        }
												
												
                        JSONArray receivedGeofencedAlerts = jsonResponse.optJSONArray("receivedGeofencedAlerts");
												if (receivedGeofencedAlerts != null && receivedGeofencedAlerts.length() > 0) {
													for (int i = 0; i < receivedGeofencedAlerts.length(); i++) {
														try {
															JSONObject alert = receivedGeofencedAlerts.getJSONObject(i);
															String serverId = alert.getString("geofenced_alert_id");
															
															JSONArray timestamps = alert.optJSONArray("timestamps");
															if (timestamps != null) {
																for (int j = 0; j < timestamps.length(); j++) {
																	// Triggered alerts are de-duplicated on (timestamp,
																	// alert id), so timestamps received again are not
																	// inserted twice.
																	Cursor existing = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM triggeredGeofencedAlerts WHERE date = ? and serverId = ?", new String[]{Integer.toString(timestamps.getInt(j)), serverId});
																	if (!existing.moveToFirst()) {
																		ContentValues values = new ContentValues();
																		values.put("date", timestamps.getInt(j));
																		values.put("serverId", serverId);
																		values.put("read", 0);
																		UserDatabase.getDatabase(ctx).insert("triggeredGeofencedAlerts", null, values);
																	}
																	existing.close();
																}
															}
														} catch (Exception e) {																												
															filterExceptions(e);
															// An error in one alert also stops all alerts after
															// it.
															break;
														}
													}
												}
											
                    } else {
                        // not ok
                        System.out.println("Invalid response code " + c.getResponseCode());
                    }

                } catch (Exception exc) {
                    filterExceptions(exc);
                    addToSyncLog("Exception occurred while updating server information: " + exc.toString());
                }
				updateProgressDialog(70);
	            // Marks the transaction successful, then commits the marks and the merged server
	            // data as one unit.
	            userDb.setTransactionSuccessful();
				userDb.endTransaction();
            }
			lock.unlock();
        }
	}
}
