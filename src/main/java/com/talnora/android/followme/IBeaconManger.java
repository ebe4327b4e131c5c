/*
 * Loads encrypted beacon and beacon-alert rows from the local SQLite database, decrypts each row
 * into JSON and maps the JSON onto IBeacon and IBeaconAlert objects. The list of all beacons, the
 * list of all alerts, and the Region list and Region-to-beacon map built from the beacons are
 * cached in static fields on first use. resetBeaconAlerts clears the beacon and alert caches, so
 * the next read goes back to the database. Region entry and exit events run on AsyncTasks that
 * look the beacon up in the region map and, on entry, fire its alerts. Helpers also record
 * triggered and read alerts in the user database, map a distance to a range label and decide
 * whether beacon monitoring can start.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.rollbar.android.Rollbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

public class IBeaconManger {
	/**
	 * Labels returned by getRange, from nearest to farthest.
	 */
	public static String IMMEDIATE_RANGE = "Immediate";
	public static String NEAR_RANGE = "Near";
	public static String FAR_RANGE = "Far";


	/**
	 * Minimum Android API level for beacon support, checked by beaconApiLevelCheck; the message
	 * from getIncompatibilityReason names the matching release, 4.3.
	 */
	public static final int BEACON_MIN_SKD = 18;

	
	/**
	 * Built together with regionsMap by initRegions on first request; each entry is the non-null
	 * region of one beacon.
	 */
	private static ArrayList<Region> regionsList;
	/**
	 * Lets the region entry and exit tasks find the beacon for the Region they were given.
	 */
	private static HashMap<Region, IBeacon> regionsMap;
	/**
	 * Created lazily by getDateFormat and shared by every alert parse of start and end times.
	 */
	private static SimpleDateFormat format;
	/**
	 * Cache for getAllBeaconAlerts, holding only non-deleted alerts; null means the next call
	 * reloads from the database.
	 */
	private static ArrayList<IBeaconAlert> allbeaconAlerts;
	/**
	 * Cache for getAllBeacons; null means the beacons table is read and decrypted again on next
	 * use.
	 */
	private static ArrayList<IBeacon> allBeaconsList;
	
	/**
	 * Set by getRegionsListSync and read by GetRegionsTask; a second call before the first task
	 * finishes replaces the listener, so the earlier task reports to the newer one.
	 */
	private static IBeaconRegionsListener getRegionsListener;
	private static Context getRegionsContext;
	
	/**
	 * Callback for getRegionsListSync, invoked from the task's onPostExecute and so on the main
	 * thread.
	 */
	public interface IBeaconRegionsListener{
		public void gotRegionsList(ArrayList<Region> regionsList);
	}
	
	/**
	 * Reads the alerts whose beaconServerId column matches, decrypting each with its own serverId
	 * column, and keeps those that map and are not marked deleted. Unlike
	 * getBeaconAlertByGroupName it does not copy the serverId or group name columns onto the
	 * alert, so serverId comes only from the JSON _id.
	 */
	public static ArrayList<IBeaconAlert> getBeaconAlertsById(Context ctx, String beaconServerId){
		ArrayList<IBeaconAlert> beaconAlerts = new ArrayList<IBeaconAlert>();
		SQLiteDatabase db = FMDatabase.getDatabase(ctx);
		Cursor beaconAlertsCursor = db.rawQuery("SELECT encryptedAsJson, decryptKey, serverId FROM beaconAlerts WHERE beaconServerId = ?", new String[]{beaconServerId});
		while(beaconAlertsCursor.moveToNext()){
			String encryptedAsJson = beaconAlertsCursor.getString(0);
			String decryptKey = beaconAlertsCursor.getString(1);
			String serverId = beaconAlertsCursor.getString(2);
			
			JSONObject rawData = decryptBeacon(ctx, serverId, decryptKey, encryptedAsJson);
			IBeaconAlert alert = getBeaconAlert(rawData);
			if(alert != null && !alert.deleted){
				beaconAlerts.add(alert);
			}
		}
		beaconAlertsCursor.close();
		return beaconAlerts;

	}
	
	/**
	 * Same decrypt-and-filter path as getBeaconAlertsById, but selects by beaconGroupName and then
	 * overwrites serverId and groupName with the row's columns, so the stored columns win over the
	 * JSON _id.
	 */
	public static ArrayList<IBeaconAlert> getBeaconAlertByGroupName(Context ctx, String groupName){
		ArrayList<IBeaconAlert> beaconAlerts = new ArrayList<IBeaconAlert>();
		SQLiteDatabase db = FMDatabase.getDatabase(ctx);
		Cursor beaconAlertsCursor = db.rawQuery("SELECT encryptedAsJson, decryptKey, serverId, beaconGroupName FROM beaconAlerts WHERE beaconGroupName = ?", new String[]{groupName});
		while(beaconAlertsCursor.moveToNext()){
			String encryptedAsJson = beaconAlertsCursor.getString(0);
			String decryptKey = beaconAlertsCursor.getString(1);
			String serverId = beaconAlertsCursor.getString(2);
			
			JSONObject rawData = decryptBeacon(ctx, serverId, decryptKey, encryptedAsJson);
			IBeaconAlert alert = getBeaconAlert(rawData);
			if(alert != null && !alert.deleted){
				alert.serverId = beaconAlertsCursor.getString(2);
				alert.groupName = beaconAlertsCursor.getString(3);
				beaconAlerts.add(alert);
			}
		}
		beaconAlertsCursor.close();
		return beaconAlerts;

	}
	
	
	/**
	 * Decrypts every row of the beacons table once and caches the result; later calls return the
	 * cache until resetBeaconAlerts clears it. A row that throws is logged and skipped by the
	 * inner catch, so one bad row does not stop the rest.
	 */
	public static ArrayList<IBeacon> getAllBeacons(Context ctx){
		
		if(allBeaconsList == null){
			try {
				ArrayList<IBeacon> beaconsList = new ArrayList<IBeacon>();
				SQLiteDatabase db = FMDatabase.getDatabase(ctx);
				Cursor beaconsCursor = db.rawQuery("SELECT encryptedAsJson, decryptKey, serverId FROM beacons", null);
				while(beaconsCursor.moveToNext()){
					try {
						String beaconServerId = beaconsCursor.getString(2);
						String encryptedAsJson = beaconsCursor.getString(0);
						String decryptKey = beaconsCursor.getString(1);
						JSONObject rawData = decryptBeacon(ctx, beaconServerId, decryptKey, encryptedAsJson);
						IBeacon b = getBeacon(rawData);
						if(rawData != null){
							b = getBeacon(rawData);
						}else{
							Log.d("debug", "Error parsing beacon rawData");
						}
						
						// Rows whose JSON could not be mapped leave b null and are left out of the
						// list.
						if(b != null){
							beaconsList.add(b);
						}else{
							Log.d("debug", "Beacon is null, skipping.");
						}

						
					}catch(Exception e){
						e.printStackTrace();
						Log.d("debug", "Exception: " + e.getMessage());
					}
				}
				beaconsCursor.close();
				// Assigned only after the loop completes, so a failing query leaves the cache
				// null, this call returns null and the next call tries again.
				allBeaconsList = beaconsList;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return allBeaconsList;
	}
	
	/**
	 * Looks up one beacon by server id without using the cache, taking the first matching row;
	 * returns null for a null id or when no row matches.
	 */
	public static IBeacon getBeacon(Context ctx, String beaconServerId) {
		IBeacon beacon = null;
		if (beaconServerId != null) {
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);

			Cursor beaconCursor = db.rawQuery(
					"SELECT encryptedAsJson, decryptKey, serverId FROM beacons WHERE serverId = ?",
					new String[] { beaconServerId });
			if (beaconCursor.moveToFirst()) {
				String encryptedAsJson = beaconCursor.getString(0);
				String decryptKey = beaconCursor.getString(1);
				JSONObject rawData = decryptBeacon(ctx, beaconServerId,
						decryptKey, encryptedAsJson);
				beacon = getBeacon(rawData);
			}
			beaconCursor.close();
		}
		return beacon;
	}
	
	/**
	 * Maps decrypted beacon JSON onto a new IBeacon, setting only fields whose keys are present
	 * and non-null, so absent keys keep IBeacon's defaults. A JSONException, for example
	 * minor_version holding text that is not a number, makes the whole result null.
	 */
	private static IBeacon getBeacon(JSONObject rawData) {
		IBeacon beacon = null;
		try {
			beacon = new IBeacon();
			
			if(!rawData.isNull("group_name")){
				beacon.groupName = rawData.getString("group_name");
			}

			
			if(!rawData.isNull("physical_label")){
				beacon.physicalLabel = rawData.getString("physical_label");
			}
			
			if(!rawData.isNull("external_id")){
				beacon.externalId = rawData.getString("external_id");
			}

			
			if(!rawData.isNull("deleted")){
				// deleted counts only when its string form is exactly "true"; any other value
				// leaves the default.
				if(rawData.getString("deleted").equals("true")){
					beacon.deleted = true;
				}
			}

			
			if(!rawData.isNull("version")){
				beacon.version = rawData.getLong("version");
			}

			
			if(!rawData.isNull("_rev")){
				beacon.rev = rawData.getString("_rev");
			}

			
			if(!rawData.isNull("guid")){
				beacon.guid = rawData.getString("guid");
			}

			
			if(!rawData.isNull("minor_version")){
				// An empty string is skipped rather than passed to getInt, which would throw and
				// null the whole beacon.
				if(rawData.getString("minor_version").length() > 0){
					beacon.minorVersion = rawData.getInt("minor_version");
				}
			}

			
			if(!rawData.isNull("updated_at")){
				// Parsed with the Date(String) constructor, not with getDateFormat as the alert
				// times are.
				beacon.updated = new Date(rawData.getString("updated_at"));
			}

			
			if(!rawData.isNull("_id")){
				beacon.serverId = rawData.getString("_id");
			}

			
			if(!rawData.isNull("activated")){
				if(rawData.getString("activated").equals("true")){
					beacon.activated = true;
				}
			}

			
			if(!rawData.isNull("major_version")){
				if(rawData.getString("major_version").length() > 0){
					beacon.majorVersion = rawData.getInt("major_version");
				}
			}

			
			if(!rawData.isNull("name")){
				beacon.name = rawData.getString("name");
			}

			
			if(!rawData.isNull("extended_attributes")){
				beacon.extendedAttributes = rawData.getString("extended_attributes");
			}

			
			if(!rawData.isNull("created_at")){
				beacon.created = new Date(rawData.getString("created_at"));
			}

			
		}catch(JSONException e){
			e.printStackTrace();
			Log.d("debug", "Error parsing beacon json. Exception: " + e.getMessage());
			beacon = null;
		}
		return beacon;
	}
	
	/**
	 * Finds an alert in the cached list by serverId, ignoring case, and returns null when none
	 * matches; the first call loads the cache.
	 */
	public static IBeaconAlert getBeaconAlert(Context ctx, String serverId){
		ArrayList<IBeaconAlert> allBeaconAlerts = getAllBeaconAlerts(ctx);
		IBeaconAlert alert = null;
		for(IBeaconAlert a : allBeaconAlerts){
			if(a.serverId.equalsIgnoreCase(serverId)){
				alert = a;
				break;
			}
		}
		
		return alert;
	}
	
	/**
	 * Stops beacon monitoring before dropping the alert and beacon caches, so the next
	 * getAllBeacons or getAllBeaconAlerts rereads the database.
	 */
	public static void resetBeaconAlerts(Context ctx){
		FMApplication.stopMonitoringBeacons(ctx);
		allbeaconAlerts = null;
		allBeaconsList = null;
	}
	
	/**
	 * Returns before the list is ready: the context and listener are kept in static fields, and
	 * GetRegionsTask builds the region list in the background and then hands it to the listener.
	 */
	public static void getRegionsListSync(Context ctx, IBeaconRegionsListener l){
		getRegionsContext = ctx;
		getRegionsListener = l;
		GetRegionsTask task = new GetRegionsTask();
		task.execute();
	}
	
	/**
	 * Builds the regions through initRegions on first use, which reads and decrypts the beacons
	 * table; getRegionsListSync calls this from a background task.
	 */
	public static ArrayList<Region> getRegionsList(Context ctx){
		if(regionsList == null){
			initRegions(ctx);
		}
		
		return regionsList;
	}
	
	public static HashMap<Region, IBeacon> getRegionsMap(Context ctx){
		if(regionsMap == null){
			initRegions(ctx);
		}
		
		return regionsMap;
	}
	
	/**
	 * Replaces both region collections before filling them, so they describe the same beacons; a
	 * beacon whose getRegion returns null is left out of both. An exception partway leaves
	 * whatever was added so far.
	 */
	private static void initRegions(Context ctx){
		try {
			regionsList = new ArrayList<Region>();
			regionsMap = new HashMap<Region, IBeacon>();
			
			ArrayList<IBeacon> beaconsList = getAllBeacons(ctx);
			if(beaconsList != null){
				for(IBeacon b : beaconsList){
					Region r = b.getRegion();
					if(r != null){
						regionsList.add(r);
						regionsMap.put(r, b);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	/**
	 * Parses text of the form year-month-day hours:minutes:seconds, read as UTC.
	 */
	private static SimpleDateFormat getDateFormat(){
		if(format == null){
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		
		return format;

	}
	
	/**
	 * Loads and caches every non-deleted alert, taking groupName and beaconServerId from their
	 * table columns when those are not null. A row whose JSON cannot be mapped gives a null alert,
	 * the next field access throws, and the inner catch logs and drops that row. The list is
	 * cached even when the query itself fails, so it then stays empty until resetBeaconAlerts.
	 */
	public static ArrayList<IBeaconAlert> getAllBeaconAlerts(Context ctx){
		if(allbeaconAlerts == null){
			ArrayList<IBeaconAlert> beaconAlertsList = new ArrayList<IBeaconAlert>();
	
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			Cursor beaconAlertsCursor = null;
			try {
				beaconAlertsCursor = db.rawQuery("SELECT encryptedAsJson, decryptKey, serverId, beaconServerId, beaconGroupName FROM beaconAlerts", null);
				while(beaconAlertsCursor.moveToNext()){
					try {
						// Holds column 2, the alert's own serverId, which decryptBeacon uses to
						// build the key; the beaconServerId column is index 3.
						String beaconServerId = beaconAlertsCursor.getString(2);
						String encryptedAsJson = beaconAlertsCursor.getString(0);
						String decryptKey = beaconAlertsCursor.getString(1);
						JSONObject rawData = decryptBeacon(ctx, beaconServerId, decryptKey, encryptedAsJson);
						IBeaconAlert alert = getBeaconAlert(rawData);
						
						if(!beaconAlertsCursor.isNull(4)){
							alert.groupName = beaconAlertsCursor.getString(4);
						}
						
						if(!beaconAlertsCursor.isNull(3)){
							alert.beaconServerId = beaconAlertsCursor.getString(3);
						}
						
						if(!alert.deleted){
							beaconAlertsList.add(alert);
						}
					}catch(Exception e){
						e.printStackTrace();
						Log.d("debug", "Exception parsing beacon alert");
					}

		
				}
			}catch(Exception e){
				e.printStackTrace();
				Rollbar.reportException(e);
			}finally{
				// Closing in finally releases the cursor whether the loop finished or the query
				// threw.
				if(beaconAlertsCursor != null){
					beaconAlertsCursor.close();
				}
			}
			
			allbeaconAlerts = beaconAlertsList;
		}
		return allbeaconAlerts;

	}
	
	/**
	 * Maps decrypted alert JSON onto a new IBeaconAlert; the JSON subject and message become title
	 * and description. Any exception, including a start or end time the UTC format cannot parse,
	 * returns null rather than a partly filled alert.
	 */
	private static IBeaconAlert getBeaconAlert(JSONObject rawData) {
		IBeaconAlert alert = null;
		try{
			alert = new IBeaconAlert();
			
			if(!rawData.isNull("repeat_duration")){
				alert.repeatDuration = rawData.getInt("repeat_duration");
			}
			
			if(!rawData.isNull("external_id")){
				alert.externalId = rawData.getString("external_id");
			}

			
			if(!rawData.isNull("exhibitor_id")){
				alert.exhibitorId = rawData.getString("exhibitor_id");
			}

			
			if(!rawData.isNull("subject")){
				alert.title = rawData.getString("subject");
			}


			if(!rawData.isNull("deleted")){
				if(rawData.getString("deleted").equals("true")){
					alert.deleted = true;
				}
			}

			
			if(!rawData.isNull("trigger_distance")){
				alert.triggerDistance = rawData.getString("trigger_distance");
			}

			
			if(!rawData.isNull("_id")){
				alert.serverId = rawData.getString("_id");
			}

			
			if(!rawData.isNull("extended_attributes")){
				alert.extendedAttributes = rawData.getString("extended_attributes");
			}

			
			if(!rawData.isNull("action_url")){
				alert.actionUrl = rawData.getString("action_url");
			}

			
			if(!rawData.isNull("minutes_long")){
				alert.minutesLong = rawData.getInt("minutes_long");
			}

			
			if(!rawData.isNull("start_time")){
				alert.startTime = getDateFormat().parse(rawData.getString("start_time"));
			}

			
			if(!rawData.isNull("end_time")){
				alert.endTime = getDateFormat().parse(rawData.getString("end_time"));
			}

			
			if(!rawData.isNull("message")){
				alert.description = rawData.getString("message");
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.d("debug", "Error parsing alert");
			alert = null;
		}
		return alert;
	}
	
	/**
	 * Joins the row's server id, the app abbreviation with hyphens turned into underscores (my-app
	 * becomes my_app) and the row's decryptKey, hashes the result with computeSHA1 and keeps its
	 * first 32 characters as the key. The stored text is Base64-decoded, decrypted with those key
	 * bytes and parsed as JSON. Any failure returns null, which the mapping methods then receive
	 * as input.
	 */
	private static JSONObject decryptBeacon(Context ctx, String beaconServerId, String decryptKey, String encryptedAsJson){
		JSONObject object = null;
		try{
			String unhashedKey = beaconServerId + SyncEngine.abbreviation(ctx).replace("-", "_") + decryptKey;
			String AESKey = Utils.computeSHA1(unhashedKey).substring(0,32);
			byte[] decoded = Base64.decode(encryptedAsJson);
			byte[] decryptedBytes = SecurityUtils.decrypt(AESKey.getBytes(), decoded);
			String json = new String(decryptedBytes);
			object = new JSONObject(json);
		}catch(Exception e){
			e.printStackTrace();
			Log.d("debug", "Failed to decode");
		}
		return object;
	}
	
	/**
	 * Records in triggeredBeaconAlerts that an alert fired now, logs the action and refreshes the
	 * dashboard; the stored triggerDate is the epoch milliseconds of the returned Date.
	 */
	public static Date triggerBeaconAlert(Context ctx, String serverId){
		ContentValues row = new ContentValues();
		row.put("serverId", serverId);
		Date now = new Date();
		row.put("triggerDate", now.getTime());
		UserDatabase.getDatabase(ctx).insert("triggeredBeaconAlerts", null, row);
		UserDatabase.logAction(ctx, "iBeacon Alert Triggered", serverId);
		ScreenRendererActivity.reloadDashboard(ctx);
		return now;
	}
	
	/**
	 * Expects the ibeaconalertid parameter as serverId and triggerDate joined by an underscore, so
	 * a1_12345 splits into a1 and 12345; the second part must equal the milliseconds stored by
	 * triggerBeaconAlert for that row to be marked read.
	 */
	public static void markBeaconAlertRead(Context ctx, HashMap<String, String> parameters){
		String triggerId = parameters.get("ibeaconalertid");
		String[] idArray = triggerId.split("_");
		String serverId = idArray[0];
		String triggerDate = idArray[1];
		
		UserDatabase.logAction(ctx, "iBeacon Alert Opened", idArray[0]);

		String query = "UPDATE triggeredBeaconAlerts set read = 1 WHERE serverId = ? AND triggerDate = ?";
		UserDatabase.getDatabase(ctx).execSQL(query, new String[]{serverId, triggerDate});
		ScreenRendererActivity.reloadDashboard(ctx);
	}
	
	/**
	 * Maps a distance to a label with half-open bands: below 0.5 is Immediate, 0.5 up to but not
	 * including 10 is Near, and 10 or more is Far; so 0.3 gives Immediate, 0.5 gives Near and 10
	 * gives Far.
	 */
	public static String getRange(double d){
		String range = FAR_RANGE;
		

		if(d < .5){
			range = IMMEDIATE_RANGE;
		}else if(d < 10){
			range = NEAR_RANGE;
		}
		return range;
	}
	
	// returns reason for incompatible, or null if compatible
	public static String getIncompatibilityReason(Context context) {
		// The API level is checked first, so a device failing both checks reports only the Android
		// version.
		if ( ! beaconApiLevelCheck()) {
			return "requires Android 4.3";
		}
		else if ( ! hasBluetoothLE(context)) {
			return "requires Bluetooth LE";
		} else {
			return null;
		}
	}

	
	
	public static boolean hasBluetoothLE(Context ctx) {
		return ctx.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
	}
	
	public static boolean beaconApiLevelCheck() {
		return Utils.apiLevelCheck(BEACON_MIN_SKD);
	}
	
	public static boolean shouldStartBeaconMonitoring(Context ctx){
		// Evaluated left to right with short-circuiting, so the database is queried before
		// Bluetooth state is read; proximityAlertsEnabled counts as true when it was never set.
		return hasBeacons(ctx)
			&& isBluetoothEnabled()
			&& getIncompatibilityReason(ctx) == null
			&& ((ShellUtils.getSharedPreferences(ctx, "Prefs", 0).getBoolean("proximityAlertsEnabled", true)));
	}
	
	

	
	/**
	 * False when the device has no Bluetooth adapter at all, as well as when the adapter is turned
	 * off.
	 */
	public static boolean isBluetoothEnabled(){
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}
	
	/**
	 * True when the beacons table has at least one row; LIMIT 1 keeps the query to a single row. A
	 * null database or a failed query gives false.
	 */
	public static boolean hasBeacons(Context ctx){
		boolean hasBeacons = false;
		SQLiteDatabase db = FMDatabase.getDatabase(ctx);
		if(db != null){
			Cursor beaconsCursor = null;
			try {
				beaconsCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM beacons limit 1", null);
				hasBeacons = beaconsCursor.moveToFirst();
				
			}catch(Exception e){
				e.printStackTrace();
				Rollbar.reportException(e);
			}finally{
				if(beaconsCursor != null){
					beaconsCursor.close();
				}
			}
		}
		

		return hasBeacons;
	}
	
	/**
	 * Starts HandleRegionEntryTask for the region and returns at once.
	 */
	public static void handleRegionEntrySync(Context ctx, Activity activity, Region r){
		HandleRegionEntryTask task = new HandleRegionEntryTask(ctx, activity);
		task.execute(r);
	}
	
	/**
	 * Works like handleRegionEntrySync for exits, except that a failure starting the task goes to
	 * handleSilentException instead of the caller.
	 */
	public static void handleRegionExitSync(Context ctx, Activity activity, Region r){
		try {
			HandleRegionExitTask task = new HandleRegionExitTask(ctx, activity);
			task.execute(r);
		}catch(Exception e){
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}
	
	/**
	 * Marks, in the background, every cached beacon that reports being in its region as exited.
	 */
	public static void exitAllRegionsSync(Context ctx){
		ExitAllRegionsTask task = new ExitAllRegionsTask(ctx);
		task.execute();
	}
	
	private static class ExitAllRegionsTask extends AsyncTask<Void, Void, Void>{
		private Context ctx;
		public ExitAllRegionsTask(Context ctx){
			this.ctx = ctx;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// The whole loop is inside one try, so an exception stops processing of the remaining
			// beacons.
			try {
				ArrayList<IBeacon> allBeacons= IBeaconManger.getAllBeacons(ctx);
				if(allBeacons != null){
					for(IBeacon b : allBeacons){
						if(b != null && b.isInRegion()){
							b.didExitRegion(ctx);
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
	
	}
	
	private static class HandleRegionExitTask extends  AsyncTask<Region, Void, IBeacon>{
		private Activity activity;
		private Context ctx;
		public HandleRegionExitTask(Context ctx, Activity activity){
			this.ctx = ctx;

			this.activity = activity;
		}
		
		@Override
		protected IBeacon doInBackground(Region... params) {
			// Only the first region passed to execute is handled; a region not in the map is
			// ignored and null is returned.
			Region region = params[0];
			HashMap<Region, IBeacon> beaconMap = IBeaconManger.getRegionsMap(ctx);
			IBeacon beacon = beaconMap.get(region);
			if(beacon != null){
				beacon.didExitRegion(ctx);
			}
			
			return beacon;
		}
		
		public void onPostExecute(IBeacon beacon){
			if(this.activity != null){
				
			}
		}
	
	}
	
	private static class HandleRegionEntryTask extends AsyncTask<Region, Void, IBeacon>{
		private Activity activity;
		private Context ctx;
		public HandleRegionEntryTask(Context ctx, Activity activity){
			this.ctx = ctx;

			this.activity = activity;
		}
		
		@Override
		protected IBeacon doInBackground(Region... params) {
			// Only the first region is used; looking it up may build the region map on this
			// background thread.
			Region region = params[0];
			HashMap<Region, IBeacon> beaconMap = IBeaconManger.getRegionsMap(ctx);
			IBeacon beacon = beaconMap.get(region);	
			if(beacon != null){
				// The beacon is marked entered before its alerts fire; alerts tied to its server
				// id go first, then, when it has a group, alerts tied to that group name.
				beacon.didEnterRegion(region);
				
				// Triggers beacon alerts.
				ArrayList<IBeaconAlert> beaconAlerts = IBeaconManger.getBeaconAlertsById(ctx, beacon.serverId);
				for(IBeaconAlert alert : beaconAlerts){
					if(alert != null){
						alert.triggerAlert(ctx);
					}
				}
				
				if(beacon.groupName != null){
					ArrayList<IBeaconAlert> groupBeaconAlerts = IBeaconManger.getBeaconAlertByGroupName(ctx, beacon.groupName);
					for(IBeaconAlert alert : groupBeaconAlerts){
						if(alert != null){
							alert.triggerAlert(ctx);
						}
					}
				}
				
			}	else{
				beacon = null;
			}
			
			return beacon;
		}
		
		public void onPostExecute(IBeacon beacon){
			if(beacon != null && this.activity != null && (!activity.isFinishing())){
			}
		}
	
	}

	
	
	private static class GetRegionsTask extends AsyncTask<Void, Void, ArrayList<Region>>{

		@Override
		protected ArrayList<Region> doInBackground(Void... params) {
			// Runs off the main thread because the first call may read and decrypt every beacon.
			return getRegionsList(getRegionsContext);
		}
		
		@Override
		public void onPostExecute(ArrayList<Region> regionsList){
			// Runs on the main thread and calls whichever listener getRegionsListSync stored most
			// recently.
			getRegionsListener.gotRegionsList(regionsList);
		}
	}
}
