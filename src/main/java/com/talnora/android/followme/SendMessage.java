/*
 * Composes a message to one friend and posts it to the server. onCreate reads the friend's server
 * id and an optional subject from the intent extras, and shows the friend's name from the local
 * friends table. The Send menu item triggers a form-encoded POST of device id, install id,
 * recipient, body and subject. A background thread then sets the activity result from the response
 * and finishes the activity.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SendMessage extends TimedDualPaneActivity {
	
	private String friendServerId;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_message);
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras with an "id". A missing extras bundle fails here.
        friendServerId = extras.getString("id");
        if(extras.getString("subject") != null){
                EditText etSubject = (EditText) findViewById(R.id.etSubject);
                etSubject.setText(extras.getString("subject"));
                // Puts the cursor after the prefilled subject text.
                etSubject.setSelection(etSubject.getText().length());
        }
     // analytics
        setTimedAction("Compose Message");
        setTimedId(friendServerId);
        
        defaultBar.setTitle(SyncEngine.localizeString(this, "Compose"));
        
        Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT firstName, lastName FROM friends WHERE serverId = ?", new String[] { friendServerId });
        // With no matching friend row the name is empty, so the label reads just "To: ".
        String toName = c.moveToFirst() ? c.getString(0) + " " + c.getString(1) : "";
        TextView tvTo = (TextView) findViewById(R.id.tvTo);
        tvTo.setText(SyncEngine.localizeString(this, "To")+": " + toName);
        c.close();
        TextView tvSubject = (TextView) findViewById(R.id.tvSubject);
        tvSubject.setText(SyncEngine.localizeString(this, "Subject")+": ");
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		MenuItem send = menu.add(SyncEngine.localizeString(this, "Send"));
		MenuItemCompat.setShowAsAction(send, MenuItem.SHOW_AS_ACTION_ALWAYS);
	    return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    boolean ret = true;
        // The item is recognised by its localized title, so this string must match the one used in
        // onPrepareOptionsMenu.
        if (item.getTitle().equals(SyncEngine.localizeString(this, "Send"))) {
            sendMessage();
        } else {    
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
      }
	
	/**
	 * The POST runs on a thread of its own, which sets the result and finishes the activity.
	 */
	private void sendMessage() {
	    FMApplication.disableStrictMode();
	    EditText etSubject = (EditText) findViewById(R.id.etSubject);
	    EditText etBody = (EditText) findViewById(R.id.etBody);
	    // Subject and body are read and trimmed on the UI thread, before the thread starts. The
	    // runnable only uses these captured values.
	    String subject = etSubject.getText().toString().trim();
	    String body = etBody.getText().toString().trim();
	    String uid = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	    String sendUrl = SyncEngine.getServerUrl(this);
	    String abbr = SyncEngine.abbreviation(this);
	    // The path is built from the server URL and the show abbreviation.
	    sendUrl = sendUrl + "/" + abbr + "/android/sendMessage";
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(sendUrl);
	    // The POST runs on its own thread, so a slow network does not hold up the screen; the
	    // activity finishes there once the answer is in.
	    new Thread(new Runnable() {
	        public void run() {
	            try {
	                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	                    nameValuePairs.add(new BasicNameValuePair("device_id", uid));
	                    nameValuePairs.add(new BasicNameValuePair("install_id",
	                                    Installation.id(SendMessage.this)));
	                    nameValuePairs.add(new BasicNameValuePair("to", friendServerId));
	                    nameValuePairs.add(new BasicNameValuePair("message", body));
	                    nameValuePairs.add(new BasicNameValuePair("subject", subject));
	                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	                    HttpResponse response = httpclient.execute(httppost);
	
	                    // Only status 200 sets result 1. Any other status sets -1 and logs the
	                    // error action.
	                    if (response.getStatusLine().getStatusCode() == 200) {
	                            SendMessage.this.setResult(1);
	                            UserDatabase.logAction(SendMessage.this, "Sent message", friendServerId);
	                    } else {
	                            SendMessage.this.setResult(-1);
	                            UserDatabase.logAction(SendMessage.this, "Error occured sending message", friendServerId);
	                    }
	            } catch (Exception ex) {
	                    // An exception also sets -1 but logs no action.
	                    SendMessage.this.setResult(-1);
	            }
	            // Runs after every outcome, so the activity always closes once the request ends.
	            SendMessage.this.finish();
	        }
	    }).start();
	}
	
}
