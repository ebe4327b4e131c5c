/*
 * Shows a sponsor image in a title-less full-screen dialog when the app comes back to the
 * foreground, then closes it after a set delay. Queue stores the moment the app went to the
 * background in shared preferences. On resume, handleResume asks Queue.hasQueue whether a splash
 * is due, either by time away or by the SponsorGraphics open and hour rules. It then calls
 * initialize to load the bitmap into a static field and shows the dialog under the tag "dialog".
 * onActivityCreated puts that bitmap into the layout and schedules a task on a one-thread
 * executor, which dismisses the dialog on the UI thread and recycles the bitmap.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talnora.android.followme.gagohs2015.R;

import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SplashScreenFragment extends DialogFragment {
	public static final String TAG = "SplashScreenFragment";
	public static final String SKIP = "skipSplashScreen";
	View mainLayout;
	/**
	 * Shared by every instance. initialize sets it and the delayed close task recycles it, so a
	 * null or recycled bitmap means there is nothing to show.
	 */
	private static Bitmap scaledSponsor;
	private static boolean showingGraphic = false;
    /**
     * Created on first use and kept for the life of the process; its single thread runs close
     * tasks one after another.
     */
    private static ScheduledThreadPoolExecutor closeThread = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NO_TITLE, theme = android.R.style.Theme_NoTitleBar;
        setStyle(style, theme);
    }
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    mainLayout = inflater.inflate(R.layout.launch_screen, container, false);
	    return mainLayout;
    }
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When the bitmap is null or recycled, no image is set and no close task is scheduled.
		if (scaledSponsor != null && !scaledSponsor.isRecycled()) {
			ImageView imageView = (ImageView) mainLayout.findViewById(R.id.image);
			// CENTER draws the bitmap at its own pixel size, with no scaling to the view.
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setImageBitmap(scaledSponsor);
			try {
				if (closeThread == null)
					closeThread = new ScheduledThreadPoolExecutor(1);
				// The delay comes from getSponsorResumeDuration, so the default 1.5 seconds closes
				// the dialog after 1500 ms.
				closeThread.schedule(new Runnable() {
	        		@Override
	        		public void run() {
	        			try {
	        				// Views may only be touched on the UI thread, so the executor thread
	        				// just posts the work; an exception here, such as from a detached
	        				// fragment, is caught and logged below.
	        				getActivity().runOnUiThread(new Runnable() {
	        					@Override
	        					public void run() {
	        						// Only a dialog that is still visible is dismissed, but the
	        						// bitmap is recycled in either case.
	        						if (isVisible()) {
	            						try {
											dismiss();
										} catch(Exception e) {
											e.printStackTrace();
											FMApplication.handleSilentException(e);
										}
	        						}
	        						// Once recycled, the bitmap cannot be drawn again.
	        						if (scaledSponsor != null && !scaledSponsor.isRecycled())
		        						scaledSponsor.recycle();
	        					}
	        				});
	        				// showingGraphic is cleared for the next resume.
	        				showingGraphic = false;
	        			} catch(Exception e) {
	        				e.printStackTrace();
	        				FMApplication.handleSilentException(e);
	        			}
	        		}
	        	}, getSponsorResumeDuration(getActivity()), TimeUnit.MILLISECONDS);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns true when loading threw nothing, even if the bitmap came back null, which is why
	 * handleResume checks the bitmap again. With an opens or hours rule configured it loads the
	 * next weighted pick; otherwise it loads the show record's "sponsor" full-screen image.
	 */
	public boolean initialize(Context ctx) {
		showingGraphic = true;
		try {
			if (SponsorGraphics.hasMultipleSponsorLaunchGraphics(ctx, true)) {
				scaledSponsor = SponsorGraphics.loadNextSponsorBitmap(ctx);
			} else {
				//load the actual bitmap
				JSONObject show = SyncEngine.getShowRecord(ctx, false, false);
				JSONObject graphics = show.optJSONObject("graphics");
				scaledSponsor = SyncEngine.fullScreenImage(ctx, "sponsor", graphics, false);
			}
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
		return false;
	}
	public static void handleResume(Activity activity) {
		if (Queue.hasQueue(activity)) {
	    	SplashScreenFragment fragment = new SplashScreenFragment();
	    	if (fragment.initialize(activity)) {
	        	FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
	        	// Removes any earlier dialog with the same tag from the same transaction, so
	        	// splash dialogs do not stack.
	        	Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
	        	if (prev != null) {
	        	    ft.remove(prev);
	        	}
	        	try {
	        		//only show if the bitmap is defined (did not fail execution at some point)
	        		if (SplashScreenFragment.scaledSponsor != null && !SplashScreenFragment.scaledSponsor.isRecycled())
	        			fragment.show(ft, "dialog");
	        	} catch (IllegalStateException e) {
	        		// the dialog can't be shown in the activity's current state
	        		e.printStackTrace();
	        	}
	    	}
		}
	}
	/**
	 * Reads seconds from settings, defaulting to 1.5, and converts them to milliseconds; for
	 * example 2.25 becomes 2250.
	 */
	public static long getSponsorResumeDuration(Context ctx) {
        float seconds = SyncEngine.positiveFloatNamed(ctx, "sponsor_resume_duration", 1.5f);
        return (long)(seconds * 1000.f);
	}
	public static class Queue {
		private static final int BACKGROUND_ALLOWANCE_SECONDS = 1;
		public static void enqueue(Context ctx) {
			// A background time is stored only when a show abbreviation exists, a legacy sponsor
			// launch is present and the display time is at least one second. For example, 0.5 s
			// gives 500 ms, which is under 1000 ms, so nothing is stored.
			if (SyncEngine.abbreviation(ctx) != null && LaunchScreen.hasLegacySponsorLaunch(ctx, false) && getSponsorResumeDuration(ctx) >= TimeUnit.SECONDS.toMillis(BACKGROUND_ALLOWANCE_SECONDS)) {
				SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
	        	SharedPreferences.Editor editor = prefs.edit();
	        	Date now = new Date();
	        	editor.putLong("backgroundTime", now.getTime());
	        	editor.commit();
			}
		}
		public static void clear(Context ctx) {
			if (SyncEngine.abbreviation(ctx) != null) {
				SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("backgroundTime");
				editor.commit();
			}
		}
		public static boolean hasQueue(Context ctx) {
			if (SyncEngine.abbreviation(ctx) != null) {
				SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
				// The skip flag suppresses exactly one resume and is cleared as it is read.
				if (prefs.getBoolean(SplashScreenFragment.SKIP, false)) {
					prefs.edit().putBoolean(SplashScreenFragment.SKIP, false).commit();
					return false;
				}
				// With an opens or hours rule, that rule alone decides, and any stored
				// backgroundTime is left untouched.
				if (SponsorGraphics.hasMultipleSponsorLaunchGraphics(ctx, false)) {
					return SponsorGraphics.shouldShowGraphic(ctx);
				} else if (prefs.contains("backgroundTime")) {
		        	Date now = new Date();
		        	Date then = new Date();
		        	then.setTime(prefs.getLong("backgroundTime", 0));
		        	long diffInMs = now.getTime() - then.getTime();
		        	long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
		        	// Removing the timestamp means each background period can trigger at most one
		        	// splash.
		        	SharedPreferences.Editor editor = prefs.edit();
		        	editor.remove("backgroundTime");
		        	editor.commit();
		        	// toSeconds truncates, so at least two whole seconds away are needed: 1999 ms
		        	// gives 1 and false, while 2000 ms gives 2 and true.
		        	return (diffInSec > BACKGROUND_ALLOWANCE_SECONDS);
				}
			}
			return false;
		}
	}
}
