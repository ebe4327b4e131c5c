/*
 * Shows a grid of gallery photos fetched as JSON from the show's server and lets the user upload
 * new ones. onActivityCreated sets up the image loader and grid, registers for the local
 * PHOTOS_REFRESH broadcast and starts a fetch. GetPhotosTask downloads and filters the list off
 * the main thread, stores it in the static photos field and rebuilds the adapter through
 * refreshGallery. The static photos list and numPhotosToLoad are shared across instances, so a new
 * instance shows the held list without fetching. Uploads run as a chain of activity results:
 * camera or picker, then a caption dialog, then UploadPicture.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talnora.android.followme.DataTypes.GalleryPhoto;
import com.talnora.android.followme.gagohs2015.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotosGridViewFragment extends TimedFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener{

    /**
     * Action of the local broadcast that reloadPhotos sends and mMessageReceiver listens for.
     */
    public static final String PHOTOS_REFRESH = "photoGalleryRefresh";
    private static final String STATS_SCREEN_IDENTIFIER = "Photo Gallery";
    /**
     * Request codes for startActivityForResult; onActivityResult tells the upload, capture and
     * pick results apart by them.
     */
    public static final int GALLERY_UPLOAD_PHOTO = 0;
    public static final int GALLERY_TAKE_PHOTO = 1;
    public static final int GALLERY_CHOOSE_PHOTO = 2;
	private static final String CAMERA_MENU_ITEM = "Camera";

    public static final String TAG = "photosGridViewFragment";

    /**
     * Held in a static field, so the list outlives this fragment. onResume reuses it when it is
     * non-null and skips the network fetch. onPostExecute replaces it on every successful fetch,
     * or when no list is held yet.
     */
    public static ArrayList<GalleryPhoto> photos;
    SwipeRefreshLayout swipeView;
    GridView gridview;
    ProgressDialog progressDialog;
    PhotoGalleryAdapter adapter;
    ImageLoader imageLoader;
    DisplayImageOptions options;
    Uri mUri;
    /**
     * Built once by getGalleryDisplayImageOptions and shared by all instances.
     */
    private static DisplayImageOptions galleryDisplayImageOptions;
    /**
     * Static so the number of grid cells already opened survives each new adapter and each new
     * instance. A value of 0 means not yet set, and refreshGallery then starts it at
     * INITIAL_PHOTOS_TO_LOAD.
     */
    private static int numPhotosToLoad = 0;
    public static final int INITIAL_PHOTOS_TO_LOAD = 50;
    public static final int PHOTOS_INCREMENT_COUNT = 50;
    /**
     * Size passed to Utils.getThumbnail for the caption dialog's preview.
     */
    private static final int PHOTO_PREVIEW_SIZE = 300;

    /**
     * Kept so refreshPhotos can tell whether a fetch is still running and avoid starting a second
     * one.
     */
    GetPhotosTask getPhotosTask;

    /**
     * Registered in onActivityCreated and unregistered in onDestroy; on PHOTOS_REFRESH it fetches
     * the list again and rebuilds the grid.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(PHOTOS_REFRESH)) {
                refreshPhotosAndGallery();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        disableCustomBackground();
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.photos_grid_layout);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public PhotosGridViewFragment() {
        this.fragmentTag = TAG;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarTitle(SyncEngine.localizeString(activity, "Photo Gallery"));
        setTimedAction("Photos");

        // The loader must be set up before initGridview, which hands it to PauseOnScrollListener.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));

        // initGridview has to run before any refreshGallery, because refreshGallery uses swipeView
        // and gridview.
        initGridview();
        ImageView emptyGallery = (ImageView) parentView.findViewById(R.id.emptyGallery);
		emptyGallery.setImageDrawable(getResources().getDrawable(R.drawable.nophotos));
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter(PHOTOS_REFRESH));

        // refreshPhotos skips a call made while a fetch is already running, so a further request
        // from onResume does not start a second download.
        refreshPhotosAndGallery();

    }

    /**
     * Fetches the list and, once onPostExecute has stored it, rebuilds the grid again through the
     * listener.
     */
    private void refreshPhotosAndGallery(){
        // load photos
        refreshPhotos(new GetPhotosListener() {
            @Override
            public void onGetPhotosComplete() {
                refreshGallery();
            }
        });
    }

    public void initGridview(){

        swipeView = (SwipeRefreshLayout) parentView.findViewById(R.id.swipeRefreshView);
        swipeView.setOnRefreshListener(this);

        gridview = (GridView) parentView.findViewById(R.id.pull_to_refresh_gridview);

        // With pauseOnScroll false and pauseOnFling true, image loading pauses only during flings.
        // The fragment is passed as the wrapped listener so onScroll still receives every scroll
        // event; setting the fragment directly as the scroll listener would drop the pausing.
        PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, false, true, this);
        gridview.setOnScrollListener(listener);
        gridview.setOnItemClickListener(this);
    }
    @Override
    public void onResume() {
        super.onResume();
        // A list held from an earlier fetch, even one made by another instance, is shown without
        // touching the network.
        if (photos != null) {
            refreshGallery();
        }else {
            refreshPhotosAndGallery();
        }

    }
    /**
     * Raising numPhotosToLoad takes effect only because refreshGallery builds a new adapter, whose
     * count starts from it.
     */
    public void loadMorePhotos() {
        numPhotosToLoad += PHOTOS_INCREMENT_COUNT;
        refreshGallery();
        
    }

    /**
     * Replaces the shared static list, then rebuilds the grid from it.
     */
    public void refreshGallery(ArrayList<GalleryPhoto> photos) {
        PhotosGridViewFragment.photos = photos;
        refreshGallery();
    }
    /**
     * Callback given to refreshPhotos; onPostExecute runs it after the list is stored.
     */
    private interface GetPhotosListener {
        public void onGetPhotosComplete();
    }
    /**
     * Rebuilds the whole adapter rather than notifying the old one, so each call resets the
     * visible count to numPhotosToLoad. It also stops the swipe spinner, switches between the grid
     * and the empty-gallery image, and closes the loading dialog.
     */
    public void refreshGallery() {
        if (options == null)
            options = getGalleryDisplayImageOptions();
        // Example: on the first call 0 becomes 50, so the adapter shows up to 50 cells.
        if (numPhotosToLoad == 0)
            numPhotosToLoad = INITIAL_PHOTOS_TO_LOAD;
        swipeView.setRefreshing(false);
        adapter = new PhotoGalleryAdapter(photos);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(this);
        updateVisibility();
        dismissProgressDialog();

    }

    /**
     * Runs the fetch only after ConnectivityCheck reports a connection. A call made while a task
     * is RUNNING is dropped along with its listener, but the running task's onPostExecute still
     * rebuilds the grid.
     */
    public void refreshPhotos(final GetPhotosListener listener) {
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener(){

            @Override
            public void onConnectionEstablished() {
                if(getPhotosTask == null || getPhotosTask.getStatus() == AsyncTask.Status.FINISHED
                        || getPhotosTask.getStatus() == AsyncTask.Status.PENDING){

                    getPhotosTask = new GetPhotosTask(listener);
                    getPhotosTask.execute();
                }
            }});
    }

    /**
     * Downloads the gallery JSON on a background thread and hands the filtered list to the UI
     * thread in onPostExecute. The Boolean result says whether download and parsing succeeded.
     */
    private class GetPhotosTask extends AsyncTask<Void, Void, Boolean>{
        GetPhotosListener listener;
        JSONArray images;
        /**
         * Stays an empty list when the download or the parse fails.
         */
        ArrayList<GalleryPhoto> allPhotos = new ArrayList<GalleryPhoto>();

        public GetPhotosTask(GetPhotosListener listener) {
            this.listener = listener;
        }
        @Override
        protected Boolean doInBackground(Void... voids) {

            // The URL is the server URL, then the show abbreviation, then /pictures/json.
            String jsonURL = SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/pictures/json";
            URL u;
            HttpURLConnection c = null;
            try {
                u = new URL(jsonURL);
                c = (HttpURLConnection) u.openConnection();

                // The 10 second connect timeout and 60 second read timeout bound how long the
                // fetch can hang.
                c.setConnectTimeout(10000);
                c.setReadTimeout(60000);
                c.setRequestMethod("GET");
                c.connect();
                String jsonResponse = "";
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // For an error status, HttpURLConnection throws IOException here, which ends in
                // the false result.
                InputStream in = c.getInputStream();
                byte[] buffer = new byte[1024];
                int len1 = 0;
                try {
                    // Copies the body in 1 KB chunks until read returns -1.
                    while ((len1 = in.read(buffer)) > 0) {
                        bytes.write(buffer, 0, len1);
                    }
                } finally {
                    in.close();
                }
                jsonResponse = bytes.toString("UTF-8");
                try {
                    JSONObject data = new JSONObject(jsonResponse);
                    images = data.getJSONArray("images");
                    // organizePhotos runs on the background thread as well, so its UserDatabase
                    // lookups stay off the UI thread.
                    organizePhotos();
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // disconnect runs on both success and failure.
                if (c != null) {
                    c.disconnect();
                }
            }
            return false;
        }
        /**
         * Builds allPhotos from the images array in server order and skips every entry whose
         * full_image is flagged in UserDatabase. An entry that lacks a field, or has a non-numeric
         * height or width, throws inside the loop; only that entry is left out, and the loop goes
         * on.
         */
        private void organizePhotos() {

            allPhotos = new ArrayList<GalleryPhoto>();
            for (int i = 0; i < images.length(); i++) {
                try {
                    JSONObject photo = images.getJSONObject(i);
                    GalleryPhoto galleryPhoto = new GalleryPhoto();
                    galleryPhoto.fullImage = photo.getString("full_image");
                    if (UserDatabase.isPhotoFlagged(activity, galleryPhoto.fullImage)){
                        continue;
                    }
                    galleryPhoto.rawId = photo.getString("raw_id");
                    galleryPhoto.id = photo.getString("id");
                    galleryPhoto.originalUrl = photo.getString("original_url");
                    galleryPhoto.thumbnail = photo.getString("thumbnail");
                    galleryPhoto.service = photo.getString("service");
                    galleryPhoto.caption = photo.getString("caption");
                    galleryPhoto.height = photo.getInt("height");
                    galleryPhoto.width = photo.getInt("width");
                    // The photo is added only after every field has been read, so no half-filled
                    // photo enters the list.
                    allPhotos.add(galleryPhoto);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPostExecute(final Boolean result) {
            // A result that arrives after the fragment has left the screen is dropped, listener
            // included, and the static list keeps its old value.
            if (!isActiveFragment()) {
                return;
            }
            // A failed fetch keeps any list already held. With none held yet, photos becomes the
            // empty allPhotos, so the empty-gallery image shows and onResume no longer fetches.
            if (result || photos == null) {
                photos = allPhotos;
            }
            refreshGallery(photos);
            if (listener != null) {
                listener.onGetPhotosComplete();
            }
        }
    }

    @Override
	public void onRefresh() {
        showProgressDialog();
        refreshPhotosAndGallery();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        itemClicked(position);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// adapter stays null until the first refreshGallery, so scrolls before that do nothing.
		if (adapter != null) {
			// Need refresh to load more at the end
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
			if (loadMore) {
				// Grows by one screenful, capped at the list size. Example: with count 50, 12
				// visible cells and 80 photos, count becomes 62, then 74, then 80, where it stays.
				adapter.count = Math.min(adapter.count + visibleItemCount, photos.size());
				// Stored so the next rebuilt adapter keeps the grown length.
				numPhotosToLoad = adapter.count;
				adapter.notifyDataSetChanged();

			}
		}
	}

	/**
	 * Any exception, such as one from swipeView not yet being set, is printed and ignored.
	 */
	public void cancelRefresh() {
		try {
			swipeView.setRefreshing(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Shows the first count photos of its list; count starts from the static numPhotosToLoad, and
     * onScroll raises it.
     */
    public class PhotoGalleryAdapter extends BaseAdapter{
        ArrayList<GalleryPhoto> photos;
        /**
         * Overwritten in the constructor with numPhotosToLoad.
         */
        int count = INITIAL_PHOTOS_TO_LOAD;

        public PhotoGalleryAdapter(ArrayList<GalleryPhoto> photos){
            this.photos = photos;
            this.photos = photos;
            this.count = numPhotosToLoad;
        }

		@Override
		public int getCount() {
			// Example: count 50 with 30 photos shows 30 cells.
			return Math.min(count, photos.size());
		}
		@Override
		public Object getItem(int i) {
			return photos.get(i);
		}
		@Override
		public long getItemId(int i) {
			// Every item has id 0, so the click id carries no meaning and positions are used
			// instead.
			return 0;
		}
		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {

			// A new view is inflated for every cell, and the recycled view passed in is ignored.
			view = LayoutInflater.from(activity).inflate(R.layout.gallery_grid_item, null);

	        final ImageView imageView = (ImageView) view.findViewById(R.id.gallery_grid_image);
	        int size = activity.getResources().getDimensionPixelSize(com.handmark.pulltorefresh.library.R.dimen.gallery_image_size);
	        imageView.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
	        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        imageView.setPadding(3, 3, 3, 3);
	        final RelativeLayout loadingPanel = (RelativeLayout) view.findViewById(R.id.loadingPanel);
	
	        final GalleryPhoto photo = photos.get(position);
	        // Each cell loads its thumbnail URL with the shared options. The listener hides the
	        // image and shows the loading panel while loading, then shows the image again on
	        // success, failure or cancel alike.
	        imageLoader.displayImage(photo.thumbnail, imageView, options, new ImageLoadingListener() {
	            @Override
	            public void onLoadingStarted(String s, View view) {
	                imageView.setVisibility(View.GONE);
	                loadingPanel.setVisibility(View.VISIBLE);
	            }
	
	            @Override
	            public void onLoadingFailed(String s, View view, FailReason failReason) {
	                imageView.setVisibility(View.VISIBLE);
	                loadingPanel.setVisibility(View.GONE);
	            }
	
	            @Override
	            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
	                imageView.setVisibility(View.VISIBLE);
	                loadingPanel.setVisibility(View.GONE);
	            }
	
	            @Override
	            public void onLoadingCancelled(String s, View view) {
	                imageView.setVisibility(View.VISIBLE);
	                loadingPanel.setVisibility(View.GONE);
	            }
	        });
	        // Taps on the image and grid item clicks both end in itemClicked with the same
	        // position.
	        imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemClicked(position);
				}
			});
			return view;
        }
    }

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		ImageView upload = new ImageView(activity);
		upload.setClickable(true);
		upload.setImageDrawable(activity.getResources().getDrawable(
				android.R.drawable.ic_menu_camera));
		upload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cameraIconPressed();
			}

		});
		menuItems.add(upload);
	}
	
	/**
	 * With at least one photo, shows the grid on black; with a null or empty list, hides the grid
	 * and shows the empty-gallery image on white.
	 */
	private void updateVisibility() {

		if (photos != null  && photos.size() > 0) {
			parentView.findViewById(R.id.pull_to_refresh_gridview).setVisibility(View.VISIBLE);
			parentView.findViewById(R.id.parent_rl).setBackgroundColor(getResources().getColor(android.R.color.black));
			parentView.findViewById(R.id.emptyGallery).setVisibility(View.GONE);
		} else {
			parentView.findViewById(R.id.pull_to_refresh_gridview).setVisibility(View.GONE);
			parentView.findViewById(R.id.parent_rl).setBackgroundColor(getResources().getColor(android.R.color.white));
            parentView.findViewById(R.id.emptyGallery).setVisibility(View.VISIBLE);
		}
	}

    /**
     * A new dialog is created on each call, and progressDialog keeps only the latest. Cancelling
     * it with no list yet leaves this screen through popLastFragment; with a list, it closes the
     * dialog and stops the swipe spinner.
     */
    private void showProgressDialog(){
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(SyncEngine.localizeString(activity, "Loading"));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (photos == null)
                    popLastFragment();
                else {
                    dismissProgressDialog();
                    cancelRefresh();
                }
            }
        });
        progressDialog.show();
    }

    public void dismissProgressDialog(){
        if(progressDialog!=null && progressDialog.isShowing()){
            // cancel, unlike dismiss, runs the OnCancelListener set in showProgressDialog, so with
            // photos loaded every programmatic dismissal also stops the swipe spinner.
            progressDialog.cancel();
        }
    }


    /**
     * Opens the detail view only once ConnectivityCheck reports a connection.
     */
    public void itemClicked(final int position){
        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener(){
            @Override
            public void onConnectionEstablished() {
                loadDetailPager(position);
            }
        });
    }

    /**
     * Only the grid position is passed, in the "position" argument.
     */
    private void loadDetailPager(int position){
        PhotoDetailFragment photoDetailFragment = new PhotoDetailFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        photoDetailFragment.setArguments(args);
        dismissProgressDialog();
        addFragment(photoDetailFragment);
    }


    /**
     * Lazily builds options shared by all instances. They show badimage while loading and for an
     * empty URI, cache in memory and on disk, and use RGB_565 bitmaps at 2 bytes per pixel instead
     * of 4 for ARGB_8888.
     */
    public static DisplayImageOptions getGalleryDisplayImageOptions() {
		if (null == galleryDisplayImageOptions) {
			galleryDisplayImageOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.badimage)
					.showImageForEmptyUri(R.drawable.badimage).cacheInMemory(true)
					.cacheOnDisc(true).considerExifParams(false)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}
		return galleryDisplayImageOptions;
	}
	public void cameraIconPressed() {

		// This local array shadows the options field. Item 0 picks from the gallery and item 1
		// takes a photo.
		CharSequence[] options = {
				SyncEngine.localizeString(activity, "Choose Picture..."),
				SyncEngine.localizeString(activity, "Take Picture...") };
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					choosePictureToUpload();
				} else if (which == 1) {
					takePictureToUpload();
				}
			}
		});
		builder.show();
	}

	private void choosePictureToUpload() {
		UserDatabase.logAction(activity, "Choosing Photo", STATS_SCREEN_IDENTIFIER);
		// Picks from external-storage images; the chosen Uri comes back in onActivityResult under
		// GALLERY_CHOOSE_PHOTO.
		Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, GALLERY_CHOOSE_PHOTO);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == GALLERY_CHOOSE_PHOTO) {
			captionPicture(data.getData());
		}
		else if (resultCode == Activity.RESULT_OK && requestCode == GALLERY_TAKE_PHOTO && mUri != null) {
			activity.getContentResolver().notifyChange(mUri, null);
			captionPicture(mUri);
		}
		else if (requestCode == GALLERY_UPLOAD_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				Crouton.makeText(activity, SyncEngine.localizeString(activity, "Your picture has been uploaded."),
						Style.CONFIRM).show();
                UserDatabase.logAction(activity, "Photo Upload Successful", STATS_SCREEN_IDENTIFIER);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Crouton.makeText(
						activity,
						SyncEngine.localizeString(activity, "There was an error uploading this picture. Please try again later."),
						Style.ALERT).show();
                UserDatabase.logAction(activity, "Photo Upload Failed", STATS_SCREEN_IDENTIFIER);
            }
		}
	}

	/**
	 * The preview is a 300-pixel thumbnail rotated by Utils.autoRotateBitmap; if either step
	 * throws, the dialog still opens with an empty preview. Only the Upload button sends the
	 * picture, so closing the dialog any other way uploads nothing.
	 */
	private void captionPicture(final Uri imageUri) {
		Bitmap b = null;
		try {
			Bitmap bitmapToRotate = Utils.getThumbnail(activity,imageUri, PHOTO_PREVIEW_SIZE);
			b = Utils.autoRotateBitmap(activity,bitmapToRotate,imageUri);

		}
		catch (Exception e) {
			e.printStackTrace();
		} 
		LayoutInflater inflater = LayoutInflater.from(activity);
		View dialogView = inflater.inflate(R.layout.caption_photo, null);

		ImageView dialogIcon = (ImageView) dialogView.findViewById(R.id.photoPreviewIv);
		dialogIcon.setImageBitmap(b);
		final EditText eText = (EditText) dialogView.findViewById(R.id.photoCaptionEt);
		eText.setHint(SyncEngine.localizeString(activity, "Caption"));
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Caption Picture"))
				.setView(dialogView)
				.setPositiveButton(SyncEngine.localizeString(activity, "Upload"),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String caption = eText.getText().toString();
						uploadPhoto(imageUri, caption);
					}
				}).create().show();
	}
	/**
	 * The camera writes to temp.jpg at the external storage root, so each capture overwrites the
	 * previous one. mUri is set after the launch but before any result can arrive, because results
	 * come back later on the main thread.
	 */
	private void takePictureToUpload() {
        UserDatabase.logAction(activity, "Taking Photo", STATS_SCREEN_IDENTIFIER);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File f = new File(Environment.getExternalStorageDirectory(),
				"temp.jpg");
		intent.putExtra(
				android.provider.MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(f));
		startActivityForResult(intent, GALLERY_TAKE_PHOTO);
		mUri = Uri.fromFile(f);
	}
	private void uploadPhoto(Uri imageUri, String caption) {
		Intent i = new Intent(activity, UploadPicture.class);
		i.putExtra(Intent.EXTRA_STREAM, imageUri);
		// An empty caption is left out of the intent.
		if (caption != null && caption.length() > 0) {
			i.putExtra("caption", caption);
		}
		i.putExtra("silent", true);
        UserDatabase.logAction(activity, "Uploading Photo", STATS_SCREEN_IDENTIFIER);

		startActivityForResult(i, GALLERY_UPLOAD_PHOTO);
	}
	/**
	 * The mMessageReceiver of each registered instance refetches and redraws on this broadcast.
	 */
	public static void reloadPhotos(Context ctx) {
		Intent intent = new Intent(PHOTOS_REFRESH);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ctx);
		lbm.sendBroadcast(intent);
	}
	@Override
	public void onDestroy() {
		// Pairs with the registration in onActivityCreated.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(
          mMessageReceiver);
		super.onDestroy();
	}
}
