/*
 * Tests the photo gallery: listing server photos and opening one, choosing a picture, captioning
 * it and uploading it, and the legacy list where a photo can be flagged. Photo positions are found
 * through the static photos list of PhotosGridViewFragment, which the gallery fills from the
 * server, and uploads are followed from the pick intent through UploadPicture and back to the
 * dashboard.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class DocsPhotosTest extends DocsShowTest {

	/**
	 * Waits up to 5000 ms until the grid has an adapter with at least one photo, so callers never
	 * click an empty grid.
	 */
	private static GridView grid(final Fragment gallery) throws InterruptedException {
		final GridView grid = (GridView) gallery.getView().findViewById(R.id.pull_to_refresh_gridview);
		idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 5000);
		return grid;
	}

	/**
	 * Searches the static photo list by caption and returns its index, or -1 if none matches; it
	 * reads shared state, so it reflects whatever the gallery loaded last.
	 */
	private static int position(String caption) {
		for (int i = 0; i < PhotosGridViewFragment.photos.size(); i++) {
			if (caption.equals(PhotosGridViewFragment.photos.get(i).caption)) return i;
		}
		return -1;
	}

	@Test
	public void galleryShowsServerPhotosAndOpensOneWithItsCaption() throws Exception {
		ScreenRendererActivity dash = openShow();
		Fragment gallery = follow(dash, SCHEME + "photos");
		assertTrue(gallery instanceof PhotosGridViewFragment);
		GridView grid = grid(gallery);
		int keynote = position("Opening keynote");
		assertTrue(keynote >= 0 && position("Exhibit hall") >= 0);
		assertEquals(View.GONE, gallery.getView().findViewById(R.id.emptyGallery).getVisibility());
		// The item view comes from the adapter because performItemClick needs a view for the given
		// position.
		grid.performItemClick(grid.getAdapter().getView(keynote, null, grid), keynote, 0);
		idleFor(300);
		Fragment detail = dash.getActiveFragment();
		assertTrue(detail instanceof PhotoDetailFragment);
		assertEquals("Opening keynote", ((TextView) detail.getView().findViewById(R.id.photoCaption)).getText().toString());
	}

	@Test
	public void chosenPictureIsCaptionedAndUploaded() throws Exception {
		ScreenRendererActivity dash = openShow();
		Fragment gallery = follow(dash, SCHEME + "photos");
		grid(gallery);
		List<View> bar = ReflectionHelpers.getField(gallery, "actionbarMenuItems");
		// The first action bar item offers a choice, and "Choose Picture..." starts an ACTION_PICK
		// intent.
		bar.get(0).performClick();
		choose("Choose Picture...");
		Intent pick = shadowOf(dash).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// A stub photo is copied to a temp file and its file Uri is returned as the pick result,
		// standing in for the system picker.
		File picture = File.createTempFile("pick", ".jpg");
		Files.copy(new File("stubs/server/show/gagohs2015/files/photo1.jpg").toPath(), picture.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		shadowOf(dash).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.photoCaptionEt)).setText("Our booth");
		// Confirming the caption dialog starts UploadPicture with the caption as an extra.
		press(DialogInterface.BUTTON_POSITIVE);
		Intent upload = started(dash, UploadPicture.class);
		assertEquals("Our booth", upload.getStringExtra("caption"));

		final ActivityController<UploadPicture> uploader = Robolectric.buildActivity(UploadPicture.class, upload).setup();
		// The upload runs against the test server, so up to 10000 ms are allowed for the activity
		// to finish.
		idleUntil(() -> uploader.get().isFinishing(), 10000);
		assertEquals(Activity.RESULT_OK, shadowOf(uploader.get()).getResultCode());
		// Passing the upload result back to the dashboard refreshes the gallery, where the new
		// photo appears first at index 0.
		shadowOf(dash).receiveResult(upload, Activity.RESULT_OK, null);
		idleUntil(() -> position("Our booth") >= 0, 5000);
		assertEquals(0, position("Our booth"));
		// A successful upload is also logged as a user statistic whose action begins with "Photo
		// Upload".
		Cursor c = UserDatabase.getDatabase(dash).rawQuery("SELECT action FROM userStatistics WHERE action LIKE 'Photo Upload%'", null);
		assertTrue(c.moveToFirst());
		assertEquals("Photo Upload Successful", c.getString(0));
		c.close();
	}

	@Test
	public void legacyPhotoListOpensPhotoWhichFlagsIt() throws Exception {
		ScreenRendererActivity dash = openShow();
		final Photos list = Robolectric.buildActivity(Photos.class).setup().get();
		idleUntil(() -> html(list.getWindow().getDecorView()).contains("photo3.jpg"), 5000);
		// The tapped link must equal the photo's full server URL, built from the server URL and
		// the show's files path.
		String photo3 = SyncEngine.getServerUrl(dash) + "/files/gagohs2015/photo3.jpg";
		tapLink(list.webView, photo3);
		Intent open = started(list, Photo.class);
		assertEquals("Poster hall", open.getStringExtra("caption"));

		Photo photo = Robolectric.buildActivity(Photo.class, open).setup().get();
		String page = html(photo.getWindow().getDecorView());
		assertTrue(page.contains("Poster hall"));
		tapLink(photo.webView, "flag://photo3");
		// Flagging asks for confirmation, and the positive button sends the flag.
		press(DialogInterface.BUTTON_POSITIVE);
		idleFor(500);

		// A freshly built list still shows photo2 but no longer photo3, so the flagged photo is
		// hidden from later lists.
		final Photos again = Robolectric.buildActivity(Photos.class).setup().get();
		idleUntil(() -> html(again.getWindow().getDecorView()).contains("photo2.jpg"), 5000);
		assertFalse(html(again.getWindow().getDecorView()).contains("photo3.jpg"));
	}
}
