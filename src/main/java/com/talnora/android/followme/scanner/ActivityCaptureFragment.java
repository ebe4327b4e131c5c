/*
 * Scanner screen that decodes barcodes from camera frames and acts on each code. Every onResume
 * creates a new ActivityCaptureHandler, registers it with a ScreenRendererActivity host, locks the
 * orientation and starts CameraFrames feeding it. onPause undoes these steps in reverse. Decoded
 * text arrives in handleDecode, and codes typed into the entry dialog also go to handleCode. After
 * a code, the handler ignores frames until resetScanner is called.
 */
package com.talnora.android.followme.scanner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.CaptureLeads;
import com.talnora.android.followme.Leads;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.ScreenRendererActivity;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.gagohs2015.R;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Barcode scanner. While it is in front, the camera preview feeds an ActivityCaptureHandler, which
 * decodes the frames. A decoded link ("scheme://...") is opened; any other code is a badge id,
 * captured as a lead on an exhibitor device. The orientation stays locked while scanning.
 */
public class ActivityCaptureFragment extends TimedFragment implements Leads.ScannerCallback {
	public static final String TAG = "ActivityCaptureFragment";

	/**
	 * Exists only between onResume and onPause; each pause quits its decode thread, so the next
	 * resume needs a new one.
	 */
	private ActivityCaptureHandler handler;
	private TextView status;

	public ActivityCaptureFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.activity_capture);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Barcode Scanner");
		setActionBarTitle(SyncEngine.localizeString(activity, "Scan"));
		status = (TextView) findViewById(R.id.status);
		status.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetScanner();
			}
		});
		Button enterCode = (Button) findViewById(R.id.enterCode);
		enterCode.setText(SyncEngine.localizeString(activity, "Enter Code"));
		enterCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayCodeEntryDialog();
			}
		});
	}

	/**
	 * The handler is registered with the host before CameraFrames.open, so it is in place before
	 * any frame reaches it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		handler = new ActivityCaptureHandler(this);
		if (activity instanceof ScreenRendererActivity) {
			((ScreenRendererActivity) activity).setHandler(handler);
		}
		// NOSENSOR keeps the screen from rotating while the camera preview runs; onPause lifts the
		// lock through removeOrientationLock.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		status.setText(SyncEngine.localizeString(activity, "Hold the code inside the camera view"));
		CameraFrames.open(handler);
	}

	/**
	 * Frames are stopped before the handler quits, so no new frame is posted to a decode thread
	 * that has already ended.
	 */
	@Override
	public void onPause() {
		CameraFrames.close(handler);
		handler.quit();
		if (activity instanceof ScreenRendererActivity) {
			((ScreenRendererActivity) activity).setHandler(null);
		}
		removeOrientationLock();
		super.onPause();
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		// The Settings item is added only on exhibitor devices, which capture leads.
		if (SyncEngine.isExhibitorDevice(activity)) {
			TextView settings = new TextView(activity);
			settings.setText(SyncEngine.localizeString(activity, "Settings"));
			settings.setTextColor(0xFFFFFFFF);
			settings.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Leads.showScannerSettings(activity);
				}
			});
			menuItems.add(settings);
		}
	}

	/** rawResult: the decoded text as UTF-8. */
	public void handleDecode(byte[] rawResult) {
		// Trimming drops whitespace around the decoded text, so a badge id is passed without it.
		String code = new String(rawResult, Charset.forName("UTF-8")).trim();
		status.setText(code);
		handleCode(code);
	}

	private void handleCode(String code) {
		if (code.contains("://")) {
			PanesURILauncher.launchUri(activity, Uri.parse(code), getSecondaryId(), this);
			resetScanner();
		} else if (SyncEngine.isExhibitorDevice(activity)) {
			// No reset here, so the handler's found flag stays set and frames stay ignored until
			// resetScanner is called, for example by tapping the status text.
			CaptureLeads.captureLead(code, activity, this);
		} else {
			Toast.makeText(activity, code, Toast.LENGTH_LONG).show();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					resetScanner();
				}
			}, CaptureLeads.RESET_DELAY);
		}
	}

	public void displayCodeEntryDialog() {
		final EditText input = new EditText(activity);
		new AlertDialog.Builder(activity)
			.setTitle(SyncEngine.localizeString(activity, "Enter Badge ID number below"))
			.setView(input)
			.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String code = input.getText().toString().trim();
					// Empty or blank input is ignored; anything else takes the same path as a
					// scanned code.
					if (code.length() > 0) {
						handleCode(code);
					}
				}
			})
			.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), null)
			.show();
	}

	public void resetScanner() {
		// handler is null before the first onResume, so a tap that early does nothing.
		if (handler != null) {
			handler.restart();
		}
	}

	public void removeOrientationLock() {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Answers Leads.ScannerCallback with this fragment itself.
	 */
	public TimedFragment getFragment() {
		return this;
	}
}
