package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Static store for user action stats in the userStatistics table of shell.sqlite3, shared across
 * the process.
 */
public class ShellStats {
    private static SQLiteDatabase database;

    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * Start times in epoch milliseconds, keyed only by action. serverId and subId are not part of
     * the key, so starting the same action again overwrites the earlier start.
     */
    static HashMap<String, Long> sTimedActions;

    /**
     * Opens the database once under the lock and creates the table on first use; later calls
     * return the same handle. If both ways of opening fail, the error is printed and null is
     * returned, and the next call tries again.
     */
    public static SQLiteDatabase getDatabase(Context context) {
        lock.lock();
        try {
            if (database == null) {
                try {
                    File dbPath = context.getDatabasePath("shell.sqlite3");
                    database = SQLiteDatabase.openOrCreateDatabase(dbPath.getAbsolutePath(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Used only when opening the file directly throws.
                    DBLoader dbLoader = new DBLoader(context, "shell.sqlite3");
                    database = dbLoader.getWritableDatabase();
                }
                if (database == null) {
                    throw new Exception("Unable to aquire database: shell.sqlite3");
                }
                database.beginTransaction();
                // IF NOT EXISTS makes this safe to run against an existing file.
                database.execSQL("CREATE TABLE IF NOT EXISTS userStatistics (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, action TEXT, serverId TEXT, subId TEXT, duration REAL)");
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(lock.isLocked()) {
                lock.unlock();
            }
        }
        return database;
    }

    /**
     * Helper method to start timing an action
     *
     * @param action
     * 		    The unique identifier for a specific action.
     */
    static void timeAction(Context context, String action) {
        timeAction(context, action, null);
    }

    /**
     * Helper method to start timing an action
     *
     * @param action
     *          The unique identifier for a specific action.
     * @param serverId
     *          Stored as serverId.
     */
    static void timeAction(Context context, String action, String serverId) {
        timeAction(context, action, serverId, null);
    }

    /**
     * Helper method to start timing an action
     *
     * @param action
     * 		    The unique identifier for a specific action.
     * @param serverId
     * 	        Stored as serverId.
     * @param subId
     * 		    Stored as subId.
     */
    static void timeAction(Context context, String action, String serverId, String subId) {
        if(sTimedActions == null) {
            sTimedActions = new HashMap<>();
        }
        // serverId and subId are not stored here; only the stop call writes them.
        sTimedActions.put(action, (new Date()).getTime());
    }

    /**
     * Helper method to stop timing an action and record its duration
     *
     * @param action
     *          The unique identifier for a specific action.
     */
    static void stopTimingAction(Context context, String action) {
        stopTimingAction(context, action, null);
    }

    /**
     * Helper method to stop timing an action and record its duration
     *
     * @param action
     *          The unique identifier for a specific action.
     * @param serverId
     * 	        Stored as serverId.
     */
    static void stopTimingAction(Context context, String action, String serverId) {
        stopTimingAction(context, action, serverId, null);
    }

    /**
     * Helper method to stop timing an action and record its duration
     *
     * @param action
     * 		    The unique identifier for a specific action.
     * @param serverId
     * 	        Stored as serverId.
     * @param subId
     *          Stored as subId.
     */
    static void stopTimingAction(Context context, String action, String serverId, String subId) {
        if (sTimedActions == null || action == null) {
            return;
        }
        // The start time stays in the map, so a second stop for the same action records the time
        // from the same start.
        Long start = sTimedActions.get(action);
        if (start == null) {
            // Action was never started
            return;
        }
        long startTime = start;
        long endTime = (new Date()).getTime();
        // Milliseconds to seconds, e.g. 2500 ms becomes 2.5.
        double timeSpent = ((double)(endTime - startTime)) / 1000d;
        // date is whole epoch seconds, truncated; duration is in seconds.
        SQLiteDatabase db = getDatabase(context);
        if (db == null) {
            return;
        }
        db.execSQL("INSERT INTO userStatistics (date, action, serverId, subId, duration) values (?,?,?,?,?)", new String[] { Long.toString((new Date()).getTime() / 1000), action, serverId, subId, Double.toString(timeSpent) });
    }

    public static void logAction(Context context, String action) {
        logAction(context, action, null);
    }

    public static void logAction(Context context, String action, String serverId) {
        logAction(context, action, serverId, null);
    }

    /**
     * Adds a non-timed action to the total stats
     *
     * @param action
     *          The unique identifier for a specific action.
     * @param serverId
     * 	        Stored as serverId.
     * @param subId
     * 		    Stored as subId.
     */
    static void logAction(Context context, String action, String serverId, String subId) {
        // A duration of -1 marks an action that was not timed.
        SQLiteDatabase db = getDatabase(context);
        if (db == null) {
            return;
        }
        db.execSQL("INSERT INTO userStatistics (date, action, serverId, subId, duration) values (?, ?, ?, ?, -1)", new String[] { Long.toString((new Date()).getTime()/1000), action, serverId, subId });
    }
}
