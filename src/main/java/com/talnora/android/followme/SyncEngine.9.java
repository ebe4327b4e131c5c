package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import com.talnora.android.followme.gagohs2015.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncEngine {

	static JSONObject showRecord;
	
	// Image View Options with UIL
	private static DisplayImageOptions options;
	
	private static ImageLoaderConfiguration config;
	
	/**
	 * Quick-bar buttons are cached only while the bar is enabled, which is the default. A bad
	 * button entry is skipped. Missing features or buttons are logged and nothing is cached.
	 */
	public static void cacheQuickAccessImages(Context ctx) {
		try {
			JSONObject features = getShowRecord(ctx).getJSONObject("features");
			if (features.optBoolean("quickBarEnabled", true)) {
				JSONArray itemsJson = features.getJSONArray("quickBarButtons");
				for (int i = 0; i < itemsJson.length(); i++) {
					try {
						JSONObject itemJson = itemsJson.getJSONObject(i);
						String imageName = itemJson.optString("image", null);
						if (imageName != null) {
							// A bare file name is treated as relative to the static screens host.
							if (!imageName.contains("://")) {
								imageName = "http://static.appmaker.example/screens/" + imageName;
							}
							ImageCaching.cacheURL(ctx, imageName, null);
						}
					} catch (JSONException iex) {
						iex.printStackTrace();
					}
				}
			}
		} catch (JSONException jex) {
			jex.printStackTrace();
			addToSyncLog(jex.getMessage());
		}
	}
	
	public static void cacheSpeakerImages(Context ctx) {
		Cursor speakers = null;
		try {
			speakers = FMDatabase.getDatabase(ctx).rawQuery("SELECT speakers.picture FROM speakers WHERE speakers.picture IS NOT NULL", null);
			while (speakers.moveToNext()) {
				ImageCaching.cacheURL(ctx, speakers.getString(0), null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (speakers != null) {
				speakers.close();
			}
		}
	}

	/**
	 * Unlike the other cache methods, query or caching errors here propagate to the caller.
	 */
	public static void cacheExhibitorLogos(Context ctx) {
		Cursor logos = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT logoURL, name FROM exhibitors WHERE logoURL IS NOT NULL", null);
		while (logos.moveToNext()) {
			ImageCaching.cacheURL(ctx, logos.getString(0), null);
		}
		logos.close();
	}
	
	
	public static void cacheSurveyImages(Context ctx) {
		Cursor images = null;
		try {
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			if (db != null) {
				// Survey questions with an image answer type hold the image URL in the question
				// column.
				images = db.rawQuery("SELECT question FROM surveyQuestions WHERE answerType = ? AND question IS NOT NULL", new String[] { "image" });
				while (images.moveToNext()) {
					if (images.isNull(0)) {
						continue;
					}
					try {
						ImageCaching.cacheURL(ctx, images.getString(0), null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				images.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			addToSyncLog(ex.getMessage());
			FMApplication.handleSilentException(ex);
		} finally {
			if (images != null) {
				images.close();
			}
		}
	}
	
	/**
	 * Each URL is cached independently, so one failing image does not stop the rest. Both the full
	 * picture and its thumbnail are cached.
	 */
	public static void cacheProductImages(Context ctx) {
		Cursor products = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT image_url FROM products WHERE image_url IS NOT NULL", null);
		while (products.moveToNext()) {
			try {
				ImageCaching.cacheURL(ctx, products.getString(0), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		products.close();
		Cursor productPictures = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT url, thumbnail FROM productPictures WHERE url IS NOT NULL", null);
		while (productPictures.moveToNext()) {
			try {
				ImageCaching.cacheURL(ctx, productPictures.getString(0), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				ImageCaching.cacheURL(ctx, productPictures.getString(1), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		productPictures.close();
	}
	
	
	private static void cacheScreenResources(Context ctx) {
		new CacheScreenResourcesTask(ctx).execute();
	}
	
	/**
	 * The profile preference wins, then the show record's language_code. Any exception, such as a
	 * missing show record, yields "en".
	 */
	public static String getLanguageCode(Context ctx) {
		String languageCode;
		try {
			SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "FM_Profile", 0);
			languageCode = prefs.getString("language_code", null) != null ? prefs.getString("language_code", null) : getShowRecord(ctx).optString("language_code", "en");
		} catch (Exception e) {
			e.printStackTrace();
			languageCode = "en";
		}
		return languageCode;
	}
	
	public static String getLocale(Context ctx) {
		return getShowRecord(ctx) != null ? getShowRecord(ctx).optString("locale", "en-US") : "en-US";
	}
	
	public static String getLanguage(Context ctx) {
		try {
			SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "FM_Profile", 0);
			if (prefs.getString("language", null) != null) {
				return prefs.getString("language", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "en-US";
	}
	
	/**
	 * A localized name is taken from extended_attributes as name_<language>, and only when the
	 * user's language differs from the show's locale. A missing array or entry falls back to the
	 * plain name. Returns "" when no record is found.
	 */
	public static String getShowName(Context ctx, String abbrev) {
		String showName;
		JSONObject showRecord = getShowRecord(ctx, true, false, abbrev);
		if (showRecord == null) {
			showName = "";
		} else {
			String language = getLanguage(ctx);
			try {
				if (!language.equals(showRecord.optString("locale", ""))) {
					JSONArray extendedAttribs = showRecord.getJSONArray("extended_attributes");
					for (int i = 0; i < extendedAttribs.length(); i++) {
						JSONObject oneAttrib = extendedAttribs.getJSONObject(i);
						if (oneAttrib.optString("name", "").equals("name_" + language)) {
							return oneAttrib.getString("value");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			showName = showRecord.optString("name");
		}
		return showName;
	}
	
	public static String getShowName(Context ctx) {
		String showName;
		// Returns "" when there is no abbreviation or no stored show record.
		if (abbreviation(ctx) != null && showRecordExists(ctx)) {
			JSONObject showRecord = getShowRecord(ctx);
			String language = getLanguage(ctx);
			try {
				if (!language.equals(showRecord.optString("locale", ""))) {
					JSONArray extendedAttribs = showRecord.getJSONArray("extended_attributes");
					for (int i = 0; i < extendedAttribs.length(); i++) {
						JSONObject oneAttrib = extendedAttribs.getJSONObject(i);
						if (oneAttrib.optString("name", "").equals("name_" + language)) {
							return oneAttrib.getString("value");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			showName = showRecord.optString("name");
		} else {
			showName = "";
		}
		return showName;
	}

	/**
	 * Tries, in order: an asset matching the exact screen size, then on tablets the 2048x2048
	 * safe-area asset, then the key in graphics whose aspect ratio is closest to the screen's.
	 */
	public static Bitmap initialLaunchImage(Context ctx, String image, JSONObject graphics) {
		int screenWidth = getScreenWidth(ctx);
		int screenHeight = getScreenHeight(ctx);
		String file = image + "_" + Integer.toString(screenWidth) + "x" + Integer.toString(screenHeight);
		Bitmap bmScaled = getBuildImage(ctx, file);
		if (bmScaled == null) {
			if (Utils.isTablet(ctx)) {
				file = image + "_" + 2048 + "x" + 2048;
				bmScaled = getBuildImage(ctx, file);
				if (bmScaled != null) {
					bmScaled = scaleBySafeArea(screenWidth, screenHeight, bmScaled);
				}
				if (bmScaled != null) {
					return bmScaled;
				}
			}
			if (graphics != null) {
				String selectedKey = null;
				float ratio = (float) screenWidth / screenHeight;
				float diff = 0;

				// Pick the bundled image whose aspect ratio is closest to the screen's
				Iterator<?> keys = graphics.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					if (key.startsWith(image)) {
						// Keys are read as <image>_<W>x<H>, split at the first underscore. A key
						// with no parsable size makes parseFloat throw, and the exception leaves
						// this method.
						String index = key.substring(key.indexOf("_") + 1);
						String[] dim = index.split("x");
						float cRatio = Float.parseFloat(dim[0]) / Float.parseFloat(dim[1]);
						boolean safeAreaBased = (Float.parseFloat(dim[0]) == 2048 && Float
								.parseFloat(dim[1]) == 2048);
						// The first candidate that decodes sets the baseline difference. A
						// candidate that fails to decode is skipped without changing the
						// selection.
						if (selectedKey == null) {
							bmScaled = getBuildImage(ctx, key);
							if (bmScaled == null) {
								continue;
							}
							if (safeAreaBased) {
								bmScaled = scaleBySafeArea(screenWidth, screenHeight, bmScaled);
							} else {
								bmScaled = Utils.scaleImage(bmScaled, Math.max(screenWidth, screenHeight));
							}
							selectedKey = key;
							diff = Math.abs(ratio - cRatio);
							// An exact ratio match cannot be beaten, so the search stops.
							if (diff == 0) {
								break;
							}
						} else {
							if (Math.abs(ratio - cRatio) < diff) {
								Bitmap newbmScaled = getBuildImage(ctx, key);
								if (newbmScaled == null) {
									continue;
								}
								// The previously chosen bitmap is released before it is replaced,
								// so only one candidate stays in memory.
								if(bmScaled != null){
									bmScaled.recycle();									
								}
								bmScaled = newbmScaled;
								if (safeAreaBased) {
									bmScaled = scaleBySafeArea(screenWidth, screenHeight, bmScaled);
								} else {
									bmScaled = Utils.scaleImage(bmScaled, Math.max(screenWidth, screenHeight));
								}
								selectedKey = key;
								diff = Math.abs(ratio - cRatio);
								if (diff == 0) {
									break;
								}
							}
						}
					}
				}
			}
		}
		return bmScaled;
	}

	/**
	 * Scales a 2048x2048 image so that its central 1152-pixel square fills the screen's shorter
	 * side, then crops a centered square. For a 1080x1920 screen, ratio = 1080/1152 = 0.9375 and
	 * width = round(2048 * 0.9375) = 1920, so a 1920x1920 square is cut from the middle.
	 */
	protected static Bitmap scaleBySafeArea(int screenWidth, int screenHeight, Bitmap bmScaled) {
		float ratio = Math.min(screenWidth, screenHeight) / (float) 1152;
		bmScaled = Utils.scaleImage(bmScaled, 2048 * ratio);
		int width = Math.round(2048 * ratio);
		bmScaled = Bitmap.createBitmap(bmScaled, (bmScaled.getWidth() - width) / 2,
				(bmScaled.getHeight() - width) / 2, width, width);
		return bmScaled;
	}

	/**
	 * Reads from the assets under cache/. Returns null when the file is missing or cannot be
	 * decoded.
	 */
	public static Bitmap getBuildImage(Context ctx, String fileName) {
		Bitmap bmScaled = null;
		try {
			AssetManager assetManager = ctx.getAssets();
			InputStream istr = assetManager.open("cache/" + fileName);
			bmScaled = BitmapFactory.decodeStream(istr);
			if (bmScaled != null && !bmScaled.isRecycled()) {
				return bmScaled;
			} else {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmScaled;
	}

	@SuppressWarnings("deprecation")
	public static Object cacheFullScreenImage(Context ctx, int screenWidth, int screenHeight, String image, JSONObject graphics, boolean cacheOnly) {
		Object fullBitmapResult = null;
		
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The loader needs a configuration before loadImage can be called.
		imageLoader.init(getImageLoaderConfig(ctx));
		
		String key = image + "_" + Integer.toString(screenWidth) + "x" + Integer.toString(screenHeight);
		String imageUrl = graphics.optString(key);
		// optString returns "" for a missing key, so the length check is what detects an absent
		// size.
		if (imageUrl != null && imageUrl.length() > 0) {
			imageLoader.loadImage(imageUrl, getDisplayImageOptions(), null);
			if (!cacheOnly) {
				File f = DiscCacheUtil.findInCache(imageUrl, imageLoader.getDiscCache());
				if (f != null) {
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						options.inPurgeable = true; 
						fullBitmapResult = BitmapFactory.decodeFile(f.getPath(), options);
						if (fullBitmapResult != null && !((Bitmap) fullBitmapResult).isRecycled()) {
							return fullBitmapResult;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return imageUrl;
			}
		}
		
		// Try the version with swapped dimensions
		key = image + "_" + Integer.toString(screenHeight) + "x" + Integer.toString(screenWidth);
		imageUrl = graphics.optString(key);
		if (imageUrl != null && imageUrl.length() > 0) {
			imageLoader.loadImage(imageUrl, getDisplayImageOptions(), null);
		}
		return fullBitmapResult;
	}
	
	public static int getScreenWidth(Context ctx) {
		int screenWidth;
		// For an Activity, the real display size is used, which includes system decorations. Other
		// contexts fall back to display metrics.
		if (Build.VERSION.SDK_INT >= 16 && ctx instanceof Activity) {
			Activity actx = (Activity) ctx;
			Point pt = new Point();
			actx.getWindowManager().getDefaultDisplay().getRealSize(pt);
			screenWidth = pt.x;
		} else {
			screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
		}
		return screenWidth;
	}
	
	public static int getScreenHeight(Context ctx) {
		int screenHeight;
		if (Build.VERSION.SDK_INT >= 16 && ctx instanceof Activity) {
			Activity actx = (Activity) ctx;
			Point pt = new Point();
			actx.getWindowManager().getDefaultDisplay().getRealSize(pt);
			screenHeight = pt.y;
		} else {
			screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;
		}
		return screenHeight;
	}	
	
	@SuppressWarnings("deprecation")
	public static Bitmap fullScreenImage(Context ctx, String image, JSONObject graphics, boolean cacheOnly) {

		if (graphics == null) {
			return null;
		}

		Object fullBitmapResult = null;
		int screenWidth = getScreenWidth(ctx);
		int screenHeight = getScreenHeight(ctx);

		try {
			// A String result means the right image exists but is not on disk yet. That returns
			// null at once instead of falling back to another size.
			fullBitmapResult = cacheFullScreenImage(ctx, screenWidth, screenHeight, image, graphics, cacheOnly);
			if (fullBitmapResult instanceof String || fullBitmapResult instanceof Bitmap) {
				if (fullBitmapResult instanceof Bitmap) {
					return (Bitmap) fullBitmapResult;
				} else {
					return null;
				}
			}
		} catch (OutOfMemoryError oe) {
			oe.printStackTrace();
		}

		// 720p screens borrow the 1080p image and scale it down. A width of 720 maps to 1080 and
		// 1280 maps to 1920, and the same for the height.
		if ((screenWidth == 720 && screenHeight == 1280) || (screenWidth == 1280 && screenHeight == 720)) {
			int tmpScreenWidth = (screenWidth == 720 ? 1080 : 1920);
			int tmpScreenHeight = (screenHeight == 720 ? 1080 : 1920);
			try {
				fullBitmapResult = cacheFullScreenImage(ctx, tmpScreenWidth, tmpScreenHeight, image, graphics, cacheOnly);
				if (fullBitmapResult instanceof String || fullBitmapResult instanceof Bitmap) {
					if (fullBitmapResult instanceof Bitmap) {
						Bitmap startingBitmap = (Bitmap) fullBitmapResult;
						return Utils.scaleImage(startingBitmap, 1280.0F);
					} else {
						return null;
					}
				}
			} catch (OutOfMemoryError oe) {
				oe.printStackTrace();
			}
		}
		
		try {
			// Last resort: the square safe-area image, cropped the same way as in scaleBySafeArea.
			fullBitmapResult = cacheFullScreenImage(ctx, 2048, 2048, image, graphics, cacheOnly);
			if (fullBitmapResult instanceof String || fullBitmapResult instanceof Bitmap) {
				if (fullBitmapResult instanceof Bitmap) {
					Bitmap startingBitmap = (Bitmap) fullBitmapResult;
					float ratio = Math.min(screenWidth, screenHeight) / (float) 1152;
					startingBitmap = Utils.scaleImage(startingBitmap, 2048 * ratio);
					int width = Math.round(2048 * ratio);
					return Bitmap.createBitmap(startingBitmap, (startingBitmap.getWidth() - width) / 2, 
							(startingBitmap.getHeight() - width) / 2, width, width);
				} else {
					return null;
				}
			}
		} catch (OutOfMemoryError oe) {
			oe.printStackTrace();
		}

		return null;
	}
	
	public static DisplayImageOptions getDisplayImageOptions() {
		return options;
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
	 * one. Images go to the disk cache only, decoded as RGB_565.
	 */
	public static void createDisplayImageOptions() {
		options = new DisplayImageOptions.Builder()
			.cacheInMemory(false)
			.imageScaleType(ImageScaleType.EXACTLY)
			.cacheOnDisc(true)
			.considerExifParams(false)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.handler(new Handler())
			.build();
	}
	
	/**
	 * Built once with the first context passed in. Later contexts do not change it.
	 */
	public static ImageLoaderConfiguration getImageLoaderConfig(Context context) {
		if (config == null) {
			config = new ImageLoaderConfiguration.Builder(context).threadPoolSize(3).build();
		}
		return config;
	}
	
	/**
	 * Blocks downloads only when the profile is incomplete and both the leadsPreventDownload and
	 * leads features are on.
	 */
	public static boolean leadsPreventDownload(final Context ctx) {
		if (MyProfileFragment.profileFilledOut(ctx)) {
			return false;
		} else {
			// Profile not filled out
			if (isFeatureEnabled(ctx, "leadsPreventDownload", false) && isFeatureEnabled(ctx, "leads", false)) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	public static void leadsPreventDownloadDialog(final Context ctx) {
		AlertDialog.Builder b = new AlertDialog.Builder(ctx);
		b.setMessage(localizeString(ctx, "needsProfileMessage", "This feature requires a completed profile."));
		b.setNegativeButton(localizeString(ctx, "OK"), null);
		b.setPositiveButton(localizeString(ctx, "My Profile"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Intent myp = new Intent(ctx, MyProfile.class);
				ctx.startActivity(myp);
			}
		});
		AlertDialog dialog = b.create();
		dialog.show();
	}
	
	private static Boolean isDevMode;

	/**
	 * Computed once and then cached for the life of the process. Dev mode means both the
	 * abbreviation and the slug resources are absent or empty.
	 */
	public static boolean isDevMode(Context ctx) {
		if (isDevMode != null) {
			return isDevMode;
		} else {
			String fmAbbr = null;
			String fmSlug = null;
			try {
				fmAbbr = ctx.getString(R.string.fm_abbreviation);
			} catch (Exception e) {
				// Not defined
			}
			try {
				fmSlug = ctx.getString(R.string.fm_slug);
			} catch (Exception e) {
				// Not defined
			}
			isDevMode = (fmAbbr == null || fmAbbr.length() == 0) && (fmSlug == null || fmSlug.length() == 0);
			return isDevMode;
		}
	}
	
	/**
	 * Returns null when the preference is missing or not a number. A missing value makes the
	 * Double constructor throw, and the catch handles it.
	 */
	public static Double getMinListFontSize(Context ctx) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
		Double min = null;
		try {
			min = new Double(prefs.getString("minListFontSize", null));
		} catch (Exception e) {
			// Missing or not a number
		}
		return min;
	}

	public static Double getMaxListFontSize(Context ctx) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
		Double max = null;
		try {
			max = new Double(prefs.getString("maxListFontSize", null));
		} catch (Exception e) {
			// Missing or not a number
		}
		return max;
	}
	
	/**
	 * Checks only that both keys exist. The values may still fail to parse in the getters above.
	 */
	public static boolean hasListFontLimits(Context ctx) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
		return prefs.contains("minListFontSize") && prefs.contains("maxListFontSize");
	}

}
