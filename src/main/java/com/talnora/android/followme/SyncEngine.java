/*
 * Runs the app's data synchronization and serves the configuration it leaves behind. sync starts
 * the doSync runnable on a new thread. doSync works through a fixed order of steps: it checks for
 * and downloads a newer show database and show config, uploads local user activity and merges the
 * server's reply, refreshes friends and registrants, caches theme, CSS and image resources, and
 * updates calendar export and prepopulated events. It skips each step once the shared cancelled
 * flag is set or syncContext is null, then posts postSync to the handler, which records the sync
 * and calls the Delegate. All state is static, so the sync context and callback, the cancel flag,
 * the progress dialog, the in-memory show record and the theme caches are shared by every caller.
 * The rest of the class resolves show settings, feature locks, localized captions and theme
 * resources from those caches, and runs the code-unlock dialog through static fields set by
 * callUnlockAPI and read by finishUnlock.
 */
package com.talnora.android.followme;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;

import com.talnora.android.followme.DataTypes.PlaceWatermark;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import org.json.JSONArray;
import org.json.JSONObject;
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
import java.util.zip.GZIPInputStream;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings.Secure;
import com.rollbar.android.Rollbar;
import java.io.ByteArrayOutputStream;
import java.util.List;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONException;
import android.provider.Settings;
import java.io.OutputStream;
import java.io.EOFException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import android.content.DialogInterface;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.talnora.android.followme.gagohs2015.R;
import java.io.BufferedInputStream;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.TimerTask;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Point;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.IoUtils;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import android.graphics.Color;
import com.talnora.android.followme.Template.Template;
import java.net.URI;

/**
 * Shared static sync state. The cancelled flag is polled by the database download and the version
 * check.
 * Static helpers for profile sync: building the upload JSON for local profile edits, storing a
 * server profile into preferences, and pulling changed person records into the local people
 * tables.
 * Uploads locally recorded user activity to the event server and merges the server's reply back
 * into the user database. All state is static, so calls share the cancel flag.
 */
public class SyncEngine {
    /**
     * Set to true only by downloadDatabase, once the freshly downloaded database file has been
     * renamed into place. doSync resets it to false at the start of every run, and postSync reads
     * it to decide whether to record the sync time and app version and to refresh beacons and
     * sponsor graphics.
     */
    private static boolean downloadedUpdates;
	/**
	 * Asset file names found under the bundled "cache" directory. cacheAssetList fills it once on
	 * the first isFileAnAsset call and never refreshes it. A failed listing leaves an empty map,
	 * so every name then counts as not bundled.
	 */
	static HashMap<String, Boolean> nameInAssetsMap;
	
	private static final int NO_RESULT = 1;
 	/**
 	 * Feature the user was trying to open when an unlock code was entered. callUnlockAPI sets it,
 	 * finishUnlock checks whether the returned features include it, and unsetAllUnlockVariables
 	 * clears it.
 	 */
 	private static String featureName;
    // this is set per-sync
    private static Context syncContext;
    
    /**
     * unlockContext, unlockDelegate and unlockCode carry one unlock attempt from callUnlockAPI
     * through UnlockAPITask to finishUnlock. A second attempt started before the first finishes
     * overwrites all of them.
     */
    private static Context unlockContext;
    private static UnlockDelegate unlockDelegate;
    private static String unlockCode;
    
    /**
     * Image loader configuration, built once from the first context passed to getImageLoaderConfig
     * and reused afterwards.
     */
    private static ImageLoaderConfiguration config;
    // Image View Options with UIL
    private static DisplayImageOptions options;
 	
    /**
     * Holds the single pending delayed upload. setScheduleUpdateTimer cancels the old timer and
     * makes a new one each time, so at most one scheduled sendUserInformation is waiting.
     */
    static Timer timer;
    /**
     * Created on the handler thread by displayProgressDialog, advanced by updateProgressDialog and
     * dismissed by postSync. Its cancel listener replaces it with an indeterminate "Cancelling"
     * dialog, and postSync dismisses that replacement.
     */
    private static ProgressDialog progressDialog;
    /**
     * Weak, so a registered screen is not kept alive by the sync. postSync drops it at the end of
     * every run.
     */
    private static WeakReference<ProgressDelegate> progressDelegate;

    /**
     * Rendered background template, cached by getBackgroundHtml until resetThemeObjects clears it.
     */
    private static String backgroundHtml;
    /**
     * Parsed theme.json. getThemeJson fills it from disk, and resetThemeObjects or emptyThemeCache
     * clear it so the next read goes back to the file.
     */
    private static JSONObject cachedThemeJSON;
    /**
     * Parsed theme/id.json, used by cacheThemeJson to tell whether the server's theme id has
     * changed.
     */
    private static JSONObject currentThemeId;
    /**
     * Rough size of the unpacked database: downloadDatabase sets it to three times the compressed
     * content length.
     */
    private static long databaseSize;
    /**
     * Set by downloadShowConfig on every attempt. doSync resets it before asking for the show
     * record.
     */
    static boolean hasTriedDownloadingShowConfig;
    /**
     * Cached result of isDevMode. Null means not yet computed, and resetThemeObjects sets it back
     * to null.
     */
    private static Boolean isDevMode;
    /**
     * listMetrics and menuMetrics cache the "defaults" sections of theme.json, keyed by view name,
     * until resetThemeObjects.
     */
    private static JSONObject listMetrics;
    /**
     * Last meetings array parsed by getMeetingJSON.
     */
    static JSONArray meetingJSON;
    private static JSONObject menuMetrics;
    /**
     * These three values are computed lazily by their getters and cleared by resetThemeObjects.
     */
    private static Integer messageCenterHeaderBackgroundColor;
    private static Integer messageCenterHeaderForegroundColor;
    private static Integer messageCenterIconSize;
    /**
     * Non-null while a background upload task is running. backgroundUpdateUserInformation starts a
     * new task only when this is null.
     */
    static BackgroundUpdateUserInformationTask sCurrentBackgroundUpdateTask;
    /**
     * serverDf1 to serverDf3 are created lazily by dateFromServerString and shared by every call.
     */
    static SimpleDateFormat serverDf1;
    static SimpleDateFormat serverDf2;
    static SimpleDateFormat serverDf3;
    /**
     * In-memory show config. getShowRecord fills it from the saved file, the bundled asset or a
     * download, and downloadShowConfig replaces it. clearShowRecordCache empties it. Many readers
     * use it directly.
     */
    static JSONObject showRecord;
    /**
     * In-memory sync log. sync and autosync trim it to the newest 50 entries at their start, and
     * getSyncLog reports at most the newest 100.
     */
    private static ArrayList<SyncLogEntry> syncLog;
    /**
     * Maps of theme resource URLs and of theme manifest variables by name. Both are rebuilt by the
     * cacheThemeResources methods or lazily by their getters, and cleared by resetThemeObjects.
     */
    private static Map<String, String> themeResources;
    private static Map<String, ThemeVariable> themeVariables;
    /**
     * Parsed theme data from getThemeData, loaded lazily by cacheThemeCSS and
     * getThemeResourceUrlLegacy. Nothing shown resets it.
     */
    static JSONObject tplSource;
    /**
     * Profile picture handed from uploadProfilePicture to its upload thread. The thread reads this
     * field when it runs, not a copy taken when it was started.
     */
    static Bitmap uploadingBitmap;
    /**
     * Registrant paging cursor. restorePreferences loads it from the "LeadPreferences" store under
     * "NextSince", and updatePreferences saves it after each successful registrant fetch.
     */
    private static int nextSinceValue = 0;
    /**
     * Shared by every sendUserInformation call. tryLock makes a second concurrent caller return at
     * once without uploading, instead of waiting.
     */
    private static final Lock sendUserInformationLock = new ReentrantLock();
    /**
     * Polled between steps and between read chunks. A set flag stops downloadDatabase before the
     * new file replaces the old one.
     * Checked after each line of the server reply is read. Setting it to true abandons the
     * current sync before any local row is marked as sent.
     */
    public static boolean cancelled = false;
    
    /**
     * Progress receiver for a screen. setProgressDelegate passes the maximum of 100 and a status
     * text, and updateProgressDialog passes values from 5 to 90 as the sync advances.
     */
    public static interface ProgressDelegate {
    	public void setMaxProgress(int maxProgress);
    	public void setCurrentProgress(int currentProgress);
    	public void updateStatus(String status);
    }

    /**
     * Runs sendUserInformation on a worker thread and reports completion on the main thread.
     */
    private static class BackgroundUpdateUserInformationTask extends AsyncTask<Void, Void, Void> {
    	Context ctx;
    	Delegate deleg;

    	public BackgroundUpdateUserInformationTask(Context ctx, Delegate deleg) {
    		this.ctx = ctx;
    		this.deleg = deleg;
    	}

    	@Override
    	protected Void doInBackground(Void... params) {
    		sendUserInformation(ctx);
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Void v) {
    		// The static slot is cleared before the delegate runs, so the callback itself can
    		// start another background update.
    		sCurrentBackgroundUpdateTask = null;
    		if (deleg != null)
    			deleg.syncDone();
    	}
    }
    
    // synchronization 
    private static Handler handler;
    /**
     * Delegate of the sync currently running. sync overwrites it, so if a second sync starts
     * before the first finishes, the first callback is dropped. postSync calls it and then clears
     * it.
     */
    private static Delegate syncCallback;
    private static final String GooglePlayStorePackageNameOld = "com.google.market";
    private static final String GooglePlayStorePackageNameNew = "com.android.vending";
    
    /**
     * Runs on the handler's thread after doSync finishes, including after a cancel. Sync
     * bookkeeping is recorded only when a new database was actually installed. The callback,
     * context, dialog and delegate are then always released.
     */
    private static Runnable postSync = new Runnable () {
    	 	public void run(){
    	 		if (downloadedUpdates) {
    	 			if (syncContext != null) {
    	 				SharedPreferences prefs = ShellUtils.getSharedPreferences(syncContext, "Prefs", Context.MODE_PRIVATE);
    	 				SharedPreferences.Editor ed = prefs.edit();
    	 				// autosync reads last_sync_date to decide whether the forced-sync interval
    	 				// has passed, and sendUserInformation reads it to decide whether to send
    	 				// the fmid.
    	 				ed.putLong("last_sync_date", new Date().getTime());
    	 				try {
    	 					// autosync compares this stored version code with the installed one,
    	 					// so upgrading the app forces a full sync.
    	 					ed.putLong("last_sync_version", syncContext.getPackageManager().getPackageInfo(syncContext.getPackageName(), PackageManager.GET_META_DATA).versionCode);
    	 				} catch (PackageManager.NameNotFoundException e){
    	 					e.printStackTrace();
    	 				}
    	 				ed.commit();

						// Beacon alerts and sponsor launch graphics are refreshed only when the
						// new database passes its validity check.
						if  (syncContext != null && FMDatabase.isValidDatabase(syncContext)) {
						    if (syncContext != null && IBeaconManger.shouldStartBeaconMonitoring(syncContext))
								IBeaconManger.resetBeaconAlerts(syncContext);
							if (syncContext != null && SponsorGraphics.hasMultipleSponsorLaunchGraphics(syncContext, false)) {
								SponsorGraphics.reloadSync(syncContext, true, getDisplayImageOptions());
                            }
						}
    	 			}
    	 		}
    	 		// The callback runs even when nothing was downloaded or the sync was cancelled, so
    	 		// callers can always rely on syncDone arriving once per run.
    	 		if (syncCallback != null)
    	 			syncCallback.syncDone();
    	 		syncCallback = null;
    	 		syncContext = null;
    	 		if (progressDialog != null && progressDialog.isShowing())
    	 			progressDialog.dismiss();
    	 		if (progressDelegate != null)
    	 			progressDelegate = null;
    	 	}
    };

