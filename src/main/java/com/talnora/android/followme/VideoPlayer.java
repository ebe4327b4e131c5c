package com.talnora.android.followme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.talnora.android.followme.gagohs2015.R;

/**
 * Plays the video of the intent data (a URL or a local file path) in a VideoView; a
 * "videoExternalId" extra (a video of an outside service) is handed to the app that shows it.
 */
public class VideoPlayer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String externalId = getIntent().getStringExtra("videoExternalId");
		if (externalId != null) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + externalId)));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, SyncEngine.localizeString(this, "Unable to play this video."), Toast.LENGTH_LONG).show();
			}
			finish();
			return;
		}
		setContentView(R.layout.video_player);
		VideoView video = (VideoView) findViewById(R.id.videoView);
		video.setMediaController(new MediaController(this));
		Uri data = getIntent().getData();
		if (data.getScheme() == null) {
			video.setVideoPath(data.getPath());
		} else {
			video.setVideoURI(data);
		}
		video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(VideoPlayer.this, SyncEngine.localizeString(VideoPlayer.this, "Unable to play this video."), Toast.LENGTH_LONG).show();
				finish();
				return true;
			}
		});
		video.start();
	}
}
