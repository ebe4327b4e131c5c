/*
 * Shows one row of the local "people" table as an HTML page in a WebView, and handles two in-page
 * actions: saving the person to the device contacts and sending a friend request.
 * onActivityCreated starts InitializePersonDetailTask, which reads the row off the main thread,
 * fills the template section by section and loads the resulting HTML. While doing so the task
 * stores the contact fields and attendeeId on the fragment, and later button taps routed through
 * overrideUrl read them. addToContacts therefore only has data after the task has run, and
 * FriendRequest sends a GET to the server and reports the outcome in a dialog.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.Attribute;
import com.talnora.android.followme.Template.Template;
import com.rollbar.android.Rollbar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing URLListener lets overrideUrl intercept the app-scheme links that the template's
 * buttons point to.
 */
public class PersonDetailFragment extends FMTemplateFragment implements FMTemplateFragment.URLListener {
	
	public static final String TAG = "PersonDetailFragment";
	public static final String CAPTION_CONTEXT = "People";
	
	/**
	 * Set by the task only when the Request Friend button is rendered, and passed to FriendRequest
	 * when that button's link is tapped.
	 */
	String attendeeId;

	/**
	 * Marks the fragment as not a left-pane fragment and tags it with TAG for the base class.
	 */
	public PersonDetailFragment() {
		super();
		this.fragmentTag = TAG;
        this.leftPaneFragment = false;
	}
	
	/**
	 * The URL listener is registered before init starts the task, so links in the page that is
	 * loaded later already reach overrideUrl.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction("Person Detail");
		setURLListener(this);
		
		init();
	}

	/**
	 * The person-template help only fires when the "friendsAllowPublish" feature is enabled; the
	 * flag defaults to false when absent.
	 */
	@Override
	public void onLoadFinished(WebView view, String url) {
		if(SyncEngine.isFeatureEnabled(activity, "friendsAllowPublish", false)) {
			helpManager.trigger("ch_tmpl_person");
		}
	}

	private void init() {
		
		InitializePersonDetailTask task = new InitializePersonDetailTask();
		task.execute();
	}
	
	/**
	 * Builds the page in doInBackground and loads it in onPostExecute; the helper methods below
	 * append rows to the shared tpl.
	 */
	private class InitializePersonDetailTask extends AsyncTask<Void, Void, String> {
		Template tpl;
		/**
		 * Collects the localized captions of fields that were rendered; rows added with
		 * localize=false are not recorded.
		 */
		List<String> parsedFields;
		
		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}
		
		@Override
		protected String doInBackground(Void... arg) {
			// The "id" argument is the rowid of the person in the "people" table.
			Bundle extras = getArguments();
			long personId = extras.getLong("id");
			
			setActionBarTitle(SyncEngine.localizeString(activity, "Person", "Person", CAPTION_CONTEXT));
			
			// get person record
			String[] selectionArgs = new String[] {Long.toString(personId)};
			// Column indexes used below follow this projection: 0 name, 1 title, 2 company, 3 bio,
			// 4-9 address parts, 10 email, 11 phone, 12 photoUrl, 13 attendee_id, 14 serverId, 15
			// twitter, 16 facebook, 17 linkedin.
			Cursor person = FMDatabase.getDatabase(activity).query("people", new String[] {"name", "title", "company", "bio", "address1",
					"address2", "city", "state", "zip", "country", "email", "phone", "photoUrl", "attendee_id", "serverId", "twitter", "facebook",
					"linkedin"}, "rowid = ?", selectionArgs, null, null, null);
			// The code continues as if the row exists; every later read depends on the cursor
			// being on that row.
			person.moveToFirst();
			
			setTimedId(person.getString(14));
			
			// generate row to fill template with
			
			tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT);
			
			tpl.assign("DETAILTYPE", "person");
			
