/*
 * Keeps one SQLiteOpenHelper per show in a static field; getDatabase swaps it whenever the show
 * key changes. Every method here reaches the database through getDatabase. Show data (exhibitors,
 * schedules, papers, handouts) is read from FMDatabase and matched or copied by serverId into
 * these tables. Bookmarks and visits are rows with a deleted flag and a synced flag that is reset
 * to 0 on each change. Statistics rows are written either at once by logAction or, for timed
 * actions, when stopTimingAction finds the start that timeAction left in sTimedActions.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.talnora.android.followme.DataTypes.Lead;
import com.talnora.android.followme.DataTypes.Registrant;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The per-show user database (<abbr>_user.sqlite3 next to the show database, slug when no show
 * is chosen): everything the user creates, plus the action statistics sent with the next sync.
 */
public class UserDatabase extends SQLiteOpenHelper {
	/**
	 * The open helper and the show key it was opened for; getDatabase changes both together under
	 * the class lock.
	 */
	private static UserDatabase helper;
	private static String helperKey;

	/** Start times in epoch milliseconds, keyed by action, serverId and subId. */
	private static final HashMap<String, Long> sTimedActions = new HashMap<String, Long>();

	/**
	 * Table definitions without their rowid column, each given as the table name followed by its
	 * parenthesised columns; onCreate splits each one at its first "(".
	 */
	private static final String[] TABLES = {
		"userScheduleItems (name TEXT, notes TEXT, location TEXT, date INTEGER, duration REAL, color INTEGER, scheduleServerId TEXT, exhibitorServerId TEXT, serverId TEXT, isDeleted INTEGER DEFAULT 0, synced INTEGER DEFAULT 0, isExternal INTEGER DEFAULT 0, isFromServer INTEGER DEFAULT 0, prepopulated INTEGER DEFAULT 0, calendarEventId TEXT, exported INTEGER DEFAULT 0)",
		"friendScheduleItems (friendId TEXT, name TEXT, date INTEGER, duration REAL, color INTEGER, serverId TEXT, scheduleId TEXT, notes TEXT, location TEXT, exhibitorId TEXT, deleted INTEGER DEFAULT 0, isFromServer INTEGER DEFAULT 0)",
		"meetings (serverId TEXT, name TEXT, date INTEGER, duration REAL, location TEXT, status TEXT, topic TEXT, exhibitorServerId TEXT, attendeeId TEXT, boothServerId TEXT, notes TEXT, hidden INTEGER DEFAULT 0, synced INTEGER DEFAULT 0)",
		"meetingAttendees (meetingServerId TEXT, attendeeId TEXT, accepted INTEGER DEFAULT 0, name TEXT, pictureUrl TEXT, title TEXT, phone TEXT, company TEXT, email TEXT, staff INTEGER DEFAULT 0)",
		"meetingComments (meetingServerId TEXT, attendeeId TEXT, text TEXT, date INTEGER, synced INTEGER DEFAULT 0)",
		"meetingResponses (meetingId TEXT, response TEXT, comment TEXT, date INTEGER, synced INTEGER DEFAULT 0)",
		"userScheduleRatings (scheduleId TEXT, date INTEGER, rating INTEGER, q1 INTEGER, q2 INTEGER, q3 INTEGER, q4 INTEGER, q5 INTEGER, comments TEXT, uploaded INTEGER DEFAULT 0)",
		"friends (serverId TEXT, firstName TEXT, lastName TEXT, title TEXT, company TEXT, email TEXT, phone TEXT, twitterProfile TEXT, facebookProfile TEXT, linkedinProfile TEXT, profileImageUrl TEXT, profileThumbUrl TEXT, status TEXT, statusDate TEXT, statusExhibitorId TEXT, shareSchedule INTEGER DEFAULT 0, scheduleSharedByFriend INTEGER DEFAULT 0, timeStamp TEXT)",
		"friendCustomFields (friendId INTEGER, name TEXT, value TEXT)",
		"friendRequests (firstName TEXT, lastName TEXT, title TEXT, company TEXT, key TEXT, profileThumbUrl TEXT, attendeeId TEXT, ignored INTEGER DEFAULT 0)",
		"userMessages (serverId TEXT, subject TEXT, message TEXT, fromAttendeeId TEXT, fromExhibitorId TEXT, date INTEGER, read INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, meetingId TEXT)",
		"userReadAlerts (alertServerId TEXT, read INTEGER DEFAULT 0)",
		"triggeredBeaconAlerts (serverId TEXT, triggerDate INTEGER, read INTEGER DEFAULT 0)",
		"triggeredGeofencedAlerts (serverId TEXT, date INTEGER, read INTEGER DEFAULT 0)",
		"userExhibitorTags (exhibitorServerId TEXT, isDeleted INTEGER DEFAULT 0, synced INTEGER DEFAULT 0, isFromServer INTEGER DEFAULT 0, hasVisited INTEGER DEFAULT 0)",
		"userExhibitorVisits (exhibitorServerId TEXT, isDeleted INTEGER DEFAULT 0, synced INTEGER DEFAULT 0, isFromServer INTEGER DEFAULT 0)",
		"userProductBookmarks (serverId TEXT, isDeleted INTEGER DEFAULT 0, synced INTEGER DEFAULT 0, isFromServer INTEGER DEFAULT 0)",
		"userAbstractTags (serverId TEXT, name TEXT, deleted INTEGER DEFAULT 0, synced INTEGER DEFAULT 0, isFromServer INTEGER DEFAULT 0)",
		"userAbstractVisits (serverId TEXT, deleted INTEGER DEFAULT 0, synced INTEGER DEFAULT 0)",
		"userPersonTags (name TEXT)",
		"userNotes (linkedId TEXT, noteType TEXT, notes TEXT, linkedName TEXT, date TEXT, synced INTEGER DEFAULT 0)",
		"userMapNotes (placeId INTEGER, notes TEXT, x TEXT, y TEXT, date TEXT)",
		"userHandoutNotes (handoutId INTEGER, type TEXT, notes TEXT)",
		"userDownloads (url TEXT, name TEXT, type TEXT, owningServerId TEXT, owningName TEXT, id TEXT, localPath TEXT, completed INTEGER, amountCompleted INTEGER, totalSize INTEGER, lastAttempt INTEGER, preloaded INTEGER DEFAULT 0)",
		"userAssets (url TEXT, serverId TEXT)",
		"userFlaggedPhotos (url TEXT)",
		"leads (badgeId TEXT UNIQUE, firstName TEXT, lastName TEXT, title TEXT, company TEXT, phone TEXT, email TEXT, date INTEGER, synced INTEGER DEFAULT 0)",
		"registrants (firstName TEXT, lastName TEXT, serverId TEXT, data TEXT)",
		"survey_responses (surveyServerId TEXT, otherId TEXT, date INTEGER, synced INTEGER DEFAULT 0)",
		"survey_response_answers (surveyId INTEGER, questionId INTEGER, value TEXT, speakerId TEXT)",
		"completedGoals (huntId TEXT, goalCode TEXT, goalId TEXT, date INTEGER, synced INTEGER DEFAULT 0)",
		"userStatistics (date REAL, action TEXT, serverId TEXT, subId TEXT, duration REAL)",
		"userLocations (x REAL, y REAL, placeServerId TEXT, date INTEGER, accuracy REAL)"
	};

