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

public class SyncEngine {
    private static boolean downloadedUpdates;
	static HashMap<String, Boolean> nameInAssetsMap;
	
	private static final int NO_RESULT = 1;
 	private static String featureName;
    private static Context syncContext;
    
    private static Context unlockContext;
    private static UnlockDelegate unlockDelegate;
    private static String unlockCode;
    
    private static ImageLoaderConfiguration config;
    private static DisplayImageOptions options;
 	
    static Timer timer;
    private static ProgressDialog progressDialog;
    private static WeakReference<ProgressDelegate> progressDelegate;

    private static String backgroundHtml;
    private static JSONObject cachedThemeJSON;
    private static JSONObject currentThemeId;
    private static long databaseSize;
    static boolean hasTriedDownloadingShowConfig;
    private static Boolean isDevMode;
    private static JSONObject listMetrics;
    static JSONArray meetingJSON;
    private static JSONObject menuMetrics;
    private static Integer messageCenterHeaderBackgroundColor;
    private static Integer messageCenterHeaderForegroundColor;
    private static Integer messageCenterIconSize;
    static BackgroundUpdateUserInformationTask sCurrentBackgroundUpdateTask;
    static SimpleDateFormat serverDf1;
    static SimpleDateFormat serverDf2;
    static SimpleDateFormat serverDf3;
    static JSONObject showRecord;
    private static ArrayList<SyncLogEntry> syncLog;
    private static Map<String, String> themeResources;
    private static Map<String, ThemeVariable> themeVariables;
    static JSONObject tplSource;
    static Bitmap uploadingBitmap;
    private static int nextSinceValue = 0;
    public static boolean cancelled = false;
    
    /**
     * Receives progress and status text during a sync. It is held through a WeakReference so a
     * closed screen is not kept alive.
     */
    public static interface ProgressDelegate {
    	public void setMaxProgress(int maxProgress);
    	public void setCurrentProgress(int currentProgress);
    	public void updateStatus(String status);
    }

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

