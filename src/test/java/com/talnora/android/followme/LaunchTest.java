/*
 * Exercises LaunchScreen's start paths and some application-wide services. Each test either
 * chooses a show in the "Prefs" preferences or opens one through openShow, then may cut the
 * network or storage before building LaunchScreen with boolean extras. It then waits for a dialog
 * with a given title or for the next started activity. dialogTitled and started poll the main
 * looper for up to 60 s because the sync runs asynchronously. showRecordSays rewrites show.json on
 * disk and clears SyncEngine's cache so that the next launch reads the change. SyncEngine statics
 * that outlive a test are reset in finally blocks.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** LaunchScreen's start, storage, login, sync and update dialogs; the application start; alert notifications. */
public class LaunchTest extends ShowTest {

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void choose(String abbreviation) {
		// commit writes synchronously, so the chosen abbreviation is visible before LaunchScreen
		// is built.
		app().getSharedPreferences("Prefs", 0).edit().putString("fm_abbreviation", abbreviation).commit();
	}

	static LaunchScreen launch(String... flags) {
		Intent start = new Intent(app(), LaunchScreen.class);
		// Each flag becomes a true boolean extra, as in launch("force_sync", "no_delay").
		for (String flag : flags) start.putExtra(flag, true);
		return Robolectric.buildActivity(LaunchScreen.class, start).setup().get();
	}

	static Intent started(Activity activity) throws InterruptedException {
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 60000);
		// The recorded start is consumed, so a later call sees only the activity started after it.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static AlertDialog dialogTitled(final String title) throws InterruptedException {
		// Only an exact title match ends the wait, so earlier dialogs with other titles are passed
		// over.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 60000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling the main looper runs the work the button posted before any assertion is made.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void offline() {
		// A null active network makes the device look offline.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Sets a key of the show record the device holds (show.json in the show's files), path dotted. */
	static void showRecordSays(String path, Object value) throws Exception {
		File file = new File(ShellUtils.getFilesDir(app(), "gagohs2015"), "show.json");
		JSONObject show = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		JSONObject at = show;
		String[] keys = path.split("\\.");
		// All keys but the last walk into nested objects, and the last key is set. For example,
		// "features.screens" sets show.features.screens. getJSONObject throws if an intermediate
		// key is absent.
		for (int i = 0; i < keys.length - 1; i++) at = at.getJSONObject(keys[i]);
		at.put(keys[keys.length - 1], value);
		Files.write(file.toPath(), show.toString().getBytes("UTF-8"));
		// Without clearing the cache, a later launch could still use the show record read before
		// the edit.
		SyncEngine.clearShowRecordCache();
	}

	@Test
	public void offlineFirstStartEndsInInternetRequired() throws Exception {
		choose("gagohs2015");
		offline();
		LaunchScreen launch = launch();
		click(dialogTitled("Internet is required to initialize this app"), DialogInterface.BUTTON_POSITIVE);
		// With no show data and no network, confirming the dialog finishes LaunchScreen without
		// starting anything.
		assertTrue(launch.isFinishing());
		assertNull(shadowOf(launch).getNextStartedActivity());
	}

	@Test
	public void failedSyncEndsInInternetRequiredWhoseEmailCarriesTheSyncLog() throws Exception {
		// An unknown abbreviation makes the first sync fail, which leads to the same
		// internet-required dialog.
		choose("nosuchshow");
		LaunchScreen launch = launch("no_delay");
		// The negative button composes a support email whose decoded body carries the sync log,
		// including the failed theme request.
		click(dialogTitled("Internet is required to initialize this app"), DialogInterface.BUTTON_NEGATIVE);
		Intent mail = shadowOf(launch).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertTrue(mail.getDataString().startsWith("mailto:support%2Bandroid@vendor.example?subject="));
		String body = Uri.decode(mail.getDataString());
		assertTrue(body.contains("Error Log:\n"));
		assertTrue(body.contains("Caching Theme JSON"));
		assertTrue(body.contains("/nosuchshow/settings/theme/id"));
		assertTrue(launch.isFinishing());
	}

	@Test
	public void offlineWithDataOpensDashboardUnlessSyncIsForced() throws Exception {
		openShow();
		offline();
		LaunchScreen plain = launch("no_delay");
		// With data already present, an offline start skips the sync and goes straight to the
		// dashboard.
		assertEquals(ScreenRendererActivity.class.getName(), started(plain).getComponent().getClassName());

		LaunchScreen forced = launch("force_sync", "no_delay");
		click(dialogTitled("Internet is required to update this app"), DialogInterface.BUTTON_POSITIVE);
		Intent next = shadowOf(forced).getNextStartedActivity();
		assertEquals(ScreenRendererActivity.class.getName(), next.getComponent().getClassName());
		// A forced sync offline asks first, and confirming still opens the screen named
		// "dashboard".
		assertEquals("dashboard", next.getStringExtra("name"));
	}

