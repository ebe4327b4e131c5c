/*
 * Lets a user link this device to an exhibitor account by email and password, on a screen with a
 * Done action in the bar. onCreate fills in the texts and, when a staff id is already stored in
 * the "Prefs" preferences, pre-fills the stored email and shows a checkbox whose state is saved on
 * every click. The Done handler decides whether to close, link directly, or warn before relinking.
 * Linking runs in LinkAccountTask, which posts the credentials to the server and on success clears
 * local meeting data and starts LaunchScreen. The preferences file and the user database are the
 * state shared between the screen and the task.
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
import android.view.View;
import android.view.View.OnClickListener;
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

public class ExhibitorLogin extends TimedDualPaneActivity implements OnClickListener {
    /**
     * Built once in onActionBarAttach and reused on every later attach, so its click listener is
     * set only once.
     */
    protected TextView done;
    EditText etUsername;
    EditText etPassword;
    /**
     * Read from "linkedStaffEmail" in onCreate. It stays null when no staff id is stored, which
     * the Done handler treats as not yet linked, so it links without a warning.
     */
    String linkedEmail;
    CheckBox chkScheduleBlock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("Exhibitor Login");
        setContentView(R.layout.exhibitor_login);

        defaultBar.setTitle(SyncEngine.localizeString(this, "Link Exhibitor"));
        
        TextView infoText = (TextView) findViewById(R.id.infotext);
        infoText.setText(SyncEngine.localizeString(this, "Enter your email address and password to link your Exhibitor account with your device"));
        
        etUsername = (EditText) findViewById(R.id.username);
        etUsername.setHint(SyncEngine.localizeString(this, "Email"));

        etPassword = (EditText) findViewById(R.id.password);
        etPassword.setHint(SyncEngine.localizeString(this, "Password"));

        SharedPreferences settings = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
        
        chkScheduleBlock = (CheckBox) findViewById(R.id.scheduleBlock);
        // The stored email and the checkbox are used only when "linkedStaffId" holds a non-empty
        // string. A missing or empty id hides the checkbox, so onClick can only fire on a device
        // that is already linked.
        if (settings.getString("linkedStaffId", null) != null && settings.getString("linkedStaffId", null).length() > 0) {
        	linkedEmail = settings.getString("linkedStaffEmail", null);
            etUsername.setText(linkedEmail);
            chkScheduleBlock.setText(SyncEngine.localizeString(this, "%%My Schedule%% blocks availability"));
            // The preference defaults to false, so the box shows unchecked until the user first
            // changes it.
            chkScheduleBlock.setChecked(settings.getBoolean("schedule_blocks_availability", false));
            chkScheduleBlock.setOnClickListener(this);
        } else {
        	chkScheduleBlock.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a new background task on each call. The task keeps ctx to show dialogs and to launch
     * LaunchScreen once the request finishes.
     */
    private static void linkAccount(Context ctx, String email, String password) {
        new LinkAccountTask(ctx, email, password).execute();
    }

    private static class LinkAccountTask extends AsyncTask<Void, Void, Boolean> {
        private Context ctx;
        private String email;
        private String password;
        /**
         * Set only when the host name cannot be resolved. onPostExecute then shows the
         * connectivity dialog instead of the other error messages.
         */
        private UnknownHostException connectionError;
        ProgressDialog progressDialog;
        /**
         * Stays 0 when the request throws before any response arrives. That sends onPostExecute to
         * the generic error toast rather than the invalid-credentials dialog.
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
            // Not cancelable, so the user cannot dismiss it while the request runs. Each branch of
            // onPostExecute dismisses it; on success this happens inside postSync.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The Android ID and the installation id travel in the query string, while email and
            // password are sent below as a UTF-8 form body.
            String urlString = SyncEngine.getServerUrl(ctx)+"/"+SyncEngine.abbreviation(ctx)+"/staff/linkAccount?device_id="+
                android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)+"&install_id="+Installation.id(ctx);
    
            try {
                HttpClient httpclient = new DefaultHttpClient();

                HttpPost httppost = new HttpPost(urlString);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("email", email));
                nameValuePairs.add(new BasicNameValuePair("password", password));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);
                responseCode = response.getStatusLine().getStatusCode();
                // Only a 200 reply is read. Any other status falls through to return false, and
                // responseCode is kept for onPostExecute.
                if (responseCode == HttpStatus.SC_OK){
                    BufferedReader stream = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                    StringBuilder b = new StringBuilder();        
                    String oneLine;
                    try {
                        while ((oneLine = stream.readLine()) != null) {
                            // Lines are rejoined with newlines so the whole body reaches the JSON
                            // parser. Text that does not parse throws and is caught below as a
                            // failure.
                            b.append(oneLine).append('\n');
                        }
                    } finally {
                        stream.close();
                        httpclient.getConnectionManager().shutdown();
                    }
                    String jsonString = b.toString();  
                    JSONObject jsonResponse = new JSONObject(jsonString);
                    System.out.println(jsonResponse.toString(3));
                    
                    // optBoolean gives false when "error" is absent. So a 200 reply of {} counts
                    // as success, while {"error":true} returns false and later shows the
                    // invalid-credentials dialog.
                    if (!jsonResponse.optBoolean("error")) {
                    	return true;
                    }
                }
            } catch (UnknownHostException e) {
                connectionError = e;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        public void onPostExecute(Boolean success) {
            if (success) {
                Toast.makeText(ctx, "Your account has been linked successfully", Toast.LENGTH_LONG).show();
                // Drops schedule items whose server id matches no row in meetings, before postSync
                // empties that table. Items with a null serverId are kept.
                Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM userScheduleItems WHERE serverId IS NOT NULL", null);
                while (c.moveToNext()) {
                	// One query runs per schedule item that has a server id, so the cost grows
                	// with the number of such items.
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
                    // A 200 reply here means the server answered but flagged an error, or its body
                    // failed to parse, so it is reported as bad credentials.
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
         * Order matters here: the schedule items for accepted meetings must be found before the
         * meetings table is emptied, because the lookup reads the status column of meetings.
         */
        private void postSync() {
            SharedPreferences settings = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();
            // Saved so the next opening of the screen pre-fills this email. That pre-fill happens
            // only if a staff id is also stored in the same preferences.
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
            // Only messages tied to a meeting are removed; messages with a null meetingId stay.
            UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userMessages WHERE meetingId IS NOT NULL");
            
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // LaunchScreen is started only after the deletes and the dialog dismissal, so it opens
            // on emptied meeting tables, with force_sync and no_delay set to true.
            Intent i = new Intent(ctx, LaunchScreen.class);
            i.putExtra("force_sync", true);
            i.putExtra("no_delay", true);
            ctx.startActivity(i);
        }
    }
    

    @Override
	protected void onPause() {
		super.onPause();
		// Removes the Done view from the bar while paused; onResume adds it back through attach.
		actionBar.detach(this);
	}


	@Override
	protected void onResume() {
		super.onResume();
		actionBar.attach(this);
	}


	/**
	 * Handles clicks on the checkbox only, since it is the one view given this listener. It stores
	 * the new checked state immediately with commit.
	 */
	public void onClick(View arg0) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("schedule_blocks_availability", chkScheduleBlock.isChecked());
        editor.commit();
	}
	
	public void onActionBarAttach() {
	    // Created lazily on the first attach. Later attaches re-add the same view after
	    // onActionBarDetach has removed it.
	    if (done == null) {
	        done = new TextView(this);
	        done.setClickable(true);
	        done.setText(SyncEngine.localizeString(this, "Done"));
	        done.setTextColor(Color.WHITE);
	        done.setOnClickListener(new OnClickListener() {
	                public void onClick(View v) {
	                    final String userName = etUsername.getText().toString();
	                    final String password = etPassword.getText().toString();
	
	                    // An empty email just closes the screen without contacting the server.
	                    if (userName == null || userName.length() <= 0) {
	                        finish();
	                    } else if (linkedEmail == null) {
	                        linkAccount(ExhibitorLogin.this, userName, password);
	                    } else if (!userName.equals(linkedEmail)) {
	                        new AlertDialog.Builder(ExhibitorLogin.this)
	                            .setMessage(SyncEngine.localizeString(ExhibitorLogin.this, "Warning! This device is already linked to an exhibitor account! Linking to a new account will remove meeting requests and delete any unrelayed data."))
	                            .setTitle(SyncEngine.localizeString(ExhibitorLogin.this, "Warning"))
	                            .setNeutralButton(SyncEngine.localizeString(ExhibitorLogin.this, "OK"), new DialogInterface.OnClickListener(){
	                                    public void onClick(DialogInterface dialog, int which) {
	                                        dialog.dismiss();
	                                        linkAccount(ExhibitorLogin.this, userName, password);
	                                    }
	                                }).show();
	                    } else {
	                       // The email is the one already linked, so there is nothing to do and
	                       // the screen closes.
	                       finish();
	                    }        
	                }
	            });
	    }
	    defaultBar.addView(done);
	}
	
	public void onActionBarDetach() {
	    // Guards the case where detach runs before any attach has created the view.
	    if (done != null) {
	        defaultBar.removeView(done);
	    }
	}

}
