/*
 * Keeps one shared SQLite handle for the current conference, opened from a file named after the
 * sync engine's abbreviation or slug, and answers schedule, date and paper queries against it and
 * the user database. Every query method goes through getDatabase, which reopens the handle
 * whenever the active abbreviation changes, so all callers share the static loader, handle and
 * abbreviation fields. Stored times are seconds held as doubles; they become millisecond Dates and
 * are floored or extended to day bounds in the show's time zone, which is cached on first use.
 * Embargoed papers are unlocked by decrypting a stored JSON payload and copying its fields back
 * into the papers row.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Provides a static database reference.
 *
 */
public class FMDatabase {
    /**
     * Loader for the file behind mDB; set to null to force getDatabase to rebuild it.
     */
    private static DBLoader dbLoader;
    private static SQLiteDatabase mDB;
    /**
     * Abbreviation or slug that mDB was opened for, compared on each getDatabase call to detect a
     * conference switch.
     */
    private static String dbAbbr;

    /**
     * Filled lazily by getTimeZone and kept until clearTimeZoneCache runs, so a changed shows row
     * is not seen until then.
     */
    private static TimeZone sCachedTimezone;

    /**
     * Prefers the abbreviation and falls back to the slug, so abbreviation "abc" gives a file
     * named "abc_db.sqlite3".
     */
    public static File getDatabasePath(Context ctx) {
        return ShellUtils.getDatabasePath(ctx, (
            SyncEngine.abbreviation(ctx) != null ? SyncEngine
                .abbreviation(ctx) : SyncEngine.slug(ctx))
                + "_db.sqlite3");
    }

    public static SQLiteDatabase getDatabase(Context ctx) {
        return getDatabase(ctx, null, false);
    }

    public static SQLiteDatabase getDatabase(Context ctx, File path,
        boolean forceReload) {
        // Reopens when nothing is loaded, when the cached name matches neither the current
        // abbreviation nor the slug, or on request; otherwise the cached handle is returned with
        // no file check.
        if (dbLoader == null
            || dbAbbr == null
            || (!dbAbbr.equals(SyncEngine.abbreviation(ctx)) && !dbAbbr
                .equals(SyncEngine.slug(ctx))) || forceReload) {
            File db;
            if (path == null)
                db = getDatabasePath(ctx);
            else {
                // An explicit path drops the old loader, so if that file is missing no new loader
                // exists and the previous mDB, possibly null, is returned.
                db = path;
                dbLoader = null;
            }

            // When the default file is missing, dbLoader keeps its old value and the block below
            // reopens the handle through that loader.
            if (db.exists()) {
                dbLoader = new DBLoader(ctx, db.getAbsolutePath());
                dbAbbr = SyncEngine.abbreviation(ctx) != null ? SyncEngine
                    .abbreviation(ctx) : SyncEngine.slug(ctx);
            }
            if (dbLoader != null) {
                // The old handle is closed before being replaced, so callers must not keep a
                // handle from an earlier call across a conference switch.
                if (mDB != null && mDB.isOpen()) {
                    mDB.close();
                }
                mDB = dbLoader.getWritableDatabase();
            }

        }

        return mDB;
    }

    public static SQLiteDatabase getShowDatabase(Context context,
        String abbreviation) {
        return getShowDatabase(context, abbreviation,
            ShellUtils.isMSAUpgrade(context)
                && ShellUtils.isAbbrMSAUpgrade(context, abbreviation));
    }

    public static SQLiteDatabase getShowDatabase(Context context,
        String abbreviation, boolean isUpgrade) {
        File showDatabase;
        if (isUpgrade)
            showDatabase = context
                .getDatabasePath(abbreviation + "_db.sqlite3");
        else
            showDatabase = ShellUtils.getDatabasePath(context, abbreviation
                + "_db.sqlite3", abbreviation);

        // force a reload of dbLoader for the given path
        SQLiteDatabase showData = getDatabase(context, showDatabase, true);

        // force refresh of dbAbbr, leaving the returned handle open for the caller
        mDB = null;
        // Clearing the loader and cached name makes the next getDatabase call rebuild for the
        // current conference, without closing the handle returned here.
        dbLoader = null;
        dbAbbr = null;

        return showData;
    }