    	/**
    	 * Runs on the UI thread. It clears the running-task slot before telling the delegate, so
    	 * the delegate can start a new task.
    	 */
    	@Override
    	protected void onPostExecute(Void v) {
    		sCurrentBackgroundUpdateTask = null;
    		if (deleg != null)
    			deleg.syncDone();
    	}
    }
    
    // synchronization 
    private static Handler handler;
    private static Delegate syncCallback;
    private static final String GooglePlayStorePackageNameOld = "com.google.market";
    private static final String GooglePlayStorePackageNameNew = "com.android.vending";
    
    /**
     * Runs after doSync to record the sync, notify the caller and tear down the progress UI. The
     * sync time and version are written only when updates were downloaded.
     */
    private static Runnable postSync = new Runnable () {
    	 	public void run(){
    	 		if (downloadedUpdates) {
    	 			if (syncContext != null) {
    	 				SharedPreferences prefs = ShellUtils.getSharedPreferences(syncContext, "Prefs", Context.MODE_PRIVATE);
    	 				SharedPreferences.Editor ed = prefs.edit();
    	 				ed.putLong("last_sync_date", new Date().getTime());
    	 				try {
    	 					ed.putLong("last_sync_version", syncContext.getPackageManager().getPackageInfo(syncContext.getPackageName(), PackageManager.GET_META_DATA).versionCode);
    	 				} catch (PackageManager.NameNotFoundException e){
    	 					e.printStackTrace();
    	 				}
    	 				// Committed even if the version lookup failed, so last_sync_date is still
    	 				// stored.
    	 				ed.commit();

						if  (syncContext != null && FMDatabase.isValidDatabase(syncContext)) {
						    if (syncContext != null && IBeaconManger.shouldStartBeaconMonitoring(syncContext))
								IBeaconManger.resetBeaconAlerts(syncContext);
							if (syncContext != null && SponsorGraphics.hasMultipleSponsorLaunchGraphics(syncContext, false)) {
								SponsorGraphics.reloadSync(syncContext, true, getDisplayImageOptions());
                            }
						}
    	 			}
    	 		}
    	 		// The callback fires on every run, then it and syncContext are cleared so the next
    	 		// sync must set them again.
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

    private static Runnable doSync = new Runnable () {
    		public void run(){
    			// Reset at the start so a cancel from an earlier run does not skip this one. Every
    			// later step checks this flag and stops doing work once it is set.
    			cancelled = false;
    			addToSyncLog("Synchronizing");
    			UserDatabase.timeAction(syncContext, "Synchronization");
    			// Reset here so a true value from a previous run cannot make postSync stamp a sync
    			// that downloaded nothing.
    			downloadedUpdates = false;
    			SharedPreferences prefs = ShellUtils.getSharedPreferences(syncContext, "Prefs", Context.MODE_PRIVATE);
			// Marks the sync as unfinished before any work starts. The flag is cleared only at the
			// very end of an uncancelled run, so a crash or a cancel leaves it true.
			prefs.edit().putBoolean("sync_incomplete", true).commit();
    			    			    			
    			SharedPreferences slugPrefs = syncContext.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE);
    			if (slug(syncContext) != null && slug(syncContext).length() > 0) {
    				// we have a slug
    				handleMsaUpdates(syncContext);
    				// A slug without an abbreviation cancels the whole run and records
    				// syncOpenMsaShell. All later guarded steps are then skipped, including the
    				// database download.
    				if (abbreviation(syncContext) == null || abbreviation(syncContext).length() < 1) {
    					slugPrefs.edit().putBoolean("syncOpenMsaShell", true).commit();
    					cancelled = true;
    				} else if (slugPrefs.getBoolean("syncOpenMsaShell", false)) {
    					slugPrefs.edit().putBoolean("syncOpenMsaShell", false).commit();
    				}    				
    		    }
    			// The database and show record are fetched only when the server reports updates or
    			// forcedToShow is set. downloadedUpdates follows this branch, and postSync relies
    			// on it.
    			if (serverHasUpdates(syncContext) || slugPrefs.getBoolean("forcedToShow", false)) {
    				if (!cancelled && syncContext != null) {
	    	    			try {
	    	    				downloadDatabase(syncContext);
	    	    				Date lastSync = new Date();
						ShellUtils.getSharedPreferences(syncContext, "Prefs", Context.MODE_PRIVATE).edit()
							.putString("last_persons_sync", Long.toString(lastSync.getTime()/1000)).commit();
	    	    			    
	    	    			} catch (Exception e) {
	    	    				// Each step has its own try/catch, so a failing or out-of-memory
	    	    				// step is logged and the later steps still run.
	    	    				filterExceptions(e);
	    	    			} catch (OutOfMemoryError e) { 
                                FMApplication.handleSilentException(e);
	    	    				addToSyncLog(e.getMessage());
	    	    			}
						}
	    			// Reset before getShowRecord so the show config download is attempted again on
	    			// this run.
	    			hasTriedDownloadingShowConfig = false;
	    			if (!cancelled && syncContext != null) {
	    				try {
	    					getShowRecord(syncContext, true, true);
	    				} catch (Exception e) {
                            filterExceptions(e);
	    				} catch (OutOfMemoryError e) { 
                            FMApplication.handleSilentException(e);
                        addToSyncLog(e.getMessage());
                    }
	    			}
	    			downloadedUpdates = true;
			} else {
				downloadedUpdates = false;
			}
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
						// The returned bitmap is not kept here. It is recycled right away so the
						// sync thread does not hold its memory.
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
					AdEngine.synchronize(syncContext);
					AdEngine.cacheAdImages(syncContext);
				}
				if (!cancelled && syncContext != null) {
					checkForUpdate(syncContext);
				}
				// Progress moves to 80 and then 90. These points are reached even after a cancel.
				updateProgressDialog(80);
				if (!cancelled && syncContext != null && FMDatabase.isValidDatabase(syncContext)) {
					// Abstracts are unlocked only when at least one paper still has
					// encryptedAsJson.
					if (FMDatabase.queryHasResults(syncContext, "SELECT rowid FROM papers WHERE encryptedAsJson IS NOT NULL LIMIT 1", null))
						FMDatabase.unlockAbstracts(syncContext);
				}

    	    		// Read once so the two branches below agree. With export on, events go to the
    	    		// calendar. With export off, any items exported earlier are removed.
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
				setListFontLimits(syncContext);
				if (!cancelled && syncContext!= null){
					setSponsorGraphicSettings(syncContext);
				}
                if (!cancelled && syncContext != null) {
                    cacheScreenResources(syncContext);
                }
				// Pairs with timeAction at the start of the run and is reached on every path,
				// cancelled or not.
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
					// postSync runs on the handler's thread and sets syncContext to null. The
					// prefs object captured earlier still allows the final write below.
					if (handler != null && postSync != null) {
                    handler.post(postSync);
                }
					if (!cancelled) {
				prefs.edit().putBoolean("sync_incomplete", false).commit();
			}
    		}
    };

	/**
	 * Trims the log to the newest 50 entries by dropping the oldest first. It does nothing if no
	 * entry was ever logged.
	 */
	private static void clearSyncLog() {
		if (syncLog != null) {
			while (syncLog.size() >50)
				syncLog.remove(0);
		}
	}
    
    /**
     * The log is created lazily, so it stays null until the first entry is added.
     */
    private static void addToSyncLog(String itemToAdd) {
    	if (syncLog == null)
    		syncLog = new ArrayList<SyncLogEntry>();
    	syncLog.add(new SyncLogEntry(itemToAdd));
    	
    }
    
    /**
     * Returns an empty string when nothing has been logged. Otherwise it returns at most the
     * newest 100 entries, oldest first, each stamped "MMM d, h:mm a" in UTC with English month
     * names.
     */
    public static String getSyncLog() {
    	if (syncLog == null) {
    		return "";
    	}
    	StringBuilder sb = new StringBuilder();
    	SimpleDateFormat df = new SimpleDateFormat("MMM d, h:mm a", Locale.ENGLISH);
    	df.setTimeZone(TimeZone.getTimeZone("UTC"));
    	int reportLength = Math.min(100, syncLog.size());
    	// With 130 entries, reportLength is 100 and the loop covers indexes 30 to 129.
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
    	/**
    	 * The timestamp is taken when the entry is created, not when it is printed.
    	 */
    	public SyncLogEntry(String message){
    		this.date =  new Date();
    		this.message = message;
    	}
    	
    }
    
    
    public interface Delegate {
    	public void syncDone();
    }
    
    public interface UnlockDelegate {
    	public void unlockFinished(Context ctx, Boolean completion, String[] decryptionTable);
    }
    
    private static boolean wasCancelled() {
    	return cancelled;
    }

    private static boolean updateAvailable, updateRequired;
    
	public static boolean isUpdateAvailable() {
		return updateAvailable;
	}
	
	public static boolean isUpdateRequired() {
		return updateRequired;
	}

	/**
	 * Compares the installed versionCode with the show record's current and required Android
	 * versions. A missing key reads as 0, which never flags an update.
	 */
	private static void checkForUpdate(Context ctx) {
	    	int currentVersion = 0, minimumVersion = 0;
	    	try {    	    	
		    	JSONObject showRecord = SyncEngine.getShowRecord(ctx);
                		currentVersion = showRecord.optInt("current_android_version", 0);
                		minimumVersion = showRecord.optInt("required_android_version", 0);
		    	
		    try {
		    	    PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
		        	// Required is checked only inside this branch, so updateRequired implies
		        	// updateAvailable. With installed 40, current 42 and required 41, both flags
		        	// are set. With required 40, only updateAvailable is set.
		        	if (currentVersion > pInfo.versionCode) {
		        	    // These flags are only ever set to true here, never cleared.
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
     * Each cache is checked independently. A bad database, bad theme JSON and an unreadable show
     * record are each cleared on their own.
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


}
