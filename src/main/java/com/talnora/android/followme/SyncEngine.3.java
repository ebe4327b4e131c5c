package com.talnora.android.followme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings.Secure;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.rollbar.android.Rollbar;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class SyncEngine {
	public static boolean cancelled = false;
	
	static JSONObject showRecord;
	private static DisplayImageOptions options;
	private static ProgressDialog progressDialog;
	private static WeakReference<ProgressDelegate> progressDelegate;
	static boolean hasTriedDownloadingShowConfig = false;
	static Bitmap uploadingBitmap;
	private static class BackgroundUpdateUserInformationTask extends AsyncTask<Void, Void, Void> {
		Context ctx;
		Delegate deleg;
		public BackgroundUpdateUserInformationTask(Context ctx, Delegate deleg) {
			this.ctx = ctx;
			this.deleg = deleg;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			SyncEngine.sendUserInformation(ctx);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute runs on the main thread, so the slot is freed there before the
			// delegate is notified.
			sCurrentBackgroundUpdateTask = null;
			if (deleg != null) {
				deleg.syncDone();
			}
		}
	}
	/**
	 * The next getShowRecord call reloads from disk, the asset or the server.
	 */
	public static void clearShowRecordCache() {
		SyncEngine.showRecord = null;
	}
	/**
	 * ctx must be an Activity or the cast fails. Returns true as soon as either store package is
	 * found.
	 */
	public static boolean checkIfMarketAccess(Context ctx) {
		boolean google = false;
		List<PackageInfo> packs = ((Activity) ctx).getApplication().getPackageManager().getInstalledPackages(8192);

		for (PackageInfo packInfo : packs)
		{
			google = packInfo.packageName.equals("com.google.market") || packInfo.packageName.equals("com.android.vending");
			if (google) break;
		}
		return google;
	}
	/**
	 * False when there is no package manager or no recorded installer.
	 */
	public static boolean isAmazonInstall(Context ctx) {
	    return ctx.getPackageManager() != null && ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName()) != null && ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName()).contains("amazon");
	}
	
	public static void checkForFixedTracks(Context ctx) {
		// Probes for the column. If the query fails, both columns are added together, so a table
		// with only one of them would still fail on the second ALTER.
		try {
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT upperHierarchyTest FROM tracks LIMIT 1", null);
			c.close();
		} catch (SQLiteException e) {
			FMDatabase.getDatabase(ctx).execSQL("ALTER TABLE tracks ADD COLUMN upperHierarchyTest INTEGER");
			FMDatabase.getDatabase(ctx).execSQL("ALTER TABLE tracks ADD COLUMN lowerHierarchyTest INTEGER");
		}
	}
	public static void updateTrack(Context ctx, String serverId, int lowerHierarchyTest, int  upperHierarchyTest) {
		ContentValues cv = new ContentValues();
		cv.put("lowerHierarchyTest", lowerHierarchyTest);
		cv.put("upperHierarchyTest", upperHierarchyTest);
		FMDatabase.getDatabase(ctx).execSQL("UPDATE tracks SET lowerHierarchyTest = ? WHERE serverId = ?", new String[] {String.valueOf(lowerHierarchyTest), serverId});
		FMDatabase.getDatabase(ctx).execSQL("UPDATE tracks SET upperHierarchyTest = ? WHERE serverId = ?", new String[] {String.valueOf(upperHierarchyTest), serverId});
	}
	/**
	 * Assigns nested-set numbers to the subtree under parentServerId, starting at start, and
	 * returns the next unused number. Each track takes two numbers and encloses all its
	 * descendants: for root A with one child B and start 0, A gets lower 0, B gets 1 and 2, A gets
	 * upper 3, and 4 is returned.
	 */
	public static int fixTracks(Context ctx, String parentServerId, int start) {
		// This runs on every recursive call, so the columns exist before the first update.
		checkForFixedTracks(ctx);
		int current = start;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM tracks WHERE parentServerId = ?", new String[] {parentServerId});
		int lowerHierarchyTest;
		int upperHierarchyTest;
		while (c.moveToNext()) {
			lowerHierarchyTest = current;
			current++;
			// The children are numbered before this track's upper bound is read, so the upper
			// bound ends up past every descendant's range.
			current = fixTracks(ctx, c.getString(0), current);
			upperHierarchyTest = current;
			updateTrack(ctx, c.getString(0), lowerHierarchyTest, upperHierarchyTest);
			current++;
		}
		return current;
	}
	/**
	 * Numbers the whole forest from 0. Each track with no parent starts a range that follows on
	 * from the previous top-level track.
	 */
	public static void startFixTracks(Context ctx) {
		int current = 0;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM tracks WHERE parentServerId IS NULL", null);
		int lowerHierarchyTest;
		int upperHierarchyTest;
		while (c.moveToNext()) {
			lowerHierarchyTest = current;
			current++;
			current = fixTracks(ctx, c.getString(0), current);
			upperHierarchyTest = current;
			updateTrack(ctx, c.getString(0), lowerHierarchyTest, upperHierarchyTest);
			current++;
		}
	}
	private static boolean downloadShowConfig(Context ctx) {
		
		// This is set before the request, so it stays true even when the download fails or is
		// cancelled.
		hasTriedDownloadingShowConfig = true;
    	FMDatabase.clearTimeZoneCache();
		System.out.println("Downloading show config");
		try {
			addToSyncLog("Downloading show config");
			HttpURLConnection c = (HttpURLConnection) (new URL(getServerUrl(ctx) + "/" + abbreviation(ctx) + "/settings/json")).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(60000);
			c.setRequestMethod("GET");

			c.connect();
			
			StringBuilder sb = new StringBuilder();
			InputStream in = c.getInputStream();
			
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			String value;
			while (true) {
				line = br.readLine();
				if (line == null) {
					break;
				}
				sb.append(line);
				// Cancelling stops the read without touching showRecord or the file on disk.
				if (cancelled) {
					return false;
				}
			}
			value = sb.toString();
			// The in-memory record is replaced before the space check. It is used for the rest of
			// the run even when the disk write below is skipped.
			showRecord = new JSONObject(value);
			
			long availableSpace = getStorageSpace(ShellUtils.getFilesDir(ctx).getPath());
			// The size check counts UTF-8 bytes, which is the form that is written, not chars.
			long requiredSpace = value.getBytes("UTF-8").length;
			
			if (availableSpace > requiredSpace) {
				FileOutputStream os = new FileOutputStream( new File(ShellUtils.getFilesDir(ctx), "show.json"));
				os.write(value.getBytes("UTF-8"));
				os.close();
			} else {
				String message = "Unable to save show config to disk: Not enough storage space: required: " + requiredSpace + " available: " + availableSpace;
				addToSyncLog(message);
				System.out.println(message);
			}
			
			try {
				//Get the language, and set if not set
				SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE);
				String language = prefs.getString("language", null);
				if (language == null) {
					SharedPreferences.Editor e = prefs.edit();
					e.putString("language", showRecord.getString("locale"));
					e.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return true;
		} catch (Exception e) {
			addToSyncLog("Exception occurred while downloading show config: " + e.toString());
			System.out.println("Exception occurred while downloading show config: " + e.toString());
			try {
				return false;
			} catch (Exception e1) {
				return false;
			}
		}
	}
	
	public static JSONObject getShowRecord(Context ctx) {
		return getShowRecord(ctx, true, false);
	}
	
	/**
	 * Returns null when end_date is missing or does not parse. The date is read in the show's time
	 * zone and moved to the end of that day.
	 */
	public static Date getShowEndDate(Context ctx) {
		String endDateString = getShowRecord(ctx, true, false).optString("end_date", null);
		
		if (endDateString != null) {
	        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	        dateFormatter.setTimeZone(FMDatabase.getTimeZone(ctx));
	        Date endDate = null;
	        try {
				endDate = FMDatabase.endOfDay(ctx, dateFormatter.parse(endDateString));
			} catch (Exception e) {
				e.printStackTrace();
			}
	        return endDate;
		} else {
			return null;
		}
	}
	
	/**
	 * The delegate is held weakly and may already be collected, so it is checked on each update.
	 */
	private static void updateProgressDialog(int progress) {
		if (progressDialog != null) {
			progressDialog.setProgress(progress);
		}
		if (progressDelegate != null && progressDelegate.get() != null) {
			progressDelegate.get().setCurrentProgress(progress);
		}
	}
	
	public static JSONObject getShowRecord(Context ctx, boolean tryToDownload, boolean forceDownload) {
		return getShowRecord(ctx, tryToDownload, forceDownload, abbreviation(ctx));
	}
	/**
	 * Lookup order is the in-memory copy, then show.json in the files directory for abbreviation,
	 * then the bundled cache/show.json asset, and last a download. A forced call skips the local
	 * sources.
	 */
	public static JSONObject getShowRecord(Context ctx, boolean tryToDownload, boolean forceDownload, String abbreviation) {
		if (showRecord == null && !forceDownload) {
			try {
				File f = new File( ShellUtils.getFilesDir(ctx, abbreviation), "show.json");
				
 				BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
				StringBuilder b = new StringBuilder();
				String oneLine;
				while (true) {
					oneLine = stream.readLine();
					if (oneLine == null) {
						break;
					}
					b.append(oneLine).append('\n');
				}
				stream.close();
				
				showRecord = new JSONObject(b.toString());
				return showRecord;
			} catch (Exception e) {
				addToSyncLog("Exception occurred while loading show config from disk: " + e.toString());
				e.printStackTrace();
			}
			
			try {
				BufferedReader stream = new BufferedReader(new InputStreamReader(ctx.getAssets().open("cache/show.json"), "UTF-8"));
				StringBuilder b = new StringBuilder();
				String oneLine;
				while (true) {
					oneLine = stream.readLine();
					if (oneLine == null) {
						break;
					}
					b.append(oneLine).append('\n');
				}
				stream.close();
				
				showRecord = new JSONObject(b.toString());
				return showRecord;
			} catch (Exception e) {
				addToSyncLog("Exception occurred while loading show config from cache: " + e.toString());
				e.printStackTrace();
			}
		}
		if (forceDownload) {
			downloadShowConfig(ctx);
		}
		
		// This recursion ends because the forced call never reaches this branch again. It can
		// still return null if the download fails.
		if (showRecord == null && !forceDownload) {
			return getShowRecord(ctx, false, true);
		}
			
		return showRecord;
	}
	static SimpleDateFormat serverDf1;
	static SimpleDateFormat serverDf2;
	static SimpleDateFormat serverDf3;

	public static Date dateFromServerString(Context ctx, String date) {
		if (serverDf1 == null) {
			serverDf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.ENGLISH);
			serverDf1.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		if (serverDf2 == null) {
			serverDf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH);
			serverDf2.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		if (serverDf3 == null) {
			serverDf3 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			serverDf3.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		
		// The formats are tried in order: slash date with time and zone, dash date with time and
		// zone, then date only (midnight GMT). Returns null if none match.
		Date value = null;
		try {
			value = serverDf1.parse(date);
		} catch (Exception e) {
			try {
				value = serverDf2.parse(date);
			} catch (Exception e1) {
				try {
					value = serverDf3.parse(date);
				} catch (Exception e2) {
					//Ignore
				}
			}
		}
		
		return value;
	}
	
	/**
	 * Ten digits, yyMMddHHmm in GMT, so the result does not depend on the device time zone.
	 */
	public static String serverShortDate(Date date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmm", Locale.ENGLISH);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		return simpleDateFormat.format(date);
	}
	/**
	 * Sends delete=true to the upload endpoint on its own thread, without a picture. The response
	 * is only printed.
	 */
	public static void deleteProfilePicture(final Context context) {
		final Context ctx = context;
		Thread newThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					//Tell the server the profile picture has been deleted

					ByteArrayOutputStream body = new ByteArrayOutputStream();
					body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));
					body.write("Content-Disposition: form-data; name=\"device_id\"\r\n\r\n".getBytes("UTF8"));
					body.write(getDeviceId(ctx).getBytes());
					body.write("\r\n".getBytes());
					body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));
					body.write("Content-Disposition: form-data; name=\"install_id\"\r\n\r\n".getBytes("UTF8"));
					body.write(Installation.id(ctx).getBytes());
					body.write("\r\n".getBytes());
					body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));
					body.write("Content-Disposition: form-data; name=\"delete\"\r\n\r\ntrue".getBytes("UTF8"));
					body.write("\r\n".getBytes());
					
					body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$--\r\n\r\n".getBytes("UTF8"));
					byte[] fullBody = body.toByteArray();
					System.out.println("Creating client");
					HttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost(getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/uploadProfilePicture");
					post.addHeader("Content-Type", "multipart/form-data; boundary=AaB03xNAbAbAnAbAnsldkANbglkn$$");
					post.addHeader("Content-Type", "multipart/form-data; boundary=AaB03xNAbAbAnAbAnsldkANbglkn$$");
					System.out.println("Encoding data");
					post.setEntity(new ByteArrayEntity(fullBody));
					System.out.println("Executing");
					HttpResponse response = client.execute(post);
					//Print result
					System.out.println(response.getStatusLine().getStatusCode());
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		newThread.start();
	}
	public static void uploadProfilePicture(final Context context, final Uri pictureUri) {
		FMApplication.disableStrictMode();
		
		try {
			Context ctx = context;
			
		    // The first pass reads only the dimensions. The stream is used up by it, so a second
		    // stream is opened for the real decode.
		    BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			
			System.gc();

			int scale = 0;
			
			InputStream is = context.getContentResolver().openInputStream(pictureUri);
			BitmapFactory.decodeStream(is, null, options);
			
			int maxWidth = 300;
			if ( options.outHeight > maxWidth || options.outWidth > maxWidth ) {

				// Example: a 1500x1000 image gives 1500/300 = 5, which is lowered to the even 4,
				// and sampling gives 375x250. A ratio that rounds to 1 becomes 0, so no sampling
				// is done.
				float originalScale = (float)Math.max(options.outHeight, options.outWidth) / (float)maxWidth;
				scale = Math.round(originalScale);
				//Keep the sample size even
				if(scale % 2 != 0) {
					scale = scale - 1;
				}
			}

			is.close();
			
			is = context.getContentResolver().openInputStream(pictureUri);
			BitmapFactory.Options options2 = new BitmapFactory.Options();
			if (scale > 1)
				options2.inSampleSize = scale;
			uploadingBitmap = BitmapFactory.decodeStream(is, null, options2);
			
			// If rotation fails or runs out of memory, the unrotated bitmap is kept.
			try {
				Bitmap rotatedProfilePicture = Utils.autoRotateBitmap(ctx, uploadingBitmap, pictureUri);
				if (rotatedProfilePicture != null) {
					uploadingBitmap = rotatedProfilePicture;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			
			// Sampling only reduces by whole factors, so the result can still exceed 300 px and is
			// scaled down exactly here.
			if ( Math.max(uploadingBitmap.getWidth(), uploadingBitmap.getHeight()) > 300) {
				//300 is the max dimension of the picture
				uploadingBitmap = Utils.scaleImage(uploadingBitmap, 300.0F);
			}
			
			// Compression and the upload run off the calling thread. The call returns before the
			// server responds, and errors are only printed.
			Thread newThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						System.out.println("Got bitmap");
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						
						System.out.println("Compressing");
						uploadingBitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
						
						byte[] data = os.toByteArray();
						os.close();
						
						// Multipart body: each part opens with "--" plus the boundary, and the
						// final boundary carries a trailing "--". The boundary must match the
						// Content-Type header.
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));
						body.write("Content-Disposition: form-data; name=\"device_id\"\r\n\r\n".getBytes("UTF8"));
						body.write(getDeviceId(ctx).getBytes());
						body.write("\r\n".getBytes());
						body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));
						body.write("Content-Disposition: form-data; name=\"install_id\"\r\n\r\n".getBytes("UTF8"));
						body.write(Installation.id(ctx).getBytes());
						body.write("\r\n".getBytes());
						body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));
						body.write("Content-Disposition: form-data; name=\"image\"; filename=\"upload.jpg\"\r\nContent-Type: image/jpg\r\n\r\n".getBytes("UTF8"));
						body.write(data);
						body.write("\r\n".getBytes());
						
						body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$--\r\n\r\n".getBytes("UTF8"));
						byte[] fullBody = body.toByteArray();
						System.out.println("Creating client");
						HttpClient client = new DefaultHttpClient();
						HttpPost post = new HttpPost(getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/uploadProfilePicture");
						post.addHeader("Content-Type", "multipart/form-data; boundary=AaB03xNAbAbAnAbAnsldkANbglkn$$");
						post.addHeader("Content-Type", "multipart/form-data; boundary=AaB03xNAbAbAnAbAnsldkANbglkn$$");
						System.out.println("Encoding data");
						post.setEntity(new ByteArrayEntity(fullBody));
						System.out.println("Executing");
						HttpResponse response = client.execute(post);
						//Print result
						System.out.println(response.getStatusLine().getStatusCode());
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			newThread.start();
			
		} catch (OutOfMemoryError err) {

			err.printStackTrace();
			Rollbar.reportException(err);
			
		} catch (Exception e) {
			filterExceptions(e);
			
		}
		
		
	}
	static BackgroundUpdateUserInformationTask sCurrentBackgroundUpdateTask = null;
	/**
	 * Only one update runs at a time. A call made while one is running is dropped, and its
	 * delegate is never told.
	 */
	static void backgroundUpdateUserInformation(Context ctx, Delegate deleg) {
		if (sCurrentBackgroundUpdateTask == null) {
			sCurrentBackgroundUpdateTask = new BackgroundUpdateUserInformationTask(ctx, deleg);
			sCurrentBackgroundUpdateTask.execute();
		}
	}
	
	public static String getDeviceId(Context ctx) {
		return Secure.getString(ctx.getContentResolver(),Secure.ANDROID_ID);
	}
	public static String getInstallId(Context ctx) {
		return Installation.id(ctx);
	}
	
	public static String getDeviceModel() {
		return Build.MODEL;
	}
	
	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}
	
    public interface Delegate {
		abstract public void syncDone();
	}
}