	/**
	 * Reads column 0 of the first row as an int; the query must return at least one row, since the
	 * result of moveToFirst is not checked.
	 */
	public static int scalarQuery(Context context, String query, String[] selectionArgs) {
		SQLiteDatabase db = getDatabase(context);
		Cursor c = db.rawQuery(query, selectionArgs);
		c.moveToFirst();
		int ret = c.getInt(0);
		c.close();
		return ret;
	}

	public static boolean queryHasResults(Context mContext, String sql, String[] selectionArgs) {
		SQLiteDatabase db = getDatabase(mContext);
		Cursor c = db.rawQuery(sql, selectionArgs);
		// True when the query returns at least one row; the rows themselves are not read.
		boolean ret = c.moveToFirst();
		c.close();
		return ret;
	}

    /**
     * Closes the handle and loader and clears the cached name, so the next getDatabase call
     * reopens from disk.
     */
    public static void resetDatabase() {
    	if (mDB != null) {
	        if (mDB.isOpen()) {
	            mDB.close();
	        }
	        mDB = null;
    	}
        if (dbLoader != null) {
            dbLoader.close();
            dbLoader = null;
            dbAbbr = null;
        }
    }

    public static Date getShowStartDate(Context ctx) {
      return getShowStartDate(ctx, FMDatabase.getDatabase(ctx));
    }

