/*
 * Tests the map and place screens on a real, laid-out TileMapView. The helpers turn map-unit
 * coordinates into view pixels and dispatch synthetic touches. They step the main looper's clock
 * so delayed gesture handling runs, and they draw frames so the map renders and lays out its
 * state. The other tests cover the places lists, map notes, booth filters, routing, the hit list,
 * local places, guided tours, the legacy activities, beacon alerts, and Wi-Fi and GPS positioning.
 * map(dash) must be called again after each navigation, because it fetches the map view that is
 * currently shown.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.gagohs2015.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/**
 * Registering the empty shadow replaces Robolectric's default shadow for ZoomButtonsController, so
 * the map can construct and use a real one.
 */
@Config(shadows = MapsTest.RealZoomButtons.class)
public class MapsTest extends ShowTest {

	/** Robolectric's own shadow skips the constructor, so every later call fails: the real one runs instead. */
	@Implements(ZoomButtonsController.class)
	public static class RealZoomButtons {
	}

	/** Runs the main looper through the next ms of its clock (delayed posts included). */
	private static void advance(long ms) {
		// Unlike a plain idle, this moves the looper clock forward, so postDelayed work such as
		// gesture timeouts and search filters becomes due and runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String row(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_complex_title)).getText().toString();
	}

	private static ListView list(Fragment f) {
		return (ListView) f.getView().findViewById(android.R.id.list);
	}

	/** The map of the active map screen, once the wrapper has added it and a frame is drawn. */
	private static TileMapView map(ScreenRendererActivity dash) throws InterruptedException {
		// The 600 ms advance lets the wrapper add its child map fragment, which is then found by
		// tag. A frame is drawn so the view's size and offsets are settled before the touch
		// conversion uses them.
		advance(600);
		idleFor(200);
		Fragment wrapper = dash.getActiveFragment();
		TileMapView view = ((AcceleratedMapFragment) wrapper.getChildFragmentManager().findFragmentByTag("AcceleratedMapFragment")).mapView;
		frame(view);
		return view;
	}

	/** A frame of the screen: the pre-draw pass, then the view drawn. */
	private static void frame(View view) {
		view.getViewTreeObserver().dispatchOnPreDraw();
		// The bitmap is sized to the view, so the view must already be laid out: createBitmap
		// rejects a width or height of 0.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		advance(10);
	}

	private static MotionEvent touch(TileMapView view, long down, int action, float mapX, float mapY) {
		// A map point becomes a view pixel by subtracting the place's offset, scaling by
		// backgroundZoom and subtracting the view's scroll offset. Example: with offsetX 0,
		// backgroundZoom 2 and offset 100, mapX 256 becomes 412 px.
		float x = (mapX - view.getPlace().offsetX) * view.backgroundZoom - view.getOffsetX();
		float y = (mapY - view.getPlace().offsetY) * view.backgroundZoom - view.getOffsetY();
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
	}

