/*
 * Captures trade-show leads from badge IDs, which are either typed into this screen or handed in
 * by a scanner through the static entry points. A new badge ID is looked up in the registrants
 * table by the MD5 of the event abbreviation plus the ID. A matching row's data column is
 * decrypted into JSON and saved directly, or saved after a name-verification dialog. An unknown ID
 * gets a dialog offering to save a placeholder lead instead. The static methods share the static
 * ctx, mActivity and savedCallback fields. Unless quick capture is on, a successful save opens a
 * survey or lead-detail fragment through handleSavedLead.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.Lead;
import com.talnora.android.followme.DataTypes.Registrant;
import com.talnora.android.followme.Leads.ScannerCallback;
import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for typing a badge ID by hand; as a SyncEngine.Delegate it re-checks exhibitor status in
 * syncDone after the background user update.
 */
public class CaptureLeads extends TimedDualPaneActivity implements View.OnClickListener, SyncEngine.Delegate{
	EditText badgeIdTxt;
	/**
	 * Context used by every static capture method; onCreate, the captureLead overloads and
	 * saveScannedLead overwrite it, so toasts and dialogs go to whichever context was set last.
	 */
	static Context ctx;
	/**
	 * Set only by the callback overload of captureLead; saveLead casts it to PanesActivity when it
	 * opens the next screen.
	 */
	static Activity mActivity;
	int nextSinceValue = 0;

	/**
	 * Holds the callback from the latest savePendingLead or phishingCheck call; a later call
	 * replaces it.
	 */
	private static ScannerCallback savedCallback; 
	
	/**
	 * Milliseconds to wait before resetScanner is called, 4.5 seconds.
	 */
	public final static int RESET_DELAY = 4500;
	
	/**
	 * False when the camera cannot be opened or the app runs on an emulator; it controls the help
	 * text and whether the Scan menu item appears.
	 */
	boolean qrCodeCapture = true;
	private Camera cameraDevice;

	/**
	 * decryptData here uses the static ctx field; the ctx parameter only builds the returned
	 * Intent.
	 */
	public static Intent handleCaptureLeadAction(Context ctx, HashMap<String, String> parameters) {
		String badgeId = parameters.get("badgeId");
		decryptData(badgeId);
		Intent i = new Intent(ctx, CaptureLeads.class);
		return i;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.capture_leads);
        defaultBar.setTitle(SyncEngine.localizeString(this, "Leads"));
		
		ctx = this;
		// Opening and at once releasing the camera only probes whether it is usable; a failure to
		// open throws a RuntimeException and turns QR capture off.
		if(!Utils.isEmulator()){
			try{
				cameraDevice = Camera.open();
				cameraDevice.release();
			} catch(RuntimeException e){
				qrCodeCapture = false;
			}
		} else{
			qrCodeCapture = false;
		}
		
		if(!qrCodeCapture){
			TextView helpText = (TextView) findViewById(R.id.helpText);
			helpText.setText(SyncEngine.localizeString(this, "Enter Badge ID number below"));
		}
		
		badgeIdTxt = (EditText)findViewById(R.id.badge_id);
		
		Button captureBtn = (Button)findViewById(R.id.searchBtn);
		captureBtn.setOnClickListener(this);
		// ARGB value, opaque pure green.
		captureBtn.setBackgroundColor(0xFF00FF00);
		
