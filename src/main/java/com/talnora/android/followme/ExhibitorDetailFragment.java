/*
 * Builds the detail page of one exhibitor in the fragment's web view. onActivityCreated starts
 * InitializeExhibitorDetailTask, which reads the exhibitor, its booths, categories, products,
 * videos and handouts in the background, fills the template and sidebar, and passes the HTML to
 * onPostExecute to load. Links from the page come back through overrideUrl, which toggles the
 * bookmark or visit and refreshes the buttons, or opens notes. While the fragment is started it
 * listens to DownloadsManager so each handout button follows its userDownloads row; the static
 * methods work without an instance.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Detail page of one exhibitor (argument "id" = exhibitors rowid) from the theme's primary
 * template: logo, name, booths (each a map link), description, categories, products, videos and
 * handouts, with sidebar buttons for the bookmark, the visit, notes and the map.
 */
public class ExhibitorDetailFragment extends FMTemplateFragment implements TranslationInterface,
		FMTemplateFragment.URLListener, DownloadsManager.DownloadListener {
	public static final String TAG = "ExhibitorDetailFragment";
	public static final String CAPTION_CONTEXT = "Exhibitors";

	/**
	 * exhibitorRowId keys the show database queries and translations, exhibitorServerId keys the
	 * user database records (visits, notes, downloads); these, the name and the language are set
	 * inside the background task.
	 */
	private long exhibitorRowId;
	private String exhibitorServerId;
	private String exhibitorName;
	private String language;
	/**
	 * Null until the background task creates it; the UI update methods below do nothing while it
	 * is null.
	 */
	private TemplateSidebar sidebar;

	public ExhibitorDetailFragment() {
		super();
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	/** The detail of the exhibitor whose serverId is the "exhibitor" parameter, or null. */
	public static TimedFragment handleExhibitorAction(Context ctx, HashMap<String, String> parameters) {
		// The "exhibitor" parameter is a serverId, turned here into the rowid that the "id"
		// argument expects; null comes back when no exhibitor has it, so callers must handle a
		// missing target.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM exhibitors WHERE serverId = ?", new String[] { parameters.get("exhibitor") });
		TimedFragment f = null;
		if (c.moveToFirst()) {
			f = new ExhibitorDetailFragment();
			Bundle args = new Bundle();
			args.putLong("id", c.getLong(0));
			f.setArguments(args);
		}
		c.close();
		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Exhibitor Detail");
		setUseActiveFragmentMenuOnly(true);
		setURLListener(this);
		// All the fields above are filled when this task runs, not here.
		new InitializeExhibitorDetailTask().execute();
	}

	@Override
	public void onStart() {
		// Registered only between onStart and onStop, so a stopped fragment runs no JavaScript on
		// its page; changes made meanwhile are caught up by the downloadsChanged call in
		// onPostExecute.
		DownloadsManager.addListener(this);
		super.onStart();
	}

	@Override
	public void onStop() {
		DownloadsManager.removeListener(this);
		super.onStop();
	}

	@Override
	protected void onLoadFinished(WebView view, String url) {
		super.onLoadFinished(view, url);
		helpManager.trigger("ch_tmpl_exhibitor");
	}

	public String getTranslation(String fieldName, String defaultValue) {
		// Relies on language and exhibitorRowId, which the background task sets before its first
		// call here.
		return Utils.getExhibitorTranslation(activity, fieldName, defaultValue, language, Long.toString(exhibitorRowId));
	}

	/** Sets each handout button to its download state: loading, downloaded or not downloaded. */
	public void downloadsChanged() {
		// Runs on the main thread, since DownloadsManager posts its notifications through a
		// main-looper handler, and once after the page loads; before the sidebar exists there is
		// nothing to update.
		if (sidebar == null) {
			return;
		}
		Cursor handouts = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid, serverId FROM exhibitorHandouts WHERE exhibitorId = ?", new String[] { Long.toString(exhibitorRowId) });
		while (handouts.moveToNext()) {
			// A handout's download is matched by the exhibitor serverId as owningServerId and the
			// handout serverId as id, the pair that downloadHandout passes to addDownload.
			Cursor dl = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?", new String[] { exhibitorServerId, handouts.getString(1) });
			boolean exists = dl.moveToFirst();
			// No row gives (false, false), a row whose completed is NULL reads as 0 and gives
			// loading (true, false), and completed = 1 gives (false, true); e.g. a waiting
			// download of handout rowid 7 runs setButtonLoading("handout_7", true, false).
			boolean done = exists && dl.getInt(0) == 1;
			dl.close();
			// "handout_" + rowid matches the ITEMID that resourceList gives each handout row.
			sidebar.executeUiJavascript(activity, "Template.setButtonLoading(\"handout_" + handouts.getLong(0) + "\", " + (exists && !done) + ", " + done + ");");
		}
		handouts.close();
	}

	public void updateBookmarkUI() {
		if (sidebar != null) {
			sidebar.toggleButton("add_favorite", UserDatabase.isExhibitorBookmarked(activity, exhibitorRowId), CAPTION_CONTEXT);
		}
	}

	public void updateVisitedUI() {
		if (sidebar != null) {
			sidebar.toggleButton("mark_visited", UserDatabase.isExhibitorVisited(activity, exhibitorServerId), CAPTION_CONTEXT);
		}
	}

	/**
	 * Only a hosting activity that implements the listener hears of the change, e.g. so a list
	 * pane can show the new bookmark or visit; others get nothing.
	 */
	private void exhibitorUpdated() {
		if (activity instanceof ExhibitorsListFragment.OnExhibitorUpdatedListener) {
			((ExhibitorsListFragment.OnExhibitorUpdatedListener) activity).onExhibitorUpdatedUpdated(this, exhibitorServerId);
		}
	}

	/**
	 * Returning false for any other host leaves the URL to the regular handling.
	 */
	public boolean overrideUrl(WebView view, String url) {
		String host = Uri.parse(url).getHost();
		if ("toggleBookmark".equals(host)) {
			UserDatabase.toggleExhibitorBookmark(activity, exhibitorServerId);
			// The spoken text is chosen after the toggle, from the new state.
			speakText(UserDatabase.isExhibitorBookmarked(activity, exhibitorRowId) ? "Exhibitor Bookmarked" : "Exhibitor Unbookmarked");
			updateBookmarkUI();
			exhibitorUpdated();
		} else if ("toggleVisit".equals(host)) {
			UserDatabase.toggleExhibitorVisited(activity, exhibitorServerId);
			speakText(UserDatabase.isExhibitorVisited(activity, exhibitorServerId) ? "Exhibitor Visited" : "Exhibitor Not Visited");
			updateVisitedUI();
			exhibitorUpdated();
		} else if ("notes".equals(host)) {
			Bundle args = new Bundle();
			args.putString("type", "exhibitor");
			args.putString("linkedId", exhibitorServerId);
			args.putString("linkedName", exhibitorName);
			args.putLong("exhibitorId", exhibitorRowId);
			Fragment notes = new NotesFragment();
			notes.setArguments(args);
			addFragment(this, notes);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The menu for the exhibitor handout at url: Open (downloaded) or Download, Stream (mp3), Email
	 * and notes (pdf). Nothing opens when no exhibitor handout has that url.
	 */
	public static void handleHandoutAction(Activity activity, final String url, Fragment currentFragment) {
		final Context ctx = activity;
		// The join also gives the exhibitor serverId and name, which key the download row and
		// title the email.
		Cursor handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitorHandouts.serverId, exhibitors.serverId, exhibitorHandouts.name, exhibitors.name FROM exhibitorHandouts "
				+ "INNER JOIN exhibitors ON exhibitors.rowid = exhibitorHandouts.exhibitorId WHERE exhibitorHandouts.permalink = ?", new String[] { url });
		if (!handout.moveToFirst()) {
			handout.close();
			return;
		}
		final String handoutId = handout.getString(0);
		final String exhibitorId = handout.getString(1);
		final String handoutName = handout.getString(2);
		final String exhibitorName = handout.getString(3);
		handout.close();
		// Decided by the URL ending, ignoring case, e.g. ".../Guide.PDF" counts as pdf; a URL with
		// a query after the extension matches neither.
		final boolean pdf = url.toLowerCase().endsWith("pdf");
		final boolean mp3 = url.toLowerCase().endsWith("mp3");

		ArrayList<String> items = new ArrayList<String>();
		ArrayList<OnClickListener> listeners = new ArrayList<OnClickListener>();
		// No row offers Download, a finished row offers Open, and a row still in progress adds
		// neither, so a waiting download shows only the remaining items.
		Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, localPath FROM userDownloads WHERE owningServerId = ? AND id = ?", new String[] { exhibitorId, handoutId });
		if (!dl.moveToFirst()) {
			items.add(SyncEngine.localizeString(ctx, "Download", "Download", CAPTION_CONTEXT));
			listeners.add(new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					downloadHandout(ctx, exhibitorId, exhibitorName, handoutId, handoutName, url);
				}
			});
		} else if (dl.getInt(0) == 1) {
			final File file = new File(dl.getString(1));
			items.add(SyncEngine.localizeString(ctx, "Open", "Open", CAPTION_CONTEXT));
			listeners.add(new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					UserDatabase.logAction(ctx, "Opening Exhibitor Handout", exhibitorId, handoutId);
					ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
					Utils.openFile(ctx, Uri.fromFile(file), mp3 ? "audio/mp3" : "application/pdf", CAPTION_CONTEXT);
				}
			});
		}
		dl.close();
		if (mp3) {
			items.add(SyncEngine.localizeString(ctx, "Stream", "Stream", CAPTION_CONTEXT));
			listeners.add(new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					UserDatabase.logAction(ctx, "Opening Exhibitor Handout", exhibitorId, handoutId);
					// Streams the remote URL directly, without downloading it.
					Utils.openFile(ctx, Uri.parse(url), "audio/*", CAPTION_CONTEXT);
				}
			});
		}
		items.add(SyncEngine.localizeString(ctx, "Email", "Email", CAPTION_CONTEXT));
		listeners.add(new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				UserDatabase.logAction(ctx, "Emailing Exhibitor Handout", exhibitorId, handoutId);
				Intent i = new Intent(Intent.ACTION_VIEW);
				// No recipient; subject "<handout> from <exhibitor>" and the URL as body are
				// percent-encoded to fit the mailto URI.
				i.setData(Uri.parse("mailto:?subject=" + Uri.encode(handoutName + " from " + exhibitorName) + "&body=" + Uri.encode(url)));
				ctx.startActivity(i);
			}
		});
		if (pdf && SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true)) {
			items.add(PDFViewer.getHandoutButtonText(ctx, handoutId, "exhibitor", CAPTION_CONTEXT));
			listeners.add(new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
					PDFViewer.handlePDFAction(ctx, handoutId, "exhibitor");
				}
			});
		}
		// items and listeners pair up by index, which is why every option above adds one of each.
		Utils.showHandoutMenu(ctx, items, listeners);
	}

	/** While exhibitor handouts are locked, the download waits for the unlock to grant them. */
	private static void downloadHandout(final Context ctx, final String exhibitorId, final String exhibitorName, final String handoutId, final String handoutName, final String url) {
		final Runnable download = new Runnable() {
			public void run() {
				UserDatabase.logAction(ctx, "Downloading Exhibitor Handout", exhibitorId, handoutId);
				DownloadsManager.addDownload(ctx, "exhibitorHandout", exhibitorId, exhibitorName, handoutId, handoutName, url);
			}
		};
		// When locked, the download runs only if the unlock result lists exhibitorHandouts in
		// newFeatures; a null list or other features queue nothing. When unlocked, it is queued
		// only once onConnectionEstablished fires.
		if (SyncEngine.isFeatureLocked(ctx, "exhibitorHandouts", false)) {
			SyncEngine.handleUnlock(ctx, "exhibitorHandouts", new SyncEngine.UnlockDelegate() {
				public void unlockFinished(Context context, Boolean success, String[] newFeatures) {
					for (String feature : newFeatures == null ? new String[0] : newFeatures) {
						if ("exhibitorHandouts".equals(feature)) {
							download.run();
						}
					}
				}
			});
		} else {
			ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
				public void onConnectionEstablished() {
					download.run();
				}
			});
		}
	}

	private static String mapUrl(String scheme, Cursor booth) {
		return scheme + "://map?map=" + Uri.encode(booth.getString(2)) + "&booth=" + Uri.encode(booth.getString(0));
	}

	private class InitializeExhibitorDetailTask extends AsyncTask<Void, Void, String> {
		/**
		 * Set in doInBackground before any helper below writes into it.
		 */
		private Template tpl;

		@Override
		public void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected String doInBackground(Void... params) {
			exhibitorRowId = getArguments().getLong("id");
			String rowId = Long.toString(exhibitorRowId);
			language = SyncEngine.getLanguage(activity);
			String scheme = SyncEngine.urlscheme(activity);
			Cursor e = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, name, description, logoURL FROM exhibitors WHERE rowid = ?", new String[] { rowId });
			e.moveToFirst();
			exhibitorServerId = e.getString(0);
			exhibitorName = getTranslation("name", e.getString(1));
			String description = getTranslation("description", e.getString(2));
			String logo = e.getString(3);
			e.close();
			setTimedId(exhibitorServerId);
			setActionBarTitle(SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", CAPTION_CONTEXT));

			tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, exhibitorServerId);
			tpl.assign("DETAILTYPE", "exhibitor");
			tpl.assign("NAME", exhibitorName);

			// the exhibitor's booths that lie in a place; the first is the sidebar's map target
			Cursor booths = FMDatabase.getDatabase(activity).rawQuery("SELECT booths.serverId, booths.number, places.serverId, places.name, places.rowid FROM booths "
					+ "INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid INNER JOIN places ON places.rowid = booths.placeId "
					+ "WHERE boothExhibitors.exhibitorId = ? ORDER BY booths.number", new String[] { rowId });
			// If building the sidebar throws, the error is reported and the main page is still
			// built.
			try {
				sidebar = new TemplateSidebar(activity, tpl, "exhibitor", webView);
				sidebar.setUrlVariable("SERVERID", exhibitorServerId);
				sidebar.setUrlVariable("URLSCHEME", scheme);
				if (UserDatabase.isExhibitorBookmarked(activity, exhibitorRowId)) {
					sidebar.addClassOverride("add_favorite", "toggled");
				}
				if (UserDatabase.isExhibitorVisited(activity, exhibitorServerId)) {
					sidebar.addClassOverride("mark_visited", "toggled");
				}
				// The first booth in booth-number order is the directions target; with no booth
				// the directions button is hidden.
				if (booths.moveToFirst()) {
					sidebar.setUrlOverride("get_directions", mapUrl(scheme, booths));
				} else {
					sidebar.setVisible("get_directions", false);
				}
				sidebar.parse(CAPTION_CONTEXT);
			} catch (Exception ex) {ex.printStackTrace(); Rollbar.reportException(ex);}

			tpl.assign("SECTIONCLASS", "heading");
			if (logo != null && logo.trim().length() > 0) {
				// A cached local copy is used when present; otherwise caching starts and this page
				// shows the remote URL.
				Uri local = ImageCaching.localURLForURL(activity, logo, false);
				if (local == null) {
					ImageCaching.cacheURL(activity, logo, null);
				}
				tpl.assign("IMAGEURL", local == null ? logo : local.toString());
				// Inner blocks are parsed before the item that encloses them, so the item picks
				// them up.
				tpl.parse("main.content.section.item.image");
				tpl.parse("main.content.section.item");
			}
			tpl.assign("TEXT", exhibitorName);
			tpl.parse("main.content.section.item.title");
			tpl.parse("main.content.section.item");
			// The sidebar step moved the cursor to the first row, so it is rewound for the loop to
			// see every booth.
			booths.moveToPosition(-1);
			while (booths.moveToNext()) {
				tpl.assign("BTNCLASS", "disclosed");
				tpl.assign("BTNURL", mapUrl(scheme, booths));
				tpl.assign("BTNTEXT", SyncEngine.localizeString(activity, "Booth", "Booth", CAPTION_CONTEXT) + " " + booths.getString(1)
						+ " - " + Utils.getPlaceTranslation(activity, "name", booths.getString(3), language, booths.getString(4)));
				tpl.parse("main.content.section.item.link");
				tpl.parse("main.content.section.item");
			}
			booths.close();
			tpl.parse("main.content.section");
			// Reset so later sections do not take the heading class.
			tpl.assign("SECTIONCLASS", "");

			if (description != null && description.trim().length() > 0) {
				heading("Description");
				tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, description, 2));
				tpl.parse("main.content.section.item.paragraph");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
			}

			Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT categories.serverId, categories.name, categories.rowid FROM categories INNER JOIN exhibitorCategories "
					+ "ON exhibitorCategories.categoryId = categories.rowid WHERE exhibitorCategories.exhibitorId = ? AND categories.hide = 0 ORDER BY upper(categories.name)", new String[] { rowId });
			// getCount, not moveToFirst, tests for rows so the loop below still starts at the
			// first row.
			if (c.getCount() > 0) {
				heading("Categories");
				while (c.moveToNext()) {
					listItem("", "disclosed", scheme + "://exhibitors?category=" + Uri.encode(c.getString(0)),
							Utils.getCategoryTranslation(activity, "name", c.getString(1), language, c.getString(2)));
				}
				endList();
			}
			c.close();

			c = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, name, image_url, rowid FROM products WHERE exhibitorId = ? ORDER BY upper(name)", new String[] { rowId });
			if (c.getCount() > 0) {
				heading("Products");
				while (c.moveToNext()) {
					if (c.getString(2) != null && c.getString(2).length() > 0) {
						// The thumbnail is parsed into the row before listItem parses the row
						// itself.
						tpl.assign("THUMBURL", c.getString(2));
						tpl.parse("main.content.section.item.list.list_item.thumbnail");
					}
					listItem("", "disclosed", scheme + "://product?product=" + Uri.encode(c.getString(0)),
							Utils.getProductTranslation(activity, "name", c.getString(1), language, c.getString(3)));
				}
				endList();
			}
			c.close();

			Cursor videos = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid, name, permalink FROM exhibitorVideos WHERE exhibitorId = ? ORDER BY name COLLATE NOCASE", new String[] { rowId });
			// Handouts with no permalink or whose removeAfter (epoch seconds) is not after now are
			// left out; removeAfter equal to the current second already hides one.
			Cursor handouts = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid, name, permalink FROM exhibitorHandouts WHERE exhibitorId = ? AND permalink IS NOT NULL "
					+ "AND (removeAfter IS NULL OR removeAfter > ?) ORDER BY name COLLATE NOCASE", new String[] { rowId, Long.toString(System.currentTimeMillis() / 1000) });
			// The section appears when either list has rows; resourceList skips an empty one.
			if (videos.getCount() > 0 || handouts.getCount() > 0) {
				heading("Resources");
				resourceList(videos, "Videos", "video_", scheme + "://video?url=");
				resourceList(handouts, "Handouts", "handout_", scheme + "://handout?type=exhibitor&url=");
				tpl.parse("main.content.section");
			}
			videos.close();
			handouts.close();
			tpl.parse("main.content");
			return finishParsingTemplate(tpl);
		}

		/**
		 * Adds a localized heading item to the current section; the caller or endList closes the
		 * section.
		 */
		private void heading(String text) {
			tpl.assign("TEXT", SyncEngine.localizeString(activity, text, text, CAPTION_CONTEXT));
			tpl.parse("main.content.section.item.heading");
			tpl.parse("main.content.section.item");
		}

		/**
		 * Parses one row into the open list; ITEMID is empty for plain rows and carries the button
		 * id for resource rows.
		 */
		private void listItem(String itemId, String buttonClass, String url, String text) {
			tpl.assign("ITEMID", itemId);
			tpl.assign("BTNCLASS", buttonClass);
			tpl.assign("ITEMURL", url);
			tpl.assign("LINEONE", text);
			tpl.parse("main.content.section.item.list.list_item.lineone");
			tpl.parse("main.content.section.item.list.list_item");
		}

		/**
		 * Closes the list, then its item, then the section, innermost first.
		 */
		private void endList() {
			tpl.parse("main.content.section.item.list");
			tpl.parse("main.content.section.item");
			tpl.parse("main.content.section");
		}

		/** An accordion of rows (rowid, name, url); the page later sets each button's download state. */
		private void resourceList(Cursor rows, String title, String idPrefix, String urlPrefix) {
			if (rows.getCount() == 0) {
				return;
			}
			tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(activity, title, title, CAPTION_CONTEXT));
			tpl.parse("main.content.section.item.list_accordion_button");
			tpl.parse("main.content.section.item");
			// Set only for the accordion list and cleared afterwards so later lists are plain.
			tpl.assign("LISTCLASS", "btn_list-accordion");
			while (rows.moveToNext()) {
				// The permalink is encoded onto the prefix, e.g. "a b.pdf" gives ...url=a%20b.pdf.
				listItem(idPrefix + rows.getLong(0), "download", urlPrefix + Uri.encode(rows.getString(2)), rows.getString(1));
			}
			tpl.parse("main.content.section.item.list");
			tpl.parse("main.content.section.item");
			tpl.assign("LISTCLASS", "");
		}

		@Override
		public void onPostExecute(String html) {
			// downloadsChanged runs once here because download rows that already existed produce
			// no notification.
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			if (sidebar != null) {
				sidebar.setTemplateLoaded(activity);
			}
			rebuildActionBarMenuItems();
			downloadsChanged();
		}
	}
}
