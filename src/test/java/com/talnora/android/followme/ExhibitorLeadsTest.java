/*
 * Drives exhibitor staff linking and lead capture: typed badge numbers, scanned QR frames,
 * registrant lookup, the leads list and lead detail, in both panes and the older activities. Link
 * state lives in the "Prefs" shared preferences, which link writes directly and which the capture
 * screen's user update rewrites, so a test that needs a linked device after openCapture calls link
 * again. Captured leads land in the leads table, and query results compare as comma-joined columns
 * with a semicolon after each row. Leads are sent on a later update, and the posted lead is
 * checked against the server's record of uploads.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.ExhibitorsTest.alert;
import static com.talnora.android.followme.ExhibitorsTest.alertTexts;
import static com.talnora.android.followme.ExhibitorsTest.assertHas;
import static com.talnora.android.followme.ExhibitorsTest.clickItem;
import static com.talnora.android.followme.ExhibitorsTest.list;
import static com.talnora.android.followme.ExhibitorsTest.page;
import static com.talnora.android.followme.ExhibitorsTest.query;
import static com.talnora.android.followme.ExhibitorsTest.rows;
import static com.talnora.android.followme.ExhibitorsTest.start;
import static com.talnora.android.followme.ExhibitorsTest.tap;
import static com.talnora.android.followme.ExhibitorsTest.texts;
import static com.talnora.android.followme.ExhibitorsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talnora.android.followme.gagohs2015.R;
import com.talnora.android.followme.scanner.ActivityCaptureFragment;
import com.talnora.android.followme.scanner.CameraFrames;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Staff account link, lead capture (typed and scanned), registrants, the leads list and lead detail. */
public class ExhibitorLeadsTest extends ShowTest {

	/** The state a successful staff link and the next update reply leave: staff 900002 of exhibitor e1. */
	private static void link(Context ctx) {
		// commit writes synchronously, so the link is in place before the next screen reads it.
		ShellUtils.getSharedPreferences(ctx, "Prefs", 0).edit().putString("linkedStaffEmail", "kim@example.com")
			.putString("linkedStaffId", "900002").putString("linkedStaffExhibitorId", "e1").commit();
	}

	/** Opens the capture screen; its user update brings the registrants (and the stand-in's reply, which knows no link, unlinks). */
	private static Fragment openCapture(ScreenRendererActivity dash) throws Exception {
		// Opening the pane starts the user update.
		Fragment capture = follow(dash, SCHEME + "leadCapture");
		// Waiting for both the unlink and the Package Disabled alert means the update has fully
		// finished, with up to 20 s allowed.
		idleUntil(() -> !SyncEngine.isExhibitorDevice(dash) && alertTexts().contains("Package Disabled"), 20000);
		return capture;
	}

	/**
	 * Types the badge number and presses search, then idles 300 ms so the lookup and any dialog or
	 * toast it raises are done before the test checks them.
	 */
	private static void capture(Fragment f, String badge) throws InterruptedException {
		type(f, R.id.badge_id, badge);
		f.getView().findViewById(R.id.searchBtn).performClick();
		idleFor(300);
	}

	/** A camera preview frame (luminance plane, then chroma) showing a QR code of text. */
	private static boolean scan(String text) throws Exception {
		// For 200 by 200 the frame holds 200*200*3/2 = 60000 bytes: the first 40000 are luminance,
		// and the remaining 20000 chroma bytes stay zero.
		int size = 200;
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
		byte[] frame = new byte[size * size * 3 / 2];
		for (int y = 0; y < size; y++) {
			// Dark QR modules become luminance 0 and light ones 255, indexed row by row as
			// y*size+x.
			for (int x = 0; x < size; x++) frame[y * size + x] = (byte) (m.get(x, y) ? 0 : 255);
		}
		// The result of handIn is returned after a 1 s idle, so the decode and whatever it opens
		// have run before the caller asserts.
		boolean open = CameraFrames.handIn(frame, size, size);
		idleFor(1000);
		return open;
	}

