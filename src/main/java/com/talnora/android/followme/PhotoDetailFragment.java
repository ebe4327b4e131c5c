/*
 * Shows a list of gallery photos as pages of a ViewPager and sets a caption below the pager to
 * match the page shown. displayImage can come before or after the views exist: it stores the list
 * and position, and it builds the pager only once onCreateView has set it. Otherwise
 * onActivityCreated builds the pager, falling back to the grid's shared list and the "position"
 * argument. onPageSelected keeps position and the caption in step with paging.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.GalleryPhoto;
import com.talnora.android.followme.gagohs2015.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * The gallery's full images in a pager, with the caption of the one shown. It starts at the
 * "position" argument (or the position given to displayImage) of PhotosGridViewFragment.photos.
 */
public class PhotoDetailFragment extends TimedFragment implements ViewPager.OnPageChangeListener {
	public static final String TAG = "photoDetailFragment";

	private ArrayList<GalleryPhoto> photos;
	private int position;
	private ViewPager pager;
	private TextView caption;

	public PhotoDetailFragment() {
		super();
		fragmentTag = TAG;
	}

	/** Shows the photo at position; a null list stands for the gallery's list. */
	public void displayImage(ArrayList<GalleryPhoto> photos, int position) {
		// Callers may pass null to use PhotosGridViewFragment.photos, so the static list is read
		// now and not when each page is built.
		this.photos = photos != null ? photos : PhotosGridViewFragment.photos;
		this.position = position;
		// Before onCreateView the pager is still null; onActivityCreated then calls showPhotos
		// with the stored values.
		if (pager != null) {
			showPhotos();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = onCreateView(inflater, container, savedInstanceState, R.layout.photo_detail);
		pager = (ViewPager) view.findViewById(R.id.photoPager);
		caption = (TextView) view.findViewById(R.id.photoCaption);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Photo Detail");
		setActionBarTitle(SyncEngine.localizeString(activity, "Photo Gallery"));
		// The ImageLoader singleton has to be initialised before the adapter's displayImage calls
		// use it.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity));
		if (photos == null) {
			// getInt gives 0 when "position" is missing, so a bare fragment starts at the first
			// photo.
			displayImage(null, getArguments() != null ? getArguments().getInt("position") : 0);
		} else {
			showPhotos();
		}
	}

	private void showPhotos() {
		pager.setAdapter(new PhotoPagerAdapter());
		pager.setOnPageChangeListener(this);
		// When position is already the pager's current item, for example 0 on a new adapter, no
		// selection callback fires, so the caption is set directly on the next line.
		pager.setCurrentItem(position);
		onPageSelected(position);
	}

	public void onPageSelected(int page) {
		position = page;
		// Guards against an empty or too-short list: with 3 photos and page 5 the caption is left
		// empty instead of throwing.
		caption.setText(photos != null && page < photos.size() ? photos.get(page).caption : "");
	}

	public void onPageScrolled(int page, float offset, int offsetPixels) {
	}

	public void onPageScrollStateChanged(int state) {
	}

	private class PhotoPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// No list yet means zero pages, so instantiateItem is never asked for one.
			return photos == null ? 0 : photos.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int page) {
			ImageView image = new ImageView(activity);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Loading is asynchronous: the empty ImageView is returned at once and filled when
			// fullImage arrives, with the grid's shared display options.
			ImageLoader.getInstance().displayImage(photos.get(page).fullImage, image, PhotosGridViewFragment.getGalleryDisplayImageOptions());
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int page, Object view) {
			container.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
