package com.talnora.android.followme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Template.Template;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncEngine {

    static BackgroundUpdateUserInformationTask sCurrentBackgroundUpdateTask = null;

    private static JSONObject menuMetrics = null;
    private static JSONObject listMetrics = null;

    private static Map<String, String> themeResources;
    private static Map<String, ThemeVariable> themeVariables;

    private static Integer messageCenterHeaderBackgroundColor;
    private static Integer messageCenterHeaderForegroundColor;
    private static Integer messageCenterIconSize;
    private static String backgroundHtml;
    private static String unlockCode;
    private static Context unlockContext;

    static public interface Delegate {

        void syncDone();
    }


    static public interface UnlockDelegate {

        void unlockFinished(Context context, Boolean hasError, String[] extraFields);
    }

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


    private static void cacheResource(final Context ctx, final String resourceURL, boolean async) {
        final String fileName = getResourceFileName(resourceURL);
        final String fileURL = cachedFileURL(ctx, fileName);
        // A null URL means the file is neither bundled under assets/cache nor present in the files
        // directory. Only then is a download tried, and only for strings containing "://". A bare
        // file name with no cached copy is left alone.
        if (fileURL == null) {
            if (resourceURL.contains("://")) {
                // In async mode this method returns before the download ends, so an immediate
                // cachedFileURL call may still return null.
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


    public static ThemeVariable getThemeVariable(final Context ctx, String variableName) {
        if (themeVariables == null) {
            getThemeVariables(ctx);
        }
        // The map entry itself is changed, so later callers of this method or of getThemeVariables
        // see the resolved URL in value.
        ThemeVariable variable = themeVariables.get(variableName);
        if (isResourceVariable(variable)) {
            variable.value = getThemeResourceUrl(ctx, variable.name);
        }
        return variable;
    }

    public static JSONObject getMenuMetrics(Context ctx, String view) {
        JSONObject ret = null;
        try {
            // The metrics section is cached only once it loads. A failed load leaves the field
            // null, so the next call tries again. A view missing from the section returns null
            // without touching the cache.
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
                        // Screens without a resources object are skipped. A row whose JSON fails
                        // to parse is logged and skipped without ending the pass.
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

    public static Map<String, String> getThemeResourceUrls(Context ctx) {
        try {
            if (themeResources != null) {
                return themeResources;
            }
            // If the theme has no resources section, the field stays null, null is returned, and
            // the next call retries. A value that getString cannot read stops the loop, and the
            // keys added before it stay cached.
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

    public static String getFMVersion(Context ctx) {
        PackageInfo pi = null;
        PackageManager pm = ctx.getPackageManager();

        try {
            pi = pm.getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException nnfex) {
            nnfex.printStackTrace();
        }
        // Null when the package lookup fails.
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

    public static int getMessageCenterHeaderBackgroundColor(Context ctx) {
        // Computed once per process. Later theme changes are not picked up while the cached value
        // is set. A theme value must be a colour string accepted by Color.parseColor, such as
        // #RRGGBB or #AARRGGBB.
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

    public static int getMessageCenterIconSize(Context ctx) {
        // Cached in pixels after the first conversion of 26 dp.
        if (messageCenterIconSize != null) {
            return messageCenterIconSize;
        }
        messageCenterIconSize = Utils.dpToPx(ctx, 26);
        return messageCenterIconSize;
    }

    public static String getExhibitorSurveyId(Activity context) {
        return getShowRecord(context).optString("exhibitor_survey_id", null);
    }

    public static String getSessionSurveyId(Activity context) {
        return getShowRecord(context).optString("session_survey_id", null);
    }

    public static String getBackgroundHtml(Context ctx) {
        // Only a rendered result is cached. When the variable is missing, null is returned and the
        // lookup repeats on every call.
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

    public static String getAboutShowString(Context context) {
        // The inner string is the fallback for the %%ABOUTSHOW%% key. Every '%' in it is replaced,
        // so with a show named Expo, "About %" becomes "About Expo".
        return SyncEngine.localizeString(context, "%%ABOUTSHOW%%",
                SyncEngine.localizeString(context, "About %").replace("%", getShowName(context)));
    }

    public static int getFeatureIntNamed(Context context, String name, int defaultValue) {
        if (name == null) {
            return defaultValue;
        }
        JSONObject features = getShowRecord(context).optJSONObject("features");
        // optInt returns defaultValue when the value cannot be read as a number, as well as when
        // the key is absent.
        if (features != null && features.has(name)) {
            return features.optInt(name, defaultValue);
        }
        return defaultValue;
    }

    static private class SyncLogEntry {

        public Date date;
        public String message;

        public SyncLogEntry(String message) {
            // The timestamp is taken when the entry is created, not when it is shown.
            this.date = new Date();
            this.message = message;
        }

    }

    public static interface LocalizeStringListener {

        public void onStringLocalized(String key, String originalMessage, String localizedMessage);
    }

    private static class LocalizeStringSync extends AsyncTask<Void, Void, String> {

        private String key;
        private String original;
        private LocalizeStringListener listener;
        private String captionContext;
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

        /**
         * Lookup runs off the UI thread. onPostExecute then calls the listener on the UI thread.
         * With the four-argument constructor captionContext stays null, and the three-argument
         * localizeString is used.
         */
        protected String doInBackground(Void... voids) {
            return this.captionContext == null ? SyncEngine.localizeString(ctx, key, original) : SyncEngine.localizeString(ctx, key, original, captionContext);
        }

        public void onPostExecute(String localized) {
            listener.onStringLocalized(key, original, localized);
        }
    }


    static public interface ProgressDelegate {

        void setMaxProgress(int value);

        void setCurrentProgress(int value);

        void updateStatus(String message);
    }

    public static interface UpdateFriendsCompleted {

        public void onUpdateFriendsCompleted();
    }

    private static class UpdateFriendsTask extends AsyncTask<Void, Void, Boolean> {

        Context ctx;
        UpdateFriendsCompleted listener;

        public UpdateFriendsTask(Context ctx, UpdateFriendsCompleted listener) {
            this.ctx = ctx;
            this.listener = listener;
        }

        protected Boolean doInBackground(Void... params) {
            updateFriends(ctx);
            // Always reports success. The listener, when given, is called after updateFriends
            // returns.
            return true;
        }

        protected void onPostExecute(Boolean result) {
            if (listener != null) {
                listener.onUpdateFriendsCompleted();
            }
        }
    }

    private static class BackgroundUpdateUserInformationTask extends AsyncTask<Void, Void, Void> {

        Context ctx;
        Delegate delegate;

        public BackgroundUpdateUserInformationTask(Context ctx, Delegate syncDelegate) {
            this.ctx = ctx;
            this.delegate = syncDelegate;
        }

        protected Void doInBackground(Void... params) {
            sendUserInformation(ctx);
            return null;
        }

        protected void onPostExecute(Void v) {
            // Cleared on the UI thread before the delegate runs, so a delegate can start a new
            // background update.
            sCurrentBackgroundUpdateTask = null;
            if (delegate != null) {
                delegate.syncDone();
            }
        }
    }

    private static class UnlockAPITask extends AsyncTask<Void, Void, JSONObject> {

        ProgressDialog progressDialog;

        /**
         * The dialog and the request both read the static unlockCode and unlockContext, so both
         * must be set before this task is executed. ProgressDialog.show needs a context that can
         * host a window.
         */
        public void onPreExecute() {
            progressDialog = ProgressDialog.show(
                    unlockContext, localizeString(unlockContext, "Loading..."),
                    localizeString(unlockContext, "Please wait..."), true);
        }

        public JSONObject doInBackground(Void... params) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // The code is percent-encoded so that it fits into one path segment. The query string
            // is appended after the URI is built, so its values are not encoded here.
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
                // The loop stops when read returns 0 or -1 (end of stream).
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
            // The dialog is dismissed before finishUnlock runs, so the unlock result can start its
            // own UI without the dialog still showing.
            progressDialog.dismiss();
            finishUnlock(response);
        }
    }

}
