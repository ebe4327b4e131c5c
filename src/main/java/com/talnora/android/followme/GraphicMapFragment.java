/*
 * Fragment form of the place map, where an AsyncTask reads the place row named by the "id"
 * argument off the UI thread and then sets up the WebView and compass on the UI thread.
 * onPreExecute sets a placeholder title. doInBackground sets the timed action and id, resolves the
 * image URI and correction, and may replace the title. onPostExecute configures the view and
 * starts the sensor. The sensor manager, listener and running flag live on the task, so
 * onDestroyView reaches into the task to cancel it and to unregister the listener, which is the
 * only place it is unregistered.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.talnora.android.followme.gagohs2015.R;

import java.util.List;

public class GraphicMapFragment extends TimedFragment {
	public static final String TAG = "GraphicMapFragment";

	public GraphicMapFragment(){
		fragmentTag = TAG;
		// Marks this fragment as not being the left-pane fragment.
		this.leftPaneFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.static_map);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after the activity exists, because the task uses activity and parentView.
		init();
	}
	
	private InitializeGraphicMapTask initTask;

	private void init() {
		initTask = new InitializeGraphicMapTask();
		initTask.execute();
	}

	@Override
	public void onDestroyView() {
		if (initTask != null) {
			// cancel(false) lets a running doInBackground finish, but onPostExecute is then
			// skipped, so the task does not touch views that are being destroyed.
			initTask.cancel(false);
			// isSensorRunning is true only if onPostExecute registered the listener, so a
			// cancelled task needs no unregister.
			if (initTask.isSensorRunning) {
				initTask.mSensorManager.unregisterListener(initTask.mSensorEventListener);
				initTask.isSensorRunning = false;
			}
		}
		super.onDestroyView();
	}
	
	private class InitializeGraphicMapTask extends AsyncTask<Void, Void, Void> {
		private WebSettings settings;
		boolean isSensorRunning;
		int orientation;
		float azimuth;
		float equatorialCorrection;
		Uri uri;

		SensorManager mSensorManager;

		private SensorEventListener mSensorEventListener = new SensorEventListener() {

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {

			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				int width = 0, height = 0;
				float azimuth = 0;
				// Looks the view up through parentView on every event, so it depends on the
				// fragment's view still existing while registered.
				ImageView compass = (ImageView)parentView.findViewById(R.id.compass_indicator);
				width = compass.getWidth();
				height = compass.getHeight();
				azimuth = event.values[0]; // orientation contains: azimuth, pitch and roll

				// Azimuth and correction are in degrees and are converted with /180*π. For example,
				// 180 adds 3.1415927.
				float rotationAngleInRad = new Float((azimuth+equatorialCorrection)/180.0*3.1415927);
				// Same ±π wrap as the activity; azimuth 200 plus correction 180 gives 380 degrees,
				// 6.6323 rad, wrapped to 0.3491 rad, which is 20 degrees.
				if( rotationAngleInRad > 3.1415927 )
					rotationAngleInRad -= 6.2831854;
				if( rotationAngleInRad < -3.1415927 )
					rotationAngleInRad += 6.2831854;
				// Math.toDegrees gives the same result as dividing by π and multiplying by 180.
				Float rotation = new Float(Math.toDegrees(rotationAngleInRad)); // store the starting degrees
				RotateAnimation animation = new RotateAnimation(rotation, rotation, width/2, height/2);
				animation.setFillAfter(true);
				compass.startAnimation(animation);
			}

		};

        @Override
        public void onPreExecute() {
        	// Runs on the UI thread before the query, so a title shows even if the name column
        	// turns out to be null.
        	setActionBarTitle(SyncEngine.localizeString(activity, "Map"));
        }
        
		@Override
		protected Void doInBackground(Void... params) {
			// The place row id comes from the fragment arguments rather than an intent extra.
			Bundle extras = getArguments();
			
			Cursor placeCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT backgroundImage, name, serverId, equatorialCorrection FROM places WHERE rowid = ?", new String[]{Long.toString(extras.getLong("id"))});
			placeCursor.moveToFirst();

			setTimedAction(placeCursor.getString(1));
			setTimedId(placeCursor.getString(2));

			String url = placeCursor.getString(0);
			// The resolved uri is kept on the task because onPostExecute needs it after this
			// method returns.
			uri = ImageCaching.localURLForURL(activity, url, false);
			if(uri == null){
				uri = Uri.parse(url);
				ImageCaching.cacheURL(activity, url, null);
			}

			// A null correction becomes -1, which onPostExecute treats as "hide the compass".
			if( !placeCursor.isNull(3) )
				equatorialCorrection =  placeCursor.getFloat(3);
			else
				equatorialCorrection = -1;

			if(!placeCursor.isNull(1))
				setActionBarTitle(Utils.getPlaceTranslation(activity, "name", placeCursor.getString(1), SyncEngine.getLanguage(activity), Long.toString(extras.getLong("id"))));
			placeCursor.close();

			return null;
		}
		
        @Override
        public void onPostExecute(Void v) {
    		// View setup is deferred to here because WebView and ImageView must be touched on the
    		// UI thread.
    		WebView wv = (WebView) parentView.findViewById(R.id.static_map);

    		settings = wv.getSettings();
    		settings.setBuiltInZoomControls(true);
    		settings.setAllowFileAccess(true);
    		settings.setSupportZoom(true);

    		settings.setUseWideViewPort(true);
    		settings.setLoadWithOverviewMode(true);

            wv.loadUrl(uri.toString());
            
    		// Exact float comparison works because -1 is assigned literally above or read from the
    		// column.
    		if( equatorialCorrection == -1 )
    			((ImageView) parentView.findViewById(R.id.compass_indicator)).setVisibility(View.GONE);
    		else {
    			mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    			List<Sensor> Sensors  = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
    			// With no orientation sensor, isSensorRunning stays false and onDestroyView has
    			// nothing to unregister.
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
	}
}