	/** Finger taps on the map at a point in map units; a run of taps is resolved 300 ms after the last. */
	private static void tap(TileMapView view, float mapX, float mapY, int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			long down = SystemClock.uptimeMillis();
			// DOWN and UP share one down time and instant, and looping them builds a multi-tap;
			// two taps zoom in one step in the first test.
			view.dispatchTouchEvent(touch(view, down, MotionEvent.ACTION_DOWN, mapX, mapY));
			view.dispatchTouchEvent(touch(view, down, MotionEvent.ACTION_UP, mapX, mapY));
		}
		idleFor(500);
	}

	private static void tap(TileMapView view, float mapX, float mapY) throws InterruptedException {
		tap(view, mapX, mapY, 1);
	}

	/** Taps the shown map and checks the screen it opens; returns that screen's id after going back. */
	private static long tapOpens(ScreenRendererActivity dash, float mapX, float mapY, Class<?> screen) throws InterruptedException {
		tap(map(dash), mapX, mapY);
		Fragment opened = dash.getActiveFragment();
		assertTrue(screen.isInstance(opened));
		dash.popLastFragment();
		// The arguments are still read after popping, since the fragment keeps its arguments.
		return opened.getArguments().getLong("id");
	}

	private static void longPress(TileMapView view, float mapX, float mapY) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(touch(view, down, MotionEvent.ACTION_DOWN, mapX, mapY));
		// One second of looper time between DOWN and UP lets the long-press timeout fire.
		advance(1000);
		view.dispatchTouchEvent(touch(view, down, MotionEvent.ACTION_UP, mapX, mapY));
	}

	/** Chooses the item of the latest list dialog with this text. */
	private static void choose(String item) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (item.equals(items.getAdapter().getItem(i).toString())) {
				// Clicks the position with a null view, passing the position as the id as well.
				items.performItemClick(null, i, i);
				advance(10);
				return;
			}
		}
		throw new AssertionError(item + " not offered");
	}

	private static void button(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		advance(10);
	}

	private static View menuItem(Fragment f, int i) {
		// Index 0 is the first action-bar item that the screen added.
		return ((TimedFragment) f).actionbarMenuItems.get(i);
	}

	private static String one(String sql, String... args) {
		Cursor c = UserDatabase.getDatabase(RuntimeEnvironment.getApplication()).rawQuery(sql, args);
		// Returns the first column of the first row, or null when no row matches; args are bound
		// to the ? placeholders.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	private static List<String> stops(List<MapRouteNode> nodes) {
		List<String> ids = new ArrayList<String>();
		for (MapRouteNode n : nodes) {
			// Routing nodes that are not places carry a serverId, and place nodes carry only
			// placeServerId. Because of this, a route reads as place ids at its ends and
			// routing-point ids between them.
			ids.add(n.serverId != null ? n.serverId : n.placeServerId);
		}
		return ids;
	}

	@Test
	public void placesListOpensTheMapOfTheTappedPlace() throws Exception {
		ScreenRendererActivity dash = openShow();
		Fragment places = follow(dash, SCHEME + "places");
		assertTrue(places instanceof PlacesListFragment);
		ListView list = list(places);
		// The list has three places, and row 1 is the Exhibit Hall map with three booths.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Campus Map", row(list, 0));
		assertEquals("Exhibit Hall", row(list, 1));
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		TileMapView view = map(dash);
		assertEquals("Exhibit Hall", view.getPlace().name);
		assertEquals(3, view.booths.length);
		float zoom = view.zoomLevel;
		tap(view, 256, 256, 2);
		// A double tap doubles the map's zoom level.
		assertEquals(zoom * 2, view.zoomLevel, 0.001f);
	}

	@Test
	public void hitListStartPointIsTheBoothTappedOnTheMap() throws Exception {
		ScreenRendererActivity dash = openShow();
		UserDatabase.toggleExhibitorBookmark(dash, "e1");
		follow(dash, SCHEME + "hitList");
		HitListToVisitFragment hitList = (HitListToVisitFragment) dash.getFragmentByTag("HitListToVisitFragment");
		// Other screens may sit on top of the hit list after following the link, so they are
		// popped until it is active.
		while (dash.getActiveFragment() != hitList) {
			dash.popLastFragment();
		}
		ListView rows = (ListView) hitList.getView().findViewById(android.R.id.list);
		// Row 0 is the start-point row, which opens the map for choosing a single booth.
		rows.performItemClick(null, 0, 0);
		idleFor(300);
		TileMapView view = map(dash);
		assertTrue(view.singleBoothSelectionMode);
		tap(view, 350, 330);
		assertEquals(hitList, dash.getActiveFragment());
		// Tapping a booth returns to the hit list with that booth, rowid 2, as the route start.
		assertEquals(Long.valueOf(2), hitList.startRoutePoint.boothRowId);
	}

	@Test
	public void mapLinkShowsTheBoothAndTapsOpenExhibitorEventSponsorAndSubPlace() throws Exception {
		ScreenRendererActivity dash = openShow();
		follow(dash, SCHEME + "map?map=pl1&booth=b1");
		TileMapView view = map(dash);
		assertEquals(1, view.getInitialBooth().rowid);

		// Each tap at a booth opens the matching detail screen, whose id argument is 1, and then
		// goes back.
		assertEquals(1, tapOpens(dash, 120, 100, ExhibitorDetailFragment.class));
		assertEquals(1, tapOpens(dash, 350, 330, EventDetailFragment.class));
		assertEquals(1, tapOpens(dash, 360, 70, ExhibitorDetailFragment.class));
		// Tapping this point switches the shown map to another place, "Level 2".
		tap(map(dash), 100, 400);
		assertEquals("Level 2", map(dash).getPlace().name);
	}

	@Test
	public void longPressRoutesFromTheShownBoothToAnother() throws Exception {
		ScreenRendererActivity dash = openShow();
		follow(dash, SCHEME + "map?map=pl1&booth=b1");
		TileMapView view = map(dash);
		longPress(view, 350, 330);
		choose("Route to Here");
		idleUntil(() -> view.route != null, 5000);
		// Choosing "Route to Here" computes the route in the background; the route runs from the
		// shown booth through three routing points to booth rowid 2.
		assertEquals(List.of("pl1", "rp1", "rp2", "rp3", "pl1"), stops(view.route.points));
		assertEquals(2, view.route.endBooth.rowid);
	}

	@Test
	public void filterChoiceIsSavedAndColoursTheMapBooths() throws Exception {
		ScreenRendererActivity dash = openShow();
		follow(dash, SCHEME + "map?map=pl1");
		Fragment wrapper = dash.getActiveFragment();
		map(dash);
		menuItem(wrapper, 0).performClick();
		idleFor(300);
		Fragment filter = dash.getActiveFragment();
		assertTrue(filter instanceof PlacesFilterSelectionFragment);
		ListView list = list(filter);
		// Sub-categories are indented with four spaces under their primary category.
		assertEquals("    Analyzers", list.getAdapter().getItem(2));
		list.performItemClick(null, 2, 2);
		idleFor(300);
		android.content.SharedPreferences prefs = ShellUtils.getSharedPreferences(dash, "FM_Filters", 0);
		assertEquals(1, prefs.getInt("FMPrimaryCategory", 0));
		assertEquals(3, prefs.getInt("FMSecondaryCategory", 0));
		// The chosen primary and secondary categories are saved, and the map colours only the
		// exhibitors in that category, here e1.
		assertEquals(java.util.Set.of("e1"), map(dash).filters);

		menuItem(dash.getActiveFragment(), 0).performClick();
		idleFor(300);
		list = list(dash.getActiveFragment());
		// Reopening the filter checks the saved choice, and choosing row 0 clears it: the primary
		// becomes -1 and no booths are filtered.
		assertEquals(2, list.getCheckedItemPosition());
		list.performItemClick(null, 0, 0);
		idleFor(300);
		assertEquals(-1, prefs.getInt("FMPrimaryCategory", 0));
		assertTrue(map(dash).filters.isEmpty());
	}

	@Test
	public void longPressDropsANoteThatItsPinReopens() throws Exception {
		ScreenRendererActivity dash = openShow();
		follow(dash, SCHEME + "map?map=pl1");
		TileMapView view = map(dash);
		longPress(view, 480, 480);
		// Confirming the long-press dialog opens an empty notes screen for that map point.
		button(AlertDialog.BUTTON_POSITIVE);
		idleFor(300);
		Fragment notes = dash.getActiveFragment();
		assertTrue(notes instanceof NotesFragment);
		((EditText) notes.getView().findViewById(R.id.noteEditText)).setText("Meet here");
		// Action item 1 saves the note at placeId 1 and at x 480, within one map unit.
		menuItem(notes, 1).performClick();
		idleFor(300);
		assertEquals("Meet here", one("SELECT notes FROM userMapNotes WHERE placeId = 1"));
		assertEquals(480f, Float.parseFloat(one("SELECT x FROM userMapNotes")), 1f);

		view = map(dash);
		assertEquals(1, view.mapNotes.size());
		// A tap two map units from the pin still hits it and reopens the note.
		tap(view, 480, 478);
		notes = dash.getActiveFragment();
		assertTrue(notes instanceof NotesFragment);
		assertEquals("Meet here", ((EditText) notes.getView().findViewById(R.id.noteEditText)).getText().toString());
	}

	@Test
	public void aMapNoteIsMovedByTheNextTapAndDeletedAfterConfirming() throws Exception {
		ScreenRendererActivity dash = openShow();
		// The note is inserted directly so the test starts with a pin at 480, 480 on place 1.
		UserDatabase.getDatabase(dash).execSQL("INSERT INTO userMapNotes (notes, date, placeId, x, y) VALUES ('Gate', '1501010000', '1', '480', '480')");
		follow(dash, SCHEME + "map?map=pl1");
		tap(map(dash), 480, 478);
		Fragment notes = dash.getActiveFragment();
		menuItem(notes, 0).performClick();
		choose("Move Note");
		idleFor(300);
		TileMapView view = map(dash);
		// After "Move Note", the next map tap moves the pin to the tapped point.
		tap(view, 20, 500);
		assertEquals(20f, Float.parseFloat(one("SELECT x FROM userMapNotes")), 1f);

		tap(view, 20, 498);
		menuItem(dash.getActiveFragment(), 0).performClick();
		choose("Delete Note");
		button(AlertDialog.BUTTON_POSITIVE);
		idleFor(300);
		// Deleting after the confirmation removes the row and the pin from the map.
		assertNull(one("SELECT rowid FROM userMapNotes"));
		assertTrue(map(dash).mapNotes.isEmpty());
	}

	@Test
	public void exhibitorSearchFromTheMapRoutesAcrossPlacesAndTheExitOpensTheNextPlace() throws Exception {
		ScreenRendererActivity dash = openShow();
		follow(dash, SCHEME + "map?map=pl2");
		Fragment wrapper = dash.getActiveFragment();
		TileMapView view = map(dash);
		longPress(view, 340, 340);
		choose("Set as Current Location");
		// "Set as Current Location" makes the pressed booth, rowid 4, the map's initial booth and
		// the start for routing.
		assertEquals(4, view.getInitialBooth().rowid);
		map(dash);
		menuItem(wrapper, 0).performClick();
		idleFor(300);
		Fragment search = dash.getActiveFragment();
		assertTrue(search instanceof ExhibitorSearchFragment);
		// On a map screen, action item 0 opens the exhibitor search in routing mode.
		assertTrue(search.getArguments().getBoolean("routing"));
		ListView list = list(search);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Acme Instruments", row(list, 0));
		list.performItemClick(null, 0, 0);
		idleFor(300);
		TileMapView routed = map(dash);
		idleUntil(() -> routed.route != null, 5000);
		// The route leaves pl2 through its routing points and ends on pl1, crossing two places.
		assertEquals(List.of("pl2", "rp7", "rp6", "rp5", "rp4", "rp2", "rp1", "pl1"), stops(routed.route.points));

		tap(routed, 60, 60);
		Fragment next = dash.getActiveFragment();
		assertTrue(next instanceof TileMapFragment);
		assertEquals("Exhibit Hall", ((TileMapFragment) next).mapView.getPlace().name);
		// Tapping the exit point opens the next place's map, which carries the same route.
		assertEquals(routed.route, ((TileMapFragment) next).mapView.route);
	}

	@Test
	public void hitListOpensThePlaceOfTheBookmarkedBooths() throws Exception {
		ScreenRendererActivity dash = openShow();
		Fragment places = follow(dash, SCHEME + "hitList");
		assertTrue(places instanceof HitListPlacesFragment);
		assertEquals(0, list(places).getAdapter().getCount());
		// With no bookmarks, the hit-list places list is empty and shows its empty view.
		assertEquals(View.VISIBLE, places.getView().findViewById(android.R.id.empty).getVisibility());

		UserDatabase.toggleExhibitorBookmark(dash, "e1");
		follow(dash, SCHEME + "hitList");
		Fragment hitList = dash.getFragmentByTag("HitListToVisitFragment");
		// With a bookmark, the hit list opens for the place holding that booth.
		assertEquals("pl1", hitList.getArguments().getString("placeId"));
	}

	@Test
	public void localPlacesByKindOpenTheirDetailAndTheSearchNarrowsThem() throws Exception {
		ScreenRendererActivity dash = openShow();
		Fragment kinds = follow(dash, SCHEME + "localPlaces");
		assertTrue(kinds instanceof LocalPlaceCategoriesFragment);
		ListView list = list(kinds);
		assertEquals("Attraction", row(list, 0));
		assertEquals("Restaurant", row(list, 1));
		list.performItemClick(null, 1, 1);
		idleFor(300);
		Fragment subtypes = dash.getActiveFragment();
		assertTrue(subtypes instanceof LocalPlaceCategoriesFragment);
		list = list(subtypes);
		assertEquals("Cafe", row(list, 0));
		assertEquals("Grill", row(list, 1));
		list.performItemClick(null, 0, 0);
		idleFor(300);
		Fragment places = dash.getActiveFragment();
		assertTrue(places instanceof LocalPlacesListFragment);
		list = list(places);
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 of the places list is a header naming the kind and subtype, and the places follow
		// it.
		assertEquals("Restaurant - Cafe", list.getAdapter().getItem(0));
		assertEquals("Cafe Uno", row(list, 1));

		((EditText) places.getView().findViewById(R.id.searchText)).setText("Duo");
		// Two seconds of looper time let the delayed search filter run. "Duo" matches nothing, so
		// even the header row is gone.
		advance(2000);
		idleFor(300);
		assertEquals(0, list(places).getAdapter().getCount());
		((EditText) places.getView().findViewById(R.id.searchText)).setText("Uno");
		advance(2000);
		idleFor(300);
		ListView narrowed = list(places);
		// "Uno" brings back the header and the one matching place.
		assertEquals(2, narrowed.getAdapter().getCount());
		assertEquals("Cafe Uno", row(narrowed, 1));

		narrowed.performItemClick(null, 1, 1);
		idleFor(300);
		Fragment detail = dash.getActiveFragment();
		assertTrue(detail instanceof LocalPlaceDetailFragment);
		assertEquals("Restaurant - Cafe", ((TextView) detail.getView().findViewById(R.id.localPlaceType)).getText().toString());
		assertEquals("100 Main St", ((TextView) detail.getView().findViewById(R.id.localPlaceAddress)).getText().toString());
	}

	@Test
	public void guidedTourListsItsStopsDownloadsItsAudioAndOpensAStop() throws Exception {
		ScreenRendererActivity dash = openShow();
		ListView tours = list(follow(dash, SCHEME + "guidedTours"));
		assertEquals("Highlights Tour", row(tours, 0));
		tours.performItemClick(null, 0, 0);
		Intent open = shadowOf(dash).getNextStartedActivity();
		assertEquals(GuidedTourDetail.class.getName(), open.getComponent().getClassName());
		GuidedTourDetail detail = Robolectric.buildActivity(GuidedTourDetail.class, open).setup().get();
		TextView count = (TextView) detail.headerLayout.findViewById(R.id.tourAudio2);
		// The header counts the tour's audio files that have been downloaded so far.
		assertEquals("0/1 files downloaded", count.getText().toString());
		ListView stops = detail.getListView();
		assertEquals(4, stops.getAdapter().getCount());
		View stop = stops.getAdapter().getView(2, null, stops);
		assertEquals("Acme Instruments", ((TextView) stop.findViewById(R.id.list_complex_title)).getText().toString());
		assertEquals("Acme Instruments, 101", ((TextView) stop.findViewById(R.id.list_complex_caption)).getText().toString());

		detail.headerLayout.findViewById(R.id.tourAudioLayout).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		// Confirming the download fetches the audio in the background, so the test waits up to 10
		// s for the count to reach 1/1.
		idleUntil(() -> count.getText().toString().startsWith("1/1"), 10000);
		assertEquals("All Audio Downloaded", ((TextView) detail.headerLayout.findViewById(R.id.tourAudio1)).getText().toString());

		stops.performItemClick(null, 3, 0);
		open = shadowOf(detail).getNextStartedActivity();
		// Adapter position 3 opens stop number 1 of the tour.
		assertEquals(1, open.getIntExtra("stopNumber", -1));
		GuidedTourStopActivity second = Robolectric.buildActivity(GuidedTourStopActivity.class, open).setup().get();
		assertEquals("A", ((TextView) second.findViewById(R.id.stopCaption)).getText().toString());
		assertEquals(View.GONE, second.findViewById(R.id.stopAudio).getVisibility());

		// Reusing the intent with tour gt2 opens a tour whose stop list and audio header are both
		// hidden.
		open.putExtra("tourId", "gt2");
		GuidedTourDetail premium = Robolectric.buildActivity(GuidedTourDetail.class, open).setup().get();
		assertEquals(View.GONE, premium.getListView().getVisibility());
		assertEquals(View.GONE, premium.headerLayout.findViewById(R.id.tourAudioLayout).getVisibility());
	}

	@Test
	public void legacyPlacesListOpensTheImageOfAStaticPlaceAndTheTileMapOfAnother() throws Exception {
		openShow();
		Places places = Robolectric.buildActivity(Places.class).setup().get();
		ListView list = places.getListView();
		assertEquals("Campus Map", row(list, 0));
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		Intent open = shadowOf(places).getNextStartedActivity();
		assertEquals(GraphicMap.class.getName(), open.getComponent().getClassName());
		GraphicMap image = Robolectric.buildActivity(GraphicMap.class, open).setup().get();
		String url = FMDatabase.getDatabase(image).compileStatement("SELECT backgroundImage FROM places WHERE rowid = 3").simpleQueryForString();
		// The image place is shown as its background image from the local image cache, with no
		// compass.
		assertEquals(ImageCaching.localURLForURL(image, url, false).toString(), shadowOf((WebView) image.findViewById(R.id.static_map)).getLastLoadedUrl());
		assertEquals(View.GONE, image.findViewById(R.id.compass_indicator).getVisibility());

		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		open = shadowOf(places).getNextStartedActivity();
		assertEquals(TileMap.class.getName(), open.getComponent().getClassName());
		TileMap tiled = Robolectric.buildActivity(TileMap.class, open).setup().get();
		idleFor(200);
		TileMapFragment map = (TileMapFragment) tiled.getActiveFragment();
		assertEquals("Exhibit Hall", map.mapView.getPlace().name);
		assertEquals(3, map.mapView.booths.length);
		// The tiled place opens the tile map with its booths and shows the compass.
		assertEquals(View.VISIBLE, map.getView().findViewById(R.id.compass_indicator).getVisibility());

		PlacesActivity panes = Robolectric.buildActivity(PlacesActivity.class).setup().get();
		idleFor(300);
		assertTrue(panes.getActiveFragment() instanceof PlacesListFragment);
	}

	/** A device with Bluetooth LE switched on, as beacon monitoring needs. */
	private static void bluetoothOn() {
		// Beacon monitoring needs both the adapter switched on and the Bluetooth LE feature
		// present.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
	}

	@Test
	public void enteringABeaconRegionTriggersItsAlertsOnceAndTheAlertLinkMarksThemRead() throws Exception {
		bluetoothOn();
		ScreenRendererActivity dash = openShow();
		BeaconManager beacons = BeaconManager.getInstanceForApplication(dash);
		idleUntil(() -> !beacons.getMonitoredRegions().isEmpty(), 5000);
		// The dashboard keeps scanning in the foreground, not in background mode.
		assertFalse("the dashboard scans in the foreground", beacons.getBackgroundMode());
		Region hall = beacons.getMonitoredRegions().iterator().next();
		assertEquals("bc1", hall.getUniqueId());
		for (MonitorNotifier n : beacons.getMonitoringNotifiers()) {
			n.didEnterRegion(hall);
		}
		// Entering the region stores two triggered alerts. A second entry stores none more, so
		// each alert is triggered once.
		idleUntil(() -> one("SELECT count(*) FROM triggeredBeaconAlerts").equals("2"), 5000);
		for (MonitorNotifier n : beacons.getMonitoringNotifiers()) {
			n.didEnterRegion(hall);
		}
		idleFor(500);
		assertEquals("2", one("SELECT count(*) FROM triggeredBeaconAlerts"));
		List<String> titles = new ArrayList<String>();
		for (Notification n : shadowOf((NotificationManager) dash.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			titles.add(n.extras.getString(Notification.EXTRA_TITLE));
		}
		assertTrue(titles.containsAll(List.of("Welcome to the Exhibit Hall", "Acme demo at booth 101")));

		// The alert link's id is the alert's serverId followed by "_" and its trigger date.
		// Following it opens the wrapped places URL and marks the alert read.
		String trigger = "ba1_" + one("SELECT triggerDate FROM triggeredBeaconAlerts WHERE serverId = 'ba1'");
		Fragment places = follow(dash, SCHEME + "ibeaconalert?ibeaconalerturl=" + SCHEME + "places&ibeaconalertid=" + trigger);
		assertTrue(places instanceof PlacesListFragment);
		assertEquals("1", one("SELECT read FROM triggeredBeaconAlerts WHERE serverId = 'ba1'"));
	}

	@Test
	public void beaconDebugScreenListsTheBeaconsItHears() throws Exception {
		bluetoothOn();
		openShow();
		BeaconDebugScreen screen = Robolectric.buildActivity(BeaconDebugScreen.class).setup().get();
		ListView list = screen.getListView();
		assertEquals("No Beacons in range", ((TextView) screen.findViewById(android.R.id.empty)).getText().toString());
		Region hall = screen.regionsList.get(0);
		// The debug screen is fed a ranged beacon directly through the ranging notifiers, standing
		// in for a Bluetooth scan.
		Beacon heard = new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3("1")
				.setRssi(-60).setTxPower(-59).setBluetoothAddress("00:11:22:33:44:55").build();
		for (RangeNotifier n : BeaconManager.getInstanceForApplication(screen).getRangingNotifiers()) {
			n.didRangeBeaconsInRegion(List.of(heard), hall);
		}
		advance(10);
		assertEquals(1, list.getAdapter().getCount());
		View beacon = list.getAdapter().getView(0, null, list);
		assertEquals("Name: Hall Entrance", ((TextView) beacon.findViewById(R.id.tv_4)).getText().toString());
		assertEquals("Group name: Hall", ((TextView) beacon.findViewById(R.id.tv_12)).getText().toString());
		assertEquals("RSSI: -60", ((TextView) beacon.findViewById(R.id.tv_8)).getText().toString());
		// Once a beacon is heard, its row shows the name, group and RSSI, and the empty view is
		// hidden.
		assertEquals(View.GONE, screen.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void exhibitorNoteIsEmailedAndUnsavedChangesAreOfferedOnBack() throws Exception {
		ScreenRendererActivity dash = openShow();
		Fragment exhibitor = follow(dash, SCHEME + "exhibitor?exhibitor=e1");
		((ExhibitorDetailFragment) exhibitor).overrideUrl(null, SCHEME + "notes");
		idleFor(300);
		Fragment notes = dash.getActiveFragment();
		assertTrue(notes instanceof NotesFragment);
		EditText text = (EditText) notes.getView().findViewById(R.id.noteEditText);
		text.setText("Ask about prices");
		// Action item 0 saves the note and starts an email chooser that carries its text.
		menuItem(notes, 0).performClick();
		Intent chooser = shadowOf(dash).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Ask about prices"));
		assertEquals("Ask about prices", one("SELECT notes FROM userNotes WHERE linkedId = 'e1' AND noteType = 'exhibitor'"));

		text.setText("Ask about prices and dates");
		dash.onBackPressed();
		// Going back with unsaved changes asks first, and the positive choice saves them before
		// returning to the detail page.
		button(AlertDialog.BUTTON_POSITIVE);
		idleFor(300);
		assertEquals("Ask about prices and dates", one("SELECT notes FROM userNotes WHERE linkedId = 'e1'"));
		assertTrue(dash.getActiveFragment() instanceof ExhibitorDetailFragment);
	}

	@Test
	public void wifiScansPlaceTheUserOnTheMapOrNameThePlaceTheyAreIn() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(List.of(scan("02:00:00:00:02:01", -55)));
		ScreenRendererActivity dash = openShow();
		follow(dash, SCHEME + "map?map=pl1");
		TileMapView view = map(dash);
		TextView indicator = (TextView) dash.getActiveFragment().getChildFragmentManager().findFragmentByTag("AcceleratedMapFragment").getView().findViewById(R.id.place_indicator);
		idleUntil(() -> indicator.getVisibility() == View.VISIBLE, 5000);
		// A single scan result names the place the user is in but gives no position on the map, so
		// the certainty stays 0.
		assertEquals("You are currently in Level 2", indicator.getText().toString());
		assertEquals(0f, view.currentLocationCertainty, 0f);

		shadowOf(wifi).setScanResults(List.of(scan("02:00:00:00:01:02", -60), scan("02:00:00:00:09:09", -70)));
		idleUntil(() -> view.currentLocationCertainty > 0, 5000);
		assertEquals(352f, view.currentLocationX, 0f);
		assertEquals(230f, view.currentLocationY, 0f);
		// Two scan results place the user at 352, 230 with certainty 50 and hide the place
		// indicator.
		assertEquals(50f, view.currentLocationCertainty, 0f);
		assertEquals(View.GONE, indicator.getVisibility());
	}

	private static ScanResult scan(String bssid, int level) {
		ScanResult result = new ScanResult();
		result.BSSID = bssid;
		result.SSID = "show";
		result.level = level;
		return result;
	}

	@Test
	public void gpsFixMarksThePlaceTheUserIsInAndTheirPositionOnItsMap() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(60, 100));
		ScreenRendererActivity dash = openShow();
		ListView list = list(follow(dash, SCHEME + "places"));
		// The place containing the GPS fix is tinted 0xff0000b3 in the list, while others stay
		// black.
		assertEquals(0xff0000b3, ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.list_complex_title)).getCurrentTextColor());
		assertEquals(0xff000000, ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.list_complex_title)).getCurrentTextColor());

		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		TileMapView view = map(dash);
		assertEquals(60f, view.currentMapLocation.location.x, 0.5f);
		assertEquals(100f, view.currentMapLocation.location.y, 0.5f);
		// 1.1 s of looper time passes around each simulated fix before the map position is
		// checked.
		advance(1100);
		shadowOf(locations).simulateLocation(fix(300, 40));
		advance(1100);
		assertEquals(300f, view.currentMapLocation.location.x, 0.5f);
		shadowOf(locations).simulateLocation(fix(-100, 40));
		advance(1100);
		// A fix left of the hall's edge leaves the user off this map, so no map location is kept.
		assertNull(view.currentMapLocation);
	}

	/** A GPS fix x, y pixels from the top-left corner of the Exhibit Hall (40 N, 75 W, 0.5 m to the pixel). */
	private static Location fix(double x, double y) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// 111320 m per degree of latitude turns pixels into degrees. For example, y = 100 is 50 m,
		// which is about 0.000449 degrees south of 40 N.
		fix.setLatitude(40 - y * 0.5 / 111320);
		// A degree of longitude shrinks by cos 40° ≈ 0.766. For example, x = 60 is 30 m, or about
		// 30 / 85276 ≈ 0.000352 degrees east of 75 W.
		fix.setLongitude(-75 + x * 0.5 / (111320 * Math.cos(Math.toRadians(40))));
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return fix;
	}
}
