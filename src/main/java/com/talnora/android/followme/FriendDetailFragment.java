/*
 * Shows one friend's details as a template-built HTML page in a WebView and acts on the links that
 * page sends back. Once the activity is created, the friend's server id from the arguments starts
 * InitializeFriendTask, which reads the local friends row and custom fields off the UI thread,
 * fills template blocks and loads the HTML. overrideUrl then routes taps: it opens message, notes
 * or schedule fragments through messageCenterNav, writes the shareSchedule flag locally, offers an
 * address-book export, or confirms removal, which RemoveFriendTask sends to the server. The init
 * task sets messageCenterNav, name, email, phone and canViewSchedule, so link handling depends on
 * it having run.
 */
package com.talnora.android.followme;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.PanesActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendDetailFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener {
	public static final String TAG = "FriendDetailFragment";
	public static final String CAPTION_CONTEXT = "Friends";
	MessageCenterNav messageCenterNav;
	/**
	 * Static, so one listener is shared by every instance; it holds whichever attached activity
	 * implemented the interface last.
	 */
	static FriendsListListener mCallback;
	/**
	 * Server-side id from the "serverid" argument; used as the key for every query, update and
	 * server call here.
	 */
	String friendServerId;
	/**
	 * Local rowId of the friend (column 14), used only to look up rows in friendCustomFields.
	 */
	long friendId;
	/**
	 * Taken from the scheduleSharedByFriend column; stays false if the sidebar setup throws before
	 * the line that sets it.
	 */
	boolean canViewSchedule = false;
	String name;
	/**
	 * phone and email stay null when their columns are empty, and export and mail intents then
	 * receive null.
	 */
	String phone;
	String email;
	TemplateSidebar sidebar;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the cast fails, only a log line is written and the static mCallback keeps its
			// previous value.
			mCallback = (FriendsListListener) activity;
		} catch (ClassCastException e) {
			Log.d("debug", "Exception: " + activity.toString() + " does not implement FriendsListActionBarListener");
		}
	}

	@Override
	public void onDetach() {
		// Because the field is static, it is cleared only while it still points at this fragment's
		// own activity, leaving another fragment's listener in place.
		if (mCallback == getActivity()) {
			mCallback = null;
		}
		super.onDetach();
	}

	public FriendDetailFragment() {
		super();
		fragmentTag = TAG;
		useActionBar = false;
		leftPaneFragment = false;
	}

	/**
	 * Implemented by the hosting activity; onUpdateFriendsListRequested is called after a friend
	 * is removed successfully.
	 */
	public interface FriendsListListener {
		boolean onFriendsListActionBarItemPressed(MenuItem item);
		void onUpdateFriendsListRequested();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the message center detail layout, which supplies the navbar view looked up in
		// onPreExecute.
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Friend");
		// The arguments must carry "serverid"; the init task queries with it, so it is read before
		// init runs.
		this.friendServerId = this.getArguments().getString("serverid");
		init();
	}
	@Override
	public void onLoadFinished(WebView view, String url) {
		// Runs after each page load, so the help trigger follows every reload of the friend page.
		helpManager.trigger("ch_tmpl_friend");
	}
	private void init() {
		new InitializeFriendTask().execute();
	}

	/**
	 * Builds the friend page: onPreExecute sets up the navbar and the loading dialog on the UI
	 * thread, doInBackground renders the HTML string, and onPostExecute loads it and hooks up
	 * JavaScript.
	 */
	private class InitializeFriendTask extends AsyncTask<Void,Void,String> {
		@Override
		protected void onPreExecute(){
			messageCenterNav = new MessageCenterNav(FriendDetailFragment.this,
					parentView.findViewById(R.id.message_center_navbar),
					SyncEngine.localizeString(activity, "Friend", "Friend", CAPTION_CONTEXT), false);
			if (messageCenterNav != null) {
				// Selects the friends tab so the message center shows the section this detail
				// belongs to.
				MessageCenterFragment.openFriendsTab(activity);
			}
			showLoadingDialog();
		}
		@Override
		protected String doInBackground(Void... params) {
			// Registers this fragment so overrideUrl receives taps on links in the page.
			setURLListener(FriendDetailFragment.this);
			// The getters below read by position: 0 firstName, 1 lastName, 2 company, 3 title, 4
			// phone, 5 email, 6 twitterProfile, 7 status, 9 profileThumbUrl, 10
			// scheduleSharedByFriend, 11 shareSchedule, 14 rowId, 15 statusDate, so reordering
			// this SELECT shifts every field.
			Cursor friend = UserDatabase.getDatabase(activity).rawQuery("SELECT firstName, lastName, company, title, phone, email, twitterProfile, status, serverId, profileThumbUrl, scheduleSharedByFriend, shareSchedule, facebookProfile, linkedinProfile, rowId, statusDate FROM friends WHERE serverId = ?", new String[] { friendServerId });
			// Only the first matching row is used.
			friend.moveToFirst();
			setTimedId(friendServerId);
			friendId = friend.getLong(14);
			
			// Load layout and sidebar
			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT);
			tpl.assign("DETAILTYPE", "friend");
			
			// Sidebar failures are printed and swallowed so the main page still renders, though
			// canViewSchedule is left false then.
			try {
				sidebar = new TemplateSidebar(activity, tpl, "friend", webView);
				sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));
				sidebar.setUrlVariable("SERVERID", friendServerId);
				canViewSchedule = friend.getInt(10) == 1;
				sidebar.parse(CAPTION_CONTEXT);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Set up the parsing
			List<String> parsedFields = new ArrayList<String>();

			// Logo / Name
			if (!friend.isNull(9) && friend.getString(9).trim().length() > 0 && !friend.getString(9).equals("null") && !friend.getString(9).contains("null")) {
				tpl.assign("LOGOURL", TextUtils.htmlEncode(friend.getString(9)));
				tpl.parse("main.header.logo");
			}
			name = friend.getString(0) + " " + friend.getString(1); 
			tpl.assign("NAME", TextUtils.htmlEncode(name));
			// Inner blocks are parsed before the block that contains them, an order this method
			// keeps throughout.
			tpl.parse("main.header.heading");
			tpl.parse("main.header");
			
			// Title
			if (friend.getString(3) != null && friend.getString(3).trim().length() > 0 && !friend.getString(3).equals("null")) {
				tpl.assign("NAME", SyncEngine.localizeString(activity, "Title", "Title", CAPTION_CONTEXT));
				tpl.assign("VALUE", TextUtils.htmlEncode(friend.getString(3)));
				// Each parse of table_row appends one row using the NAME and VALUE assigned just
				// before it.
				tpl.parse("main.content.section.item.table.table_row");
				parsedFields.add(SyncEngine.localizeString(activity, "Title", "Title", CAPTION_CONTEXT));
			}
			
			// Company
			if (friend.getString(2) != null && friend.getString(2).trim().length() > 0 && !friend.getString(2).equals("null")) {
				tpl.assign("NAME", SyncEngine.localizeString(activity, "Company", "Company", CAPTION_CONTEXT));
				tpl.assign("VALUE", TextUtils.htmlEncode(friend.getString(2)));
				tpl.parse("main.content.section.item.table.table_row");
				parsedFields.add(SyncEngine.localizeString(activity, "Company", "Company", CAPTION_CONTEXT));
			}
			
			// Custom Fields
			Cursor customFields = UserDatabase.getDatabase(activity).rawQuery("SELECT name, value FROM friendCustomFields WHERE friendId = ?", new String[] { Long.toString(friendId) } );
			while(customFields.moveToNext()) {
				// Fields without a profile definition are skipped, as are those with an empty
				// value.
				JSONObject fieldDefinition = MyProfile.getProfileField(activity, customFields.getString(0));
				if (fieldDefinition == null) continue;
				if (customFields.isNull(1) || customFields.getString(1).trim().length() == 0) continue;
				String caption = fieldDefinition.optString("caption");
				// Caption match example: a custom field captioned Company is skipped when the
				// Company column already produced a row.
				if (parsedFields.contains(caption)) continue;
				tpl.assign("NAME", SyncEngine.localizeString(activity, caption, caption, CAPTION_CONTEXT));
				tpl.assign("VALUE", TextUtils.htmlEncode(customFields.getString(1)));
				tpl.parse("main.content.section.item.table.table_row");
			}
			customFields.close();

			// Phone
			if (friend.getString(4) != null && friend.getString(4).trim().length() > 0 && !friend.getString(4).equals("null")) {
				tpl.assign("NAME", SyncEngine.localizeString(activity, "Phone", "Phone", CAPTION_CONTEXT));
				tpl.assign("VALUE", TextUtils.htmlEncode(friend.getString(4)));
				// mailto links come back through overrideUrl's mailto branch; tel links match none
				// of its branches, so it returns false for them.
				tpl.assign("BTNURL", "tel://" + TextUtils.htmlEncode(friend.getString(4)));
				tpl.parse("main.content.section.item.table.link_table_row");
				phone = friend.getString(4);
				parsedFields.add(SyncEngine.localizeString(activity, "Phone", "Phone", CAPTION_CONTEXT));
			}
			
			// Email
			if (friend.getString(5) != null && friend.getString(5).trim().length() > 0 && !friend.getString(5).equals("null")) {
				tpl.assign("NAME", SyncEngine.localizeString(activity, "Email", "Email", CAPTION_CONTEXT));
				tpl.assign("VALUE", TextUtils.htmlEncode(friend.getString(5)));
				tpl.assign("BTNURL", "mailto://" + TextUtils.htmlEncode(friend.getString(5)));
				tpl.parse("main.content.section.item.table.link_table_row");
				parsedFields.add(SyncEngine.localizeString(activity, "Email", "Email", CAPTION_CONTEXT));
				email = friend.getString(5);
			}
			
			// Twitter
			if (friend.getString(6) != null && friend.getString(6).trim().length() > 0 && !friend.getString(6).equals("null")) {
				tpl.assign("NAME", SyncEngine.localizeString(activity, "Twitter", "Twitter", CAPTION_CONTEXT));
				tpl.assign("VALUE", TextUtils.htmlEncode(friend.getString(6)));
				tpl.assign("BTNURL", "https://twitter.com/" + TextUtils.htmlEncode(friend.getString(6)));
				tpl.parse("main.content.section.item.table.link_table_row");
				parsedFields.add(SyncEngine.localizeString(activity, "Twitter", "Twitter", CAPTION_CONTEXT));
			}
			
			if(!friend.isNull(friend.getColumnIndex("facebookProfile")) && friend.getString(friend.getColumnIndex("facebookProfile")).length() > 0 && !friend.getString(friend.getColumnIndex("facebookProfile")).equals("null")) {
				tpl.assign("NAME", SyncEngine.localizeString(activity, "Facebook", "Facebook", CAPTION_CONTEXT));
				tpl.assign("VALUE", TextUtils.htmlEncode(friend.getString(friend.getColumnIndex("facebookProfile"))));
				tpl.assign("BTNURL", "http://" + TextUtils.htmlEncode(friend.getString(friend.getColumnIndex("facebookProfile"))));
				tpl.parse("main.content.section.item.table.link_table_row");
				parsedFields.add(SyncEngine.localizeString(activity, "Facebook", "Facebook", CAPTION_CONTEXT));
			}
            
            if(!friend.isNull(friend.getColumnIndex("linkedinProfile")) && friend.getString(friend.getColumnIndex("linkedinProfile")).length() > 0 && !friend.getString(friend.getColumnIndex("linkedinProfile")).equals("null")) {
                tpl.assign("NAME", SyncEngine.localizeString(activity, "LinkedIn", "LinkedIn", CAPTION_CONTEXT));
                tpl.assign("VALUE", TextUtils.htmlEncode(friend.getString(friend.getColumnIndex("linkedinProfile"))));
                tpl.assign("BTNURL", "http://" + TextUtils.htmlEncode(friend.getString(friend.getColumnIndex("linkedinProfile"))));
                tpl.parse("main.content.section.item.table.link_table_row");
                parsedFields.add(SyncEngine.localizeString(activity, "LinkedIn", "LinkedIn", CAPTION_CONTEXT));
            }
            
			// Status
			if (!friend.isNull(7) && friend.getString(7).trim().length() > 0 && !friend.getString(7).equals("null")) {
				String status = friend.getString(7);
				// statusDate has the form year/month/day hour:minute:second plus zone offset; a
				// parse failure is printed and the status shows without the relative-time suffix.
				if (!friend.isNull(15)) {
					try {
						SimpleDateFormat serverDf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
						long statusDate = serverDf.parse(friend.getString(15)).getTime();
						// Appends a relative span such as "(2 hours ago)" measured from the
						// current time.
						status += " (" + DateUtils.getRelativeTimeSpanString(statusDate) + ")";
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				tpl.assign("NAME", SyncEngine.localizeString(activity, "Status", "Status", CAPTION_CONTEXT));
				tpl.assign("VALUE", TextUtils.htmlEncode(status));
				tpl.parse("main.content.section.item.table.table_row");
				parsedFields.add(SyncEngine.localizeString(activity, "Status", "Status", CAPTION_CONTEXT));
			}

			// Closes the details table and its item before the share-schedule toggle item starts.
			tpl.parse("main.content.section.item.table");
			tpl.parse("main.content.section.item");
			
			//Share Schedule
			tpl.assign("LABEL", SyncEngine.localizeString(activity , "Share Schedule", "Share Schedule", CAPTION_CONTEXT));
			// These become the toggle's URLs, handled by the share-schedule branches of
			// overrideUrl.
			tpl.assign("SETON", "shareScheduleOn://");
			tpl.assign("SETOFF", "shareScheduleOff://");
			
			// ON is assigned only when sharing is on; VALUE carries the state as true or false.
			if(!friend.isNull(11) && friend.getInt(11) == 1) {
				tpl.assign("ON","on");
				tpl.assign("VALUE","true");	
			} else {
				tpl.assign("VALUE","false");
			}

			// Closed after the last read of column 11; every field value is already in the
			// template.
			friend.close();
			tpl.parse("main.content.section.item.toggle.option");
			

			tpl.parse("main.content.section.item.toggle");
			
			tpl.parse("main.content.section.item");

			tpl.parse("main.content.section");
			tpl.parse("main.content");
			// parseTheme adds the optional theme block, then finishParsingTemplate produces the
			// HTML returned to onPostExecute.
			return finishParsingTemplate(parseTheme(tpl));
		}

		@Override
		public void onPostExecute(String html) {
			// Runs on the UI thread, as WebView calls must; the page has no base URL.
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			// Exposes GenericJavascriptInterface to the page's scripts under the name Android.
			webView.addJavascriptInterface(new GenericJavascriptInterface(activity), "Android");
			sidebar.setTemplateLoaded(activity);
		}
	}

	@Override
	public boolean overrideUrl(WebView view, String url) {
		// Branches are tested in order and each handled link returns true so the WebView doesn't
		// navigate; unmatched URLs return false.
		Uri uri = Uri.parse(url);
		System.out.println(url);
		if(uri.getHost().equals("friendMessage")) {
			Fragment f = new SendMessageFragment();
			Bundle args = new Bundle();
			args.putString("id", friendServerId);
			f.setArguments(args);
			messageCenterNav.openInMenu(f);
			return true;
		} else if(uri.getHost().equals("friendRemove")) {
			removeFriend();
			return true;
		} else if(uri.getHost().equals("friendNotes")) {
			Fragment f = new NotesFragment();
			Bundle args = new Bundle();
			args.putString("linkedId", friendServerId);
			args.putString("linkedName", name);
			args.putString("type", "friend");
			f.setArguments(args);
			messageCenterNav.openInMenu(f);
			return true;
		} else if(url.startsWith("mailto:")) {
			// Having a Google account is taken as the sign that a mail app is set up.
			Account[] account = AccountManager.get(activity).getAccountsByType("com.google");
			if(account.length > 0) {
				// Use built in mail app, appears to have email account
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/html");
				// Addresses the cached email, not the address in the tapped link.
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { 
					email
				});
				startActivity(Intent.createChooser(i, "Email:"));
			} else {
				// Pop up, something about set up email account
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			    builder.setTitle(SyncEngine.localizeString(activity, "No Mail Accounts", "No Mail Accounts", CAPTION_CONTEXT));
			    builder.setMessage(SyncEngine.localizeString(activity, "You need an email account configured on your device to email your friends.", "You need an email account configured on your device to email your friends.", CAPTION_CONTEXT));
			    builder.setPositiveButton(SyncEngine.localizeString(activity, "OK", "OK", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int id) {
			            // Nothing to do, just close Dialog
			        }
			    });
			    builder.setCancelable(true);
			    builder.show();
			}
			return true;
		} else if (url.startsWith("notes://")) {
			NotesFragment notesFragment = new NotesFragment();
			Bundle args = new Bundle();
			args.putString("linkedId", friendServerId);
			args.putString("type", "friend");
			notesFragment.setArguments(args);
			messageCenterNav.openInMenu(notesFragment);
			return true;
		} else if (uri.getHost().equals("friendSchedule")) {
			
			// Opens the schedule only when the friend shares it; otherwise explains how sharing is
			// enabled.
			if(canViewSchedule) {
				Fragment f = new FriendScheduleFragment();
				Bundle args = new Bundle();
				args.putString("friendserverid", friendServerId);
				f.setArguments(args);
				messageCenterNav.openInMenu(f);				
			} else {
				// Pop up, something about sharing your schedule
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			    builder.setTitle(SyncEngine.localizeString(activity, "Schedule not Shared", "Schedule not Shared", CAPTION_CONTEXT));
			    builder.setMessage(SyncEngine.localizeString(activity, "scheduleNotSharedMessage", "In order to access your friend's schedule, they must allow access to it on their friends page. If they only recently allowed you access to their schedule, try refreshing on the friends page and trying again.", CAPTION_CONTEXT));
			    builder.setPositiveButton(SyncEngine.localizeString(activity, "OK", "OK", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int id) {
			            // Nothing to do, just close Dialog
			        }
			    });
			    builder.setCancelable(true);
			    builder.show();
			}
			return true;
		}  else if (url.startsWith("sharescheduleon://")) {
			Cursor friend = UserDatabase.getDatabase(activity).rawQuery("SELECT shareSchedule FROM friends WHERE serverId = ?", new String[] { friendServerId });
			friend.moveToFirst();
			// Stores locally that the user shares their schedule with this friend; only turning it
			// on is logged as an action.
			UserDatabase.getDatabase(activity).execSQL("UPDATE friends SET shareSchedule = 1 WHERE serverId = ?", new String[] { friendServerId });
			friend.close();
			UserDatabase.logAction(activity, "Share Schedule with Friend", friendServerId);
			return true;
		}  else if (url.startsWith("sharescheduleoff")) {
			Cursor friend = UserDatabase.getDatabase(activity).rawQuery("SELECT shareSchedule FROM friends WHERE serverId = ?", new String[] { friendServerId });
			friend.moveToFirst();
			UserDatabase.getDatabase(activity).execSQL("UPDATE friends SET shareSchedule = 0 WHERE serverId = ?", new String[] { friendServerId });
			friend.close();
			return true;
		}  else if (uri.getHost().equals("friendAddress")) {
			showExportDialog();
			return true;
		}
		return false;
	}
	/**
	 * Asks before exporting; the Yes button calls exportFriend and No just closes.
	 */
	private void showExportDialog() {
		AlertDialog.Builder exportDialog = new AlertDialog.Builder(activity);
		exportDialog.setTitle(SyncEngine.localizeString(activity, "Add to Address Book", "Add to Address Book", CAPTION_CONTEXT));
		exportDialog.setMessage(SyncEngine.localizeString(activity, "addContactCheck", "Would you like to add this friend to your address book?", CAPTION_CONTEXT));
		exportDialog.setPositiveButton(SyncEngine.localizeString(activity, "Yes", "Yes", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exportFriend();
			}
		});
		exportDialog.setNegativeButton(SyncEngine.localizeString(activity, "No", "No", CAPTION_CONTEXT), null);
		exportDialog.show();
	}
	private void exportFriend() {
		// Built from the values cached by the init task, so empty phone or email columns arrive as
		// null.
		com.talnora.android.followme.ContactInfo info = new ContactInfo();
		info.setDisplayName(name);
		info.setEmailAddress(email);
		info.setPhoneNumber(phone);
		ContactAbstractor.getInstance().saveContact(activity, info);
		Toast.makeText(activity, SyncEngine.localizeString(activity, "Exported to Address Book", "Exported to Address Book", CAPTION_CONTEXT) , Toast.LENGTH_SHORT).show();
		UserDatabase.logAction(activity, "Friend Copied to Address Book", friendServerId);
	}
	private void removeFriend() {
		// Copied into a final local so the click listener can pass it to RemoveFriendTask.
		final String serverId = friendServerId;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(SyncEngine.localizeString(activity, "Remove Friend", "Remove Friend", CAPTION_CONTEXT));
		builder.setMessage(SyncEngine.localizeString(activity, "friendRemovalCheck", "Would you like to remove this friend?", CAPTION_CONTEXT));
		builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes", "Yes", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new RemoveFriendTask(serverId).execute();
			}
		});
		builder.setNegativeButton(SyncEngine.localizeString(activity, "No", "No", CAPTION_CONTEXT),null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shows a progress dialog, sends the defriend request in the background, then reports success
	 * or error and refreshes the friends views.
	 */
	private class RemoveFriendTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog pd;
		private String serverId;

		public RemoveFriendTask(String serverId) {
			this.serverId = serverId;
		}

		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Removing Friend...", "Removing Friend...", CAPTION_CONTEXT), "");
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			String uid = SyncEngine.getDeviceId(activity);
			// Request form: server URL, slash, abbreviation, then /android/defriend with
			// device_id, friend_id and install_id as query parameters.
			String urlString = SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/android/defriend?device_id=" + uid + "&friend_id=" + serverId + "&install_id=" + Installation.id(activity);
			HttpURLConnection c = null;
			try {
				URL u = new URL(urlString);
				c = (HttpURLConnection) u.openConnection();
				// Connect waits up to 10 seconds and reading up to 60 seconds before throwing into
				// the catch below.
				c.setConnectTimeout(10000);
				c.setReadTimeout(60000);
				c.setRequestMethod("GET");
				c.connect();

				StringBuilder sb = new StringBuilder();
				InputStream in = c.getInputStream();
				byte[] buffer = new byte[1024];
				int len1;
				// Each byte becomes one char, which keeps a plain ASCII body such as OK intact.
				while ((len1 = in.read(buffer)) > 0) {
					for (int i = 0; i < len1; i++) {
						sb.append((char)buffer[i]);
					}
				}
				in.close();
				// Only a body exactly equal to OK counts as success; any other body, or any
				// exception, falls through to false.
				if (sb.toString().equals("OK")) {
					// Resyncs the friends data while still in the background, before reporting
					// success.
					SyncEngine.updateFriends(activity);
					return true;
				}
			} catch (Exception exc) {
				exc.printStackTrace();

			} finally {
				if (c != null) {
					c.disconnect();
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The progress dialog is dismissed first, whatever the outcome.
			if (pd != null && pd.isShowing()) {
				pd.cancel();
			}

			if (result) {
				// Requires the hosting activity to be a PanesActivity.
				MessageCenterFragment.getInstance((PanesActivity) activity).updateFriendsData();
				showRemovalSuccess();
			} else {
				showRemovalError();
			}
		}

		private void showRemovalSuccess() {
			AlertDialog.Builder present = new AlertDialog.Builder(activity);
			present.setTitle(SyncEngine.localizeString(activity, "Success", "Success", CAPTION_CONTEXT));
			present.setMessage(SyncEngine.localizeString(activity, "friendRemoved", "This friend has been successfully removed.", CAPTION_CONTEXT));
			present.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", CAPTION_CONTEXT), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// On OK the activity is asked to update its list, and the friends view is
					// refreshed before navigating back from this detail.
					if (mCallback != null) {
						mCallback.onUpdateFriendsListRequested();
					}
					if (messageCenterNav != null) {
						MessageCenterFragment.refreshFriends(activity);
						messageCenterNav.back();
					}
				}
			});
			AlertDialog presentDialog = present.create();
			presentDialog.show();
		}

		private void showRemovalError() {
			AlertDialog.Builder present = new AlertDialog.Builder(activity);
			present.setTitle(SyncEngine.localizeString(activity, "Error", "Error", CAPTION_CONTEXT));
			present.setMessage(SyncEngine.localizeString(activity, "Error communicating it with the server, please try again.", "Error communicating it with the server, please try again.", CAPTION_CONTEXT));
			present.setNegativeButton(SyncEngine.localizeString(activity, "OK", "OK", CAPTION_CONTEXT), null);
			AlertDialog presentDialog = present.create();
			presentDialog.show();
		}

	}

	/**
	 * Left empty because this fragment turns off the action bar in its constructor.
	 */
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
	}
	
	/**
	 * Adds the show's theme block only when themeSettings is non-empty and themeBlock has content;
	 * a JSON error is printed and the template is returned as it stood.
	 */
	private Template parseTheme(Template tpl) {
		try {
			JSONObject showFeatures = SyncEngine.getShowRecord(activity).getJSONObject("features");
			JSONObject themeSettings = null;
			if (showFeatures.has("themeSettings")) {
				themeSettings = showFeatures.getJSONObject("themeSettings");
			}
			if (showFeatures.has("themeBlock") && themeSettings != null && themeSettings.length() > 0) {
				JSONObject themeBlock = showFeatures.getJSONObject("themeBlock");
				if (themeBlock.has("content")) {
					tpl.assign("SHOWTHEMEBLOCK", themeBlock.getString("content"));
					tpl.parse("main.showthemeblock");
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return tpl;
	}
}
