/*
 * Runs the photo gallery screen in a dual-pane layout where only the left pane is used. A grid
 * fragment shows first and is replaced by a detail fragment when a photo is picked, while the
 * right pane stays hidden. Opening the screen and opening a photo both wait for ConnectivityCheck
 * to report a connection. The camera icon leads to picking a device picture or taking one with the
 * camera. Either path ends in a caption dialog whose Upload button starts UploadPicture for a
 * result, which is reported with a Crouton message. A static dialog shared across callers reports
 * missing connectivity.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.talnora.android.followme.DataTypes.GalleryPhoto;
import com.talnora.android.followme.gagohs2015.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class PhotoGalleryActivity extends TimedDualPaneActivity {
	
	public static final int PHOTOS_INCREMENT_COUNT = 50;
	private static final int PHOTO_PREVIEW_SIZE = 300;
	private static final String STATS_SCREEN_IDENTIFIER = "Photo Gallery";
	private static final int UPLOAD_PICTURE_CODE = 3;
	
	ProgressDialog progressDialog;
	
	PhotosGridViewFragment photosGridViewFragment;
	
	ArrayList<GalleryPhoto> photos;
			
	public static void handlePhotosAction(final Context ctx, HashMap<String, String> parameters) {
		// The activity is started only from the connection callback, so without a connection the
		// gallery does not open.
		ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
			@Override
			public void onConnectionEstablished() {
				ctx.startActivity(new Intent(ctx, PhotoGalleryActivity.class));
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setTimedAction(STATS_SCREEN_IDENTIFIER);
		
		defaultBar.setTitle(SyncEngine.localizeString(this, "Photo Gallery"));
	}
	
	@Override
	public void initFragments() {
		super.initFragments();
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		photosGridViewFragment = new PhotosGridViewFragment();
		leftFragmentTag = "photosGridViewFragment";
		ft.replace(R.id.leftFragment, photosGridViewFragment, leftFragmentTag);
				
		// The grid transaction is put on the back stack too, which is why onBackPressed finishes
		// from the grid instead of popping it and leaving the left pane empty.
		ft.addToBackStack(null);
		
		ft.commit();
				
		// Only the left pane is used here; onConfigurationChanged hides the right pane again after
		// a rotation.
		rightFragment.setVisibility(View.GONE);
	}
	
	/**
	 * Replace leftFragment with a PhotoDetailFragment
	 */
	private void loadDetailPager(int position) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
				
		// A detail fragment already known under its tag is reused. It is handed the list and the
		// tapped position before replacing the grid, and the back-stack entry lets Back return to
		// the grid.
		PhotoDetailFragment photoDetailFrag = (PhotoDetailFragment) fm.findFragmentByTag("photoDetailFragment");
		if (photoDetailFrag == null) {
			photoDetailFrag = new PhotoDetailFragment();
		}
    	photoDetailFrag.displayImage(photos, position);
    	leftFragmentTag = "photoDetailFragment";
		ft.replace(R.id.leftFragment, photoDetailFrag, leftFragmentTag);
				
		ft.addToBackStack(null);
		
		ft.commit();
	}
	
	public void onResume() {
		super.onResume();
		refreshPhotos();
	}
	
	public void refreshPhotos() { }
	
	public void itemClicked(final int position) {
		ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
			@Override
			public void onConnectionEstablished() {
				// Runs only after the connectivity check succeeds, so tapping a photo while
				// offline leaves the grid in place.
				loadDetailPager(position);
			}
		});
	}
	
    public void pullDown() {
    	UserDatabase.logAction(this, "Photo Gallery User Refresh");
    	refreshPhotos();
    }
	
	public void pullUp() {
		// More photos are requested only while the grid is on screen; with the detail fragment
		// showing, pulling up does nothing.
		if (photosGridViewFragment != null && photosGridViewFragment.isVisible()) {
			photosGridViewFragment.loadMorePhotos();			
		}
	}
	
	public void onBackPressed() {
		PhotoDetailFragment photoDetailFrag = (PhotoDetailFragment) getSupportFragmentManager().findFragmentByTag("photoDetailFragment");
				
		// Back from the detail view pops the last transaction, which brings back the grid.
		if (photoDetailFrag != null && photoDetailFrag.isVisible()) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			fm.popBackStack();
		}
		else if (photosGridViewFragment != null && photosGridViewFragment.isVisible()) {
			finish();
		}
		else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Request codes for startActivityForResult: PICTURE (1), PHOTOS_TAKE_PICTURE (4) and
	 * UPLOAD_PICTURE_CODE (3) are distinct, which is how onActivityResult tells the three results
	 * apart.
	 */
	final int PICTURE = 1;
	final int PHOTOS_TAKE_PICTURE = 4;
	Uri mUri;
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)  {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A picked image arrives as the data URI of the result intent.
		if (resultCode == RESULT_OK && requestCode == PICTURE) {
			captionPicture(data.getData());
		}
		else if (resultCode == RESULT_OK && requestCode == PHOTOS_TAKE_PICTURE && mUri != null) {
			getContentResolver().notifyChange(mUri, null); 
			captionPicture(mUri);
		}
		else if (requestCode == UPLOAD_PICTURE_CODE) {
			if (resultCode == RESULT_OK) { 
				Crouton.makeText(this, SyncEngine.localizeString(this, "Your picture has been uploaded."), Style.CONFIRM).show();
				UserDatabase.logAction(this, "Photo Upload Successful", STATS_SCREEN_IDENTIFIER);
			} else if (resultCode == RESULT_CANCELED) {
				Crouton.makeText(this, SyncEngine.localizeString(this, "There was an error uploading this picture. Please try again later."), Style.ALERT).show();
				UserDatabase.logAction(this, "Photo Upload Failed", STATS_SCREEN_IDENTIFIER);
			}
		}
	}
	
	public void cameraIconPressed() {
		CharSequence[] options = {SyncEngine.localizeString(this, "Choose Picture..."), SyncEngine.localizeString(this, "Take Picture...")};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(options, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index into options, so 0 and 1 follow the order Choose, then Take.
				if (which == 0) {
					choosePictureToUpload();
				}
				else if (which == 1) {
					takePictureToUpload();
				}
			}
		});
		builder.show();
	}
	
	private void choosePictureToUpload() {
		UserDatabase.logAction(this, "Choosing Photo", STATS_SCREEN_IDENTIFIER);
		startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICTURE);
	}
	
	private void takePictureToUpload() {
		UserDatabase.logAction(this, "Taking Photo", STATS_SCREEN_IDENTIFIER);
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Every shot is written to the same temp.jpg in the external storage root, so a new shot
		// replaces the previous one.
		File f = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");
		takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		startActivityForResult(takePictureIntent, PHOTOS_TAKE_PICTURE);
		// Kept in a field so the PHOTOS_TAKE_PICTURE branch of onActivityResult can find the file
		// the camera wrote.
		mUri = Uri.fromFile(f); 
	}
	
	private void captionPicture(final Uri imageUri) {
		Bitmap bitmap = null;
		try {
			// Requests a thumbnail of size 300 and turns it by the image's orientation. If either
			// step throws, bitmap stays null and the preview is empty, but the caption dialog
			// still opens.
			bitmap = Utils.autoRotateBitmap(this, Utils.getThumbnail(this, imageUri, PHOTO_PREVIEW_SIZE), imageUri);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		View dialogView = LayoutInflater.from(this).inflate(R.layout.caption_photo, null);
		ImageView photoPreview = (ImageView) dialogView.findViewById(R.id.photoPreviewIv);
		photoPreview.setImageBitmap(bitmap);
		
		final EditText photoCaption = (EditText) dialogView.findViewById(R.id.photoCaptionEt);
		photoCaption.setHint(SyncEngine.localizeString(this, "Caption"));
		
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(SyncEngine.localizeString(this, "Caption Picture"))
			.setView(dialogView)				
			.setPositiveButton(SyncEngine.localizeString(this, "Upload"),  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String caption = photoCaption.getText().toString();
					uploadPhoto(imageUri, caption);
				}
			})
			.create();
		
		dialog.show();
	}
	
	private void uploadPhoto(Uri imageUri, String caption) {
		Intent i = new Intent(this, UploadPicture.class);
		i.putExtra(Intent.EXTRA_STREAM, imageUri);
		// An empty caption is not sent at all, so UploadPicture gets no caption extra rather than
		// an empty string.
		if (caption != null && caption.length() > 0) {
			i.putExtra("caption", caption);
		}
		i.putExtra("silent", true);
		UserDatabase.logAction(this, "Uploading Photo", STATS_SCREEN_IDENTIFIER);
		// Started for a result so the UPLOAD_PICTURE_CODE branch of onActivityResult can report
		// the outcome.
		startActivityForResult(i, UPLOAD_PICTURE_CODE);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Clears queued Crouton messages so none is shown for this activity after it is destroyed.
		Crouton.cancelAllCroutons();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Prevents the input keyboard from becoming accessible when transitioning between orientations
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		rightFragment.setVisibility(View.GONE);
		
		PhotoDetailFragment photoDetailFrag = (PhotoDetailFragment) getSupportFragmentManager().findFragmentByTag("photoDetailFragment");
		
		// If the left fragment is visible, regenerate its grid view
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(leftFragmentTag);
		// The grid is rebuilt only when the fragment under leftFragmentTag is visible and is the
		// grid; a detail fragment is left as it is.
		if (fragment != null && fragment.isVisible() && fragment instanceof PhotosGridViewFragment) {
			PhotosGridViewFragment leftFragment = (PhotosGridViewFragment) fragment;
			leftFragment.initGridview();
		}
	}
	
	/**
	 * A single dialog shared across calls. It is built again, with the caller's context and
	 * listener, whenever the caller's context differs from the one it was built with. Later calls
	 * from the same context reuse it, ignoring their listener, and dismiss and re-show it if it is
	 * already showing.
	 */
	private static AlertDialog connectivityDialog;  
	/**
	 * Held weakly so the static field does not keep an old activity reachable. Once that context
	 * is collected, get() returns null, which fails the match below and forces a rebuild.
	 */
	private static WeakReference<Context> connectivityDialogContext;
	
	public static void showGalleryConnectivityError(Context ctx, DialogInterface.OnClickListener clickListener) {  
		if (connectivityDialog == null || connectivityDialogContext == null || connectivityDialogContext.get() != ctx) {
			connectivityDialogContext = new WeakReference<Context>(ctx);
			connectivityDialog = 
				new AlertDialog.Builder(ctx)
					.setMessage(SyncEngine.localizeString(ctx, "You must have a working Edge, 3G, or Wifi connection to view pictures"))
					.setTitle(SyncEngine.localizeString(ctx, "No Internet Connection"))
					.setCancelable(false)
					.setPositiveButton(SyncEngine.localizeString(ctx, "Dismiss"), clickListener)
					.create();
		}
		else if (connectivityDialog.isShowing()) {
			connectivityDialog.dismiss();
		}
		
		connectivityDialog.show();
	}  
	
	public static void showGalleryConnectivityError(Context ctx) {
		// With a null listener the Dismiss button only closes the dialog.
		showGalleryConnectivityError(ctx, null);
	}

}
