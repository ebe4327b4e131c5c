/*
 * Keeps a local SQLite store of advertisements for the current abbreviation from SyncEngine, fills
 * it from a JSON feed and picks ads to show in proportion to their bias. synchronize downloads the
 * feed inside one transaction, rewrites the ads, creatives and clickable regions, then calls
 * reload. reload caches the live ads and their summed bias in static fields, and getNextAd draws
 * from that cache. All methods share one static database handle through getDatabase, which reopens
 * it whenever the abbreviation changes, and resetDatabase forces that reopen.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.rollbar.android.Rollbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdEngine {
    
    /**
     * Shared handle for every query here; only getDatabase and resetDatabase open or close it.
     */
    private static SQLiteDatabase mDB;
    /**
     * Abbreviation that mDB was opened for; null forces getDatabase to reopen.
     */
    private static String dbAbbr;
    /**
     * Live ads from the last reload, in query order; getNextAd walks this list. Null until the
     * first reload.
     */
    private static ArrayList<Ad> activeAds;
    /**
     * Sum of the bias of every ad in activeAds, the upper bound for getNextAd's random draw.
     */
    private static int totalBias;
    /**
     * Created lazily by getNextAd and kept for later draws.
     */
    private static Random adGenerator;
    
    
    /**
     * Gives one database file per abbreviation, named "advertising-" plus the abbreviation plus
     * ".sqlite3".
     */
    public static File getDatabasePath(Context ctx) {
        
        File file = ShellUtils.getDatabasePath(ctx, "advertising-" + SyncEngine.abbreviation(ctx) + ".sqlite3");
        return file;
    }
    
    /**
     * Closes the open handle and clears the abbreviation, so the next getDatabase call opens the
     * file again.
     */
    public static void resetDatabase() {
        if (mDB != null) {
            mDB.close();
            mDB = null;
        }
        AdEngine.dbAbbr = null;
    }
    
    /**
     * Returns the cached handle unless none is open or the abbreviation differs from the one it
     * was opened for. In that case it closes the old handle, opens the file for the current
     * abbreviation and creates any missing tables. Every call repeats this check, so a change of
     * abbreviation switches files on the next query.
     */
    public static SQLiteDatabase getDatabase(Context ctx) {
        
        if (mDB == null || AdEngine.dbAbbr == null || !AdEngine.dbAbbr.equals(SyncEngine.abbreviation(ctx))) {
            File d = getDatabasePath(ctx);
            if (mDB != null)
                mDB.close();
            mDB = SQLiteDatabase.openOrCreateDatabase(d, null);
            mDB.execSQL("CREATE TABLE IF NOT EXISTS adRects (rowid INTEGER PRIMARY KEY AUTOINCREMENT, adId INTEGER, width REAL, height REAL, action TEXT COLLATE NOCASE, y REAL, x REAL)");
            mDB.execSQL("CREATE TABLE IF NOT EXISTS ads (rowid INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT COLLATE NOCASE, bannerImageURL TEXT COLLATE NOCASE, metro TEXT COLLATE NOCASE, vendor TEXT COLLATE NOCASE, isFavorite INTEGER, listingId TEXT COLLATE NOCASE, show TEXT COLLATE NOCASE, platform TEXT COLLATE NOCASE, live INTEGER, bias INTEGER, landingPageURL TEXT COLLATE NOCASE, exhibitorId TEXT COLLATE NOCASE, serverId TEXT COLLATE NOCASE, type TEXT COLLATE NOCASE, action TEXT)");
            mDB.execSQL("CREATE TABLE IF NOT EXISTS adCreatives (rowid INTEGER PRIMARY KEY AUTOINCREMENT, adId INTEGER, name TEXT COLLATE NOCASE, imageURL TEXT COLLATE NOCASE, width REAL, height REAL)");
            mDB.execSQL("CREATE TABLE IF NOT EXISTS adCreativeRects (rowid INTEGER PRIMARY KEY AUTOINCREMENT, adCreativeId INTEGER, width REAL, height REAL, action TEXT COLLATE NOCASE, y REAL, x REAL)");
            
            // Add the action column to databases created without it
            try {
                // The probe query throws if the column is absent, and the catch below adds it.
                Cursor c = mDB.rawQuery("SELECT action FROM ads LIMIT 1", null);
                c.close();
            } catch (Exception e) {
                mDB.execSQL("ALTER TABLE ads ADD COLUMN action TEXT");
            }
        }
        // Recorded after opening so the next call can compare it and skip the reopen.
        AdEngine.dbAbbr = SyncEngine.abbreviation(ctx);
        
        return mDB;
    }
    
    /**
     * Does nothing with a null context. Any exception from the download, the JSON parsing or a
     * required key skips setTransactionSuccessful, so endTransaction rolls back every change made
     * in this call. reload runs in every case, so the cache matches whatever the database then
     * holds.
     */
    public static void synchronize(final Context ctx) {
        
        if (ctx == null)
            return;
        
        getDatabase(ctx).beginTransaction();
        HttpURLConnection http = null;
        
        try {
            
            // Feed address: the server URL, a slash, the abbreviation, then "/ads/android.json".
            URL url = new URL(SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/ads/android.json");
            http = (HttpURLConnection)url.openConnection();
            http.setRequestMethod("GET");
            http.connect();
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            
            InputStream in = http.getInputStream();
            byte[] buffer = new byte[1024];
            int len1 = 0;
            // Copies the response 1024 bytes at a time until read reports end of stream.
            while ( (len1 = in.read(buffer)) > 0 ) {
                sb.write(buffer, 0, len1);
            }
            in.close();
                
            String value = sb.toString("UTF-8");
            
            // The feed must be an object with a "rows" array; each row needs an "id" string and a
            // "value" object.
            JSONObject ads = new JSONObject(value);
            
            // Remove ads that have no server id
            getDatabase(ctx).execSQL("DELETE FROM ads WHERE serverId IS NULL OR serverId = ?", new String[]{""});
            
            JSONArray rows = ads.getJSONArray("rows");
            // The server ids of the ads this feed keeps; every other stored ad is deleted below.
            ArrayList<String> feedIds = new ArrayList<String>();
            
            for (int i = 0; i < rows.length(); ++i) {
                
                JSONObject row = rows.getJSONObject(i);
                String serverId = row.getString("id");
                JSONObject p = row.getJSONObject("value");
                Cursor c = null;
                long rowid = -1;
                
                try {
                    
                    // An ad already stored under this server id keeps its rowid, and its regions
                    // and creatives are removed first. The feed then writes them again below, so
                    // repeated syncs replace them rather than add to them.
                    c = getDatabase(ctx).rawQuery("SELECT rowid FROM ads WHERE serverId = ?", new String[]{serverId});
                    if (c.moveToFirst()) {
                        rowid = c.getLong(0);
                        getDatabase(ctx).execSQL("DELETE FROM adRects WHERE adId = ?", new String[]{Long.toString(rowid)});
                        Cursor cCreatives = getDatabase(ctx).rawQuery("SELECT rowid FROM adCreatives WHERE adId = ?", new String[]{Long.toString(rowid)});
                        while (cCreatives.moveToNext()) {
                            long cId = cCreatives.getLong(0);
                            getDatabase(ctx).execSQL("DELETE FROM adCreativeRects WHERE adCreativeId = ?", new String[]{Long.toString(cId)});
                            getDatabase(ctx).execSQL("DELETE FROM adCreatives WHERE adId = ?", new String[]{Long.toString(rowid)});
                        }
                        cCreatives.close();
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);
                } finally {
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                }
                
                // getString throws on a missing key, which aborts the whole sync. The optString
                // fields fall back to an empty string and optInt to 0, so an ad without "bias" is
                // stored with bias 0.
                String metro = p.getString("metro_id");
                String show = p.getString("show_id");
                String exhibitorId = p.optString("exhibitor_id");
                String type = p.optString("ad_type");
                String status = p.getString("status");
                boolean isLive = (p.getInt("live") != 0);
                String vendor = p.optString("vendor");
                int bias = p.optInt("bias");
                // "banner_url" is preferred; "banner_320x55_url" is used only when "banner_url" is
                // absent.
                String bannerImageURL = ( p.has("banner_url")) ? p.optString("banner_url") : null;
                if (bannerImageURL == null && p.has("banner_320x55_url"))
                    bannerImageURL = p.optString("banner_320x55_url");
                String landingPageURL = ( p.has("landing_page_320x417_url")) ? p.optString("landing_page_320x417_url") : null;
                String action = p.optString("banner_action");
                
                // An ad without a banner image is skipped and never added to feedIds, so the
                // delete after the loop removes any stored copy of it.
                if (bannerImageURL == null || bannerImageURL.length() < 1) {
                    continue;
                }
                feedIds.add(serverId);
                
                // Banner and landing page images are cached now, before the row is written.
                ImageCaching.cacheURL(ctx, bannerImageURL, null);
                if (landingPageURL != null && landingPageURL.length() > 0)
                    ImageCaching.cacheURL(ctx, landingPageURL, null);
                
                // A rowid found above means the row exists and is updated in place; otherwise a
                // new row is inserted under the feed's server id.
                if (rowid != -1) {
                    getDatabase(ctx).execSQL("UPDATE ads SET metro = ?, show = ?, exhibitorId = ?, type = ?, status = ?, live = ?, vendor = ?, bias = ?, bannerImageURL = ?, landingPageURL = ?, action = ? WHERE rowid = ?",
                                                new String[] {
                                                metro, show, exhibitorId, type, status, isLive ? "1" : "0", vendor, Integer.toString(bias), bannerImageURL, landingPageURL, action, Long.toString(rowid)
                                                });
                } else {
                    getDatabase(ctx).execSQL("INSERT INTO ads (metro, show, exhibitorId, type, status, live, vendor, bias, bannerImageURL, landingPageURL, action, serverId) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                                new String[] {metro, show, exhibitorId, type, status, isLive ? "1" : "0", vendor, Integer.toString(bias), bannerImageURL, landingPageURL, action, serverId});
                    try {
                        // Reads back the rowid of the insert just made, so the creatives and
                        // regions below can point at the new ad.
                        c = getDatabase(ctx).rawQuery("SELECT last_insert_rowid()", null);
                        c.moveToFirst();
                        
                        rowid = c.getLong(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Rollbar.reportException(e);
                    } finally {
                        if (c != null) {
                            c.close();
                            c = null;
                        }
                    }
                }
                
                // When the ad has a "creatives" array its regions come from each creative. Only
                // ads without one store their "landing_page_regions" as adRects.
                JSONArray creatives = p.optJSONArray("creatives");
                if (creatives != null) {
                    for (int j = 0; j < creatives.length(); ++j) {
                        // optJSONObject gives null for a non-object entry, and
                        // synchronizeAdCreative then throws, ending the sync without success.
                        synchronizeAdCreative(ctx, rowid, creatives.optJSONObject(j));
                    }
                } else {
                    JSONArray adRects = p.optJSONArray("landing_page_regions");
                    if (adRects != null) {
                        for (int j = 0; j < adRects.length(); ++j) {
                            synchronizeAdRect(ctx, rowid, adRects.getJSONObject(j), false);
                        }
                    }
                }
                
            }
            
            // An ad that left the feed, or lost its banner, is no longer stored or served.
            getDatabase(ctx).execSQL("DELETE FROM ads WHERE serverId NOT IN (" + TextUtils.join(", ", Collections.nCopies(feedIds.size(), "?")) + ")", feedIds.toArray());
            
            // Only reached when every row was handled, so only then are the changes kept.
            getDatabase(ctx).setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
            System.out.println("Exception occurred while downloading ads.");
        }
        
        // Disconnects after both success and failure, since the exception is caught above.
        if (http != null)
            http.disconnect();
        
        // Ends the transaction begun at the start. Without setTransactionSuccessful this rolls the
        // changes back.
        if (getDatabase(ctx).inTransaction())
            getDatabase(ctx).endTransaction();
        
        reload(ctx);
    }
    
    /**
     * Asks ImageCaching for every non-empty banner, landing page and creative image URL in the
     * database. The two queries have separate try blocks, so a failure in the first still lets
     * creative images be cached.
     */
    public static void cacheAdImages(Context ctx) {
        Cursor c = null;
        
        try {
            c = getDatabase(ctx).rawQuery("SELECT bannerImageURL, landingPageURL FROM ads", null);
            while (c.moveToNext()) {
                
                if (!c.isNull(0) && c.getString(0).length() > 0) {
                    ImageCaching.cacheURL(ctx, c.getString(0), null);
                }
                if (!c.isNull(1) && c.getString(1).length() > 0) {
                    ImageCaching.cacheURL(ctx, c.getString(1), null);
                }
                
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        
        c = null;
        try {
            c = getDatabase(ctx).rawQuery("SELECT imageURL FROM adCreatives", null);
            while (c.moveToNext()) {
                
                if (!c.isNull(0) && c.getString(0).length() > 0) {
                    ImageCaching.cacheURL(ctx, c.getString(0), null);
                }
                
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
    }
    
    /**
     * Rebuilds the in-memory list of live ads and their total bias from the database. The list and
     * total are reset before the query, so after a failure they hold only the rows read before it.
     * The status, metro, show and platform fields are not read, so they stay null.
     */
    public static void reload(Context ctx) {
        
            AdEngine.activeAds = new ArrayList<Ad>();
            
            AdEngine.totalBias = 0;
            
            Cursor c = null;
            
            try {
                
                c = getDatabase(ctx).rawQuery("SELECT rowid, bannerImageURL, vendor, landingPageURL, exhibitorId, serverId, type, isFavorite, live, bias, action FROM ads WHERE live <> 0", null);
                while (c.moveToNext()) {
                    Ad ad = new Ad();
                    ad.rowid = c.getLong(0);
                    ad.bannerImageURL = c.getString(1);
                    ad.vendor = c.getString(2);
                    ad.landingPageURL = c.getString(3);
                    ad.exhibitorId = c.getString(4);
                    ad.serverId = c.getString(5);
                    ad.type = c.getString(6);
                    ad.isFavorite = (c.getInt(7) != 0);
                    ad.isLive = (c.getInt(8) != 0);
                    ad.bias = c.getInt(9);
                    ad.action = c.getString(10);
                    
                    AdEngine.activeAds.add(ad);
                    
                    // Example: live ads with bias 3, 0 and 5 leave totalBias at 8.
                    AdEngine.totalBias += ad.bias;
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            } finally {
                if (c != null) {
                    c.close();
                    c = null;
                }
            }
        }
    
    
    /**
     * Reads one ad by its local rowid with the same columns as reload. Returns null when no row
     * matches or the query fails, and unlike reload it does not filter on live.
     */
    public static Ad load(Context ctx, long rowid) {
        Cursor c = null;
        Ad ad = null;
        try {
            c = getDatabase(ctx).rawQuery("SELECT rowid, bannerImageURL, vendor, landingPageURL, exhibitorId, serverId, type, isFavorite, live, bias, action FROM ads WHERE rowid = ?", new String[]{Long.toString(rowid)});
            if (c.moveToFirst()) {
                ad = new Ad();
                ad.rowid = c.getLong(0);
                ad.bannerImageURL = c.getString(1);
                ad.vendor = c.getString(2);
                ad.landingPageURL = c.getString(3);
                ad.exhibitorId = c.getString(4);
                ad.serverId = c.getString(5);
                ad.type = c.getString(6);
                ad.isFavorite = (c.getInt(7) != 0);
                ad.isLive = (c.getInt(8) != 0);
                ad.bias = c.getInt(9);
                ad.action = c.getString(10);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        
        return ad;
    }
    
    /**
     * In-memory copy of one ads row; rowid is the local key used by adRects and adCreatives.
     */
    public static class Ad {
        public long rowid;
        public String status;
        public String bannerImageURL;
        public String metro;
        public String vendor;
        public boolean isFavorite;
        public boolean isLive;
        public String show;
        public String platform;
        public String landingPageURL;
        public int bias;
        public String exhibitorId;
        public String type;
        public String serverId;
        public String action;
    }
    
    /**
     * One creative image of an ad; image_url holds the imageURL column.
     */
    public static class AdCreative {
        public long rowid;
        public String image_url;
        public String name;
        public double width;
        public double height;
    }
    
    /**
     * Returns the creatives stored for the given ad rowid, or an empty array when there are none
     * or the query fails.
     */
    public static AdCreative[] loadCreatives(Context ctx, long adId) {
        Cursor c = null;
        ArrayList<AdCreative> creatives = new ArrayList<AdCreative>();
        try {
            
            c = getDatabase(ctx).rawQuery("SELECT rowid, name, imageURL, width, height FROM adCreatives WHERE adId = ?", new String[]{Long.toString(adId)});
            while (c.moveToNext()) {
                
                AdCreative a = new AdCreative();
                a.rowid = c.getLong(0);
                a.name = c.getString(1);
                a.image_url = c.getString(2);
                a.width = c.getDouble(3);
                a.height = c.getDouble(4);
                creatives.add(a);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        
        AdCreative[] cArray = new AdCreative[creatives.size()];
        return creatives.toArray(cArray);
    }
    
    /**
     * Counts the creatives stored for the ad's rowid; returns 0 on failure.
     */
    public static long creativesCount(Context ctx, Ad ad) {
        Cursor c = null;
        long count = 0;
        try {
            c = getDatabase(ctx).rawQuery("SELECT count(rowid) FROM adCreatives WHERE adId = ?", new String[]{Long.toString(ad.rowid)});
            if (c.moveToFirst()) {
                count = c.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        return count;
    }
    
    /**
     * One clickable region with its action, read from either adRects or adCreativeRects.
     */
    public static class AdRect {
        public double x;
        public double y;
        public double width;
        public double height;
        public String action;
    }
    
    /**
     * Returns the ad's own regions. Rows with a null or empty action are dropped, so every
     * returned rect has an action.
     */
    public static AdRect[] getAdRects(Context ctx, Ad ad) {
        
        ArrayList<AdRect> rects = new ArrayList<AdRect>();
        
        Cursor c = null;
        
        try {
            c = getDatabase(ctx).rawQuery("SELECT x, y, width, height, action FROM adRects WHERE adId = ?", new String[] {Long.toString(ad.rowid)});
            while (c.moveToNext()) {
                
                AdRect r = new AdRect();
                r.x = c.getDouble(0);
                r.y = c.getDouble(1);
                r.width = c.getDouble(2);
                r.height = c.getDouble(3);
                r.action = c.getString(4);
                
                if (r.action != null && r.action.length() > 0)
                    rects.add(r);
                
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        
        AdRect[] arr = new AdRect[rects.size()];
        return rects.toArray(arr);
    }
    
    /**
     * Returns every region of a creative, keyed by the creative's rowid. Unlike getAdRects, it
     * keeps regions whose action is empty.
     */
    public static AdRect[] getAdCreativeRects(Context ctx, AdCreative creative) {
        
        ArrayList<AdRect> rects = new ArrayList<AdRect>();
        
        Cursor c = null;
        
        try {
            c = getDatabase(ctx).rawQuery("SELECT x, y, width, height, action FROM adCreativeRects WHERE adCreativeId = ?", new String[] {Long.toString(creative.rowid)});
            while (c.moveToNext()) {
                
                AdRect r = new AdRect();
                r.x = c.getDouble(0);
                r.y = c.getDouble(1);
                r.width = c.getDouble(2);
                r.height = c.getDouble(3);
                r.action = c.getString(4);
                rects.add(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        
        AdRect[] arr = new AdRect[rects.size()];
        return rects.toArray(arr);
    }
    
    /**
     * Runs an arbitrary query on the ads database and reports whether it produced at least one
     * row; any failure yields false.
     */
    public static boolean queryHasResults(Context ctx, String query, String[] args) {
        Cursor c = null;
        boolean hasResults = false;
        
        try {
            
            c = getDatabase(ctx).rawQuery(query, args);
            hasResults = c.moveToFirst();
            
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            
            if (c != null) {
                c.close();
                c = null;
            }
        }
        
        return hasResults;
    }
    
    /**
     * Picks a live ad at random, weighted by bias, loading the cache on first use. Returns null
     * when there are no live ads or the total bias is 0.
     */
    public static Ad getNextAd(Context ctx) {
        
        if (AdEngine.activeAds == null) {
            reload(ctx);
        }
        
        if (AdEngine.totalBias == 0 || AdEngine.activeAds.size() == 0) {
            return null;
        }
        
        if (adGenerator == null) {
            adGenerator = new Random();
        }
        
            // Draws 0 to totalBias-1 and subtracts each bias in turn until the value goes
            // negative. Example with biases 3, 0, 5: a draw of 4 becomes 1, stays 1, then -4, so
            // the third ad wins. Draws 0 to 2 pick the first ad, and a bias-0 ad is never the one
            // that crosses zero.
            int index = adGenerator.nextInt(AdEngine.totalBias);
            for (int i = 0; i < AdEngine.activeAds.size(); ++i) {
                Ad ad = AdEngine.activeAds.get(i);
                index -= ad.bias;
                // If the ad that crosses zero has no banner, the value stays negative, and the
                // next ad with a banner is returned whatever its bias.
                if (index < 0 && ad.bannerImageURL != null && ad.bannerImageURL.length() > 0)
                    return ad;
            }
            
            //if none were found.. just return the last one.
            return AdEngine.activeAds.get(AdEngine.activeAds.size()-1);
    }
    
    /**
     * Stores one creative under the given ad rowid, then its "regions" into adCreativeRects under
     * the new creative rowid. Objects with fewer than four keys are skipped. Missing name,
     * image_url, width or height throws, aborting the calling sync.
     */
    private static void synchronizeAdCreative(Context ctx, long rowid, JSONObject creative) throws Exception {
        if (creative.length() >= 4) {
            
            getDatabase(ctx).execSQL("INSERT INTO adCreatives (adId, name, imageURL, width, height) values (?, ?, ?, ?, ?)",
                                                new String[]{Long.toString(rowid), creative.getString("name"), creative.getString("image_url"), Double.toString(creative.getDouble("width")), Double.toString(creative.getDouble("height"))});
            
            // The creative's new rowid is needed as the key for its regions.
            Cursor c = getDatabase(ctx).rawQuery("SELECT last_insert_rowId()", null);
            c.moveToFirst();
            
            long adCreativeId = c.getLong(0);
            c.close();
            
            JSONArray regions = creative.optJSONArray("regions");
            if (regions == null)
                return;
            
            for (int j = 0; j < regions.length(); ++j) {
                synchronizeAdRect(ctx, adCreativeId, regions.optJSONObject(j), true);
            }
        }
    }
    
    /**
     * Writes one region either for a creative (adCreativeRects, keyId being the creative rowid) or
     * for an ad (adRects, keyId being the ad rowid). The table and key names come only from these
     * two constants. Missing x, y, width, height or action throws to the caller.
     */
    private static void synchronizeAdRect(Context ctx, long keyId, JSONObject rect, boolean isCreativeRect) throws Exception {
        
        String tableName = (isCreativeRect) ? "adCreativeRects" : "adRects";
        String keyName = (isCreativeRect) ? "adCreativeId" : "adId";
        
        getDatabase(ctx).execSQL("INSERT INTO " + tableName + " (" + keyName + ", x, y, width, height, action) values (?, ?, ?, ?, ?, ?)",
                                            new String[]{Long.toString(keyId), Double.toString(rect.getDouble("x")), Double.toString(rect.getDouble("y")), Double.toString(rect.getDouble("width")),
                                                        Double.toString(rect.getDouble("height")), rect.getString("action")});
    }
}
