/*
 * Chooses a sponsor launch image, loads it and decides when one should be shown. reload and
 * reloadSync read the sponsorGraphics table into a static list plus a total weight, keeping only
 * rows that have an image URL for this screen, and can prefetch each image into the image loader's
 * cache. getNextSponsorGraphic picks one entry weighted by its bias. loadNextSponsorBitmap decodes
 * the cached file for the current screen size, falls back to the paired 1080 size, and last to a
 * 2048x2048 image that is scaled and centre-cropped. Shared preferences hold the last display time
 * and the opens since then: logAppOpen raises the count, logGraphicDisplay and resetAppOpenCount
 * reset it, and shouldShowGraphic compares both with the show's hours or opens setting.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

public class SponsorGraphics {

    /**
     * loadSponsorGraphics replaces it as a whole instead of editing it in place; it stays null
     * until the first load.
     */
    public static ArrayList<SponsorGraphic> sponsorGraphics; // Call reload before using this array.
    private static Random sponsorGenerator;
    /**
     * The sum of bias over the current list, used as the upper bound of the weighted random pick.
     */
    private static int totalBias;
    private static ReloadTask reloadTask;
    private static ImageLoader imageLoader;
    private static DisplayImageOptions displayImageOptions;
    
    /**
     * Runs on the caller's thread; when cache is true, each image is fetched synchronously, so the
     * call can block for a long time.
     */
    public static void reload(Context ctx, boolean cache, DisplayImageOptions dio) {
        if (dio != null) {
            displayImageOptions = dio;
        }
        initImageLoaderIfRequired(ctx);
        loadSponsorGraphics(ctx, cache);
    }

    /**
     * Loads on a background AsyncTask and returns before loading ends. A task can run only once,
     * and any pending or running task is cancelled and replaced, so execute is always called on a
     * new task.
     */
    public static void reloadSync(Context ctx, boolean cache, DisplayImageOptions dio) {
        if (reloadTask == null || reloadTask.getStatus() == AsyncTask.Status.FINISHED) {
            reloadTask = new ReloadTask(ctx, cache, dio);
        }
        if (reloadTask.getStatus() == AsyncTask.Status.RUNNING || reloadTask.getStatus() == AsyncTask.Status.PENDING) {
            reloadTask.cancel (true);
            reloadTask = new ReloadTask(ctx, cache, dio);
        }
        initImageLoaderIfRequired(ctx);
        reloadTask.execute();
    }
    
    private static void loadSponsorGraphics(Context ctx, boolean cache) {
        Cursor sponsorGraphicsCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId, serverId, timestamp, isDefault, bias FROM sponsorGraphics", null);
        int newTotalBias = 0;
        ArrayList<SponsorGraphic> newSponsorGraphics = new ArrayList<SponsorGraphic>();
        while (sponsorGraphicsCursor.moveToNext()) {
            SponsorGraphic sponsorGraphic = new SponsorGraphic();
            sponsorGraphic.rowId = sponsorGraphicsCursor.getLong(sponsorGraphicsCursor.getColumnIndex("rowid"));
            sponsorGraphic.serverId = sponsorGraphicsCursor.getString(sponsorGraphicsCursor.getColumnIndex("serverId"));
            sponsorGraphic.timestamp = sponsorGraphicsCursor.getLong(sponsorGraphicsCursor.getColumnIndex("timestamp"));
            sponsorGraphic.isDefault = (sponsorGraphicsCursor.getInt(sponsorGraphicsCursor.getColumnIndex("isDefault")) == 1);
            sponsorGraphic.bias = sponsorGraphicsCursor.getInt(sponsorGraphicsCursor.getColumnIndex("bias"));
            // A row with no usable URL for this screen, even after the fallbacks, is left out, and
            // its bias does not count toward the total.
            String url = sponsorGraphic.getGraphicUrl(ctx);
            if (url != null) {
                newSponsorGraphics.add(sponsorGraphic);
                newTotalBias += sponsorGraphic.bias;
                if (cache) {
                    // Relies on the image loader being initialized; both reload and reloadSync do
                    // that before loading starts.
                    imageLoader.loadImageSync(url, getDisplayImageOptions());
                }
            }
            
        }
        sponsorGraphicsCursor.close();
        // The list and the total are published together under the class lock, so a reader never
        // sees one without the other.
        synchronized (SponsorGraphics.class) {
            sponsorGraphics = newSponsorGraphics;
            totalBias = newTotalBias;
        }
    }

    /**
     * Draws r in [0, totalBias) and subtracts each bias in turn until the remainder goes negative.
     * With biases 3, 1 and 6 (total 10), r = 2 picks the first, r = 3 the second and r = 9 the
     * third. Returns null when the list is empty or the total is zero, and loads the list without
     * caching if it is still null.
     */
    public static SponsorGraphic getNextSponsorGraphic(Context ctx) {
        SponsorGraphic sponsorGraphic = null;
        if (sponsorGraphics == null) {
            SponsorGraphics.reload(ctx, false, null);
        }
        ArrayList<SponsorGraphic> graphics;
        int bound;
        synchronized (SponsorGraphics.class) {
            graphics = sponsorGraphics;
            bound = totalBias;
        }
        if (bound != 0 && graphics.size() != 0) {
        	if (sponsorGenerator == null) sponsorGenerator = new Random();
            int bias = sponsorGenerator.nextInt(bound);
            for (int i = 0; i < graphics.size(); i++) {
                sponsorGraphic = graphics.get(i);
                bias -= sponsorGraphic.bias;
                if (bias < 0) return sponsorGraphic;
            }
            sponsorGraphic = graphics.get(graphics.size() - 1); // If for some reason a empty SponsorGraphic is returned, return the last one in the list
        }
        return sponsorGraphic;
    }

    /**
     * Decodes only from the disc cache, with no network fetch, and returns null when nothing
     * suitable is cached. Each successful path records the display through logGraphicDisplay.
     */
    public static Bitmap loadNextSponsorBitmap(Context ctx) {
    	float scaleWidth = 1280.f; //this is a constant we keep fixed as our standard w target size
    	if (imageLoader == null || !imageLoader.isInited()) initImageLoaderIfRequired(ctx);
        SponsorGraphic sponsorGraphic = getNextSponsorGraphic(ctx);
        if (sponsorGraphic == null) return null;
        int screenWidth = SyncEngine.getScreenWidth(ctx);
        int screenHeight = SyncEngine.getScreenHeight(ctx);
        Bitmap bm = getBitmap(sponsorGraphic.getGraphicUrl(ctx, screenWidth, screenHeight));
		if (bm != null) {
			logGraphicDisplay(ctx, sponsorGraphic);
			// The standard-size image goes to Utils.scaleImage with the fixed 1280 target.
			bm = Utils.scaleImage(bm, scaleWidth);
		} else {
			//Special case where the screen size is 720x1280 but we have a graphic for 1080x1920 or vice versa
			if ((screenWidth == 720 && screenHeight == 1280) || (screenWidth == 1280 && screenHeight == 720)) {
				int tmpScreenWidth;
				// A 720x1280 screen tries 1080x1920 and a 1280x720 screen tries 1920x1080; a hit
				// is returned without scaling.
				if (screenWidth == 720) tmpScreenWidth = 1080; else tmpScreenWidth = 1920;

				bm = getBitmap(sponsorGraphic.getGraphicUrl(ctx, tmpScreenWidth, (screenHeight == 720 ? 1080 : 1920)));
				if (bm != null) {
					logGraphicDisplay(ctx, sponsorGraphic);
					return bm;
				}
			}
			// The larger of two ratios sets the target for the 2048 square. For 1080x1920 both
			// ratios are 0.9375, giving 1920; for 720x1280 both are 0.625, giving 1280.
			float scalePercent = Math.max(Math.min(screenWidth, screenHeight) / 1152.f, Math.max(screenWidth, screenHeight) / 2048.f);
	        bm = getBitmap(sponsorGraphic.getGraphicUrl(ctx, 2048, 2048));
	        if (bm != null) bm = Utils.scaleImage(bm, 2048.f * scalePercent);
	        // Centre crop to the screen, or to the bitmap if it is smaller. For example, a
	        // 1920x1920 bitmap on a 1080x1920 screen is cut at x = (1920 - 1080) / 2 = 420, y = 0,
	        // with size 1080x1920.
	        if (bm != null) bm = Bitmap.createBitmap(bm, (bm.getWidth() - Math.min(screenWidth, bm.getWidth())) / 2, (bm.getHeight() - Math.min(screenHeight, bm.getHeight())) / 2, Math.min(screenWidth, bm.getWidth()), Math.min(screenHeight, bm.getHeight()));
	        if (bm != null) {
	            logGraphicDisplay(ctx, sponsorGraphic);
	        } else {
	        	bm = null;
	        }
		}
        return bm;
    }
    /**
     * Any exception while finding or decoding the cached file is printed and turned into a null
     * result, as is a null URL.
     */
    private static Bitmap getBitmap(String url) {
    	if (url == null) return null;
    	File file = DiscCacheUtil.findInCache(url, imageLoader.getDiscCache());
    	Bitmap bm = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 keeps full colour and alpha at four bytes per pixel.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            try {
            	bm = BitmapFactory.decodeFile(file.getPath(), options);
			} catch (Exception e) {
				e.printStackTrace();
			}
            if (bm != null) return bm;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs loadSponsorGraphics off the UI thread; the display options are stored in the shared
     * static field when the task is built.
     */
    private static class ReloadTask extends AsyncTask<Void, Void, Void> {

        public ReloadTask(Context context, boolean cache, DisplayImageOptions dio) {
            super();
            this.context = context;
            this.cache = cache;
            if (dio != null) {
                SponsorGraphics.displayImageOptions = dio;
            }
        }

        private Context context;
        private boolean cache;

        @Override
        protected Void doInBackground(Void... params) {
            SponsorGraphics.loadSponsorGraphics(context, this.cache);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Nothing to do.
        }
    }

    /**
     * One row of the sponsorGraphics table: bias is its weight in the random pick, and serverId
     * links it to its per-size image rows.
     */
    private static class SponsorGraphic {

        long rowId;
        String serverId;
        long timestamp;
        boolean isDefault;
        int bias;

        /**
         * Tries the exact screen size first, then the paired 1080 size for 720 or 1280 screens,
         * and last the 2048x2048 image.
         */
        public String getGraphicUrl(Context ctx) {
            int screenWidth = SyncEngine.getScreenWidth(ctx);
            int screenHeight = SyncEngine.getScreenHeight(ctx);

            String string = getGraphicUrl(ctx, screenWidth, screenHeight);
            if (string == null) {
                // Special case where the screen size is 720x1280 but we have a graphic for 1080x1920 or reverse
            	if ((screenWidth == 720 && screenHeight == 1280) || (screenWidth == 1280 && screenHeight == 720)) {
        			int tmpScreenWidth;
        			if (screenWidth == 720) tmpScreenWidth = 1080; else tmpScreenWidth = 1920;
					string = getGraphicUrl(ctx, tmpScreenWidth, (screenHeight == 720 ? 1080 : 1920));
					if (string != null) return string;
            	}
                // If we do not have a graphcic that matches the current screen rez get the 2048x2048 and we will then zoom to smallest dimension
                string = getGraphicUrl(ctx, 2048, 2048);
            }
            return string;
        }

        /**
         * Looks up the name built from the size, such as "sponsor_1080x1920", for this graphic's
         * serverId, and returns the first row's url or null.
         */
        private String getGraphicUrl(Context ctx, int screenWidth, int screenHeight) {
            String graphicUrl;
            	Cursor sponsorGraphicsGraphicsCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT url FROM sponsorGraphicsGraphics WHERE name = ? AND sponsorGraphicsId = ?", 
                    new String[] {
                        "sponsor_" + screenWidth + "x" + screenHeight,
                        serverId
                    });
                graphicUrl = null;
                if (sponsorGraphicsGraphicsCursor.moveToFirst()) {
                    graphicUrl = sponsorGraphicsGraphicsCursor.getString(0);
                }
                sponsorGraphicsGraphicsCursor.close();
            return graphicUrl;
        }
    }

    public static DisplayImageOptions getDisplayImageOptions() {
        return displayImageOptions;
    }

    /**
     * Takes the shared ImageLoader and initializes it with the app's configuration; later calls do
     * nothing while it stays initialized.
     */
    private static void initImageLoaderIfRequired(Context ctx) {
        if (SponsorGraphics.imageLoader == null || !imageLoader.isInited()) {
            SponsorGraphics.imageLoader = ImageLoader.getInstance();
            imageLoader.init(SyncEngine.getImageLoaderConfig(ctx));
        }
    }

    /**
     * Returns true when exactly one of the opens and hours settings is set; it returns false when
     * both or neither are set, or when there is no show record.
     */
    public static boolean hasMultipleSponsorLaunchGraphics(Context ctx, boolean cache) {
        boolean result = false;
        JSONObject show = SyncEngine.getShowRecord(ctx, false, false);
        if (show != null) {
            JSONObject features = show.optJSONObject("features");
            String numOfOpensString = features.optString("sponsorLaunchNumberOfOpens", null);
            String numOfHoursString = features.optString("sponsorLaunchNumberOfHours", null);
            // Treat the string "null" as unset
            if (numOfOpensString != null && numOfOpensString.equals("null")) {
                numOfOpensString = null;
            }
            if (numOfHoursString != null && numOfHoursString.equals("null")) {
                numOfHoursString = null;
            }
            if (numOfOpensString != null && numOfHoursString == null || numOfOpensString == null && numOfHoursString != null) {
                result = true;
            }
        }
        return result;

    }

    public static boolean shouldShowGraphic(Context ctx) {
        boolean shouldShow = false;

        String numOfOpensString = SyncEngine.getSponsorLaunchNumberOfOpens(ctx);
        String numOfHoursString = SyncEngine.getSponsorLaunchNumberOfHours(ctx);
        // Treat the string "null" as unset
        if (numOfOpensString != null && numOfOpensString.equals("null")) {
            numOfOpensString = null;
        }
        if (numOfHoursString != null && numOfHoursString.equals("null")) {
            numOfHoursString = null;
        }
        // The hours rule is checked before the opens rule. A result of -1 means no graphic has
        // ever been shown, so showing is allowed.
        if (numOfHoursString != null) {
            double numHours = Double.parseDouble(numOfHoursString);
            double hoursSinceLastGraphic = getHoursSinceLastGraphicDisplayed(ctx);
            if (hoursSinceLastGraphic == -1 || hoursSinceLastGraphic > numHours) {
                shouldShow = true;
            }
        } else if (numOfOpensString != null) {
            // When the count reaches the setting, the counter is reset here, before any image is
            // actually loaded.
            int numOfOpens = Integer.parseInt(numOfOpensString);
            int opensSinceLastGraphic = ShellUtils.getSharedPreferences(ctx, "Prefs", 0).getInt("sponsorLaunchesSinceGraphic", 0);
            if (opensSinceLastGraphic >= numOfOpens) {
                resetAppOpenCount(ctx);
                shouldShow = true;
            }
        }
        return shouldShow;
    }

    public static double getHoursSinceLastGraphicDisplayed(Context ctx) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
        long timestamp = prefs.getLong("sponsorGraphicDisplayedTimestamp", -1);
        if (timestamp == -1) {
            // No graphic has ever been displayed
            return -1;
        } else {
            Date lastGraphicDate = new Date(timestamp);
            Date now = new Date();
            // For example, 5,400,000 ms divided by 3,600,000 gives 1.5 hours.
            double diffInMs = now.getTime() - lastGraphicDate.getTime();
            double diffInHours = diffInMs / (3600 * 1000);
            return diffInHours;
        }
    }

    private static void logGraphicDisplay(Context ctx, SponsorGraphic sponsorGraphic) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
        SharedPreferences.Editor editor = prefs.edit();
        Date date = new Date();
        long timestamp = date.getTime();
        editor.putLong("sponsorGraphicDisplayedTimestamp", timestamp);
        // Restarts the open count after each display.
        editor.putInt("sponsorLaunchesSinceGraphic", 0);
        editor.commit();
        UserDatabase.logAction(ctx, "Showing Sponsor Graphic", sponsorGraphic.serverId);
    }

    /**
     * Raises the count by one on each open, unless ignoreLogOpen is set; in that case only the
     * flag is cleared. A missing count starts at -1, so the first open stores 0.
     */
    public static void logAppOpen(Context ctx) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getBoolean("ignoreLogOpen", false)) {
            editor.putBoolean("ignoreLogOpen", false);
        } else {
            int launches = prefs.getInt("sponsorLaunchesSinceGraphic", -1);
            launches++;
            editor.putInt("sponsorLaunchesSinceGraphic", launches);
        }
        editor.commit();
    }

    /**
     * Stores -1 and sets the ignore flag, so the next open only clears the flag and the open after
     * that stores 0.
     */
    public static void resetAppOpenCount(Context ctx) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sponsorLaunchesSinceGraphic", -1);
        editor.putBoolean("ignoreLogOpen", true);
        editor.commit();
    }
}
