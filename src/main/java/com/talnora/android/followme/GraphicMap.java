/*
 * Shows a place's background image in a zoomable WebView and, when the place has an equatorial
 * correction, turns a compass indicator using the device's orientation sensor. onCreate reads the
 * place row chosen by the "id" extra, resolves a cached or remote image URI, loads it and
 * registers mSensorEventListener. onPause and onResume unregister and re-register that listener
 * while isSensorRunning is true. Each sensor event adds the correction to the azimuth and snaps
 * the compass view to the resulting angle.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.talnora.android.followme.gagohs2015.R;

import java.util.List;

public class GraphicMap extends TimedDualPaneActivity implements SensorEventListener {

	private WebSettings settings;
	boolean isSensorRunning;
	int orientation;
	float azimuth;
	/**
	 * Correction in degrees read from the place row; -1 marks "no compass", so a null column and a
	 * stored -1 both hide the indicator.
	 */
	float equatorialCorrection;

	SensorManager mSensorManager;

	/**
	 * Compass updates arrive here, not through the activity's own SensorEventListener methods,
	 * which do nothing.
	 */
	private SensorEventListener mSensorEventListener = new SensorEventListener() {



		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			int width = 0, height = 0;
			float azimuth = 0;
			ImageView compass = (ImageView)findViewById(R.id.compass_indicator);
			width = compass.getWidth();
			height = compass.getHeight();
			azimuth = event.values[0]; // orientation contains: azimuth, pitch and roll

			// The sensor's first value and the correction are in degrees and are converted with
			// /180*π. A correction of 90 adds 1.5707964 to the angle.
			float rotationAngleInRad = new Float((azimuth+equatorialCorrection)/180.0*3.1415927);
			// A single 2π wrap keeps the angle within ±π; for example, azimuth 300 plus correction
			// 90 gives 390 degrees, 6.8068 rad, then 0.5236 rad after wrapping, which is 30
			// degrees.
			if( rotationAngleInRad > 3.1415927 )
				rotationAngleInRad -= 6.2831854;
			if( rotationAngleInRad < -3.1415927 )
				rotationAngleInRad += 6.2831854;
			Float rotation = new Float(rotationAngleInRad/3.1415927*180.0); // store the starting degrees
			// Start and end angles are equal and the pivot is the view's centre, so the compass
			// jumps straight to the new angle instead of sweeping.
			RotateAnimation animation = new RotateAnimation(rotation, rotation, width/2, height/2);
			// Without fill-after the view would spring back to unrotated once the zero-length
			// animation ends.
			animation.setFillAfter(true);
			compass.startAnimation(animation);
		}

	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.static_map);

		// Placeholder title, replaced by the translated place name below when the name column is
		// not null.
		defaultBar.setTitle("Map");

		Bundle extras = getIntent().getExtras();

		// Columns are read by index: 0 image URL, 1 name, 2 server id, 3 correction.
		Cursor placeCursor = FMDatabase.getDatabase(this).rawQuery("SELECT backgroundImage, name, serverId, equatorialCorrection FROM places WHERE rowid = ?", new String[]{Long.toString(extras.getLong("id"))});
		placeCursor.moveToFirst();

		setTimedAction(placeCursor.getString(1));
		setTimedId(placeCursor.getString(2));

		String url = placeCursor.getString(0);
		Uri uri = ImageCaching.localURLForURL(this, url, false);
		// With no local copy, the remote URL is loaded directly and caching is started so a later
		// visit can use the local file.
		if(uri == null){
			uri = Uri.parse(url);
			ImageCaching.cacheURL(this, url, null);
		}

		if( !placeCursor.isNull(3) )
			equatorialCorrection =  placeCursor.getFloat(3);
		else
			equatorialCorrection = -1;

		WebView wv = (WebView) findViewById(R.id.static_map);
		settings = wv.getSettings();
		settings.setBuiltInZoomControls(true);
		// File access lets the WebView open the local cached image URI.
		settings.setAllowFileAccess(true);
		settings.setSupportZoom(true);

		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		wv.loadUrl(uri.toString());
		if(!placeCursor.isNull(1))
			defaultBar.setTitle(Utils.getPlaceTranslation(this, "name", placeCursor.getString(1), ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).getString("language", null), Long.toString(extras.getLong("id"))));
		placeCursor.close();
		// Register the compass listener for the orientation sensor

		if( equatorialCorrection == -1 )
			((ImageView) findViewById(R.id.compass_indicator)).setVisibility(View.GONE);
		else {
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			List<Sensor> Sensors  = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
			// With no orientation sensor the compass stays visible but never turns, and
			// isSensorRunning stays false so pause and resume skip the sensor manager.
			if(Sensors.size()>0){
				mSensorManager.registerListener(mSensorEventListener,
						Sensors.get(0),
						SensorManager.SENSOR_DELAY_NORMAL);
				isSensorRunning=true;
			}else {
				isSensorRunning=false;
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Guarded because mSensorManager is only set when a correction exists.
		if(isSensorRunning)
			mSensorManager.unregisterListener(mSensorEventListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-fetches the first orientation sensor instead of keeping the one from onCreate.
		if(isSensorRunning)
			mSensorManager.registerListener(mSensorEventListener,
					mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION).get(0),
					SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

}
