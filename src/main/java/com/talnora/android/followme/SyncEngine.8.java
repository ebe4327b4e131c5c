package com.talnora.android.followme;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.gagohs2015.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONObject;

public class SyncEngine {
	private static Context unlockContext;
	private static UnlockDelegate unlockDelegate;
	private static String featureName;
	private static String unlockCode;
    private static Map<String,String> themeResources;
    private static Map<String, ThemeVariable> themeVariables;
	static JSONObject showRecord;
    static Timer timer;
    static JSONObject tplSource;
	
	public interface UnlockDelegate {
		public void unlockFinished(Context context, Boolean isUnlocked, String[] newFeatures);
	}

    /**
     * Looks a string up in this order: this show in the device language, this show in English,
     * then the shared rows (null showAbbreviation) in the device language, then shared rows in
     * English. It returns "" when nothing matches or the query throws, and null when no show
     * abbreviation is known.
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
 * The show record's features.locked map overrides defaultLocked per library. A locked library
 * counts as unlocked if its exact name appears in the comma-separated "features" list in
 * FM_Profile. When no show record is available, defaultLocked is returned and that stored list is
 * not read.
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
     * Handles the unlock reply using the static state set by callUnlockAPI. A result of "OK"
     * appends the returned features to the stored list. Any other result, or an exception, reopens
     * the code dialog for the same feature and delegate, so the user can try again.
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
		            	// Keeps the list comma-joined with no leading comma, e.g. "a" plus
		            	// ["b","c"] gives "a,b,c". Names already stored are appended again;
		            	// isFeatureLocked only needs one match.
		            	if (features.length() > 0) features += ",";
		            	features += feature;
		            	newFeaturesArray[i] = feature;
		            	if (featureName != null) {
		            		// Once any returned feature matches the requested one, the flag stays
		            		// true for the rest of the loop.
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
	            if (unlockDelegate != null) unlockDelegate.unlockFinished(unlockContext, true, newFeaturesArray);
	            // The code was valid but did not include the requested feature. This note is shown
	            // in addition to the delegate callback.
	            if (!lockAcceptedForThisFeature && featureName != null) {
	            	new AlertDialog.Builder(unlockContext)
					.setTitle(localizeString(unlockContext, "Code Accepted"))
					.setMessage(localizeString(unlockContext, "validCodeWrongFeature", "The code entered is valid, but did not unlock the feature you were trying to use. If you have another code, please try it."))
					.setNeutralButton(localizeString(unlockContext, "OK"), null)
					.create().show();
	            }
	            // Clears the static state and returns early, so the retry dialog below is not
	            // reopened after a success.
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
     * The request parameters live in static fields that finishUnlock reads later. A second call
     * made before the reply arrives replaces the context, code, feature and delegate.
     */
    public static void callUnlockAPI(Context context, String unlockCode, String featureName, UnlockDelegate delegate) {
		unlockContext = context;
		SyncEngine.unlockCode = unlockCode;
		SyncEngine.featureName = featureName;
		unlockDelegate = delegate;
	    UnlockAPITask unlockTask = new UnlockAPITask();
	    unlockTask.execute();
    }
    
