/*
 * Shows one paper record as an HTML page in the fragment's web view, built from a template on a
 * background thread. InitializeAbstractTask reads the paper row and fills the template in a fixed
 * order: sidebar, header, attributes, authors, body and sessions. It then hands the finished HTML
 * to the UI thread. When the body-on-demand feature is on, AbstractBodyDownload checks the stored
 * body against the server by checksum, saves any newer text to the papers table and swaps it into
 * the page through JavaScript. Sidebar clicks come back as custom-scheme URLs, which
 * shouldOverrideUrlLoading sends to toggleBookmark or toggleVisited. Those methods read sidebar,
 * name, abstractServerId and the label strings, which are only set once the init task has run.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.mivarix.paneslayout.PanesActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class AbstractDetailFragment extends FMTemplateFragment implements DownloadsManager.DownloadListener {
	public static final String TAG = "AbstractDetailFragment";
	public static final String CAPTION_CONTEXT = "Abstracts";
	/**
	 * Element id given to the body paragraph, so that later Template.updateParagraph calls can
	 * find it and replace its text.
	 */
	private String bodyId = "abstract_body";
	
	private String name;
	private String body;
	private String abstractURL;
	private String abstractServerId;
	
	/**
	 * Localized sidebar labels, filled in doInBackground and shown by toggleBookmark and
	 * toggleVisited after each toggle.
	 */
	String notBookmarkedString;
	String bookmarkedString;
	String visitedString;
	String notVisitedString;
	/**
	 * Starts as the "id" argument; it is replaced by the row found for "serverId" when that
	 * argument is present and matches.
	 */
	long rowid;
	
	private TemplateSidebar sidebar;
	
	public AbstractDetailFragment() {
		super();
		fragmentTag = TAG;
		leftPaneFragment = false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Abstract Detail");
		
		init();
	}
	
	@Override
	public void onLoadFinished(WebView view, String url) {
		helpManager.trigger("ch_tmpl_abstract");
	}

	@Override
	public void onStart() {
		// The download listener is registered only while the fragment is started and removed again
		// in onStop, so the two calls must stay paired.
		DownloadsManager.addListener(this);
		super.onStart();
	}
	
	@Override
	public void onStop() {
		DownloadsManager.removeListener(this);
		super.onStop();
	}

	@Override
	public void downloadsChanged() {
	}
	
	private void init() {
		new InitializeAbstractTask().execute();
	}
	
    /**
     * Each page section is built inside its own try block, so a failure in one section is reported
     * while the rest of the page still renders.
     */
    private class InitializeAbstractTask extends AsyncTask<Void, Void, String> {
    	Cursor abs;
		Template tpl;
		
		public void onPreExecute() {
			showLoadingDialog();
		}
		
		public void onPostExecute(String html) {
			FMTemplateFragment.webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			// The JavaScript interface is exposed to page scripts under the name "Android".
			webView.addJavascriptInterface(new FMTemplateFragment.GenericJavascriptInterface(activity), "Android");
			
			sidebar.setTemplateLoaded(activity);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Abstract", "Abstract", "Abstracts"));
			
			notBookmarkedString = SyncEngine.localizeString(activity, "Add to favorites", "Add to favorites", CAPTION_CONTEXT);
			bookmarkedString = SyncEngine.localizeString(activity, "Remove from favorites", "Remove from favorites", CAPTION_CONTEXT);
			notVisitedString = SyncEngine.localizeString(activity, "Mark as visited", "Mark as visited", CAPTION_CONTEXT);
			visitedString = SyncEngine.localizeString(activity, "Mark as unvisited", "Mark as unvisited", CAPTION_CONTEXT);
			
			Bundle args = getArguments();
			// Bundle.getLong returns 0 when "id" is absent.
			rowid = args.getLong("id");
			
			// A matching serverId takes precedence over "id"; if no row matches, the "id" value is
			// kept.
			if (args.containsKey("serverId")) {
				Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM papers WHERE serverId = ?", new String[] {args.getString("serverId")});
				
				if (c.moveToFirst()) {
					rowid = c.getLong(0);
				}
				
				c.close();
			}
			
			SQLiteDatabase db = FMDatabase.getDatabase(activity);
			// The code below reads columns by position, so this order must not change: 0 name, 1
			// body, 3 serverId, 5 fullPaper, 7 authors, 9 number, 10 paperType, 11 bodyCRC32, 12
			// category, 13 subcategory. The embargo columns are looked up by name.
			abs = db.query("papers",
					new String[] {
						"name", "body", "datePublished", "serverId", "truncated", "fullPaper", "rowid", "authors", "fullPaperIsDownload", "number", "paperType", "bodyCRC32", "category", "subcategory", "embargoDate", "embargoType"
					},
					"rowid=?",
					new String[] {
						Long.toString(rowid)
					},
					null, null, null);
			abs.moveToFirst();
			
			abstractServerId = abs.getString(3);
			abstractURL = abs.getString(5);
			body = abs.getString(1);
			setTimedAction("Abstract Detail");
			setTimedId(abstractServerId);
			
			tpl = FMTemplateTheme.getTemplate(activity, "Abstracts");
			tpl.assign("DETAILTYPE", "abstract");
			
			try {
				sidebar = new TemplateSidebar(activity, tpl, "abstract", FMTemplateFragment.webView);
				sidebar.setUrlVariable("SERVERID", abstractServerId);
				sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));
				
				// The feature flag defaults to true, so the favorite button shows unless the
				// feature is turned off.
				if (showBookmarkAbstractsButton(activity)) {
					if (UserDatabase.isAbstractBookmarked(activity, abstractServerId)) {
						sidebar.addClassOverride("add_favorite", "toggled");
					}
				} else {
					sidebar.setVisible("add_favorite", false);
				}
				
				// The visited state is only marked as toggled for rows whose paperType is
				// "poster".
				if (abs.getString(10) != null && abs.getString(10).equals("poster")) {
					if (UserDatabase.isAbstractVisited(activity, abstractServerId)) {
						sidebar.addClassOverride("mark_visited", "toggled");
					}
				}
				
				// The download item links to the fullPaper URL and is hidden when that URL is null
				// or empty. shouldOverrideUrlLoading also compares clicks against abstractURL.
				if (abs.getString(5) != null && abs.getString(5).length() > 0) {
					abstractURL = abs.getString(5);
					sidebar.setUrlOverride("download", abstractURL);
				} else {
					sidebar.setVisible("download", false);
				}
				
				sidebar.parse("Abstracts");
			} catch (Exception ex) {
				ex.printStackTrace();
				com.rollbar.android.Rollbar.reportException(ex);
			}
			
			try {
				// The header block is only emitted when the row has a name.
				if (abs.getString(0) != null) {
					name = abs.getString(0);
					tpl.assign("NAME", name);
					tpl.parse("main.header.heading");
					tpl.parse("main.header");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				com.rollbar.android.Rollbar.reportException(ex);
			}
			
			try {
				// Each attribute is parsed twice, as an attribute row and as a content table row.
				// The enclosing table, item and section are parsed only if at least one attribute
				// was added. For example, with number "P12", a null category and subcategory "X",
				// only the Number row appears, because subcategory is checked only inside the
				// category branch.
				boolean hasAttributes = false;
				if (abs.getString(9) != null && abs.getString(9).trim().length() > 0) {
					tpl.assign("NAME", SyncEngine.localizeString(activity, "Number", "Number", CAPTION_CONTEXT));
					tpl.assign("VALUE", abs.getString(9));
					tpl.parse("main.attributes.row");
					tpl.parse("main.content.section.item.table.table_row");
					hasAttributes = true;
				}
				
				if (abs.getString(12) != null && abs.getString(12).trim().length() > 0) {
					tpl.assign("NAME", SyncEngine.localizeString(activity, "Category", "Category", CAPTION_CONTEXT));
					tpl.assign("VALUE", abs.getString(12));
					tpl.parse("main.attributes.row");
					tpl.parse("main.content.section.item.table.table_row");
					
					if (!abs.isNull(13) && abs.getString(13).trim().length() > 0) {
						tpl.assign("NAME", SyncEngine.localizeString(activity, "Subcategory", "Subcategory", CAPTION_CONTEXT));
						tpl.assign("VALUE", abs.getString(13));
						tpl.parse("main.attributes.row");
						tpl.parse("main.content.section.item.table.table_row");
					}
					
					hasAttributes = true;
				}
				
				if (hasAttributes) {
					tpl.parse("main.content.section.item.table");
					tpl.parse("main.content.section.item");
					tpl.parse("main.content.section");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				com.rollbar.android.Rollbar.reportException(ex);
			}
			
			// Fetch authors:
			try {
				// DISTINCT stops a speaker linked twice to this paper from showing twice. Result
				// columns: 0 name, 1 serverId, 3 picture, 4 company, 5 title.
				Cursor authors = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT speakers.name as name, speakers.serverId as _id, speakers.rowid as rowid, speakers.picture, speakers.company, speakers.title FROM speakers INNER JOIN paperAuthors ON paperAuthors.speakerId = speakers.rowid INNER JOIN papers ON paperAuthors.paperId = papers.rowid WHERE papers.rowid = ?", new String[] {Long.toString(rowid)});
				if (authors.getCount() > 0) {
					tpl.assign("TEXT", SyncEngine.localizeString(activity, "Authors", "Authors", "Abstracts"));
					tpl.parse("main.content.section.item.heading");
					
					while (authors.moveToNext()) {
						try {
							String authorName = authors.getString(0);
							String authorServerId = authors.getString(1);
							String authorPicture = authors.getString(3);
							Uri localPath = null;
							
							if (authorPicture != null) {
								// If the picture is not cached yet, caching is started and this
								// render shows no thumbnail for that author.
								localPath = ImageCaching.localURLForURL(activity, authorPicture, false);
								if (localPath == null) {
									ImageCaching.cacheURL(activity, authorPicture, null);
								}
							}
							
							if (localPath != null) {
								tpl.assign("THUMBURL", localPath.toString());
								tpl.parse("main.content.section.item.list.list_item.thumbnail");
							}
							tpl.assign("LINEONE", authorName);
							tpl.parse("main.content.section.item.list.list_item.lineone");
							
							if (!authors.isNull(5)) {
								tpl.assign("LINETWO", authors.getString(5));
								tpl.parse("main.content.section.item.list.list_item.linetwo");
							}
							
							if (!authors.isNull(4)) {
								tpl.assign("LINETHREE", authors.getString(4));
								tpl.parse("main.content.section.item.list.list_item.linethree");
							}
							
							tpl.assign("ITEMURL", "speaker://" + authorServerId);
							tpl.parse("main.content.section.item.list.list_item");
						} catch (Exception ex) {
							ex.printStackTrace();
							com.rollbar.android.Rollbar.reportException(ex);
						}
					}
					
					tpl.parse("main.content.section.item.list");
					tpl.parse("main.content.section.item");
					tpl.assign("SECTIONCLASS", "section-about");
					tpl.parse("main.content.section");
				}
				authors.close();
				
				// The free-text authors column becomes its own section, even when linked authors
				// were listed above.
				if (abs.getString(7) != null && abs.getString(7).trim().length() > 0) {
					tpl.assign("TEXT", SyncEngine.localizeString(activity, "Authors (Text)", "Authors", "Abstracts"));
					tpl.parse("main.content.section.item.heading");
					
					tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, abs.getString(7)));
					tpl.parse("main.content.section.item.paragraph");
					tpl.parse("main.content.section.item");
					tpl.parse("main.content.section");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				com.rollbar.android.Rollbar.reportException(ex);
			}
			
			try {
				// The stored value is in seconds and is multiplied by 1000L to get milliseconds,
				// e.g. 1700000000 becomes 1700000000000. If reading it throws, embargoDate stays
				// null and is passed on as null.
				Date embargoDate = null;
				try {
					embargoDate = new Date(1000L * abs.getLong(abs.getColumnIndex("embargoDate")));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// The body section appears only when the body is not embargoed and either the
				// stored body has text or on-demand loading is enabled. The second case lets an
				// empty body still get a placeholder that the download can fill.
				if (!AbstractsList.isAbstractBodyEmbargoed(embargoDate, abs.getString(abs.getColumnIndex("embargoType"))) && ((body != null && body.trim().length() > 0) || SyncEngine.isFeatureEnabled(activity, "abstractBodyOnDemand", false))) {
					tpl.assign("TEXT", SyncEngine.localizeString(activity, "Body", "Body", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					tpl.parse("main.content.section.item");
					
					if (SyncEngine.isFeatureEnabled(activity, "abstractBodyOnDemand", false)) {
						// rawBody keeps the unconverted text for the download request. The body
						// field is converted to HTML below and later serves as the fallback text
						// in AbstractBodyDownload.onPostExecute.
						final String rawBody = body;
						final String storedBodyCRC32 = abs.getString(11);
						if (body != null && body.trim().length() > 0) {
							body = Utils.convertPlainTextToHtml(activity, body, 2);
						}
						
						// PID tags this paragraph with bodyId, so the later JavaScript update
						// replaces either this text or the "Loading..." placeholder.
						tpl.assign("PID", bodyId);
						if (body != null && body != null && body.trim().length() > 0) {
							tpl.assign("TEXT", body);
						} else {
							tpl.assign("TEXT", SyncEngine.localizeString(activity, "Loading...", "Loading...", CAPTION_CONTEXT));
						}
						tpl.parse("main.content.section.item.paragraph");
						tpl.parse("main.content.section.item");
						
						ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
							@Override
							public void onConnectionEstablished() {
								AbstractBodyDownload abd = new AbstractBodyDownload(activity);
								
								ArrayList<String> params = new ArrayList<String>(3);
								params.add(abstractServerId);
								params.add(rawBody);
								// When there is no local body, "0" is sent in place of the stored
								// checksum.
								if (body != null && body.length() > 0) {
									params.add(storedBodyCRC32);
								} else {
									params.add("0");
								}
								
								try {
									// If starting the task throws, the stored body (if any) is
									// written into the paragraph in place of the placeholder.
									abd.execute(params);
								} catch (Exception ex) {
									ex.printStackTrace();
									UserDatabase.logAction(activity, "Error downloading abstract body", abstractServerId);
									
									if (body != null && body.trim().length() > 0) {
										sidebar.executeUiJavascript(activity, "Template.updateParagraph(\"" + bodyId + "\"," + sidebar.escapeParameter(body) + ")");
									}
								}
							}
						});
					} else {
						// With (?s), "." also matches newlines, so a tag anywhere in a multi-line
						// body counts. "a <b>x</b>" is used as HTML as is; "a < b" has no closing
						// ">" after a non-">" run, so it is converted from plain text.
						if (body.matches("(?s).*\\<[^>]+>.*")) {
							tpl.assign("TEXT", body);
						} else {
							tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, body, 2));
						}
						tpl.parse("main.content.section.item.paragraph");
						tpl.parse("main.content.section.item");
					}
					tpl.assign("SECTIONCLASS", "section-about");
					tpl.parse("main.content.section");
					// SECTIONCLASS is cleared after the parse so the sessions section below does
					// not get "section-about" unless it sets it itself.
					tpl.assign("SECTIONCLASS", "");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				com.rollbar.android.Rollbar.reportException(ex);
			}
			
			try {
				// Check for any sessions to which this belongs:
				Cursor schedules = FMDatabase.getDatabase(activity).rawQuery("SELECT title, schedules.serverId FROM sessions INNER JOIN schedules ON schedules.sessionId = sessions.rowId INNER JOIN sessionPapers ON sessionPapers.sessionServerId = sessions.serverId WHERE paperServerId = ?", new String[] {abstractServerId});
				
				boolean hasSessions;
				if (schedules.getCount() > 0) {
					hasSessions = true;
				} else {
					hasSessions = false;
				}
				
				if (hasSessions) {
					tpl.assign("TEXT", SyncEngine.localizeString(activity, "Sessions", "Sessions", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					
					while (schedules.moveToNext()) {
						tpl.assign("BTNTEXT", schedules.getString(0));
						// For example, schedule serverId "42" gives "<scheme>://event?event=42",
						// where <scheme> is the value of SyncEngine.urlscheme.
						tpl.assign("BTNURL", SyncEngine.urlscheme(activity) + "://event?event=" + schedules.getString(1));
						tpl.parse("main.content.section.item.link");
						tpl.parse("main.content.section.item");
					}
					
					if (hasSessions) {
						tpl.assign("SECTIONCLASS", "section-about");
						tpl.assign("SECTIONHEADERCLASS", "");
						tpl.parse("main.content.section");
						
						tpl.assign("SECTIONCLASS", "");
					}
				}
				schedules.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				com.rollbar.android.Rollbar.reportException(ex);
			}
			
			try {
				// main.content is parsed last, after every inner section, so all the sections
				// above are included in it.
				tpl.parse("main.content");
			} catch (Exception ex) {
				ex.printStackTrace();
				com.rollbar.android.Rollbar.reportException(ex);
			}
			
			// abs is closed only here because every section above reads from it.
			abs.close();
			return finishParsingTemplate(tpl);
		}
    }
	
    private class AbstractBodyDownload extends AsyncTask<ArrayList<String>, Void, String> {
    	Context ctx;
    	
    	public AbstractBodyDownload(Context ctx) {
    		this.ctx = ctx;
    	}
    	
    	@Override
    	protected void onPostExecute(String downloadedBody) {
    		// Downloaded text is converted to HTML. An empty result (a failure or an unknown
    		// status) falls back to the body field, which is already HTML. If both are empty, the
    		// paragraph is set to an empty string and the "Loading..." text disappears.
    		String updateBody = "";
    		if (downloadedBody != null && downloadedBody.length() > 0) {
    			updateBody = Utils.convertPlainTextToHtml(activity, downloadedBody, 2);
    		} else if (body != null && body.length() > 0) {
    			updateBody = body;
    		}
    		
    		sidebar.executeUiJavascript(activity, "Template.updateParagraph(\"" + bodyId + "\"," + sidebar.escapeParameter(updateBody) + ")");
    	}
    	
		@Override
		protected String doInBackground(ArrayList<String>... args) {
			String serverId = args[0].get(0);
			String originalBody = args[0].get(1);
			String bodyCRC32 = args[0].get(2);
			
			// Only the checksum is URL-encoded; serverId is added to the query string as it is.
			String urlString = SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/abstract_body_on_demand?id=" + serverId + "&body_crc32=" + Uri.encode(bodyCRC32);
			
			HttpURLConnection c = null;
			try {
				c = (HttpURLConnection) new URL(urlString).openConnection();
				// Connect timeout is 30 s and read timeout is 60 s, both given in milliseconds.
				c.setConnectTimeout(30000);
				c.setReadTimeout(60000);
				c.setRequestMethod("GET");
				c.addRequestProperty("Content-Type", "application/json");
				c.setDoInput(true);
				c.connect();

				StringBuilder b = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
				
				String oneLine;
				// readLine drops line terminators; adding '\n' back keeps the lines apart, and
				// JSON allows that whitespace.
				while ((oneLine = reader.readLine()) != null) {
					b.append(oneLine);
					b.append('\n');
				}
				reader.close();

				JSONObject obj = new JSONObject(b.toString());
				// On "no match", the server's body and new checksum are written to the papers row
				// so the next open shows the current text. On "match", the local raw body is
				// returned. Any other status or exception ends with "".
				if (obj.getString("status").equals("no match")) {
					String newBodyCRC32 = obj.getString("new_body_crc32");
					originalBody = obj.getString("body");
					
					FMDatabase.getDatabase(ctx).execSQL("UPDATE papers SET bodyCRC32 = ?, body = ? WHERE serverId = ?", new String[] {newBodyCRC32, originalBody, serverId});
					return originalBody;
				} else if (obj.getString("status").equals("match")) {
					return originalBody;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (c != null) {
					c.disconnect();
				}
			}
			
			return "";
		}
    }
    
    /**
     * Flips the bookmark in UserDatabase, then reads the state back so the spoken text and sidebar
     * label follow the stored value rather than an assumed flip.
     */
    public void toggleBookmark() {
    	UserDatabase.toggleAbstractBookmark(activity, name, abstractServerId);
    	
    	String text;
    	boolean isBookmarked = UserDatabase.isAbstractBookmarked(activity, abstractServerId);
    	if (isBookmarked) {
    		speakText("Abstract Bookmarked");
    		text = bookmarkedString;
    	} else {
    		speakText("Abstract Unbookmarked");
    		text = notBookmarkedString;
    	}
    	
    	String js = "Template.toggleSidebarItem(\"add_favorite\", " + isBookmarked + ", \"" + text + "\")";
    	sidebar.executeUiJavascript(activity, js);
    }
    
    /**
     * Works like toggleBookmark, but for the visited flag and the mark_visited sidebar item.
     */
    public void toggleVisited() {
    	UserDatabase.toggleAbstractVisit(activity, abstractServerId);
    	
    	String text;
    	boolean isVisited = UserDatabase.isAbstractVisited(activity, abstractServerId);
    	if (isVisited) {
    		speakText("Abstract Visited");
    		text = visitedString;
    	} else {
    		speakText("Abstract Unvisited");
    		text = notVisitedString;
    	}
    	
    	String js = "Template.toggleSidebarItem(\"mark_visited\", " + isVisited + ", \"" + text + "\")";
    	sidebar.executeUiJavascript(activity, js);
    }
    
	/**
	 * Looks up the URL in userDownloads in the background. A completed local copy is opened in a
	 * PDF viewer. With no local path, the task tries to open the remote URL in a viewer, and if no
	 * app can handle it, offers to download it. Being static, it holds the activity and fragment
	 * only through its own fields.
	 */
	private static class AbstractDownloadTask extends AsyncTask<Void, Void, Void> {
		int complete = 0;
		String id, path, url, paperServerId, paperRowid, paperName;
		Activity activity;
		Fragment currentFragment;
		
		public AbstractDownloadTask(Activity activity, Fragment currentFragment, String url) {
			super();
			this.activity = activity;
			this.currentFragment = currentFragment;
			this.url = url;
		}
		
		@Override
		protected Void doInBackground(Void... args) {
			// Result columns: 0 localPath, 1 completed, 2 rowid, 3 id.
			Cursor downloads = UserDatabase.getDatabase(activity).rawQuery("SELECT localPath, completed, rowid, id FROM userDownloads WHERE url = ?", new String[] {url});
			if (downloads.moveToFirst()) {
				id = downloads.getString(3);
				path = downloads.getString(0);
				complete = downloads.getInt(1);
			}
			downloads.close();
			
			// Are they trying to download it?  Fetch the abstract's server id and row ID, so we can include those in the database.
			if (path == null) {
				// Matches the paper whose fullPaper is this URL, so a new download can be saved
				// with the paper's server id, row id and name.
				Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, rowId, name FROM papers WHERE fullPaper = ?", new String[] {url});
				
				if (c.moveToFirst()) {
					paperServerId = c.getString(0);
					paperRowid = c.getString(1);
					paperName = c.getString(2);
				}
				
				c.close();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void arg1) {
			if (path != null) {
				// A local copy that is not yet complete (completed other than 1) does nothing
				// here.
				if (complete == 1) {
					try {
						UserDatabase.logAction(activity, "Opening Abstract", id);
						Intent i = new Intent(Intent.ACTION_VIEW);
						File file = new File(path);
						i.setDataAndType(Uri.fromFile(file), "application/pdf");
						// If no app can open the file, startActivity throws, and the catch below
						// shows an alert instead.
						activity.startActivity(Intent.createChooser(i, "Open PDF:"));
					} catch (Exception ex) {
						new AlertDialog.Builder(activity)
							.setTitle(SyncEngine.localizeString(activity, "pdfApplicationNotFound", "Required Application Not Found"))
							.setMessage(SyncEngine.localizeString(activity, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
							.setNegativeButton(SyncEngine.localizeString(activity, "OK"), null)
							.create().show();
					}
				}
			} else {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), "application/pdf");
				// Asks the package manager for handlers before starting, so the download dialog
				// can be offered when no viewer exists.
				List<ResolveInfo> resolved = activity.getPackageManager().queryIntentActivities(i, 0);
				if (resolved != null && resolved.size() > 0) {
					UserDatabase.logAction(activity, "Opening Abstract", id);
					activity.startActivity(Intent.createChooser(i, "Open PDF:"));
				} else {
					AlertDialog.Builder newDialog = new AlertDialog.Builder(activity);
					newDialog.setTitle(SyncEngine.localizeString(activity, "Abstract", "Abstract", CAPTION_CONTEXT));
					newDialog.setMessage(SyncEngine.localizeString(activity, "What would you like to do with this abstract?", "What would you like to do with this abstract?", CAPTION_CONTEXT));
					newDialog.setPositiveButton(SyncEngine.localizeString(activity, "Download", "Download", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
								@Override
								public void onConnectionEstablished() {
									DownloadsManager.addDownload(activity, SyncEngine.localizeString(activity, CAPTION_CONTEXT, CAPTION_CONTEXT, CAPTION_CONTEXT), paperServerId, null, paperRowid, paperName, url);
									
									// After queuing the download, a PanesActivity also opens a
									// DownloadsFragment next to the current fragment.
									if (currentFragment != null && activity != null && activity instanceof PanesActivity) {
										((PanesActivity)activity).addFragment(currentFragment, new DownloadsFragment());
									}
								}
							});
						}
					});
					newDialog.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel", CAPTION_CONTEXT), null);
					newDialog.create().show();
				}
			}
		}
	}
	
	/**
	 * Static entry point, so other screens can open or download a paper PDF by its URL without
	 * this fragment.
	 */
	public static void handleAbstractDownload(Activity activity, Fragment currentFragment, String url) {
		new AbstractDownloadTask(activity, currentFragment, url).execute();
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true stops the web view from loading the URL itself. The two toggle URLs, the
		// speaker URL and the paper's own download URL are all handled here; anything else goes to
		// the base class.
		boolean overriding = true;
		
		if (url.startsWith(SyncEngine.urlscheme(activity) + "://toggleBookmark")) {
			toggleBookmark();
		} else if (url.startsWith(SyncEngine.urlscheme(activity) + "://toggleVisit")) {
			toggleVisited();
		} else if (url.startsWith(SyncEngine.urlscheme(activity) + "://speaker?speaker=")) {
			// Do nothing.  This call explicitly disables the URL scheme so the web view doesn't try to follow it.
		} else {
			if (abstractURL != null && url.equals(abstractURL)) {
				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://paper?url=" + Uri.encode(url)), this);
			} else {
				overriding = super.shouldOverrideUrlLoading(view, url);
			}
		}
		
		return overriding;
	}
	
	public static boolean showBookmarkAbstractsButton(Context ctx) {
		// Defaults to true when the feature is not configured.
		return SyncEngine.isFeatureEnabled(ctx, "showAbstractbookmarkButton", true);
	}
}
