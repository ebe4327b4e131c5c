/*
 * A typed badge id is trimmed, checked against the exhibitor state and passed to
 * CaptureLeads.captureLead with this fragment as the scanner callback. On creation, an exhibitor
 * device starts a background refresh of the user information with this fragment as delegate.
 * syncDone checks the state again, so a device whose package was turned off by that refresh also
 * gets the dialog. The ScannerCallback methods map scanner requests onto the typed-entry field.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.gagohs2015.R;
import com.talnora.android.followme.scanner.ActivityCaptureFragment;
import com.mivarix.paneslayout.PanesActivity;

import java.util.List;

/**
 * Panes form of CaptureLeads: a badge id typed in is captured as a lead (on an exhibitor device).
 * The action bar opens the barcode scanner and the scanner settings. Opening it refreshes the
 * user data (and so the registrants); a device that is not an exhibitor device gets the "Package
 * Disabled" dialog, which closes the screen.
 */
public class CaptureLeadsFragment extends TimedFragment implements View.OnClickListener, Leads.ScannerCallback, SyncEngine.Delegate {
	public static final String TAG = "CaptureLeadsFragment";

	private EditText badgeIdTxt;

	public CaptureLeadsFragment() {
		fragmentTag = TAG;
	}

	/** Captures the lead with this badge id; callback may be null. */
	public static void captureLead(String badgeId, PanesActivity activity, Leads.ScannerCallback callback) {
		CaptureLeads.captureLead(badgeId, activity, callback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the capture_leads layout through the base class, which also keeps the inflated
		// view for findViewById.
		return onCreateView(inflater, container, savedInstanceState, R.layout.capture_leads);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Leads");
		setActionBarTitle(SyncEngine.localizeString(activity, "Leads"));
		((TextView) findViewById(R.id.helpText)).setText(SyncEngine.localizeString(activity, "Enter Badge ID number below"));
		badgeIdTxt = (EditText) findViewById(R.id.badge_id);
		Button captureBtn = (Button) findViewById(R.id.searchBtn);
		captureBtn.setText(SyncEngine.localizeString(activity, "Capture"));
		captureBtn.setOnClickListener(this);
		// A device that is not an exhibitor device gets the dialog at once and no refresh is
		// started.
		if (checkExhibitorDevice()) {
			SyncEngine.backgroundUpdateUserInformation(activity, this);
		}
	}

	public void onClick(View v) {
		String badgeId = badgeIdTxt.getText().toString().trim();
		// Whitespace-only input is ignored and the field is left as it is.
		if (badgeId.length() == 0) {
			return;
		}
		// The exhibitor state is read again on each tap because the refresh started on creation
		// may have changed it.
		if (SyncEngine.isExhibitorDevice(activity)) {
			captureLead(badgeId, (PanesActivity) activity, this);
			// The field is emptied right after the capture call so the next badge can be typed.
			badgeIdTxt.setText("");
		} else {
			Toast.makeText(activity, SyncEngine.localizeString(activity, "Error"), Toast.LENGTH_SHORT).show();
		}
	}

	public void syncDone() {
		// The refresh can finish after the fragment has been removed; without this check the
		// dialog would be built on a detached screen.
		if (isAdded()) {
			checkExhibitorDevice();
		}
	}

	private boolean checkExhibitorDevice() {
		if (SyncEngine.isExhibitorDevice(activity)) {
			return true;
		}
		// The dashboard refresh is queued before the dialog is shown.
		ScreenRenderer.queueDashboardRefresh(activity);
		new AlertDialog.Builder(activity)
			.setTitle(SyncEngine.localizeString(activity, "packageDisabled", "Package Disabled"))
			.setMessage(SyncEngine.localizeString(activity, "leadsDisabled", "The lead capture package has been disabled on your account."))
			.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only OK closes the screen; cancelling the dialog with Back leaves the screen
					// open.
					popLastFragment();
				}
			}).show();
		// false tells onActivityCreated not to start the background refresh.
		return false;
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		menuItems.add(menuText("Scan", new View.OnClickListener() {
			public void onClick(View v) {
				// Scan opens the camera scanner as a new pane on top of this one.
				addFragment(new ActivityCaptureFragment());
			}
		}));
		menuItems.add(menuText("Settings", new View.OnClickListener() {
			public void onClick(View v) {
				Leads.showScannerSettings(activity);
			}
		}));
	}

	private TextView menuText(String caption, View.OnClickListener listener) {
		TextView item = Utils.menuText(activity, SyncEngine.localizeString(activity, caption), listener);
		// 12 pixels of horizontal padding keep the two action bar captions apart.
		item.setPadding(12, 0, 12, 0);
		return item;
	}

	public void displayCodeEntryDialog() {
		// For this fragment, entering a code by hand just means focusing the badge field with the
		// keyboard up.
		showKeyboard(badgeIdTxt);
	}

	public void resetScanner() {
		// Resetting the scanner here only empties the typed badge id.
		badgeIdTxt.setText("");
	}

	public void removeOrientationLock() {
		// typing a badge id locks no orientation
	}

	/**
	 * The callback's fragment is this screen itself.
	 */
	public TimedFragment getFragment() {
		return this;
	}
}