	private UserDatabase(Context ctx, String path) {
		// Schema version 1: onCreate builds every table when the file is new.
		super(ctx, path, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each table gets an explicit rowid, as the tree's own CREATE TABLE statements do.
		for (String table : TABLES) {
			// For "userAssets (url TEXT, serverId TEXT)" this produces "CREATE TABLE userAssets
			// (rowid INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, serverId TEXT)"; the space
			// before "(" stays with the name.
			int open = table.indexOf('(');
			db.execSQL("CREATE TABLE " + table.substring(0, open) + "(rowid INTEGER PRIMARY KEY AUTOINCREMENT, " + table.substring(open + 1));
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Opens the current show's database, reopening it when the show changes. */
	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		// The show abbreviation, or the slug when there is none, both names the file and is the
		// key compared below.
		String key = SyncEngine.abbreviation(ctx) != null ? SyncEngine.abbreviation(ctx) : SyncEngine.slug(ctx);
		if (helper == null || !key.equals(helperKey)) {
			if (helper != null) {
				// The previous show's helper is closed before the new one is opened, so this class
				// keeps only one user database open.
				helper.close();
			}
			File path = ShellUtils.getDatabasePath(ctx, key + "_user.sqlite3");
			// Creates the database directory if it does not exist yet, because SQLite cannot
			// create missing folders.
			path.getParentFile().mkdirs();
			// The helper keeps the application context, so this static field does not hold on to
			// an activity.
			helper = new UserDatabase(ctx.getApplicationContext(), path.getAbsolutePath());
			helperKey = key;
		}
		// getWritableDatabase opens the file on first use, and that runs onCreate for a new file.
		return helper.getWritableDatabase();
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] selectionArgs) {
		Cursor c = getDatabase(ctx).rawQuery(sql, selectionArgs);
		// True when at least one row matches; the cursor is closed before returning.
		boolean ret = c.moveToFirst();
		c.close();
		return ret;
	}

	private static ArrayList<String> strings(Context ctx, String sql, String[] selectionArgs) {
		return FMDatabaseConveniences.strings(getDatabase(ctx), sql, selectionArgs);
	}

	/**
	 * Reads the first column of the first row from the show database, not this one, and returns
	 * null when nothing matches.
	 */
	private static String showString(Context ctx, String sql, String[] selectionArgs) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery(sql, selectionArgs);
		String result = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return result;
	}

