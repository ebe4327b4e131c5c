/*
 * Activity that links this device to an online account. It loads the server's device login page in
 * a WebView with cookies, cache and stored form data turned off. It then waits for the page to
 * navigate to a URL in the app's own scheme carrying email and password query parameters. If those
 * match the login already stored in Prefs, it only tells the user; otherwise MDSTask calls the
 * server's linkAccount endpoint off the UI thread. On success the login is stored, SSI and EI are
 * reset and server-sourced rows in four user tables are deleted; the activity then finishes with a
 * result code reporting the outcome.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class MultiDeviceSync extends HTMLView {

	/**
	 * Set in onCreate; the scheme check and MDSTask use it, so neither may run before onCreate.
	 */
	Context ctx;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		defaultBar.setTitle(SyncEngine.localizeString(this, "Multi Device Sync"));
		ctx = this;
		SharedPreferences prefs = ShellUtils.getSharedPreferences(this,
				"Prefs", 0);
		// An FMID missing from Prefs yields an empty fmid parameter.
		webView.loadUrl(SyncEngine.getServerUrl(this) + "/"
				+ SyncEngine.abbreviation(this)
				+ "/attendee/device_login?fmid="
				+ prefs.getString("FMID", ""));

		CookieManager cookieManager = CookieManager.getInstance();
		// With cookies, cache, history and form storage off, each visit starts without state from
		// an earlier login.
		cookieManager.setAcceptCookie(false);

		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setAppCacheEnabled(false);
		webView.clearHistory();
		webView.clearCache(true);
		webView.clearFormData();
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false);
		
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		FMApplication.disableStrictMode();
		boolean urlWasIntercepted = false;
		Uri uri = Uri.parse(url);
		if (uri != null) {
			// Only URLs in the app's own scheme are taken over; any other URL returns false and
			// the WebView loads it as usual.
			if (uri.getScheme().equals(SyncEngine.urlscheme(ctx))) {
				HashMap<String, String> parameters = new HashMap<String, String>();
				String query = uri.getQuery();
				if( query != null){
					String[] ss = query.split("&");
					for (String s : ss) {
						// Splits at the first '=' only, so a value may itself contain '=': "a=b=c"
						// gives key a, value "b=c". A part with no '=' maps to null, and a
						// repeated key keeps its last value.
						String[] pparts = s.split("=", 2);
						if (pparts.length > 1) {
							parameters.put(pparts[0], Uri.decode(pparts[1]));
						} else {
							parameters.put(pparts[0], null);
						}
					}
				}
				String email = parameters.get("email");
				String password = parameters.get("password");
				SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", 0);
				// A missing email never matches, since the stored string is compared against null.
				// A matching pair means this login is already linked, so no request is sent.
				if (prefs.getString("OnlineUsername", "").equals(email) && prefs.getString("OnlinePassword", "").equals(passwordHash(email, password))) {
					//trying to link with the current login
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(SyncEngine.localizeString(this, "Device Already Linked"));
					builder.setMessage(SyncEngine.localizeString(this, "This device has already been linked to this login."));
					builder.setNegativeButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							finish();
						}
					});
					builder.show();

				} else {
					new MDSTask(email, password).execute();
				}

				// Returning true keeps the WebView from trying to load the scheme URL itself.
				urlWasIntercepted = true;
			}
			if (urlWasIntercepted) {
				return true;
			}
		}
		return false;
	}
	
	/** What Prefs keeps as OnlinePassword: a hash, enough to tell a repeated link, not to read the password. */
	static String passwordHash(String email, String password) {
		return SecurityUtils.hex(SecurityUtils.SHAHash(email + password));
	}

	private class MDSTask extends AsyncTask<Void, Void, Boolean> {

		private String email;
		private String password;

		public MDSTask(String email, String password) {
			super();
			this.email = email;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the user waits until onPostExecute dismisses it.
			progressDialog = new ProgressDialog(ctx);
			progressDialog.setMessage(SyncEngine.localizeString(ctx, "Loading")
					+ "...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Starts as failure, so any exception below, including a body that is not JSON,
			// reports an error.
			boolean error = true;
			// The credentials travel as URL-encoded query parameters of a GET request.
			String syncUrl = SyncEngine.getServerUrl(ctx)
					+ "/"
					+ SyncEngine.abbreviation(ctx)
					+ "/android/linkAccount?device_id="
					+ android.provider.Settings.System.getString(
							getContentResolver(),
							android.provider.Settings.Secure.ANDROID_ID)
					+ "&install_id=" + Installation.id(MultiDeviceSync.this)
					+ "&username=" + Uri.encode(email) + "&password="
					+ Uri.encode(password);

			HttpURLConnection c = null;
			try {
				URL url = new URL(syncUrl);
				c = (HttpURLConnection) url.openConnection();
				c.setConnectTimeout(30000); // 30 second timeout
				c.setReadTimeout(60000); // 60 second timeout
				c.setRequestMethod("GET");
				c.addRequestProperty("Content-Type", "application/json");
				c.setDoInput(true);
				c.connect();
			
				StringBuilder b = new StringBuilder();
		
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(c.getInputStream(), "UTF-8"));
				String oneLine = null;
				while ((oneLine = reader.readLine()) != null) {
					b.append(oneLine).append('\n');
				}
				reader.close();
				System.out.println(b.toString());
				JSONObject response = new JSONObject(b.toString());
				// A response without an "error" key counts as failure.
				error = response.optBoolean("error", true);
		
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.disconnect();
				}
			}
			return error;
		}

		public void onPostExecute(Boolean error) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (!error) {
				SharedPreferences myPrefs = ShellUtils.getSharedPreferences(
						MultiDeviceSync.this, "Prefs", 0);
				SharedPreferences.Editor prefsEditor = myPrefs.edit();
				prefsEditor.putString("OnlineUsername", email);
				// Only the hash is kept; shouldOverrideUrlLoading compares it with passwordHash of
				// the next email and password.
				prefsEditor.putString("OnlinePassword", passwordHash(email, password));
				prefsEditor.commit();

				prefsEditor = myPrefs.edit();
				// A second editor and commit reset SSI and EI to 0. Then rows with a nonzero
				// isFromServer are deleted from four user tables, while rows with isFromServer 0
				// stay.
				prefsEditor.putInt("SSI", 0);
				prefsEditor.putInt("EI", 0);
				prefsEditor.commit();
				
				// Clear out old user schedule items
				UserDatabase.getDatabase(MultiDeviceSync.this).execSQL("DELETE FROM userScheduleItems WHERE isFromServer <> 0");
				// Clear out old tags
				UserDatabase.getDatabase(MultiDeviceSync.this).execSQL("DELETE FROM userExhibitorTags WHERE isFromServer <> 0");
				// Clear out old visits
				UserDatabase.getDatabase(MultiDeviceSync.this).execSQL("DELETE FROM userExhibitorVisits WHERE isFromServer <> 0");
				// Clear out old user abstract tags
				UserDatabase.getDatabase(MultiDeviceSync.this).execSQL("DELETE FROM userAbstractTags WHERE isFromServer <> 0");

				// RESULT_OK reports a successful link to the caller; a failure finishes with
				// result code 1 instead.
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				setResult(1);
				finish();
			}
		}
	}
}