	@Test
	public void lowStorageWarnsUntilContinuedOnceThenSyncs() throws Exception {
		choose("gagohs2015");
		// Registers the data directory with 100 total blocks, 10 free and 10 available, which
		// brings up the low-storage dialog.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
		LaunchScreen first = launch("no_delay");
		AlertDialog dialog = dialogTitled("More storage space necessary");
		assertTrue(String.valueOf(shadowOf(dialog).getMessage()).startsWith("Your phone is low on storage space."));
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		// The negative choice finishes LaunchScreen.
		assertTrue(first.isFinishing());

		LaunchScreen second = launch("no_delay");
		AlertDialog nag = dialogTitled("More storage space necessary");
		// The positive choice lets the start continue to the dashboard.
		click(nag, DialogInterface.BUTTON_POSITIVE);
		assertEquals(ScreenRendererActivity.class.getName(), started(second).getComponent().getClassName());

		LaunchScreen third = launch("force_sync", "no_delay");
		assertEquals(ScreenRendererActivity.class.getName(), started(third).getComponent().getClassName());
		// The third start shows no new dialog, because the latest one is still the earlier nag, so
		// the choice to continue is remembered.
		assertTrue(nag == ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void lockedShowAsksForLoginAndTheServerRefusesEveryCode() throws Exception {
		choose("gagohs2015");
		app().getSharedPreferences("Prefs", 0).edit().putBoolean("locked", true).commit();
		LaunchScreen launch = launch("no_delay");
		AlertDialog login = dialogTitled("Login");
		((TextView) login.findViewById(R.id.username)).setText("visitor");
		((TextView) login.findViewById(R.id.unlock_code)).setText("1234");
		click(login, DialogInterface.BUTTON_POSITIVE);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// A refused code brings up a fresh Login dialog rather than leaving the old one, and
		// nothing is unlocked or synced.
		assertTrue(again != login && again.isShowing());
		assertEquals("Login", String.valueOf(shadowOf(again).getTitle()));
		idleFor(300);
		assertNull(shadowOf(launch).getNextStartedActivity());
		assertFalse(launch.getPreferences(0).contains("unlocked"));
		assertFalse(FMDatabase.isValidDatabase(launch));

		click(again, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(launch.isFinishing());
		// Cancelling the login finishes LaunchScreen and clears the chosen show.
		assertNull(SyncEngine.abbreviation(launch));
	}

	@Test
	public void newerAppVersionInShowRecordOffersOrRequiresTheUpdate() throws Exception {
		openShow();
		try {
			// A current version of 2 in the show record makes the update optional, and declining
			// it continues to the dashboard.
			showRecordSays("current_android_version", 2);
			LaunchScreen optional = launch("force_sync", "no_delay");
			click(dialogTitled("An update is available"), DialogInterface.BUTTON_NEGATIVE);
			assertEquals(ScreenRendererActivity.class.getName(), started(optional).getComponent().getClassName());

			showRecordSays("required_android_version", 2);
			LaunchScreen required = launch("force_sync", "no_delay");
			AlertDialog dialog = dialogTitled("An update is required");
			// When the update is required the negative button is hidden, so the user cannot
			// decline it.
			assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
			click(dialog, DialogInterface.BUTTON_POSITIVE);
			Intent download = shadowOf(required).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, download.getAction());
			assertEquals(app().getString(R.string.server_m_url) + "/gagohs2015/android", download.getDataString());
			idleFor(300);
			assertNull(shadowOf(required).getNextStartedActivity());
			// After opening the download page, LaunchScreen neither moves on nor finishes.
			assertFalse(required.isFinishing());
		} finally {
			// The update flags are private statics that would carry into later tests, so
			// reflection resets them even when an assertion fails.
			for (String flag : new String[] { "updateAvailable", "updateRequired" }) {
				Field f = SyncEngine.class.getDeclaredField(flag);
				f.setAccessible(true);
				f.setBoolean(null, false);
			}
		}
	}

	@Test
	public void cancelLeavesTheSyncIncompleteSoTheNextStartReturnsToTheShowList() throws Exception {
		choose("gagohs2015");
		final LaunchScreen launch = launch("no_delay");
		SharedPreferences prefs = ShellUtils.getSharedPreferences(launch, "Prefs", 0);
		long end = System.currentTimeMillis() + 20000;
		while (!prefs.getBoolean("sync_incomplete", false) && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle();
		try {
			launch.findViewById(R.id.cancel_button).performClick();
			assertEquals("Cancelling...", ((TextView) launch.findViewById(R.id.status_text_view)).getText().toString());
			idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null || shadowOf(launch).peekNextStartedActivity() != null, 60000);
			assertTrue(prefs.getBoolean("sync_incomplete", false));
		} finally {
			// SyncEngine.cancelled is static and is reset even on failure so later syncs are not
			// cancelled.
			SyncEngine.cancelled = false;
		}
		// Discards any activity the cancelled launch started, so that screen is not counted as
		// part of the next launch.
		shadowOf(launch).getNextStartedActivity();
		LaunchScreen next = launch();
		assertNull(SyncEngine.abbreviation(next));
		// Because the sync is incomplete, the next start drops the chosen show and opens the show
		// list.
		assertEquals(ShellFragmentActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void screensFeatureOffOpensLegacyMainWhoseRowsFollowTheDashboardButtons() throws Exception {
		openShow();
		showRecordSays("features.screens", false);
		Intent next = started(launch("no_delay"));
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		Main main = Robolectric.buildActivity(Main.class, next).setup().get();
		ListView list = main.getListView();
		Cursor c = FMDatabase.getDatabase(main).rawQuery("SELECT json FROM screens WHERE name = 'dashboard'", null);
		c.moveToFirst();
		// Main's row count equals the number of entries in the content array of the first block of
		// the dashboard screen's JSON.
		assertEquals(new JSONObject(c.getString(0)).getJSONArray("content").getJSONObject(0).getJSONArray("content").length(), list.getCount());
		c.close();
		assertEquals("Schedule", list.getAdapter().getItem(0));
		// Row 3 opens the dashboard screen that the speakers link points to.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ScreenRendererActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(SCHEME + "speakers", open.getDataString());
	}

	@Test
	public void applicationStartMarksTheFirstRunAndStartsAndStopsBeaconMonitoringOnRequest() throws Exception {
		SharedPreferences prefs = app().getSharedPreferences("Prefs", 0);
		// These preferences already hold their first-run values when the test body starts, before
		// any show is opened.
		assertFalse(prefs.getBoolean("initialLaunch", true));
		assertTrue(prefs.getBoolean("skipSplashScreen", false));

		// Beacon monitoring needs Bluetooth LE present and switched on.
		shadowOf(app().getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		openShow();
		final FMApplication application = (FMApplication) app();
		final BeaconManager beacons = BeaconManager.getInstanceForApplication(app());
		idleUntil(() -> beacons.isBound(application), 5000);
		idleUntil(() -> beacons.getMonitoredRegions().size() > 0, 5000);
		FMApplication.stopMonitoringBeacons(app());
		// stopMonitoringBeacons unbinds the application from the beacon manager.
		idleUntil(() -> !beacons.isBound(application), 5000);
	}

	@Test
	public void alertReceiverArmsOnBootAndNotifiesEachStartedAlertOnceOpeningItOnTheDashboard() throws Exception {
		openShow();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idleFor(100);
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// The boot broadcast schedules an alarm whose pending intent targets AlertBootReceiver.
		assertEquals(AlertBootReceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

		SharedPreferences prefs = ShellUtils.getSharedPreferences(app(), "Prefs", 0);
		assertEquals("al1", prefs.getString("LatestAlertId", null));
		// Removing the stored latest alert id makes the next check treat every started alert as
		// new.
		prefs.edit().remove("LatestAlertId").commit();
		Intent check = new Intent(app(), AlertBootReceiver.class).setAction("com.talnora.android.followme.CHECK_ALERTS");
		app().sendBroadcast(check);
		idleFor(100);
		// A second check adds no notifications, so each started alert is notified only once.
		app().sendBroadcast(check);
		idleFor(100);
		List<Notification> notes = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		Cursor started = FMDatabase.getDatabase(app()).rawQuery("SELECT status FROM conferenceAlerts WHERE android <> 0 AND date < ? ORDER BY date",
				new String[] { Long.toString(System.currentTimeMillis() / 1000) });
		assertEquals(started.getCount(), notes.size());
		Notification welcome = null;
		for (int i = 0; started.moveToNext(); i++) {
			assertEquals(started.getString(0), String.valueOf(shadowOf(notes.get(i)).getContentText()));
			if ("Welcome".equals(started.getString(0))) welcome = notes.get(i);
		}
		started.close();
		assertEquals("al1", prefs.getString("LatestAlertId", null));

		Intent open = shadowOf(welcome.contentIntent).getSavedIntent();
		ScreenRendererActivity dash = Robolectric.buildActivity(ScreenRendererActivity.class, open).setup().get();
		idleFor(500);
		// Opening the Welcome notification shows that alert's detail in the dashboard's menu pane.
		assertTrue(dash.mDelegate.getMenuFragment() instanceof AlertDetailFragment);
		assertTrue(html(dash.mDelegate.getMenuFragment().getView()).contains("Registration is open in the lobby."));
	}
}
