/*
 * Stand-in for the kbeanie image chooser library (not served by any registry). It starts the
 * gallery (request 291) or the camera (request 294); in submit it copies the picked picture into
 * the app's files under the given folder, makes a thumbnail and hands a ChosenImage to the listener.
 */
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {
	private static final int CHOOSE_IMAGE = 291;
	private static final int THUMBNAIL_SIZE = 300;

	private final Activity activity;
	private final int type;
	private final File folder;
	private final boolean shouldCreateThumbnails;
	private ImageChooserListener listener;
	private String filePathOriginal;

	public ImageChooserManager(Activity activity, int type, String foldername, boolean shouldCreateThumbnails) {
		this.activity = activity;
		this.type = type;
		this.folder = new File(activity.getFilesDir(), foldername == null ? "images" : foldername);
		this.shouldCreateThumbnails = shouldCreateThumbnails;
	}

	public void setImageChooserListener(ImageChooserListener listener) {
		this.listener = listener;
	}

	public String choose() throws Exception {
		folder.mkdirs();
		Intent intent;
		if (type == CHOOSE_IMAGE) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		} else {
			filePathOriginal = new File(folder, System.currentTimeMillis() + ".jpg").getAbsolutePath();
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePathOriginal)));
		}
		activity.startActivityForResult(intent, type);
		return filePathOriginal;
	}

	public void reinitialize(String path) {
		filePathOriginal = path;
	}

	/**
	 * This stub copies the picture, makes the thumbnail and calls the listener on the calling
	 * thread before returning. The library does this work on a worker thread of its own.
	 */
	public void submit(int requestCode, Intent data) {
		try {
			folder.mkdirs();
			File original;
			if (requestCode == CHOOSE_IMAGE) {
				original = new File(folder, System.currentTimeMillis() + ".jpg");
				InputStream in = activity.getContentResolver().openInputStream(data.getData());
				OutputStream out = new FileOutputStream(original);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				in.close();
				out.close();
			} else {
				original = new File(filePathOriginal);
			}
			String thumbnail = original.getAbsolutePath();
			if (shouldCreateThumbnails) {
				thumbnail = createThumbnail(original);
			}
			if (listener != null) {
				listener.onImageChosen(new ChosenImage(thumbnail));
			}
		} catch (Exception e) {
			if (listener != null) {
				listener.onError(e.getMessage());
			}
		}
	}

	private String createThumbnail(File original) throws Exception {
		Bitmap bitmap = BitmapFactory.decodeFile(original.getAbsolutePath());
		if (bitmap == null) {
			throw new Exception("Not an image: " + original.getName());
		}
		float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		File file = new File(folder, "thumbnail_" + original.getName());
		OutputStream out = new FileOutputStream(file);
		thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		return file.getAbsolutePath();
	}
}