    public static Date getShowStartDate(Context ctx, SQLiteDatabase db) {
        Cursor cursor = null;

        // Starts as the current time, which is what gets returned when the shows table has no row.
        Calendar showStart = new GregorianCalendar();

        try {
            cursor = db.rawQuery("SELECT startDate FROM shows", null);
            if (cursor.moveToFirst()) {
                // The stored value is seconds as a double; the fraction is dropped before scaling,
                // so 3600.7 becomes 3600 and then 3600000 ms.
                long time = (long) (cursor.getDouble(0));
                showStart.setTimeInMillis(time * 1000);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return showStart.getTime();
    }

	public static Date getLatestSchedleDate(Context ctx) {
		Date latestSchedule;
		Cursor cursor;
		SQLiteDatabase userDb = UserDatabase.getDatabase(ctx);
		cursor = userDb.rawQuery("SELECT date FROM userScheduleItems WHERE isDeleted IS NOT 1 AND date > 0 ORDER BY date DESC LIMIT 0,1", null);

		if(cursor.moveToFirst()) {
			latestSchedule = new Date((long)(cursor.getDouble(0)) * 1000);
			cursor.close();
			// Takes the later of the newest user item and the show end plus 24 hours, then floors
			// it; since the show end is 23:59:59.999, adding a day and flooring gives the start of
			// the day after the show.
			latestSchedule = FMDatabase.floorDateToDay(ctx,
					new Date(Math.max(latestSchedule.getTime(), new Date(getShowEndDate(ctx).getTime() + 24 * 60 * 60 * 1000).getTime())));
		} else {
			// no scheduled events. 
			cursor.close();
			latestSchedule = FMDatabase.floorDateToDay(ctx, new Date(getShowEndDate(ctx).getTime() + 24 * 60 * 60 * 1000));
		}
	
		return latestSchedule;
	}

	/**
	 * Picks the latest day to show: the later of the newest user schedule item and the newest
	 * session, each at least the day after the show ends.
	 */
	public static Date getLatestDate(Context ctx) {
		Date latestDate = null;
		Cursor cursor = null;
		try{
			SQLiteDatabase userDb = UserDatabase.getDatabase(ctx);
			cursor = userDb.rawQuery("SELECT date FROM userScheduleItems WHERE isDeleted IS NOT 1 AND date > 0 ORDER BY date DESC LIMIT 0,1", null);
			if(cursor.moveToFirst()){
				Date latestSchedule = new Date((long)(cursor.getDouble(0)) * 1000); // gets the latest scheduleItem
				latestDate = FMDatabase.floorDateToDay(ctx, 
						new Date(Math.max(
								new Date(getShowEndDate(ctx).getTime() + 24 * 60 * 60 * 1000).getTime(), // the latest date from the show
								latestSchedule.getTime()))); // the latest scheduleItem
			}
		} finally {
			// This cursor is closed before the variable is reused for the sessions query below.
			if(cursor != null) cursor.close();
		}
		try{
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			cursor = db.rawQuery("SELECT date FROM schedules WHERE sessionId IS NOT NULL AND date > 0 ORDER BY date DESC LIMIT 0,1", null);
			if(cursor.moveToFirst()) {
				Date latestSession = new Date((long)(cursor.getDouble(0)) * 1000); // get the latest session
				// A session date marks its start, so a day is added before flooring to cover the
				// session's own day.
				Date latestSessionEndDate = FMDatabase.floorDateToDay(ctx, // since latestSession is a beginning of a session, we use the next day
						new Date(Math.max(
								new Date(getShowEndDate(ctx).getTime() + 24 * 60 * 60 * 1000).getTime(), // the latest date from the show
								latestSession.getTime() + 24 * 60 * 60 * 1000))); // the latest session
				if(latestDate != null) {
					// The comparison is strict, so when both candidates fall on the same day the
					// session-based value is returned.
					if(latestDate.after(latestSessionEndDate)){
						return latestDate;
					}
				}
				return latestSessionEndDate;
			} else {
				if(latestDate != null) {
					return latestDate;
				}
				// With neither user items nor sessions, the result is the start of the day after
				// the show ends.
				return FMDatabase.floorDateToDay(ctx, new Date(getShowEndDate(ctx).getTime() + 24 * 60 * 60 * 1000));
			}
		} finally {
			if(cursor != null) cursor.close();
		}
	}
	
	
	
	/**
	 * Mirror of getLatestDate: the earlier of the oldest user item and the oldest session, each at
	 * most one day before the show start, floored.
	 */
	public static Date getEarliestDate(Context ctx) {
		Date earliestDate = null;
		Cursor cursor = null;
		try{
			SQLiteDatabase userDb = UserDatabase.getDatabase(ctx);
			cursor = userDb.rawQuery("SELECT date FROM userScheduleItems WHERE isDeleted IS NOT 1 AND date > 0 ORDER BY date ASC LIMIT 0,1", null);
			if(cursor.moveToFirst()){				
				Date earliestSchedule = new Date((long)(cursor.getDouble(0)) * 1000);
				// The show start is not floored first; the minimum of the two instants is floored
				// as a whole.
				earliestDate = FMDatabase.floorDateToDay(ctx,
						new Date(Math.min(
								getShowStartDate(ctx).getTime() - 24 * 60 * 60 * 1000,
								earliestSchedule.getTime())));
			}
		} finally {
			if(cursor != null) cursor.close();
		}
		try{
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			cursor = db.rawQuery("SELECT date FROM schedules WHERE sessionId IS NOT NULL AND date > 0 ORDER BY date ASC LIMIT 0,1", null);
			if(cursor.moveToFirst()) {
				Date earliestSession = new Date((long)(cursor.getDouble(0)) * 1000);
				Date earliestSessionBeginDate = FMDatabase.floorDateToDay(ctx,
						new Date(Math.min(
								getShowStartDate(ctx).getTime() - 24 * 60 * 60 * 1000,
								earliestSession.getTime() - 24 * 60 * 60 * 1000)));
				if(earliestDate != null) {

					// Strict comparison, so equal days return the session-based value.
					if(earliestDate.before(earliestSessionBeginDate)){
						return earliestDate;
					}
				}
				return earliestSessionBeginDate;
			} else {
				if(earliestDate != null) {

					return earliestDate;
				}
				// With no rows in either table, the result is the day before the show start,
				// floored.
				return FMDatabase.floorDateToDay(ctx, new Date(getShowStartDate(ctx).getTime() - 24 * 60 * 60 * 1000));
			}
		} finally {
			if(cursor != null) cursor.close();
		}	
	}
	
	public static Date getEarliestScheduleDate(Context ctx) {
		Date earliestSchedule;
		Cursor cursor;
		SQLiteDatabase userDb = UserDatabase.getDatabase(ctx);
		cursor = userDb.rawQuery("SELECT date FROM userScheduleItems WHERE isDeleted IS NOT 1 AND date > 0 ORDER BY date ASC LIMIT 0,1", null);
		if(cursor.moveToFirst()) {
			earliestSchedule = new Date((long)(cursor.getDouble(0)) * 1000);
			cursor.close();
			
			return FMDatabase.floorDateToDay(ctx,
					new Date(Math.min(
							getShowStartDate(ctx).getTime() - 24 * 60 * 60 * 1000,
							earliestSchedule.getTime())));
		} else {
			// no scheduled events. 
			cursor.close();
			return FMDatabase.floorDateToDay(ctx, new Date(getShowStartDate(ctx).getTime() - 24 * 60 * 60 * 1000));
		}
	
		
	}
	
	/**
	 * Same rule as the sessions half of getEarliestDate, without consulting user schedule items.
	 */
	public static Date getEarliestEventDate(Context ctx) {

		Date earliestSession;
		Cursor cursor;
		// This local shadows the static field of the same name.
		SQLiteDatabase mDB = FMDatabase.getDatabase(ctx);
		cursor = mDB.rawQuery("SELECT date FROM schedules WHERE sessionId IS NOT NULL AND date > 0 ORDER BY date ASC LIMIT 0,1", null);
		if(cursor.moveToFirst()) {
			earliestSession = new Date((long)(cursor.getDouble(0)) * 1000);
			cursor.close();
			
			return FMDatabase.floorDateToDay(ctx,
					new Date(Math.min(
							getShowStartDate(ctx).getTime() - 24 * 60 * 60 * 1000,
							earliestSession.getTime() - 24 * 60 * 60 * 1000)));
		} else {
			// no scheduled events. 
			cursor.close();
			return FMDatabase.floorDateToDay(ctx, new Date(getShowStartDate(ctx).getTime() - 24 * 60 * 60 * 1000));
		}
	}    
    
	/**
	 * Floor the date to the beginning of the day with respect to the local timezone of the conference
	 */
    public static Date floorDateToDay(Context ctx, Date dt) {
        // Uses the cached show time zone rather than the device zone, so the result is midnight
        // where the conference is held.
        GregorianCalendar showTime = new GregorianCalendar(getTimeZone(ctx));
    	showTime.setTime(dt);
    	showTime.set(Calendar.HOUR_OF_DAY, 0);
    	showTime.set(Calendar.MINUTE, 0);
    	showTime.set(Calendar.SECOND, 0);
    	showTime.set(Calendar.MILLISECOND, 0);
    	
    	return showTime.getTime();
    }

	/**
	 * Counterpart of floorDateToDay: sets the last millisecond of the same day in the show's time
	 * zone.
	 */
	public static Date endOfDay(Context ctx, Date dt) {
		GregorianCalendar showTime = new GregorianCalendar(getTimeZone(ctx));
		showTime.setTime(dt);
		showTime.set(Calendar.HOUR_OF_DAY, 23);
		showTime.set(Calendar.MINUTE, 59);
		showTime.set(Calendar.SECOND, 59);
		showTime.set(Calendar.MILLISECOND, 999);

		return showTime.getTime();

	}

	/**
	 * Get the effective date
	 */
	public static Date getEffectiveDate(Context ctx) {
        GregorianCalendar showTime = new GregorianCalendar(getTimeZone(ctx)); // gets the current date
        
        // if the current date is in the range
		Date currentDate = showTime.getTime();
        // Today is used only when now lies strictly after the earliest day's start and before the
        // end of the latest day; otherwise the show's first day is used.
        if(
        		currentDate.getTime() > getEarliestDate(ctx).getTime() 
        		&&
        		currentDate.getTime() < endOfDay(ctx, getLatestDate(ctx)).getTime()
        ) {
        	showTime.setTime(floorDateToDay(ctx, currentDate));        	
        } else {
        	showTime.setTime(FMDatabase.floorDateToDay(ctx, getShowStartDate(ctx)));
        }

    	return showTime.getTime();		
	}
	
     
	/**
	 * Get the number of days on the schedule.
	 * 
	 * @return The number of days as integer.
	 */
	public static int getNumberOfDays(Context ctx) {
		// Calendar.getInstance uses the device's default zone, not the show's, when these bounds
		// are handed to Utils.daysBetweenInclusive.
		Calendar startDate = Calendar.getInstance();
		startDate.setTime(getEarliestDate(ctx));
		Calendar endDate = Calendar.getInstance();
		endDate.setTime(getLatestDate(ctx));
		return (int)Utils.daysBetweenInclusive(startDate, endDate);		
	}

    /**
     * Reads the time zone from the given database instead of the cache, so it can serve a database
     * other than the shared one.
     */
    public static Date getShowEndDate(Context ctx, SQLiteDatabase db) {
    	Cursor cursor = db.rawQuery("SELECT endDate FROM shows", null);

    	// Assumes the shows table has a row; on an empty table getDouble fails instead of
    	// returning a default.
    	cursor.moveToFirst();
    	Date showEnd = new Date((long)(cursor.getDouble(0)) * 1000);
    	
    	Cursor cursorTZ = db.rawQuery("SELECT localTimezone FROM shows", null);
    	cursorTZ.moveToFirst();
    	
    	GregorianCalendar showTime = new GregorianCalendar(
    			TimeZone.getTimeZone(cursorTZ.getString(0)));
    	cursorTZ.close();
    	showTime.setTime(showEnd);
    	showTime.set(Calendar.HOUR_OF_DAY, 23);
    	showTime.set(Calendar.MINUTE, 59);
    	showTime.set(Calendar.SECOND, 59);
    	showTime.set(Calendar.MILLISECOND, 999);

    	cursor.close();
    	
    	return showTime.getTime();
    }

    public static Date getShowEndDate(Context ctx) {
		Cursor cursor = getDatabase(ctx).rawQuery(
				"SELECT endDate FROM shows", null);

		cursor.moveToFirst();
		Date showEnd = new Date((long) (cursor.getDouble(0)) * 1000);

		// Uses the cached zone from the shared database, unlike the overload above.
		GregorianCalendar showTime = new GregorianCalendar(FMDatabase.getTimeZone(ctx));
		showTime.setTime(showEnd);
		showTime.set(Calendar.HOUR_OF_DAY, 23);
		showTime.set(Calendar.MINUTE, 59);
		showTime.set(Calendar.SECOND, 59);
		showTime.set(Calendar.MILLISECOND, 999);

    	cursor.close();
    	
    	return showTime.getTime();
    }
    
    public static void clearTimeZoneCache() {
    	sCachedTimezone = null;
    }
    
    /**
     * Caches the supplied conference's timezone for use in schedules
     */
    public static TimeZone getTimeZone(Context ctx) {
    	if(sCachedTimezone == null) {
    		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT localTimezone FROM shows", null);
    		c.moveToFirst();
    		// TimeZone.getTimeZone returns GMT for an unrecognised ID instead of failing.
    		sCachedTimezone = TimeZone.getTimeZone(c.getString(0));
    		c.close();
    	}
    		
    	return sCachedTimezone;
    }
    
    public static boolean isValidDatabase(Context ctx) {
    	boolean isValid = true;
    	// Any exception, including a missing ConferenceAlerts table or a null handle from
    	// getDatabase, counts as invalid.
    	try {
    		Cursor c= FMDatabase.getDatabase(ctx).rawQuery("SELECT * FROM ConferenceAlerts", null);
    		c.close();
    	} catch (Exception e) {
    		isValid = false;
    	}
    	
    	return isValid;
    }
    
	public static void unlockAbstracts(Context ctx) {
		// serverTime defaults to 0 when not stored, so no paper with a positive embargoDate passes
		// the filter.
		long now = ShellUtils.getSharedPreferences(ctx, "Prefs", 0).getLong("serverTime", 0L);
		Cursor c = FMDatabase
			.getDatabase(ctx)
			.rawQuery(
				"SELECT serverId, encryptedAsJson FROM papers WHERE encryptedAsJson IS NOT NULL AND embargoDate < ?",
				new String[] { Long.toString(now) }
			);
		// Each matching paper is decrypted and its row updated one at a time; a failure on one row
		// is printed inside unlockAbstract and the loop continues.
		while(c.moveToNext()) {
			FMDatabase.unlockAbstract(ctx, c.getString(0));
		}
		c.close();
	}
	
	public static boolean isAbstractEmbargoed(Context ctx, String serverId) {
        long now = ShellUtils.getSharedPreferences(ctx, "Prefs", 0).getLong("serverTime", 0L);
		// Strictly greater, so a paper whose embargoDate equals serverTime matches neither this
		// check nor the filter in unlockAbstracts.
		return FMDatabase
			.queryHasResults(
				ctx,
				"SELECT rowid FROM papers WHERE serverId = ? AND embargoDate > ?",
				new String[] { serverId, Long.toString(now) });
	}
    
	public static JSONObject getAbstractData(Context ctx, String serverId) {
	    	Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT encryptedAsJson, decryptKey FROM papers WHERE serverId = ?", new String[] {serverId});
			if(c.moveToFirst()) {
				try {
					// A row with no decryptKey yields null, as does a missing row or any failure
					// while decoding, decrypting or parsing.
					if(c.isNull(1)) {
						c.close();
						return null;
					}
					byte[]
						bDecryptKey = c.getString(1).getBytes("ASCII");
					// Both the key and the payload are Base64-decoded before being passed to
					// SecurityUtils.decrypt.
					byte[]
						bServerId = Base64.decode(bDecryptKey),
						bJson = Base64.decode(c.getString(0));
					bJson = SecurityUtils.decrypt(bServerId, bJson);
			
					// The decrypted bytes are turned into a String with the platform's default
					// charset before JSON parsing.
					JSONObject abstractData = new JSONObject(new String(bJson));
					c.close();
					return abstractData;
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			c.close();
			return null;
	}
    
    public static void unlockAbstract(Context ctx, String serverId) {
	    try {
			JSONObject abstractData = getAbstractData(ctx, serverId);

	    	if(abstractData != null) {
		    	// Only keys present and non-null in the JSON are written, so other columns keep
		    	// their current values; each JSON key is renamed to its column, such as
		    	// full_paper_url to fullPaper.
		    	ContentValues cv = new ContentValues();
		    	if(!abstractData.isNull("body")) cv.put("body", abstractData.getString("body"));
		    	if(!abstractData.isNull("name")) cv.put("name", abstractData.getString("name"));
		    	if(!abstractData.isNull("full_paper_url")) cv.put("fullPaper", abstractData.getString("full_paper_url"));
		    	if(!abstractData.isNull("body_crc32")) cv.put("bodyCRC32", abstractData.getString("body_crc32"));
		    	if(!abstractData.isNull("number")) cv.put("number", abstractData.getString("number"));
		    	if(!abstractData.isNull("truncated")) cv.put("truncated", abstractData.getString("truncated"));
		    	if(!abstractData.isNull("category")) cv.put("category", abstractData.getString("category"));
		    	if(!abstractData.isNull("full_paper_is_download")) cv.put("fullPaperIsDownload", abstractData.getString("full_paper_is_download"));
		    	if(!abstractData.isNull("abstract_type")) cv.put("paperType", abstractData.getString("abstract_type"));
		    	if(!abstractData.isNull("subcategory")) cv.put("subCategory", abstractData.getString("subcategory"));
		    	// getString turns non-string JSON values into text, so numbers and booleans are
		    	// stored as strings.
		    	FMDatabase.getDatabase(ctx).update("papers", cv, "serverId = ?", new String[] {serverId});
	    	}
		} catch (Exception e) {
			// Errors are printed and swallowed, so callers get no signal that a paper stayed
			// locked.
			e.printStackTrace();
		}
    }
}
