/*
 * Runs the launch screen: it shows a sponsor, show or bundled image, decides whether the app may
 * start, syncs the show data and then opens the dashboard, the main screen, a launch URI or the
 * shell. onResume hands a group slug without an abbreviation to the shell, or else picks the
 * image. onStart checks connectivity and then either asks for a show, or calls verifyStorageSpace,
 * then initializeApp, then handleUnlock/checkUnlock or straight to handleSync. handleSync starts a
 * minimum-display timer and the sync, and SyncEngine calls back into syncDone and the progress
 * methods. syncFinished, launchNewActivity and artificialDelayTimer are shared by syncDone and the
 * timer task to decide which of them calls launchMainActivity.
 */
package com.talnora.android.followme;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talnora.android.followme.gagohs2015.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class LaunchScreen extends TimedDualPaneActivity implements SyncEngine.Delegate, SyncEngine.ProgressDelegate {

	/**
	 * Created on the UI thread in each onResume that stays on this screen; handleSync posts
	 * through its own local Handler instead.
	 */
	private Handler handler;
	/**
	 * Bitmap shown in the image view, shared statically. onResume sets it to null before choosing
	 * a new image, and onStop recycles and clears it.
	 */
	static Bitmap scaledImage;
	/**
	 * Minimum-display timer, non-null while pending. syncDone does not launch while it is set. The
	 * timer's own task sets it to null when it fires, and onStop cancels and clears it.
	 */
	private Timer artificialDelayTimer;
	/**
	 * Swaps the sponsor image in partway through the minimum-display delay; onStop cancels it.
	 */
	private Timer sponsorLaunchTimer;
	/**
	 * True once syncDone allows the next screen to open. Whichever path actually launches sets it
	 * back to false, and an update dialog clears it so the dialog decides.
	 */
	private boolean launchNewActivity;
	/**
	 * False from the start of handleSync until syncDone. It tells the timer task whether to launch
	 * or to show the progress bar.
	 */
	private boolean syncFinished;
	/**
	 * At most one login dialog at a time; handleUnlock cancels the old one before building a new
	 * one.
	 */
	private AlertDialog unlockDialog;
	/**
	 * The LaunchScreen from the latest onCreate; callbacks, static helpers and getContext use it.
	 */
	static Context ctx;
	/**
	 * Set in handleSync from SyncEngine.isExhibitorDevice before each sync starts.
	 */
	public static boolean isExhDevice=false;
	
	/**
	 * Returns null until some LaunchScreen has run onCreate.
	 */
	public static Context getContext() {
		return ctx;
	}
	
	/**
	 * SyncEngine callback at the end of a sync. It may return early to the shell, then offers any
	 * app update, then either caches images and launches the next screen or shows the
	 * internet-required dialog when the local data is unusable.
	 */
	@Override
	public void syncDone() {
		if (SyncEngine.slug(this) != null && SyncEngine.slug(this).length() > 0) {
			SharedPreferences prefs = ctx.getSharedPreferences("SlugPrefs", 0);
			SharedPreferences.Editor e = prefs.edit();
			// Marks the current abbreviation as synced in SlugPrefs, using the abbreviation itself
			// as the key; without an abbreviation the key is an empty string.
			e.putBoolean(ctx.getSharedPreferences("Prefs", 0).getString("fm_abbreviation", ""), true);
			e.commit();
			
			// A pending request to reopen the shell beats the normal launch. The flag is cleared
			// after use so later syncs go on as usual.
			if (prefs.getBoolean("syncOpenMsaShell", false)) {
				Intent i = new Intent(LaunchScreen.this, ShellFragmentActivity.class);
				i.putExtra("shellRefresh", extras.getBoolean("shellRefresh"));
				startActivity(i);
				finish();
				e.putBoolean("syncOpenMsaShell", false);
				e.commit();
				return;
			}
		}

		// Both flags are set before any dialog, so a delay timer that fires later can still
		// launch.
		launchNewActivity = true;
		syncFinished = true;
		MapRouter.reloadRoutes();
		
		// Update prompts are skipped for installs that SyncEngine.isAmazonInstall reports, even
		// when an update exists.
		if (SyncEngine.isUpdateAvailable() && !SyncEngine.isAmazonInstall(this)) {
			// Required update: the dialog has only Download and cannot be cancelled, so nothing
			// here moves past it.
			if (SyncEngine.isUpdateRequired()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(SyncEngine.localizeString(this, "updateRequiredTitle",
						"An update is required"));
				builder.setMessage(SyncEngine.localizeString(this, "updateRequiredMessage", 
						"An update to this application is required and available in the Market. Click Download to view the update inside of the Market"));
				builder.setPositiveButton(SyncEngine.localizeString(this, "Download"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Launch Google play
						if (SyncEngine.checkIfMarketAccess(ctx)) {
				    		// With store access this opens a search for this package. Otherwise it
				    		// opens the server page made of server URL, abbreviation and
				    		// "/android".
				    		Intent i = new Intent(Intent.ACTION_VIEW,
				    				Uri.parse("http://market.android.com/search?q=pname:"+getPackageName()));
							startActivity(i);
				    	} else { // Fall back to the download page on the server
							Intent i = new Intent(Intent.ACTION_VIEW,
									Uri.parse(SyncEngine.getServerUrl(LaunchScreen.this) + "/" + 
											SyncEngine.abbreviation(LaunchScreen.this) + "/android"));
							startActivity(i);
				    	}
					}
				});
				
				builder.setCancelable(false);
				AlertDialog dlg = builder.create();
				
				dlg.show();
			} else {

				// Optional update: Download behaves as in the required case, and Not Now launches
				// the next screen and closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(SyncEngine.localizeString(this, "updatedAvailableTitle",
						"An update is available"));
				builder.setMessage(SyncEngine.localizeString(this, "updateAvailableMessage", 
						"An update to this application is available in the Market. Click Download to view the update inside of the Market"));
				builder.setPositiveButton(SyncEngine.localizeString(this, "Download"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (SyncEngine.checkIfMarketAccess(ctx)) {
				    		Intent i = new Intent(Intent.ACTION_VIEW,
				    				Uri.parse("http://market.android.com/search?q=pname:"+getPackageName()));
							startActivity(i);
				    	} else { // Fall back to the download page on the server
							Intent i = new Intent(Intent.ACTION_VIEW,
									Uri.parse(SyncEngine.getServerUrl(LaunchScreen.this) + "/" + 
											SyncEngine.abbreviation(LaunchScreen.this) + "/android"));
							startActivity(i);
				    	}
					}
				});
				
				builder.setNegativeButton(SyncEngine.localizeString(this, "Not Now"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						launchMainActivity();
						dialog.cancel();
					}
				});
				
				builder.setCancelable(false);
				AlertDialog dlg = builder.create();
				
				dlg.show();
			}
			
			launchNewActivity = false; // The dialog decides when to move on
		}
		
		// The local data counts as usable only when the database, the theme JSON and the show
		// record are all valid. Otherwise the internet-required dialog below is shown.
		if (FMDatabase.isValidDatabase(this) && SyncEngine.hasValidThemeJson(this) &&
				SyncEngine.getShowRecord(this) != null) {
			
			// Cached track and session-type lookups are dropped because the sync may have changed
			// the tables behind them.
			FMDatabaseConveniences.resetTrackCache();
			FMDatabaseConveniences.resetCachedSessionType();
			
			SQLiteDatabase db = FMDatabase.getDatabase(this);

			
			// Saves the newest alert dated before now. Dates are in seconds, so the current time
			// in milliseconds is divided by 1000, e.g. 1700000000123 ms becomes "1700000000". An
			// empty result leaves LatestAlertId unchanged.
			if (SyncEngine.downloadedUpdates()) {
				Cursor c = db.rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ? ORDER BY date DESC LIMIT 1", new String[] { Long.toString(
					(new Date()).getTime() / 1000
				)});
				if (c.moveToFirst()) {
					SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor pedit = prefs.edit();
					pedit.putString("LatestAlertId", c.getString(0));
					pedit.commit();
				}
				c.close();
			}
			


			// Download all of the place images
			Cursor c = db.rawQuery("SELECT backgroundImage FROM places", null);
			// Null background images are skipped; each other URL is handed to ImageCaching.
			while (c.moveToNext()) {
				if (!c.isNull(0))
					ImageCaching.cacheURL(this, c.getString(0), null);
			}
			c.close();
			
			// Download the sponsor launch and sponsor logo images
			JSONObject show = SyncEngine.getShowRecord(this);
			// Each sponsor image is cached only when its key exists in the show record.
			if (show.has("sponsor_launch_url"))
				ImageCaching.cacheURL(this, show.optString("sponsor_launch_url"), null);
			if (show.has("sponsor_logo_url"))
				ImageCaching.cacheURL(this, show.optString("sponsor_logo_url"), null);
	        
			AdEngine.reload(this);
			
			// While the timer is still alive it launches the main activity itself
			if (launchNewActivity && artificialDelayTimer == null) {
				// The flag is cleared before launching so the timer task, if it runs later, only
				// logs.
				launchNewActivity = false;
				launchMainActivity();
			}
			else 
				System.out.println("Sync finished, but timer appears to be alive");
		} else {
			// Unusable data after sync. OK finishes the screen; Email opens a mail draft whose
			// subject holds the app name and whose body holds the sync log, then finishes.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "internetRequiredTitle",
							"Internet is required to initialize this app"));
			builder.setMessage(SyncEngine.localizeString(this, "internetRequiredMesssage",
							"An error has occurred downloading data for this app. This app " +
							"requires internet connectivity on the first launch to download the data for the show. Please check your connectivity " +
							"and try launching the application again. If you continue to get this error, please click \"Email\" to send us an " +
							"email with information that may help us diagnose the error."));
			builder.setPositiveButton(SyncEngine.localizeString(this, "OK"),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					LaunchScreen.this.finish();
				}
			});
			
			builder.setNegativeButton(SyncEngine.localizeString(this, "Email"),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(android.content.Intent.ACTION_VIEW);
					i.setData(Uri.parse("mailto:" + "support%2Bandroid@vendor.example?subject=" +
							Uri.encode(SyncEngine.localizeString(LaunchScreen.this, 
									"Error Downloading Updates on Android for ") + LaunchScreen.this.getString(com.kbeanie.imagechooser.R.string.app_name)) +
							"&body=" +
							Uri.encode(SyncEngine.localizeString(LaunchScreen.this,
									"If you have any information that may help us, please add a message before the error log") +
									":\n\n\n\n" +
									SyncEngine.localizeString(LaunchScreen.this,
											"Error Log") + ":\n" + SyncEngine.getSyncLog())));
					startActivity(i);
					LaunchScreen.this.finish();
				}
			});

			builder.setCancelable(false);
			AlertDialog alert = builder.create();
			alert.show();
			// Purges at once, while the dialog is up. syncFinished true with launchNewActivity
			// false makes a still-pending delay timer log instead of launching.
			SyncEngine.purgeBadData(ctx);
			syncFinished = true;
			launchNewActivity = false;
		}
	}

	/**
	 * Starts the background services and location updates, then opens the next screen and finishes
	 * this one. A launch_uri extra goes to FMUriLauncher. Otherwise the "screens" feature (default
	 * on) opens ScreenRendererActivity on the dashboard, or else Main; both use CLEAR_TOP.
	 */
	private void launchMainActivity() {
		// The installed flag keeps the alert alarm from being installed again while it is set.
		if (!AlertBootReceiver.installed) {
			AlertBootReceiver.installAlarm(this);
		}
		
		DownloadsManager.startServiceIfNeeded(this);
		ConnectivityCheck.startServiceIfNeeded(this);
		
		// Location updates start on the UI thread, and only if some place uses GPS or the server
		// provides location.
		runOnUiThread(new Runnable() {

			public void run() {
				if ((FMDatabase.isValidDatabase(ctx) && FMDatabase.queryHasResults(ctx,
						"SELECT rowid FROM places WHERE locationTechnology = 'gps'", null)) ||
					MapsLocationProvider.getInstance(ctx).isLocationServerProvided()) {
					MapsLocationProvider.getInstance(ctx).startUpdatingLocation(true);
				}
			}


		});
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null && extras.containsKey("launch_uri")) {
			Uri uri = Uri.parse(extras.getString("launch_uri"));
			FMUriLauncher.launchUri(ctx, uri);
			finish();
		} else {
			if (SyncEngine.isFeatureEnabled(LaunchScreen.this, "screens", true)) {
				Intent sr = new Intent(LaunchScreen.this, ScreenRendererActivity.class);
				sr.putExtra("name", "dashboard");
				sr.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(sr);
			}
			else {
				Intent main = new Intent(LaunchScreen.this, Main.class);
				main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(main);
			}
			finish();
		}
	}
	
	/**
	 * Each time a managed dialog is prepared, the window is asked again for no title bar and
	 * fullscreen.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Stores the static context and makes the window fullscreen. It hides the side menu, and the
	 * secondary pane on panes tablets, then sets the launch layout and hides the action bar. Last,
	 * it clears any sync left marked incomplete.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx= this;
		this.logResumes = false;

		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Force all panes tablet screens to be as used by phones
		if (Utils.isPanesTablet(this)) {
			// Uses the wrapper's own params when present, so setting width changes them in place;
			// new params are only built when none exist.
			LinearLayout view = (LinearLayout) findViewById(R.id.activity_content_wrapper);
			LayoutParams params2 = view.getLayoutParams() != null ?
					(LayoutParams) view.getLayoutParams() :
						new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					params2.width = LayoutParams.MATCH_PARENT;
		}
		

		// The menu frame and secondary pane are looked up and hidden before setContentView, so the
		// launch screen shows without them.
		FrameLayout menu = (FrameLayout) findViewById(R.id.menu_frame);
		menu.setVisibility(View.GONE);
		
		if (Utils.isPanesTablet(this)) {
			View secondaryContent = findViewById(R.id.activity_secondary_content_wrapper);
			secondaryContent.setVisibility(View.GONE);
		}
		
		setContentView(R.layout.launch_screen);
		if (actionBar != null) {
			actionBar.hide();
		}
		
        
        // Reset a flag in case we were interrupted during a sync
        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
        // Runs only when an earlier sync was left marked incomplete and both a slug and an
        // abbreviation exist. It drops forcedToShow, deactivates the show and resets the flag.
        if (prefs.getBoolean("sync_incomplete", false) && 
        		SyncEngine.slug(this).length() != 0 && 
        		SyncEngine.abbreviation(this) != null && 
        		SyncEngine.abbreviation(this).length() > 0) {
        	
	        SharedPreferences slugPrefs = getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE);
	        if (slugPrefs.getBoolean("forcedToShow", false))
	        	slugPrefs.edit().remove("forcedToShow").commit();
	        Utils.deactivateShow(this);
	        prefs.edit().putBoolean("sync_incomplete", false).commit();
        }
	}

	/**
	 * With a slug but no abbreviation, this opens the shell, copying shellRefresh and abbreviation
	 * extras when present, and finishes. Otherwise it chooses the launch image in order: a sponsor
	 * image for forced syncs, the show's launch graphic, the initial launch image when there is no
	 * slug, then the bundled drawable.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
    	FMApplication.disableStrictMode();
        Bundle extras = getIntent().getExtras();
        
		if (SyncEngine.slug(this).length() != 0 && 
				(SyncEngine.abbreviation(this) == null || 
						SyncEngine.abbreviation(this).length() == 0)) {
			Intent i = new Intent(LaunchScreen.this, ShellFragmentActivity.class);
			if (extras != null) {
				if (extras.containsKey("shellRefresh")) {
					i.putExtra("shellRefresh", extras.getBoolean("shellRefresh"));
				}
				if (extras.containsKey("abbreviation")){
					i.putExtra("abbreviation", extras.getString("abbreviation"));
				}
			}
			startActivity(i);
			finish();
		} else {
	        JSONObject show = SyncEngine.getShowRecord(LaunchScreen.this, false, false);

	        handler = new Handler();
	        // Cleared so an image left from an earlier pass is not shown again.
	        scaledImage = null;
	
			Button cancelButton = (Button) findViewById(R.id.cancel_button);
			cancelButton.setText(SyncEngine.localizeString(this, "Cancel"));
			// White cancel text is set only when Utils.apiLevelCheck(11) passes.
			if (Utils.apiLevelCheck(11))
				cancelButton.setTextColor(Color.WHITE);
	        
			// Hide navigation bar if present
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}

	        // Display the image view
	        ImageView image = (ImageView) findViewById(R.id.image);
	
	        float screenWidth = getResources().getDisplayMetrics().widthPixels;
	        float screenHeight = getResources().getDisplayMetrics().heightPixels;
	
	        // Target size for the baked-in launch image
	        float width, height;
	        
	        // Target decode size for the baked-in image, keeping the screen's aspect ratio. A
	        // 1080x1920 screen has a short side under 1152, giving 1152 x (1152 * 1920/1080) =
	        // 1152 x 2048. A 1440x2560 screen gives height 2048 and width 2048 * 0.5625 = 1152.
	        if (Math.min(screenWidth, screenHeight) < 1152) {
	            width = 1152; 
	            height = width * (screenHeight / screenWidth);
	        } else {
	            height = 2048;
	            width = height * (screenWidth / screenHeight);
	        }
	        
	        boolean gotSponsor = false;
			// A sponsor image is tried only with a force_sync extra and a show record. Multiple
			// sponsor graphics take priority, and the single legacy image is checked only when
			// they are absent.
			if (extras != null && extras.containsKey("force_sync") && show != null) {
				boolean hasSponsorMultipleLaunchGraphics=SponsorGraphics.hasMultipleSponsorLaunchGraphics(this,true);
				boolean hasLegacySponsorLaunch=false;
				if (!hasSponsorMultipleLaunchGraphics){
					hasLegacySponsorLaunch=hasLegacySponsorLaunch(this, true);
				}
				
				
	            // Don't let this OOM this screen -- just treat it as if it's not available
	            if (hasLegacySponsorLaunch) {
		            try {
						// Exceptions and OutOfMemoryError are reported silently and leave
						// scaledImage null, so the regular launch image below is used.
						scaledImage = SyncEngine.fullScreenImage(this, "sponsor", show.optJSONObject("graphics"), false);
						UserDatabase.logAction(getApplicationContext(), "Showing Sponsor Page", show.optString("sponsor_launch_url"));
						
					} catch (Exception e) {
						FMApplication.handleSilentException(e);
					} catch (OutOfMemoryError e) {
						FMApplication.handleSilentException(e);
					}
	            }else if (hasSponsorMultipleLaunchGraphics){
	            	try {
	            		scaledImage = SponsorGraphics.loadNextSponsorBitmap(LaunchScreen.this);
	            		
					} catch (Exception e) {
						FMApplication.handleSilentException(e);
					} catch (OutOfMemoryError e) {
						FMApplication.handleSilentException(e);
					}
	            }

		        // A bitmap recycled elsewhere is not shown; the screen falls through to the
		        // regular launch image.
		        if (scaledImage != null && !scaledImage.isRecycled()) {
		        	image.setScaleType(ScaleType.CENTER);
		            image.setImageBitmap(scaledImage);
		        	gotSponsor = true;
		        }
			} 
				// Downloaded graphics are shown with CENTER; only the bundled drawable switches to
				// CENTER_INSIDE.
				if (!gotSponsor) {
		        	boolean centerAndCrop = true;
		            if (show != null && show.optJSONObject("graphics") != null) {
		    	        try {
		    					scaledImage = SyncEngine.fullScreenImage(this, "launch", show.optJSONObject("graphics"), false);
		    				
		    			} catch (Exception e) {
		    				FMApplication.handleSilentException(e);
		    			} catch (OutOfMemoryError e) {
		    				FMApplication.handleSilentException(e);
		    			}
		            }
		            // The initial launch image is tried only when no downloaded graphic loaded and
		            // no group slug is set.
		            if (scaledImage == null && (SyncEngine.slug(ctx) == null || SyncEngine.slug(ctx).length() < 1)) {
		            	try {
		                    scaledImage = SyncEngine.initialLaunchImage(this, "launch", show.optJSONObject("graphics"));
		    			} catch (Exception e) {
		    				FMApplication.handleSilentException(e);
		    			} catch (OutOfMemoryError e) {
		    				FMApplication.handleSilentException(e);
		    			}
		            }
	
		            if (scaledImage == null) {
		            	try {
		            		// Load our baked-in launch image with the custom height and width
		                    scaledImage = Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.launch_screen, (int) width, (int) height);
		                    // The bundled image is decoded near the screen-aspect target computed
		                    // above, so it is fitted inside the view.
		                    centerAndCrop = false;
		            	} catch (Exception e) {
		            		FMApplication.handleSilentException(e);
		            	} catch (OutOfMemoryError e) {
		    				FMApplication.handleSilentException(e);
		    			}
		            }
		            if (scaledImage != null && !scaledImage.isRecycled()) {
		            	if (centerAndCrop) {
		            		image.setScaleType(ScaleType.CENTER);
		            	} else {
		            		image.setScaleType(ScaleType.CENTER_INSIDE);
		            	}
		            	
		                image.setImageBitmap(scaledImage);
		            }
				}
		}
	}
	
	/**
	 * Cancels both timers and recycles the shared bitmap. A timer task already posted to the
	 * handler then finds artificialDelayTimer null, which no longer matches its own timer, so it
	 * returns without launching.
	 */
	public void onStop() {
		super.onStop();
		if (artificialDelayTimer != null) {
			artificialDelayTimer.cancel();
			artificialDelayTimer = null;
		}
		if (sponsorLaunchTimer != null) {
			sponsorLaunchTimer.cancel();
			sponsorLaunchTimer = null;
		}
		if (scaledImage != null) {
			if (!scaledImage.isRecycled())
				scaledImage.recycle();
			scaledImage = null;
		}
	}
	
    /**
     * Prepares the progress view and, unless a no_delay extra is present, schedules the
     * minimum-display delay and an optional sponsor swap. Then it registers this screen as
     * progress delegate and starts a full or an automatic sync. With no_delay the progress view is
     * visible at once; otherwise it stays invisible until the delay expires with the sync still
     * running.
     */
    public void handleSync() {
        final Bundle extras = getIntent().getExtras();
        
		syncFinished = false;
		// Only one of the two sponsor checks is used: the legacy image when there are no multiple
		// graphics, else whether a multiple graphic should show now.
		final boolean hasSponsorMultipleLaunchGraphics=SponsorGraphics.hasMultipleSponsorLaunchGraphics(this, true);
		boolean shouldShowMultiGraphic=false;
		boolean hasLegacySponsorLaunch=false;
		if (!hasSponsorMultipleLaunchGraphics){
			hasLegacySponsorLaunch=hasLegacySponsorLaunch(this, true);
		}else{
			shouldShowMultiGraphic=SponsorGraphics.shouldShowGraphic(ctx);
		}
		
        boolean hideProgress = false;
        final Handler handler = new Handler();
        final LinearLayout progressView = (LinearLayout) findViewById(R.id.progress_view);
    
        progressView.setBackgroundResource(R.drawable.progress_background);

        if (extras == null || !extras.containsKey("no_delay")) {
        	
	        // Delay in ms: sponsor_launch_duration × 2 × 1000 when a sponsor image will show, else
	        // sponsor_resume_duration × 1000. With the 1.5 default that gives 3000 ms or 1500 ms.
	        artificialDelayTimer = new Timer();
	        final Timer delayTimer = artificialDelayTimer;
	        hideProgress = true;
	        // The timer fires on its own thread and hands its work to the UI thread. It clears
	        // artificialDelayTimer first so that a later syncDone sees null and launches the next
	        // screen itself. If sync has already finished, the timer launches instead, but only
	        // when launchNewActivity is still true.
	        artificialDelayTimer.schedule(new TimerTask() {
	        	@Override
	        	public void run() {
	        		handler.post(new Runnable() {
	        			public void run() {
	        				// A timer that onStop or a later handleSync has cleared or replaced no
	        				// longer matches delayTimer, so its task does nothing.
	        				if (artificialDelayTimer != delayTimer)
	        					return;
	        				artificialDelayTimer = null;
	        				delayTimer.cancel();
	                if (syncFinished) {
	                	if (launchNewActivity) {
	                		launchNewActivity = false;
	                		launchMainActivity();
	                		System.out.println("Launching main activity from timer");
	                	}
	                	else
	                		System.out.println("Sync finished, but launchNewActivity is false");
	                } else {
	                	System.out.println("Displaying progress bar...");
	                	// The progress view is shown by a second post, queued after the current
	                	// one.
	                	handler.post(new Runnable() {
							public void run() {
								progressView.setVisibility(View.VISIBLE);
							}
	                	});
	                }
	        			}
	        		});
	            }
        	}, hasLegacySponsorLaunch
        	|| shouldShowMultiGraphic
        	? (long) (SyncEngine.positiveFloatNamed(this, "sponsor_launch_duration", 1.5f) * 2 * 1000) 
        	: (long) (SyncEngine.positiveFloatNamed(this, "sponsor_resume_duration", 1.5f) * 1000));

            // The sponsor swap fires after sponsor_resume_duration, 1500 ms by default, which is
            // halfway through the default 3000 ms sponsor delay. The image changes only if the
            // show record has sponsor_launch_url, for both kinds of sponsor graphics.
            if (hasLegacySponsorLaunch
            	|| shouldShowMultiGraphic)
	        	{
		        	sponsorLaunchTimer = new Timer();
		        	sponsorLaunchTimer.schedule(new TimerTask() {
		        		@Override
		        		public void run() {
		        			handler.post(new Runnable() {
								public void run() {
									JSONObject show = SyncEngine.getShowRecord(LaunchScreen.this, false, false);
									if (show != null && show.has("sponsor_launch_url")) {
			        					ImageView image = (ImageView) findViewById(R.id.image);
			        					// Local bitmap, separate from the static scaledImage field
			        					// that onStop recycles.
			        					Bitmap scaledImage=null;
			        					try {
			        							if (!hasSponsorMultipleLaunchGraphics){
			        								scaledImage = SyncEngine.fullScreenImage(LaunchScreen.this, "sponsor", show.optJSONObject("graphics"), false);
			        							}else{
			        								scaledImage = SponsorGraphics.loadNextSponsorBitmap(LaunchScreen.this);
			        							}
			        					} catch (Exception e) {
			        						FMApplication.handleSilentException(e);
			        					} catch (OutOfMemoryError e) {
			        						FMApplication.handleSilentException(e);
			        					}
			        					if (scaledImage != null && !scaledImage.isRecycled()) {
			        						image.setScaleType(ScaleType.CENTER);
			        						image.setImageBitmap(scaledImage);
			        						UserDatabase.logAction(getApplicationContext(), "Showing Sponsor Page", show.optString("sponsor_launch_url"));
			        					}
			        				 }
								}
		        			});
		        		}
		            }, (long) (SyncEngine.positiveFloatNamed(this, "sponsor_resume_duration", 1.5f) * 1000));
        		}
	        }


		SharedPreferences gcmPrefs = ShellUtils.getSharedPreferences(this, "GCM", Context.MODE_PRIVATE);

		// The delegate is set before the sync starts so that status and progress updates reach
		// this screen.
		SyncEngine.setProgressDelegate(LaunchScreen.this, LaunchScreen.this);
		isExhDevice=SyncEngine.isExhibitorDevice(this);
		// A full sync runs when the force_sync extra or the GCM preference forceSync is set;
		// otherwise autosync lets SyncEngine decide.
		if ((extras != null && extras.containsKey("force_sync")) || 
			gcmPrefs.getBoolean("forceSync", false))
			SyncEngine.sync(LaunchScreen.this, LaunchScreen.this, false);
		else
			SyncEngine.autosync(LaunchScreen.this, LaunchScreen.this, false);
		if (hideProgress)
		    progressView.setVisibility(View.INVISIBLE);
		else
		    progressView.setVisibility(View.VISIBLE);
    }

	/**
	 * Shows a login dialog that cannot be cancelled, with localized hints. Done, or the done/enter
	 * key in either field, sends the password and username to checkUnlock. Cancel deactivates the
	 * show when a group slug is set, then finishes.
	 */
	private void handleUnlock() {
		if (unlockDialog != null) {
			unlockDialog.cancel();
			unlockDialog = null;
		}
		LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.unlock_dialog,
                null);
        
        TextView username = (TextView) textEntryView.findViewById(R.id.username);
        username.setHint(SyncEngine.localizeString(this, "Username"));
        TextView passcodeField = (TextView) textEntryView.findViewById(R.id.unlock_code);
        passcodeField.setHint(SyncEngine.localizeString(this,"Password"));
        
        OnEditorActionListener exampleListener = new OnEditorActionListener() {
        	  public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        	    // IME_NULL is reported for the enter key from a hardware keyboard; returning false
        	    // keeps the default key handling.
        	    if(actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE ){
        	    	TextView tv = (TextView) textEntryView.findViewById(R.id.unlock_code);
        	        String code = tv.getText().toString();
        	        TextView tv1 = (TextView) textEntryView.findViewById(R.id.username);
        	        String username = tv1.getText().toString();
        	        
        	        checkUnlock(code, username);
        	    }
        	    return false;
        	  }
        	};
        	
        	username.setOnEditorActionListener(exampleListener);
        	passcodeField.setOnEditorActionListener(exampleListener);

        unlockDialog = new AlertDialog.Builder(this)
            .setTitle(SyncEngine.localizeString(this, "Login"))
            .setView(textEntryView)
            .setPositiveButton(SyncEngine.localizeString(this, "Done"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    TextView tv = (TextView) textEntryView.findViewById(R.id.unlock_code);
        	        String code = tv.getText().toString();
        	        TextView tv1 = (TextView) textEntryView.findViewById(R.id.username);
        	        String username = tv1.getText().toString();
                    
                    checkUnlock(code, username);
                }
            })
            .setNegativeButton(SyncEngine.localizeString(this, "Cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	if (SyncEngine.slug(LaunchScreen.this).length() > 0)
        	    		Settings.deactivateShow(LaunchScreen.this);
                	finish();
                }
            })
            .setCancelable(false)
            .create();
        unlockDialog.show();
    }
    
    /**
     * Calls the server's unlock endpoint for the current abbreviation, with the URI-encoded code
     * in the path and the username as a query parameter. A JSON reply whose result is "OK" starts
     * handleSync, saves unlocked=true and closes the dialog. Any other reply, or any exception,
     * reopens the login dialog through handleUnlock.
     */
    public void checkUnlock(String code, String username) {
    	// The request runs on the calling thread, so strict mode is turned off first.
    	FMApplication.disableStrictMode();
        DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
		    HttpGet method = new HttpGet(new URI(
		    		SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(this) + "/unlock/" + Uri.encode(code) + "?username=" + Uri.encode(username)));
	    	HttpResponse response;
	        response = httpClient.execute(method);

	    	InputStream in = response.getEntity().getContent();
	
	    	StringBuilder sb = new StringBuilder();
	    	byte[] buffer = new byte[1024];
	    	int len1;
	
	    	// Reading stops when read returns 0 or -1; each byte is appended as one char.
	    	while ((len1 = in.read(buffer)) > 0) {					    			
	    		for (int i = 0; i < len1; i++) 
	    			sb.append((char) buffer[i]);
	    	}
	    	String value = sb.toString();
	    	if (new JSONObject(value).optString("result").equals("OK")) {
	    		handleSync();
	    		SharedPreferences prefs;
				// The preferences file is chosen the same way as in initializeApp, so the unlocked
				// key written here is the one initializeApp checks.
				if (SyncEngine.slug(this).length() > 0)
					prefs = ShellUtils.getSharedPreferences(this, "Prefs", 
							Context.MODE_PRIVATE);
				else
					prefs = getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor editPrefs = prefs.edit();
				editPrefs.putBoolean("unlocked", true);
				editPrefs.commit();

				if (unlockDialog != null) {
					unlockDialog.cancel();
					unlockDialog = null;
				}
	    		return;
	    	}
	    	
    	} catch (Exception e) {
		}
    	
    	// Reached only after a failed or rejected unlock.
    	handleUnlock();
    }
	
	/**
	 * The app is locked when the locked string resource is "true" or Prefs holds locked=true. A
	 * locked app marks outOfPreview and asks for login unless an unlocked key exists; its value is
	 * not read, only its presence. Otherwise, and once unlocked, the sync starts.
	 */
	private void initializeApp() {
		if (getResources().getString(R.string.locked).equals("true") ||  
				getSharedPreferences("Prefs", MODE_PRIVATE).getBoolean("locked", false)) {
		    SharedPreferences prefs;
			if (SyncEngine.slug(this).length() > 0)
				prefs = ShellUtils.getSharedPreferences(this, "Prefs", 
						Context.MODE_PRIVATE);
			else
				prefs = getPreferences(Context.MODE_PRIVATE);
			prefs.edit().putBoolean("outOfPreview", true).commit();
			if (!prefs.contains("unlocked")) {
				handleUnlock();
			} else {
				handleSync();
			}
	    } else {
	    	handleSync();
	    }
	}
	
	/**
	 * Checks connectivity first. If connected and not captured, or if valid local data exists and
	 * no forced sync is requested, it goes on to showAbbreviationDialog when no abbreviation is
	 * set, else to verifyStorageSpace. Otherwise it shows an internet-required dialog and purges
	 * bad data.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// A group slug without a show abbreviation is handed to the shell in onResume
		if (SyncEngine.slug(this).length() == 0 || 
				(SyncEngine.abbreviation(this) != null && 
						SyncEngine.abbreviation(this).length() != 0)) {

			// An empty Bundle stands in for missing extras so the force_sync check below can run
			// without a null check.
			final Bundle extras = (getIntent().getExtras() != null) ? (getIntent().getExtras()) : new Bundle();
			ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
	
	            public void onConnectionDetermined(boolean connected, boolean captured) {
					if ((connected && !captured) || 
					   (FMDatabase.isValidDatabase(LaunchScreen.this) && SyncEngine.hasValidThemeJson(LaunchScreen.this) && SyncEngine.getShowRecord(LaunchScreen.this) != null && 
					   !extras.containsKey("force_sync"))) {
						if (SyncEngine.abbreviation(LaunchScreen.this) == null) {
							showAbbreviationDialog();
						} else {
						    verifyStorageSpace();
						}
					} else {
						boolean isUpdateDownload = (FMDatabase.isValidDatabase(LaunchScreen.this) && SyncEngine.hasValidThemeJson(LaunchScreen.this) && SyncEngine.getShowRecord(LaunchScreen.this) != null);
						AlertDialog.Builder builder = new AlertDialog.Builder(LaunchScreen.this);
						if (isUpdateDownload) {
							builder.setTitle(SyncEngine.localizeString(LaunchScreen.this, "internetRequiredUpdateTitle",
											"Internet is required to update this app"));
							builder.setMessage(SyncEngine.localizeString(LaunchScreen.this, "internetRequiredUpdateMessage",
											"An error has occurred downloading data for this app. This app " +
											"requires internet connectivity to download new data for the show. Please check your connectivity " +
											"and try launching the application again. If you continue to get this error, please click \"Email\" to send us an " +
											"email with information that may help us diagnose the error."));
						} else {
							builder.setTitle(SyncEngine.localizeString(LaunchScreen.this, "internetRequiredTitle",
											"Internet is required to initialize this app"));
							builder.setMessage(SyncEngine.localizeString(LaunchScreen.this, "internetRequiredMesssage",
											"An error has occurred downloading data for this app. This app " +
											"requires internet connectivity on the first launch to download the data for the show. Please check your connectivity " +
											"and try launching the application again. If you continue to get this error, please click \"Email\" to send us an " +
											"email with information that may help us diagnose the error."));
						}
						// With data already on the device, OK opens the dashboard as it is; on a
						// first launch it only finishes.
						final boolean openDashboard = isUpdateDownload;
						builder.setPositiveButton(SyncEngine.localizeString(LaunchScreen.this, "OK"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (openDashboard) {
									Intent i = new Intent(LaunchScreen.this, ScreenRendererActivity.class);
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									i.putExtra("name", "dashboard");
									startActivity(i);
									finish();
								} else 
									finish();
							}
						});
						
						builder.setNegativeButton(SyncEngine.localizeString(LaunchScreen.this, "Email"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(android.content.Intent.ACTION_VIEW);
								i.setData(Uri.parse("mailto:" + "support%2Bandroid@vendor.example?subject=" +
										Uri.encode(SyncEngine.localizeString(LaunchScreen.this, 
												"Error Downloading Updates on Android for ") + LaunchScreen.this.getString(com.kbeanie.imagechooser.R.string.app_name)) +
										"&body=" +
										Uri.encode(SyncEngine.localizeString(LaunchScreen.this,
												"If you have any information that may help us, please add a message before the error log") +
												":\n\n\n\n" +
												SyncEngine.localizeString(LaunchScreen.this,
														"Error Log") + ":\n" + SyncEngine.getSyncLog())));
								startActivity(i);
								LaunchScreen.this.finish();
							}
						});

						builder.setCancelable(false);
						AlertDialog alert = builder.create();
						alert.show();
						SyncEngine.purgeBadData(ctx);
					}
				}
			});
		}
	}
	
    /**
     * Needed space is twice the server database size minus the local size: 100 MB on the server
     * and 40 MB locally need 160 MB. When free space is short and the nag has not been seen, a
     * dialog offers Exit or Continue. Continue stores storageNagSeen, so later launches skip the
     * check.
     */
    private void verifyStorageSpace() {
        SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Profile", MODE_PRIVATE);
        long localSize = SyncEngine.getLocalDatabaseSize(this);
        long requiredSpace = (SyncEngine.getDatabaseSize(this) * 2) - localSize;
        if (SyncEngine.getStorageSpace() < requiredSpace && 
        		!prefs.getBoolean("storageNagSeen", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle("More storage space necessary");
            builder.setMessage("Your phone is low on storage space. To use this application, please have a minimum of "
                    + Long.toString(requiredSpace / 1024 / 1024) + " MB free on your device.");
            builder.setCancelable(false);
            builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            builder.setPositiveButton("Continue Anyways", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    prefs.edit().putBoolean("storageNagSeen", true).commit();
                    initializeApp();
                }
            });
            builder.show();
        }
        else
            initializeApp();
    }
    
    /**
     * Server-choice checkboxes in the order production, staging, custom; saveServerUrl reads them
     * by index.
     */
    private CheckBox[] chkArray;
	
	/**
	 * Reuses the unlock_dialog layout to ask for a show abbreviation or a group slug, with an
	 * optional URL scheme, a rotation toggle and a server choice. Each invalid entry shows a
	 * toast, dismisses the dialog and opens a fresh one.
	 */
	public void showAbbreviationDialog(){
		LayoutInflater factory = LayoutInflater.from(ctx);
        final View textEntryView = factory.inflate(R.layout.unlock_dialog,
                null);
        
        TextView tv = (TextView) textEntryView.findViewById(android.R.id.text1);
        tv.setText("Please enter which show abbreviation or group slug to use. (Leave blank for " + getString(R.string.default_show) + ")");
        EditText et1 = (EditText) textEntryView.findViewById(R.id.username);
        et1.setHint("Show Abbreviation");
        et1.setTransformationMethod(null);
        EditText et2 = (EditText) textEntryView.findViewById(R.id.unlock_code);
        et2.setHint("Slug");
        et2.setTransformationMethod(null);
        EditText et3 = (EditText) textEntryView.findViewById(R.id.urlscheme);
        et3.setVisibility(View.VISIBLE);
        et3.setHint("Urlscheme (def: " + ctx.getString(R.string.fm_shortcode) + ")");
        
        View rotLayout = textEntryView.findViewById(R.id.rotLayout);
        rotLayout.setVisibility(View.VISIBLE);
        final ToggleButton chkRot = (ToggleButton) textEntryView.findViewById(R.id.toggleRot);
        chkRot.setVisibility(View.VISIBLE);
        

        chkArray = new CheckBox[3];
        
        chkArray[0]=(CheckBox) textEntryView.findViewById(R.id.chkProd);
        chkArray[1]=(CheckBox) textEntryView.findViewById(R.id.chkStaging);
        chkArray[2]=(CheckBox) textEntryView.findViewById(R.id.chkCustom);
        final int checkedIdCustomUrl=chkArray[2].getId();
        final EditText etCustomUrl= (EditText) textEntryView.findViewById(R.id.etCustomUrl);
        etCustomUrl.setHint(getString(R.string.server_m_url_staging));
        
        // Makes the three checkboxes act as one choice and shows the custom URL field only while
        // Custom is selected. None is checked at first, and then saveServerUrl writes nothing.
        View.OnClickListener mListener=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int checkedId=v.getId();
				for (int i=0; i<chkArray.length; i++){
					CheckBox current=chkArray[i];
					if (current.getId()==checkedId){
						current.setChecked(true);
					}else{
						current.setChecked(false);
					}
				}
				
				if (checkedId==checkedIdCustomUrl){
					etCustomUrl.setVisibility(View.VISIBLE);
				}else{
					etCustomUrl.setVisibility(View.GONE);
				}
			}
		};
		
		View newStagingLayout = textEntryView.findViewById(R.id.newStagingLayout);
		newStagingLayout.setVisibility(View.VISIBLE);
		chkArray[0].setOnClickListener(mListener);
		chkArray[1].setOnClickListener(mListener);		
		chkArray[2].setOnClickListener(mListener);	

		new AlertDialog.Builder(ctx)
		 .setTitle("Which Show? " + getString(com.kbeanie.imagechooser.R.string.app_name) + " V" + SyncEngine.getFMVersion(ctx))
		 .setView(textEntryView)
		 .setPositiveButton("OK", 
		  new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int whichButton) {
				// Custom server without a URL is rejected before anything is saved.
				if (chkArray[2].isChecked() && etCustomUrl.getText().toString().trim().length()<1){
					Toast.makeText(LaunchScreen.this, "Please Enter a custom url...", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					showAbbreviationDialog();
					return;
				}
				// Save abbreviation
				SharedPreferences prefs = ShellUtils.getShellSharedPreferences(LaunchScreen.this, "Prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				String customUrlScheme=null;
				if (et3.getText()!=null && et3.getText().length()>0){
					customUrlScheme = et3.getText().toString();
				}

				// Abbreviation only: accepted when its currentVersion endpoint answers HTTP 200.
				// Underscores are stored as hyphens, so "my_show" is saved as "my-show".
				if (et1.getText().toString().length() > 0 && et2.getText().toString().length() == 0) {
					// Check if abbreviation exists
					CheckAbbrevationTask cat = new CheckAbbrevationTask("http://api.vendor.example/" + 
							et1.getText().toString() + "/data/currentVersion");
					cat.execute();
					try {
						// get() waits for the background request to finish, so the result decides
						// this branch.
						if (cat.get()) {
							saveServerUrl(editor, etCustomUrl);
							
							editor.putBoolean("rot", chkRot.isChecked());
							
						    editor.putString("fm_abbreviation", et1.getText().toString().replace("_", "-"));
						    if (customUrlScheme!=null)
						    	editor.putString("urlscheme", customUrlScheme);
						    editor.commit();
						    FMApplication.updateRollbarCustomData(LaunchScreen.this);
							verifyStorageSpace();

						} else {
							Toast.makeText(ctx, "Invalid abbreviation", Toast.LENGTH_SHORT).show();
							dialog.dismiss();
							showAbbreviationDialog();
						}
					} catch (Exception e) { e.printStackTrace(); }
				} else if (et2.getText().toString().length() > 0 &&
						   et1.getText().toString().length() == 0) {
					// Slug only: checked against the current server's groups path. This branch
					// does not call saveServerUrl, so the server choice is not stored, and the
					// shell is opened instead of the storage check.
					CheckAbbrevationTask cat = new CheckAbbrevationTask(SyncEngine.getServerUrl(ctx) + "/groups/" + et2.getText().toString());
					cat.execute();
					try {
						if (cat.get()) {
						    editor.putString("fm_slug", et2.getText().toString());
						    editor.putBoolean("rot", chkRot.isChecked());
						    if (customUrlScheme!=null)
						    	editor.putString("urlscheme", customUrlScheme);
						    editor.commit();
							Intent i = new Intent(LaunchScreen.this, ShellFragmentActivity.class);
							startActivity(i);
						} else {
							Toast.makeText(ctx, "Invalid slug", Toast.LENGTH_SHORT).show();
							dialog.dismiss();
							showAbbreviationDialog();
						}
					} catch (Exception e) { e.printStackTrace(); }
				} else if (et2.getText().toString().length() > 0 && et1.getText().toString().length() > 0) {			
					Toast.makeText(ctx, "Enter either an abbreviation or a slug.", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					showAbbreviationDialog();
				} else {
					// Both fields empty: the default_show resource is saved as the abbreviation.
					editor.putBoolean("rot", chkRot.isChecked());
					saveServerUrl(editor, etCustomUrl);
				    editor.putString("fm_abbreviation", getString(R.string.default_show));
				    
				    if (customUrlScheme!=null)
				    	editor.putString("urlscheme", customUrlScheme);
				    editor.commit();
				    FMApplication.updateRollbarCustomData(LaunchScreen.this);
					verifyStorageSpace();
				}
		   }
	   }).create().show();
	}

	/**
	 * Production stores staging=false. Staging stores staging=true. Custom also stores
	 * staging=true, plus the trimmed custom URL. With no box checked nothing is written.
	 */
	private void saveServerUrl(final SharedPreferences.Editor editor, final EditText etCustomUrl) {
		if (chkArray[0].isChecked()){
			editor.putBoolean("staging", false);
		}else if (chkArray[1].isChecked()){
			editor.putBoolean("staging", true);
		}else if (chkArray[2].isChecked()){
			editor.putBoolean("staging", true);
			String url = etCustomUrl.getText().toString().trim();
			editor.putString("customStagingAPIUrl", url);
		}
	}

	/**
	 * SyncEngine progress callbacks write straight to views, so Android requires them to run on
	 * the UI thread.
	 */
	@Override
	public void updateStatus(String status) {
		TextView tv = (TextView) findViewById(R.id.status_text_view);
		tv.setText(status);
	}

	@Override
	public void setMaxProgress(int max) {
		ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
		pb.setMax(max);
	}

	@Override
	public void setCurrentProgress(int progress) {
		ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
		pb.setProgress(progress);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

	    return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Back does not leave the screen; it only asks the sync to cancel.
	 */
	@Override
	public void onBackPressed() {
		cancelSync(null);
	}
	

	
	/**
	 * Checks whether a URL answers a GET; showAbbreviationDialog uses it to validate abbreviations
	 * and slugs.
	 */
	private class CheckAbbrevationTask extends AsyncTask<Void, Void, Boolean> {
		String u;
		public CheckAbbrevationTask(String u) { 
			this.u = u;
		}

        /**
         * True only for HTTP 200. Any exception, including a malformed URL, gives false, and the
         * connection is disconnected whenever it was opened.
         */
        public Boolean doInBackground(Void ... params) {
       	 Boolean b;
       	 HttpURLConnection connection = null;
       	 try {
       		 URL url = new URL(u);
       		 connection = (HttpURLConnection) url.openConnection();
       		 connection.setRequestMethod("GET");
       		 connection.connect();
       		 b = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? true : false;
       	 } catch (Exception e) {
       		  b = false;
       	 } finally {
       		 if (connection != null)
       			 connection.disconnect();
       	 }
       	 return b;
        }
	}
	
	/**
	 * True whenever the show record has sponsor_launch_url. With cache set, it also looks the
	 * image up: a miss starts caching it, and a hit is recycled at once because only its presence
	 * matters here.
	 */
	public static boolean hasLegacySponsorLaunch(Context ctx, boolean cache) {
		boolean result = false;
		JSONObject show = SyncEngine.getShowRecord(ctx, false, false);
		if (show != null && show.has("sponsor_launch_url")) {
			if (cache) {
				Bitmap img = ImageCaching.imageForURL(ctx, show.optString("sponsor_launch_url"), false);
				if (img == null) 
					ImageCaching.cacheURL(ctx, show.optString("sponsor_launch_url"), null);
				else
					img.recycle();
			}
			result = true;
		}
		return result;
	}
	
	/**
	 * Sets SyncEngine.cancelled and shows a cancelling status; v is unused, so onBackPressed
	 * passes null.
	 */
	public void cancelSync(View v) {
		SyncEngine.cancelled=true;
		updateStatus(SyncEngine.localizeString(this, "Cancelling..."));
	}
	
}
