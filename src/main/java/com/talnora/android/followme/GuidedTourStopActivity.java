package com.talnora.android.followme;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.GuidedTour;
import com.talnora.android.followme.DataTypes.GuidedTourStop;
import com.talnora.android.followme.DataTypes.GuidedTourStopAsset;
import com.talnora.android.followme.gagohs2015.R;

import java.io.IOException;

/**
 * One stop of a guided tour (extras "tourId" and "stopNumber", the stop's index in the tour): its
 * name as the title, "Exhibitor, Booth", its images and a button that plays or stops its audio
 * clip (the cached copy when there is one).
 */
public class GuidedTourStopActivity extends TimedDualPaneActivity {
	private GuidedTourStop stop;
	private MediaPlayer player;
	private Button audioButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guided_tour_stop);
		GuidedTour tour = GuidedToursHelper.getGuidedTour(this, extras.getString("tourId"));
		stop = tour.getTourStops(this).get(extras.getInt("stopNumber"));
		setTimedAction("Guided Tour Stop");
		setTimedId(stop.serverId);
		defaultBar.setTitle(stop.name);

		StringBuilder caption = new StringBuilder();
		if (stop.hasExhibitor()) {
			caption.append(stop.getExhibitorName(this));
		}
		if (stop.hasBooth()) {
			caption.append(caption.length() > 0 ? ", " : "").append(stop.getBoothName(this));
		}
		TextView captionView = (TextView) findViewById(R.id.stopCaption);
		captionView.setText(caption);
		captionView.setVisibility(caption.length() > 0 ? View.VISIBLE : View.GONE);

		LinearLayout images = (LinearLayout) findViewById(R.id.stopImages);
		for (GuidedTourStopAsset asset : stop.getTourStopAssets(this)) {
			Bitmap bitmap = asset.getCachedImage(this);
			if (bitmap != null) {
				ImageView image = new ImageView(this);
				image.setAdjustViewBounds(true);
				image.setImageBitmap(bitmap);
				images.addView(image);
			}
		}

		audioButton = (Button) findViewById(R.id.stopAudio);
		audioButton.setVisibility(stop.audioUrl != null && stop.audioUrl.length() > 0 ? View.VISIBLE : View.GONE);
		audioButton.setText(SyncEngine.localizeString(this, "Play Audio"));
		audioButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (player != null) {
					stopAudio();
				} else {
					playAudio();
				}
			}
		});
	}

	private void playAudio() {
		String path = ImageCaching.localPathForURL(this, stop.audioUrl, false);
		player = new MediaPlayer();
		try {
			player.setDataSource(path != null ? path : stop.audioUrl);
		} catch (IOException e) {
			player.release();
			player = null;
			return;
		}
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				stopAudio();
			}
		});
		player.prepareAsync();
		audioButton.setText(SyncEngine.localizeString(this, "Stop Audio"));
	}

	private void stopAudio() {
		if (player != null) {
			player.release();
			player = null;
		}
		audioButton.setText(SyncEngine.localizeString(this, "Play Audio"));
	}

	@Override
	protected void onPause() {
		stopAudio();
		super.onPause();
	}
}