    public static void handleUnlock(final Context ctx, final String featureName, final UnlockDelegate delegate) {
	ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {

		@Override
		public void onConnectionEstablished() {
			// A feature-specific text under "lockedFeature:<name>" is preferred. The empty default
			// makes a missing key fall through to the generic message.
			String message = localizeString(ctx, "lockedFeature:" + featureName, "");
			if (message.length() == 0) message = localizeString(ctx, "lockedFeature", "This feature requires permissions to use. If you have an access code, please enter it below.");
			View textEntryView = LayoutInflater.from(ctx).inflate(R.layout.unlock_dialog, null);
			 TextView explanationField = (TextView) textEntryView.findViewById(android.R.id.text1);
			 explanationField.setText(message);
			 final EditText usernameField = (EditText) textEntryView.findViewById(R.id.username);
			 // Only the code is asked for here; the shared layout's username field is hidden.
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
     * A non-empty fm_abbreviation resource wins. If it is empty, the value saved in "Prefs" is
     * used, and that may be null.
     */
    public static String abbreviation(Context ctx)	{
    	return ctx != null ? (ctx.getString(R.string.fm_abbreviation).length() == 0 ? ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("fm_abbreviation", null) : ctx.getString(R.string.fm_abbreviation)) : null;
    }
    
    public static String urlscheme(Context ctx)	{
    	if (ctx == null) return null;
    	// A stored "urlscheme" preference overrides the fm_shortcode resource.
    	return ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).contains("urlscheme") ? ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("urlscheme", ctx.getString(R.string.fm_shortcode)) : ctx.getString(R.string.fm_shortcode);
    }
    
    public static String slug(Context ctx)	{
    	if (ctx == null) return null;
    	// Unlike abbreviation, this falls back to "" rather than null when no slug is stored.
    	return ctx.getString(R.string.fm_slug) != null && ctx.getString(R.string.fm_slug).length() == 0 ? ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("fm_slug", "") : ctx.getString(R.string.fm_slug);
    }
    
    /**
     * Each call cancels the pending send and restarts the countdown. Repeated calls therefore
     * delay sendUserInformation until 2 minutes (120000 ms) after the latest call.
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
     * Rebuilds both theme maps and downloads every resource. themeVariables is a LinkedHashMap, so
     * manifest order is kept. If parsing fails partway, the maps keep whatever was filled before
     * the failure, and the message is logged.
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
     * Same parsing as cacheThemeResources, but nothing is downloaded.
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
     * Writes the URL's body to fileName inside the files directory. Errors are only printed, so
     * callers get no signal.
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
 * Uses the newer of the template timestamp and the show record's themeSettings timestamp, e.g.
 * 1700 vs 1800 gives 1800. The CSS is refetched when that value is newer than the stored
 * "themets", or when the CSS file or either native theme preference is missing.
 */
private static void checkForThemeUpdates(Context ctx, JSONObject script) {
    try {
        long tplTimestamp = script.getLong("timestamp");
        SharedPreferences preferences = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
        long showRecordTimestamp = 0;
        try	{
            // Any missing level throws a NullPointerException here, which leaves the timestamp at
            // 0.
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
            // The timestamp is saved before the fetch. After a failed fetch, a refetch relies on
            // the missing-file and missing-preference checks.
            preferences.edit().putLong("themets", lastThemeTimestamp).commit();
            cacheThemeCSS(ctx, cssFile);
            cacheNativeResources(ctx, showRecord.getJSONObject("features").getJSONObject("themeSettings"));
        }
    } catch (Exception ex) {
        ex.printStackTrace();
    }
}

/**
 * Stores the button colour and background image name used by native screens, then precaches
 * product pictures.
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
        // Normalises the colour to start with '#', e.g. "ff0000" becomes "#ff0000".
        if (rgb.startsWith("#"))
            editor.putString("themeButtonColor", rgb);
        else
            editor.putString("themeButtonColor", "#" + rgb);
        
        if (themeSettings.has("dashboard-img")) {
            String dashboardImg = themeSettings.getString("dashboard-img");
            // Takes the name between [[ and ]], e.g. "url([[bg]])" gives "bg.png". Without the
            // brackets the substring throws, and none of these edits is committed.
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
 * readLine drops line breaks, so the stored CSS is one joined line. theme.css receives the raw
 * text with [[key]] placeholders still in it. Only the "dashboardCSS" preference gets the replaced
 * version.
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
        
        // tplSource is parsed once and then shared with getThemeResourceUrlLegacy.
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
            // Each [[key]] becomes a local absolute path if the file exists, otherwise the remote
            // URL.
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
     * Returns null when theme.css cannot be read. A '\n' is added after every line read.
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
     * Lookup order: the object-specific variable "obj_<objectId>_<name>" (e.g. "obj_42_logo"),
     * checked only when name itself is a variable; then the variable; then the theme resource;
     * otherwise name is used as the URL itself. A cached local file is returned when present. If
     * not, caching starts and the remote URL is returned.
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
            // The slice keeps the leading slash, e.g. ".../img/bg.png" gives "/bg.png". File(dir,
            // child) still resolves that inside the files directory.
            final String fileName = url.substring(url.lastIndexOf("/"), url.length());
            File file = new File(ShellUtils.getFilesDir(ctx), fileName);
                                    
            // If the file is not there yet, the remote URL is returned now and the download runs
            // on a new thread, so later calls get the local path.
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
}
