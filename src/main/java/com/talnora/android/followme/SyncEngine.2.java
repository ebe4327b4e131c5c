package com.talnora.android.followme;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared static sync state. The cancelled flag is polled by the database download and the version
 * check.
 */
public class SyncEngine {

    /**
     * Set only after a downloaded database has been renamed into place.
     */
    private static boolean downloadedUpdates;
    private static long databaseSize;
    /**
     * Polled between steps and between read chunks. A set flag stops downloadDatabase before the
     * new file replaces the old one.
     */
    public static boolean cancelled = false;

    protected static void clearCachedShowRecord(Context ctx) {
        File show = new File(ShellUtils.getFilesDir(ctx, abbreviation(ctx)), "show.json");
        if (show.exists()) {
            show.delete();
        }
    }

    protected static void purgeDatabase(Context ctx) {
        File db = FMDatabase.getDatabasePath(ctx);
        if (db.exists()) {
            FMDatabase.resetDatabase();
            db.delete();
        }
    }

    protected static void emptyThemeCache(Context ctx) {

        File f = new File(getThemePath(ctx), "theme.json");

        if (f.exists()) {
            f.delete();
        }

        resetThemeObjects();

    }

    public static long getDatabaseSize() {
        return SyncEngine.databaseSize;
    }

    public static long getStorageSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        stat.restat(Environment.getDataDirectory().getPath());
        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
        long megabytesAvailable = bytesAvailable;
        return megabytesAvailable;
    }

    public static long getStorageSpace(String path) {
        StatFs stat = new StatFs(path);
        stat.restat(path);
        long bytesAvailable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesAvailable = stat.getAvailableBytes();
        } else {
            bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        }
        return bytesAvailable;
    }

    public static long getLocalDatabaseSize(Context ctx) {
        long sqliteSize = 0l;

        try {
            File db = FMDatabase.getDatabasePath(ctx);
            sqliteSize = db.length();
        } catch (Exception e) { }

        return sqliteSize;
    }

    public static long getDatabaseSize(Context ctx) {
        long sqliteSize = getLocalDatabaseSize(ctx);

        // Zero means there is no file, or its size could not be read.
        if (sqliteSize == 0l) {
            // Rough guess if there is not already a database on disk.  Default to 10mb
            sqliteSize = 10 * 1024 * 1024;
            try {
                URL u = new URL(getServerAPIUrl(ctx) + "/" + abbreviation(ctx) + "/data/db.sqlite3");
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(5000);
                // HEAD fetches only the headers, so the Content-Length is known without
                // downloading the file.
                c.setRequestMethod("HEAD");

                c.connect();

                // Replaces the 10 MB default whenever the request succeeds.
                sqliteSize = c.getContentLength();

            } catch (Exception ignored) { }
        }

        return sqliteSize;
    }

    static JSONArray meetingJSON;

    /**
     * Downloads the file on first use. If it is still missing afterwards, opening it throws and
     * null is returned. A successful parse is also kept in meetingJSON.
     */
    public static JSONArray getMeetingJSON(Context ctx, String exhibitorServerId) {

        try {
            File f = new File(ShellUtils.getFilesDir(ctx), "meetings-" + exhibitorServerId + ".json");

            if (!f.exists()) {
                downloadMeetingJSON(ctx, exhibitorServerId);
            }

            BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            StringBuilder b = new StringBuilder();
            String oneLine;

            while ((oneLine = stream.readLine()) != null) {
                // readLine strips line endings, so a newline is added back after each line.
                b.append(oneLine).append('\n');
            }

            stream.close();

            meetingJSON = new JSONArray(b.toString());

            return meetingJSON;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Reads only the cached file and never downloads. Returns null when the file is absent or
     * cannot be read.
     */
    public static String getObjectCustomCSS(Context ctx, String objectServerId) {
        String objectCssString = null;

        try {
            File f = new File(ShellUtils.getFilesDir(ctx), "object-" + objectServerId + ".css");

            if (f.exists()) {
                BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
                StringBuilder b = new StringBuilder();
                String oneLine;

                while ((oneLine = stream.readLine()) != null) {
                    b.append(oneLine).append('\n');
                }

                stream.close();

                objectCssString = b.toString();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return objectCssString;
    }

    public static void cacheExhibitorCustomCss(Context ctx) {
        Cursor themeSettings = null;
        SQLiteDatabase db = FMDatabase.getDatabase(ctx);

        try {
            themeSettings = db.rawQuery("SELECT e.serverId FROM exhibitorAttributes ea LEFT JOIN exhibitors e ON e.rowid = ea.exhibitorId WHERE ea.value IS NOT NULL AND ea.name = 'theme_settings'", null);

            while (themeSettings.moveToNext()) {
                String serverId = themeSettings.getString(0);
                // downloadObjectCustomCss catches its own errors, so one failed object does not
                // stop the loop.
                downloadObjectCustomCss(ctx, serverId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        } finally {
            if (themeSettings != null) {
                themeSettings.close();
            }
        }
    }

    public static void downloadObjectCustomCss(Context ctx, String objectServerId) {
        try {
            URL u = new URL(getServerUrl(ctx) + "/" + abbreviation(ctx) + "/settings/css?platform=android&object_id=" + objectServerId);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(60000);
            c.setRequestMethod("GET");

            c.connect();

            StringBuilder sb = new StringBuilder();
            InputStream in = c.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line = null;

            while ((line = br.readLine()) != null) {
                // Lines are joined with no separator, so the cached CSS has no line breaks.
                sb.append(line);
            }

            // Overwrites any earlier cached CSS for this object.
            FileOutputStream os = new FileOutputStream(new File(ShellUtils.getFilesDir(ctx), "object-" + objectServerId + ".css"));
            os.write(sb.toString().getBytes("UTF-8"));
            os.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isExhibitorDevice(Context ctx) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);

        try {
            // Requires the exhibitor module to be unlocked and a non-empty linkedStaffId. Any
            // exception counts as not an exhibitor device.
            return !isFeatureLocked(ctx, "exhibitorModule", true) && !prefs.getString("linkedStaffId", "").equals("");
        } catch (Exception ex) {
            return false;
        }
    }

    public static void downloadMeetingJSON(Context ctx, String exhibitorServerId) {

        try {

            // Get exhibitor staff details from server.
            String url = getServerUrl(ctx) + "/" + abbreviation(ctx) + "/exhibitors_staff/" + exhibitorServerId;

            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(new HttpGet(url));
            InputStream in = response.getEntity().getContent();
            StringBuilder sb = new StringBuilder();
            byte[] buffer = new byte[1024];
            int l;
            while ((l = in.read(buffer)) > 0) {
                for (int i = 0; i < l; i++) {
                    sb.append((char)buffer[i]);
                }
            }

            // Compares free space with the UTF-8 length before writing. A shortfall is logged to
            // the sync log and, through the catch, to the user action log.
            long spaceAvailable = SyncEngine.getStorageSpace(ShellUtils.getFilesDir(ctx).getPath());
            long spaceNeeded = sb.toString().getBytes("UTF-8").length;
            if (spaceAvailable < spaceNeeded) {
                String message = "Unable to write meetings-" + exhibitorServerId + ".json to disk: Not enough available storage space: required: " + spaceNeeded + " available: " + spaceAvailable;
                SyncEngine.addToSyncLog(message);
                throw new Exception(message);
            }

            FileOutputStream os = new FileOutputStream(new File(ShellUtils.getFilesDir(ctx), "meetings-" + exhibitorServerId + ".json"));

            os.write(sb.toString().getBytes("UTF-8"));
            os.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            UserDatabase.logAction(ctx, "Error downloading employee availability", exhibitorServerId);
        }
    }

    /**
     * Decides at most one of three actions per call, in priority order: jump to the forced show
     * code, return to the shows list some days after the show ended, or set a gentle nudge flag.
     * Any exception, including a missing "settings" or "features" object, ends the call silently.
     */
    private static void handleMsaUpdates(Context ctx) {
        try {
            JSONObject shellData = ShellUtils.updateShellData(ctx);
            JSONObject settings = shellData.getJSONObject("settings");

            JSONObject currentShowData = getShowRecord(ctx);
            JSONObject features = currentShowData.getJSONObject("features");

            boolean locked;

        	SharedPreferences slugPrefs = ctx.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE);
            // While forcedToShow is set, no forcing, nudging or cleanup happens.
            if (slugPrefs.getBoolean("forcedToShow", false)) {
                // Skip all checks while the user is already forced to a show.
                return;
            }

        	SharedPreferences.Editor slugPrefsEditor = slugPrefs.edit();

            boolean availableShowsUpdated = false;
            long availableShowsLastUpdated = slugPrefs.getLong("availableShowsLastUpdated", 0);

            // Stores the show abbreviation current at the time of the change. The gentle nudge
            // compares against it, so the repeat-period nudge only fires while the user is still
            // on that show.
            if (settings.has("availableShowsLastUpdated") && settings.optLong("availableShowsLastUpdated", 0) != availableShowsLastUpdated) {
                slugPrefsEditor.putLong("availableShowsLastUpdated", settings.optLong("availableShowsLastUpdated", 0));
                slugPrefsEditor.putString("abbrAtLastUpdate", abbreviation(ctx));
                slugPrefsEditor.commit();
                availableShowsUpdated = true;
            }

        	long curTimeInMs = new Date().getTime();
        	long millisecondsInMinute = 1000l * 60l;
        	long millisecondsInDay = millisecondsInMinute * 60l * 24l;

            String showEnd = currentShowData.optString("end_date");
            Date endDate = dateFromServerString(ctx, showEnd);
            // Integer division rounds toward zero, so a show that ended 3.9 days ago counts as 3.
            // The "> 3" checks below therefore need at least four full days.
            long daysSinceShowOver = (curTimeInMs - endDate.getTime()) / millisecondsInDay;

            if (settings.has("forcedShowCode") && settings.optString("forcedShowCode", "").length() > 0 && !slugPrefs.getBoolean("userSelectedShow", false)) {
                // Need to jump to a specific show.

        		long lastForcedToShow = slugPrefs.getLong("lastForcedToShow", 0);
        		// forcedRepeatPeriod is in minutes, so 60 becomes 3,600,000 ms below. getLong
        		// throws when the key is absent, and the outer catch then abandons the whole pass.
        		long forcedRepeatPeriod = settings.getLong("forcedRepeatPeriod");

        		// lastForcedToShow defaults to 0, so the first forced jump always passes this
        		// check.
        		if (curTimeInMs - lastForcedToShow >= forcedRepeatPeriod * millisecondsInMinute) {
                    FMShow show = ShellUtils.getShow(ctx, settings.optString("forcedShowCode", ""));
                    if (show == null) {
                        // Unknown show: leave the current one in place.
                        return;
                    }
        			if (!show.abbreviation.equals(abbreviation(ctx))) {
                        if (show.previewCode == null) {
                            SharedPreferences.Editor prefsEditor = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
                            // Underscores in the abbreviation are stored as hyphens.
                            prefsEditor.putString("fm_abbreviation", show.abbreviation.replace("_", "-"));

                            locked = show.locked;
                            prefsEditor.putBoolean("locked", locked);
        			        prefsEditor.commit();
                        } else {
                            // For a show with a preview code, the stored abbreviation is removed
                            // instead of being replaced.
                            ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().remove("fm_abbreviation").commit();
                        }

                        FMApplication.updateRollbarCustomData(ctx);

            			// Once forcedToShow is true, every later call returns early at the check
            			// above until something clears the flag.
            			slugPrefsEditor.putBoolean("forcedToShow", true);

            			slugPrefsEditor.putLong("lastForcedToShow", curTimeInMs);
            			slugPrefsEditor.putBoolean("forcedDialogDisplayed", false);
        				slugPrefsEditor.commit();
        			} else {
        				// Already on the forced show.  Update the timestamp
        				// so forcedToShow doesn't happen until the next forcedRepeat interval.
        				slugPrefsEditor.putLong("lastForcedToShow", curTimeInMs);
        				slugPrefsEditor.commit();
        			}
        		}

            } else if (features.optBoolean("forcedToShowsListAfterShow", false) &&
                    daysSinceShowOver > 3 &&
                    !slugPrefs.getBoolean("userSelectedShow", false)) {

                    // Need to return to shows list because forcedToShowsListAfterShow is turned on and forcedRepeatPeriod has passed
                    long lastForcedToShowsList = slugPrefs.getLong("lastForcedToShowsList", 0);
                    long forcedRepeatPeriod = settings.getLong("forcedRepeatPeriod");

                    if (curTimeInMs - lastForcedToShowsList >= forcedRepeatPeriod * millisecondsInMinute) {
                        // Removing fm_abbreviation is what returns the user to the shows list.
                        ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().remove("fm_abbreviation").commit();
                        FMApplication.updateRollbarCustomData(ctx);

                        slugPrefsEditor.putLong("lastForcedToShowsList", curTimeInMs);
                        slugPrefsEditor.commit();
                    }

                } else if (settings.optBoolean("gentleNudge", false) && daysSinceShowOver > 3) {
				// Gentle nudge is turned on.

				long lastGentleNudge = slugPrefs.getLong("lastGentleNudge", 0);
                // optLong yields 0 when the key is absent, and a period of 0 lets any elapsed time
                // pass.
                Long forcedRepeatPeriod = settings.optLong("forcedRepeatPeriod");

                // Flags a gentle nudge when there are upcoming shows and either the available
                // shows changed or the repeat period has passed, without forcing a switch.
				if (ShellUtils.getUpcommingShows(ctx, false).size() > 0) {
                    if (availableShowsUpdated ||
                            (forcedRepeatPeriod != null && curTimeInMs - lastGentleNudge > forcedRepeatPeriod * millisecondsInMinute
                                && slugPrefs.getString("abbrAtLastUpdate", "").equals(abbreviation(ctx)))) {
                        slugPrefsEditor.putBoolean("gentleNudge", true);
                        slugPrefsEditor.putLong("lastGentleNudge", curTimeInMs);
                        slugPrefsEditor.commit();
                    }
				}
			}
            // userSelectedShow blocks forcing for a single pass only and is cleared here. The
            // early forcedToShow return above leaves it set.
            if (slugPrefs.getBoolean("userSelectedShow", false)) {
                // Clean up this variable so it doesn't linger between activities.
                slugPrefs.edit().putBoolean("userSelectedShow", false).commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void downloadDatabase(Context ctx) {

        GZIPInputStream in = null;
        FileOutputStream out = null;

        try {
            addToSyncLog("Downloading database");
            String showcode;
            // Falls back to the slug when there is no show abbreviation. The version check below
            // does the same.
            if (abbreviation(ctx) != null) {
                showcode = abbreviation(ctx);
            } else {
                showcode = slug(ctx);
            }
            URL u = new URL(getServerAPIUrl(ctx) + "/" + showcode + "/data/db.sqlite3.gz");

            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(240000);
            c.setRequestMethod("GET");

            c.connect();

            // Estimate decompressed size
            databaseSize = c.getContentLength() * 3;

            // Check if download is cancelled
            if (cancelled) {
                // Returning here, before resetDatabase, leaves the current database open and
                // untouched.
                return;
            }

            // Reset the open database before replacing it
            FMDatabase.resetDatabase();

            // Download new database to a temp file
            File db = FMDatabase.getDatabasePath(ctx);
            // Creates the database directory when it does not exist yet.
            db.getParentFile().mkdirs();

            // The download goes to a temp file so the existing database stays in place until the
            // new one is complete.
            File dbtmp = new File(db.getParentFile(), "tmp.sqlite3");
            dbtmp.createNewFile();

            in = new GZIPInputStream(c.getInputStream());

            boolean outOfSpace = false;
            // Free space is read once, before writing, and the running count of decompressed bytes
            // is compared against it.
            long bytesToFill = SyncEngine.getStorageSpace(dbtmp.getAbsolutePath());

            out = new FileOutputStream(dbtmp.getAbsolutePath());

            byte[] buffer = new byte[16 * 1024];

            int l, cumulative = 0;

            while ((l = in.read(buffer)) > 0) {
                cumulative += l;
                if (cumulative > bytesToFill) {
                    outOfSpace = true;
                    break;
                }
                out.write(buffer, 0, l);

                if (cancelled) {
                    break;
                }
            }

            // If the new database downloaded correctly rename it to the original, otherwise delete the temp copy
            // If the download was cancelled we wont rename
            if (!outOfSpace) {
                if (!cancelled) {
                    downloadedUpdates = true;
                    // Only reached when the download was neither out of space nor cancelled. The
                    // old file is removed first, then the temp file takes its name.
                    db.delete();
                    dbtmp.renameTo(db);
                }
            } else {
                if (dbtmp.exists()) {
                    dbtmp.delete();
                }

                // cumulative already includes the chunk that was not written, so cumulative - l is
                // the number of bytes actually written.
                throw new Exception("Not enough storage space to write database to disk: wrote; " + (cumulative - l) + " available: " + bytesToFill);
            }

        } catch (Exception ex) {
            // Errors are not rethrown. The caller gets a normal return, and the failure shows only
            // in the sync log.
            ex.fillInStackTrace();
            SyncEngine.addToSyncLog("Exception occurred while downloading new database: " + ex.toString());
            System.out.println("Exception occurred while downloading database.");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Throws when the shows table has no rows, because getInt is called even if moveToFirst fails.
     */
    public static int getCurrentShowVersion(Context ctx) {
        SQLiteDatabase db = FMDatabase.getDatabase(ctx);
        Cursor version = null;

        try {
            version = db.rawQuery("SELECT currentRevision FROM shows LIMIT 1", null);
            version.moveToFirst();
            return version.getInt(0);
        } finally {
            if (version != null) {
                version.close();
            }
        }
    }

    /**
     * Returns true when there is no local database, when a cancel is seen mid-read, or on any
     * error. Every uncertain case leads to a download.
     */
    public static boolean serverHasUpdates(Context ctx) {
        try {
            addToSyncLog("Checking for updates: checking for local database");
            SQLiteDatabase db = FMDatabase.getDatabase(ctx);

            if (db == null) {
                // No local database, so an update is needed.
                return true;
            } else {
                addToSyncLog("Checking for updates: pinging server for current revision");
                Cursor version;
                // Databases for a show abbreviation keep their revision in shows.currentRevision.
                // Databases chosen by slug keep it in manifest.revision.
                if (abbreviation(ctx) != null) {
                    version = db.rawQuery("SELECT currentRevision FROM shows LIMIT 1", null);
                    version.moveToFirst();
                } else {
                    version = db.rawQuery("SELECT revision FROM manifest LIMIT 1", null);
                    version.moveToFirst();
                }
                int localVersion = version.getInt(0);
                version.close();

                String showcode;
                if (abbreviation(ctx) != null) {
                    showcode = abbreviation(ctx);
                } else {
                    showcode = slug(ctx);
                }
                URL u = new URL(getServerAPIUrl(ctx) + "/" + showcode + "/data/currentVersion");

                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(240000);
                c.setRequestMethod("GET");

                c.connect();

                StringBuilder sb = new StringBuilder();
                InputStream in = c.getInputStream();
                byte[] buffer = new byte[1024];
                int l;
                while ((l = in.read(buffer)) > 0) {
                    for (int i = 0; i < l; i++) {
                        // Each byte is cast straight to a char, which is enough for the digits the
                        // version body is parsed as.
                        sb.append((char) buffer[i]);
                    }

                    if (cancelled) {
                        return true;
                    }
                }

                String value = sb.toString();
                // The body must be a bare integer. Any extra text makes parseInt throw, and the
                // catch then reports updates available.
                int serverVersion = Integer.parseInt(value);
                return serverVersion > localVersion;
            }
        } catch (Exception ex) {
            SyncEngine.addToSyncLog("Exception occurred while downloading current version: " + ex.toString());
            System.out.println("Exception occurred while downloading current version.");
            return true;
        }
    }

}