	// Statistics: a row per action in userStatistics, date in epoch seconds, duration in seconds
	// (-1 when untimed).

	public static void logAction(Context ctx, String action) {
		logAction(ctx, action, null, null);
	}

	public static void logAction(Context ctx, String action, String serverId) {
		logAction(ctx, action, serverId, null);
	}

	public static void logAction(Context ctx, String action, String serverId, String subId) {
		insertStatistic(ctx, action, serverId, subId, -1);
	}

	private static void insertStatistic(Context ctx, String action, String serverId, String subId, double duration) {
		ContentValues cv = new ContentValues();
		// Integer division drops the milliseconds; for example, 12,345,678 ms is stored as 12345.
		cv.put("date", new Date().getTime() / 1000);
		cv.put("action", action);
		cv.put("serverId", serverId);
		cv.put("subId", subId);
		cv.put("duration", duration);
		getDatabase(ctx).insert("userStatistics", null, cv);
	}

	public static void timeAction(Context ctx, String action) {
		timeAction(ctx, action, null, null);
	}

	public static void timeAction(Context ctx, String action, String serverId) {
		timeAction(ctx, action, serverId, null);
	}

	public static void timeAction(Context ctx, String action, String serverId, String subId) {
		synchronized (sTimedActions) {
			// The key joins the three parts with newlines, so a null serverId or subId becomes the
			// text "null". Timing the same key again restarts its clock and loses the earlier
			// start.
			sTimedActions.put(action + "\n" + serverId + "\n" + subId, new Date().getTime());
		}
	}

	public static void stopTimingAction(Context ctx, String action) {
		stopTimingAction(ctx, action, null, null);
	}

	public static void stopTimingAction(Context ctx, String action, String serverId) {
		stopTimingAction(ctx, action, serverId, null);
	}

	public static void stopTimingAction(Context ctx, String action, String serverId, String subId) {
		Long start;
		synchronized (sTimedActions) {
			// remove both reads and clears the start, so a second stop for the same key logs
			// nothing.
			start = sTimedActions.remove(action + "\n" + serverId + "\n" + subId);
		}
		if (start != null) {
			// Duration in seconds with fractions: a start 2,500 ms earlier gives 2.5.
			insertStatistic(ctx, action, serverId, subId, (new Date().getTime() - start) / 1000d);
		}
	}

