/*
 * Shows a guided tour's header, with image, linkified description and an audio download widget,
 * above a list of its stops, and opens a stop screen when one is tapped. onCreate loads the tour
 * from the "tourId" extra and builds the header once. onResume shows the audio widget and stop
 * list only for free or owned tours, and rebuilds the list each time it runs. The audio widget
 * offers to cache every audio file, passing this activity as the ImageCaching delegate, so each
 * imageCached callback recounts the files and refreshes the counts. The static
 * GuidedToursHelper.downloadAllFilesStarted flag keeps the prompt from reappearing once a download
 * has begun.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.GuidedTour;
import com.talnora.android.followme.DataTypes.GuidedTourStop;
import com.talnora.android.followme.DataTypes.GuidedTourStopAsset;
import com.talnora.android.followme.gagohs2015.R;

import java.util.ArrayList;

public class GuidedTourDetail extends TimedDualPaneActivity implements ImageCaching.Delegate {
	private GuidedTour tour;
	private String guidedTourId;
    View headerLayout;
    /**
     * Totals that refreshAudioFileWidget refreshes; the click listener reads them to decide
     * whether anything is left to download.
     */
    int audioFileCount;
    int cachedAudioFileCount;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guided_tour_detail);
		tour = GuidedToursHelper.getGuidedTour(this, getIntent().getExtras().getString("tourId"));
		
		// Resets the shared flag each time this screen is created, so a new visit can prompt for
		// the download again.
		GuidedToursHelper.downloadAllFilesStarted = false;

		defaultBar.setTitle(tour.name);

		headerLayout = LayoutInflater.from(this).inflate(R.layout.guided_tour_detail_header, null);
		
		Button purchaseButton = (Button) headerLayout.findViewById(R.id.purchaseButton);
		purchaseButton.setVisibility(View.GONE);
		
		ImageView tourImage = (ImageView) headerLayout.findViewById(R.id.tourImage);
		// The image is shown only if already cached; otherwise the header keeps the layout's
		// default image.
		if (tour.isTourImageCached(this)) {
			Bitmap bitmap = tour.getTourImage(this);
			if (bitmap != null) {
				// Declaring the bitmap as 72 dpi makes the view scale it relative to the screen
				// density.
				bitmap.setDensity(72);
				tourImage.setImageBitmap(bitmap);
			}
		}
		
		TextView tourDescription = (TextView) headerLayout.findViewById(R.id.tourDescription);
		// Plain-text description is turned into HTML so that Html.fromHtml can render it.
		tourDescription.setText(Html.fromHtml(Utils.convertPlainTextToHtml(this, tour.description, true, 2)));
		Linkify.addLinks(tourDescription, Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS );
		
		// Header is not selectable, but it still occupies list position 0, which the item click
		// handler offsets for.
		getListView().addHeaderView(headerLayout, null, false);
	}
	
	@Override
    public void onResume() {
		super.onResume();

		// Tour audio files
		RelativeLayout tourAudioLayout = (RelativeLayout) headerLayout.findViewById(R.id.tourAudioLayout);
		// Premium tours the user does not own hide both the audio widget and the stop list.
		if (!tour.isPremium() || tour.isTourOwned()) {
			tourAudioLayout.setVisibility(View.VISIBLE);
			getListView().setVisibility(View.VISIBLE);
			
			// Set the tour audio click listener to download all audio files if not all are downloaded
			tourAudioLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Does nothing when the tour has no audio or when every file is already
					// cached; with 3 of 5 cached, the prompt appears.
					if (audioFileCount > 0 && cachedAudioFileCount < audioFileCount) {
						if (GuidedToursHelper.downloadAllFilesStarted == false) {
							AlertDialog.Builder alert = new AlertDialog.Builder(GuidedTourDetail.this);
							alert.setTitle(SyncEngine.localizeString(GuidedTourDetail.this, "Download Audio"));
							alert.setMessage(SyncEngine.localizeString(GuidedTourDetail.this, "Would you like to download all audio clips? This process will continue in the background even if you leave this screen."));
							alert.setPositiveButton(SyncEngine.localizeString(GuidedTourDetail.this, "Yes"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Set before caching starts so that further taps skip the
									// prompt while the download runs.
									GuidedToursHelper.downloadAllFilesStarted = true;
									tour.cacheAudioFiles(GuidedTourDetail.this, GuidedTourDetail.this);
								}
							});
							alert.setNegativeButton(SyncEngine.localizeString(GuidedTourDetail.this, "No"), null);
							alert.show();
						}
					}
				}
			});
			
			// Counts and the stop list are rebuilt on every resume, picking up files cached while
			// the screen was away.
			refreshAudioFileWidget();
			setupTourStopsList();
		}
		else {
			tourAudioLayout.setVisibility(View.GONE);
			getListView().setVisibility(View.GONE);
		}
    }
    
	public void refreshAudioFileWidget() {
		RelativeLayout tourAudioLayout = (RelativeLayout) headerLayout.findViewById(R.id.tourAudioLayout);
		tourAudioLayout.setVisibility(View.VISIBLE);

		audioFileCount = tour.getAudioFileCount();
		cachedAudioFileCount = tour.getCachedAudioFileCount(this);

		final String audioLabel;
		// When both counts are 0, this shows "All Audio Downloaded" with "0/0 files downloaded".
		if (audioFileCount == cachedAudioFileCount) {
			audioLabel = SyncEngine.localizeString(GuidedTourDetail.this, "All Audio Downloaded");
		} else {
			audioLabel = SyncEngine.localizeString(GuidedTourDetail.this, "Download All Tour Audio");
		}
		
		// runOnUiThread runs immediately on the UI thread and otherwise posts the update, so
		// callers on other threads can still refresh the text.
		runOnUiThread(new Runnable() {
			public void run() {
				((TextView) headerLayout.findViewById(R.id.tourAudio1)).setText(audioLabel);
				((TextView) headerLayout.findViewById(R.id.tourAudio2)).setText(cachedAudioFileCount + "/" + audioFileCount + " " + SyncEngine.localizeString(GuidedTourDetail.this, "files downloaded"));
			}
		});
	
		((TextView) headerLayout.findViewById(R.id.tourAudio1)).setVisibility(View.VISIBLE);
		((TextView) headerLayout.findViewById(R.id.tourAudio2)).setVisibility(View.VISIBLE);
	}

	private void setupTourStopsList() {
		SeparatedListAdapter separatedListAdapter = new SeparatedListAdapter(this);
		separatedListAdapter.addSection(SyncEngine.localizeString(this, "Tour Stops"), new GuidedTourStopAdapter(this));
		getListView().setAdapter(separatedListAdapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> av, View v, int position,
					long id) {
				Intent go = new Intent(GuidedTourDetail.this, GuidedTourStopActivity.class);
				
				go.putExtra("tourId", tour.serverId);
				// Subtracting 2 skips the header view and the section heading, so list position 2
				// becomes stop number 0.
				go.putExtra("stopNumber", position-2);
				
				startActivity(go);
				
			}

		});
		// Forces visible rows to redraw against the new adapter.
		getListView().invalidateViews();
	}
	
	@Override
	public void imageCached(String url) {
		// Called per cached file, so the counts advance as each audio clip arrives.
		refreshAudioFileWidget();
	}
	
	/**
	 * Adapter over the tour's stops, loaded once when the adapter is built; a new one is built on
	 * each resume.
	 */
	private class GuidedTourStopAdapter extends BaseAdapter {
		Context ctx;
		ArrayList<GuidedTourStop> guidedTourStops;

		public GuidedTourStopAdapter(Context appContext) {
			ctx = appContext;
			guidedTourStops = tour.getTourStops(ctx);
		}

		@Override
		public int getCount() {
			return guidedTourStops.size();
		}

		@Override
		public Object getItem(int i) {
			return guidedTourStops.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Every row reports id 0; the click handler uses the position instead.
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				// Reuses recycled rows when available, so every field below is reset on each call.
				view = ListUtils.getListLayout(ctx);
			}
			
			GuidedTourStop oneTourStop = guidedTourStops.get(i);
			
			TextView tv = (TextView) view.findViewById(R.id.list_complex_title);
			tv.setText(oneTourStop.name);
			RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) tv
					.getLayoutParams();
			// Clears vertical centring on the title so it sits above the caption instead.
			rp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			tv.setLayoutParams(rp);

			TextView caption = (TextView) view
					.findViewById(R.id.list_complex_caption);
			
			StringBuilder captionStringBuilder = new StringBuilder();
			if (oneTourStop.hasExhibitor()) {
				captionStringBuilder.append(oneTourStop.getExhibitorName(ctx));
			}
			if (oneTourStop.hasBooth()) {
				// Joins exhibitor and booth with ", " only when both are present, for example
				// "exhibitor, booth".
				if (captionStringBuilder.length() > 0) captionStringBuilder.append(", ");
				captionStringBuilder.append(oneTourStop.getBoothName(ctx));
			}
			
			if (captionStringBuilder.length() > 0) {
				caption.setVisibility(View.VISIBLE);
				caption.setText(captionStringBuilder.toString());
			} 
			else {
				// INVISIBLE rather than GONE keeps the row height the same whether or not a
				// caption exists.
				caption.setVisibility(View.INVISIBLE);
			}

			ImageView iv = (ImageView) view
					.findViewById(com.facebook.android.R.id.button);

			ArrayList<GuidedTourStopAsset> tourStopAssets = oneTourStop.getTourStopAssets(ctx);
			// Only a stop with exactly one asset gets that asset's cached image as its icon.
			if (tourStopAssets.size() == 1) {
				GuidedTourStopAsset oneAsset = tourStopAssets.get(0);
				iv.setImageBitmap(oneAsset.getCachedImage(ctx));
				iv.setVisibility(View.VISIBLE);
			}
			else {
				// Clears any image left on a recycled row.
				iv.setImageBitmap(null);
			}
			
			// Applied after the text is set so that the limits act on the final content.
			ListUtils.enforceTextSizeLimits(ctx, tv);
			ListUtils.enforceTextSizeLimits(ctx, caption);
			return view;
		}
	}
}