	/**
	 * Depth-first search of the view tree for the first TextView whose text matches exactly; it
	 * returns null when none does, and callers click the result straight away.
	 */
	private static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View found = withText(((android.view.ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static String md5(String s) throws Exception {
		// The digest is read as a positive BigInteger and padded by %032x, so a hash starting with
		// byte 0x0a keeps its leading "0a" and stays 32 hex digits long.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
	}

	@Test
	public void staffLoginShowsTheRefusalAndLinksNothing() throws Exception {
		ScreenRendererActivity dash = openShow();
		Fragment settings = follow(dash, SCHEME + "settings");
		ListView rows = (ListView) dash.findViewById(R.id.settings_list);
		// Link Exhibitor opens the login pane, and Done with empty fields goes straight back to
		// the settings pane.
		tap(rows, "Link Exhibitor", 0);
		assertTrue(dash.getActiveFragment() instanceof ExhibitorLoginFragment);
		withText(dash.getWindow().getDecorView(), "Done").performClick();
		idleFor(500);
		assertEquals(settings, dash.getActiveFragment());

		tap(rows, "Link Exhibitor", 0);
		Fragment login = dash.getActiveFragment();
		// The login pane keeps its schedule block hidden.
		assertEquals(View.GONE, login.getView().findViewById(R.id.scheduleBlock).getVisibility());
		type(login, R.id.username, "kim@example.com");
		type(login, R.id.password, "secret");
		withText(dash.getWindow().getDecorView(), "Done").performClick();
		// Waits up to 10 s for the server's refusal alert.
		idleUntil(() -> alertTexts().contains("Invalid email address or password"), 10000);
		// After a refusal no staff email is stored, the device is not an exhibitor device and no
		// activity is started.
		assertNull(ShellUtils.getSharedPreferences(dash, "Prefs", 0).getString("linkedStaffEmail", null));
		assertFalse(SyncEngine.isExhibitorDevice(dash));
		assertNull(shadowOf(dash).getNextStartedActivity());

		// Clears recorded dialogs so alert() finds only the one the older login activity raises.
		ShadowDialog.reset();
		ExhibitorLogin legacy = start(ExhibitorLogin.class, new Intent(dash, ExhibitorLogin.class));
		((TextView) legacy.findViewById(R.id.username)).setText("kim@example.com");
		((TextView) legacy.findViewById(R.id.password)).setText("secret");
		withText(legacy.getWindow().getDecorView(), "Done").performClick();
		idleUntil(() -> alert() != null && alertTexts().contains("Invalid email address or password"), 10000);
		assertNull(ShellUtils.getSharedPreferences(dash, "Prefs", 0).getString("linkedStaffEmail", null));
		// The older login activity stays open after a refusal.
		assertFalse(legacy.isFinishing());
	}

	@Test
	public void leadScreensShowTheDisabledPackageToADeviceThatIsNotLinked() throws Exception {
		ScreenRendererActivity dash = openShow();
		// An unlinked device sees only the empty-list message in the leads pane.
		assertEquals("No captured leads to display|", texts(follow(dash, SCHEME + "leads").getView()));
		Fragment capture = follow(dash, SCHEME + "leadCapture");
		// Opening capture on an unlinked device raises the Package Disabled alert at once.
		assertTrue(alertTexts().contains("Package Disabled|The lead capture package has been disabled on your account.|"));
		capture(capture, "1001");
		// A badge typed while disabled only toasts Error, and OK on the alert leaves the capture
		// pane.
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(300);
		assertFalse(dash.getActiveFragment() instanceof CaptureLeadsFragment);

		// The older CaptureLeads activity raises the same alert and finishes on OK.
		CaptureLeads legacy = start(CaptureLeads.class, new Intent(dash, CaptureLeads.class));
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(300);
		assertTrue(legacy.isFinishing());

		assertTrue(follow(dash, SCHEME + "barcodeScanner") instanceof ActivityCaptureFragment);
		// A scanned badge on an unlinked device is toasted back but never saved as a lead.
		assertTrue(scan("1001"));
		assertEquals("1001", ShadowToast.getTextOfLatestToast());
		assertEquals("", query(dash, "SELECT badgeId FROM leads"));
		// Advances the main looper by the capture reset delay so the scanner can take the next
		// code.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CaptureLeads.RESET_DELAY));
		// A scanned app-scheme link is followed like any other link, here opening the exhibitor
		// detail pane.
		assertTrue(scan(SCHEME + "exhibitor?exhibitor=e1"));
		assertTrue(dash.getActiveFragment() instanceof ExhibitorDetailFragment);
	}

	@Test
	public void linkedDeviceGetsTheRegistrantsAndTheServerReplyWithoutALinkUnlinksIt() throws Exception {
		ScreenRendererActivity dash = openShow();
		link(dash);
		openCapture(dash);
		// The update stores four registrants in order, each serverId being the MD5 of "gagohs2015"
		// followed by the badge, e.g. badge 1001 hashes "gagohs20151001".
		assertEquals("Pat,Lane," + md5("gagohs20151001") + ";Robin,Hale," + md5("gagohs20151002") + ";Chris,Moss," + md5("gagohs20151003") + ";Jo,Park," + md5("gagohs20151004") + ";",
				query(dash, "SELECT firstName, lastName, serverId FROM registrants ORDER BY rowid"));
		// The reply unlinks by blanking linkedStaffId to "" and setting the unlinked flag.
		assertEquals("", ShellUtils.getSharedPreferences(dash, "Prefs", 0).getString("linkedStaffId", null));
		assertTrue(ShellUtils.getSharedPreferences(dash, "Prefs", 0).getBoolean("unlinked", false));
	}

	@Test
	public void typedBadgeIsVerifiedSavedListedDetailedAndSent() throws Exception {
		ScreenRendererActivity dash = openShow();
		link(dash);
		Fragment capture = openCapture(dash);
		// Links again, since the update inside openCapture unlinked the device.
		link(dash);

		capture(capture, "1001");
		assertTrue(alertTexts().startsWith("Verify Lead Name|"));
		ListView names = alert().getListView();
		String wrong = null;
		// Picks the first name in the Verify list that is not Pat Lane, to take the wrong-lead
		// path.
		for (int i = 0; i < names.getAdapter().getCount() && wrong == null; i++) {
			if (!"Pat Lane".equals(names.getAdapter().getItem(i))) wrong = (String) names.getAdapter().getItem(i);
		}
		clickItem(wrong);
		assertEquals("You have selected the wrong lead.", ShadowToast.getTextOfLatestToast());
		// A wrong pick saves nothing.
		assertEquals("", query(dash, "SELECT badgeId FROM leads"));

		capture(capture, "1001");
		clickItem("Pat Lane");
		assertEquals("Successfully captured lead", ShadowToast.getTextOfLatestToast());
		// A verified lead is saved with synced 0 until it is uploaded.
		assertEquals("1001,Pat,Lane,Buyer,Lane Labs,pat@example.com,555-0100,0;", query(dash, "SELECT badgeId, firstName, lastName, title, company, email, phone, synced FROM leads"));
		// A new lead opens the survey pane, which is popped to get back to capture.
		assertTrue(dash.getActiveFragment() instanceof SurveyFragment);
		dash.popLastFragment();
		idleFor(300);
		capture(capture, "1001");
		// A badge already in leads is not captured twice.
		assertEquals("Lead previously captured", ShadowToast.getTextOfLatestToast());
		capture(capture, "9999");
		// An unknown badge confirmed with OK is saved as a "Pending Lead" placeholder, listed as
		// Pending....
		assertTrue(alertTexts().startsWith("Lead Not Found|"));
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(300);
		assertEquals("9999,Pending,Lead;", query(dash, "SELECT badgeId, firstName, lastName FROM leads WHERE badgeId = '9999'"));

		Fragment leads = follow(dash, SCHEME + "leads");
		assertTrue(rows(list(leads)).contains("9999|Pending...|\n"));
		tap(list(leads), "Pat Lane|1001|", 0);
		idleFor(500);
		String page = page(dash);
		assertHas(page, "<h2>Pat Lane</h2>",
				"<td>Company</td><td>Lane Labs</td>",
				"href=\"mailto:pat@example.com\"",
				"href=\"tel://555-0100\"",
				"id=\"survey\"");
		while (shadowOf(dash).getNextStartedActivity() != null);
		// The loop before this call drains earlier started activities, so the next one read is the
		// mail intent from the mailto link.
		ExhibitorsTest.tapPageLink(dash, "mailto:pat@example.com");
		assertEquals("pat@example.com", shadowOf(dash).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		ExhibitorsTest.tapPageLink(dash, SCHEME + "notes?lead=1001");
		// The notes link opens a notes pane tied to the lead's badge number.
		assertEquals("1001", dash.getActiveFragment().getArguments().getString("linkedId"));

		Leads legacy = start(Leads.class, new Intent(dash, Leads.class));
		assertTrue(texts(legacy.getListView()).contains("Pat Lane|1001|"));
		// Clicking the first row of the older Leads list starts LeadDetail, which is built from
		// that started intent.
		legacy.getListView().performItemClick(null, 0, legacy.getListView().getAdapter().getItemId(0));
		LeadDetail detail = start(LeadDetail.class, shadowOf(legacy).getNextStartedActivity());
		assertTrue(html(detail.getWindow().getDecorView()).contains("<h2>Pat Lane</h2>"));

		// A device outside GMT still sends the lead's time in GMT, as every other upload does.
		TimeZone zone = TimeZone.getDefault();
		// The zone is set for this update only and restored in finally so later tests keep the
		// default.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
		try {
			openCapture(dash);
		} finally {
			TimeZone.setDefault(zone);
		}
		// The update sends both stored leads and marks each synced 1.
		assertEquals("1;1;", query(dash, "SELECT synced FROM leads"));
		SimpleDateFormat gmt = new SimpleDateFormat("yyMMddHHmm", Locale.ENGLISH);
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The date column holds seconds, so it is multiplied by 1000 and formatted in GMT; epoch 0
		// gives "7001010000", where a Chicago clock would give "6912311800".
		String date = gmt.format(new Date(Long.parseLong(query(dash, "SELECT date FROM leads WHERE badgeId = '1001'").replace(";", "")) * 1000));
		boolean sent = false;
		// The upload passes when any posted lead carries badge 1001, that GMT date and the
		// company.
		for (Object o : server.posted("gagohs2015", "leads")) sent |= o.toString().contains("rid=1001, date=" + date + ",") && o.toString().contains("company=Lane Labs");
		assertTrue(sent);
	}

	@Test
	public void scannedUnknownBadgeIsSavedPendingAndFilledInWhenItsRegistrantArrives() throws Exception {
		ScreenRendererActivity dash = openShow();
		link(dash);
		follow(dash, SCHEME + "barcodeScanner");
		withText(dash.getWindow().getDecorView(), "Settings").performClick();
		// The Settings dialog's toggle turns quick capture on before any scan.
		android.widget.ToggleButton quick = (android.widget.ToggleButton) ShadowDialog.getLatestDialog().findViewById(R.id.toggle);
		quick.performClick();
		assertTrue(Leads.isQuickCaptureEnabled(dash));
		ShadowDialog.getLatestDialog().dismiss();

		// With quick capture on, an unknown scanned badge asks once, saves a pending lead on OK
		// and stays on the scanner.
		assertTrue(scan("1003"));
		assertTrue(alertTexts().startsWith("Lead Not Found|"));
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(300);
		assertTrue(dash.getActiveFragment() instanceof ActivityCaptureFragment);
		assertEquals("1003,Pending,Lead;", query(dash, "SELECT badgeId, firstName, lastName FROM leads"));

		// The next update brings registrant 1003 and fills in the pending lead's name, title and
		// company.
		openCapture(dash);
		assertEquals("1003,Chris,Moss,Manager,Moss & Co;", query(dash, "SELECT badgeId, firstName, lastName, title, company FROM leads"));
		assertTrue(rows(list(follow(dash, SCHEME + "leads"))).contains("Chris Moss|1003|"));

		// Links again because that update unlinked the device.
		link(dash);
		follow(dash, SCHEME + "barcodeScanner");
		// A scanned captureLead link goes through the same name check, and choosing the right name
		// saves that registrant's details.
		assertTrue(scan(SCHEME + "captureLead?lead=1002"));
		clickItem("Robin Hale");
		assertEquals("Robin,Engineer;", query(dash, "SELECT firstName, title FROM leads WHERE badgeId = '1002'"));
	}
}
