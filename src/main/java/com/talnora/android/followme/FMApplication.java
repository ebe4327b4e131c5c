/*
 * Sets up process-wide services when the app starts. These are crash reporting with user and show
 * data, a reset of a few launch preferences, relaxed StrictMode and an image loader built on a
 * background thread. It also keeps static state shared across screens: the application context,
 * the current activity, a saved map route and counters of resumed and stopped activities. Those
 * counters tell when the app moves between foreground and background. Beacon monitoring is driven
 * by local broadcasts. startMonitoringBeacons and stopMonitoringBeacons send them, the receivers
 * registered in onCreate call startMonitoring or stopMonitoring, and region entry and exit events
 * are passed to IBeaconManger along with the current activity.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.gagohs2015.R;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.HttpClientImageDownloader;
import com.rollbar.android.Rollbar;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class FMApplication extends Application
        implements BootstrapNotifier, RangeNotifier, BeaconConsumer {
    private BeaconManager mBeaconManager;
    private static final long BEACON_FOREGROUND_SCAN_PERIOD = 1000;
    /**
     * Gap between background scans, in milliseconds, passed to setBackgroundBetweenScanPeriod.
     */
    private static final long BEACON_BACKGROUND_SCAN_PERIOD = 1000;
    private RegionBootstrap mRegionBootstrap;
    private BackgroundPowerSaver mBackgroundPowerSaver;
    /**
     * getInstanceForApplication returns the same manager each time, and its parser list survives
     * stopMonitoring, so this flag keeps the layout parser from being added twice on a later
     * start.
     */
    private boolean mBeaconParserAdded = false;
    private static final String TAG = "debug";
    
    /**
     * Held only in memory; it is lost when the process ends.
     */
    static MapRoute route;
    
    public static final String MIME_TYPE_PDF = "application/pdf";
    
    /**
     * Set in onCreate, so it is null if read before the Application is created.
     */
    static Context ctx;
    
    /**
     * Whatever setActivity last stored; it may be null or refer to an activity that has since
     * finished.
     */
    private static Activity activity;
    
    /**
     * Together with resumedActivities, these count lifecycle events across all activities; the
     * difference between them is the number of activities currently past onResume and not yet
     * stopped.
     */
    private static int stoppedActivities = 0;
    private static int resumedActivities = 0;
    private static boolean isMonitoring = false;
    
    private BroadcastReceiver startMonitoringReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Foreground requests scan in foreground mode, everything else in background mode
            if ((intent.getStringExtra("message") != null && intent.getStringExtra("message").equals("foreground"))) {
                startMonitoring(false);
            } else {
                startMonitoring(true);
            }
        }
    };
    
    private BroadcastReceiver stopMonitoringReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopMonitoring();
        }
    };
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Debuggable builds report under the "debug" environment, all others under "production".
        boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        String env = (debug) ? "debug" : "production";
        Rollbar.init(this, "YOUR_ROLLBAR_ACCESS_TOKEN", env);
        Rollbar.setIncludeLogcat(true);
        
        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
        SharedPreferences profile = ShellUtils.getSharedPreferences(this, "FM_Profile", Context.MODE_PRIVATE);
        
        Rollbar.setPersonData(
                prefs.getString("FMID", ""),
                (profile.getString("first_name", "") + " " + profile.getString("last_name", "")).trim(),
                profile.getString("email", ""));
        updateRollbarCustomData(this);
        
        SharedPreferences.Editor editor = prefs.edit();
        // The selected booth is cleared on every process start.
        editor.remove("selectedBooth");
        // initialLaunch defaults to true, so only the very first start sets it false and marks the
        // splash screen to be skipped.
        if (prefs.getBoolean("initialLaunch", true)) {
            editor.putBoolean("initialLaunch", false);
            editor.putBoolean("skipSplashScreen", true);
        }
        // commit writes synchronously, so the cleared booth and flags are stored before the rest
        // of startup runs.
        editor.commit();
        
        SponsorGraphics.logAppOpen(this);
        ctx = this;
        disableStrictMode();

        initUniversalImageLoaderSync();

        // Counters start from zero for each process so foreground detection is not thrown off by
        // values from an earlier lifecycle.
        stoppedActivities = 0;
        resumedActivities = 0;

        SplashScreenFragment.Queue.clear(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(startMonitoringReceiver, new IntentFilter("startMonitoring"));
        LocalBroadcastManager.getInstance(this).registerReceiver(stopMonitoringReceiver, new IntentFilter("stopMonitoring"));
    }
    
    public static void startMonitoringBeacons(Activity activity) {
        Intent i = new Intent("startMonitoring");
        // Activities that are ScreenRenderer instances ask for foreground scanning; all others get
        // background mode.
        if (activity instanceof ScreenRenderer) {
            i.putExtra("message", "foreground");
        }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
    }
    
    public static void stopMonitoringBeacons(Context ctx) {
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("stopMonitoring"));
    }
    
    public static void updateRollbarCustomData(Context ctx) {
        try {
            JSONObject custom = new JSONObject();
            custom.put("show", SyncEngine.abbreviation(ctx));
            custom.put("slug", SyncEngine.slug(ctx));
            // Wrapped separately so a failure in the tablet check still lets show and slug be
            // sent.
            try {
                custom.put("tablet_mode", Utils.isPanesTablet(ctx));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If building the JSON fails, the outer catch skips this call and the earlier custom
            // data stays in place.
            Rollbar.setCustomData(custom);
        } catch (JSONException e) { }
    }
    
    // Relaxes StrictMode disk checks via reflection so it also works where StrictMode is missing
    public static void disableStrictMode() {
        try {
            Class<?> strictMode = Class.forName("android.os.StrictMode", true, Thread.currentThread().getContextClassLoader());
            Class<?> threadPolicyClass = Class.forName("android.os.StrictMode$ThreadPolicy", true, Thread.currentThread()
                    .getContextClassLoader());
            Class<?> threadPolicyBuilderClass = Class.forName("android.os.StrictMode$ThreadPolicy$Builder", true, Thread.currentThread()
                    .getContextClassLoader());
    
            Method setThreadPolicyMethod = strictMode.getMethod("setThreadPolicy", threadPolicyClass);
            Method detectAllMethod = threadPolicyBuilderClass.getMethod("detectAll");
            Method permitDiskReadsMethod = threadPolicyBuilderClass.getMethod("permitDiskReads");
            Method permitDiskWritesMethod = threadPolicyBuilderClass.getMethod("permitDiskWrites");
            Method penaltyLogMethod = threadPolicyBuilderClass.getMethod("penaltyLog");
            Method buildMethod = threadPolicyBuilderClass.getMethod("build");
    
            Constructor<?> threadPolicyBuilderConstructor = threadPolicyBuilderClass.getConstructor();
            Object threadPolicyBuilderObject = threadPolicyBuilderConstructor.newInstance();
    
            // The policy detects and logs all thread violations but allows disk reads and writes,
            // so disk I/O on the main thread is not reported.
            Object obj = detectAllMethod.invoke(threadPolicyBuilderObject);
            obj = penaltyLogMethod.invoke(obj);
            obj = permitDiskReadsMethod.invoke(obj);
            obj = permitDiskWritesMethod.invoke(obj);
            obj = buildMethod.invoke(obj);
            // setThreadPolicy is static, so the Class object passed as receiver is ignored by
            // invoke.
            setThreadPolicyMethod.invoke(strictMode, obj);
    
        } catch (Exception ex) {
            // Any failure, including a missing class or method, is logged as a warning and leaves
            // the current policy unchanged.
            Log.w("disableStrictMode", ex);
        }
    }
    
    public static boolean canDisplayPdf(Context context){
        PackageManager packageManager = context.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType(FMApplication.MIME_TYPE_PDF);        
        // MATCH_DEFAULT_ONLY keeps only activities in the default category, the ones an implicit
        // startActivity can resolve to.
        List list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);

        return list.size() > 0;
    }
    
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        // The Intent has no data or type, so activities that require one will not match and the
        // result can be false.
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
    
    public static void saveRoute(MapRoute savedRoute) {
        route = savedRoute;
    }
    
    public static void clearSavedRoute() {
        route = null;
    }
    
    public static MapRoute getRoute() {
        return route;
    }
    
    public static Context getContext() {
        return ctx;
    }
    
    private void initUniversalImageLoaderSync() {
        // Returns at once; the loader is configured later on an AsyncTask worker thread, so
        // ImageLoader may not be ready yet when this returns.
        new InitUniversalImageLoaderTask().execute();
        
    }
    
    private class InitUniversalImageLoaderTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            initUniversalImageLoader();            
            return null;
        }
        
    }
    
    private void initUniversalImageLoader() {
        HttpParams params = new BasicHttpParams();
        // Stale-connection checks are off, connect and read timeouts are 10 seconds, buffers are 8
        // KB and redirects are not followed.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpClientParams.setRedirecting(params, false);
    
        // Set the specified user agent and register standard protocols.
        HttpProtocolParams.setUserAgent(params, "some_randome_user_agent");
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        
        schemeRegistry.register(new Scheme("http",
                PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https",
                SSLSocketFactory.getSocketFactory(), 443));
        
        // A thread-safe connection manager is needed because the loader's pool of five threads
        // shares this single client.
        ClientConnectionManager manager = new ThreadSafeClientConnManager(
                                                                params, schemeRegistry);

        DefaultHttpClient defaultHttpClient = new DefaultHttpClient(manager,params);
        
        HttpClientImageDownloader httpClientImageDownloader = new HttpClientImageDownloader(this,defaultHttpClient);
        
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .threadPoolSize(5)              
                .memoryCache(new WeakMemoryCache())                 
                .imageDownloader(httpClientImageDownloader)
                .threadPriority(Thread.MAX_PRIORITY)
                .build();
        
        ImageLoader.getInstance().init(config);
    }
    
    /**
     * Sends the throwable to the crash reporter without rethrowing, so the caller keeps running.
     */
    public static void handleSilentException(Throwable e) {
        Rollbar.reportException(e);
    }    
    
    public static void activityStopped(Context context) {
        stoppedActivities++;
        
        // Equal counts mean every resumed activity has stopped. Example: resumed 3, stopped 2; the
        // next stop makes 3 == 3, so the app is treated as backgrounded and the queue check is
        // enqueued.
        if (resumedActivities == stoppedActivities) {
            // Trigger queue check when app goes to background
            SplashScreenFragment.Queue.enqueue(context);
        }
    }
    
    public static void activityResumed(Context context, boolean useSplashScreen) {
        resumedActivities++;
        // A difference of 1 right after incrementing means this is the first visible activity
        // after being in the background. Example: resumed 3, stopped 3, then a resume gives 4 - 3
        // = 1, which logs an app open when useSplashScreen is true.
        if ((resumedActivities - stoppedActivities == 1) && useSplashScreen) {
            SponsorGraphics.logAppOpen(context);
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        // Runs after bind in startMonitoring. It monitors each known region and sends monitor
        // events to this class's own region handlers.
        IBeaconManger.getRegionsListSync(FMApplication.ctx, new IBeaconManger.IBeaconRegionsListener() {

            @Override
            public void gotRegionsList(ArrayList<Region> regionsList) {
                for (Region r: regionsList) {
                    try {
                        mBeaconManager.startMonitoringBeaconsInRegion(r);
                    } catch (RemoteException e) {
                        // A failure for one region is logged and the loop goes on with the rest.
                        Log.d(TAG, "FMApplication onBeaconServiceConnect() Error starting monitoring for region: " + r.getUniqueId());
                    }
                }
                
                mBeaconManager.setMonitorNotifier(new MonitorNotifier() {
                    
                    @Override
                    public void didEnterRegion(Region region) {
                        FMApplication.this.didEnterRegion(region);
                    }
                    
                    @Override
                    public void didExitRegion(Region region) {
                        FMApplication.this.didExitRegion(region);                    
                    }
    
                    @Override
                    public void didDetermineStateForRegion(int state, Region region) {
                        FMApplication.this.didDetermineStateForRegion(state, region);
                    }
                });
            }
        });
    }
    
    private void stopMonitoring() {
        // Does nothing unless a bound manager exists, so a stop without an earlier start is
        // harmless.
        if (mBeaconManager != null && mBeaconManager.isBound(this)) {
            IBeaconManger.getRegionsListSync(this, new IBeaconManger.IBeaconRegionsListener() {

                @Override
                public void gotRegionsList(ArrayList<Region> regionsList) {
                    for (Region r: regionsList) {
                        try {
                            mBeaconManager.stopMonitoringBeaconsInRegion(r);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d(TAG, "Error stopping monitoring for region: " + r.getUniqueId());
                        }
                    }
                    // Disabling and dropping the bootstrap and nulling the manager lets the next
                    // startMonitoring rebuild everything from scratch.
                    if (mRegionBootstrap != null) {
                        mRegionBootstrap.disable();
                        mRegionBootstrap = null;
                    }
                    mBeaconManager.unbind(FMApplication.this);
                    mBeaconManager = null;
                    isMonitoring = false;
                }
            });
            IBeaconManger.exitAllRegionsSync(this);
        }
    }
    
    private void startMonitoring(boolean backgroundMode) {
        // Setup runs only when no bound manager exists; while bound, a second call with a
        // different mode changes nothing, and setBackgroundScanMode is the way to switch modes.
        if (mBeaconManager == null || !mBeaconManager.isBound(this)) {
            try {
                mBeaconManager = BeaconManager.getInstanceForApplication(this);
                BeaconManager.setDebug(SyncEngine.isDevMode(this));
                mBeaconManager.setBackgroundBetweenScanPeriod(BEACON_BACKGROUND_SCAN_PERIOD);
                if (!mBeaconParserAdded) {
                    mBeaconManager.getBeaconParsers().add(new BeaconParser().
                            setBeaconLayout(getString(R.string.beacon_layout)));
                    mBeaconParserAdded = true;
                }
                mBeaconManager.setBackgroundBetweenScanPeriod(BEACON_BACKGROUND_SCAN_PERIOD);
                // Created once and kept for the rest of the process, even across stop and start.
                if (mBackgroundPowerSaver == null) {
                    mBackgroundPowerSaver = new BackgroundPowerSaver(this);
                }
                mBeaconManager.bind(this);
                mBeaconManager.setBackgroundMode(backgroundMode);
                
                IBeaconManger.getRegionsListSync(this, new IBeaconManger.IBeaconRegionsListener() {
    
                    @Override
                    public void gotRegionsList(ArrayList<Region> regionsList) {
                        // This class is the BootstrapNotifier, so entries and exits in these
                        // regions reach didEnterRegion and didExitRegion below.
                        mRegionBootstrap = new RegionBootstrap(FMApplication.this, regionsList);
                        isMonitoring = true;
                    }
                });
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }
    }
    
    public static void setActivity(Activity currentActivity) {
        activity = currentActivity;
    }
    
    @Override
    public void didEnterRegion(Region region) {
        // Passes the last activity stored by setActivity, which may be null.
        IBeaconManger.handleRegionEntrySync(this, activity, region);
    }

    @Override
    public void didExitRegion(Region region) {
        IBeaconManger.handleRegionExitSync(this, activity, region);
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        // Ignore these for now
    }
    
    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // Don't care for ranging for now
    }
    
    /**
     * Switches scan mode off the main thread; it is a no-op when monitoring has never started or
     * has been stopped.
     */
    public void setBackgroundScanMode(boolean isInBackground) {
        if (mBeaconManager != null) {
            new SetBackgroundScanModeTask(mBeaconManager, this, isInBackground).execute();
        }
    }
    
    public static Activity getActivity() {
        return activity;
    }
    
    /**
     * Falls back to the application context, which is itself null before onCreate has run.
     */
    public static Context getSafeContext(Context ctx) {
        if (ctx == null) {
            return FMApplication.getContext();
        } else {
            return ctx;
        }
    }
    
    /**
     * Static nested, so it holds no implicit reference to the Application. It keeps its own
     * manager reference, so stopMonitoring nulling the field does not affect a task already
     * created.
     */
    private static class SetBackgroundScanModeTask extends AsyncTask<Void, Void, Void> {

        private BeaconManager beaconManager;
        private BeaconConsumer beaconConsumer;
        private boolean isInBackground;
        
        public SetBackgroundScanModeTask(BeaconManager beaconManager, BeaconConsumer beaconConsumer, boolean isInBackground) {
            super();
            this.beaconManager = beaconManager;
            this.beaconConsumer = beaconConsumer;
            this.isInBackground = isInBackground;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            // Checked again on the worker thread because the manager may have been unbound since
            // the task was created.
            if (beaconManager != null && beaconManager.isBound(beaconConsumer)) {
                beaconManager.setBackgroundMode(isInBackground);
            }
            
            return null;
            
        }
        
    }
}