	/** Logs a <scheme>://logUrl?url=<target> link and returns the target to open. */
	public static Uri logUrl(Activity activity, Uri uri, String secondaryId) {
		String target = uri.getQueryParameter("url");
		logAction(activity, "Log URL", target, secondaryId);
		return Uri.parse(target);
	}

	// Bookmarks kept as rows with a deleted flag, so a removal can be sent with the next sync.

	private static boolean isTagged(Context ctx, String table, String key, String deleted, String serverId) {
		// table, key and deleted are concatenated into the SQL, so they must be the fixed names
		// used in this class; only serverId is bound. A row whose flag is NULL does not match,
		// since NULL <> 1 is not true in SQL.
		return queryHasResults(ctx, "SELECT rowid FROM " + table + " WHERE " + key + " = ? AND " + deleted + " <> 1", new String[] { serverId });
	}

	private static void toggleTag(Context ctx, String table, String key, String deleted, String serverId, ContentValues extra) {
		// extra is written into, not copied, so toggleAbstractBookmark's name goes into the same
		// update or insert.
		ContentValues cv = extra != null ? extra : new ContentValues();
		// The new flag is the current tagged state: a tagged item gets 1 (removed), and an
		// untagged or removed one gets 0, which flips it.
		cv.put(deleted, isTagged(ctx, table, key, deleted, serverId) ? 1 : 0);
		cv.put("synced", 0);
		// Every existing row for this serverId is updated; a row, with the key added, is inserted
		// only when none exists yet.
		if (getDatabase(ctx).update(table, cv, key + " = ?", new String[] { serverId }) == 0) {
			cv.put(key, serverId);
			getDatabase(ctx).insert(table, null, cv);
		}
	}

	public static boolean isExhibitorBookmarked(Context ctx, long exhibitorRowId) {
		// The rowid is first resolved to the exhibitor's serverId in the show database; an unknown
		// rowid counts as not bookmarked.
		String serverId = showString(ctx, "SELECT serverId FROM exhibitors WHERE rowid = ?", new String[] { Long.toString(exhibitorRowId) });
		return serverId != null && isTagged(ctx, "userExhibitorTags", "exhibitorServerId", "isDeleted", serverId);
	}

	public static void toggleExhibitorBookmark(Context ctx, String exhibitorServerId) {
		toggleTag(ctx, "userExhibitorTags", "exhibitorServerId", "isDeleted", exhibitorServerId, null);
	}

	public static ArrayList<String> getBookmarkedExhibitors(Context ctx) {
		// Rows whose isDeleted is NULL are left out here too, as in isTagged.
		return strings(ctx, "SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted <> 1", null);
	}

	public static boolean isExhibitorVisited(Context ctx, String exhibitorServerId) {
		return isTagged(ctx, "userExhibitorVisits", "exhibitorServerId", "isDeleted", exhibitorServerId);
	}

	public static void toggleExhibitorVisited(Context ctx, String exhibitorServerId) {
		toggleTag(ctx, "userExhibitorVisits", "exhibitorServerId", "isDeleted", exhibitorServerId, null);
	}

	public static boolean isProductBookmarked(Context ctx, String productServerId) {
		return isTagged(ctx, "userProductBookmarks", "serverId", "isDeleted", productServerId);
	}

	public static void toggleProductBookmark(Context ctx, String productServerId) {
		toggleTag(ctx, "userProductBookmarks", "serverId", "isDeleted", productServerId, null);
	}

	public static boolean isAbstractBookmarked(Context ctx, String abstractServerId) {
		return isTagged(ctx, "userAbstractTags", "serverId", "deleted", abstractServerId);
	}

	public static void toggleAbstractBookmark(Context ctx, String abstractServerId) {
		// Looks the name up in the show's papers table; an unknown abstract stores a null name.
		toggleAbstractBookmark(ctx, getAbstractName(ctx, abstractServerId), abstractServerId);
	}