			// Friendship is checked by matching this person's attendee_id against the serverId
			// column of the user's friends table, and only when attendee_id is present.
			boolean isFriend = false;
			if(!person.isNull(13)) {
				isFriend = UserDatabase.queryHasResults(activity, "SELECT rowId FROM friends WHERE serverId = ?", new String[]{person.getString(13)});
			}
			
			SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);  
			String fmid = prefs.getString("FMID", "");  
			String mdsPersonId = prefs.getString("person_id", "");
			// The person counts as self when attendee_id equals the stored FMID or serverId equals
			// the stored person_id. Both checks require a non-null attendee_id, and missing prefs
			// default to "".
			boolean isSelf = false;
			if(!person.isNull(13) && (person.getString(13).equals(fmid) || person.getString(14).equals(mdsPersonId))) {
				isSelf = true;
			}
			
			boolean allowAddToAddressBook = false;
			try {
				// The fragment-level fields (not locals) are filled here, and only when the
				// add-to-contacts feature is on or the person is a friend, and never for self;
				// otherwise addToContacts has null fields.
				if((SyncEngine.isFeatureEnabled(activity, "attendeesAddToContacts", false) || isFriend) && !isSelf) {
					name = person.getString(0);
					email = person.getString(10);
					phone = person.getString(11);
					company = person.getString(2);
					title = person.getString(1);
					allowAddToAddressBook = true;
				}
	
			} catch(Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
			
			// fill out table where we store all the static data
			
			tpl.assign("SECTIONCLASS", "header");
			// If a local copy of the photo exists, the page uses the local URL. Otherwise it uses
			// the remote URL and starts caching it, so a later visit can use the local copy.
			try{
				if(!person.isNull(12)) {
					if(ImageCaching.localURLForURL(activity, person.getString(12), false) != null) {
						tpl.assign("IMAGEURL", ImageCaching.localURLForURL(activity, person.getString(12), true).toString());
					} else {
						tpl.assign("IMAGEURL", person.getString(12));
						ImageCaching.cacheURL(activity, person.getString(12), null);
					}
					tpl.parse("main.content.section.item.image");
					tpl.parse("main.content.section.item");
				}
				
			} catch(Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
			
			parsedFields = new ArrayList<String>();
			
			try {
				// The name becomes its own title item; its localized caption is still recorded in
				// parsedFields.
				tpl.assign("TEXT", escapeHtml(person.getString(0)));
				tpl.parse("main.content.section.item.title");
				tpl.parse("main.content.section.item");
				parsedFields.add(SyncEngine.localizeString(activity,"Name", "Name", CAPTION_CONTEXT));
			} catch(Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
			
			// Title and company rows are added only when the value is non-blank after trimming; a
			// value of "  " is skipped.
			if(!person.isNull(1) && person.getString(1).trim().length() > 0) {
				parseTableRow("Title", escapeHtml(person.getString(1)));
			}
			
			if(!person.isNull(2) && person.getString(2).trim().length() > 0) {
				parseTableRow("Company", escapeHtml(person.getString(2)));
			}

			// Custom attributes are shown unless they duplicate a static profile field or have an
			// empty value.
			List<String> staticFields = MyProfile.getStaticFieldNames();

			List<Attribute> attributesList = Utils.getAttributes(activity, "person", personId);

			for (Attribute attribute : attributesList) {
				if(staticFields.contains(attribute.name)) continue;
				if(attribute.value == null || attribute.value.length() == 0) continue;

				String name = "";
				String value = "";
				boolean valueIsHtml = false;

				try {
					JSONObject fieldDefinition = MyProfile.getProfileField(activity, attribute.name);

					name = attribute.name;
					value = attribute.value;

					// With a field definition, its caption replaces the attribute name. A
					// multiselect value such as ["Red","Blue"] becomes Red,Blue. A multiline value
					// is converted to HTML and is not escaped again.
					if (fieldDefinition != null) {
						name = fieldDefinition.getString("caption");

						if("multiselect".equals(fieldDefinition.getString("type"))) {
							value = value.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\"", "");
						}

						if("multiline".equals(fieldDefinition.getString("type"))) {
							value = Utils.convertPlainTextToHtml(activity, value, 2);
							valueIsHtml = true;
						}
					}
				} catch(JSONException ex) {
					name = attribute.name;
					value = attribute.value;
					valueIsHtml = false;
				}

				// localize=false because the name is already a caption or raw attribute name.
				parseTableRow(escapeHtml(name), valueIsHtml ? value : escapeHtml(value), false);
			}


			
			if(!person.isNull(11) && person.getString(11).trim().length() > 0) {
				parseLinkTableRow("Phone", person.getString(11), "tel://"+person.getString(11).replaceAll(" ", ""));
			}
			
			if(!person.isNull(10) && person.getString(10).trim().length() > 0) {
				parseLinkTableRow("Email", person.getString(10), "mailto:" + person.getString(10));
			}
			
			if(!person.isNull(15) && person.getString(15).trim().length() > 0) {
				String handle = person.getString(15);
				String link = handle;
				if (link.contains("twitter.com/")) {
					if(!link.startsWith("http://") && !link.startsWith("https://")) {
						link = "https://"+link;
					}
				} else {
					link = "https://twitter.com/" + link;
				}
				parseLinkTableRow("Twitter", handle, link);
			}
			
			if(!person.isNull(16) && person.getString(16).trim().length() > 0) {
				String url = person.getString(16);
				if(!url.startsWith("http://") && !url.startsWith("https://")) {
					url = "http://"+url;
				}
				parseLinkTableRow("Facebook", person.getString(16), url);
			}
			
			if(!person.isNull(17) && person.getString(17).trim().length() > 0) {
				String url = person.getString(17);
				if(!url.startsWith("http://") && !url.startsWith("https://")) {
					url = "http://"+url;
				}
				parseLinkTableRow("LinkedIn", person.getString(17), url);
			}
			
			// Non-blank address parts are escaped and joined with <br> in column order. For
			// example, address1 "1 Main St", city "Springfield" and zip "12345" give "1 Main
			// St<br>Springfield<br>12345".
			StringBuilder address = new StringBuilder();
			if(!person.isNull(4) && person.getString(4).trim().length() > 0) {
				address.append(escapeHtml(person.getString(4)));
			}
			if(!person.isNull(5) && person.getString(5).trim().length() > 0) {
				if(address.length() > 0) {
					address.append("<br>");
				}
				address.append(escapeHtml(person.getString(5)));
			}
			if(!person.isNull(6) && person.getString(6).trim().length() > 0) {
				if(address.length() > 0) {
					address.append("<br>");
				}
				address.append(escapeHtml(person.getString(6)));
			}
			if(!person.isNull(7) && person.getString(7).trim().length() > 0) {
				if(address.length() > 0) {
					address.append("<br>");
				}
				address.append(escapeHtml(person.getString(7)));
			}
			if(!person.isNull(8) && person.getString(8).trim().length() > 0) {
				if(address.length() > 0) {
					address.append("<br>");
				}
				address.append(escapeHtml(person.getString(8)));
			}
			if(!person.isNull(9) && person.getString(9).trim().length() > 0) {
				if(address.length() > 0) {
					address.append("<br>");
				}
				address.append(escapeHtml(person.getString(9)));
			}
			if(address.length() > 0) {
				parseTableRow("Address", address.toString());
			}
			
			// The table block is parsed after all its rows so they appear inside one item.
			tpl.parse("main.content.section.item.table");
			tpl.parse("main.content.section.item");
			
			// The button URLs use the app's own scheme, and their hosts are matched in
			// overrideUrl.
			if(allowAddToAddressBook) {
				tpl.assign("BTNCLASS", "person");
				tpl.assign("BTNTEXT", SyncEngine.localizeString(activity,"Add to Address Book", "Add to Address Book", CAPTION_CONTEXT));
				tpl.assign("BTNURL", SyncEngine.urlscheme(activity)+"://addPersonToContacts");
				
				tpl.parse("main.content.section.item.link");
				tpl.parse("main.content.section.item");
			}

			// The friend button is offered only to non-self, non-friend people with a non-empty
			// attendee_id. attendeeId is stored here for overrideUrl.
			if(!isSelf && !isFriend && !person.isNull(13) && person.getString(13).length() > 0) {
				attendeeId = person.getString(13);
				tpl.assign("BTNCLASS", "person");
				tpl.assign("BTNTEXT", SyncEngine.localizeString(activity,"Request Friend", "Request Friend", CAPTION_CONTEXT));
				tpl.assign("BTNURL", SyncEngine.urlscheme(activity)+"://friendRequest");
				
				tpl.parse("main.content.section.item.link");
				tpl.parse("main.content.section.item");
			}
			
			// This closes the details section; the bio, if any, gets a section of its own.
			tpl.parse("main.content.section");
			
			try {
				if(!person.isNull(3) && person.getString(3).trim().length() > 0) {

					// The bio is converted to HTML and skipped if the conversion yields null or an
					// empty string.
					String bio = Utils.convertPlainTextToHtml(activity, person.getString(3), 2);
					if(bio != null && bio.length() > 0) {
						tpl.assign("TEXT", bio);
						tpl.parse("main.content.section.item.paragraph");
						tpl.parse("main.content.section.item");
						tpl.parse("main.content.section");
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}

			// The cursor is closed before the template is finished; no column is read after this.
			person.close();
			
			tpl.parse("main.content");
			
			// finishParsingTemplate turns the assembled template into the HTML string that
			// onPostExecute receives.
			return finishParsingTemplate(tpl);
		}

		@Override
		public void onPostExecute(String html) {
			// The page is loaded with a null base URL, and the JavaScript bridge is exposed to it
			// under the name "Android".
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			webView.addJavascriptInterface(new GenericJavascriptInterface(activity), "Android");	
		}

		/**
		 * Both the shown value and the link URL are escaped here, so callers pass raw text. The
		 * localized name is always added to parsedFields.
		 */
		private void parseLinkTableRow(String name, String value, String btnurl) {
			try {
				String localizedName = SyncEngine.localizeString(activity,name, name, CAPTION_CONTEXT);
				tpl.assign("NAME", localizedName);
				tpl.assign("VALUE", escapeHtml(value));
				tpl.assign("BTNURL", escapeHtml(btnurl));
				
				parsedFields.add(localizedName);
				tpl.parse("main.content.section.item.table.link_table_row");
			} catch(Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
		}
		
		/**
		 * Shorthand that localizes the caption and records it in parsedFields. Callers must pass
		 * an already-escaped value.
		 */
		private void parseTableRow(String name, String value) {
			parseTableRow(name, value, true);
		}

		private void parseTableRow(String name, String value, boolean localize) {
			try {
				String localizedName = name;

				if(localize) {
					localizedName = SyncEngine.localizeString(activity,name, name, CAPTION_CONTEXT);
					parsedFields.add(localizedName);
				}

				tpl.assign("NAME", localizedName);
				tpl.assign("VALUE", value);
				
				tpl.parse("main.content.section.item.table.table_row");
			} catch(Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
		}
	}

	/**
	 * Returns true for the two handled hosts so the WebView does not try to load them; any other
	 * URL returns false and loads normally.
	 */
	@Override
	public boolean overrideUrl(WebView view, String url) {
		Uri uri = Uri.parse(url);
		boolean overriden = true;
		
		if("addPersonToContacts".equals(uri.getHost())) {
			addToContacts();
		} else if("friendRequest".equals(uri.getHost())) {
			// The friend request needs a filled-out profile, and the task starts only from the
			// connectivity callback once a connection is established.
			if(MyProfileFragment.profileFilledOut(activity)) {
				ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
					public void onConnectionEstablished() {
						FriendRequest submitFriendRequestTask = new FriendRequest(activity);				
						submitFriendRequestTask.execute(attendeeId);
					}
				});
			} else {
				// Without a profile, the dialog offers to open MyProfileFragment; "Not Now" only
				// dismisses it.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(SyncEngine.localizeString(activity, "noProfileText", "You must fill our your profile before you can use the friends feature within this application.", CAPTION_CONTEXT))
				       .setTitle(SyncEngine.localizeString(activity, "mustFillOutProfileTitle", "Profile Empty", CAPTION_CONTEXT))
				       .setCancelable(false)
				       .setTitle(SyncEngine.localizeString(activity, "Your Profile", "Your Profile", CAPTION_CONTEXT))
				       .setNegativeButton(SyncEngine.localizeString(activity, "Not Now", "Not Now", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				           }
				       })
				       .setPositiveButton(SyncEngine.localizeString(activity, "My Profile", "My Profile", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   addFragment(new MyProfileFragment());
				           }
				       });
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		} else {
			overriden = false;
		}

		return overriden;
	}
	
	/**
	 * Contact fields copied from the cursor by the task; each stays null unless that task allowed
	 * adding to the address book.
	 */
	String name;
	String email;
	String phone;
	String company;
	String title;

	/**
	 * Passes null through unchanged and otherwise HTML-encodes the text.
	 */
	private static String escapeHtml(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}
	
	/**
	 * The batch first inserts a raw contact with no account. Each data row takes its
	 * RAW_CONTACT_ID from the result of operation 0 through the back reference, so that insert
	 * must stay first.
	 */
	private void addToContacts() {
		ArrayList <ContentProviderOperation> ops = new ArrayList <ContentProviderOperation>();
	    ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
	        .withValue(RawContacts.ACCOUNT_TYPE, null)
	        .withValue(RawContacts.ACCOUNT_NAME, null)
	        .build());
	   // Name, phone and email rows are added only when non-null. The phone is stored as mobile,
	   // and the email is stored with the mobile type too.
	   if(name != null) {
	    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
	            .withValueBackReference(
	                    ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
	                    0)
	            .withValue(
	                    ContactsContract.Data.MIMETYPE,
	                    StructuredName.CONTENT_ITEM_TYPE)
	            .withValue(StructuredName.DISPLAY_NAME, name).build());
	   }
	   if(phone != null) {
		    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		            .withValueBackReference(
		                    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
		                    0)
		            .withValue(
		                    ContactsContract.Data.MIMETYPE,
		                    Phone.CONTENT_ITEM_TYPE)
		            .withValue(Phone.NUMBER, phone).withValue(Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
		}
	    
		if(email != null) {
		    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		            .withValueBackReference(
		                    ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
		                    0)
		            .withValue(
		                    ContactsContract.Data.MIMETYPE,
		                    Email.CONTENT_ITEM_TYPE)
		            .withValue(Email.DATA, email).withValue(Email.TYPE, Email.TYPE_MOBILE).build());
		}
		// The organization row needs both company and title to be non-blank; if either is missing,
		// neither is saved.
		if(company != null && company.trim().length() > 0 && title != null && title.trim().length() > 0) {
		    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		            .withValueBackReference(
		                    ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
		                    0)
		            .withValue(
		                    ContactsContract.Data.MIMETYPE,
		                    Organization.CONTENT_ITEM_TYPE)
		            .withValue(Organization.COMPANY, company)
					.withValue(Organization.TYPE,
							Organization.TYPE_WORK)
					.withValue(Organization.TITLE, title)
					.withValue(Organization.TYPE,
					Organization.TYPE_WORK)
		            .build());
		}
		// On failure the stack trace is printed and the method returns before the confirmation, so
		// the user sees no message.
		try {
		    activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} 
		catch (Exception e) {
		    e.printStackTrace();
		    return;
		    }
		showConfirmDialog();
	}
	
	/**
	 * The message puts the name in front of the localized text, for example "Jane Doe has been
	 * added to your address book".
	 */
	private void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(name+" "+SyncEngine.localizeString(activity, "attendeeMessageAdded", "has been added to your address book", CAPTION_CONTEXT))
		       .setCancelable(false)
		       .setNegativeButton(SyncEngine.localizeString(activity, "Ok", "Ok", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       })
		       .setTitle(SyncEngine.localizeString(activity, "Attendee Added", "Attendee Added", CAPTION_CONTEXT));
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Parses the show's theme block into the template's "showthemeblock"
	 * section when theme settings are present
	 */
	private Template parseTheme(Template tpl) {

		// The theme block is used only when "themeSettings" exists and is non-empty and
		// "themeBlock" has a "content" value; any JSON error leaves tpl unchanged.
		JSONObject showThemeSettings = null;

		try {
			JSONObject showFeatures = SyncEngine.getShowRecord(activity).getJSONObject("features");

			if (showFeatures.has("themeSettings")) {
				showThemeSettings = showFeatures.getJSONObject("themeSettings");
			}

			if (showFeatures.has("themeBlock") && showThemeSettings != null && showThemeSettings.length() > 0) {
				JSONObject showThemeData = showFeatures.getJSONObject("themeBlock");
				if (showThemeData.has("content")) {
					tpl.assign("SHOWTHEMEBLOCK", showThemeData.getString("content"));
					tpl.parse("main.showthemeblock");
				}
			}

		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		return tpl;
	}
	
	/**
	 * Sends the friend request and reports the outcome; the results are kept in fields so
	 * onPostExecute can read them on the UI thread.
	 */
	private class FriendRequest extends AsyncTask<String, Void, Void> {
		
		private Context ctx;
		int responseCode;
		String responseMessage;
		String attendeeId;

		public FriendRequest(Context ctx) {
			this.ctx = ctx;
		}
		
		@Override
		protected Void doInBackground(String... params) {
			// Only the first parameter is used, as the other person's attendee id.
			attendeeId = params[0];
			HttpURLConnection c = null;
			
			SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);  
			// The user's own FMID goes into the myid parameter and the other person's attendee id
			// into theirid.
			String FMID = prefs.getString("FMID", null);
			
			try {
				URL u = new URL(SyncEngine.getServerUrl(ctx)+"/"+SyncEngine.abbreviation(ctx)+"/friends/request?myid="+FMID+"&theirid="+attendeeId);										
				c = (HttpURLConnection) u.openConnection();
				// The connection times out after 10 seconds and the read after 60 seconds.
				c.setConnectTimeout(10 * 1000);
				c.setReadTimeout(60 * 1000);
				c.setRequestMethod("GET");
				c.connect();

				responseCode = c.getResponseCode();

				// For a non-200 status the error body is read into responseMessage. A 200 leaves
				// it null, so onPostExecute shows the success text.
				if (responseCode != 200) {
					StringBuilder sb = new StringBuilder();
					InputStream in = c.getErrorStream();
					
					BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					br.close();
					responseMessage = sb.toString();
					return null;
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The connection is released on every path, including the early return for a
				// non-200 status.
				if (c != null) {
					c.disconnect();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			String message;
			// If an exception is thrown before a response arrives, responseCode stays 0 and the
			// else branch is taken with no server message.
			if(responseCode == 200) {
				message = SyncEngine.localizeString(ctx, "A friend request has been successfully sent.", "A friend request has been successfully sent.", CAPTION_CONTEXT);
				UserDatabase.logAction(ctx, "Friend request sent", attendeeId);
			} else if (responseMessage != null) {
				message = SyncEngine.localizeString(ctx, responseMessage, responseMessage, CAPTION_CONTEXT);
			} else {
				message = SyncEngine.localizeString(ctx, "serverCommunicationError", "Error communicating with server, please try again", CAPTION_CONTEXT);
			}

			// The dialog is built from ctx, the fragment's activity passed in when the task was
			// created.
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(message)
					.setTitle(SyncEngine.localizeString(ctx, "Friend Request", "Friend Request", CAPTION_CONTEXT))
					.setCancelable(false)
					.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			
		}
	}
	
}
