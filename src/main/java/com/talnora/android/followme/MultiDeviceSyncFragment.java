/*
 * Fragment form of the multi device link flow. It loads the server's device login page in a
 * WebView with cookies, cache and form storage off, catches navigation to the app's own URL
 * scheme, and passes the email and password it carries to MDSTask. Unlike the activity form, it
 * sends the request even when that login is already stored. On success the task stores the login
 * with the activity's hash, resets SSI and EI and deletes server-sourced user rows. It then marks
 * the profile edited and starts a sync, whose callback refreshes the dashboard and settings before
 * this fragment is popped. On failure the fragment is popped and an error dialog shown.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class MultiDeviceSyncFragment extends HTMLViewFragment {

	public static final String TAG = "MultiDeviceSyncFragment";
	
	public MultiDeviceSyncFragment(){
		fragmentTag = TAG;
		disableCustomBackground();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	private void init() {
		setActionBarTitle(SyncEngine.localizeString(activity, "Multi Device Sync"));
		SharedPreferences prefs = ShellUtils.getSharedPreferences(activity,
				"Prefs", 0);
		// An FMID missing from Prefs yields an empty fmid parameter.
		webView.loadUrl(SyncEngine.getServerUrl(activity) + "/"
				+ SyncEngine.abbreviation(activity)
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
			if (uri.getScheme().equals(SyncEngine.urlscheme(activity))) {
				HashMap<String, String> parameters = new HashMap<String, String>();
				String query = uri.getQuery();
				if( query != null){
					String[] ss = query.split("&");
					for (String s : ss) {
						// Splits at the first '=' only: "a=b=c" gives key a, value "b=c". A part
						// with no '=' maps to null, and a repeated key keeps its last value.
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
				// No check against the stored login here; every intercepted URL sends a request.
				new MDSTask(email, password).execute();

				// Returning true keeps the WebView from trying to load the scheme URL itself.
				urlWasIntercepted = true;
			}
			if (urlWasIntercepted) {
				return true;
			}
		}
		return false;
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
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(SyncEngine.localizeString(activity, "Loading")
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
			// Same GET request as the activity form, but the device id comes from
			// SyncEngine.getDeviceId; the credentials are URL-encoded query parameters.
			String syncUrl = SyncEngine.getServerUrl(activity)
					+ "/"
					+ SyncEngine.abbreviation(activity)
					+ "/android/linkAccount?device_id="
					+ SyncEngine.getDeviceId(activity)
					+ "&install_id=" + Installation.id(activity)
					+ "&username=" + Uri.encode(email) + "&password="
					+ Uri.encode(password);

			HttpURLConnection c = null;
			BufferedReader reader = null;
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
		
				reader = new BufferedReader(
						new InputStreamReader(c.getInputStream(), "UTF-8"));
				String oneLine = null;
				while ((oneLine = reader.readLine()) != null) {
					b.append(oneLine).append('\n');
				}
				System.out.println(b.toString());
				JSONObject response = new JSONObject(b.toString());
				// A response without an "error" key counts as failure.
				error = response.optBoolean("error", true);
		
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closed in finally, so a failure while reading or parsing still releases the
				// reader before disconnect.
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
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
						activity, "Prefs", 0);
				SharedPreferences.Editor prefsEditor = myPrefs.edit();
				prefsEditor.putString("OnlineUsername", email);
				// Uses the activity's passwordHash, so both screens store and compare the same
				// value.
				prefsEditor.putString("OnlinePassword", MultiDeviceSync.passwordHash(email, password));
				prefsEditor.commit();

				// A second editor resets SSI and EI to 0. The deletes that follow remove only rows
				// with a nonzero isFromServer.
				prefsEditor = myPrefs.edit();
				prefsEditor.putInt("SSI", 0);
				prefsEditor.putInt("EI", 0);
				prefsEditor.commit();
				
				// Clear out old user schedule items
				UserDatabase.getDatabase(activity).execSQL("DELETE FROM userScheduleItems WHERE isFromServer <> 0");
				// Clear out old tags
				UserDatabase.getDatabase(activity).execSQL("DELETE FROM userExhibitorTags WHERE isFromServer <> 0");
				// Clear out old visits
				UserDatabase.getDatabase(activity).execSQL("DELETE FROM userExhibitorVisits WHERE isFromServer <> 0");
				// Clear out old user abstract tags
				UserDatabase.getDatabase(activity).execSQL("DELETE FROM userAbstractTags WHERE isFromServer <> 0");

				// Reuses the editor from the SSI and EI step; values put after its commit are
				// written by this next commit.
				prefsEditor.putBoolean("FM_Profile_Edited", true);
				prefsEditor.commit();
				
				// The fragment is popped only in syncDone, so it stays on screen until the sync
				// reports back.
				SyncEngine.sync(activity, new SyncEngine.Delegate() {
					
					@Override
					public void syncDone() {
						ScreenRendererActivity.reloadDashboard(activity);
						// An open settings list is re-initialised only while it is still attached.
						Fragment f = activity.getSupportFragmentManager().findFragmentByTag("SettingsListFragment");
						if (f != null && f instanceof SettingsListFragment) {
							if (f.isAdded()) {
								((SettingsListFragment) f).init();
							}
						}
						popLastFragment();
					}
				}, true);
			} else {
				// Popped first; the dialog is built on the activity rather than the fragment. Its
				// message falls back to the given English text when no localized
				// "multiDeviceSyncFail" exists.
				popLastFragment();
				new AlertDialog.Builder(activity).setMessage(SyncEngine.localizeString(activity, "multiDeviceSyncFail", "Your account could not be linked.")).setTitle(SyncEngine.localizeString(activity, "Error")).setCancelable(false)
				.setPositiveButton(SyncEngine.localizeString(activity, "Ok"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).show();
			}
		}
	}

}