	public static void toggleAbstractBookmark(Context ctx, String name, String abstractServerId) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		toggleTag(ctx, "userAbstractTags", "serverId", "deleted", abstractServerId, cv);
	}

	public static List<String> getBookmarkedAbstractIds(Context ctx) {
		// Unlike isTagged, this query also counts rows whose deleted flag is NULL.
		return strings(ctx, "SELECT serverId FROM userAbstractTags WHERE deleted IS NULL OR deleted = 0", null);
	}

	public static String getAbstractName(Context ctx, String abstractServerId) {
		return showString(ctx, "SELECT name FROM papers WHERE serverId = ?", new String[] { abstractServerId });
	}

	public static boolean isAbstractVisited(Context ctx, String abstractServerId) {
		return isTagged(ctx, "userAbstractVisits", "serverId", "deleted", abstractServerId);
	}

	/** Un-visiting deletes the row: the favourites-and-visited list joins without the flag. */
	public static void toggleAbstractVisit(Context ctx, String abstractServerId) {
		if (isAbstractVisited(ctx, abstractServerId)) {
			// Deletes every row for the abstract, so no row is left to mark it as visited.
			getDatabase(ctx).delete("userAbstractVisits", "serverId = ?", new String[] { abstractServerId });
		} else {
			ContentValues cv = new ContentValues();
			cv.put("serverId", abstractServerId);
			getDatabase(ctx).insert("userAbstractVisits", null, cv);
		}
	}

	// Schedule bookmarks: userScheduleItems rows whose scheduleServerId is schedules.serverId.

	private static ContentValues scheduleValues(Context ctx, String where, String arg) {
		// Column order: 0 schedule serverId, 1 date, 2 duration, 3 schedule location, 4 session
		// title, 5 session location. where is concatenated into the SQL and takes exactly one
		// bound argument.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT sc.serverId, sc.date, sc.duration, sc.locationDescription, s.title, s.locationDescription FROM schedules sc LEFT JOIN sessions s ON sc.sessionId = s.rowid WHERE " + where, new String[] { arg });
		ContentValues cv = null;
		// Only the first row is used; the result is null when no schedule matches, and callers
		// then store nothing.
		if (c.moveToFirst()) {
			cv = new ContentValues();
			cv.put("scheduleServerId", c.getString(0));
			cv.put("date", c.getLong(1));
			cv.put("duration", c.getDouble(2));
			// The schedule's own location wins; the session's location is used only when the
			// schedule's is NULL, so an empty string still wins.
			cv.put("location", c.isNull(3) ? c.getString(5) : c.getString(3));
			cv.put("name", c.getString(4));
		}
		c.close();
		return cv;
	}

	private static String scheduleServerId(Context ctx, long scheduleRowId) {
		return showString(ctx, "SELECT serverId FROM schedules WHERE rowid = ?", new String[] { Long.toString(scheduleRowId) });
	}

	/**
	 * condition is SQL text appended to the WHERE clause, for example "allowAddToSchedule = 0".
	 */
	private static boolean scheduleHas(Context ctx, long scheduleRowId, String condition) {
		return FMDatabase.queryHasResults(ctx, "SELECT rowid FROM schedules WHERE rowid = ? AND " + condition, new String[] { Long.toString(scheduleRowId) });
	}

	public static boolean isScheduleBookmarked(Context ctx, long scheduleRowId) {
		String serverId = scheduleServerId(ctx, scheduleRowId);
		return serverId != null && queryHasResults(ctx, "SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ? AND isDeleted <> 1", new String[] { serverId });
	}

	/** Events with allowAddToSchedule = 0 can only be added through registration. */
	public static boolean canBookmarkSchedule(Context ctx, long scheduleRowId) {
		// An item already on the schedule passes. Otherwise the schedule must not have
		// allowAddToSchedule = 0, and a rowid with no schedule row also passes.
		return isScheduleBookmarked(ctx, scheduleRowId) || !scheduleHas(ctx, scheduleRowId, "allowAddToSchedule = 0");
	}

	/** Registration-only and prepopulated events stay on the schedule. */
	public static boolean canUnbookmarkSchedule(Context ctx, long scheduleRowId) {
		// Anything not bookmarked passes; a bookmarked item is blocked when its schedule has
		// allowAddToSchedule = 0 or a non-zero prepopulate.
		return !isScheduleBookmarked(ctx, scheduleRowId) || !scheduleHas(ctx, scheduleRowId, "(allowAddToSchedule = 0 OR prepopulate <> 0)");
	}

	public static void toggleScheduleBookmark(Context ctx, long scheduleRowId) {
		SQLiteDatabase db = getDatabase(ctx);
		if (isScheduleBookmarked(ctx, scheduleRowId)) {
			// Removal only sets the flags on every row for that serverId and keeps the rows, so
			// the deletion can go out with the next sync.
			db.execSQL("UPDATE userScheduleItems SET isDeleted = 1, synced = 0 WHERE scheduleServerId = ?", new String[] { scheduleServerId(ctx, scheduleRowId) });
			return;
		}
		ContentValues cv = scheduleValues(ctx, "sc.rowid = ?", Long.toString(scheduleRowId));
		if (cv == null) {
			return;
		}
		cv.put("isDeleted", 0);
		cv.put("synced", 0);
		cv.put("color", 12607521);
		// A previously removed row is reused when one exists, so it keeps its rowid and the
		// columns not in cv, such as notes; a new row is inserted only when none exists.
		if (db.update("userScheduleItems", cv, "scheduleServerId = ?", new String[] { cv.getAsString("scheduleServerId") }) == 0) {
			db.insert("userScheduleItems", null, cv);
		}
	}

	/** Fills bookmarks (the sync stores only scheduleServerId) with the show's name, time and place. */
	public static void updateBookmarks(Context ctx) {
		// Removed bookmarks are included too, so their stored name, time and place are refreshed
		// as well.
		for (String serverId : strings(ctx, "SELECT scheduleServerId FROM userScheduleItems WHERE scheduleServerId IS NOT NULL", null)) {
			ContentValues cv = scheduleValues(ctx, "sc.serverId = ?", serverId);
			// Bookmarks whose schedule is gone from the show database are left as they are.
			if (cv != null) {
				getDatabase(ctx).update("userScheduleItems", cv, "scheduleServerId = ?", new String[] { serverId });
			}
		}
	}

	/** Downloads, hidden from the downloads list, the handouts of the bookmarked sessions. */
	public static void cachePreloadedHandouts(Context ctx) {
		// Epoch seconds as text, bound twice: a handout is taken only once holdUntil has passed
		// and while removeAfter is still ahead, and a NULL in either means no limit.
		String now = Long.toString(new Date().getTime() / 1000);
		for (String serverId : strings(ctx, "SELECT scheduleServerId FROM userScheduleItems WHERE scheduleServerId IS NOT NULL AND isDeleted <> 1", null)) {
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT sh.serverId, s.serverId, sh.name, s.title, sh.permalink FROM sessionHandouts sh INNER JOIN sessions s ON s.rowid = sh.sessionId INNER JOIN schedules sc ON sc.sessionId = s.rowid WHERE sc.serverId = ? AND sh.permalink IS NOT NULL AND (sh.holdUntil IS NULL OR sh.holdUntil < ?) AND (sh.removeAfter IS NULL OR sh.removeAfter > ?)", new String[] { serverId, now, now });
			while (c.moveToNext()) {
				// A url already in userDownloads, whether preloaded or added by the user, is not
				// added again.
				if (!queryHasResults(ctx, "SELECT rowid FROM userDownloads WHERE url = ?", new String[] { c.getString(4) })) {
					ContentValues cv = new ContentValues();
					cv.put("type", "sessionHandout");
					cv.put("id", c.getString(0));
					cv.put("owningServerId", c.getString(1));
					cv.put("name", c.getString(2));
					cv.put("owningName", c.getString(3));
					cv.put("url", c.getString(4));
					// lastAttempt is stored in milliseconds, unlike the seconds used for now
					// above.
					cv.put("lastAttempt", new Date().getTime());
					cv.put("preloaded", 1);
					getDatabase(ctx).insert("userDownloads", null, cv);
				}
			}
			c.close();
		}
		// Runs after the loop even when no download was added.
		DownloadsManager.startServiceIfNeeded(ctx);
	}

	// Notes

	/** linkedIds with a non-empty note (schedule and exhibitor serverIds among them). */
	public static ArrayList<String> fetchAllNoteLinkedIds(Context ctx) {
		return strings(ctx, "SELECT linkedId FROM userNotes WHERE notes IS NOT NULL AND notes <> ''", null);
	}

	public static ArrayList<String> getExhibitorsWithNotes(Context ctx) {
		return strings(ctx, "SELECT linkedId FROM userNotes WHERE noteType = 'exhibitor' AND notes IS NOT NULL AND notes <> ''", null);
	}

	/** Handout rowids of the given type ("session", "product") that have notes. */
	public static List<Long> getHandoutIdsWithNotes(Context ctx, String type) {
		List<Long> result = new ArrayList<Long>();
		// Only non-empty notes count; each result is the handoutId stored with a note.
		Cursor c = getDatabase(ctx).rawQuery("SELECT handoutId FROM userHandoutNotes WHERE type = ? AND notes IS NOT NULL AND notes <> ''", new String[] { type });
		while (c.moveToNext()) {
			result.add(c.getLong(0));
		}
		c.close();
		return result;
	}

	// Photos

	public static boolean isPhotoFlagged(Context ctx, String fullImageUrl) {
		return queryHasResults(ctx, "SELECT rowid FROM userFlaggedPhotos WHERE url = ?", new String[] { fullImageUrl });
	}

	public static void flagPhoto(Context ctx, String fullImageUrl) {
		// Checked first, so flagPhoto adds no second row for a url that is already flagged.
		if (!isPhotoFlagged(ctx, fullImageUrl)) {
			ContentValues cv = new ContentValues();
			cv.put("url", fullImageUrl);
			getDatabase(ctx).insert("userFlaggedPhotos", null, cv);
		}
	}

	// Leads

	/** The registrant whose serverId is md5(abbreviation + badgeId), or null. */
	public static Registrant getRegistrant(Context ctx, String badgeId) {
		// Registrants are stored under a hash rather than the badge id: the abbreviation and badge
		// id are concatenated before SecurityUtils.md5, so the same badge in another show gets
		// another serverId.
		Cursor c = getDatabase(ctx).rawQuery("SELECT firstName, lastName, data FROM registrants WHERE serverId = ?", new String[] { SecurityUtils.md5(SyncEngine.abbreviation(ctx) + badgeId) });
		Registrant registrant = null;
		if (c.moveToFirst()) {
			registrant = new Registrant();
			// badgeId comes from the caller, because the table keeps only the hash.
			registrant.badgeId = badgeId;
			registrant.firstName = c.getString(0);
			registrant.lastName = c.getString(1);
			registrant.data = c.getString(2);
		}
		c.close();
		return registrant;
	}

	/** Saves the lead, replacing one with the same badgeId; returns its rowid, -1 on failure. */
	public static long addLead(Context ctx, Lead lead) {
		ContentValues cv = new ContentValues();
		cv.put("badgeId", lead.badgeId);
		cv.put("firstName", lead.firstName);
		cv.put("lastName", lead.lastName);
		cv.put("title", lead.title);
		cv.put("company", lead.company);
		cv.put("phone", lead.phone);
		cv.put("email", lead.email);
		cv.put("synced", lead.synced);
		// A date of 0 or less is replaced with the current epoch seconds.
		cv.put("date", lead.date > 0 ? lead.date : new Date().getTime() / 1000);
		// badgeId is UNIQUE, so with CONFLICT_REPLACE SQLite deletes the old lead with that badge
		// and inserts this one under a new rowid.
		return getDatabase(ctx).insertWithOnConflict("leads", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
