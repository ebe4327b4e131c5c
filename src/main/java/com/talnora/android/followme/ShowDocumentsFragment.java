/*
 * Lists the documents of one type from the local database, either all of them, those in one
 * category, or a single document by row id. When neither a category nor an id is given, it first
 * adds one tappable header row per distinct category, and each opens a nested copy of this
 * fragment filtered to that category. An AsyncTask reads the arguments and logs the visit, then on
 * the UI thread builds a cursor-backed adapter. Each row looks up its download state in the user
 * database to show a disclosure arrow, a progress spinner or a PDF icon. Taps open a per-document
 * action menu, long presses on downloaded items offer deletion, and download events between
 * onStart and onStop rebuild the list.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShowDocumentsFragment extends TimedFragment implements AdapterView.OnItemClickListener, DownloadsManager.DownloadListener, AdapterView.OnItemLongClickListener {
	private ShowDocumentsAdapter adapter;
	private String type, category;
	/**
	 * -1 means no single document was requested; only non-negative values select the by-id query.
	 */
	private long documentId = -1;
	/**
	 * Stays true once the category headers are added, so later runs of init from downloadsChanged
	 * don't add the same header rows again.
	 */
	private boolean categoriesAdded;
	/**
	 * Holds one flag per cursor row and is reallocated with each new cursor; getView fills it as
	 * rows are drawn.
	 */
	private boolean[] downloaded;
	public static final String TAG = "ShowDocumentsFragment";
	DisplayImageOptions options;
	ImageLoader imageLoader;
	String disclosureIconPath;

	public ShowDocumentsFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.show_documents);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Show Documents");
		init();
	}

	private void init() {
		// Each call starts a new task, and that task replaces the list's adapter when it finishes.
		new InitializeDocumentsTask().execute();
	}

	private class InitializeDocumentsTask extends AsyncTask<Void, Void, Void> {

		@Override
		public void onPreExecute() {
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			options = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		}

		@Override
		protected Void doInBackground(Void... params) {
			Bundle extras = getArguments();
			// A "category" argument takes precedence; "id" is read only when no category is
			// present.
			type = extras.getString("type");
			if (extras.containsKey("category")) {
				category = extras.getString("category");
			} else if (extras.containsKey("id")) {
				documentId = extras.getLong("id");
			}

			// The type comparison ignores case, so "Daily" and "DAILY" also get the dailies title
			// and log label.
			if (type != null && type.toLowerCase().equals("daily")) {
				setActionBarTitle(SyncEngine.localizeString(activity, "Show Dailies"));
				UserDatabase.logAction(activity, 
						SyncEngine.localizeString(activity, "Dailies List"), 
						category);
			} else {
				setActionBarTitle(SyncEngine.localizeString(activity, "Show Documents"));
				UserDatabase.logAction(activity,
						SyncEngine.localizeString(activity, "Documents List"),
						category);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void v) {			
			// Headers appear only for the unfiltered list: no category, no document id, and not
			// yet added.
			if ((category == null || category.length() == 0) && documentId < 0 && !categoriesAdded) {
				categoriesAdded = true;
				addCategories();
			}
			setupList();

			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			lv.setOnItemClickListener(ShowDocumentsFragment.this);
			lv.setOnItemLongClickListener(ShowDocumentsFragment.this);
			registerForContextMenu(lv);
		}

		private void setupList() {
			String documentsQuery;
			String[] parameters;
			// The literal "all" is treated like no category and falls through to the by-type
			// query. For example, category "Sales" uses the join and matches documents tagged
			// "Sales" at any of the three category levels, while documentId 5 with no category
			// returns just row 5.
			if (category != null 
					&& category.length() > 0 
					&& !category.equals("all")) {
				documentsQuery = "SELECT d.rowid as _id, d.name, d.url FROM documents d INNER JOIN documentCategories dc ON d.rowid = dc.documentId WHERE type = ? AND (dc.level1 = ? OR dc.level2 = ? OR dc.level3 = ?) ORDER BY name";
				parameters = new String[] { type , category , category , category };
			} else if (documentId > -1) {
				documentsQuery = "SELECT rowid as _id, name, url FROM documents WHERE rowid = ?";
				parameters = new String[] { String.valueOf(documentId) };
			} else {
				documentsQuery = "SELECT rowid as _id, name, url FROM documents WHERE type = ? ORDER BY name";
				parameters = new String[] { type };
			}
			// The old adapter is kept so its cursor can be closed only after the new adapter is
			// installed, and the list is never bound to a closed cursor.
			ShowDocumentsAdapter oldAdapter = adapter;
			Cursor documents = FMDatabase.getDatabase(activity).rawQuery(documentsQuery, parameters);
			downloaded = new boolean[documents.getCount()];
			adapter = new ShowDocumentsAdapter(activity, documents);
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			// On the first run there is no previous adapter and nothing to close.
			if (oldAdapter != null) {
				oldAdapter.doc.close();
			}
		}

		private void addCategories() {
			List<String> categories = getAllDocumentCategories();
			if (!categories.isEmpty()) {
				ListView listView = (ListView) findViewById(android.R.id.list);
				// The loop variable shadows the fragment's category field; the click handler reads
				// the category back from the view's tag, not from this variable.
				for (String category : categories) {
					View categoryView = ListUtils.getListLayout(activity);
					TextView text = (TextView) categoryView.findViewById(R.id.list_complex_title);
					text.setText(category);
					ListUtils.enforceTextSizeLimits(activity, text);
					categoryView.setTag(category);
					View.OnClickListener clickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle args = new Bundle();
							args.putString("category", (String)v.getTag());
							args.putString("type", type);
							ShowDocumentsFragment showDocumentsFragment = new ShowDocumentsFragment();
							showDocumentsFragment.setArguments(args);
							// Without a launcher activity, tapping a category does nothing.
							if (activity != null && activity instanceof FragmentLauncher) {
								((PanesActivity) activity).addFragment(ShowDocumentsFragment.this, showDocumentsFragment);
							}
						}
					};
					categoryView.setOnClickListener(clickListener);
					listView.addHeaderView(categoryView);
				}

				View separator = ListUtils.getListSeparator(activity);
				TextView text = (TextView) separator.findViewById(R.id.list_header_title);
				if (type != null && type.toLowerCase().equals("daily")) {
					text.setText("All " + SyncEngine.localizeString(activity, "Show Dailies"));
				} else {
					text.setText("All " + SyncEngine.localizeString(activity, "Show Documents"));
				}
				ListUtils.enforceTextSizeLimits(activity, text);
				// The separator colour comes from the "section-header" entry of the default list
				// metrics.
				separator.setBackgroundColor(Color.parseColor(SyncEngine.getListMetrics(activity, "default").optJSONObject("section-header").optString("background-color")));
				// The listener is empty, so tapping the separator has no effect.
				View.OnClickListener clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				};
				separator.setOnClickListener(clickListener);
				separator.setMinimumHeight(0);
				listView.addHeaderView(separator);
			}
		}

		private List<String> getAllDocumentCategories() {
			List<String> categories = new ArrayList<String>();
			// The LEFT JOIN keeps documents with no category rows; their level columns come back
			// null and are skipped below.
			String query = "SELECT level1, level2, level3"
					+ " FROM documents d"
					+ " LEFT JOIN documentCategories dc"
					+ " ON d.rowid = dc.documentId" 
					+ " WHERE d.type = ?";
			Cursor documents = FMDatabase.getDatabase(activity).rawQuery(query,
					new String[] { type });
			// Collects every non-null, non-empty value from all three levels into one flat list
			// with duplicates removed, then sorts it. For example, rows (A, B, null) and (A, C, B)
			// give [A, B, C].
			while(documents.moveToNext()) {
				String category = documents.getString(0);
				if (!documents.isNull(0)
						&& category.length() > 0
						&& !categories.contains(category)) {
					categories.add(category);
				}

				category = documents.getString(1);
				if (!documents.isNull(1)
						&& category.length() > 0
						&& !categories.contains(category)) {
					categories.add(category);
				}

				category = documents.getString(2);
				if (!documents.isNull(2)
						&& category.length() > 0
						&& !categories.contains(category)) {
					categories.add(category);
				}
			}
			documents.close();
			Collections.sort(categories);
			return categories;
		}
	}

	@Override
	public void downloadsChanged() {
		// Rebuilding through init replaces the adapter and cursor, so the rows pick up the new
		// download state.
		init();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id is the document rowid, which the adapter returns from column 0 of its cursor.
		Cursor doc = FMDatabase.getDatabase(activity).rawQuery(
				"SELECT url FROM documents WHERE rowid = ?", new String[] { Long.toString(id) });
		doc.moveToFirst();

		handleDocumentAction(activity, doc.getString(0));
		doc.close();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Header rows arrive with a negative id, so they query with an empty string instead of
		// reading the cursor. Other rows match on the url in column 2 of the adapter's cursor.
		Cursor c = UserDatabase.getDatabase(activity).rawQuery(
				"SELECT rowid FROM userDownloads WHERE completed = 1 AND url = ?", new String[] { id < 0 ? "" : ((Cursor) parent.getItemAtPosition(position)).getString(2) });
		if (c.moveToFirst()) {
			final String downloadId = c.getString(0);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// The dialog has only a Delete button, which removes the file and redraws the visible
			// rows.
			builder.setTitle(
					SyncEngine.localizeString(activity, SyncEngine.localizeString(activity, "What would you like to do?")));

			builder
			.setPositiveButton(SyncEngine.localizeString(activity, "Delete"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DownloadsManager.deleteDownloadedFile(downloadId, activity);
					ListView lv = (ListView)parentView.findViewById(android.R.id.list);
					lv.invalidateViews();
				}
			});

			builder.show();
		}
		c.close();

		// Returns false, leaving the long press unconsumed.
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The listener is registered only while the fragment is started, so downloadsChanged does
		// not rebuild the list while it is stopped.
		DownloadsManager.addListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		DownloadsManager.removeListener(this);
	}

	private class ShowDocumentsAdapter extends BaseAdapter {
		Context ctx;
		Cursor doc;

		public ShowDocumentsAdapter(Context ctx, Cursor c) {
			this.ctx = ctx;
			doc = c;
		}

		/**
		 * Counts only the cursor's rows; the category and separator headers are added through
		 * ListView.addHeaderView.
		 */
		public int getCount() {
			return doc.getCount();
		}

		public Object getItem(int position) {
			// Returns the cursor itself, moved to the position, so callers read columns such as
			// the url at index 2 directly from it.
			doc.moveToPosition(position);
			return doc;
		}

		public long getItemId(int position) {
			doc.moveToPosition(position);
			return doc.getInt(0);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder holder;
			
			// The disclosure icon is loaded only when a new row view is created; recycled views
			// keep the image from their first load.
			if (convertView == null) {
				convertView = ListUtils.getListLayout(this.ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
				holder.listImage = (ImageView) convertView.findViewById(com.facebook.android.R.id.button);
				holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, holder.arrow, options);
				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}


			ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.progressRight);
			progressBar.setIndeterminate(true);
			
			boolean showProgressBar = false;
			if (doc.moveToPosition(position)) {
				holder.listTitle.setText(doc.getString(1));
				ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
				
				// Download state is looked up by document name. completed = 1 sets the flag and
				// shows the arrow, any other completed value shows the spinner, and no row clears
				// the flag.
				Cursor c = UserDatabase.getDatabase(ctx).rawQuery(
						"SELECT rowId, completed FROM userDownloads WHERE name = ?", new String[] {doc.getString(1)});
				if (c.moveToFirst()) {
					if (c.getInt(1) == 1) {
						downloaded[position] = true;
						holder.arrow.setVisibility(View.VISIBLE);
					} else { // download in progress
						showProgressBar = true;
						holder.arrow.setVisibility(View.GONE);
					}
				} else { // not downloaded
					downloaded[position] = false;
					holder.arrow.setVisibility(View.GONE);
				}
				c.close();

				// Only urls ending exactly in ".pdf" get the PDF icon; the check is
				// case-sensitive.
				if (doc.getString(2) != null && doc.getString(2).endsWith(".pdf")) {
					ImageView button = (ImageView) convertView.findViewById(com.facebook.android.R.id.button);
					button.setImageResource(R.drawable.pdf);
					button.setVisibility(View.VISIBLE);
				} else {
					holder.listImage.setVisibility(View.GONE);
				}
			}

			if (showProgressBar) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	Handler handler = new Handler(); 
	/**
	 * Builds a menu for the document with the given url. It offers Open when a download row has a
	 * non-null completed value, Download when there is no download row, and then always Email,
	 * plus a note-taking item when that feature is enabled. If no document has this url, nothing
	 * is shown.
	 */
	public void handleDocumentAction(final Context ctx, final String url) {
		Cursor handout =
				FMDatabase.getDatabase(ctx).rawQuery("SELECT documents.serverId, " +
						" documents.url, documents.name, documents.rowId " +
						" FROM documents WHERE url = ?",
						new String[]{url});

		if(handout.moveToFirst()) {
			final String documentId = handout.getString(0);
			final String permalink = handout.getString(1);
			final String name = handout.getString(2);
			ArrayList<String> menuItems = new ArrayList<String>();
			// Labels and listeners are appended in pairs, which keeps the two lists the same
			// length and in the same order.
			final ArrayList<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();

			final String u = url;

			String[] downloadQuery = {u};
			Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", downloadQuery);
			if (dl.moveToFirst()) {
				// A download row whose completed is null gets neither Open nor Download.
				if (!dl.isNull(0)) { // completed (might be 0)
					dl.getString(1);
					final String localPath = dl.getString(2);
					menuItems.add(SyncEngine.localizeString(ctx, "Open"));
					listeners.add(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Logging failures are swallowed so they cannot stop the document
								// from opening.
								UserDatabase.logAction(ctx, "Opening Document Handout", documentId);
							} catch (Exception e) {
								// no-op
							}
							try {
								Intent i = new Intent(Intent.ACTION_VIEW);
								File file = new File(localPath);
								i.setDataAndType(Uri.fromFile(file), "application/pdf");
								disableSplashScreen();
								ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
							} catch (Exception e) {
								new AlertDialog.Builder(ctx)
								.setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found"))
								.setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
								.setNegativeButton(SyncEngine.localizeString(ctx, "OK", "OK"), null).create()
								.show();
							}
						}
					});
				}
			} else {
				// not downloaded or in process
				menuItems.add(SyncEngine.localizeString(ctx, "Download"));
				listeners.add(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The download is queued only after the connectivity callback reports a
						// connection.
						ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
							@Override
							public void onConnectionEstablished() {
								UserDatabase.logAction(ctx, "Downloading Show Document", documentId);
								DownloadsManager.addDownload(ctx, "document", documentId, null, documentId, name, url);
								
								ListView lv = (ListView)parentView.findViewById(android.R.id.list);
								// The view may be gone by the time the connectivity callback
								// fires, so a missing list is skipped.
								if (lv != null) {
									lv.invalidateViews();
								}
							}
						});
					}
				}); 
			}
			dl.close();

			// email link
			menuItems.add(SyncEngine.localizeString(ctx, "Email"));
			listeners.add(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					UserDatabase.logAction(ctx, "Emailing Show Document", documentId);
					disableSplashScreen();
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Name and url are percent-encoded, so a name like "Q&A Guide" becomes
					// "Q%26A%20Guide" and cannot break the query string.
					i.setData(Uri.parse("mailto:?subject=" + Uri.encode(name) + "&body=" + Uri.encode(permalink)));
					ctx.startActivity(i);
				}
			});

			if (SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true)) {
				menuItems.add(PDFViewer.getHandoutButtonText(ctx, documentId, "document"));
				listeners.add(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						disableSplashScreen();
						PDFViewer.handlePDFAction(ctx, documentId, "document");
					}
				});
			}

			Utils.showHandoutMenu(ctx, menuItems, listeners);
		}
		handout.close();
	}
}