		// When the device is not an exhibitor device, checkExhibitorDevice has already shown the
		// closing dialog, so no update is started.
		if(checkExhibitorDevice()){
			SyncEngine.backgroundUpdateUserInformation(this, this);
		}
	}
	
	@Override
	public void onClick(View v) {
		String badgeId = badgeIdTxt.getText().toString().trim();
		
		// Exhibitor status is checked again on each tap, and the field is cleared only after a
		// capture attempt.
		if(SyncEngine.isExhibitorDevice(CaptureLeads.this)){
			decryptData(badgeId);
			clearInput();
		}
		else{
			Toast.makeText(this, SyncEngine.localizeString(this, "Error"), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * With isUpdate true, the duplicate check and name verification are skipped and the existing
	 * leads row is updated instead.
	 */
	public static void captureLead(String badgeId, Context ctx, boolean isUpdate) {
		CaptureLeads.ctx = ctx;
		decryptData(badgeId, isUpdate, null);
	}
	
	public static void captureLead(String badgeId, Context ctx) {
		CaptureLeads.ctx = ctx;
		decryptData(badgeId);
	}
	
	/**
	 * The only overload that sets mActivity, which saveLead needs to open the next screen.
	 */
	public static void captureLead(String badgeId, Activity ctx, ScannerCallback callback) {
		CaptureLeads.ctx = ctx;
		mActivity = ctx;
		decryptData(badgeId, false, callback);
	}
	
	public void scanBarcode() {}
	
	private static void decryptData(String badgeId, boolean isUpdate, ScannerCallback callback){
		// Check to see if this lead has been previously captured
		if(!isUpdate && UserDatabase.queryHasResults(ctx, "SELECT rowid FROM leads WHERE badgeId = ?", new String[] { badgeId })){
			Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Lead previously captured"), Toast.LENGTH_LONG).show();
		} else {
			SQLiteDatabase db = UserDatabase.getDatabase(ctx);
			
			// For example, abbreviation "ABC" and badge "1234" give key "ABC1234": its MD5 is
			// matched against serverId and its SHA-256 becomes the decryption key.
			String key = SyncEngine.abbreviation(ctx) + badgeId;
			String hashedKey = SecurityUtils.md5(key);
			
			//Locate the entry if its present in the db
			Cursor c = db.rawQuery("SELECT firstName, lastName, data FROM registrants WHERE serverId = ?", new String[] {hashedKey});
			if (c.moveToFirst()){
				String data = c.getString(2);
				byte[] base64Result = null;
				try {
					base64Result = Base64.decode(data);
				} catch (Base64DecoderException e1) {
					e1.printStackTrace();
				}
				byte[] sha256Key = SecurityUtils.SHAHash(key);
				
				//Execute decryption
				byte[] output;
				try {
					output = SecurityUtils.decrypt(sha256Key,base64Result);
					JSONObject obj = new JSONObject(new String(output, "UTF-8"));
					// The plain firstName and lastName columns overwrite any names in the
					// decrypted JSON.
					obj.put("firstName", c.getString(0));
					obj.put("lastName", c.getString(1));
					
					//Check to see if the dialog is enabled for re-confirming the user's input
					if(isUpdate || !SyncEngine.isFeatureEnabled(ctx, "leadFishingCheck", true))  
						saveLead(obj, obj.optString("firstName"), obj.optString("lastName"), badgeId, isUpdate, callback);
					else
						phishingCheck(obj, badgeId, callback);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				//Matching record was not found in database
				savePendingLead(badgeId, callback);
			}
			c.close();
			
		}
	}
	
	
	
	/**
	 * Two choices: re-entering the ID logs "Invalid Lead" and asks the callback for the entry
	 * dialog; saving stores a placeholder lead.
	 */
	private static void savePendingLead(final String badgeId, final ScannerCallback callback) {
		saveCallback(callback);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx, "Lead Not Found"));
		builder.setMessage(SyncEngine.localizeString(ctx, "This ID is not recognized, what would you like to do?"));
		builder.setNeutralButton(SyncEngine.localizeString(ctx, "Re-Enter ID"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UserDatabase.logAction(ctx, "Invalid Lead", badgeId);
				dialog.dismiss();
				if (callback != null)
					callback.displayCodeEntryDialog();
			}
		});
		
		builder.setPositiveButton(SyncEngine.localizeString(ctx, "Save"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					UserDatabase.logAction(ctx, "Captured Pending Lead", badgeId);
					// The placeholder names Pending/Lead matter elsewhere: saveLead skips the
					// "Captured Lead" log entry for them, and phishingCheck's queries exclude rows
					// with them from decoy names.
					JSONObject obj = new JSONObject();
					obj.put("badgeId", badgeId);
					obj.put("firstName", "Pending");
					obj.put("lastName", "Lead");
					saveLead(obj, badgeId, callback);
					
					// Read from savedCallback, which holds the callback saved at the start of this
					// method unless a later call replaced it.
					final ScannerCallback resetCallback = getCallback();
					if(Leads.isQuickCaptureEnabled(ctx) && resetCallback != null){
						// Wait several seconds before resetting the scanner
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
						    @Override
						    public void run() {
						    	// The callback is read from the static field when the timer is
						    	// posted, not when it fires.
						    	resetCallback.resetScanner();
						    }
						}, RESET_DELAY);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		builder.show();
	}

	private static void decryptData(String badgeId) {
		decryptData(badgeId, false, null);		
	}
	
	/**
	 * Scanner entry point; unlike captureLead it sets neither ctx nor mActivity, so it relies on
	 * values set earlier.
	 */
	public static void decryptdata(String barcodeValue, ScannerCallback callback) {
		decryptData(barcodeValue, false, callback);
	}
	
	private static void saveCallback(ScannerCallback callback) {
		savedCallback = callback;
	}
	
	private static ScannerCallback getCallback() {
		return savedCallback;
	}
	
	/**
	 * Shows the real name mixed with three decoys built from random first and last names of other
	 * registrants; the lead is saved only when the user picks the real one.
	 */
	public static void phishingCheck(final JSONObject obj, final String badgeId, final ScannerCallback callback) {
		saveCallback(callback);
		
		final String[] phishingFirstNames = new String[3];
		final String[] phishingLastNames  = new String[3];
		final String fullName             = obj.optString("firstName") + " " + obj.optString("lastName");

		Cursor names = UserDatabase.getDatabase(ctx).rawQuery(
				"SELECT firstName FROM registrants WHERE firstName != 'Pending' ORDER BY random() LIMIT 3", 
				null);
		
		// Cursor positions 0 to 2 index the array; with fewer than three matching rows the rest
		// stay null and concatenate as "null".
		while(names.moveToNext())
			phishingFirstNames[names.getPosition()] = names.getString(0);

		names.close();
		names            = UserDatabase.getDatabase(ctx).rawQuery(
				"SELECT lastName FROM registrants WHERE lastName != 'Lead' ORDER BY random() LIMIT 3",
				null);
		
		while(names.moveToNext())
			phishingLastNames[names.getPosition()] = names.getString(0);
		names.close();

		ArrayList<String> phishingFullNames = new ArrayList<String>();
		// For example, first names [Ann, Raj, Li] and last names [Cole, Diaz, Moss] pair by index
		// into "Ann Cole", "Raj Diaz" and "Li Moss"; the real name is added and the four are
		// shuffled.
		for (int i=0; i < 3; ++i)
			phishingFullNames.add(phishingFirstNames[i] + " " + phishingLastNames[i]);
		
		phishingFullNames.add(fullName);
		Collections.shuffle(phishingFullNames);
		final String[] fullNamesArray    = phishingFullNames.toArray(new String[4]);
		
		//Display phishing dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(
				SyncEngine.localizeString(ctx, "verifyLeadName", "Verify %%Lead%% Name")
				);
		builder.setItems(fullNamesArray, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				//Correct item selected
				if (fullName.equals(fullNamesArray[which])) {
					saveLead(obj, badgeId, callback);
				} else { //Incorrect item selected
					dialog.dismiss();
					Toast.makeText(ctx, 
							SyncEngine.localizeString(ctx, "fishingAlert", "You have selected the wrong %%lead%%."),
							Toast.LENGTH_LONG)
						.show();
				}
				
				// In quick capture mode the scanner is reset after either choice, correct or
				// wrong.
				final ScannerCallback resetCallback = getCallback();
				if(Leads.isQuickCaptureEnabled(ctx) && resetCallback != null){
					// Wait several seconds before resetting the scanner
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
					    @Override
					    public void run() {
					    	resetCallback.resetScanner();
					    }
					}, RESET_DELAY);
				}

			}
		});
		
		builder.show();
	}
	

	private static void saveLead(JSONObject json, String badgeId) {
		saveLead(json, badgeId, null);
	}
	
	private static void saveLead(JSONObject json, String badgeId, ScannerCallback callback) {
		saveLead(json, json.optString("firstName"), json.optString("lastName"), badgeId, false, callback);
	}
	
	/**
	 * Builds the row from the given names and the JSON's optional fields, then updates by badgeId
	 * or inserts, and on insert reports success and navigates.
	 */
	private static void saveLead(JSONObject json, String firstName, String lastName, String badgeId, boolean isUpdate, ScannerCallback callback){
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		ContentValues cv = new ContentValues();
		cv.put("firstName", firstName);
		cv.put("lastName", lastName);
		cv.put("badgeId", badgeId);
		// optString(key, null) gives null for an absent key, so the field is still put as
		// optString's empty string; only the literal text "null", which is also what a JSON null
		// yields, is left out.
		if (!"null".equals(json.optString("title", null))) cv.put("title", json.optString("title"));
		if (!"null".equals(json.optString("company", null))) cv.put("company", json.optString("company"));
		if (!"null".equals(json.optString("phone", null))) cv.put("phone", json.optString("phone"));
		if (!"null".equals(json.optString("email", null))) cv.put("email", json.optString("email"));
		cv.put("synced", 0);
		
		// An update keeps the original date, shows no toast and only queues a dashboard refresh.
		if (isUpdate){
			db.update("leads", cv, "badgeId = ?", new String[] { badgeId });

			ScreenRenderer.queueDashboardRefresh(ctx);
		} else {
			// Capture time in whole seconds since the Unix epoch.
			cv.put("date", System.currentTimeMillis() / 1000);
			// CONFLICT_REPLACE replaces any row that violates a unique constraint; the row is then
			// found again by badgeId to confirm the save and get its rowid.
			db.insertWithOnConflict("leads", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			Cursor leadRowid = db.rawQuery("SELECT rowid FROM leads WHERE badgeId = ?", new String[] { badgeId });
			if (leadRowid.moveToFirst()) {
				// Log the lead
				if(!firstName.equals("Pending"))
					UserDatabase.logAction(ctx, "Captured Lead", badgeId);
				
				// Successfully captured lead
				Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Successfully captured lead"), Toast.LENGTH_LONG).show();
				
				// Navigation happens only without quick capture and only when a callback was
				// passed; it goes through mActivity.
				if(!Leads.isQuickCaptureEnabled(ctx)){
					if(callback != null){						
						callback.removeOrientationLock();
						
						// Launch next screen
						handleSavedLead((PanesActivity)mActivity, leadRowid.getLong(0), callback.getFragment());					
					}
				}
				
				ScreenRendererActivity.reloadDashboard(ctx);
			} else {
				// Error capturing lead
				Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Error capturing lead"), Toast.LENGTH_LONG).show();
			}
			leadRowid.close();
		}
	}

	/**
	 * Scanner path for already-parsed badge data in a map keyed id, first, last, title, company,
	 * email and phone; no decryption lookup by hashed key and no name check happen here.
	 */
	public static void saveScannedLead(PanesActivity activity, HashMap<String, String> lead, final ScannerCallback callback, Fragment prevFragment) {
		ctx = activity;
		
		// Check to see if this lead has been previously captured
		if(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM leads WHERE badgeId = ?", new String[] { lead.get("id") })){
			Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Lead previously captured"), Toast.LENGTH_LONG).show();
			if(callback != null){
				// Wait several seconds before resetting the scanner
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
				    @Override
				    public void run() {
				    	callback.resetScanner();
				    }
				}, RESET_DELAY);
				
			}
		} else {
			long leadRowId;
			// A badge with no registrant becomes a new Lead built from the scanned fields; a known
			// registrant is decrypted and stored instead.
			Registrant registrant = UserDatabase.getRegistrant(ctx, lead.get("id"));
			if(registrant == null){
				// Create a new lead
				Lead newLead = new Lead();
				newLead.badgeId = lead.get("id");
				newLead.firstName = lead.get("first");
				newLead.lastName = lead.get("last");
				newLead.title = lead.get("title");
				newLead.company = lead.get("company");
				newLead.email = lead.get("email");
				newLead.phone = lead.get("phone");
				newLead.synced = 0;
				newLead.date = System.currentTimeMillis() / 1000;
				
				leadRowId = UserDatabase.addLead(ctx, newLead);				
			} 
			else {
				// Save existing lead
				registrant.decryptData(ctx);
				leadRowId = UserDatabase.addLead(ctx, registrant);
			}
			
			// A negative row id from addLead is treated as a failed save.
			if (leadRowId >= 0) {
				if(Leads.isQuickCaptureEnabled(ctx)){
					// Successfully captured lead
					Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Lead Successfully Captured"), Toast.LENGTH_SHORT).show();

					if(callback != null){
						// Wait several seconds before resetting the scanner
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
						    @Override
						    public void run() {
						    	callback.resetScanner();
						    }
						}, RESET_DELAY);
					}
				}
				else {
					if(callback != null){
						callback.removeOrientationLock();
					}

					// Uses the activity parameter rather than mActivity.
					handleSavedLead(activity, leadRowId, prevFragment);
				}
			} else {
				Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Error capturing lead"), Toast.LENGTH_LONG).show();
				if(callback != null){
					// Wait several seconds before resetting the scanner
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
					    @Override
					    public void run() {
					    	callback.resetScanner();
					    }
					}, RESET_DELAY);
				}
			}
		}
	}

	private void clearInput() {
		if(badgeIdTxt != null){
			badgeIdTxt.setText("");
		}
	}
	
	@Override
	public void syncDone(){
		checkExhibitorDevice();
	}
	
	/**
	 * Returns false and shows a dialog whose OK button closes this screen when the lead package is
	 * disabled; the dashboard refresh is queued on the static ctx.
	 */
	public boolean checkExhibitorDevice(){
		if(!SyncEngine.isExhibitorDevice(this)){
			try {
				ScreenRenderer.queueDashboardRefresh(CaptureLeads.ctx);
				new AlertDialog.Builder(this)
					.setTitle(SyncEngine.localizeString(this, "packageDisabled", "Package Disabled"))
					.setMessage(SyncEngine.localizeString(this, "leadsDisabled", "The lead capture package has been disabled on your account."))
					.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							CaptureLeads.this.finish();
						}
					}).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// The menu is rebuilt on each preparation, so the Scan item appears only when
		// qrCodeCapture is true.
		menu.clear();
		
		if(qrCodeCapture){
			MenuItem scan = menu.add(SyncEngine.localizeString(this, "Scan"));
			MenuItemCompat.setShowAsAction(scan, MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item has no id, so it is matched by its localized title.
		if(item.getTitle().equals(SyncEngine.localizeString(this, "Scan"))){
			scanBarcode();
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Opens the exhibitor's lead survey when one is set and survey capture is enabled, otherwise
	 * the lead detail; the row id is passed under "leadId" for the survey and "id" for the detail.
	 */
	public static void handleSavedLead(PanesActivity activity, long id, Fragment prevFragment){
		Context ctx = activity;
		String surveyId = Leads.getExhibitorLeadSurvey(ctx);

		Bundle args = new Bundle();

		TimedFragment newFragment;
		if(surveyId != null && Leads.leadSurveyCaptureEnabled(ctx)){
			ArrayList<String> surveys = new ArrayList<String>();			
			surveys.add(surveyId);
			args.putSerializable("surveys", surveys);
			args.putString("type", "lead");
			args.putLong("leadId", id);
			newFragment = new SurveyFragment();
		} else{
			newFragment = new LeadDetailFragment();
			args.putLong("id", id);
		}
		
		newFragment.setArguments(args);
		activity.addFragment(prevFragment, newFragment);
	}

}
