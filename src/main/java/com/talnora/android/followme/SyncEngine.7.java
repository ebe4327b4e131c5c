package com.talnora.android.followme;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONObject;

public class SyncEngine {
	
	private static Boolean isDevMode;
	
	public static boolean cancelled = false;
	
	static JSONObject showRecord;
	
	public interface Delegate {
		public void syncDone();
	}
	
	private static Delegate syncCallback;
	private static Context syncContext; // this is set per-sync
	private static ProgressDialog progressDialog;
	private static Handler handler;
	
	private static int nextSinceValue = 0;

	public interface LocalizeStringListener {
		public void onStringLocalized(String resourceName, String input, String localized);
	}
	
	/**
	 * Localizes off the UI thread and delivers the result to the listener in onPostExecute. With
	 * no caption context, the three-argument lookup is used.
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
	        // An alert is returned only the first time its _id is seen. The id is stored before
	        // returning, so a repeat call gets null, as does any network or parse failure.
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
		// Only rows not marked deleted are cleared. A prepopulated event the user deleted keeps
		// its row, so the lookup below finds it and updates it instead of inserting it again.
		try {
			UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userScheduleItems WHERE prepopulated = 1 AND isDeleted != 1");
			pre = FMDatabase.getDatabase(ctx).rawQuery("SELECT sc.date, sc.duration, sc.serverID, sc.locationDescription, s.title, s.locationDescription FROM schedules sc, sessions s WHERE sc.sessionId = s.rowid AND prepopulate = 1", null);
			while(pre.moveToNext()) {
				
				String location;
				// The schedule's own location overrides the session's location when present.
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
	
	public static void displayProgressDialog() {
		// Posted through the handler created in sync(), so sync() must run first; the dialog is
		// then built on that handler's thread using the current syncContext.
		handler.post(new Runnable() {
			@Override
			public void run() {
		    	progressDialog = new ProgressDialog(syncContext);
		    	progressDialog.setMessage(localizeString(syncContext, "Downloading Updates") + "\n" + localizeString(syncContext, "Please wait...") + "\n" + localizeString(syncContext, "backButtonCancel", "Press back to cancel."));
		    	progressDialog.setIndeterminate(false);
		    	progressDialog.setCancelable(true);
		    	progressDialog.setMax(100);
		    	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    	// Cancelling only sets the shared flag and swaps in an indeterminate
		    	// "Cancelling..." dialog.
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
	 * The value is persisted under "NextSince" in LeadPreferences and becomes the since= parameter
	 * of the next registrants request.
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
	
	public static void getRegistrants(Context ctx) {
		syncContext = ctx;
		
		getRegistrants();
	}
	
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

	        JSONObject jsonResult = new JSONObject(sb.toString());
	        int newNextSince = jsonResult.getInt("next_since");
	        
	        JSONArray registrantsArray = jsonResult.getJSONArray("registrants"); 
	        db.beginTransaction();
	        
	        for (int i = 0; i < registrantsArray.length(); i++) {
	             JSONObject registrant = (JSONObject) registrantsArray.get(i);

	             ContentValues cv = new ContentValues();
	             cv.put("firstName", registrant.getString("first_name"));
	             cv.put("lastName", registrant.getString("last_name"));
	             cv.put("serverId", registrant.getString("id"));
	             cv.put("data", registrant.getString("data"));
	             
		         // Existing registrants are matched by serverId and updated; new ones are
		         // inserted.
		         if (UserDatabase.queryHasResults(syncContext, "SELECT rowid FROM registrants WHERE serverId = ?", new String[] {registrant.optString("id")})) {
		        	 db.update("registrants", cv, "serverId = ?", new String [] {registrant.optString("id")});
		         } else {
		             db.insertWithOnConflict("registrants", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		         }	             
	        	 
	 			updateLead(cv, syncContext);
	        }
	        db.setTransactionSuccessful();
	        db.endTransaction();
	
	        UserDatabase.getDatabase(syncContext);
	        
	        // The since cursor advances only after the transaction commits. Any earlier exception
	        // leaves it unchanged, so the same batch is requested again next time.
	        updatePreferences(newNextSince);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void updateLead(ContentValues cv, Context ctx) {
		
    	String serverId = cv.getAsString("serverId");
    	
    	Cursor cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT badgeId FROM leads", null);
		
		while (cursor.moveToNext()) {
			// A lead matches a registrant when md5(abbreviation + badgeId) equals the registrant's
			// serverId.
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

	public static long bannerRefreshPeriod(Context ctx) {
		JSONObject features = getShowRecord(ctx).optJSONObject("features");
		// The default period is 30 when either the features object or the key is missing.
		return features != null ? features.optLong("bannerRotationTime", 30L) : 30L;
	}

	public static boolean showRecordExists(Context ctx) {
		return getShowRecord(ctx, false, false) != null;
	}

	public static boolean isFeatureEnabled(Context ctx, String name, boolean defaultValue) {
		// The show record is used when an abbreviation is set, otherwise the shell data when a
		// slug is set. With neither, the default is returned unchanged.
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
	 * Reads a top-level key, not one under "features". Missing, zero or negative values, or any
	 * exception, keep the default.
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

	public static String[] buttonOrder(Context ctx) {
		
		JSONObject show = getShowRecord(ctx);
		
		JSONObject features = show.optJSONObject("features");
		
		JSONObject androidFeatures = features.optJSONObject("android");
		JSONArray buttonOrder = null;
		// The Android-specific order takes precedence over the general one. With neither present,
		// an empty array is returned.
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
		
		// The handler is created once, on the thread that first calls sync(), and is reused
		// afterwards.
		if (handler == null) {
			handler = new Handler();
		}
		
		syncCallback = callback;
		syncContext = ctx;
		
		ScreenRenderer.queueDashboardRefresh(ctx);
		
		// make sure our image stuff is ready to go
		SyncEngine.createDisplayImageOptions();
		
		// The dialog is shown after the worker thread starts, via a handler post.
		Thread thread =  new Thread(null, doSync, "Synchronizer");
		thread.start();
		
		if (showProgress) {
			displayProgressDialog();
		}
	}

    public static String localizeString(Context ctx, String original) {
    	// The original text doubles as its own lookup key.
    	return localizeString(ctx, original, original, null);	
    }
    
    public static String localizeString(Context ctx, String key, String original) {
    	return localizeString(ctx, key, original, null);	
    }
    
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
    
    public static String localizeTemplate(Context ctx, String tpl, String captionContext) {
    	
    	String conferenceName = "";
    	if (abbreviation(ctx) != null && abbreviation(ctx).length() > 0) {
    		conferenceName = getShowName(ctx);
    	} 
    	
    	// SHOWNAME and SCHEME are substituted before the whole template is localized. The show
    	// name is empty when no abbreviation is set.
    	tpl = tpl.replace("%%SHOWNAME%%", localizeString(ctx, conferenceName, conferenceName, captionContext));
    	tpl = tpl.replace("%%SCHEME%%", urlscheme(ctx));
    	
    	boolean rot = false;
		if (isDevMode(ctx)) {
		    SharedPreferences settings = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		    rot = settings.getBoolean("rot", false);
		}    	
    	
		// With "rot" on, the template is returned with only these two substitutions applied.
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
			// A null original is passed so that a null result means no custom caption exists. The
			// key then falls back to the caller's key and the text to the caller's original.
			String newCaption = transmogrifyCaption(ctx, key, null, captionContext);				
	    	String localizedVersion = newCaption;
	    	if (newCaption == null) {
	    		newCaption = key;
	    		localizedVersion = original;
	    	}
			
			// A non-empty string resource found under the caption or key wins over both the custom
			// caption and the original.
			String localizedResource = localizedStringResource(ctx, newCaption);
			if (localizedResource != null && localizedResource.length() > 0) {
				localizedVersion = localizedResource;
			}
			
			// every second component between %% markers is a placeholder
			String[] components = localizedVersion.split("%%");
			
			if (components.length == 1) {
				captionContext = localizedVersion;	
				
			} else {
		
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < components.length; i++) {
					
					sb.append(components[i]);
					
					i++;
					
					if (i < components.length) {		
						if ("SCHEME".equals(components[i])) {
							sb.append(urlscheme(ctx));
						} else if ("ABOUTSHOW".equals(components[i])) {
							sb.append(localizeString(ctx, "About %@").replace("%@", getShowName(ctx)));
						} else if ("ALERTCOUNT".equals(components[i])) {
							// Counts alerts whose date, in epoch seconds, is before now and whose
							// android flag is non-zero, then subtracts those with a row in
							// userReadAlerts.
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
							// An unknown placeholder name is itself localized, with the name as
							// both key and fallback.
							sb.append(localizeString(ctx, components[i]));
						}
						
					}
				}
				captionContext = sb.toString();
		
			}
		}

		return captionContext;
    }
	
}
