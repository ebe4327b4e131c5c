/*
 * Fragment form of the exhibitor-linking screen. The user enters email and password, and a Done
 * view in the action bar either closes the fragment, links, or warns before relinking to a
 * different account. init runs from onActivityCreated and fills in the texts. When a staff id is
 * stored and the "exhibitorMeetings" feature is enabled, it also pre-fills the stored email and
 * shows a schedule checkbox whose state onClick saves. LinkAccountTask posts the credentials to
 * the server off the main thread; on success it prunes schedule items, clears meeting tables,
 * stores the email and starts LaunchScreen with sync flags.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.gagohs2015.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ExhibitorLoginFragment extends TimedFragment implements OnClickListener {
    /**
     * Also assigned to fragmentTag in the constructor.
     */
    public static final String TAG = "ExhibitorLoginFragment";
    
    EditText etUsername;
    EditText etPassword;
    String linkedEmail;
    CheckBox chkScheduleBlock;

    /**
     * Sets the tag and turns off the custom background at construction, before any lifecycle
     * callback runs.
     */
    public ExhibitorLoginFragment() {
    	super();
    	
    	this.fragmentTag = TAG;
    	this.disableCustomBackground();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Delegates to the superclass overload with the exhibitor_login layout, the same layout
    	// ExhibitorLogin inflates.
    	return onCreateView(inflater, container, savedInstanceState, R.layout.exhibitor_login);
    }
    
    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
    	// A new Done view is built on each call. Its listener reads the text fields at click time,
    	// not when the view is built.
    	TextView done = new TextView(activity);
        done.setText(SyncEngine.localizeString(activity, "Done"));
        done.setTextColor(Color.WHITE);
        done.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    final String userName = etUsername.getText().toString();
                    final String password = etPassword.getText().toString();

                    // An empty email pops this fragment off the stack with no network call.
                    if (userName == null || userName.length() <= 0) {
                        popLastFragment();
                    } else if (linkedEmail == null) {
                        linkAccount(activity, userName, password);
                    } else if (!userName.equals(linkedEmail)) {
                        new AlertDialog.Builder(activity)
                            .setMessage(
                            		SyncEngine.localizeString(activity,
                            				"Warning! This device is already linked to an" +
                            				" exhibitor account! Linking to a new account will remove" +
                            				" meeting requests and delete any unrelayed data."))
                            .setTitle(SyncEngine.localizeString(activity, "Warning"))
                            .setNeutralButton(SyncEngine.localizeString(activity, "OK"),
                            		new DialogInterface.OnClickListener()
                            {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The dialog closes before the task starts, so the task's
                                        // progress dialog is the only one left on screen.
                                        linkAccount(activity, userName, password);
                                    }
                                }).show();
                    } else {
                       // The email matches the linked one, so the fragment just closes.
                       popLastFragment();
                    }        
                }
            });

        menuItems.add(done);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	setTimedAction("Exhibitor Login");
    	// Lets the fragment take part in the options menu, where addMenuItems adds its Done entry.
    	setHasOptionsMenu(true);
    	// onActivityCreated runs after onCreateView in the fragment lifecycle, so the inflated
    	// layout is in place for the view lookups in init.
    	init();
    }
    
    private void init() {
        setActionBarTitle(SyncEngine.localizeString(activity, "Link Exhibitor"));
        
        TextView infoText = (TextView) findViewById(R.id.infotext);
        infoText.setText(SyncEngine.localizeString(activity, "Enter your email address and password to link your Exhibitor account with your device"));
        
        etUsername = (EditText) findViewById(R.id.username);
        etUsername.setHint(SyncEngine.localizeString(activity, "Email"));

        etPassword = (EditText) findViewById(R.id.password);
        etPassword.setHint(SyncEngine.localizeString(activity, "Password"));

        SharedPreferences settings = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
        
        chkScheduleBlock = (CheckBox) findViewById(R.id.scheduleBlock);
        // Three things must hold: a stored "linkedStaffId", a non-empty id, and the
        // "exhibitorMeetings" feature flag (default false). With the flag off, linkedEmail stays
        // null even on a linked device, so Done links again without the warning and the checkbox
        // is hidden.
        if (settings.getString("linkedStaffId", null) != null && settings.getString("linkedStaffId", null).length() > 0 && SyncEngine.isFeatureEnabled(activity, "exhibitorMeetings", false)) {
        	linkedEmail = settings.getString("linkedStaffEmail", null);
            etUsername.setText(linkedEmail);
            chkScheduleBlock.setText(SyncEngine.localizeString(activity, "%%My Schedule%% blocks availability"));
            // Shows the saved preference, which is false when never set.
            chkScheduleBlock.setChecked(settings.getBoolean("schedule_blocks_availability", false));
            chkScheduleBlock.setOnClickListener(this);
        } else {
        	chkScheduleBlock.setVisibility(View.GONE);
        }    	
    }

	/**
	 * Receives clicks from the checkbox only, because init registers this listener on it alone. It
	 * saves the checked state at once.
	 */
	public void onClick(View arg0) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("schedule_blocks_availability", chkScheduleBlock.isChecked());
        editor.commit();
	}
	
	@Override
	public void addMenuItems(Menu menu) {
		super.addMenuItems(menu);
		MenuItem item = menu.add(SyncEngine.localizeString(activity, "Done"));
		// Keeps the Done entry visible in the bar instead of in the overflow menu.
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	}
	
    private static void linkAccount(Context ctx, String email, String password) {
        // Each call starts a separate task that holds the given context until onPostExecute
        // finishes.
        new LinkAccountTask(ctx, email, password).execute();
    }

    private static class LinkAccountTask extends AsyncTask<Void, Void, Boolean> {
        private Context ctx;
        private String email;
        private String password;
        /**
         * Non-null only for a host-resolution failure; it chooses the connectivity dialog in
         * onPostExecute.
         */
        private UnknownHostException connectionError;
        ProgressDialog progressDialog;
        /**
         * Remains 0 if execute throws, which selects the unknown-error toast over the credentials
         * dialog.
         */
        private int responseCode;

        public LinkAccountTask(Context ctx, String email, String password) {
            this.ctx = ctx;
            this.email = email;
            this.password = password;
        }

        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ctx);
            progressDialog.setMessage(SyncEngine.localizeString(ctx, "Loading") + "...");
            progressDialog.setIndeterminate(true);
            // The dialog cannot be cancelled by the user; each outcome in onPostExecute dismisses
            // it, on success through postSync.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The device and installation ids identify the device in the query string; the
            // credentials go separately in the POST body.
            String urlString = SyncEngine.getServerUrl(ctx)+"/"+SyncEngine.abbreviation(ctx)+"/staff/linkAccount?device_id="+
                android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)+"&install_id="+Installation.id(ctx);
    
            // The client is created outside the try so the finally block can shut down its
            // connection manager on every path, including the early return of true.
            HttpClient httpclient = new DefaultHttpClient();
            try {

                HttpPost httppost = new HttpPost(urlString);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("email", email));
                nameValuePairs.add(new BasicNameValuePair("password", password));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);
                responseCode = response.getStatusLine().getStatusCode();
                // Non-200 replies skip parsing and return false with the status code kept.
                if (responseCode == HttpStatus.SC_OK){
                    BufferedReader stream = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                    StringBuilder b = new StringBuilder();        
                    String oneLine;
                    while ((oneLine = stream.readLine()) != null) {
                        b.append(oneLine).append('\n');
                    }
                    String jsonString = b.toString();  
                    JSONObject jsonResponse = new JSONObject(jsonString);
                    System.out.println(jsonResponse.toString(3));
                    
                    // A missing "error" key counts as false, so {} is a success and {"error":true}
                    // is a failure that later shows as invalid credentials.
                    if (!jsonResponse.optBoolean("error")) {
                    	return true;
                    }
                }
            } catch (UnknownHostException e) {
                connectionError = e;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return false;
        }

        public void onPostExecute(Boolean success) {
            if (success) {
                Toast.makeText(ctx, "Your account has been linked successfully", Toast.LENGTH_LONG).show();
                // Removes schedule items that point to a server id absent from meetings, while
                // that table still holds its rows; rows with a null serverId are untouched.
                Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM userScheduleItems WHERE serverId IS NOT NULL", null);
                while (c.moveToNext()) {
                	Cursor meetings = UserDatabase.getDatabase(ctx).rawQuery("SELECT * FROM meetings WHERE serverId = ?", new String[] { c.getString(0) });
                	if (meetings.getCount() == 0) {
                		UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userScheduleItems WHERE serverId = ?", new String[] { c.getString(0) });
                	}
                	meetings.close();
                }
                c.close();
                postSync();
            } else {
                if (connectionError != null) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ConnectivityCheck.showConnectivityRequiredDialog(ctx);
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // A 200 here means the server flagged an error, or its reply did not parse, so
                    // bad credentials are reported.
                    if (responseCode == HttpStatus.SC_OK){
                        new AlertDialog.Builder(ctx)
                            .setMessage(SyncEngine.localizeString(ctx, "Invalid email address or password"))
                            .setTitle(SyncEngine.localizeString(ctx, "Error"))
                            .setNeutralButton(SyncEngine.localizeString(ctx, "OK"), new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else {
                        Toast.makeText(ctx, SyncEngine.localizeString(ctx, "An unknown error occured, try again later"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        /**
         * The accepted-meeting lookup has to run before the meetings table is emptied, because it
         * selects by the status column of meetings.
         */
        private void postSync() {
            SharedPreferences settings = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();
            // Stored for pre-filling the email next time, which also depends on the staff id and
            // the feature flag checked in init.
            editor.putString("linkedStaffEmail", email);
            editor.commit();

            Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM meetings WHERE status = 'accepted'", null);
            while (c.moveToNext()) {
            	UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userScheduleItems WHERE serverId = ?", new String[] { c.getString(0) });
            }
            c.close();
            
            UserDatabase.getDatabase(ctx).execSQL("DELETE FROM meetings WHERE 1");
            UserDatabase.getDatabase(ctx).execSQL("DELETE FROM meetingResponses WHERE 1");
            UserDatabase.getDatabase(ctx).execSQL("DELETE FROM meetingComments WHERE 1");
            UserDatabase.getDatabase(ctx).execSQL("DELETE FROM meetingAttendees WHERE 1");
            // Keeps messages with a null meetingId and deletes only those tied to a meeting.
            UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userMessages WHERE meetingId IS NOT NULL");
            
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Started last, after the deletes and the dismissal, with force_sync and no_delay both
            // true.
            Intent i = new Intent(ctx, LaunchScreen.class);
            i.putExtra("force_sync", true);
            i.putExtra("no_delay", true);
            ctx.startActivity(i);
        }
    }
}
