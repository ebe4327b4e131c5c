/*
 * Starts the upload on an AsyncTask as soon as the activity is created, with no layout of its own.
 * The background step scales, rotates and JPEG-encodes the picture in memory, then streams it as a
 * multipart body. The UI-thread step closes any progress dialog, reloads the gallery on success,
 * shows the toast unless silent, sets the result and finishes.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the picture of the EXTRA_STREAM extra, with the optional "caption", to the show's photo
 * gallery (multipart POST {server}/{abbr}/pictures/upload, fields image and caption). Finishes with
 * RESULT_OK when the server took it, else RESULT_CANCELED. With "silent" no dialog or toast shows.
 */
public class UploadPicture extends Activity {
	private static final int MAX_PIXELS = 1280;
	/**
	 * Each part starts with "--" plus this separator, and the body ends with "--", this separator
	 * and "--".
	 */
	private static final String BOUNDARY = "----PictureUpload";

	private boolean silent;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		silent = getIntent().getBooleanExtra("silent", false);
		if (!silent) {
			progressDialog = ProgressDialog.show(this, null, SyncEngine.localizeString(this, "Uploading..."), true);
		}
		// The uri is the task's single parameter; doInBackground reads it as uris[0].
		new UploadTask().execute((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
	}

	private class UploadTask extends AsyncTask<Uri, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Uri... uris) {
			HttpURLConnection c = null;
			OutputStream out = null;
			try {
				// Any exception from here on, whether from reading, encoding or the network, is
				// caught below and reported as a failed upload.
				Bitmap picture = Utils.autoRotateBitmap(UploadPicture.this, Utils.getThumbnail(UploadPicture.this, uris[0], MAX_PIXELS), uris[0]);
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				picture.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
				String caption = getIntent().getStringExtra("caption");
				c = (HttpURLConnection) new URL(SyncEngine.getServerUrl(UploadPicture.this) + "/" + SyncEngine.abbreviation(UploadPicture.this) + "/pictures/upload").openConnection();
				c.setConnectTimeout(10000);
				c.setReadTimeout(60000);
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				out = c.getOutputStream();
				// Three parts in this order: caption (empty when none), device_id, and the image
				// file with its JPEG type. The image bytes follow directly after the blank line
				// that ends its headers.
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"caption\"\r\n\r\n" + (caption != null ? caption : "")
						+ "\r\n--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"device_id\"\r\n\r\n" + SyncEngine.getDeviceId(UploadPicture.this)
						+ "\r\n--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"picture.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
				jpeg.writeTo(out);
				out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
				out.close();
				// Only status 200 counts as uploaded; any other status, such as 201 or 500, gives
				// false.
				boolean ok = c.getResponseCode() == HttpURLConnection.HTTP_OK;
				c.disconnect();
				return ok;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				// Closes the stream and the connection also when an exception cut the upload
				// short.
				if (out != null) {
					IoUtils.closeSilently(out);
				}
				if (c != null) {
					c.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean uploaded) {
			// The dialog is null in silent mode, so only a shown dialog is dismissed.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (uploaded) {
				PhotosGridViewFragment.reloadPhotos(UploadPicture.this);
			}
			if (!silent) {
				Toast.makeText(UploadPicture.this, SyncEngine.localizeString(UploadPicture.this, uploaded ? "Your picture has been uploaded."
						: "There was an error uploading this picture. Please try again later."), Toast.LENGTH_LONG).show();
			}
			// Lets a caller that started this activity for a result tell success from failure.
			setResult(uploaded ? RESULT_OK : RESULT_CANCELED);
			finish();
		}
	}
}