    /**
     * Body of every sync, run on the "Synchronizer" thread. Each step re-checks cancelled and
     * syncContext, and most wrap both Exception and OutOfMemoryError so that one failing step is
     * logged and the next one still runs.
     */
    private static Runnable doSync = new Runnable () {
    		public void run(){
    			// Clears a cancel left over from an earlier run; otherwise every step of this run
    			// would be skipped.
    			cancelled = false;
    			addToSyncLog("Synchronizing");
    			UserDatabase.timeAction(syncContext, "Synchronization");
    			downloadedUpdates = false;
    			SharedPreferences prefs = ShellUtils.getSharedPreferences(syncContext, "Prefs", Context.MODE_PRIVATE);
			// Stays true if the run is cancelled, because it is cleared only at the very end when
			// not cancelled. Other code can use it to detect an interrupted sync.
			prefs.edit().putBoolean("sync_incomplete", true).commit();
    			    			    			
    			SharedPreferences slugPrefs = syncContext.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE);
    			// Shell builds carry a slug. Their show-switching rules run first, because they
    			// may change or remove the current show abbreviation.
    			if (slug(syncContext) != null && slug(syncContext).length() > 0) {
    				// we have a slug
    				handleMsaUpdates(syncContext);
    				// When no show is selected after the shell checks, syncOpenMsaShell is
    				// recorded and the rest of the run is cancelled, since the show-specific steps
    				// need an abbreviation.
    				if (abbreviation(syncContext) == null || abbreviation(syncContext).length() < 1) {
    					slugPrefs.edit().putBoolean("syncOpenMsaShell", true).commit();
    					cancelled = true;
    				} else if (slugPrefs.getBoolean("syncOpenMsaShell", false)) {
    					slugPrefs.edit().putBoolean("syncOpenMsaShell", false).commit();
    				}    				
    		    }
    			// The database and show record are fetched only when the server reports updates or
    			// forcedToShow is set. downloadedUpdates is set by downloadDatabase only when the
    			// new database is in place, and postSync relies on it.
    			if (serverHasUpdates(syncContext) || slugPrefs.getBoolean("forcedToShow", false)) {
    				// downloadDatabase catches its own exceptions, so the last_persons_sync write
    				// below runs whenever it returns, even when the download failed or was
    				// cancelled. The value is in seconds and is sent as the timestamp by
    				// syncPeople.
    				if (!cancelled && syncContext != null) {
	    	    			try {
	    	    				downloadDatabase(syncContext);
	    	    				Date lastSync = new Date();
						ShellUtils.getSharedPreferences(syncContext, "Prefs", Context.MODE_PRIVATE).edit()
							.putString("last_persons_sync", Long.toString(lastSync.getTime()/1000)).commit();
	    	    			    
	    	    			} catch (Exception e) {
	    	    				filterExceptions(e);
	    	    			} catch (OutOfMemoryError e) { 
                                FMApplication.handleSilentException(e);
	    	    				addToSyncLog(e.getMessage());
	    	    			}
						}
	    			// Reset so downloadShowConfig can mark this run's attempt again.
	    			hasTriedDownloadingShowConfig = false;
	    			if (!cancelled && syncContext != null) {
	    				try {
	    					// forceDownload makes getShowRecord fetch the config from the server
	    					// even though a copy is cached. If the download fails, the previous
	    					// in-memory record stays in use.
	    					getShowRecord(syncContext, true, true);
	    				} catch (Exception e) {
                            filterExceptions(e);
	    				} catch (OutOfMemoryError e) { 
                            FMApplication.handleSilentException(e);
                        addToSyncLog(e.getMessage());
                    }
	    			}
			} else {
				downloadedUpdates = false;
			}
    	    		// Exhibitor devices pull registrants here. The no-argument form uses
    	    		// syncContext, which is already set.
    	    		if (!cancelled && syncContext != null && isExhibitorDevice(syncContext)) {

						try {
							getRegistrants();
						} catch (Exception e) {
                            filterExceptions(e);
						} catch (OutOfMemoryError e) {
                            FMApplication.handleSilentException(e);
							addToSyncLog(e.getMessage());
						}

					}

					if (!cancelled && syncContext != null) {
						try {
								// profile_dirty is removed whenever sendUserInformation returns.
								// That method catches its own errors and also returns at once when
								// another upload holds the lock, so the flag is cleared in those
								// cases too.
								sendUserInformation(syncContext);
								ShellUtils.getSharedPreferences(syncContext, "FM_Profile", Context.MODE_PRIVATE).edit()
                                    .remove("profile_dirty").commit();
                            } catch (Exception e) {
                            filterExceptions(e);
                        } catch (OutOfMemoryError e) {
                            FMApplication.handleSilentException(e);
                            addToSyncLog(e.getMessage());
                        } 
					}
					if (!cancelled && syncContext != null) {
						try {
	    	    				updateFriends(syncContext);
	    	    			} catch (Exception e) {
                            filterExceptions(e);
	    	    			} catch (OutOfMemoryError e) {
                            FMApplication.handleSilentException(e);
	    	    				addToSyncLog(e.getMessage());
	    	    			}
					}
					if (!cancelled && syncContext != null) {
						try {
							addToSyncLog("Caching Theme JSON");
							// cacheThemeJson declares throws Exception, so its network and file
							// errors end up in the catch below. The later resource step then works
							// with whatever theme.json is on disk.
							cacheThemeJson(syncContext);
						} catch (Exception e) {
							filterExceptions(e);
						} catch (OutOfMemoryError e) {
                            FMApplication.handleSilentException(e);
							addToSyncLog(e.getMessage());
						}
					}
					if (!cancelled && syncContext != null) {
						try {
	    	    				addToSyncLog("Caching Quick Access Images");
							cacheQuickAccessImages(syncContext);
	    	    			} catch (Exception e) {
                            filterExceptions(e);
	    	    			} catch (OutOfMemoryError e) {
                            FMApplication.handleSilentException(e);
	    	    				addToSyncLog(e.getMessage());
	    	    			}
					}
					if (!cancelled && syncContext != null) {
						try {
							    addToSyncLog("Caching Theme Resources");
	    	    				// cacheThemeResources reads the theme.json written by the previous
	    	    				// step, so it has to run after it.
	    	    				cacheThemeResources(syncContext);
	    	    			} catch (Exception e) {
                            filterExceptions(e);
	    	    			} catch (OutOfMemoryError e) {
                            FMApplication.handleSilentException(e);
	    	    				addToSyncLog(e.getMessage());
	    	    			}
					}
					if (!cancelled) {
						try {
							    addToSyncLog("Caching Map Background Images");
							cacheMapBackgroundImages(syncContext);
						} catch (Exception e) {
                            filterExceptions(e);
						} catch (OutOfMemoryError e) {
                            FMApplication.handleSilentException(e);
							addToSyncLog(e.getMessage());
						}
					}
					if (!cancelled && syncContext != null) {
						try {
								addToSyncLog("Caching Exhibitor Custom Css");
								cacheExhibitorCustomCss(syncContext);
							} catch (Exception e) {
                            filterExceptions(e);
	    	    			} catch (OutOfMemoryError e) {
                            FMApplication.handleSilentException(e);
	    	    				addToSyncLog(e.getMessage());
	    	    			}
					}
					if (!cancelled && syncContext != null) {
						try {
							    addToSyncLog("Caching Sponsor Logos");
							    PlaceWatermark.cacheSponsorLogos(syncContext);
							} catch (Exception e) {
                            filterExceptions(e);
	    	    			} catch (OutOfMemoryError e) {
                            FMApplication.handleSilentException(e);
							addToSyncLog(e.getMessage());
						}
					}
				if (!cancelled && syncContext != null) {
					try {
						addToSyncLog("Caching Exhibitor Logos");
						cacheExhibitorLogos(syncContext);
					} catch (Exception e) {
                        filterExceptions(e);
	    	    		} catch (OutOfMemoryError e) {
                        FMApplication.handleSilentException(e);
						addToSyncLog(e.getMessage());
					}
				}
				if (!cancelled && syncContext != null) {
					try {
						addToSyncLog("Caching Speaker Images");
						cacheSpeakerImages(syncContext);
					} catch (Exception e) {
                        filterExceptions(e);
	    	    		} catch (OutOfMemoryError e) {
                        FMApplication.handleSilentException(e);
						addToSyncLog(e.getMessage());
					}
				}
				if (!cancelled && syncContext != null) {
					try {
						// With cacheOnly set, fullScreenImage only queues image-loader downloads
						// for each size key it tries. Any bitmap it does return is recycled at
						// once, because nothing here displays it.
						Bitmap image = fullScreenImage(syncContext, "launch", getShowRecord(syncContext).optJSONObject("graphics"), true);
						if (image != null && !image.isRecycled()) {
							image.recycle();
						}
					} catch (Exception e) {
                        filterExceptions(e);
	    	    		} catch (OutOfMemoryError e) {
                        FMApplication.handleSilentException(e);
						addToSyncLog(e.getMessage());
					}
	    		}
	    		if (!cancelled && syncContext != null) {
					try {
						Bitmap image = fullScreenImage(syncContext, "sponsor", getShowRecord(syncContext).optJSONObject("graphics"), true);
						if (image != null && !image.isRecycled()) {
							image.recycle();
						}
					} catch (Exception e) {
                        filterExceptions(e);
	    	    		} catch (OutOfMemoryError e) {
                        FMApplication.handleSilentException(e);
						addToSyncLog(e.getMessage());
					}
				}
				if (!cancelled && syncContext != null) {
					// The ad steps are not wrapped in try, so an exception from them ends the run
					// before postSync is posted.
					AdEngine.synchronize(syncContext);
					AdEngine.cacheAdImages(syncContext);
				}
				if (!cancelled && syncContext != null) {
					// Sets the static update flags from the show record this run just refreshed.
					checkForUpdate(syncContext);
				}
				// sendUserInformation reports progress from 5 to 70, so the remaining steps
				// continue from 80 up to 90.
				updateProgressDialog(80);
				if (!cancelled && syncContext != null && FMDatabase.isValidDatabase(syncContext)) {
					// Abstracts are unlocked only when at least one paper still holds encrypted
					// JSON.
					if (FMDatabase.queryHasResults(syncContext, "SELECT rowid FROM papers WHERE encryptedAsJson IS NOT NULL LIMIT 1", null))
						FMDatabase.unlockAbstracts(syncContext);
				}

    	    		// The exportEventsToCalendar preference decides between pushing the schedule
    	    		// to the calendar and removing events exported earlier.
    	    		boolean exportingEvents = false;
    	    		if (!cancelled && syncContext != null) {
    	    			exportingEvents = ShellUtils.getSharedPreferences(syncContext, "Prefs", Context.MODE_PRIVATE).getBoolean("exportEventsToCalendar", false);
    	    		}
    	    		if (!cancelled && syncContext != null && FMDatabase.isValidDatabase(syncContext)) {
    	    			if (exportingEvents)    					
    	    				syncEventsToCalendar(syncContext);
    	    		}
    	    		if (!cancelled && syncContext != null && FMDatabase.isValidDatabase(syncContext)) {
    	    			if (!exportingEvents) {
    	    				
    	    				// Exported events are removed only when at least one user schedule
    	    				// item is marked as exported.
    	    				if (UserDatabase.queryHasResults(syncContext, "SELECT rowid FROM userScheduleItems WHERE exported = 1", null))
    	    					removeAllExportedScheduleItems(syncContext);
    	    				
    	    			}
    	    			
    	    		}
    	    		updateProgressDialog(90);
    	    		if (!cancelled && syncContext != null && FMDatabase.isValidDatabase(syncContext)) {
    	    			syncPrePopulatedEvents(syncContext);
                }  	    	    	
				if (!cancelled && syncContext != null) {
					cacheSurveyImages(syncContext);
	    		}
				// Not guarded: setListFontLimits reads the static showRecord and does nothing when
				// it is null.
				setListFontLimits(syncContext);
				if (!cancelled && syncContext!= null){
					setSponsorGraphicSettings(syncContext);
				}
                if (!cancelled && syncContext != null) {
                    cacheScreenResources(syncContext);
                }
				// Pairs with the timeAction call at the start of the run.
				UserDatabase.stopTimingAction(syncContext, "Synchronization");
					try {
						if (!cancelled && syncContext != null) {
									UserDatabase.cachePreloadedHandouts(syncContext);
							}
						} catch (Exception ex) {
					ex.printStackTrace();
                    FMApplication.handleSilentException(ex);
								addToSyncLog(ex.getMessage());
                            }
    	    		addToSyncLog("Done syncing");
					// The handler was created on the thread that called sync or autosync, so
					// postSync and the delegate run there. It is posted whether or not the run was
					// cancelled.
					if (handler != null && postSync != null) {
                    handler.post(postSync);
                }
					if (!cancelled) {
				// Reached only when the whole run completed without a cancel.
				prefs.edit().putBoolean("sync_incomplete", false).commit();
			}
    		}
    };

	/**
	 * Drops entries from the front until 50 remain. For example, 73 entries lose the oldest 23. A
	 * null log is left as it is.
	 */
	private static void clearSyncLog() {
		if (syncLog != null) {
			while (syncLog.size() >50)
				syncLog.remove(0);
		}
	}
    
    /**
     * Each entry stamps the current time when it is created.
     */
    private static void addToSyncLog(String itemToAdd) {
    	if (syncLog == null)
    		syncLog = new ArrayList<SyncLogEntry>();
    	syncLog.add(new SyncLogEntry(itemToAdd));
    	
    }
    
    /**
     * Returns "" before anything has been logged. Otherwise it lists the newest entries, at most
     * 100, in the "MMM d, h:mm a" format in UTC, each followed by a blank line. With 130 entries,
     * for example, output starts at index 30.
     */
    public static String getSyncLog() {
    	if (syncLog == null) {
    		return "";
    	}
    	StringBuilder sb = new StringBuilder();
    	SimpleDateFormat df = new SimpleDateFormat("MMM d, h:mm a", Locale.ENGLISH);
    	df.setTimeZone(TimeZone.getTimeZone("UTC"));
    	int reportLength = Math.min(100, syncLog.size());
    	for (int i = syncLog.size()-reportLength; i < syncLog.size(); i++) {
    		SyncLogEntry e = syncLog.get(i);
    		sb.append(df.format(e.date));
    		sb.append(": ");
    		sb.append(e.message);
    		sb.append("\n\n");
    	}
    	return sb.toString();
    }
    
    private static class SyncLogEntry{
    	public Date date;
    	public String message;
    	public SyncLogEntry(String message){
    		this.date =  new Date();
    		this.message = message;
    	}
    	
    }
    
    
    public interface Delegate {
    	public void syncDone();
    }
    
    private static boolean wasCancelled() {
    	return cancelled;
    }

    /**
     * Set only by checkForUpdate. autosync resets updateAvailable before each check, but nothing
     * shown resets updateRequired.
     */
    private static boolean updateAvailable, updateRequired;
    
	public static boolean isUpdateAvailable() {
		return updateAvailable;
	}
	
	public static boolean isUpdateRequired() {
		return updateRequired;
	}

	/**
	 * Compares the show record's current_android_version and required_android_version with the
	 * installed versionCode. With current 45, required 40 and installed 42, an update is available
	 * but not required. With installed 38, both flags are set. Missing keys read as 0, which sets
	 * nothing. The required check only happens inside the available branch.
	 */
	private static void checkForUpdate(Context ctx) {
	    	int currentVersion = 0, minimumVersion = 0;
	    	try {    	    	
		    	JSONObject showRecord = SyncEngine.getShowRecord(ctx);
                		currentVersion = showRecord.optInt("current_android_version", 0);
                		minimumVersion = showRecord.optInt("required_android_version", 0);
		    	
		    try {
		    	    PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
		        	if (currentVersion > pInfo.versionCode) {
		        	    updateAvailable = true;
		        	    if (minimumVersion > pInfo.versionCode) 
		        		updateRequired = true;

		        	}
		        	         	
		    } catch(PackageManager.NameNotFoundException e) {
		        e.printStackTrace();
		    }
	    	 
	    } catch (Exception exc) {
	    	addToSyncLog("Exception occurred while downloading android version: "+exc.toString());
	    	System.out.println("Exception occurred while downloading android version.");
	    }	  
	    
	}
	
    
    // shared preferences
    private static final String PREFS_NAME = "LeadPreferences";
    private static final String PREFS_ID = "NextSince";
    
    /**
     * Deletes each cached artifact that fails its check, so later reads rebuild it. getShowRecord
     * falls back to a download when the saved and bundled copies fail, so show.json is deleted
     * only when all three sources give nothing.
     */
    public static void purgeBadData(Context ctx) {
    	// make sure database is still ok
    	if (!FMDatabase.isValidDatabase(ctx)) {
    		purgeDatabase(ctx);	    		
    	}
    	
    	// also check the cached theme json
    	if (!hasValidThemeJson(ctx))
    		emptyThemeCache(ctx);
     	
    	// drop a cached show record that can't be read
    	if (getShowRecord(ctx) == null) {
    		clearCachedShowRecord(ctx);
    	}    	
    }



    protected static void clearCachedShowRecord(Context ctx) {
        // Read from the directory of the current abbreviation, matching where getShowRecord looks
        // first.
        File show = new File(ShellUtils.getFilesDir(ctx, abbreviation(ctx)), "show.json");
        if (show.exists()) {
            show.delete();
        }
    }

    protected static void purgeDatabase(Context ctx) {
        // The open database is reset before the file is deleted, so no live handle points at the
        // removed file.
        File db = FMDatabase.getDatabasePath(ctx);
        if (db.exists()) {
            FMDatabase.resetDatabase();
            db.delete();
        }
    }

    protected static void emptyThemeCache(Context ctx) {

        // Deleting theme.json and then resetting the in-memory theme objects makes the next
        // getThemeJson go back to disk and return null until the theme is downloaded again.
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
        // Both factors are cast to long before multiplying, so large partitions do not overflow
        // int. For example, 4096-byte blocks times 1,000,000 free blocks gives 4,096,000,000,
        // which is beyond the int range.
        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
        return bytesAvailable;
    }

    public static long getStorageSpace(String path) {
        StatFs stat = new StatFs(path);
        stat.restat(path);
        long bytesAvailable;
        // API 18 and later report free bytes directly; older systems multiply block size by free
        // blocks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesAvailable = stat.getAvailableBytes();
        } else {
            bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        }
        return bytesAvailable;
    }

    /**
     * Size in bytes of the local show database, or 0 when the file is missing or cannot be read.
     */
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

        // Without a local file, a default of 10 MiB (10,485,760 bytes) is assumed. A HEAD request
        // for the uncompressed database then replaces it with the server's Content-Length, which
        // HttpURLConnection reports as -1 when the server does not send one.
        if (sqliteSize == 0l) {
            // Rough guess if there is not already a database on disk.  Default to 10mb
            sqliteSize = 10 * 1024 * 1024;
            try {
                URL u = new URL(getServerAPIUrl(ctx) + "/" + abbreviation(ctx) + "/data/db.sqlite3");
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(5000);
                c.setRequestMethod("HEAD");

                c.connect();

                sqliteSize = c.getContentLength();

            } catch (Exception ignored) { }
        }

        return sqliteSize;
    }

    /**
     * The meetings file is downloaded only when it is missing, so an existing file is reused as it
     * is. Returns null on any failure, including a download that left no file.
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
     * Returns null when no CSS has been cached for that object.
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

    /**
     * Downloads custom CSS for every exhibitor that has a non-null theme_settings attribute. The
     * cursor is closed in finally even when a row fails.
     */
    public static void cacheExhibitorCustomCss(Context ctx) {
        Cursor themeSettings = null;
        SQLiteDatabase db = FMDatabase.getDatabase(ctx);

        try {
            themeSettings = db.rawQuery("SELECT e.serverId FROM exhibitorAttributes ea LEFT JOIN exhibitors e ON e.rowid = ea.exhibitorId WHERE ea.value IS NOT NULL AND ea.name = 'theme_settings'", null);

            while (themeSettings.moveToNext()) {
                String serverId = themeSettings.getString(0);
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

    /**
     * Lines are joined without newlines and saved as object-<id>.css, where getObjectCustomCSS
     * reads them. Errors are only printed, and any earlier file is kept.
     */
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
                sb.append(line);
            }

            FileOutputStream os = new FileOutputStream(new File(ShellUtils.getFilesDir(ctx), "object-" + objectServerId + ".css"));
            os.write(sb.toString().getBytes("UTF-8"));
            os.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the exhibitor module is not locked (locked by default) and a linked staff id
     * is stored. sendUserInformation saves that id from the server reply.
     */
    public static boolean isExhibitorDevice(Context ctx) {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);

        try {
            return !isFeatureLocked(ctx, "exhibitorModule", true) && !prefs.getString("linkedStaffId", "").equals("");
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Fetches exhibitor staff details and saves them as meetings-<id>.json for getMeetingJSON.
     * Failures are recorded as a logged user action rather than thrown.
     */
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

            long spaceAvailable = SyncEngine.getStorageSpace(ShellUtils.getFilesDir(ctx).getPath());
            long spaceNeeded = sb.toString().getBytes("UTF-8").length;
            // Compares the UTF-8 size of the reply with the free bytes in the files directory. A
            // shortfall is added to the sync log and thrown into the catch below.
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
     * Decides show switching for shell builds. In order it handles a server-forced show code, a
     * forced return to the shows list after the show ends, and a gentle nudge. All timestamps are
     * kept in the SlugPrefs store.
     */
    private static void handleMsaUpdates(Context ctx) {
        try {
            JSONObject shellData = ShellUtils.updateShellData(ctx);
            JSONObject settings = shellData.getJSONObject("settings");

            JSONObject currentShowData = getShowRecord(ctx);
            JSONObject features = currentShowData.getJSONObject("features");

            boolean locked;

        	SharedPreferences slugPrefs = ctx.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE);
            // This check comes before the availableShowsLastUpdated bookkeeping, so while
            // forcedToShow is set, that value is not tracked.
            if (slugPrefs.getBoolean("forcedToShow", false)) {
                // Skip all checks while the user is already forced to a show.
                return;
            }

        	SharedPreferences.Editor slugPrefsEditor = slugPrefs.edit();

            boolean availableShowsUpdated = false;
            long availableShowsLastUpdated = slugPrefs.getLong("availableShowsLastUpdated", 0);

            // When the server's shows-list timestamp changes, the new value and the abbreviation
            // current at that moment are stored. The gentle nudge below relies on that
            // abbreviation.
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
            // Whole days since the show ended, rounded down. An end 2 days 20 hours ago gives 2.
            // An end date that none of the three formats parse gives null here, and the resulting
            // exception ends the method through the outer catch.
            long daysSinceShowOver = (curTimeInMs - endDate.getTime()) / millisecondsInDay;

            // A forced show code applies only when the user did not just pick a show themselves.
            if (settings.has("forcedShowCode") && settings.optString("forcedShowCode", "").length() > 0 && !slugPrefs.getBoolean("userSelectedShow", false)) {
                // Need to jump to a specific show.

        		long lastForcedToShow = slugPrefs.getLong("lastForcedToShow", 0);
        		// The repeat period is in minutes. getLong throws when the key is missing, which
        		// ends the method through the outer catch.
        		long forcedRepeatPeriod = settings.getLong("forcedRepeatPeriod");

        		// With a period of 60 and the last forced switch 30 minutes ago, 1,800,000 ms is
        		// less than 3,600,000 ms, so nothing happens this time.
        		if (curTimeInMs - lastForcedToShow >= forcedRepeatPeriod * millisecondsInMinute) {
                    FMShow show = ShellUtils.getShow(ctx, settings.optString("forcedShowCode", ""));
                    if (show == null) {
                        // Unknown show: leave the current one in place.
                        return;
                    }
        			// A different show is selected. Without a preview code, its abbreviation is
        			// stored with underscores turned to hyphens, together with its locked flag.
        			// With a preview code, the stored abbreviation is removed instead.
        			if (!show.abbreviation.equals(abbreviation(ctx))) {
                        if (show.previewCode == null) {
                            SharedPreferences.Editor prefsEditor = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
                            prefsEditor.putString("fm_abbreviation", show.abbreviation.replace("_", "-"));

                            locked = show.locked;
                            prefsEditor.putBoolean("locked", locked);
        			        prefsEditor.commit();
                        } else {
                            ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().remove("fm_abbreviation").commit();
                        }

                        FMApplication.updateRollbarCustomData(ctx);

            			// forcedToShow makes later runs take the early return above, and
            			// forcedDialogDisplayed is reset so the UI can announce the switch.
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

                    // Removing fm_abbreviation makes doSync mark syncOpenMsaShell and cancel the
                    // rest of the run, which returns the user to the shows list.
                    if (curTimeInMs - lastForcedToShowsList >= forcedRepeatPeriod * millisecondsInMinute) {
                        ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().remove("fm_abbreviation").commit();
                        FMApplication.updateRollbarCustomData(ctx);

                        slugPrefsEditor.putLong("lastForcedToShowsList", curTimeInMs);
                        slugPrefsEditor.commit();
                    }

                } else if (settings.optBoolean("gentleNudge", false) && daysSinceShowOver > 3) {
				// Gentle nudge is turned on.

				long lastGentleNudge = slugPrefs.getLong("lastGentleNudge", 0);
                // optLong gives 0 for a missing period, so any elapsed time then counts as past
                // the period.
                Long forcedRepeatPeriod = settings.optLong("forcedRepeatPeriod");

                // Flags a gentle nudge when there are upcoming shows and either the available
                // shows changed or the repeat period has passed, without forcing a switch.
				if (ShellUtils.getUpcommingShows(ctx, false).size() > 0) {
                    // The nudge is flagged either because the shows list changed during this run,
                    // or because the period has passed and the show recorded at the last list
                    // change is still the current one.
                    if (availableShowsUpdated ||
                            (forcedRepeatPeriod != null && curTimeInMs - lastGentleNudge > forcedRepeatPeriod * millisecondsInMinute
                                && slugPrefs.getString("abbrAtLastUpdate", "").equals(abbreviation(ctx)))) {
                        slugPrefsEditor.putBoolean("gentleNudge", true);
                        slugPrefsEditor.putLong("lastGentleNudge", curTimeInMs);
                        slugPrefsEditor.commit();
                    }
				}
			}
            if (slugPrefs.getBoolean("userSelectedShow", false)) {
                // Clean up this variable so it doesn't linger between activities.
                slugPrefs.edit().putBoolean("userSelectedShow", false).commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Streams the gzip-compressed show database into tmp.sqlite3 next to the real file, then swaps
     * it in. Every error is caught and logged here, so callers never see an exception.
     */
    public static void downloadDatabase(Context ctx) {

        GZIPInputStream in = null;
        FileOutputStream out = null;

        try {
            addToSyncLog("Downloading database");
            String showcode;
            // Shell builds without an abbreviation download by slug instead.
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
                return;
            }

            // Reset the open database before replacing it
            FMDatabase.resetDatabase();

            // Download new database to a temp file
            File db = FMDatabase.getDatabasePath(ctx);
            db.getParentFile().mkdirs();

            File dbtmp = new File(db.getParentFile(), "tmp.sqlite3");
            dbtmp.createNewFile();

            in = new GZIPInputStream(c.getInputStream());

            boolean outOfSpace = false;
            // Free space at the temp file's location is measured once, before writing, and
            // compared with decompressed bytes. With 50 MB free and a 60 MB database, the loop
            // stops once the total passes 50 MB, the temp file is deleted and an exception is
            // logged.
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

                // The cancel flag is checked after each chunk of up to 16 KB has been written.
                if (cancelled) {
                    break;
                }
            }

            // If the new database downloaded correctly rename it to the original, otherwise delete the temp copy
            // If the download was cancelled we wont rename
            if (!outOfSpace) {
                // This is the only place that sets downloadedUpdates. The old file is deleted
                // before the rename, and after a cancel the temp file is simply left on disk.
                if (!cancelled) {
                    downloadedUpdates = true;
                    db.delete();
                    dbtmp.renameTo(db);
                }
            } else {
                if (dbtmp.exists()) {
                    dbtmp.delete();
                }

                throw new Exception("Not enough storage space to write database to disk: wrote; " + (cumulative - l) + " available: " + bytesToFill);
            }

        } catch (Exception ex) {
            // The error reaches only the sync log and standard output.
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
     * Returns the revision of the first row in shows. The moveToFirst result is not checked, so an
     * empty table makes getInt throw to the caller. The cursor is closed in finally either way.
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
     * Returns true when there is no local database, on any error, and on cancel. Otherwise it
     * compares the server's currentVersion body with the local revision: shows.currentRevision
     * with an abbreviation, manifest.revision for shell builds. Local 12 and server 13 gives true;
     * 12 and 12 gives false.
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
                        sb.append((char) buffer[i]);
                    }

                    // Returning true on cancel is harmless, because doSync re-checks cancelled
                    // before downloading.
                    if (cancelled) {
                        return true;
                    }
                }

                String value = sb.toString();
                // The body must be a bare integer. Anything else throws, and the catch treats it
                // as an available update.
                int serverVersion = Integer.parseInt(value);
                return serverVersion > localVersion;
            }
        } catch (Exception ex) {
            SyncEngine.addToSyncLog("Exception occurred while downloading current version: " + ex.toString());
            System.out.println("Exception occurred while downloading current version.");
            return true;
        }
    }

	/**
	 * The next getShowRecord goes back to disk, the bundled asset or the network.
	 */
	public static void clearShowRecordCache() {
		SyncEngine.showRecord = null;
	}
	/**
	 * ctx must be an Activity because of the cast. The loop stops at the first installed package
	 * matching either store package name.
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
	 * True when the installer package name contains the fixed substring checked here. A null
	 * package manager or installer gives false.
	 */
	public static boolean isAmazonInstall(Context ctx) {
	    return ctx.getPackageManager() != null && ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName()) != null && ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName()).contains("amazon");
	}
	
	/**
	 * Probes for the hierarchy columns. When the query fails, both columns are added to tracks.
	 */
	public static void checkForFixedTracks(Context ctx) {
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
	 * Numbers the track tree in nested-set order. Each track gets lower = counter on entry and
	 * upper = the counter after all its descendants. Starting at 0 for root A with children B and
	 * C, A gets (0,5), B (1,2) and C (3,4), so a descendant's pair always lies inside its
	 * ancestor's pair. Returns the next free counter.
	 */
	public static int fixTracks(Context ctx, String parentServerId, int start) {
		// Runs on every recursive call, so the columns exist before any update.
		checkForFixedTracks(ctx);
		int current = start;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM tracks WHERE parentServerId = ?", new String[] {parentServerId});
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
		c.close();
		return current;
	}
	/**
	 * Starts the numbering at 0 from each root track, meaning a track with no parentServerId.
	 * Roots continue the same counter, so their ranges do not overlap.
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
	/**
	 * Fetches settings/json and parses it into showRecord before saving it, so the in-memory copy
	 * updates even when the disk is too full to save it. Returns false on cancel or error, leaving
	 * the previous record untouched.
	 */
	private static boolean downloadShowConfig(Context ctx) {
		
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
				// Lines are joined without separators.
				sb.append(line);
				if (cancelled) {
					return false;
				}
			}
			value = sb.toString();
			showRecord = new JSONObject(value);
			
			long availableSpace = getStorageSpace(ShellUtils.getFilesDir(ctx).getPath());
			long requiredSpace = value.getBytes("UTF-8").length;
			
			// The file is written only when free space exceeds the reply size; otherwise the
			// shortfall is logged and the in-memory record is still used.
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
				// The language is seeded from the show locale only once; a language already stored
				// is never overwritten here. A missing locale throws into the inner catch.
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
	
	/**
	 * Loads from memory, then the saved file, then the bundled asset, and downloads only when all
	 * of those fail.
	 */
	public static JSONObject getShowRecord(Context ctx) {
		return getShowRecord(ctx, true, false);
	}
	
	/**
	 * End of the show's last day in the show's time zone, or null when end_date is missing or does
	 * not parse as yyyy-MM-dd.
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
	 * Sends the same value to the dialog and to the registered delegate, when either exists.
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
	 * When nothing is in memory and no download is forced, this reads show.json from the given
	 * abbreviation's directory, then cache/show.json from the assets. If both fail, it calls
	 * itself with forceDownload, which downloads for the current abbreviation. A record already in
	 * memory is returned as it is.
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
		// A successful forced download replaces the in-memory record; a failed one leaves the
		// previous record in place.
		if (forceDownload) {
			downloadShowConfig(ctx);
		}
		
		// Reached only when both local sources failed. The recursive call forces a download and
		// cannot recurse again, because this branch requires forceDownload to be false.
		if (showRecord == null && !forceDownload) {
			return getShowRecord(ctx, false, true);
		}
			
		return showRecord;
	}

	/**
	 * Tries three patterns in order, all in GMT: "yyyy/MM/dd HH:mm:ss Z", then "yyyy-MM-dd
	 * HH:mm:ss Z", then a bare "yyyy-MM-dd". A dashed value with a time fails the first pattern
	 * and matches the second. Returns null when none matches.
	 */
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
	 * Formats as ten digits in GMT: two-digit year, month, day, hour and minute. The upload
	 * payload uses the same format for its dates.
	 */
	public static String serverShortDate(Date date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmm", Locale.ENGLISH);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		return simpleDateFormat.format(date);
	}
	/**
	 * Sends a multipart form with device_id, install_id and delete=true to the profile picture
	 * endpoint on a new thread. The response code is only printed.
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
	/**
	 * Decodes the chosen image twice: first bounds only to pick a sample size, then the pixels. It
	 * then rotates and scales the result to at most 300 px and starts a thread that sends it as a
	 * JPEG at quality 80 with the device and install ids.
	 */
	public static void uploadProfilePicture(final Context context, final Uri pictureUri) {
		FMApplication.disableStrictMode();
		
		try {
			Context ctx = context;
			
		    BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			
			System.gc();

			int scale = 0;
			
			InputStream is = context.getContentResolver().openInputStream(pictureUri);
			BitmapFactory.decodeStream(is, null, options);
			
			int maxWidth = 300;
			// The sample size is the longest side divided by 300, rounded. For example, 1200 px
			// gives 4; 1500 px gives 5, lowered to 4; 700 px gives 2; 380 px gives 1, lowered to
			// 0.
			if ( options.outHeight > maxWidth || options.outWidth > maxWidth ) {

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
			// Only sizes above 1 are applied, so small images decode at full size.
			if (scale > 1)
				options2.inSampleSize = scale;
			uploadingBitmap = BitmapFactory.decodeStream(is, null, options2);
			is.close();
			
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
			
			// Sampling gives only a rough size, so an exact rescale caps the longest side at 300.
			if ( Math.max(uploadingBitmap.getWidth(), uploadingBitmap.getHeight()) > 300) {
				//300 is the max dimension of the picture
				uploadingBitmap = Utils.scaleImage(uploadingBitmap, 300.0F);
			}
			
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
			// OutOfMemoryError goes straight to Rollbar; other failures go through
			// filterExceptions.
			filterExceptions(e);
			
		}
		
		
	}
	/**
	 * Ignored while a task is still running, and in that case the ignored caller's delegate is
	 * never called.
	 */
	static void backgroundUpdateUserInformation(Context ctx, Delegate deleg) {
		if (sCurrentBackgroundUpdateTask == null) {
			sCurrentBackgroundUpdateTask = new BackgroundUpdateUserInformationTask(ctx, deleg);
			sCurrentBackgroundUpdateTask.execute();
		}
	}
	
	/**
	 * Reads the ANDROID_ID secure setting; sendUserInformation, updateFriends and the profile
	 * calls send it as device_id.
	 */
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
  
  
  /**
   * Returns an empty object unless the profile was edited locally. Otherwise it uses short keys
   * for the standard fields and builds "cu" from the show's profile_fields, leaving out separators
   * and the static names.
   */
  public static JSONObject getProfileUpdateJson( Context ctx, boolean onBlurb ) {
    JSONObject j = new JSONObject();
    SharedPreferences prefs = MyProfileFragment.getProfileData( ctx, onBlurb );
    try {
      if( prefs.getBoolean( "profile_edited", false ) ) {
        j.put( "fn", prefs.getString( "first_name", null ) );
        j.put( "ln", prefs.getString( "last_name", null ) );
        j.put( "e", prefs.getString( "email", null ) );
        // A null value passed to put removes the key in org.json, so "v" and "pub" are absent when
        // nothing is stored.
        if( prefs.contains( "profile_version" ) ) {
          j.put( "v",  prefs.getInt( "profile_version", 0 ) );
        } else {
          j.put( "v", null );
        }
        j.put( "s", prefs.getString( "status", null ) );
        j.put( "sd", prefs.getString( "status_date", null ) );
        if( prefs.contains( "publish_profile" ) ) {
          j.put( "pub", prefs.getBoolean( "publish_profile", false ) );
        } else {
          j.put( "pub", null );
        }
        j.put( "language_code", getLanguageCode( ctx ));
        j.put( "t", prefs.getString( "title", null ) );
        j.put( "c", prefs.getString( "company", null ) );
        j.put( "p", prefs.getString( "phone", null ) );
        j.put( "tp", prefs.getString( "twitter_profile", null ) );
        j.put( "fp", prefs.getString( "facebook_profile", null ) );
        j.put( "lp", prefs.getString( "linkedin_profile", null ) );
        // other prefs go in the custom fields
        // first get field names
        JSONObject showRecord = getShowRecord( ctx );
        if( showRecord.has( "profile_fields" ) ) {
          JSONArray fields;
          fields = showRecord.getJSONArray( "profile_fields" );
          JSONObject customFields = new JSONObject();
          List<String> staticNames = MyProfile.getStaticFieldNames();
          for( int i = 0; i<fields.length(); i++ ) {
            JSONObject f = fields.getJSONObject( i );
            if( !f.getString( "type" ).equals( "separator" ) ) {
              String name = f.getString( "name" );
              // A field named "custom" is stored under its custom_name.
              if( "custom".equals( name )) {
                name = f.getString( "custom_name" );
              }
              if( !staticNames.contains( name ) ) {
                // a multiselect field is stored comma-separated and sent as an array
                if( !f.getString( "type" ).equals( "multiselect" )) {
                  customFields.put( name, prefs.getString( name, null ) );
                } else {
                  JSONArray multivalues = new JSONArray();
                  // The stored comma-joined text is split back into an array: "a,b" gives
                  // ["a","b"], and an empty string gives [""].
                  String multi = prefs.getString( name, "" );
                  String[] val = multi.split( "," );
                  for ( String v : val ) {
                    multivalues.put( v );
                  }
                  customFields.put( name, multivalues );
                }
              }
            }
          }
          j.put( "cu", customFields );
        }
      }
      
    }
    catch ( Exception e ) {
      e.printStackTrace();
      Rollbar.reportException(e);
    }
    return j;
  }
  

  /**
   * Writes a server profile into profile preferences and marks it as not locally edited, at the
   * given revision. With a caller's editor nothing is committed here, and the caller commits. With
   * a null editor, this method creates and commits its own.
   */
  public static void setProfileData( Context ctx, JSONObject newProfile, SharedPreferences.Editor editor, boolean isSharedProfile, int revision ) {
    if( newProfile != null ) {
      try {
        boolean doCommit = editor == null;
        if( editor == null ) {
          SharedPreferences prefs = MyProfileFragment.getProfileData( ctx, isSharedProfile ); 
          editor = prefs.edit();
        }

        if( newProfile.has( "language_code" )) {
          editor.putString( "language_code", newProfile.optString( "language_code" ));   
        }

        editor.putString( "first_name", newProfile.optString( "first_name" ) );   
        editor.putString( "last_name", newProfile.optString( "last_name" ) );   
        editor.putString( "email", newProfile.optString( "email" ) );   
        editor.putString( "title", newProfile.optString( "title" ) );   
        editor.putString( "company", newProfile.optString( "company" ) );   
        editor.putString( "phone", newProfile.optString( "phone" ) );   
        editor.putString( "twitter_profile", newProfile.optString( "twitter_profile" ) );   
        editor.putString( "facebook_profile", newProfile.optString( "facebook_profile" ) );   
        editor.putString( "linkedin_profile", newProfile.optString( "linkedin_profile" ) );
        if( newProfile.has( "publish_profile" )) {
          editor.putBoolean( "publish_profile", newProfile.optBoolean( "publish_profile", false ));
        }
        JSONObject showRecord = getShowRecord( ctx );
        if( showRecord != null && showRecord.has( "profile_fields" ) ) {
          JSONArray fields = showRecord.getJSONArray( "profile_fields" );
          List<String> staticNames = MyProfile.getStaticFieldNames();
          for( int i = 0; i<fields.length(); i++ ) {
          	try {
              JSONObject f = fields.getJSONObject( i );
              if( !f.getString( "type" ).equals( "separator" ) ) {
                String name = f.getString( "name" );
                if( "custom".equals( name )) {
                  name = f.getString( "custom_name" );
                }
                if( !staticNames.contains( name ) ) {
                  // A value inside custom_profile is preferred over the top-level key of the same
                  // name.
                  JSONObject customObj = newProfile.optJSONObject( "custom_profile" );
                  if( !f.getString( "type" ).equals( "multiselect" )) {
                    editor.putString( name, customObj != null && customObj.has( name )?customObj.getString( name ):newProfile.optString( name ) );              
                  } else {
                    JSONArray newValues;
                    if( customObj != null && customObj.has ( name ) ) {
                      newValues = customObj.getJSONArray( name );
                    } else {
                      newValues = newProfile.optJSONArray( name );
                    }
                	// Multiselect values are joined with commas, so ["x","y"] is stored as "x,y".
                	// A missing array leaves the previous value.
                	String profileVal = ""; 
                    if( newValues != null ) {
                      for( int j = 0; j<newValues.length(); j++ ) {
                        profileVal += (profileVal.equals( "" ) ? "" : "," ) + newValues.getString( j );
                      }
                      editor.putString( name, profileVal );
                    }
                  }
                }
              }
          	} catch (JSONException e) {
          	  e.printStackTrace();
          	}
          }
        }
        editor.putBoolean( "profile_edited", false );
        editor.putInt( "profile_version", revision );

        // getString throws when profile_image_url is missing. That throw skips the commit, so a
        // self-created editor then saves nothing.
        String profilePicUrl = newProfile.getString( "profile_image_url" ).replace( "\\/", "/" );
        if( profilePicUrl != null && profilePicUrl.length() > 0 ) {
	      try {
	        String localFilePath = ImageCaching.localPathForURL( ctx, profilePicUrl, true );
	        if( localFilePath != null && localFilePath.length() > 0 ) {
	          File profilePic = new File( localFilePath );
	          editor.putString( "FM_Profile_Picture", profilePic.getAbsolutePath() );
	        }
	      } catch ( Exception e ) {
	        e.printStackTrace();
	      }         	
        }
    	if( doCommit ) {
          editor.commit();
    	}
      } catch ( Exception ex ) {
        ex.printStackTrace();
        Rollbar.reportException(ex);
      }
    }
  }
  
  /**
   * Fetches person rows changed since last_persons_sync, in seconds, and applies each as a delete
   * or an upsert into people, personAttributes and peopleGroups. The timestamp advances only after
   * a full successful pass.
   */
  public static void syncPeople( Context ctx ) {
    Lock lock = new ReentrantLock();
    if( lock.tryLock() ) {
	  SQLiteDatabase db = null;
      boolean endTransaction = false;

      try {
        SharedPreferences prefs = ShellUtils.getSharedPreferences( ctx, "Prefs", Context.MODE_PRIVATE );
	  
        StringBuilder builder = new StringBuilder();
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append( getServerUrl( ctx ) ).append( "/" ).append( abbreviation( ctx ) ).append( "/api/data/persons?timestamp=" ).append( prefs.getString( "last_persons_sync", "0" ) );
        URL url = new URL( urlBuilder.toString() );
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout( 10000 );
        conn.setReadTimeout(60000);
        conn.setRequestMethod( "GET" );
        conn.setDoInput( true );
        conn.connect();
        conn.getResponseCode();
        if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
          BufferedReader responseReader = new BufferedReader( new InputStreamReader( conn.getInputStream(), "UTF-8" ) );
          String line = null;
          do {
            line = responseReader.readLine();
            if( line == null ) break;
            builder.append(line).append('\n');
            // A cancel returns before the timestamp update; the finally block still runs.
            if (cancelled)
              return;
          } while( true );
          responseReader.close();
          JSONObject result = new JSONObject( builder.toString() );
          // The number of rows still to apply is total_rows minus offset. Total 120 at offset 0
          // gives 120. When it is 0, nothing is applied but the timestamp still advances.
          long more = result.optLong( "total_rows", 0 ) - result.optLong( "offset", 0 );
          if( more > 0 ) {
            JSONArray rows = result.optJSONArray( "rows" );
            db = FMDatabase.getDatabase( ctx );
            Cursor cursor = null;
            List<String> columnNames = null;
            try {
              // The people column list is read once, so only server keys that name a real column
              // are copied.
              cursor = db.query( "people", null, null, null, null,null, null );
              columnNames = Arrays.asList( cursor.getColumnNames() );

            } catch (Exception ex) {
              ex.printStackTrace();
              Rollbar.reportException(ex);

            } finally {
              if ( cursor != null ) {
                cursor.close();
              }
            }
            if( columnNames != null && columnNames.size() >= 1 ) {  // guard against the query failing
              // iterate and add or remove the rows as requested
              for( int i = 0; i<rows.length(); i++ ) {
                JSONObject row = rows.optJSONObject( i );
                String personId = row.optString( "id" );
                boolean delflag = row.optJSONObject( "value" ).optBoolean( "deleted", false );
                boolean exists = FMDatabase.queryHasResults( ctx, "SELECT rowid FROM people WHERE serverid = ?", new String[] { personId } );
                if( delflag ) {
                  if( exists ) {
                    db.beginTransaction();
                    try {
                      db.delete( "people", "serverid = ?", new String[] { personId } );
                      db.delete( "peopleGroups", "personId = ?", new String[] { personId } );
                      db.delete( "personAttributes", "personId = ?", new String[] { personId } );
                      db.setTransactionSuccessful();
                    } finally {
                      db.endTransaction();
                    }
                  }
                } else {
                  JSONObject values = row.optJSONObject( "value" );
                  ContentValues v = new ContentValues();
                  JSONArray groups = null;
                  JSONArray attributes = null;
                  Iterator<String> it = values.keys();
                  while( it.hasNext() ) {
                    String key = it.next();
                    // These two keys are renamed into their columns, in addition to the normal
                    // column matching below.
                    if( "best_sort_text".equals(key) && ! v.containsKey( "sortText" )) {
                      v.put( "sortText", values.optString( key, null ) );
                    }
                    if( "photo_url".equals( key ) && ! v.containsKey( "photoUrl" ) ) {
                      v.put( "photoUrl", values.optString( key, null ) );
                    }
                    if( "extended_attributes".equals( key )) {
                      attributes = values.optJSONArray( key );
                    } else if( "groups".equals(key)) {
                      groups = values.optJSONArray( key );
                    } else if( columnNames.contains( key ) ) {
                      // "hide" is stored as an integer; other values are skipped when null
                      if( "hide".equals( key )) {
                        v.put( key,(int) values.optInt( key, 0 ) );
                      } else {
                        String value = values.optString( key, null );
                        // The literal "null" is skipped too, because optString turns a JSON null
                        // into that text.
                        if( value != null && !value.equals( "null" )) {
                          v.put( key, values.optString( key, null ) );
                        }
                      }
                    }
                  }
                  // A transaction opens only when the row has at least one value. endTransaction
                  // tells the finally block to close it if an exception escapes while this row is
                  // half applied.
                  if( v.size() >= 1 ) {
                    db.beginTransaction();
                    endTransaction = true;

                    if( ! exists ) {
                      v.put( "serverid", personId );
                      db.insert( "people", null, v );
                    } else {
                      db.update( "people", v, "serverid = ?", new String[] { personId } );
                    }
                    // now extended attributes and groups
                    // if the local rowid can't be found, the row's changes are rolled back
                    if( (attributes != null && attributes.length() >= 1) || (groups != null && groups.length() >= 1) ) {
                      Long localId = null;
                      Cursor c = null;
                      try {
                        c = db.rawQuery( "SELECT rowid FROM people WHERE serverid = ?", new String[] { personId } );
                        if( c.moveToFirst() ) {
                          localId = c.getLong( 0 );
                        }
                      } catch ( Exception ex ) {
                        ex.printStackTrace();
                        Rollbar.reportException(ex);
                      } finally {
                        if ( c != null ) {
                          c.close();
                        }
                      }
                      // Without a local rowid, the transaction ends without being marked
                      // successful, which rolls back the person upsert as well.
                      if(localId == null) {
                        db.endTransaction();
                        endTransaction = false;
                      } else {
                        if( attributes != null && attributes.length() > 0 ) {
                          for( int j = 0; j<attributes.length(); j++ ) {
                            JSONObject attribute = attributes.optJSONObject( j );
                            String name = attribute.optString( "name" );
                            boolean attrExists = FMDatabase.queryHasResults( ctx, "SELECT rowid FROM personAttributes WHERE personId = ? AND name = ?", new String[] { localId.toString(), name } );
                            ContentValues c2 = new ContentValues();
                            Iterator<String> iter = attribute.keys();
                            while(iter.hasNext() ) {
                              String name2 = iter.next();
                              if( attribute.opt( name2 ) != null ) {
                                String val2;
                                if( attribute.opt( name2 ) instanceof JSONArray ) {
                                  val2 = attribute.optJSONArray( name2 ).toString();
                                } else {
                                  val2 = attribute.optString( name2 );
                                }
                                c2.put( name2, val2 );
                              }
                            }
                            if( c2.size() >= 1 ) {
                              if( attrExists ) {
                                db.update( "personAttributes", c2, "personId = ? AND name = ?", new String[] { localId.toString(), name } );
                              } else {
                                c2.put( "personId", localId.toString() );
                                db.insert( "personAttributes", null, c2 );
                              }
                            }
                          }
                        }
                        // Keeps the stored groups in step with the server list. Stored {a,b} and
                        // incoming [b,c] insert c, keep b and delete a.
                        if( groups != null && groups.length() >= 1 ) {
                          // groups already stored for this person; those left after the loop are removed
                          Cursor cursor2 = null;
                          List<String> theseGroups = new ArrayList<String>();
                          try {
                            cursor2 = db.rawQuery( "SELECT groupName FROM peopleGroups WHERE personId = ?", new String[] { localId.toString() } );
                            while( cursor2.moveToNext() ) {
                              theseGroups.add(cursor2.getString( 0 ) );
                            }
                          } catch ( Exception ex ) {
                            ex.printStackTrace();
                          } finally {
                            if ( cursor2 != null ) {
                              cursor2.close();
                            }
                          }
                          for( int j = 0; j<groups.length(); j++ ) {
                            String name = groups.optString( j );
                            if( name != null && name.length() >= 1 ) {
                              if( theseGroups.contains( name ) ) {
                                theseGroups.remove( name );
                              } else {
                                ContentValues c2 = new ContentValues();
                                c2.put( "personId", localId.toString() );
                                c2.put( "groupName", name );
                                db.insert( "peopleGroups", null, c2 );
                              }
                            }
                          }
                          if( theseGroups.size() > 0 ) {
                            for( int j = 0; j<theseGroups.size(); j++ ) {
                              db.delete( "peopleGroups", "personId = ? AND groupName = ?", new String[] { localId.toString(), theseGroups.get( j ) } );
                            }
                          }
                          db.setTransactionSuccessful();
                          db.endTransaction();
                          endTransaction = false;
                        } else {
                          db.setTransactionSuccessful();
                          db.endTransaction();
                          endTransaction = false;                        }
                      }
                    } else {
                      db.setTransactionSuccessful();
                      db.endTransaction();
                      endTransaction = false;
                    }
                  }
                }
              }
            } else {
              // without the column list, leave the sync timestamp unchanged
              return;
            }
          }
          Date now = new Date();
          // Stored in seconds, the unit the persons endpoint expects.
          prefs.edit().putString( "last_persons_sync", Long.toString( (now.getTime() / 1000l ) ) ).commit();
        }
      } catch ( Exception ex ) {
        filterExceptions( ex );
      } finally {
        if( db != null && endTransaction ) {
          db.endTransaction();
	    }
        lock.unlock();
      }
    }
  }

     /**
      * Gathers unsynced local user data, uploads it to the server and applies the
      * server's reply to the local user database.
      */
     public static void sendUserInformation(final Context ctx) {
		// Only one upload runs at a time. A caller that finds the lock taken returns at once and
		// sends nothing.
		Lock lock = sendUserInformationLock;
		boolean hasLock = lock.tryLock();
		if (hasLock) {
			JSONObject fullObject = new JSONObject();

			String jsonSource = null;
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
			// One user-database transaction covers gathering, upload and merging the reply. It is
			// marked successful after the upload block whatever happened inside, so merged changes
			// and rows marked as sent commit together.
			userDb.beginTransaction();
			try {
                addToSyncLog("Updating server information");
				SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
                // basic info
                fullObject.put("device_id", getDeviceId(ctx));
                fullObject.put("install_id", getInstallId(ctx));
				fullObject.put("device_model", getDeviceModel());
				fullObject.put("device_brand", getDeviceBrand());
				fullObject.put("system_version", getSystemVersion());
				fullObject.put("schedule_blocks_availability", prefs.getBoolean("schedule_blocks_availability", false));
				
                try {
                    JSONObject gcmId = new JSONObject();
                    gcmId.put("id", GCMRegistrar.getRegistrationId(ctx));
                    fullObject.put("gcm", gcmId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyMMddHHmm",
                        Locale.ENGLISH);
                dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                // stringMap turns action names into small indexes; sidMap does the same for every
                // server id across statistics, locations and ratings. Actions view, view, share
                // become n=0, 0, 1 and are sent as "sn" {"view":0,"share":1}.
                HashMap<String, Integer> stringMap = new HashMap<String, Integer>();
                HashMap<String, Integer> sidMap = new HashMap<String, Integer>();

                JSONArray statistics = new JSONArray();
                Cursor stats = userDb.rawQuery(
                        "SELECT rowid,action,serverId,date,duration,subId FROM userStatistics", null);
                updateProgressDialog(5);

                while (stats.moveToNext()) {
                    JSONObject oneStat = new JSONObject();
                    // Every statistics rowid is recorded, even rows skipped for a null action, so
                    // all of them are deleted after a successful upload.
                    statisticsUploaded.add(stats.getLong(0));

                    if (stats.getString(1) != null) {

                        Integer actionIndex = stringMap.get(stats.getString(1));
                        if (actionIndex == null) {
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

                        // The duration is sent only when positive.
                        if (stats.getFloat(4) > 0) {
                            oneStat.put("s", Float.valueOf(stats.getFloat(4)));
                        }

                        statistics.put(oneStat);

                    }
                }
                stats.close();
                
    			JSONArray locations = new JSONArray();
    	    	Cursor locationsC = userDb.rawQuery("SELECT rowid, x, y, placeServerId, date, accuracy FROM userLocations", null);
    	    	
    			while (locationsC.moveToNext()) {
    				
    				// Locations share sidMap for their place ids. Every stored location is sent,
    				// and the whole table is cleared after a successful upload.
    				Integer sidKey = sidMap.get(locationsC.getString(3));
    				if (sidKey == null) {
    					sidKey = sidMap.size();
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
    			locationsC.close();

                JSONArray ratings = new JSONArray();
                // Only ratings not yet uploaded are sent.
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
                    // A server id is sent only when nonzero, so items without one get new ids from
                    // "new_schedule_ids".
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
                	// A lead's notes are the userNotes row linked to its badge id.
                	Cursor leadNotes = userDb.rawQuery("SELECT notes FROM userNotes WHERE linkedId = ?", new String[] {c.getString(1)});
                	if (leadNotes.moveToFirst()) {
                		obj.put("notes", leadNotes.getString(0));
                	}
                	leadNotes.close();
                	obj.put("rid", c.getString(1));
                	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmm", Locale.ENGLISH);
                	simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                	obj.put("date", simpleDateFormat.format(new Date((c.getLong(2) * 1000))));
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
                
                // Unsynced meetings are sent as requests and deleted locally after success. The
                // server's "meetings" reply inserts them again with their server ids.
                c = userDb.rawQuery("SELECT rowid, status, name, boothServerId, duration, location, date, serverId, exhibitorServerId, attendeeId, topic FROM meetings WHERE (synced = 0 OR synced is null)", null);
                JSONArray meetingRequestsOut = new JSONArray();
                while (c.moveToNext()) {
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
                // Response "1" is sent as accept, "0" as decline_and_hide, and null as an empty
                // string. Any other value sends no response key.
                c = userDb.rawQuery("SELECT meetingId, response, rowId, comment, date FROM meetingResponses WHERE synced = 0 or synced is null", null);
                JSONArray meetingResponses = new JSONArray();
                while (c.moveToNext()) {
                	unsyncedMeetingResponses.add(c.getLong(2));
                	JSONObject obj = new JSONObject();
                	obj.put("meeting_id", c.getString(0));
                	if (c.isNull(1)) {
                		obj.put("response", "");
                	} else {
                		if (c.getString(1).equals("1")) {
                			obj.put("response", "accept");
                		} else if (c.getString(1).equals("0")) {
                			obj.put("response", "decline_and_hide");
                		}
                	}
                	
                	// Only comments with synced = 0 are attached; rows with a null synced are not.
                	Cursor comments = userDb.rawQuery("SELECT rowId, text FROM meetingComments WHERE synced = 0 AND meetingServerId = ?", new String[] {c.getString(0)});
                	if (comments.getCount() > 0) {
                		JSONArray commentsJSON = new JSONArray();
                		while (comments.moveToNext()) {
                			unsyncedMeetingComments.add(comments.getLong(0));
                			JSONObject oneComment = new JSONObject();
                			oneComment.put("text", comments.getString(1));
                			commentsJSON.put(oneComment);
                		}
                		obj.put("comments", commentsJSON);
                	}
                	comments.close();
                	
                	if (c.getString(4) != null) {
                		obj.put("date", c.getString(4));
                	}
                	
                	meetingResponses.put(obj);
                }
                c.close();
                JSONObject profile = getProfileUpdateJson(ctx, false);
                if (profile != null) {
                	// The error reporter's person data comes from the profile payload. When the
                	// profile was not edited, its fields are empty and the name is blank.
                	Rollbar.setPersonData(getFmid(ctx), (profile.optString("fn") + " " + profile.optString("ln")).trim(), profile.optString("e"));
                }
                JSONArray surveys = new JSONArray();
                // Unlike the other tables, only synced = 0 is selected here, not null.
                c = userDb.rawQuery("SELECT rowid, surveyServerId, otherId, date FROM survey_responses WHERE synced = 0", null);
                while (c.moveToNext()) {
                	unsyncedSurveys.add(c.getLong(0));
                	JSONObject survey = new JSONObject();
                	survey.put("sid", c.getString(1));
                	survey.put("oid", c.getString(2));
                	survey.put("d", dateFormatter.format(new Date(c.getLong(3) * 1000)));
                	// Plain answers are sent first, then speaker answers. A speaker answer uses
                	// the speaker id as its key instead of "v": question 3 for speaker 7 with
                	// value 5 gives {"idx":3,"7":"5"}.
                	Cursor answers = userDb.rawQuery("SELECT questionId, value FROM survey_response_answers WHERE surveyId = ? AND speakerId IS NULL ORDER BY questionId ASC", new String[] {Long.toString(c.getLong(0))});
                	JSONArray a = new JSONArray();
                	while (answers.moveToNext()) {
                		JSONObject obj = new JSONObject();
                		obj.put("idx", answers.getLong(0));
                		obj.put("v", answers.getString(1));
                		a.put(obj);
                	}
                	answers.close();
                	// now get speaker questions
                	answers = userDb.rawQuery("SELECT questionId, value, speakerId FROM survey_response_answers WHERE surveyId = ? AND speakerId IS NOT NULL ORDER BY questionId ASC", new String[] {Long.toString(c.getLong(0))});
                	while (answers.moveToNext()) {
                		JSONObject obj = new JSONObject();
                		obj.put("idx", answers.getLong(0));
                		obj.put(answers.getString(2), answers.getString(1));
                		a.put(obj);
                	}
                	answers.close();
                	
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
            	// Notes are sent but not added to any sent list. They become synced only when the
            	// reply's notes match their linkedId.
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
            	// Every message is sent. read_by holds this user's fmid only when the message is
            	// marked read.
            	c = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId, read, deleted FROM userMessages", null);
            	JSONArray userMessages = new JSONArray();
            	JSONArray readBy = new JSONArray();
            	readBy.put(getFmid(ctx));
            	while (c.moveToNext()) {
            		JSONObject obj = new JSONObject();
            		obj.put("msi", c.getString(0));
                	obj.put("read_by",  (!c.isNull(1) && c.getInt(1) == 1) ? readBy : new JSONArray());
                	boolean deleted = false;
                	if (!c.isNull(2)) {
                		deleted = (c.getInt(2) == 1) ? true : false;
                	}
                	obj.put("deleted", deleted);
            		userMessages.put(obj);
            	}
            	c.close();
                fullObject.put("sn", new JSONObject(stringMap));
                fullObject.put("s", statistics);
                fullObject.put("i", new JSONObject(sidMap));
                fullObject.put("r", ratings);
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
                try {
                	msaId = ShellUtils.getMSAId(ctx);
                } catch (Exception e) {
                	
                }
                // The msaid key is added only when the shell id could be read.
                if (msaId != null) {
                	fullObject.put("msaid", msaId);
                }
				jsonSource = fullObject.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Nothing is uploaded when the payload could not be built.
			if (jsonSource != null) {
				try {
					SharedPreferences prefs = ShellUtils.getSharedPreferences(
							ctx, "Prefs", Context.MODE_PRIVATE);
					
                    byte[] data = jsonSource.getBytes("UTF-8");
                    String urlString = getServerUrl(ctx) + "/" + abbreviation(ctx) + "/android/update?si=";
                    urlString += Integer.toString(prefs.getInt("SSI", 0));
                    urlString += "&ei=";
                    urlString += Integer.toString(prefs.getInt("EI", 0));
                    // si and ei echo the counters from the previous reply. fmid is appended on a
                    // device that has never synced, even when empty, or whenever one is known.
                    if (prefs.getLong("last_sync_date", -1) < 0
							|| getFmid(ctx).length() > 0) {
						urlString += "&fmid=";
						urlString += getFmid(ctx);

					}

                    HttpURLConnection c = (HttpURLConnection) new URL(urlString)
                            .openConnection();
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

                    // Any non-200 reply is only printed, so the unsynced rows stay unsynced and
                    // are sent again next time.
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
							// A cancel ends the transaction without marking it successful, which
							// rolls back anything written, and then releases the lock.
							if (cancelled) {
								userDb.endTransaction();
								lock.unlock();
								return;
							}
                        }

                        stream.close();
                        SQLiteDatabase db = userDb;

                        try {
                            // Rows are marked as sent after the reply has been read but before it
                            // is parsed, so a reply that fails to parse still leaves them marked.
                            for (Long id : statisticsUploaded) {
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
                            db.execSQL("DELETE FROM userLocations");
                        } catch (Exception e) {
                            filterExceptions(e);
                        }

                        String jsonString = b.toString();
                        JSONObject jsonResponse = new JSONObject(jsonString);
                        SharedPreferences.Editor timeEditor = prefs.edit();
                        // A missing serverTime throws into the outer catch, which skips all the
                        // merging below.
                        timeEditor.putLong("serverTime", jsonResponse.getLong("serverTime"));
                        timeEditor.commit();
                        System.out.println("Device ID: " + Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
                        System.out.println("Installation ID: " + com.talnora.android.followme.Installation.id(ctx));
                        System.out.println("SSI: " + String.valueOf(prefs.getInt("SSI", 0)));
                        System.out.println("EI: " + String.valueOf(prefs.getInt("EI", 0)));
                        updateProgressDialog(30);
                        // Each server meeting is updated by serverId or inserted. Attendees are
                        // replaced when the list is non-empty, and a matching schedule item is
                        // kept unless the meeting is declined or hidden.
                        JSONArray meetings = jsonResponse.optJSONArray("meetings");
                        if (meetings != null) {
                        	try {
                        		for (int i = 0; i < meetings.length(); i++) {
                        			JSONObject oneMeeting = meetings.getJSONObject(i);
                        			String meetingServerId = oneMeeting.optString("_id");
                        			Cursor cur = userDb.rawQuery("SELECT rowId FROM meetings WHERE  serverId = ?", new String[] {meetingServerId});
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
        							// Starts true; it becomes false when there are no attendees or
        							// any attendee has not accepted. If it stays true, the
        							// meeting's status is forced to accepted.
        							boolean allAttendeesAccepted = true;
                        			JSONArray attendees = oneMeeting.getJSONArray("attendees");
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
									// A calendar event id already stored is carried over, so an
									// exported event stays linked to its schedule item.
									long calendarEventId = 0;
									Cursor cachedEventId = userDb.rawQuery("SELECT calendarEventId FROM userScheduleItems WHERE serverId = ?", new String[] { meetingServerId });
									if(cachedEventId.moveToFirst()) calendarEventId = cachedEventId.getLong(0);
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
											Date d = new Date(oneMeeting.optString("date"));
											cv.put("date", Long.toString(d.getTime() / 1000));
											cv.put("notes", comments);
											cv.put("exhibitorServerId", exhibitorServerId);
											cv.put("serverId", serverId);
											cv.put("synced", synced);

											if(calendarEventId != 0) {
												cv.put("calendarEventId", calendarEventId);
												cv.put("exported", 1);
											}
											Cursor x = userDb.rawQuery("SELECT rowId FROM userScheduleItems WHERE exhibitorServerId = ? AND serverId = ?", new String[] {exhibitorServerId, serverId});
											if (x.moveToFirst()) {
												userDb.update("userScheduleItems", cv, "serverId = ?", new String[] {serverId});
											} else {
												userDb.insert("userScheduleItems", null, cv);
											}
											x.close();
                        			} else {
                        				userDb.execSQL("DELETE FROM userScheduleItems WHERE serverId = ?", new String[] {meetingServerId});
                        			}


									updateProgressDialog(40);
        							if (allAttendeesAccepted) {
    									userDb.execSQL("UPDATE meetings SET status = 'accepted' WHERE serverId = ?", new String[] {meetingServerId});
        							}
        							
                        			// Comments are replaced only when the server sends some; they
                        			// are all stored as synced.
                        			JSONArray meetingComments = oneMeeting.getJSONArray("comments");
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
                            // New ids are matched by position and applied only when their count
                            // equals the number of items sent. Three sent and three returned
                            // updates each one; three sent and two returned updates none.
                            JSONArray newScheduleIds = jsonResponse.optJSONArray("new_schedule_ids");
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

                        // Server schedule bookmarks are matched by scheduleServerId and set to
                        // isFromServer with a fixed color value.
                        JSONArray schedules = jsonResponse.optJSONArray("schedule");
                        if (schedules != null) {
                            try {
                                for (int i = 0; i < schedules.length(); i++) {
                                    JSONObject schedule = schedules.getJSONObject(i);
                                    Cursor existingScheduleItem = UserDatabase
                                            .getDatabase(ctx)
                                            .rawQuery(
                                                    "SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ?",
                                                    new String[] { schedule.optString(
                                                            "schedule_id", "") });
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
						
						// Custom schedule items are upserted by server id. Items whose start does
						// not parse are skipped, and a missing color defaults to 0x20C1.
						schedules = jsonResponse.optJSONArray("custom_schedule");
						
						if (schedules != null) {
							try {
								for (int i = 0; i < schedules.length(); i++) {
									JSONObject schedule = schedules.getJSONObject(i);
									
									ContentValues values = new ContentValues();
									Date dt = dateFromServerString(ctx, schedule.getString("start"));
									if (dt != null) {
										values.put("date", dt.getTime() / 1000);
										values.put("duration", schedule.getInt("minutes_long"));
										values.put("name", schedule.getString("title"));
										values.put("scheduleServerId", schedule.getString("schedule_id"));
										values.put("isExternal", schedule.getBoolean("is_external") ? 1 : 0);
										values.put("location", schedule.getString("location_description"));
										values.put("notes", schedule.getString("notes"));
										values.put("color", schedule.optInt("color", 0x20C1));
										values.put("exhibitorServerId", schedule.getString("exhibitor_id"));
										
										values.put("synced", 1);
										values.put("isFromServer", 1);
										values.put("isDeleted", schedule.getBoolean("deleted") ? 1 : 0);
										values.put("serverId", schedule.getInt("id"));
										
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
                            UserDatabase.updateBookmarks(ctx);

                        } catch (Exception e) {
                            filterExceptions(e);
                        }
						
						updateProgressDialog(50);
                        // Exhibitor bookmarks, product bookmarks and exhibitor visits below all
                        // follow one pattern: update isFromServer and isDeleted when the row
                        // exists, insert it otherwise.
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

                        // Abstract bookmarks also store the abstract's name and are marked synced.
                        JSONArray abstractBookmarks = jsonResponse.optJSONArray("abstracts");
                		if (abstractBookmarks != null) {	
                			try {
                				for (int i = 0; i < abstractBookmarks.length(); i++) {
                					JSONObject abstractBookmark = abstractBookmarks.getJSONObject(i);
                					Cursor existingTag = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM userAbstractTags WHERE serverId = ?", new String[] {abstractBookmark.getString("abstract_id")});
                					Integer deleted = abstractBookmark.getBoolean("deleted") ? 1 : 0;
                					Integer fromServer = abstractBookmark.getBoolean("is_external") ? 1 : 0;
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

                        // Assets flagged deleted are removed; others are updated by server id or
                        // inserted with their image URL.
                        JSONArray assets = jsonResponse.optJSONArray("assets");
                        if (assets != null) {
                            try {
                                for (int i = 0; i < assets.length(); i++) {
                                    JSONObject a = assets.getJSONObject(i);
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
                        // Notes are matched by linkedId and stored as synced.
                        JSONArray allNotes = jsonResponse.optJSONArray("notes");
                        if(allNotes != null) {
                            try {
                                for(int j = 0; j < allNotes.length(); j++) {

                                    JSONObject oneNote = allNotes.getJSONObject(j);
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
                            // The si and ei values saved here are sent back on the next upload.
                            prefsEditor.putBoolean("beta", jsonResponse.optBoolean("beta", false));
                            prefsEditor.putInt("SSI", jsonResponse.optInt("si"));
                            prefsEditor.putInt("EI", jsonResponse.optInt("ei"));
                            prefsEditor.putString("FMID", jsonResponse.optString("fm_id"));
                            prefsEditor.putString("person_id", jsonResponse.optString("person_id"));
                            if (jsonResponse.has("quick_checkin_image_url")
                                    && jsonResponse.getString("quick_checkin_image_url") != null) {
                                prefsEditor.putString("QuickCheckinImage", jsonResponse
                                        .getString("quick_checkin_image_url"));
                            }
                            JSONArray targetedAlerts = jsonResponse
                                    .optJSONArray("targeted_alerts");
                            // An empty targeted_alerts array removes the key; a missing array
                            // leaves the previous list.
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

                            prefsEditor.commit();

                            // A missing profile object throws at the check below, after the values
                            // above are committed, and skips the features list.
                            JSONObject newProfile = jsonResponse.optJSONObject("profile");

                            SharedPreferences myPrefs = ShellUtils.getSharedPreferences(ctx,
                                    "FM_Profile", Context.MODE_PRIVATE);
                            prefsEditor = myPrefs.edit();

                            if (newProfile.has("language_code") && !newProfile.isNull("language_code") && newProfile.getString("language_code").length() > 0) {
                                ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putString("language_code", newProfile.optString("language_code")).commit();
                            }
                            int version = jsonResponse.optInt("pversion", 0);
                            int curVersion = myPrefs.getInt("profile_version", 0);
							updateProgressDialog(55);
                            // The server profile is applied only when its version is newer: stored
                            // 4 and server 5 applies it; 4 and 4 does not.
                            if (version > curVersion) {
                                setProfileData(ctx, newProfile, prefsEditor, false, version);
                            }

                            StringBuilder featuresb = new StringBuilder();

                            JSONObject featuresObject = jsonResponse
                                    .optJSONObject("unlocked_features");
                            if (featuresObject != null) {
                                // The unlocked feature names are stored comma-joined for
                                // isFeatureLocked. A reply without unlocked_features stores an
                                // empty list, replacing earlier unlocks.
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

                        // Exhibitor devices refresh registrants after the reply, because
                        // linkedStaffId may have just changed.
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
                                // Counts messages dated before now, taken before the merge. If
                                // none existed and the reply brings some, the message center is
                                // invalidated.
                                Cursor messagesCountCursor =
                                        UserDatabase.getDatabase(ctx).rawQuery("SELECT count(rowId) FROM userMessages WHERE date < ?", new String[] { Long.toString(new Date().getTime() / 1000) });
                                messagesCountCursor.moveToFirst();
                                int preSyncMessageCount = messagesCountCursor.getInt(0);
                                messagesCountCursor.close();
                                for (int i = 0; i < messages.length(); i++) {
                                    JSONObject message = messages.getJSONObject(i);
                                    Cursor existingTag = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userMessages WHERE serverId = ?", new String[] {message.getString("_id")});

                                    Long dateLong = (dateFromServerString(ctx, message.getString("date")).getTime() / 1000);
                                    boolean read = false;
                                    // A message counts as read when read_by holds this user's fmid
                                    // or person id.
                                    if (message.optJSONArray("read_by") != null) {
                                        JSONArray readBy = message.optJSONArray("read_by");
                                        if (readBy.length() > 0) {
                                            for (int j = 0; j < readBy.length(); j++) {
                                                try {
                                                    String testId = (String) readBy.get(j);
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
        					// A device that had a linked staff id and now has none is marked
        					// unlinked. Data is removed for the first meeting that lists this fmid
        					// as an attendee.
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
                        	editor.putString("linkedStaffId", jsonResponse.optString("linked_staff_id"));
                        	editor.putString("linkedStaffExhibitorId", jsonResponse.optString("linked_staff_exhibitor_id", ""));
                        	editor.commit();
                        } catch (Exception e) {
                        	filterExceptions(e);
                        }
												
												
                        // Each timestamp of an alert is inserted unless a row with the same date
                        // and server id exists. An error stops the remaining alerts.
                        JSONArray receivedGeofencedAlerts = jsonResponse.optJSONArray("receivedGeofencedAlerts");
												if (receivedGeofencedAlerts != null && receivedGeofencedAlerts.length() > 0) {
													for (int i = 0; i < receivedGeofencedAlerts.length(); i++) {
														try {
															JSONObject alert = receivedGeofencedAlerts.getJSONObject(i);
															String serverId = alert.getString("geofenced_alert_id");
															
															JSONArray timestamps = alert.optJSONArray("timestamps");
															if (timestamps != null) {
																for (int j = 0; j < timestamps.length(); j++) {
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
	            userDb.setTransactionSuccessful();
				userDb.endTransaction();
            }
			lock.unlock();
        }
	}

	static private final int MAX_PROGRESS = 100;

	/**
	 * Every exception goes to the sync log. Rollbar gets all except no-route, unknown-host and
	 * end-of-stream errors.
	 */
	public static void filterExceptions(Exception e) {
		// Only report certain exceptions to Rollbar
		e.printStackTrace();
		addToSyncLog(e.getMessage());
		if (!(e instanceof NoRouteToHostException)
				&& !(e instanceof UnknownHostException)
						&& !(e instanceof EOFException)) {
			Rollbar.reportException(e);
		}
	}

    /**
     * FMID is saved from the reply's fm_id by sendUserInformation; it is "" before the first
     * successful upload.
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

	/**
	 * The maximum of 100 and the status text are sent at once on the caller's thread.
	 */
	public static void setProgressDelegate(Context ctx, ProgressDelegate pd) {
		progressDelegate = new WeakReference<ProgressDelegate>(pd);
		pd.setMaxProgress(MAX_PROGRESS);
		pd.updateStatus(SyncEngine.localizeString(ctx, "Downloading Updates"));
	}

	public static boolean downloadedUpdates() {
		return downloadedUpdates;
	}

	/**
	 * Runs updateFriends on a worker thread and reports to the listener on the main thread; the
	 * result is always true.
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
		new SyncEngine.UpdateFriendsTask(ctx, closure).execute();
	}

	/**
	 * Posts the local friends list with the last friend timestamp. When the reply has a friends
	 * array, it fully replaces friends, their schedules and custom fields. Friend requests are
	 * always replaced.
	 */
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

		String message = constructedObj.toString();
		addToSyncLog("Updating friends");

		String uid = getDeviceId(ctx);

		try {
			byte []postData = message.getBytes("UTF-8");

			// ts is the timestamp from the previous reply, or "1" the first time.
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

			if (con.getResponseCode() != 200) {
				addToSyncLog("Bad response code from server on friend sync: " + con.getResponseCode());
				return;
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			StringBuilder builder = new StringBuilder();

			String str;
			while ((str = reader.readLine()) != null) {
				builder.append(str).append('\n');
				if (cancelled) return;
			}
			reader.close();

			String resp = builder.toString();


			JSONObject json = new JSONObject(resp);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("friendTSKey", json.optString("ts"));
			editor.commit();

			JSONArray friendArray = json.optJSONArray("friends");
			if (friendArray != null) {
				// The tables are cleared and rebuilt instead of merged, so the lookup by serverId
				// below finds only a friend inserted earlier in this same loop.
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

								// Deleted entries and entries whose start does not parse are
								// skipped.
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
								// optString turns JSON null into "null", which is stored as an
								// empty string.
								if (loc.equals("null")) {
									loc = "";
								}
								cv.put("notes", loc);
								cv.put("duration", s.optString("minutes_long"));
								cv.put("isFromServer", 1);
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
								e.printStackTrace();
							}
						}
					}

					Cursor existingQuery = null;
					try {
						existingQuery = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM friends WHERE serverId = ?", new String[] {j.optString("id")});

						int shareSch = 0;
						// sending_schedule is stored in shareSchedule and sharing_schedule in
						// scheduleSharedByFriend.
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

								// The new friend's rowid links the custom field rows below.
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
										// Anything that is not a string is read as an array and
										// joined with ", ", so ["a","b"] becomes "a, b".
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
			// Requests are cleared even when the reply has no requests array.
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

	/**
	 * Syncs only when needed: the forced interval has passed, the database or theme is invalid, or
	 * the app version changed. Otherwise the delegate is called at once.
	 */
	public static void autosync(Context ctx, Delegate delegate, boolean displayDialog) {

		clearSyncLog();
		addToSyncLog("Autosyncing");

		if (handler == null) {
			handler = new Handler();
		}

		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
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


		// Cleared before the check, so a stale update notice does not survive a skipped sync.
		updateAvailable = false;

		// Resync when the forced sync interval has passed, local data is invalid or the app version changed
		if (lastSyncDate + (60 * 60 * 1000 * positiveFloatNamed(ctx, "forcedSyncHours", 8)) < currentTime || !FMDatabase.isValidDatabase(ctx) || !SyncEngine.hasValidThemeJson(ctx) || lastSyncVersion != currentVersion) {
			SyncEngine.sync(ctx, delegate, false);
		}
		else {
			delegate.syncDone();
		}
	}

	/**
	 * Saves every non-deleted schedule item as a calendar event, then deletes the calendar events
	 * of exported items that are now deleted.
	 */
	public static void syncEventsToCalendar(Context ctx)
	{
		CalendarAbstractor cal = CalendarAbstractor.getInstance();
		Cursor cursor = null;
		try {
			cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT name, duration, date, rowid, location FROM userScheduleItems WHERE (isDeleted IS NULL OR isDeleted = 0)", null);
			while (cursor.moveToNext()) {
				EventInfo ev = new EventInfo();
				ev.title = cursor.getString(0);
				ev.dtstart = cursor.getLong(2) * 1000;
				// The end is the start plus duration minutes. A date of 1,000 s and a duration of
				// 45 give 1,000,000 ms to 3,700,000 ms.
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

		try {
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

	/**
	 * Deletes every exported event from the calendar but leaves each item's exported flag and
	 * event id in place.
	 */
	public static void removeAllExportedScheduleItems(Context ctx) {
		CalendarAbstractor cal = CalendarAbstractor.getInstance();
		Cursor cursor = null;
		try {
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

	public interface LocalizeStringListener {
		public void onStringLocalized(String resourceName, String input, String localized);
	}
	
	/**
	 * Runs localizeString on a worker thread and hands the result to the listener on the main
	 * thread; the listener must not be null.
	 */
	private static class LocalizeStringSync extends AsyncTask<Void, Void, String> {
		
		private String key;
		private String original;
		private String captionContext;
		private LocalizeStringListener listener;
		private Context ctx;
		
		public LocalizeStringSync(Context ctx, String key, String original, LocalizeStringListener listener) {
			this.ctx = ctx;
			this.key = key;
			this.original = original;
			this.listener = listener;
		}
		
		public LocalizeStringSync(Context ctx, String key, String original, String captionContext, LocalizeStringListener listener) {
			this.ctx = ctx;
			this.key = key;
			this.original = original;
			this.listener = listener;
			this.captionContext = captionContext;
		}
		
		@Override
	    protected String doInBackground(Void... params) {
			return captionContext == null ? localizeString(ctx, key, original) : localizeString(ctx, key, original, captionContext);
		}

	    @Override
	    public void onPostExecute(String result) {
	    	listener.onStringLocalized(key, original, result);
	    }
		
	}
	
	/**
	 * Returns the alert only when its _id differs from the stored LatestAlertId, and stores it, so
	 * each alert is returned once. Otherwise, or on any error, it returns null.
	 */
	public static JSONObject getNewestAlert(Context ctx) {
		try {

			URL u = new URL(getServerAPIUrl(ctx) + "/" + abbreviation(ctx) + "/data/alert.android.json");
			HttpURLConnection c = ((HttpURLConnection) u.openConnection());
			c.setRequestMethod("GET");
			c.connect();
	        StringBuilder sb = new StringBuilder();
	        InputStream in = c.getInputStream();
	        
	        byte[] buf = new byte[1024];
	        while (true) {
	        	int rd = in.read(buf);
	        	if (rd <= 0) {
	        		break;
	        	}
	        	for (int i = 0; i < rd; i++) {
	        		sb.append((char)buf[i]);
	        	}
	        }
	        
	        String value = sb.toString();
	        JSONObject object = new JSONObject(value);
	        
	        // figure out whether we should notify or not
	        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
	        String latestAlert = prefs.getString("LatestAlertId", null);
	        if (latestAlert == null || !latestAlert.equals(object.getString("_id"))) {
	        	
	        	SharedPreferences.Editor pedit = prefs.edit();
        		pedit.putString("LatestAlertId", object.getString("_id"));
        		pedit.commit();
	        	
	        	return object;
	            
	        }
			
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Adds the prepopulated column if missing, then rebuilds prepopulated items from schedules
	 * flagged prepopulate.
	 */
	public static void syncPrePopulatedEvents(Context ctx) {
		
		// make sure the column exists
		Cursor c = null;
		try {
			c = UserDatabase.getDatabase(ctx).rawQuery("SELECT prepopulated FROM userScheduleItems LIMIT 1", null);
		} catch (Exception e) {
			UserDatabase.getDatabase(ctx).execSQL("ALTER TABLE userScheduleItems ADD COLUMN prepopulated INTEGER");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		// make sure we don't have old prepopulated events cluttering the schedule
		Cursor pre = null;
		try {
			// In SQL, isDeleted != 1 is never true for NULL, so items the user deleted and items
			// with a null flag both survive. Those surviving items are then updated rather than
			// inserted again.
			UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userScheduleItems WHERE prepopulated = 1 AND isDeleted != 1");
			pre = FMDatabase.getDatabase(ctx).rawQuery("SELECT sc.date, sc.duration, sc.serverID, sc.locationDescription, s.title, s.locationDescription FROM schedules sc, sessions s WHERE sc.sessionId = s.rowid AND prepopulate = 1", null);
			while(pre.moveToNext()) {
				
				String location;
				// The schedule's own location is used when present; otherwise the session's
				// location.
				if (!pre.isNull(3)) {
					location = pre.getString(3);
					
				} else {
					location = pre.getString(5);
				}
					 
				Cursor cur = null;
				try {
					cur = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM userScheduleItems WHERE scheduleServerId = ?", new String[] {pre.getString(2)});
					if (!cur.moveToFirst()) {
						Integer color = 12607521;
						UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userScheduleItems (location, color, duration, isFromServer, date, scheduleServerId, prepopulated, name, isDeleted) VALUES(?,?,?,?,?,?,?,?,?)", new String[] {location, Integer.toString(color), pre.getString(1), "1", Double.toString(pre.getDouble(0)), pre.getString(2), "1", pre.getString(4), "0"});						
					} else {
						UserDatabase.getDatabase(ctx).execSQL("UPDATE userScheduleItems SET location = ?, duration = ?, date = ?, name = ? WHERE scheduleServerId = ?", new String[] {location, pre.getString(1), Double.toString(pre.getDouble(0)), pre.getString(4), pre.getString(2)});
					}	
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (cur != null) {
						cur.close();
					}
				}			
			}				
		} catch (Exception ex) {
			ex.printStackTrace();
			addToSyncLog(ex.getMessage());
		} finally {
			if (pre != null) {
				pre.close();
			}
		}
	}
	
	/**
	 * Requires the handler, which sync creates before calling this. The dialog is built on the
	 * handler's thread. Cancelling sets the shared flag and swaps in an indeterminate dialog that
	 * postSync later dismisses.
	 */
	public static void displayProgressDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
		    	progressDialog = new ProgressDialog(syncContext);
		    	progressDialog.setMessage(localizeString(syncContext, "Downloading Updates") + "\n" + localizeString(syncContext, "Please wait...") + "\n" + localizeString(syncContext, "backButtonCancel", "Press back to cancel."));
		    	progressDialog.setIndeterminate(false);
		    	progressDialog.setCancelable(true);
		    	progressDialog.setMax(100);
		    	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelled = true;
						progressDialog = ProgressDialog.show(syncContext, localizeString(syncContext, "Please wait..."), localizeString(syncContext, "Cancelling..."), true);
					}
		    	});
		    	
		    	progressDialog.show();
			}
		});
	}
	
	/**
	 * Saves the registrant cursor through syncContext, so a context must be set first.
	 */
	public static void updatePreferences(int sync) {
		nextSinceValue = sync;
		
		SharedPreferences sharedPreferences = ShellUtils.getSharedPreferences(syncContext, "LeadPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putInt("NextSince", nextSinceValue);
		editor.commit();
	}
	
	public static void restorePreferences() {
		SharedPreferences sharedPreferences = ShellUtils.getSharedPreferences(syncContext, "LeadPreferences", Context.MODE_PRIVATE);
		// The second argument is a default value to use if the preference can't be found
		nextSinceValue = sharedPreferences.getInt("NextSince", 0);
	}
	
	/**
	 * Assigns the shared syncContext, which doSync and postSync also read, and then fetches.
	 */
	public static void getRegistrants(Context ctx) {
		syncContext = ctx;
		
		getRegistrants();
	}
	
	/**
	 * Fetches registrants after the stored cursor and upserts each one by serverId in one
	 * transaction. The new cursor is saved only after the transaction ends without an exception.
	 */
	private static void getRegistrants() {
		
		restorePreferences();
		
		SQLiteDatabase db = UserDatabase.getDatabase(syncContext);
		db.execSQL("CREATE TABLE IF NOT EXISTS registrants (rowid INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, lastName TEXT, serverId TEXT, data TEXT)");

		String authURL = getServerUrl(syncContext) +"/"+ abbreviation(syncContext)+ "/registrants?since=" +nextSinceValue;

		try {
			URL url = new URL(authURL);
			HttpURLConnection c = ((HttpURLConnection) url.openConnection());
			c.setConnectTimeout(10 * 1000);
			c.setReadTimeout(60 * 1000);
			c.setRequestMethod("GET");
			c.connect();

	        ByteArrayOutputStream sb = new ByteArrayOutputStream();

	        InputStream in = c.getInputStream();
	        byte[] buf = new byte[1024];
	        while (true) {
	        	int rd = in.read(buf);
	        	if (rd <= 0) {
	        		break;
	        	}
	        	sb.write(buf, 0, rd);
	        }		

	        JSONObject jsonResult = new JSONObject(sb.toString("UTF-8"));
	        int newNextSince = jsonResult.getInt("next_since");
	        
	        JSONArray registrantsArray = jsonResult.getJSONArray("registrants"); 
	        db.beginTransaction();
	        try {
	        
	        for (int i = 0; i < registrantsArray.length(); i++) {
	             JSONObject registrant = (JSONObject) registrantsArray.get(i);

	             ContentValues cv = new ContentValues();
	             cv.put("firstName", registrant.getString("first_name"));
	             cv.put("lastName", registrant.getString("last_name"));
	             cv.put("serverId", registrant.getString("id"));
	             cv.put("data", registrant.getString("data"));
	             
		         if (UserDatabase.queryHasResults(syncContext, "SELECT rowid FROM registrants WHERE serverId = ?", new String[] {registrant.optString("id")})) {
		        	 db.update("registrants", cv, "serverId = ?", new String [] {registrant.optString("id")});
		         } else {
		             db.insertWithOnConflict("registrants", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		         }	             
	        	 
	 			// Runs inside the transaction for each registrant, so a matching lead is captured
	 			// again with the fresh data.
	 			updateLead(cv, syncContext);
	        }
	        db.setTransactionSuccessful();
	        } finally {
	        	db.endTransaction();
	        }
	
	        UserDatabase.getDatabase(syncContext);
	        
	        updatePreferences(newNextSince);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * A registrant matches a lead when its serverId equals the md5 of the abbreviation followed by
	 * the badge id. For abbreviation abc and badge 123, the hash of "abc123" is compared.
	 */
	public static void updateLead(ContentValues cv, Context ctx) {
		
    	String serverId = cv.getAsString("serverId");
    	
    	Cursor cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT badgeId FROM leads", null);
		
		while (cursor.moveToNext()) {
			String hashedKey = Utils.md5(abbreviation(ctx) + cursor.getString(0));			
			if (serverId.equals(hashedKey)) {				
				CaptureLeads.captureLead(cursor.getString(0), ctx, true);
			}			
		}
		
		cursor.close();
	}
	
	public static void addRegistrant(SQLiteDatabase db, String firstName, String lastName, String serverId, String data) {
		ContentValues values = new ContentValues();
		values.put("firstName", firstName);
		values.put("lastName", lastName);
		values.put("serverId", serverId);
		values.put("data", data);
		db.insert("registrants", null, values);				
	}

	/**
	 * Seconds between banner rotations from features.bannerRotationTime; 30 when missing.
	 */
	public static long bannerRefreshPeriod(Context ctx) {
		JSONObject features = getShowRecord(ctx).optJSONObject("features");
		return features != null ? features.optLong("bannerRotationTime", 30L) : 30L;
	}

	/**
	 * Even with both flags false, getShowRecord still falls back to a download when the local
	 * copies fail.
	 */
	public static boolean showRecordExists(Context ctx) {
		return getShowRecord(ctx, false, false) != null;
	}

	/**
	 * Reads the show record, or the shell data for shell builds. The features value overrides the
	 * default. A beta feature turns on only when the result is still false and the user opted into
	 * beta: leads false in features, true in betaFeatures and beta on gives true.
	 */
	public static boolean isFeatureEnabled(Context ctx, String name, boolean defaultValue) {
		JSONObject showRecord = null;
		if (abbreviation(ctx) != null && abbreviation(ctx).length() > 0) {
			showRecord = getShowRecord(ctx);
		} else if (slug(ctx) != null && slug(ctx).length() > 0) {
			showRecord = ShellUtils.getShellData(ctx);
		}
		
		if (showRecord != null) {
			JSONObject features = showRecord.optJSONObject("features");
			JSONObject betaFeatures = showRecord.optJSONObject("betaFeatures");
			if (features != null) {
				defaultValue = features.optBoolean(name, defaultValue);
			}
			// beta features are only on when the user opted into beta
			if (!defaultValue && betaFeatures != null && betaFeatures.optBoolean(name, false)) {
				defaultValue = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getBoolean("beta", false);
			}
		}
		
		return defaultValue;
	}

	/**
	 * The feature value is read as an int; the default is used without a record or key.
	 */
	public static int colorNamed(Context ctx, String name, int defaultColor) {
		int color = defaultColor;
		JSONObject showRecord = getShowRecord(ctx);
		if (showRecord != null) {
			JSONObject features = showRecord.optJSONObject("features");
			if (features != null) {
				color = features.optInt(name, defaultColor);
			}
		}
		return color;
	}

	/**
	 * Reads a top-level key, not one under features. Missing, zero or negative values and any
	 * error keep the default; 0 for forcedSyncHours keeps 8.
	 */
	public static float positiveFloatNamed(Context ctx, String name, float defaultFloat) {
		try {
			JSONObject showRecord = getShowRecord(ctx, false, false);
			float value = (float) showRecord.optDouble(name, defaultFloat);
			if (value > 0.0F) {
				defaultFloat = value;
			}
		} catch (Exception e) {}
		return defaultFloat;
	}

	/**
	 * An Android-specific buttonOrder wins over the general one; an empty array is returned when
	 * neither exists.
	 */
	public static String[] buttonOrder(Context ctx) {
		
		JSONObject show = getShowRecord(ctx);
		
		JSONObject features = show.optJSONObject("features");
		
		JSONObject androidFeatures = features.optJSONObject("android");
		JSONArray buttonOrder = null;
		if (androidFeatures != null && androidFeatures.has("buttonOrder")) {
			buttonOrder = androidFeatures.optJSONArray("buttonOrder");
			
		} else if (features.has("buttonOrder")) {
			buttonOrder = features.optJSONArray("buttonOrder");
			
		}
		
		String[] buttons;
		if (buttonOrder != null) {
			buttons = new String[buttonOrder.length()];
			for (int i = 0; i < buttons.length; i++) {
				buttons[i] = buttonOrder.optString(i);
			}
		} else {
			buttons = new String[] {};
			
		}
		
		return buttons;
	}

	/**
	 * Synchronize static data with server on a background thread.
	 * 
	 * @param callback A method to call when the task is complete.
	 */
	public static void sync(Context ctx, Delegate callback, boolean showProgress) {
		
		clearSyncLog();
		addToSyncLog("Sync");
		
		if (handler == null) {
			handler = new Handler();
		}
		
		// Set before the thread starts, so doSync and postSync see this run's callback and
		// context.
		syncCallback = callback;
		syncContext = ctx;
		
		ScreenRenderer.queueDashboardRefresh(ctx);
		
		// make sure our image stuff is ready to go
		SyncEngine.createDisplayImageOptions();
		
		// doSync runs on its own thread. The handler was created on this thread, which therefore
		// needs a looper.
		Thread thread =  new Thread(null, doSync, "Synchronizer");
		thread.start();
		
		if (showProgress) {
			displayProgressDialog();
		}
	}

    /**
     * The text is its own key.
     */
    public static String localizeString(Context ctx, String original) {
    	return localizeString(ctx, original, original, null);	
    }
    
    public static String localizeString(Context ctx, String key, String original) {
    	return localizeString(ctx, key, original, null);	
    }
    
    /**
     * Looks up custom captions. The context-qualified key "{context}key" wins, so context "menu"
     * and key "Maps" tries "{menu}Maps" first. For a show, null is returned when no caption is
     * found. The shell branch falls back to the given original instead.
     */
    private static String transmogrifyCaption(Context ctx, String key, String original, String captionContext) {
    	if (abbreviation(ctx) != null) {
			JSONObject show = getShowRecord(ctx);
			if (show != null && show.has("custom_captions")) {
				JSONObject captions = show.optJSONObject("custom_captions");
				
				// a context-specific caption wins over the plain one
				String finalized = null;
				if (captionContext != null) {
		            finalized = captions.optString("{"+captionContext+"}"+key, null);
				}
				
				if (finalized == null) {
					finalized = captions.optString(key, null);
				}
				
				if (finalized != null && finalized.length() > 0) {
					return finalized;
				}
			}
			
		} else if (slug(ctx) != null) {
			JSONObject shell = ShellUtils.getShellData(ctx);
			if (shell != null) {
				JSONObject settings = shell.optJSONObject("settings");
				if (settings != null) {
					JSONObject captions = settings.optJSONObject("custom_captions");
					if (captions != null) {
			            String finalized = null;
			            if (captionContext != null) {
			            	finalized = captions.optString("{"+captionContext+"}"+key, null);
			            }
			            if (finalized == null) {
			            	finalized = captions.optString(key, null);
			            }
			            if (finalized == null || finalized.length() <= 0) {
			            	finalized = original;
			            }
			            return finalized;
			
					}
				}
			}
	    }
		
		return original;
    }
    
    /**
     * Replaces %%SHOWNAME%% and %%SCHEME%% first, then localizes the whole template as a single
     * key unless caption masking is on.
     */
    public static String localizeTemplate(Context ctx, String tpl, String captionContext) {
    	
    	String conferenceName = "";
    	if (abbreviation(ctx) != null && abbreviation(ctx).length() > 0) {
    		conferenceName = getShowName(ctx);
    	} 
    	
    	tpl = tpl.replace("%%SHOWNAME%%", localizeString(ctx, conferenceName, conferenceName, captionContext));
    	tpl = tpl.replace("%%SCHEME%%", urlscheme(ctx));
    	
    	boolean rot = false;
		if (isDevMode(ctx)) {
		    SharedPreferences settings = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		    rot = settings.getBoolean("rot", false);
		}    	
    	
		if (!rot) {
			tpl = localizeString(ctx, tpl, tpl, captionContext);
		}
		
		return tpl;
    }
    
    public static void localizeStringSync(Context ctx, String key, String original, LocalizeStringListener listener) {
    	new LocalizeStringSync(ctx, key, original, listener).execute();
    }
    
    public static void localizeStringSync(Context ctx, String key, String original, String captionContext, LocalizeStringListener listener) {
    	new LocalizeStringSync(ctx, key, original, captionContext, listener).execute();
    }

    /**
     * The caption-masking setting applies only in dev mode. With it on, a null original gives
     * "NULL", and a null context gives one asterisk per character. A non-null context is returned
     * unchanged. The captionContext variable doubles as the result.
     */
    public static String localizeString(Context ctx, String key, String original, String captionContext) {

		boolean rot = false;
		if (isDevMode(ctx)) {
		    SharedPreferences settings = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		    rot = settings.getBoolean("rot", false);
		}
		
		// in dev mode, "rot" masks captions so untranslated strings stand out
		if (rot) {
			if (original == null) {
				captionContext = "NULL";
			
			} else {
				StringBuffer sb = new StringBuffer();
				if (captionContext == null) {
					for (int x = 0; x < original.length(); x++) {
						sb.append("*");
					}
					captionContext = sb.toString();
				}
			}
			
		} else {
			// A caption override becomes both the key for the strings lookup and its fallback;
			// without one, the key is looked up and the original is the fallback.
			String newCaption = transmogrifyCaption(ctx, key, null, captionContext);				
	    	String localizedVersion = newCaption;
	    	if (newCaption == null) {
	    		newCaption = key;
	    		localizedVersion = original;
	    	}
			
			String localizedResource = localizedStringResource(ctx, newCaption);
			// A non-empty strings-table value replaces both.
			if (localizedResource != null && localizedResource.length() > 0) {
				localizedVersion = localizedResource;
			}
			
			// every second component between %% markers is a placeholder
			String[] components = localizedVersion.split("%%");
			
			// Splitting on %% puts literal text at even indexes and placeholders at odd ones. "Tap
			// %%SHOWNAME%% now" gives ["Tap ","SHOWNAME"," now"], and "Hi %%SCHEME%%" gives ["Hi
			// ","SCHEME"] because trailing empty parts are dropped.
			if (components.length == 1) {
				captionContext = localizedVersion;	
				
			} else {
		
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < components.length; i++) {
					
					sb.append(components[i]);
					
					// The second increment moves to the placeholder; the loop's own increment then
					// moves past it.
					i++;
					
					if (i < components.length) {		
						if ("SCHEME".equals(components[i])) {
							sb.append(urlscheme(ctx));
						} else if ("ABOUTSHOW".equals(components[i])) {
							sb.append(localizeString(ctx, "About %@").replace("%@", getShowName(ctx)));
						} else if ("ALERTCOUNT".equals(components[i])) {
							// Counts alerts already dated in the past, flagged for Android and not
							// found in userReadAlerts.
							Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ? and android <> 0", 
									new String[] {Long.toString((new Date().getTime())/1000)});
							
							int unreadCount = 0;
							while(c.moveToNext()) {
								if (!UserDatabase.queryHasResults(ctx, "SELECT rowId FROM userReadAlerts WHERE alertServerId = ?", new String[] {c.getString(0)})) {
									unreadCount++;
								}
							}
							c.close();
							
							sb.append(unreadCount);
						} else if ("SHOWNAME".equals(components[i])) {
							sb.append(getShowName(ctx));
						} else {
							// An unknown placeholder is localized as a key of its own.
							sb.append(localizeString(ctx, components[i]));
						}
						
					}
				}
				captionContext = sb.toString();
		
			}
		}

		return captionContext;
    }
	
	
	public interface UnlockDelegate {
		public void unlockFinished(Context context, Boolean isUnlocked, String[] newFeatures);
	}

    /**
     * Returns null without an abbreviation. Otherwise it tries four lookups in order: show and
     * user language, show and en, global and user language, global and en. It returns "" when none
     * match, which callers treat as no override.
     */
    public static String localizedStringResource(Context ctx, String key) {
		if (abbreviation(ctx) == null)
			return null;
		
		Cursor c;
		String s = "";
		try	{
			String language = getLanguageCode(ctx);
	        c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM strings WHERE name = ? AND showAbbreviation = ? AND language = ?",
	        		new String[] { key, abbreviation(ctx), language });
	        if (c.moveToFirst())	{
	        	s = c.getString(0);
	        	c.close();
	        } else {
	        	c.close();
	        	c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM strings WHERE name = ? AND showAbbreviation = ? AND language = 'en'",
	            		new String[] { key, abbreviation(ctx) });
	        	if (c.moveToFirst())	{
	            	s = c.getString(0);
	            	c.close();
	            } else {
	            	c.close();
	            	c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM strings WHERE name = ? AND showAbbreviation is null AND language = ?",
		            		new String[] { key, language });
		        	if (c.moveToFirst())	{
		            	s = c.getString(0);
		            	c.close();
		            } else {
		            	c.close();
		            	c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM strings WHERE name = ? AND showAbbreviation is null AND language = 'en'",
			            		new String[] { key });
			        	if (c.moveToFirst())	{
			            	s = c.getString(0);
			            	c.close();
			            } else {
			            	c.close();
			            }
		            }
	            }
	        }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        return s;
    }

/**
 * Uses features.locked[library] when present, otherwise the default. A locked feature is freed
 * when its name is in the stored unlocked features list. Without a show record, the default is
 * returned as it is.
 */
public static boolean isFeatureLocked(Context ctx, String library, boolean defaultLocked) {
            boolean lockedFeature = defaultLocked;
		
            JSONObject json = getShowRecord(ctx);
            if(json != null) {
                JSONObject features = json.optJSONObject("features");
                if (features != null) {
                    JSONObject locked = features.optJSONObject("locked");
                    if (locked != null) {
                        lockedFeature = locked.optBoolean(library, defaultLocked);
                    }
                }

		if (lockedFeature) {
			SharedPreferences myPrefs = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE);
			if (myPrefs.contains("features")) {
				String[] st = myPrefs.getString("features", "").split(",");
				for (String feature: st)	{
					if (feature.equals(library))	{
						lockedFeature = false;
						break;
					}
				}
			}
		}
            }
		
		return lockedFeature;
	
}

    /**
     * On an OK result, the new features are added to the stored list and the delegate learns of
     * success. A dialog appears if the wanted feature was not among them, and the unlock state is
     * cleared. On failure, or on any exception including a null reply, the code prompt opens again
     * for the same feature and delegate.
     */
    public static void finishUnlock(JSONObject resultJSON) {
    	try {
			if (resultJSON.optString("result").equals("OK")) {
				JSONArray newFeatures = resultJSON.optJSONArray("features");
				boolean lockAcceptedForThisFeature = false;
				String[] newFeaturesArray = null;
	            if (newFeatures != null) {
	            	SharedPreferences myPrefs = ShellUtils.getSharedPreferences(unlockContext, "FM_Profile", Context.MODE_PRIVATE);
		            String features = myPrefs.getString("features", "");
		            newFeaturesArray = new String[newFeatures.length()];
		            for (int i = 0; i < newFeatures.length(); i++) {
		            	String feature = newFeatures.getString(i);
		            	if (features.length() > 0) features += ",";
		            	features += feature;
		            	newFeaturesArray[i] = feature;
		            	if (featureName != null) {
		            		// Once a returned feature matches, the flag stays true for the rest of
		            		// the loop.
		            		if (lockAcceptedForThisFeature || featureName.equals(feature)) {
		            			lockAcceptedForThisFeature = true;
		            		} else {
		            			lockAcceptedForThisFeature = false;
		            		}
		            	}
		            }
		            SharedPreferences.Editor editor = myPrefs.edit();
		            editor.putString("features", features);
		            editor.commit();
	            }
	            // The delegate is told before the wrong-feature dialog, with the newly unlocked
	            // names.
	            if (unlockDelegate != null) unlockDelegate.unlockFinished(unlockContext, true, newFeaturesArray);
	            if (!lockAcceptedForThisFeature && featureName != null) {
	            	new AlertDialog.Builder(unlockContext)
					.setTitle(localizeString(unlockContext, "Code Accepted"))
					.setMessage(localizeString(unlockContext, "validCodeWrongFeature", "The code entered is valid, but did not unlock the feature you were trying to use. If you have another code, please try it."))
					.setNeutralButton(localizeString(unlockContext, "OK"), null)
					.create().show();
	            }
	            unsetAllUnlockVariables();
	            return;
			} else {
				if (unlockDelegate != null) unlockDelegate.unlockFinished(unlockContext, false, new String[0]);
				 Toast.makeText(unlockContext, localizeString(unlockContext, "Error Unlocking Features") +
	            		": " + localizeString(unlockContext, resultJSON.getString("message")), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    	
    	handleUnlock(unlockContext, featureName, unlockDelegate);
    }
    
    public static void unsetAllUnlockVariables() {
    	unlockCode = null;
    	unlockContext = null;
    	unlockDelegate = null;
    	featureName = null;
    }
    
    /**
     * Stores the attempt in static fields read by UnlockAPITask and finishUnlock, then starts the
     * request.
     */
    public static void callUnlockAPI(Context context, String unlockCode, String featureName, UnlockDelegate delegate) {
		unlockContext = context;
		SyncEngine.unlockCode = unlockCode;
		SyncEngine.featureName = featureName;
		unlockDelegate = delegate;
	    UnlockAPITask unlockTask = new UnlockAPITask();
	    unlockTask.execute();
    }
    
    /**
     * After connectivity is confirmed, asks for a code. The message comes from a caption keyed
     * "lockedFeature:<name>" when one exists, otherwise the generic text. OK sends the code
     * through callUnlockAPI.
     */
    public static void handleUnlock(final Context ctx, final String featureName, final UnlockDelegate delegate) {
	ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {

		@Override
		public void onConnectionEstablished() {
			String message = localizeString(ctx, "lockedFeature:" + featureName, "");
			if (message.length() == 0) message = localizeString(ctx, "lockedFeature", "This feature requires permissions to use. If you have an access code, please enter it below.");
			View textEntryView = LayoutInflater.from(ctx).inflate(R.layout.unlock_dialog, null);
			 TextView explanationField = (TextView) textEntryView.findViewById(android.R.id.text1);
			 explanationField.setText(message);
			 final EditText usernameField = (EditText) textEntryView.findViewById(R.id.username);
			 usernameField.setVisibility(View.GONE);
			 final EditText tv = (EditText) textEntryView.findViewById(R.id.unlock_code);
			 new AlertDialog.Builder(ctx)
			 .setTitle(localizeString(ctx, "Enter Code"))
			 .setView(textEntryView)
			 .setPositiveButton(localizeString(ctx, "OK"), new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int whichButton) {
			    	 String unlockCode = tv.getText().toString();
			    	 callUnlockAPI(ctx, unlockCode, featureName, delegate);
			    	 
			     }
			 })
			 .setNegativeButton(localizeString(ctx, "Cancel"), null)
			 .create().show();
		}
		
	});
    }

    /**
     * The build resource wins when it is non-empty; otherwise the fm_abbreviation preference,
     * which handleMsaUpdates can change or remove. Returns null for a null context.
     */
    public static String abbreviation(Context ctx)	{
    	return ctx != null ? (ctx.getString(R.string.fm_abbreviation).length() == 0 ? ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("fm_abbreviation", null) : ctx.getString(R.string.fm_abbreviation)) : null;
    }
    
    /**
     * The stored urlscheme preference wins over the build's short code.
     */
    public static String urlscheme(Context ctx)	{
    	if (ctx == null) return null;
    	return ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).contains("urlscheme") ? ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("urlscheme", ctx.getString(R.string.fm_shortcode)) : ctx.getString(R.string.fm_shortcode);
    }
    
    /**
     * The build resource wins when non-empty; otherwise the fm_slug preference, "" when unset.
     */
    public static String slug(Context ctx)	{
    	if (ctx == null) return null;
    	return ctx.getString(R.string.fm_slug) != null && ctx.getString(R.string.fm_slug).length() == 0 ? ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("fm_slug", "") : ctx.getString(R.string.fm_slug);
    }
    
    /**
     * Schedules one upload two minutes (120,000 ms) ahead. Each call cancels the pending one, so a
     * burst of calls leads to a single upload two minutes after the last.
     */
    public static void setScheduleUpdateTimer(final Context ctx) {
        if (timer == null) {
        	System.out.println("Setting new update timer");
            timer = new Timer("scheduleUpdate");
        } else {
        	System.out.println("Cancelling old timer, creating new one");
            timer.cancel();
            timer = new Timer("scheduleUpdate");
        }
        TimerTask updateTask = new TimerTask()
        {
           
            @Override
            public void run() {
            	System.out.println("Sending user information");
                sendUserInformation(ctx);
            }
           
        };
        System.out.println("Scheduling task");
        timer.schedule(updateTask, 1000 * 60 * 2);
    }

    /**
     * Rebuilds both theme maps from theme.json and starts background downloads for each resource
     * and each http resource variable. A missing theme throws, and that is logged.
     */
    public static void cacheThemeResources(Context ctx) {
        try {
            JSONObject json = getThemeJson(ctx);
            JSONObject resources = json.getJSONObject("theme").getJSONObject("resources");
            Iterator<String> iter = resources.keys();
            themeResources = new HashMap<String,String>();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = resources.optString(key);
                themeResources.put(key, value);
                cacheResource(ctx, value, true);
            }
            themeVariables = new LinkedHashMap<String,ThemeVariable>();
            JSONArray variables = json.getJSONObject("manifest").getJSONArray("variables");
            for (int i = 0; i < variables.length(); i++) {
                ThemeVariable variable = new ThemeVariable(variables.optJSONObject(i));
                themeVariables.put(variable.name, variable);
                if (isResourceVariable(variable)) {
                    if (variable.value.startsWith("http://"))
                        cacheResource(ctx, variable.value, true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            addToSyncLog(ex.getMessage());
        }
    }

    /**
     * Same maps as cacheThemeResources, but nothing is downloaded.
     */
    public static void cacheShellThemeResources(Context ctx) {
        try {
            JSONObject json = getThemeJson(ctx);
            JSONObject resources = json.getJSONObject("theme").getJSONObject("resources");
            Iterator<String> iter = resources.keys();
            themeResources = new HashMap<String,String>();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = resources.optString(key);
                themeResources.put(key, value);
            }
            themeVariables = new LinkedHashMap<String,ThemeVariable>();
            JSONArray variables = json.getJSONObject("manifest").getJSONArray("variables");
            for (int i = 0; i < variables.length(); i++) {
                ThemeVariable variable = new ThemeVariable(variables.optJSONObject(i));
                themeVariables.put(variable.name, variable);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            addToSyncLog(ex.getMessage());
        }
    }

    /**
     * Streams the URL into the files directory under the given name; failures are only printed.
     */
    public static void downloadResource(Context ctx, String fileUrl, String fileName) {
    	try {
	        URL url = new URL(fileUrl);
	        URLConnection connection = url.openConnection();
	        InputStream is = connection.getInputStream();
	        BufferedInputStream bis = new BufferedInputStream(is);
	        
	        FileOutputStream fos = new FileOutputStream(new File(ShellUtils.getFilesDir(ctx), fileName));
	        byte[] buffer = new byte[1024];
	        int bufferLength = 0; //used to store a temporary size of the buffer
	        while ( (bufferLength = bis.read(buffer)) > 0 ) { 
	        	fos.write(buffer, 0, bufferLength);
	        }
	        fos.flush();
	        fos.close();
	        bis.close();
	        is.close();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

/**
 * Uses the newer of the template and show-record theme timestamps. With 100 and 150 against a
 * stored 120, 150 is newer, so the CSS and native settings are recached and 150 is stored. A
 * missing CSS file or theme preference also forces a recache.
 */
private static void checkForThemeUpdates(Context ctx, JSONObject script) {
    try {
        long tplTimestamp = script.getLong("timestamp");
        SharedPreferences preferences = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
        long showRecordTimestamp = 0;
        try	{
            showRecordTimestamp = showRecord.optJSONObject("features").optJSONObject("themeSettings").optLong("timestamp");
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        
        long lastThemeTimestamp = tplTimestamp >= showRecordTimestamp ? tplTimestamp : showRecordTimestamp;
        
        File cssFile = new File(ShellUtils.getFilesDir(ctx), "theme.css");
        if (lastThemeTimestamp > preferences.getLong("themets", 0)
            || !cssFile.exists()
            || preferences.getString("themeBackground", null) == null
            || preferences.getString("themeButtonColor", null) == null) {
            preferences.edit().putLong("themets", lastThemeTimestamp).commit();
            cacheThemeCSS(ctx, cssFile);
            cacheNativeResources(ctx, showRecord.getJSONObject("features").getJSONObject("themeSettings"));
        }
    } catch (Exception ex) {
        ex.printStackTrace();
    }
}

/**
 * The button color comes from themeSettings or the manifest default and always gets a leading #.
 * The background name is taken from between [[ and ]], so "url([[bg-main]])" gives "bg-main.png".
 * The default is bg-body-img.png.
 */
private static void cacheNativeResources(Context ctx, JSONObject themeSettings)	{
    try {
        SharedPreferences.Editor editor = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit();
        JSONArray variables = getThemeJson(ctx).getJSONObject("manifest").getJSONArray("variables");
        String rgb = "";
        if (!themeSettings.has("btn-color")) {
            for (int i = 0; i < variables.length(); i++) {
                JSONObject variable = variables.getJSONObject(i);
                if ("btn-color".equals(variable.optString("name"))) {
                    rgb = variable.getString("default");
                    break;
                }
            }
        } else {
            rgb = themeSettings.optString("btn-color");
        }
        if (rgb.startsWith("#"))
            editor.putString("themeButtonColor", rgb);
        else
            editor.putString("themeButtonColor", "#" + rgb);
        
        if (themeSettings.has("dashboard-img")) {
            String dashboardImg = themeSettings.getString("dashboard-img");
            String name = dashboardImg.substring(dashboardImg.indexOf("[[") + 2, dashboardImg.indexOf("]]"));
            editor.putString("themeBackground", name + ".png");
        } else {
            editor.putString("themeBackground", "bg-body-img.png");
        }
        editor.commit();
    } catch (Exception ex)	{
        ex.printStackTrace();
    }
    
    // Precache all product images
    Cursor pictureCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT url, thumbnail FROM productPictures WHERE url IS NOT NULL", null);
    while (pictureCursor.moveToNext())	{
        try {
            ImageCaching.cacheURL(ctx, pictureCursor.getString(0), null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (!pictureCursor.isNull(1))	{
            try {
                ImageCaching.cacheURL(ctx, pictureCursor.getString(1), null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}

/**
 * Saves the raw CSS to theme.css, then writes a copy to dashboardCSS with each [[key]] placeholder
 * replaced by the resource's local path. A resource not yet downloaded gets its remote URL
 * instead.
 */
private static void cacheThemeCSS(Context ctx, File cssFile) {
    try	{
        URL u = new URL(getServerUrl(ctx) + "/" + abbreviation(ctx) + "/settings/css?theme_name=" + getThemeName(ctx));
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(60000);
        c.setRequestMethod("GET");
        c.connect();
        StringBuilder sb = new StringBuilder();
        InputStream in = c.getInputStream();
        BufferedReader stream = new BufferedReader(new InputStreamReader(in,"UTF-8"));
        String result = "";
        
        
        String nl = null;
        while ((nl = stream.readLine()) != null) {
            sb.append(nl);
        }
    
            result = sb.toString();
            cssFile.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(cssFile);
            fos.write(result.getBytes("UTF-8"));
            fos.close();	
        
        if (tplSource == null)	{
            try {
                tplSource = new JSONObject(getThemeData(ctx));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        JSONObject resources = tplSource.getJSONObject("resources");
        Iterator<String> iter = resources.keys();
        
        // Replace [[key]] placeholders with local resource paths
        while (iter.hasNext()) {
            String key = iter.next();
            String localUrl = getThemeResourceUrlLegacy(ctx, key);
            result = result.replace("[[" + key + "]]", localUrl);
        }
        
        SharedPreferences preferences = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("dashboardCSS", result);
        editor.commit();
    } catch (Exception ex) {
        ex.printStackTrace();
    }
}
    /**
     * Returns the raw saved CSS, with placeholders not replaced, or null when it cannot be read.
     */
    public static String getThemeCSS(Context ctx) {
    	String result = null;
    	try {
        	File cssFile = new File(ShellUtils.getFilesDir(ctx), "theme.css");
        	BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream(cssFile), "UTF-8"));
            StringBuilder sb = new StringBuilder();
    		String line = null;

    		while ((line = stream.readLine()) != null) {
    			sb.append(line).append('\n');
    		}

    		stream.close();
    		result = sb.toString();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return result;
    }

    public static String getThemeResourceUrl(Context ctx, String name) {
        return getThemeResourceUrl(ctx, name, null);
    }

    /**
     * Resolves in order: an object-specific variable "obj_<id>_<name>", a variable, a resource,
     * then the name itself. Name logo with object 42 tries obj_42_logo first. A cached or bundled
     * file URL is returned when one exists. Otherwise a download is queued and the remote URL
     * returned.
     */
    public static String getThemeResourceUrl(Context ctx, String name, String objectId) {
        try {
            if (themeResources == null) getThemeResourceUrls(ctx);
            if (themeVariables == null) getThemeVariables(ctx);
            String url = name;
            if (themeVariables.containsKey(name)) {
                if (objectId != null && themeVariables.containsKey("obj_" + objectId + "_" + name)) {
                    url = themeVariables.get("obj_" + objectId + "_" + name).value;
                } else {
                    url = themeVariables.get(name).value;
                }
            } else 
            if (themeResources != null && themeResources.containsKey(name)) {
                url = themeResources.get(name);
            }
            String fileUrl = cachedFileURL(ctx, getResourceFileName(url));
            if (fileUrl == null) {
                cacheResource(ctx, url);
                return url;
            } else {
                return fileUrl;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    public static String getThemeResourceUrlLegacy(final Context ctx, String name) {
        try	{
            if (tplSource == null)	{
                try	{
                    tplSource = new JSONObject(getThemeData(ctx));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            String url = tplSource.getJSONObject("resources").getString(name);
            // The name keeps its leading slash, which File joins onto the directory without harm.
            final String fileName = url.substring(url.lastIndexOf("/"), url.length());
            File file = new File(ShellUtils.getFilesDir(ctx), fileName);
                                    
            // Returns the local path when the file exists; otherwise it starts a background
            // download and returns the remote URL for this call.
            if (file.exists())
                url = file.getAbsolutePath();
            else	{
                final String s = url;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SyncEngine.downloadResource(ctx, s, fileName);
                    }
                });
                thread.start();
            }
            
            return url;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
	
	/**
	 * Quick bar images are cached only when the quick bar is enabled, which it is by default. Bare
	 * names get a fixed base URL. One bad item is skipped without stopping the rest.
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
	
	/**
	 * Caches every speaker picture; the cursor is closed in finally.
	 */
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
	 * Queues every exhibitor logo for caching.
	 */
	public static void cacheExhibitorLogos(Context ctx) {
		Cursor logos = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT logoURL, name FROM exhibitors WHERE logoURL IS NOT NULL", null);
		while (logos.moveToNext()) {
			ImageCaching.cacheURL(ctx, logos.getString(0), null);
		}
		logos.close();
	}
	
	
	/**
	 * Image questions store their image URL in the question text.
	 */
	public static void cacheSurveyImages(Context ctx) {
		Cursor images = null;
		try {
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			if (db != null) {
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
	 * Queues product images, then each product picture and its thumbnail, for caching.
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
	
	
	/**
	 * Runs on an AsyncTask, so doSync does not wait for it.
	 */
	private static void cacheScreenResources(Context ctx) {
		new CacheScreenResourcesTask(ctx).execute();
	}
	
	/**
	 * Profile language_code first, then the show's language_code, then "en".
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
	
	/**
	 * The language saved by downloadShowConfig from the show locale, or "en-US".
	 */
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
	 * When the user's language differs from the show locale, it looks for an extended attribute
	 * named name_<language>. With language fr-FR, for example, it tries name_fr-FR. Otherwise it
	 * returns the plain name, or "" without a record.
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
	
	/**
	 * Same localized-name lookup for the current show; "" without an abbreviation or record.
	 */
	public static String getShowName(Context ctx) {
		String showName;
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
	 * Tries a bundled image at the exact screen size, then on tablets the 2048 square cropped to
	 * the safe area. Otherwise it picks the graphics key with the closest aspect ratio that has a
	 * bundled file. On a 1080×1920 screen (0.5625), 640x1136 (0.563) beats 768x1024 (0.75).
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
						// Keys have the form name_WxH; the dimensions follow the first underscore.
						String index = key.substring(key.indexOf("_") + 1);
						String[] dim = index.split("x");
						float cRatio = Float.parseFloat(dim[0]) / Float.parseFloat(dim[1]);
						boolean safeAreaBased = (Float.parseFloat(dim[0]) == 2048 && Float
								.parseFloat(dim[1]) == 2048);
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
							if (diff == 0) {
								break;
							}
						} else {
							if (Math.abs(ratio - cRatio) < diff) {
								Bitmap newbmScaled = getBuildImage(ctx, key);
								if (newbmScaled == null) {
									continue;
								}
								// The previous choice is recycled before it is replaced, so only
								// one large bitmap is held.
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
	 * Scales the 2048 art so that its middle 1152 pixels span the screen's short side, then cuts a
	 * centered square. A 1080-wide screen gives ratio 0.9375 and a 1920 px square.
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
	 * Decodes cache/<name> from the assets; null when missing or undecodable.
	 */
	public static Bitmap getBuildImage(Context ctx, String fileName) {
		Bitmap bmScaled = null;
		try {
			AssetManager assetManager = ctx.getAssets();
			InputStream istr = assetManager.open("cache/" + fileName);
			bmScaled = BitmapFactory.decodeStream(istr);
			istr.close();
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

	/**
	 * Queues a load for image_WxH. With cacheOnly false and the URL present, returns the decoded
	 * disk-cached bitmap, or the URL when it is not yet cached. The swapped WxH key is only
	 * queued. With cacheOnly, or with no URL for the first key, the result is null.
	 */
	@SuppressWarnings("deprecation")
	public static Object cacheFullScreenImage(Context ctx, int screenWidth, int screenHeight, String image, JSONObject graphics, boolean cacheOnly) {
		Object fullBitmapResult = null;
		
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(getImageLoaderConfig(ctx));
		
		String key = image + "_" + Integer.toString(screenWidth) + "x" + Integer.toString(screenHeight);
		String imageUrl = graphics.optString(key);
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
	
	/**
	 * Activity contexts report the display's full real size; others report display metrics.
	 */
	public static int getScreenWidth(Context ctx) {
		int screenWidth;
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
	
	/**
	 * Tries the exact screen size first. A 720×1280 screen in either orientation then tries 1080
	 * or 1920 art scaled to 1280, so 1280×720 asks for 1920×1080. Last comes the 2048 square
	 * cropped as in scaleBySafeArea. A URL result means the art exists but is not cached yet, so
	 * it returns null without trying further.
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap fullScreenImage(Context ctx, String image, JSONObject graphics, boolean cacheOnly) {

		if (graphics == null) {
			return null;
		}

		Object fullBitmapResult = null;
		int screenWidth = getScreenWidth(ctx);
		int screenHeight = getScreenHeight(ctx);

		try {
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
	 * Images are cached on disk only, scaled exactly, decoded as RGB_565 and delivered through a
	 * handler made on the calling thread.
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
	 * Three loader threads; the first context passed is kept.
	 */
	public static ImageLoaderConfiguration getImageLoaderConfig(Context context) {
		if (config == null) {
			config = new ImageLoaderConfiguration.Builder(context).threadPoolSize(3).build();
		}
		return config;
	}
	
	/**
	 * True only when the profile is incomplete and both leadsPreventDownload and leads are
	 * enabled.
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
	
	/**
	 * Offers to open the profile screen.
	 */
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

	/**
	 * Dev mode means both the abbreviation and slug build resources are empty. The result is
	 * cached until resetThemeObjects.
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
	 * Limits are stored as strings; null when missing or not a number.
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
	
	public static boolean hasListFontLimits(Context ctx) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
		return prefs.contains("minListFontSize") && prefs.contains("maxListFontSize");
	}

	
	/**
	 * Copies the show's list font limits into preferences as strings and removes any limit the
	 * show no longer sets. It reads the static record directly and does nothing when it is null.
	 */
	private static void setListFontLimits(Context ctx) {
		if (showRecord != null && showRecord.has("features")) {
			JSONObject features = null;
			try {
				features = showRecord.getJSONObject("features");
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			}
			Double minListFontSize = null;
			Double maxListFontSize = null;
			try {
				if(features.has("minListFontSize")) {
					minListFontSize = features.getDouble("minListFontSize");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				if(features.has("maxListFontSize")) {
					maxListFontSize = features.getDouble("maxListFontSize");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				SharedPreferences settings = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				
				if(minListFontSize == null) {
					if(settings.contains("minListFontSize")) {
						editor.remove("minListFontSize");
					}
				} else {
					editor.putString("minListFontSize", minListFontSize.toString());
				}
				if(maxListFontSize == null) {
					if(settings.contains("maxListFontSize")) {
						editor.remove("maxListFontSize");
					}
				} else {
					editor.putString("maxListFontSize", maxListFontSize.toString());
				}
				editor.commit();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}	
	}

	/**
	 * Staging is used only in dev mode with the staging preference on. A stored custom staging URL
	 * is preferred over the staging resource.
	 */
	public static String getServerUrl(Context ctx) {
		String serverUrl;
		if (isDevMode(ctx) && useStagingServer(ctx)) {
			if (hasCustomStagingAPIUrl(ctx)) {
				serverUrl = getCustomStagingAPIUrl(ctx);
			} else {
				serverUrl= ctx.getString(R.string.server_m_url_staging);				
			}
		} else {
			serverUrl = ctx.getString(R.string.server_m_url);
		}
		return serverUrl;
	}
	
	public static String getServerAPIUrl(Context ctx) {
		return getServerUrl(ctx) + "/api";
	}
	
	private static boolean hasCustomStagingAPIUrl(Context ctx){
		SharedPreferences adminSettings = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		return adminSettings.contains("customStagingAPIUrl");
	}
	
	private static String getCustomStagingAPIUrl(Context ctx){
		SharedPreferences adminSettings = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		return adminSettings.getString("customStagingAPIUrl", null);
	}

	private static boolean useStagingServer(Context ctx) {
		SharedPreferences adminSettings = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		return adminSettings.getBoolean("staging", false);
	}
	
	public static boolean multiPaneEnabled(Context ctx) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		return prefs.getBoolean("multiPane", false);
	}
	
	/**
	 * The theme name is used as a localization key with "{}" as its default, so the theme JSON
	 * comes from captions or the strings table.
	 */
	public static String getThemeData(Context ctx) {
		return getThemeData(ctx, null);
	}
	
	public static String getThemeData(Context ctx, String captionContext) {
		if (isDevMode(ctx) && ShellUtils.getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).contains("fm_theme")) {
			return localizeString(ctx, ShellUtils.getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("fm_theme", null), "{}", captionContext);
		} else {
			return localizeString(ctx, ctx.getString(R.string.fm_theme), "{}", captionContext);
		}
	}
	
	/**
	 * Dev mode can override the theme name through the shell preference fm_theme.
	 */
	public static String getThemeName(Context ctx) {
		if (isDevMode(ctx) && ShellUtils.getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).contains("fm_theme")) {
			return ShellUtils.getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("fm_theme", null);
		} else {
			return ctx.getString(R.string.fm_theme);
		}
	}
	
	public static String getSponsorLaunchNumberOfOpens(Context ctx) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		return prefs.getString("sponsorLaunchNumberOfOpens", null);
	}
	
	public static String getSponsorLaunchNumberOfHours(Context ctx) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		return prefs.getString("sponsorLaunchNumberOfHours", null);
	}
	
	private static void clearSponsorGraphicSettings(Context ctx) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.remove("sponsorLaunchNumberOfOpens");
		e.remove("sponsorLaunchNumberOfHours");
		e.commit();
	}
	
	/**
	 * Copies the two sponsor launch settings from features into preferences, removing any that are
	 * absent. Both are cleared when the record or features are missing or unreadable.
	 */
	private static void setSponsorGraphicSettings(Context ctx) {
		try {
			if (getShowRecord(ctx) != null && getShowRecord(ctx).has("features")) {

				JSONObject features = null;
				try {
					features = getShowRecord(ctx).getJSONObject("features");

				} catch (JSONException e) {
					e.printStackTrace();

					clearSponsorGraphicSettings(ctx);
					addToSyncLog(e.getMessage());
					return;
				}

				if (features != null) {
					SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor e = prefs.edit();

					if (features.has("sponsorLaunchNumberOfOpens")) {
						e.putString("sponsorLaunchNumberOfOpens", features.optString("sponsorLaunchNumberOfOpens"));
					} else {
						e.remove("sponsorLaunchNumberOfOpens");
					}
					if (features.has("sponsorLaunchNumberOfHours")) {
						e.putString("sponsorLaunchNumberOfHours", features.optString("sponsorLaunchNumberOfHours"));
					} else {
						e.remove("sponsorLaunchNumberOfHours");
					}
					e.commit();
				} else {
					clearSponsorGraphicSettings(ctx);
				}

			} else {
				clearSponsorGraphicSettings(ctx);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			addToSyncLog(ex.getMessage());
			FMApplication.handleSilentException(ex);
		}

	}

	/**
	 * Reads theme/id.json once and caches it; null when missing.
	 */
	private static JSONObject getThemeId(Context ctx) {
		if (currentThemeId == null) {

			BufferedReader stream = null;
			try {
				File f = new File(ShellUtils.getFilesDir(ctx), "theme/id.json");
				if (!f.exists()) {
					return null;
				}

				stream = new BufferedReader(new InputStreamReader(
						new FileInputStream(f), "UTF-8"));
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = stream.readLine()) != null) {
					sb.append(line).append('\n');
				}
				
				currentThemeId = new JSONObject(sb.toString());

			}catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (stream != null) {
					IoUtils.closeSilently(stream);
				}
			}
		}
		return currentThemeId;
	}
	
	/**
	 * Shell builds without an abbreviation keep their theme under shell/theme.
	 */
	private static String getThemePath(Context con) {
		String idName = "/theme/";
		if(slug(con).length() != 0 && (abbreviation(con) == null || abbreviation(con).length() < 1)) {
			idName = "/shell/theme/";
		}
		return ShellUtils.getFilesDir(con).getAbsolutePath() + idName;
	}
	
	/**
	 * The theme endpoint is built from the slug for shell builds and from the abbreviation
	 * otherwise.
	 */
	private static String getThemeUrl(Context con) {
		String identifier = abbreviation(con);
		if(slug(con).length() != 0 && (abbreviation(con) == null || abbreviation(con).length() < 1)) {
			identifier = "/" + slug(con) + "/settings/theme";
		} else {
			identifier = "/" + identifier + "/settings/theme";
		}
		return getServerUrl(con) + identifier;
	}
	
	/**
	 * Fetches the server's theme id. When it reports OK and the id differs or theme.json is
	 * missing, it clears the theme caches, writes id.json and downloads theme.json. id.json is
	 * written first, so if the theme download fails afterwards, the next run refetches only if
	 * theme.json is missing.
	 */
	public static void cacheThemeJson(Context ctx) throws Exception {
		
		BufferedReader stream = null;
		BufferedInputStream bufferedStream = null;
		FileWriter idWriter = null;
		FileOutputStream fileOutput = null;
		
		try {
			JSONObject currentID = getThemeId(ctx);
			URL url = new URL(getThemeUrl(ctx) + "/id");
			HttpURLConnection urlconnection;

			urlconnection = (HttpURLConnection) url.openConnection();
			urlconnection.setConnectTimeout(10000);
			urlconnection.setReadTimeout(60000);

			urlconnection.setRequestMethod("GET");
			urlconnection.connect();

			StringBuilder sb = new StringBuilder();

			InputStream is = urlconnection.getInputStream();
			stream = new BufferedReader(new InputStreamReader(is,
					"UTF-8"));

			String line = null;
			while ((line = stream.readLine()) != null) {
				sb.append(line);
			}
			if(stream != null ) {
				IoUtils.closeSilently(stream);
				stream = null;
			}

			JSONObject serverThemeId = new JSONObject(sb.toString());
			File file = new File(getThemePath(ctx) + "theme.json");
			if ("OK".equals(serverThemeId.getString("status")) && (currentID == null || !currentID.optString("theme_id").equals(serverThemeId.getString("theme_id")) || !file.exists())) {
				resetThemeObjects();
				
				File f = new File(getThemePath(ctx));
				if (!f.exists()) {
					f.mkdirs();
				}
				
				File id = new File(getThemePath(ctx), "id.json");
				idWriter = new FileWriter(id, false); // set append flag to
				// false to overwrite
				idWriter.write(sb.toString());
				if(stream != null ) {
					IoUtils.closeSilently(idWriter);
					idWriter = null;
				}
				
				url = new URL(getThemeUrl(ctx));
				urlconnection = (HttpURLConnection) url.openConnection();
				urlconnection.setConnectTimeout(10000);
				urlconnection.setReadTimeout(60000);

				urlconnection.setRequestMethod("GET");
				urlconnection.connect();

				is = urlconnection.getInputStream();
				bufferedStream = new BufferedInputStream(is);
				
				fileOutput = new FileOutputStream(getThemePath(ctx) + "theme.json",false);
				
				byte[] dataBuffer = new byte[1024];
				int bytesRead = 0;
				while((bytesRead = bufferedStream.read(dataBuffer))>0){
					fileOutput.write(dataBuffer,0,bytesRead);
				}
				
				fileOutput.flush();
				
			}
		} finally {
			if(stream != null ) {
				IoUtils.closeSilently(stream);
			}
			if(bufferedStream != null) {
				IoUtils.closeSilently(bufferedStream);
			}
			if(idWriter != null) {
				IoUtils.closeSilently(idWriter);
			}
			if(fileOutput != null) {
				IoUtils.closeSilently(fileOutput);
			}
		}
	}

	/**
	 * Returns the cached parse, or reads theme.json. Null when the file is missing. A parse
	 * failure leaves the cache empty, so the next call retries.
	 */
	public static JSONObject getThemeJson(Context ctx) {
		if (cachedThemeJSON != null) {
			return cachedThemeJSON;
		} else {
			BufferedReader stream = null;

			try {
				File f = new File(getThemePath(ctx), "theme.json");
				if (!f.exists()) {
					return null;
				}

				stream = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));

				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = stream.readLine()) != null) {
					sb.append(line).append('\n');
				}
				stream.close();
				cachedThemeJSON = new JSONObject(sb.toString());
				
			} catch (Exception ex) {
				ex.printStackTrace();
				addToSyncLog(ex.getMessage());
			} finally {
				if (stream != null) {
					IoUtils.closeSilently(stream);
				}
			}
			return cachedThemeJSON;
		}
	}
	
	/**
	 * Valid means theme.templates exists and is non-empty.
	 */
	public static boolean hasValidThemeJson(Context ctx) {
		JSONObject theme = getThemeJson(ctx);

		if(theme != null) {
			JSONObject themeData = theme.optJSONObject("theme");
			if(themeData != null && themeData.length() >= 1) {
				JSONObject themeTemplates = themeData.optJSONObject("templates");
				if(themeTemplates != null && themeTemplates.length() >= 1) {
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Also resets the dev-mode cache, so the next check reads the build resources again.
	 */
	public static void resetThemeObjects() {
		currentThemeId = null;
		cachedThemeJSON = null;
		listMetrics = null;
		menuMetrics = null;
		themeVariables = null;
		themeResources = null;
		messageCenterHeaderBackgroundColor = null;
		messageCenterHeaderForegroundColor = null;
		messageCenterIconSize = null;	
		isDevMode = null;
		backgroundHtml = null;
	}
	
	/**
	 * Four variable types count as resources; a null variable does not.
	 */
	public static boolean isResourceVariable(ThemeVariable tv) {
		return tv != null 
				&& ("image".equals(tv.type) || "resource".equals(tv.type) 
						|| "android-image".equals(tv.type) 
						|| "android-resource".equals(tv.type) ); 
	}
	
	/**
	 * Builds and caches the variable map, queuing downloads for http resource variables. The
	 * return in finally swallows any exception. A missing theme.json therefore yields an empty map
	 * that stays cached until resetThemeObjects.
	 */
	public static Map<String, ThemeVariable> getThemeVariables(Context ctx) {
		if(themeVariables != null) {
			return themeVariables;
		} else {
			themeVariables = new LinkedHashMap<>();
			try {
				JSONObject theme = getThemeJson(ctx);
				JSONObject manifest = null;
				try {
					manifest = theme.getJSONObject("manifest");
					JSONArray variables = manifest.getJSONArray("variables");
					for(int i = 0; i < variables.length(); i++) {
						ThemeVariable newTv = new ThemeVariable(variables.getJSONObject(i));
						if(isResourceVariable(newTv)) {
							if(newTv.value.startsWith("http://")) {
								cacheResource(ctx, newTv.value);
							}
						}
						themeVariables.put(newTv.name, newTv);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} finally {
				// Any other failure still yields the variables collected so far
				return themeVariables;
			}
		}
	}
	
	/**
	 * Reads the whole stream as UTF-8 text, ending every line with a newline, and closes it.
	 */
	private static String stringContentsOfInputStream(InputStream is) throws IOException {
		BufferedReader stream = null;
		
		stream = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder b = new StringBuilder();

		String line = null;
		while ((line = stream.readLine()) != null) {
			b.append(line).append('\n');
		}
		stream.close();
		return b.toString();
	}	
	
	/**
	 * Resolving the URL first queues a download if needed. The contents then come from the bundled
	 * asset or the downloaded file, or "" when unavailable.
	 */
	public static String getThemeVariableContents(Context ctx, String name) {
		Map<String, ThemeVariable> tVars = getThemeVariables(ctx);
		if(tVars.containsKey(name)) {
			ThemeVariable var = tVars.get(name);
			String resourceUrl = getThemeResourceUrl(ctx, name);
			String fileName = getResourceFileName(var.value);
			if(isFileAnAsset(ctx, fileName)) {
				InputStream is;
				try {
					is = ctx.getAssets().open("cache/" + fileName);
					String fileContents = stringContentsOfInputStream(is);
					return fileContents;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {

				File metricsFile = new File(ShellUtils.getFilesDir(ctx), fileName);
				if (!metricsFile.exists()) {
					return "";
				}
				InputStream is;
				try {
					is = new FileInputStream(metricsFile);
					String fileContents = stringContentsOfInputStream(is);		
					return fileContents;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}
	
	/**
	 * The cache name is the SHA-1 of the full URL plus the extension of the last path segment. For
	 * ".../img.png?v=2", the query is cut, so the name is <hash>.png. A segment without a dot uses
	 * the whole segment as the extension.
	 */
	public static String getResourceFileName(String url) {
		int parameterIndex = url.lastIndexOf("?");
		int hashIndex = url.lastIndexOf("#");
		int end;
		if(parameterIndex > -1) {
			end = parameterIndex;
		} else if(hashIndex > -1) {
			end = hashIndex;
		} else {
			end = url.length();
		}
		String fileName = url.substring(url.lastIndexOf("/") + 1, end);
		int typeIndex = fileName.lastIndexOf(".");
		String fileType = fileName.substring(typeIndex + 1, fileName.length());
		return Utils.SHA1HexHash(url) + "." + fileType;
	}

	public static void cacheResource(Context ctx, String url) {
		cacheResource(ctx, url, true);
	}
	
	/**
	 * Lists the bundled cache assets once; a failed listing leaves the map empty.
	 */
	private static void cacheAssetList(Context ctx) {
		if(null == nameInAssetsMap) {
			nameInAssetsMap = new HashMap<String, Boolean>();
			AssetManager assets = ctx.getAssets();
			String[] files = null;
			try {
				files = assets.list("cache");
				for(String name: files) {
					nameInAssetsMap.put(name, true);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static boolean isFileAnAsset(Context ctx, String fileName) {
		cacheAssetList(ctx);
		return nameInAssetsMap.containsKey(fileName);
	}
		

    /**
     * Returns an asset URL for bundled files, a file URI for downloaded ones, or null.
     */
    public static String cachedFileURL(Context ctx, String resourceOrFileName) {
        String fileName = resourceOrFileName;
        if(isFileAnAsset(ctx, fileName)){
            return "file:///android_asset/cache/" + fileName;
        }

        File cachedFile = new File(ShellUtils.getFilesDir(ctx), fileName);
        String cachedFileURL = null;
        if (cachedFile.exists()) {
            cachedFileURL = Uri.fromFile(cachedFile).toString();
        }
        return cachedFileURL;
    }


    /**
     * Downloads only when neither a bundled nor a downloaded copy exists and the value looks like
     * a URL.
     */
    private static void cacheResource(final Context ctx, final String resourceURL, boolean async) {
        final String fileName = getResourceFileName(resourceURL);
        final String fileURL = cachedFileURL(ctx, fileName);
        if (fileURL == null) {
            if (resourceURL.contains("://")) {
                if (async) {
                    new Thread(new Runnable() {
                        public void run() {
                            downloadResource(ctx, resourceURL, fileName);
                        }
                    }).start();
                } else {
                    downloadResource(ctx, resourceURL, fileName);
                }
            }
        }
    }


    /**
     * For resource variables, the shared entry's value is overwritten with the resolved URL.
     * Returns null for an unknown name.
     */
    public static ThemeVariable getThemeVariable(final Context ctx, String variableName) {
        if (themeVariables == null) {
            getThemeVariables(ctx);
        }
        ThemeVariable variable = themeVariables.get(variableName);
        if (isResourceVariable(variable)) {
            variable.value = getThemeResourceUrl(ctx, variable.name);
        }
        return variable;
    }

    /**
     * Caches the whole menu-metrics section on first use; null when the view or theme is missing.
     */
    public static JSONObject getMenuMetrics(Context ctx, String view) {
        JSONObject ret = null;
        try {
            if (menuMetrics == null) {
                menuMetrics = getThemeJson(ctx).getJSONObject("defaults").getJSONObject("menu-metrics");
            }
            ret = menuMetrics.getJSONObject(view);
        } catch (JSONException jex) {
            jex.printStackTrace();
        } catch (Throwable t) {
        }
        return ret;
    }

    /**
     * Same as getMenuMetrics, using the list-metrics section.
     */
    public static JSONObject getListMetrics(Context ctx, String view) {
        JSONObject ret = null;
        try {
            if (listMetrics == null) {
                listMetrics = getThemeJson(ctx).getJSONObject("defaults").getJSONObject("list-metrics");
            }
            ret = listMetrics.getJSONObject(view);
        } catch (JSONException jex) {
            jex.printStackTrace();
        } catch (Throwable t) {
        }
        return ret;
    }

    /**
     * Caches every resource URL named in each stored screen's JSON. A bad screen is logged and
     * skipped.
     */
    private static class CacheScreenResourcesTask extends AsyncTask<Void, Void, Void> {

        private Context ctx;

        public CacheScreenResourcesTask(Context appContext) {
            ctx = appContext;
        }

        protected Void doInBackground(Void... voids) {
            try {
                Cursor cursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT name, json FROM screens WHERE name IS NOT null AND json IS NOT NULL", null);
                while (cursor.moveToNext()) {
                    try {
                        JSONObject screenJSON = new JSONObject(cursor.getString(1));
                        JSONObject resources = screenJSON.optJSONObject("resources");
                        if (resources == null || resources.names() == null) {
                            continue;
                        }
                        JSONArray names = resources.names();
                        for (int i = 0; i < names.length(); i++) {
                            String key = names.optString(i);
                            String url = resources.optString(key);
                            ImageCaching.cacheURL(ctx, url, null);
                        }
                    } catch (JSONException jex) {
                        jex.printStackTrace();
                        addToSyncLog(jex.getMessage());
                    }
                }
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                FMApplication.handleSilentException(ex);
                addToSyncLog(ex.getMessage());
            }
            return null;

        }
    }

    /**
     * Builds the resource map from theme.json on first use; any failure returns whatever the map
     * holds.
     */
    public static Map<String, String> getThemeResourceUrls(Context ctx) {
        try {
            if (themeResources != null) {
                return themeResources;
            }
            try {
                JSONObject resourcesJSON = getThemeJson(ctx).getJSONObject("theme").getJSONObject("resources");
                themeResources = new HashMap<String, String>();
                Iterator iter = resourcesJSON.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    themeResources.put(key, resourcesJSON.getString(key));
                }
            } catch (JSONException jex) {
                jex.printStackTrace();
            }
            return themeResources;
        } catch (Throwable t) {
            return themeResources;
        }
    }

    /**
     * The installed version name, or null if the package cannot be found.
     */
    public static String getFMVersion(Context ctx) {
        PackageInfo pi = null;
        PackageManager pm = ctx.getPackageManager();

        try {
            pi = pm.getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException nnfex) {
            nnfex.printStackTrace();
        }
        return pi != null ? pi.versionName : null;
    }

    public static void cacheMapBackgroundImages(Context ctx) {
        Cursor cursor = null;
        try {
            cursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT backgroundImage FROM places WHERE backgroundImage IS NOT NULL", null);
            while (cursor.moveToNext()) {
                ImageCaching.cacheURL(ctx, cursor.getString(0), null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Parsed once from mc-header-bg-color, with a fixed fallback; an unparsable value throws.
     */
    public static int getMessageCenterHeaderBackgroundColor(Context ctx) {
        if (messageCenterHeaderBackgroundColor != null) {
            return messageCenterHeaderBackgroundColor;
        }
        Map<String, ThemeVariable> variables = getThemeVariables(ctx);
        if (variables != null && variables.containsKey("mc-header-bg-color")) {
            messageCenterHeaderBackgroundColor = Color.parseColor(variables.get("mc-header-bg-color").value);
        } else {
            messageCenterHeaderBackgroundColor = Color.parseColor("#ff0c6cb8");
        }
        return messageCenterHeaderBackgroundColor;
    }

    /**
     * Parsed once from mc-header-fg-color, with white as the fallback.
     */
    public static int getMessageCenterHeaderForegroundColor(Context ctx) {
        if (messageCenterHeaderForegroundColor != null) {
            return messageCenterHeaderForegroundColor;
        }
        Map<String, ThemeVariable> variables = getThemeVariables(ctx);
        if (variables != null && variables.containsKey("mc-header-fg-color")) {
            messageCenterHeaderForegroundColor = Color.parseColor(variables.get("mc-header-fg-color").value);
        } else {
            messageCenterHeaderForegroundColor = Color.parseColor("#FFFFFF");
        }
        return messageCenterHeaderForegroundColor;
    }

    /**
     * The default icon size converted from dp to pixels once.
     */
    public static int getMessageCenterIconSize(Context ctx) {
        if (messageCenterIconSize != null) {
            return messageCenterIconSize;
        }
        messageCenterIconSize = Utils.dpToPx(ctx, MessageCenterNav.DEFAULT_ICON_SIZE);
        return messageCenterIconSize;
    }

    public static String getExhibitorSurveyId(Activity context) {
        return getShowRecord(context).optString("exhibitor_survey_id", null);
    }

    public static String getSessionSurveyId(Activity context) {
        return getShowRecord(context).optString("session_survey_id", null);
    }

    /**
     * Renders the portrait background template once; null when the variable is missing.
     */
    public static String getBackgroundHtml(Context ctx) {
        if (backgroundHtml != null) {
            return backgroundHtml;
        }
        ThemeVariable main = getThemeVariable(ctx, "theme-bg-portrait-template");
        if (main == null || main.value == null) {
            return null;
        }
        Template tpl = FMTemplateTheme.getTemplate(ctx, null, main.value, null, true);
        tpl.parse("main");
        backgroundHtml = tpl.out();
        return backgroundHtml;
    }

    /**
     * The key is "%%ABOUTSHOW%%"; its fallback is "About %" with % replaced by the show name.
     */
    public static String getAboutShowString(Context context) {
        return SyncEngine.localizeString(context, "%%ABOUTSHOW%%",
                SyncEngine.localizeString(context, "About %").replace("%", getShowName(context)));
    }

    /**
     * Reads an int from features; the default is used for a null name or a missing key.
     */
    public static int getFeatureIntNamed(Context context, String name, int defaultValue) {
        if (name == null) {
            return defaultValue;
        }
        JSONObject features = getShowRecord(context).optJSONObject("features");
        if (features != null && features.has(name)) {
            return features.optInt(name, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Requests the unlock endpoint with the encoded code and the device and install ids. Returns
     * null on failure. onPostExecute dismisses the dialog and passes the reply, null included, to
     * finishUnlock.
     */
    private static class UnlockAPITask extends AsyncTask<Void, Void, JSONObject> {

        ProgressDialog progressDialog;

        public void onPreExecute() {
            progressDialog = ProgressDialog.show(
                    unlockContext, localizeString(unlockContext, "Loading..."),
                    localizeString(unlockContext, "Please wait..."), true);
        }

        public JSONObject doInBackground(Void... params) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            String unlockCodeQuery = Uri.encode(unlockCode);
            try {
                HttpGet httpGet = new HttpGet(new URI(
                        getServerUrl(unlockContext) + "/" + abbreviation(unlockContext) + "/unlock/" + unlockCodeQuery) +
                        "?device_id=" + getDeviceId(unlockContext) + "&android_install_id=" + Installation.id(unlockContext));
                HttpResponse response = httpClient.execute(httpGet);
                InputStream responseStream = response.getEntity().getContent();
                String jsonString = "";
                StringBuilder builder = new StringBuilder();
                byte[] buffer = new byte[1024];
                for (int length; (length = responseStream.read(buffer)) > 0; ) {
                    for (int i = 0; i < length; i++) {
                        builder.append((char) buffer[i]);
                    }
                }
                jsonString = builder.toString();
                JSONObject responseObj = new JSONObject(jsonString);
                return responseObj;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        public void onPostExecute(JSONObject response) {
            progressDialog.dismiss();
            finishUnlock(response);
        }
    }

}
