/*
 * Drives the show's document, download, video and library screens end to end under Robolectric.
 * Each test opens the dashboard with openShow, moves between panes by following app-scheme links
 * with follow, and then works list rows and dialogs through the DocsShowTest helpers. Downloads
 * are seen through the userDownloads table, so each test that downloads calls waitForDownload
 * before it checks files or rows. Opened files are checked through the chooser intent the
 * dashboard starts; each chosen or started call takes the next started activity, so it must come
 * right after the click that started it. Player and viewer activities are built by hand from those
 * intents, since Robolectric records started activities without launching them.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.talnora.android.followme.gagohs2015.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Show documents and dailies, downloads, handout notes, videos, the library and books. */
public class DocsTest extends DocsShowTest {

	@Test
	public void documentsListCategoriesThenCategoryList() throws Exception {
		ScreenRendererActivity dash = openShow();
		Fragment docs = follow(dash, SCHEME + "documents");
		ListView lv = list(docs);
		// The first two rows are a section header and the "all" row, so the first document sits at
		// position 2.
		assertRows(lv, "General", "All Show Documents", "Floor Plan");
		// Floor Plan is not downloaded yet, so its row shows the button and hides the arrow; a
		// downloaded row shows the arrow instead.
		View row = lv.getAdapter().getView(2, null, lv);
		assertEquals(View.VISIBLE, row.findViewById(com.facebook.android.R.id.button).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.arrow).getVisibility());

