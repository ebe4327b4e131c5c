package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** SyncEngine.sync and autosync against the stand-in server, as LaunchScreen runs them. */
public class SyncTest extends ShowTest {

	/**
	 * Reads currentRevision from the first shows row of the show database, which is the value a
	 * sync replaces with the server's.
	 */
	private static long revision(ScreenRendererActivity dash) {
		Cursor c = FMDatabase.getDatabase(dash).rawQuery("SELECT currentRevision FROM shows", null);
		c.moveToFirst();
		long revision = c.getLong(0);
		c.close();
		return revision;
	}

	/** Whether the stand-in got, among stats sent after the first skip ones, one of that action with a duration. */
	@SuppressWarnings("unchecked")
	private static boolean serverGotTimed(String action, int skip) {
		List<Object> stats = server.posted("gagohs2015", "s");
		// Posts before index skip are passed over, so uploads from earlier syncs can't satisfy the
		// check.
		for (Object o : stats.subList(skip, stats.size())) {
			Map<String, Object> post = (Map<String, Object>) o;
			Map<String, Object> item = (Map<String, Object>) post.get("item");
			Object index = ((Map<String, Object>) post.get("sn")).get(action);
			// A post matches when its sn map gives the action an index equal to its item's n, and
			// that item also holds s. Example: sn {"Screen: dashboard": 3} with item {n: 3, s: 12}
			// matches, but the same item with n 4 would not.
			if (index != null && ((Number) index).intValue() == ((Number) item.get("n")).intValue() && item.containsKey("s")) return true;
		}
		return false;
	}

	@Test
	public void forcedSyncReplacesAnOutdatedDatabaseAndUploadsWhatTheDeviceRecorded() throws Exception {
		ScreenRendererActivity dash = openShow();
		File files = ShellUtils.getFilesDir(dash, "gagohs2015");
		assertTrue(new File(files, "show.json").isFile());
		assertTrue(new File(files, "theme/theme.json").isFile());
		assertTrue(FMDatabase.queryHasResults(dash, "SELECT rowid FROM schedules", null));
		assertFalse(SyncEngine.serverHasUpdates(dash));
		assertTrue(SyncEngine.getSyncLog().contains(": Done syncing\n"));

		follow(dash, SCHEME + "aboutApp");
		// The newest dashboard statistic marks what the device recorded before the sync. Once that
		// is uploaded, no rows up to this rowid may remain.
		Cursor c = UserDatabase.getDatabase(dash).rawQuery("SELECT max(rowid) FROM userStatistics WHERE action = 'Screen: dashboard'", null);
		c.moveToFirst();
		long recorded = c.getLong(0);
		c.close();
		assertTrue(recorded > 0);
		// Setting the revision to 0 puts the stored revision behind the server's, so
		// serverHasUpdates turns true and the forced sync must download again.
		FMDatabase.getDatabase(dash).execSQL("UPDATE shows SET currentRevision = 0");
		assertTrue(SyncEngine.serverHasUpdates(dash));
		int sent = server.posted("gagohs2015", "s").size();

		follow(dash, SCHEME + "sync");
		Intent sync = shadowOf(dash).getNextStartedActivity();
		assertTrue(sync.getBooleanExtra("force_sync", false));
		LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class, sync).setup().get();
		assertEquals(ScreenRendererActivity.class.getName(), LaunchTest.started(launch).getComponent().getClassName());
		assertEquals(1, revision(dash));
		assertTrue(serverGotTimed("Screen: dashboard", sent));
		assertTrue(serverGotTimed("Synchronization", sent));
		assertFalse(UserDatabase.queryHasResults(dash, "SELECT rowid FROM userStatistics WHERE rowid <= ?", new String[] { Long.toString(recorded) }));
		assertFalse(ShellUtils.getSharedPreferences(dash, "Prefs", 0).getBoolean("sync_incomplete", true));
	}

	@Test
	public void autosyncLeavesAFreshShowButSyncsOneOlderThanEightHoursOrFromAnotherAppVersion() throws Exception {
		ScreenRendererActivity dash = openShow();
		SharedPreferences prefs = ShellUtils.getSharedPreferences(dash, "Prefs", 0);
		long synced = prefs.getLong("last_sync_date", 0);

		LaunchTest.started(LaunchTest.launch("no_delay"));
		assertTrue(SyncEngine.getSyncLog().endsWith(": Autosyncing\n\n"));
		assertEquals(synced, prefs.getLong("last_sync_date", 0));

		// Nine hours back is past the eight-hour limit, so this launch must log Synchronizing
		// after its last Autosyncing line.
		prefs.edit().putLong("last_sync_date", System.currentTimeMillis() - 9 * 3600 * 1000L).commit();
		LaunchTest.started(LaunchTest.launch("no_delay"));
		String log = SyncEngine.getSyncLog();
		assertTrue(log.indexOf(": Synchronizing\n", log.lastIndexOf(": Autosyncing\n")) > 0);

		// Restores the fresh time but sets last_sync_version to 0, so only the recorded app
		// version differs.
		prefs.edit().putLong("last_sync_date", synced).putLong("last_sync_version", 0).commit();
		LaunchTest.started(LaunchTest.launch("no_delay"));
		log = SyncEngine.getSyncLog();
		assertTrue(log.indexOf(": Synchronizing\n", log.lastIndexOf(": Autosyncing\n")) > 0);
	}
}
