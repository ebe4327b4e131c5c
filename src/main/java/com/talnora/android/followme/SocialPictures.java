/*
 * Lists the show's pictures and starts picture uploads. load() fetches the JSON list from the
 * show's server, skips the pictures that UserDatabase reports as flagged, and makes each remaining
 * picture a row whose item is an app-scheme socialImage URL that the parent handles on tap. The
 * camera item opens a chooser, and the gallery or camera result comes back through the host to
 * onChoosePicture or onTakePicture. Those ask for a caption and start UploadPicture, after which
 * updatePictures reloads the page. The statics current and cameraUri carry state across those
 * activity results.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.talnora.android.followme.gagohs2015.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The show's pictures ({server}/{abbr}/pictures/json, less the ones this user flagged); a picture
 * opens full size. The camera item picks (1007) or takes (1008) a picture, which after a caption
 * goes to UploadPicture (1009); the host hands those results back to the statics here.
 */
public class SocialPictures extends SocialFeedPage {
	private static final int CHOOSE_PICTURE = 1007;
	private static final int TAKE_PICTURE = 1008;
	private static final int UPLOAD_PICTURE = 1009;

	/**
	 * The instance constructed last; each new SocialPictures replaces it, and updatePictures
	 * refreshes only this one.
	 */
	private static SocialPictures current;
	/**
	 * Static so that it outlives the camera activity until the TAKE_PICTURE result arrives; it is
	 * set only when Take Picture is chosen.
	 */
	private static Uri cameraUri;

	public SocialPictures(ParentController pc, String name) {
		super(pc, name);
		current = this;
	}

	@Override
	protected List<ListRowAdapter.Row> load() throws Exception {
		JSONArray images = new JSONObject(read(SyncEngine.getServerUrl(getContext()) + "/" + SyncEngine.abbreviation(getContext()) + "/pictures/json"))
				.getJSONArray("images");
		List<ListRowAdapter.Row> rows = new ArrayList<ListRowAdapter.Row>();
		for (int i = 0; i < images.length(); i++) {
			JSONObject image = images.getJSONObject(i);
			String full = image.getString("full_image");
			// A flagged picture is skipped before any row is made, so it stays hidden after every
			// refresh.
			if (UserDatabase.isPhotoFlagged(getContext(), full)) continue;
			String caption = image.optString("caption", "");
			ListRowAdapter.Row row = new ListRowAdapter.Row(caption, null, SyncEngine.urlscheme(getContext()) + "://socialImage?image="
					+ Uri.encode(full) + "&caption=" + Uri.encode(caption));
			// The thumbnail is shown when the entry has one, otherwise the full image.
			row.imageUrl = image.optString("thumbnail", full);
			rows.add(row);
		}
		return rows;
	}

	@Override
	protected List<View> populateMenuItems() {
		// Starting from the base list keeps Refresh first and adds the camera after it.
		List<View> items = super.populateMenuItems();
		ImageView camera = new ImageView(getContext());
		camera.setImageResource(R.drawable.camera_ab);
		camera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				choosePicture();
			}
		});
		items.add(camera);
		return items;
	}

	private void choosePicture() {
		String[] choices = { SyncEngine.localizeString(getContext(), "Choose Picture..."), SyncEngine.localizeString(getContext(), "Take Picture...") };
		new AlertDialog.Builder(getContext()).setItems(choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the index into choices: 0 is Choose Picture, and any other index is
				// Take Picture.
				if (which == 0) {
					mParentController.launchActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), CHOOSE_PICTURE);
				} else {
					// The same file name is used every time, so each new photo overwrites the
					// previous one.
					cameraUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "social.jpg"));
					Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
					mParentController.launchActivityForResult(camera, TAKE_PICTURE);
				}
			}
		}).show();
	}

	public static void onChoosePicture(Activity activity, Uri picture) {
		// A cancelled pick delivers no Uri, and then nothing happens.
		if (picture != null) captionAndUpload(activity, picture);
	}

	/** The camera writes to the file it was given, so a result without a Uri means that file. */
	public static void onTakePicture(Activity activity, Uri picture) {
		Uri taken = picture != null ? picture : cameraUri;
		if (taken != null) captionAndUpload(activity, taken);
	}

	/** Lists the pictures again, with the upload just made. */
	public static void updatePictures(Activity activity) {
		if (current != null) current.update();
	}

	private static void captionAndUpload(final Activity activity, final Uri picture) {
		final EditText caption = new EditText(activity);
		caption.setHint(SyncEngine.localizeString(activity, "Caption"));
		new AlertDialog.Builder(activity).setTitle(SyncEngine.localizeString(activity, "Caption Picture")).setView(caption)
				.setPositiveButton(SyncEngine.localizeString(activity, "Upload"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent upload = new Intent(activity, UploadPicture.class);
						upload.putExtra(Intent.EXTRA_STREAM, picture);
						// An empty caption leaves the "caption" extra out entirely rather than
						// sending an empty string.
						if (caption.getText().length() > 0) {
							upload.putExtra("caption", caption.getText().toString());
						}
						upload.putExtra("silent", true);
						UserDatabase.logAction(activity, "Uploading Photo", "Social Screen");
						// The upload is started from the host activity, so its result, 1009, is
						// delivered to the host.
						activity.startActivityForResult(upload, UPLOAD_PICTURE);
					}
				}).show();
	}
}