		// Clicking the row view itself, not the list item, opens a new ShowDocumentsFragment pane
		// for the category, which must differ from the top pane.
		lv.getAdapter().getView(0, null, lv).performClick();
		idleFor(300);
		Fragment category = dash.getActiveFragment();
		assertTrue(category instanceof ShowDocumentsFragment && category != docs);
		assertRows(list(category), "Floor Plan");
		// Premium documents come from their own link and list only their own rows.
		assertRows(list(follow(dash, SCHEME + "premiumDocuments")), "Market Report");
	}

	@Test
	public void dailyDownloadsOpensAndDeletesOnLongPress() throws Exception {
		ScreenRendererActivity dash = openShow();
		ListView lv = list(follow(dash, SCHEME + "dailies"));
		assertRows(lv, "Dailies", "All Show Dailies", "Day 1 Daily");
		// Position 2 is the first daily after the header and the "all" row; the click opens the
		// action dialog that choose reads.
		click(lv, 2);
		choose("Download");
		waitForDownload();
		// The userDownloads row takes the daily's id, and its localPath must point at a real file.
		assertEquals("d2", download("id"));
		File file = new File(download("localPath"));
		assertTrue(file.isFile());
		assertEquals(View.VISIBLE, lv.getAdapter().getView(2, null, lv).findViewById(R.id.arrow).getVisibility());

		click(lv, 2);
		choose("Open");
		// Opening a local PDF goes through a chooser whose inner intent carries the MIME type and
		// the file path.
		Intent open = chosen(dash);
		assertEquals("application/pdf", open.getType());
		assertEquals(file.getAbsolutePath(), open.getData().getPath());

		// Clears the recorded dialogs so the next assertion cannot be met by the Download or Open
		// dialog left from earlier.
		ShadowAlertDialog.reset();
		// The long-click listener is called directly with the row's view, position and id, as the
		// list would call it.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(2, null, lv), 2, lv.getItemIdAtPosition(2));
		assertNotNull("no Delete offered for the downloaded daily", ShadowAlertDialog.getLatestAlertDialog());
		press(DialogInterface.BUTTON_POSITIVE);
		// With the row deleted, the query finds no rowid, so download returns null, and the file
		// must be gone as well.
		assertNull(download("rowid"));
		assertFalse(file.exists());
	}

	@Test
	public void abstractPaperDownloadsIntoDownloadsThenOpensLocally() throws Exception {
		ScreenRendererActivity dash = openShow();
		// The paper URL comes from the papers table and is encoded, so the whole URL travels as
		// the single url parameter of the app link.
		String paper = SCHEME + "paper?url=" + Uri.encode(showValue("SELECT fullPaper FROM papers WHERE serverId = 'pa1'"));
		follow(dash, paper);
		// The positive button of the confirmation dialog starts the download.
		press(DialogInterface.BUTTON_POSITIVE);
		waitForDownload();
		// A finished paper download leaves the Downloads pane active, grouped under an Abstracts
		// header.
		Fragment downloads = dash.getActiveFragment();
		assertTrue(downloads instanceof DownloadsFragment);
		ListView lv = list(downloads);
		assertRows(lv, "Abstracts", "Low-noise Sensing");
		assertEquals("1", download("id"));
		String local = download("localPath");

		// Row 1 is the paper, since row 0 is its header; tapping it opens the local file.
		click(lv, 1);
		assertEquals(local, chosen(dash).getData().getPath());
		// Following the same paper link again now opens the stored file through a chooser instead
		// of asking to download.
		follow(dash, paper);
		Intent open = chosen(dash);
		assertEquals("application/pdf", open.getType());
		assertEquals(local, open.getData().getPath());
	}

	@Test
	public void exhibitorVideoDownloadsThenPlaysAndDeletesFromDownloads() throws Exception {
		ScreenRendererActivity dash = openShow();
		follow(dash, SCHEME + "video?url=" + Uri.encode(showValue("SELECT permalink FROM exhibitorVideos WHERE serverId = 'ev1'")));
		choose("Download");
		waitForDownload();
		ListView lv = list(follow(dash, SCHEME + "downloads"));
		assertRows(lv, "Acme Instruments", "Welcome to Acme");
		String local = download("localPath");

		// The downloaded video row asks first; the positive button starts VideoPlayer with the
		// bare local path as its data.
		click(lv, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		Intent play = started(dash, VideoPlayer.class);
		assertEquals(local, play.getData().toString());
		// The player is built from that intent so the test can check that the VideoView got the
		// same path.
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
		assertEquals(local, shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath());

		// A null row view is passed, since the delete path gets by with the position and id alone.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, lv.getItemIdAtPosition(1));
		press(DialogInterface.BUTTON_POSITIVE);
		idleFor(300);
		// Deleting the only download also drops its exhibitor header, so the list has no rows at
		// all.
		assertEquals(0, list(dash.getActiveFragment()).getCount());
		assertFalse(new File(local).exists());
	}

	@Test
	public void downloadedSessionHandoutOffersNotesThatOpenThePdf() throws Exception {
		ScreenRendererActivity dash = openShow();
		final Fragment event = follow(dash, SCHEME + "event?event=sc1");
		// The event page renders asynchronously, so the test waits up to 5 s for the handout link
		// to appear in its HTML.
		idleUntil(() -> html(event.getView()).contains(SCHEME + "handout?"), 5000);
		// link cuts the href at its closing quote and unescapes &amp;, so the tapped URL matches
		// what the WebView would load.
		String handout = link(html(event.getView()), SCHEME + "handout?");
		tapLink(webViewWith(event.getView(), "handout?"), handout);
		choose("Download");
		waitForDownload();
		ListView lv = list(follow(dash, SCHEME + "downloads"));
		assertEquals("Keynote slides", title(lv, 1));
		click(lv, 1);
		choose("Take Notes");
		// Take Notes on a session handout starts PDFViewer with type "session".
		Intent notes = started(dash, PDFViewer.class);
		assertEquals("session", notes.getStringExtra("type"));
		PDFViewer viewer = Robolectric.buildActivity(PDFViewer.class, notes).setup().get();
		// A downloaded handout shows the open button, which opens the same local file through a
		// chooser.
		viewer.findViewById(R.id.openHandout).performClick();
		assertEquals(download("localPath"), chosen(viewer).getData().getPath());
	}

	@Test
	public void handoutNotesAreKeptAndRenameTheMenuItem() throws Exception {
		ScreenRendererActivity dash = openShow();
		ListView lv = list(follow(dash, SCHEME + "documents"));
		click(lv, 2);
		choose("Take Notes");
		ActivityController<PDFViewer> viewer = Robolectric.buildActivity(PDFViewer.class, started(dash, PDFViewer.class)).setup();
		// Floor Plan was never downloaded, so the viewer hides the button that opens the handout.
		assertEquals(View.GONE, viewer.get().findViewById(R.id.openHandout).getVisibility());
		((EditText) viewer.get().findViewById(R.id.handoutNotes)).setText("Booth 12 first");
		// The viewer runs through pause, stop and destroy before the query, since the notes are
		// read back from userHandoutNotes afterwards.
		viewer.pause().stop().destroy();
		Cursor c = UserDatabase.getDatabase(dash).rawQuery("SELECT notes, type FROM userHandoutNotes", null);
		assertTrue(c.moveToFirst());
		assertEquals("Booth 12 first", c.getString(0));
		assertEquals("document", c.getString(1));
		c.close();

		// Once notes exist, the same row's menu offers View Notes, and the viewer shows the stored
		// text.
		click(lv, 2);
		choose("View Notes");
		viewer = Robolectric.buildActivity(PDFViewer.class, started(dash, PDFViewer.class)).setup();
		assertEquals("Booth 12 first", ((EditText) viewer.get().findViewById(R.id.handoutNotes)).getText().toString());
	}

	@Test
	public void videosListPlaysFilesAndHandsYouTubeVideosToTheirApp() throws Exception {
		ScreenRendererActivity dash = openShow();
		ListView lv = list(follow(dash, SCHEME + "videos"));
		assertRows(lv, "Show Welcome", "Keynote Replay");
		assertEquals("A short welcome.", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.list_complex_caption)).getText().toString());
		click(lv, 0);
		Intent play = started(dash, VideoPlayer.class);
		// A file video plays from the url stored for it in videoFormats.
		assertEquals(showValue("SELECT url FROM videoFormats WHERE videoId = 'v1'"), play.getData().toString());
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
		assertEquals(play.getData().toString(), shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());

		// A YouTube video goes to the player with an external id and no data; the player starts a
		// vnd.youtube intent and finishes itself.
		click(lv, 1);
		play = started(dash, VideoPlayer.class);
		assertEquals("kx1Replay", play.getStringExtra("videoExternalId"));
		assertNull(play.getData());
		player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
		assertEquals("vnd.youtube:kx1Replay", shadowOf(player).getNextStartedActivity().getData().toString());
		assertTrue(player.isFinishing());
	}

	@Test
	public void libraryOpensBookWithLinksAndSharesIt() throws Exception {
		ScreenRendererActivity dash = openShow();
		// Registers a match for a plain ACTION_VIEW intent in the shadow package manager before
		// the book page renders its links.
		shadowOf(dash.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW), new ResolveInfo());
		ListView lv = list(follow(dash, SCHEME + "library"));
		assertRows(lv, "Proceedings 2015");
		// tap clicks the row, idles 300 ms and returns the pane it opened.
		final Fragment book = tap(dash, lv, 0);
		assertTrue(book instanceof BookFragment);
		// Waits up to 5 s for the book description, since the page HTML fills in asynchronously.
		idleUntil(() -> html(book.getView()).contains("All papers of the show."), 5000);
		String page = html(book.getView());
		assertTrue(page.contains("Proceedings 2015"));
		assertTrue(page.contains(showValue("SELECT url FROM bookLinks WHERE bookId = 1")));
		tapLink(webViewWith(book.getView(), "sharebook://"), "sharebook://");
		Intent share = chosen(dash);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Proceedings 2015", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Order - "));
	}

	@Test
	public void legacyBookActivityShowsTheBookAndItsLinks() throws Exception {
		ScreenRendererActivity dash = openShow();
		// BookDetail is started directly with id 1, the same book whose links are looked up in
		// bookLinks.
		final BookDetail book = Robolectric.buildActivity(BookDetail.class, new Intent(dash, BookDetail.class).putExtra("id", 1L)).setup().get();
		idleUntil(() -> html(book.getWindow().getDecorView()).contains("Proceedings 2015"), 5000);
		String html = html(book.getWindow().getDecorView());
		assertTrue(html.contains("All papers of the show."));
		assertTrue(html.contains(showValue("SELECT url FROM bookLinks WHERE bookId = 1")));
	}
}
