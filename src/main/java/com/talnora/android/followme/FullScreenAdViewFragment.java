/*
 * Shows one offer full screen. onActivityCreated finds the ad by the serverId in the "offer"
 * argument, picks the creative whose width-to-height ratio is nearest the screen's (or the landing
 * page when the ad has none) and loads that image while a progress dialog shows. The chosen
 * image's size becomes the reference space that onTouch scales each tap into before testing it
 * against the click regions. The dialog is held in a static field, which both loader callbacks and
 * onDestroy dismiss and clear.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talnora.android.followme.gagohs2015.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.HashMap;

/**
 * An offer (<scheme>://offer?offer=<ad serverId>): the ad's landing page, or the creative whose
 * shape best fits the screen, shown whole; a tap inside one of its regions follows the region's
 * action. Landing page regions are in the 320x417 page, creative regions in the creative's size.
 */
public class FullScreenAdViewFragment extends TimedFragment implements View.OnTouchListener {
	public static final String TAG = "FullScreenAdViewFragment";
	/** Shown while the offer's image loads; a template pane opened meanwhile takes it over. */
	public static ProgressDialog loadingDialog;

	private ImageView image;
	/**
	 * The landing page's region space by default; replaced by the chosen creative's width and
	 * height.
	 */
	private double refWidth = 320, refHeight = 417;
	/**
	 * Empty until an ad loads, so taps on an unknown offer match no region.
	 */
	private AdEngine.AdRect[] rects = new AdEngine.AdRect[0];

	public FullScreenAdViewFragment() {
		super();
		fragmentTag = TAG;
	}

	/**
	 * Copies only the offer parameter into the arguments that onActivityCreated reads.
	 */
	public static TimedFragment handleOfferAction(Context ctx, HashMap<String, String> parameters) {
		Bundle args = new Bundle();
		args.putString("offer", parameters.get("offer"));
		FullScreenAdViewFragment fragment = new FullScreenAdViewFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = onCreateView(inflater, container, savedInstanceState, R.layout.full_screen_ad);
		image = (ImageView) view.findViewById(R.id.adImage);
		image.setOnTouchListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String serverId = getArguments().getString("offer");
		setTimedAction("Offer");
		setTimedId(serverId);
		// String.valueOf keeps a null element out of the selection arguments by turning a null
		// argument into the text "null".
		Cursor c = AdEngine.getDatabase(activity).rawQuery("SELECT rowid FROM ads WHERE serverId = ?", new String[] { String.valueOf(serverId) });
		AdEngine.Ad ad = c.moveToFirst() ? AdEngine.load(activity, c.getLong(0)) : null;
		c.close();
		// An unknown offer keeps the timed action and id but gets no title, view log or image.
		if (ad == null) {
			return;
		}
		setActionBarTitle(ad.vendor != null ? ad.vendor : SyncEngine.localizeString(activity, "Special Offers"));
		UserDatabase.logAction(activity, "Offer View", ad.serverId);
		String url = ad.landingPageURL;
		AdEngine.AdCreative best = null;
		// For example, a 1080x1920 display gives 0.5625.
		float screen = (float) activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().heightPixels;
		for (AdEngine.AdCreative creative : AdEngine.loadCreatives(activity, ad.rowid)) {
			// The comparison is strict, so on equal distance from the screen ratio the earlier
			// creative stays chosen.
			if (best == null || Math.abs(creative.width / creative.height - screen) < Math.abs(best.width / best.height - screen)) {
				best = creative;
			}
		}
		// A creative's image, size and regions replace the landing page URL and the default
		// 320x417 space together, keeping taps and regions in one coordinate space.
		if (best != null) {
			url = best.image_url;
			refWidth = best.width;
			refHeight = best.height;
			rects = AdEngine.getAdCreativeRects(activity, best);
		} else {
			rects = AdEngine.getAdRects(activity, ad);
		}
		showImage(url);
	}

	private void showImage(String url) {
		// With no image URL no dialog opens, so none is left showing.
		if (url == null || url.length() == 0) {
			return;
		}
		Uri local = ImageCaching.localURLForURL(activity, url, false);
		loadingDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."), null, true, true);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity));
		// A locally cached copy, when one exists, is loaded instead of the network URL.
		ImageLoader.getInstance().displayImage(local != null ? local.toString() : url, image, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
				dismissLoadingDialog();
			}

			@Override
			public void onLoadingFailed(String uri, View view, FailReason reason) {
				dismissLoadingDialog();
			}
		});
	}

	private static void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		// Cleared even when already dismissed, so a second call does nothing.
		loadingDialog = null;
	}

	/** Maps a tap into the image's own coordinates, then into the regions' size. */
	public boolean onTouch(View v, MotionEvent event) {
		Drawable drawable = image.getDrawable();
		// Returning true for ACTION_DOWN keeps the rest of the gesture coming, so ACTION_UP
		// arrives; the width check avoids dividing by zero below.
		if (event.getAction() != MotionEvent.ACTION_UP || drawable == null || drawable.getIntrinsicWidth() <= 0) {
			return true;
		}
		Matrix inverse = new Matrix();
		// The inverted image matrix undoes the view's scaling and offset, turning view coordinates
		// into drawable pixels.
		image.getImageMatrix().invert(inverse);
		float[] point = { event.getX() - image.getPaddingLeft(), event.getY() - image.getPaddingTop() };
		inverse.mapPoints(point);
		// For example, a 640-pixel-wide drawable with refWidth 320 maps drawable x 200 to 100.
		double x = point[0] * refWidth / drawable.getIntrinsicWidth();
		double y = point[1] * refHeight / drawable.getIntrinsicHeight();
		for (AdEngine.AdRect rect : rects) {
			// Region edges count as inside; the first region with a non-empty action that holds
			// the point wins.
			if (rect.action != null && rect.action.length() > 0 && x >= rect.x && x <= rect.x + rect.width && y >= rect.y && y <= rect.y + rect.height) {
				UserDatabase.logAction(activity, "Offer Click", getSecondaryId(), rect.action);
				// Links in the app's own scheme open through the panes router; any other goes to
				// the system.
				if (rect.action.startsWith(SyncEngine.urlscheme(activity) + ":")) {
					PanesURILauncher.launchUri(activity, Uri.parse(rect.action), this);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rect.action)));
					} catch (ActivityNotFoundException e) {
						// no installed app can open this link; the tap does nothing
					}
				}
				break;
			}
		}
		return true;
	}

	@Override
	public void onDestroy() {
		// Closes the dialog if the fragment goes away before the image finishes loading.
		dismissLoadingDialog();
		super.onDestroy();
	}
}
