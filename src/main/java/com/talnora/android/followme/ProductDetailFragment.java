/*
 * Shows one product's detail page in a WebView and turns the page's custom-scheme links into
 * native actions. An AsyncTask reads the product, its exhibitor, description, categories, videos,
 * handouts and pictures from the local databases and fills a Template in the background, then
 * loads the finished HTML on the main thread. The same task sets the fields the rest of the class
 * reads: server id, row id, sidebar, language, detail interface and the notes list. Link taps
 * reach overrideUrl, which parses the query into parameters and dispatches to bookmark, video,
 * handout or picture handlers that build dialogs or menus from database rows. Download changes and
 * handout-note broadcasts later update single buttons in the loaded page through JavaScript calls.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.talnora.android.followme.ConnectivityCheck.ConnectivityDeterminedListener;
import com.talnora.android.followme.Template.DetailInterface;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Fragment for a single product that acts as its own URL listener and download listener; it
 * registers for download events only between onStart and onStop.
 */
public class ProductDetailFragment extends FMTemplateFragment implements TranslationInterface,
		FMTemplateFragment.URLListener, DownloadsManager.DownloadListener {
	public final static String TAG = "ProductDetailFragment";
	/**
	 * Local broadcast action; the receiver below reads an "id" extra holding the handout row id
	 * and marks element "handout_<id>" in the page.
	 */
	public static final String HANDOUT_NOTES_UPDATED = "productHandoutNotesUpdated";
	/**
	 * Context passed to the template theme, the sidebar and the localized-string lookups for this
	 * screen.
	 */
	public static final String CAPTION_CONTEXT = "Products";
	/**
	 * Created in the init task's background step; the notes receiver uses it to add adornments, so
	 * it is null until that task has run.
	 */
	private DetailInterface detailInterface;
	long id;
	String chevronUrl = "file:///android_asset/chevron.png";
	/**
	 * Read from SyncEngine in the init task and passed to the product and exhibitor translation
	 * lookups.
	 */
	String language; // language code for translations

	/**
	 * Built and parsed during the init task; after a bookmark toggle it is used again to flip the
	 * favorite button.
	 */
	private TemplateSidebar sidebar;

	/**
	 * Row ids of "product" handouts that have user notes, loaded once per init; a handout whose
	 * row id is in this list gets a notes adornment in the page.
	 */
	List<Long> handoutsWithNotes;

	/**
	 * Local rowid taken from the "id" argument; it keys the productVideos, productHandouts,
	 * productPictures and productCategories queries.
	 */
	long productRowId;

	/**
	 * The product's serverId, set in the init task; bookmarks, translations and download lookups
	 * use it, and handleHandouts does nothing while it is still null.
	 */
	private String productServerId;

	/**
	 * Sets the inherited fragment tag and marks the fragment as not belonging in the left pane.
	 */
	public ProductDetailFragment() {
		super();
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	/**
	 * Builds a detail fragment from link parameters by mapping the "product" parameter, a
	 * serverId, to the local rowid, which becomes the "id" argument the init task reads. Returns
	 * null when no product row matches, so callers must handle a missing fragment; for example
	 * {"product": "p42"} with no row "p42" yields null.
	 */
	public static TimedFragment handleProductAction(Context ctx, HashMap<String, String> parameters) {
		TimedFragment productDetail = null;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM products WHERE serverId = ?", new String[] {
			parameters.get("product")
		});
		// The cursor is closed on both branches; in the match branch the rowid is read before the
		// close.
		if (!c.moveToFirst()) {
			c.close();
		}
		else {

			Bundle args = new Bundle();
			args.putLong("id", c.getLong(0));
			c.close();

			productDetail = new ProductDetailFragment();
			productDetail.setArguments(args);
		}
		return productDetail;
	}

	/**
	 * Registers the hooks before init is called, so the URL listener and the receiver are in place
	 * before the page is built.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTimedAction("Product Item Detail");
		setUseActiveFragmentMenuOnly(true);
		setURLListener(this);

		// Registered against the activity and removed in onDestroy, so note updates reach the page
		// for as long as the fragment exists after creation.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
				new IntentFilter(HANDOUT_NOTES_UPDATED));

		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}

	/**
	 * Because listening is limited to the started state, downloadsChanged refreshes buttons only
	 * while the fragment is started.
	 */
	public void onStart() {
		DownloadsManager.addListener(this);
		super.onStart();
	}

	public void onStop() {
		DownloadsManager.removeListener(this);
		super.onStop();
	}

	/**
	 * Any change in the download list re-reads the state of every handout and video of this
	 * product, not only the item that changed.
	 */
	public void downloadsChanged() {
		handleHandouts();
	}

	/**
	 * Runs once the page has finished loading and triggers the product-template help item.
	 */
	public void onLoadFinished(WebView webView, String url) {
		helpManager.trigger("ch_tmpl_product");
	}

	/**
	 * Reacts to HANDOUT_NOTES_UPDATED by adding the notes adornment to the matching handout
	 * button; the element id is the same ITEMID pattern the init task writes, so an "id" of "12"
	 * targets "handout_12".
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(HANDOUT_NOTES_UPDATED)) {
				String itemId = intent.getExtras().getString("id");
				detailInterface.addHandoutNotesAdornment("handout_" + itemId);
			}
		}
	};

	/**
	 * Starts the background build; onPreExecute shows the loading dialog and onPostExecute loads
	 * the HTML.
	 */
	protected void init() {
		new InitializeProductDetailTask().execute();
	}

	/**
	 * Created with the fragment, so posted work runs on the thread that constructed it;
	 * handleHandouts does its database reads and WebView calls through it.
	 */
	Handler handler = new Handler();

	/**
	 * Syncs each handout and video button in the loaded page with the userDownloads table by
	 * calling Template.setButtonLoading in the page's script. The work is posted rather than run
	 * directly, so it happens on the handler's thread whichever thread reports the download
	 * change.
	 */
	private void handleHandouts() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Guards calls made before the init task has set the server id, for example a
				// download event that arrives while the page is still being built.
				if (productServerId == null) {
					return;
				}
				// Handouts are matched by product serverId and ordered by title without regard to
				// case; each handout row id is then looked up in userDownloads under the same
				// owning server id.
				Cursor productHandouts = FMDatabase.getDatabase(activity).rawQuery(
						"SELECT productHandouts.rowid as id FROM productHandouts INNER JOIN products "
								+ "ON productHandouts.productId = products.rowid WHERE products.serverId = ? "
								+ " ORDER BY productHandouts.title COLLATE NOCASE",
						new String[] {
							productServerId
						});
				while (productHandouts.moveToNext()) {
					String handoutId = Integer.toString(productHandouts.getInt(0));
					Cursor c = UserDatabase.getDatabase(activity).rawQuery(
							"SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?", new String[] {
									productServerId, handoutId
							});
					// A row with completed = 1 counts as finished, any other row as still in
					// progress, and no row as not downloaded; the two flags passed to the script
					// encode these three states.
					if (c.moveToFirst()) {
						if (c.getInt(0) == 1) {
							webView.loadUrl("javascript:Template.setButtonLoading(\"handout_" + handoutId
									+ "\", false, true)");
						}
						else {
							webView.loadUrl("javascript:Template.setButtonLoading(\"handout_" + handoutId
									+ "\", true, false)");
						}
					}
					else {
						webView.loadUrl("javascript:Template.setButtonLoading(\"handout_" + handoutId
								+ "\", false, false)");
					}
					c.close();
				}
				productHandouts.close();

				// Videos are matched by product rowid, and their download rows are found by the
				// video URL rather than by owner and id as handouts are.
				Cursor productVideos = FMDatabase.getDatabase(activity).rawQuery(
						"SELECT productVideos.rowid as id, productVideos.url as url FROM productVideos "
								+ "WHERE productId = ? ORDER BY title COLLATE NOCASE",
						new String[] {
							Long.toString(productRowId)
						});
				while (productVideos.moveToNext()) {
					// "video_" plus the row id matches the ITEMID the init task gives each video
					// item.
					String videoId = Long.toString(productVideos.getInt(0));

					Cursor c = UserDatabase.getDatabase(activity).rawQuery(
							"SELECT completed FROM userDownloads WHERE url = ?", new String[] {
								productVideos.getString(1)
							});
					if (c.moveToFirst()) {
						if (c.getInt(0) == 1) {

							webView.loadUrl("javascript:Template.setButtonLoading(\"video_" + videoId
									+ "\", false, true)");

						}
						else {
							webView.loadUrl("javascript:Template.setButtonLoading(\"video_" + videoId
									+ "\", true, false)");
						}
					}
					else {
						webView.loadUrl("javascript:Template.setButtonLoading(\"video_" + videoId
								+ "\", false, false)");
					}
					c.close();
				}
				productVideos.close();
			}
		});

	}

	/**
	 * Intercepts links in the app's own URL scheme. The host selects the action and the query
	 * string becomes a parameter map; hosts other than the four handled here, and every other
	 * scheme, fall through to the parent's shouldOverrideUrlLoading.
	 */
	@Override
	public boolean overrideUrl(WebView view, String url) {
		final Uri uri = Uri.parse(url);
		if (uri.getScheme().equals(SyncEngine.urlscheme(activity))) {
			ArrayList<String> parts = new ArrayList<String>();
			parts.add(uri.getHost());
			parts.addAll(uri.getPathSegments());

			HashMap<String, String> parameters = new HashMap<String, String>();
			// Everything after the first "?" is rebuilt by splitting on "?" and joining the
			// remaining pieces with "?" again, so a later "?" inside a value stays part of the
			// query.
			ArrayList<String> queryParts = new ArrayList<String>(Arrays.asList(uri.toString().split("\\?")));
			if (queryParts.size() > 1) {
				queryParts.remove(0);
				StringBuilder query = new StringBuilder();
				boolean isFirst = true;
				for (String qp : queryParts) {
					if (isFirst) {
						isFirst = false;
					}
					else {
						query.append("?");
					}
					query.append(qp);
				}

				// Each "&" piece is split on "="; the key maps to the decoded second piece, or to
				// null when there is no "=". For "…://video?type=product&video_id=7&flag" this
				// gives type → "product", video_id → "7" and flag → null.
				String[] ss = query.toString().split("&");
				for (String s : ss) {
					String[] pparts = s.split("=");
					if (pparts.length > 1) {
						parameters.put(pparts[0], Uri.decode(pparts[1]));
					}
					else {
						parameters.put(pparts[0], null);
					}
				}
			}

			// Returning true marks the link as handled, so the WebView does not navigate.
			if ("toggleBookmark".equals(uri.getHost())) {
				toggleBookmark();
				return true;
			}

			else if ("video".equals(uri.getHost())) {
				// video_id, handoutId and picture_id are the row ids the init task wrote into each
				// item's link.
				handleProductVideo(activity, parameters.get("video_id"));
				return true;
			}

			else if ("handout".equals(uri.getHost())) {
				handleProductHandout(activity, parameters.get("handoutId"));
				return true;
			}
			else if ("picture".equals(uri.getHost())) {
				handleProductPicture(activity, parameters.get("picture_id"), this);
				return true;
			}
		}

		return super.shouldOverrideUrlLoading(view, url);
	}

	/**
	 * Flips the stored bookmark and then reads it back, so the spoken text and the button follow
	 * the stored value.
	 */
	private void toggleBookmark() {
		UserDatabase.toggleProductBookmark(activity, productServerId);
		updateBookmarkUI();
	}

	/**
	 * When the stored state reads true this speaks "Product Bookmarked" and turns add_favorite on;
	 * otherwise it speaks the unbookmarked text and turns the button off.
	 */
	private void updateBookmarkUI() {
		boolean isBookmarked = UserDatabase.isProductBookmarked(activity, productServerId);

		if (isBookmarked) {
			speakText("Product Bookmarked");
		}
		else {
			speakText("Product Unbookmarked");
		}

		sidebar.toggleButton("add_favorite", isBookmarked, CAPTION_CONTEXT);
	}

	/**
	 * Shows a dialog of actions for one product video, given its row id. The title, product row
	 * and URL come from productVideos, then the product's serverId and name from products. The
	 * download row found by URL chooses the buttons: a row with completed set gives Open for the
	 * local file, no row gives Download and Stream, and a row whose completed is null adds
	 * nothing. Email is added in every case.
	 */
	private static void handleProductVideo(final Context ctx, final String videoId) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with this video?"));
		builder.setMessage(SyncEngine.localizeString(ctx, "Press back to cancel."));

		Cursor video = FMDatabase.getDatabase(ctx).rawQuery("SELECT title, productId, url FROM productVideos WHERE rowId = ?", new String[] { videoId });
		video.moveToFirst();
		final String videoName = video.getString(0);
		final String url = video.getString(2);

		// The product query is built with the video's productId before the video cursor is closed,
		// because that value is still read from it.
		Cursor product = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name FROM products WHERE rowId = ?", new String[] {video.getString(1)});
		video.close();
		product.moveToFirst();
		final String productId = product.getString(0);
		final String productName = product.getString(1);
		product.close();

		Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", new String[] { url });
		if (dl.moveToFirst()) {
			if (!dl.isNull(0)) {
				// downloaded
				dl.getString(1);
				String filePath = dl.getString(2);
				final String videoFilePath = filePath;
				// Open plays the stored local path in the in-app VideoPlayer.
				builder.setPositiveButton("Open", new OnClickListener() {							
					public void onClick(DialogInterface dialog, int which) {
						UserDatabase.logAction(ctx, "Opening Product Video", productId, videoId);
						Intent i = new Intent(ctx, VideoPlayer.class);
						i.setData(Uri.fromFile(new File(videoFilePath)));
						ctx.startActivity(i);
					}
				});
			}
		}
		else {
			// not downloaded
			builder.setNeutralButton(SyncEngine.localizeString(ctx, "Download"), new OnClickListener() {							
				public void onClick(DialogInterface dialog, int which) {
					
					// Download and Stream both wait for ConnectivityCheck to report a connection
					// before they act; without that callback nothing happens.
					ConnectivityCheck.isConnected(ctx, new ConnectivityDeterminedListener() {
						
						@Override
						public void onConnectionEstablished() {
							UserDatabase.logAction(ctx, "Downloading Product Video", productId, videoId);
							// Queues the video under type "productVideo", keyed by the product
							// serverId and the video row id.
							DownloadsManager.addDownload(ctx, "productVideo", productId, productName, videoId, videoName, url);
						}
					});
				}
			});
			builder.setPositiveButton(SyncEngine.localizeString(ctx, "Stream"), new OnClickListener() {						
				public void onClick(DialogInterface dialog, int which) {
					
					ConnectivityCheck.isConnected(ctx, new ConnectivityDeterminedListener() {
						
						@Override
						public void onConnectionEstablished() {
							UserDatabase.logAction(ctx, "Opening Product Video", productId, videoId);
							Intent i = new Intent(ctx, VideoPlayer.class);
							// Streaming hands the remote URL straight to VideoPlayer.
							i.setData(Uri.parse(url));
							ctx.startActivity(i);
						}
					});
				}
			});
		}

		dl.close();

		builder.setNegativeButton(SyncEngine.localizeString(ctx, "Email"), new OnClickListener() {						
			public void onClick(DialogInterface dialog, int which) {
				UserDatabase.logAction(ctx, "Emailing Product Video", productId, videoId);
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Builds a mailto link with the product name as subject and the video URL as body,
				// both URI-encoded.
				i.setData(Uri.parse("mailto:?subject=" + Uri.encode(productName) + "&body=" + Uri.encode(url)));
				ctx.startActivity(i);
			}
		});

		// Showing an AlertDialog needs a window, so ctx has to be an activity context.
		builder.create().show();
	}

	/**
	 * Opens a picture fragment for a productPictures row and passes its url and title as
	 * arguments; the fragment is added next to parent only when ctx is a FragmentLauncher, and
	 * otherwise nothing is shown.
	 */
	public static void handleProductPicture(Context ctx, String pictureId, TimedFragment parent) {

		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT url, title FROM productPictures WHERE rowId = ?", new String[] { pictureId });
		c.moveToFirst();

		Bundle args = new Bundle();
		args.putString("url", c.getString(0));
		args.putString("title", c.getString(1));
		c.close();

		TimedFragment f = new ProductPictureFragment();
		f.setArguments(args);
		if ( ctx != null && ctx instanceof FragmentLauncher ) {
		    ((PanesActivity)ctx).addFragment(parent, f);
		}
	}

	/**
	 * Builds a handout menu for a productHandouts row id. Labels and click listeners are appended
	 * in pairs, so each label keeps the same index as its action. The order is Open for a finished
	 * download or Download when no download row exists, then Email, then Stream for MP3 URLs, then
	 * a notes entry for PDFs when handoutsTakeNotes is enabled.
	 */
	public static void handleProductHandout(final Context ctx, final String handoutId) {
		ArrayList<String> menuItems = new ArrayList<String>();
		ArrayList<OnClickListener> listeners = new ArrayList<OnClickListener>();

		// The handout fields are copied out before this cursor is closed.
		final Cursor handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT url, productId, title FROM productHandouts WHERE rowId = ?", new String[] { handoutId });
		handout.moveToFirst();
		final String handoutName = handout.getString(2);
		final String url = handout.getString(0);
		String cachedFilename = url.substring(url.lastIndexOf("/")+1);

		final Cursor product = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId,  name FROM products WHERE rowId = ?", new String[] {handout.getString(1)});
		handout.close();
		product.moveToFirst();
		final String productId = product.getString(0);
		final String productName = product.getString(1);
		product.close();

		Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?", new String[] { url, cachedFilename });
		if (dl.moveToFirst()) {
			if (!dl.isNull(0)) {
				// downloaded
				final String filePath = dl.getString(2);
				menuItems.add(SyncEngine.localizeString(ctx, "Open"));
				listeners.add(new OnClickListener() {							
					public void onClick(DialogInterface dialog, int which) {						

						try {
							// Written with commit, so the flag is saved synchronously before the
							// external viewer starts.
							SharedPreferences dbEditor = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
							dbEditor.edit().putBoolean("skipSplashScreen", true).commit();

							Intent i = new Intent(Intent.ACTION_VIEW);
							File file = new File(filePath);
							// A lowercased URL ending in "mp3", such as "Talk.MP3", opens as
							// audio/mp3; every other handout is offered to apps as
							// application/pdf.
							i.setDataAndType(Uri.fromFile(file), url.toLowerCase().endsWith("mp3") ? "audio/mp3" : "application/pdf");
							ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
							UserDatabase.logAction(ctx, "Opening Product Handout", productId, handoutId);
						} 
						catch(Exception e) {
							new AlertDialog.Builder(ctx)
							.setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found"))
							.setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
							.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null)
							.create().show();
						}
					}
				});
			}
		}
		else {
			// not downloaded
			menuItems.add(SyncEngine.localizeString(ctx, "Download"));
			listeners.add(new OnClickListener() {							
				public void onClick(DialogInterface dialog, int which) {
					
					// Wrapped in a Runnable so the same download can be run from the connectivity
					// callback.
					final Runnable downloader = new Runnable() {
						public void run() {
							UserDatabase.logAction(ctx, "Downloading Product Handout", productId, handoutId);
							DownloadsManager.addDownload(ctx, "productHandout", productId, productName, handoutId, handoutName, url);
						}
					};

					ConnectivityCheck.isConnected(ctx, new ConnectivityDeterminedListener() {
						
						@Override
						public void onConnectionEstablished() {
							downloader.run();							
						}
					});
				}
			});
		}

		menuItems.add(SyncEngine.localizeString(ctx, "Email"));
		listeners.add(new OnClickListener() {							
			public void onClick(DialogInterface dialog, int which) {
				UserDatabase.logAction(ctx, "Emailing Product Handout", productId, handoutId);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("mailto:?subject=" + Uri.encode(handoutName) + "%20from%20" + Uri.encode(productName) + "&body=" + Uri.encode(url)));
				ctx.startActivity(i);
			}
		});

		dl.close();

		// handle streaming
		if (url.toLowerCase().endsWith("mp3")) {
			// Streaming is offered for MP3 handouts whether or not they are downloaded.
			menuItems.add(SyncEngine.localizeString(ctx, "Stream", "Stream", CAPTION_CONTEXT));
			listeners.add(new OnClickListener() {								
				public void onClick(DialogInterface dialog, int which) {
					
					ConnectivityCheck.isConnected(ctx, new ConnectivityDeterminedListener() {
						
						@Override
						public void onConnectionEstablished() {
							String type = "audio/*";
							try {
								UserDatabase.logAction(ctx, "Opening Product Handout", productId, handoutId);
								Intent i = new Intent();
								i.setAction(android.content.Intent.ACTION_VIEW);
								i.setDataAndType(Uri.parse(url), type);
								ctx.startActivity(i);
							} catch (Exception e) {
								e.printStackTrace();
								new AlertDialog.Builder(ctx)
								.setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found"))
								.setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
								.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null)
								.create().show();
							}
						}
					});
				}
			});
		}

		// The notes entry needs a URL ending in "pdf" and the handoutsTakeNotes feature; its label
		// comes from PDFViewer for this row id.
		if (url.toLowerCase().endsWith("pdf") && SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true)) {
			// handoutId must be numeric here, because Long.parseLong throws NumberFormatException
			// for any other text.
			menuItems.add(PDFViewer.getHandoutButtonText(ctx, Long.parseLong(handoutId),"product"));
			listeners.add(new OnClickListener() {								
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences dbEditor = ShellUtils.getSharedPreferences(ctx, "Prefs", 0);
					dbEditor.edit().putBoolean("skipSplashScreen", true).commit();

					PDFViewer.handlePDFAction(ctx, Long.parseLong(handoutId), "product");
				}
			});
		}

		Utils.showHandoutMenu(ctx, menuItems, listeners);
	}

	/**
	 * Looks up a translated product field for the current language and the product serverId,
	 * passing defaultValue through to Utils.
	 */
	public String getTranslation(String fieldName, String defaultValue) {
		return Utils.getProductTranslation(activity, fieldName, defaultValue, language, productServerId);
	}

	/**
	 * Variant keyed by handout URL. Here handoutId is the handout's serverId, not its row id. When
	 * no handout matches the URL, nothing is shown.
	 */
	public static void handleHandoutAction(Activity mActivity, final String url, Fragment mCurrentFragment) {
		final Context ctx = mActivity;
		ArrayList<String> menuItems = new ArrayList<String>();
		ArrayList<OnClickListener> listeners = new ArrayList<OnClickListener>();

		// Joins handouts to products and matches on the handout URL; the first matching row
		// supplies both serverIds, the two names and the stored URL used as permalink.
		Cursor handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT productHandouts.serverId, products.serverId, productHandouts.title, products.name, productHandouts.url FROM productHandouts INNER JOIN products ON products.rowid = productHandouts.productId WHERE url = ?", new String[] { url });
		if (!handout.moveToFirst()) {
			handout.close();
		}
		else {
			final String handoutId = handout.getString(0);
			final String productId = handout.getString(1);
			final String handoutName = handout.getString(2);
			final String productName = handout.getString(3);
			final String permalink = handout.getString(4);
			// Same cached-name rule as handleProductHandout: the part after the last "/" or the
			// whole URL.
			String cachedFilename = url.substring(url.lastIndexOf("/")+1);

			Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?", new String[] { url, cachedFilename });
			if (dl.moveToFirst()) {
				if (!dl.isNull(0)) {
					// downloaded
					dl.getString(1);
					final String filePath = dl.getString(2);
					menuItems.add(SyncEngine.localizeString(ctx, "Open", "Open", CAPTION_CONTEXT));
					listeners.add(new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							UserDatabase.logAction(ctx, "Opening Product Handout", productId, handoutId);
							// The type is chosen by substring, not suffix: a permalink containing
							// "pdf" anywhere opens as a PDF, otherwise one containing "mp3" plays
							// as audio, and any other link only logs the action.
							if (permalink.toLowerCase().contains("pdf")) {
								try {
									Intent i = new Intent(Intent.ACTION_VIEW);
									File file = new File(filePath);
									i.setDataAndType(Uri.fromFile(file), "application/pdf");
									ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
								}
								catch(Exception e) {
									new AlertDialog.Builder(ctx)
									.setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found", CAPTION_CONTEXT))
									.setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
									.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null)
									.create().show();
								}
							}
							else if (permalink.toLowerCase().contains("mp3")) {
								Intent i = new Intent(Intent.ACTION_VIEW);
								File file = new File(filePath);
								i.setDataAndType(Uri.fromFile(file), "audio/mp3");
								ctx.startActivity(i);
							}
						}
					});
				}
			}
			else {
				// not downloaded
				menuItems.add(SyncEngine.localizeString(ctx, "Download", "Download", CAPTION_CONTEXT));
				listeners.add(new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						final Runnable downloader = new Runnable() {
							public void run() {
								// In this variant the download is queued under "exhibitorHandout"
								// with the product serverId as owner.
								UserDatabase.logAction(ctx, "Downloading Exhibitor Handout", productId, handoutId);
								DownloadsManager.addDownload(ctx, "exhibitorHandout", productId, productName, handoutId, handoutName, url);
							}
						};

						// When exhibitorHandouts is locked, the download runs only if the unlock
						// reports that feature among newFeatures, so a failed or unrelated unlock
						// does nothing. The connectivity check is used only on the unlocked path.
						if (SyncEngine.isFeatureLocked(ctx, "exhibitorHandouts", false)) {
							SyncEngine.handleUnlock(ctx, "exhibitorHandouts", new SyncEngine.UnlockDelegate() {

								@Override
								public void unlockFinished(Context context, Boolean success, String[] newFeatures) {
									if (newFeatures != null) {
										for (String feature : newFeatures) {
											if ("exhibitorHandouts".equals(feature)) {
												downloader.run();
											}
										}
									}
								}
							});
						}
						else {
							ConnectivityCheck.isConnected(ctx, new ConnectivityDeterminedListener() {

								@Override
								public void onConnectionEstablished() {
									downloader.run();
								}
							});
						}
					}
				});

				// handle streaming
				if (permalink.toLowerCase().contains("mp3")) {
					menuItems.add(SyncEngine.localizeString(ctx, "Stream", "Stream", CAPTION_CONTEXT));
					listeners.add(new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							ConnectivityCheck.isConnected(ctx, new ConnectivityDeterminedListener() {

								@Override
								public void onConnectionEstablished() {
									try {
										UserDatabase.logAction(ctx, "Opening Product Handout", productId, handoutId);
										Intent i = new Intent();
										i.setAction(android.content.Intent.ACTION_VIEW);
										i.setDataAndType(Uri.parse(permalink), "audio/*");
										ctx.startActivity(i);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					});
				}

			}
			dl.close();

			// Email needs the emailProductHandouts feature; the body carries the stored permalink
			// rather than the passed URL.
			if (SyncEngine.isFeatureEnabled(ctx, "emailProductHandouts", true)) {
				menuItems.add(SyncEngine.localizeString(ctx, "Email", "Email", CAPTION_CONTEXT));
				listeners.add(new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UserDatabase.logAction(ctx, "Emailing Product Handout", productId, handoutId);
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("mailto:?subject=" + Uri.encode(handoutName) + "%20from%20" + Uri.encode(productName) + "&body=" + Uri.encode(permalink)));
						ctx.startActivity(i);
					}
				});
			}

			// Notes here use the PDFViewer overload that takes the handout serverId string, not a
			// parsed row id.
			if (permalink.toLowerCase().contains("pdf") && SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true)) {
				menuItems.add(PDFViewer.getHandoutButtonText(ctx, handoutId, "product", CAPTION_CONTEXT));
				listeners.add(new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PDFViewer.handlePDFAction(ctx, handoutId, "product");
					}
				});
			}

			Utils.showHandoutMenu(ctx, menuItems, listeners);
		}
	}

	/**
	 * Builds the page off the main thread and applies it on the main thread; doInBackground also
	 * fills the fragment fields that handleHandouts, the bookmark methods and the notes receiver
	 * depend on.
	 */
	private class InitializeProductDetailTask extends AsyncTask<Void, Void, String> {
		@Override
		public void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		public void onPostExecute(String html) {
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

			sidebar.setTemplateLoaded(activity);
			detailInterface.setTemplateLoaded(activity);

			rebuildActionBarMenuItems();

			// Sets the download state of the handout and video buttons just rendered.
			handleHandouts();

			// update bookmark UI after a one second delay
			Handler handler = new Handler();
			// The bookmark refresh waits 1000 ms after the load call, and it speaks the current
			// bookmark state as well as setting the button.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					updateBookmarkUI();
				}
			}, 1000);
		}

		@Override
		protected String doInBackground(Void... params) {

			// The arguments must hold the "id" rowid, as handleProductAction sets it.
			Bundle extras = getArguments();

			detailInterface = new DetailInterface(activity, webView);

			handoutsWithNotes = UserDatabase.getHandoutIdsWithNotes(activity, "product");
			productRowId = extras.getLong("id");

			String description = null;

			// Columns by index: 0 name, 1 description, 2 image URL, 3 exhibitor row id, 4
			// serverId. The cursor stays open through the category section and is closed before
			// the media section.
			Cursor product = FMDatabase.getDatabase(activity).rawQuery("SELECT name, description, image_url, exhibitorId, serverId FROM products WHERE rowid = ?", new String[] { Long.toString(productRowId) });
			setActionBarTitle(SyncEngine.localizeString(activity, "Product"));

			language = SyncEngine.getLanguage(activity);

			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT);
			tpl.assign("DETAILTYPE", "product");
			product.moveToFirst();

			tpl.assign("NAME", getTranslation("name", product.getString(0)));

			productServerId = product.getString(4);
			setTimedId(productServerId);

			// Each section sits in its own try block; an exception is printed and reported to
			// Rollbar and the later sections still render, so one bad row leaves a section out
			// instead of failing the whole page.
			try {
				sidebar = new TemplateSidebar(activity, tpl, "product", webView);
				sidebar.setUrlVariable("SERVERID", productServerId);
				sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));

				// Pre-marks the favorite button as toggled when the product is already bookmarked,
				// so the first render matches the stored state.
				if (UserDatabase.isProductBookmarked(activity, productServerId)) {
					sidebar.addClassOverride("add_favorite", "toggled");
				}

				// With a product_survey_id in the show record, the rate button links to
				// "<scheme>://survey?survey=<id>&otherId=<serverId>" through the variables set
				// here; without one the button is hidden.
				JSONObject show = SyncEngine.getShowRecord(activity);
				if (show.has("product_survey_id")) {
					sidebar.setUrlVariable("SURVEYID", show.optString("product_survey_id"));
					sidebar.setUrlVariable("OTHERID", product.getString(4));
					sidebar.setUrlOverride("product_rate", "{URLSCHEME}://survey?survey={SURVEYID}&otherId={OTHERID}");
				} else {
					sidebar.setVisible("product_rate", false);
				}

				sidebar.parse(CAPTION_CONTEXT);
			} catch (Exception e) {e.printStackTrace(); Rollbar.reportException(e);}

			// Heading section with an optional image, the translated name and an exhibitor link;
			// each inner block is parsed before its enclosing item, so the item collects it.
			try {
				tpl.assign("SECTIONCLASS", "heading");
				// main image / logo
				if (product.getString(2) != null && product.getString(2).trim().length() > 0) {
					// A null local URL means the image is not cached yet, so caching starts and
					// the remote URL is used for this render.
					Uri localUrl = ImageCaching.localURLForURL(activity, product.getString(2), false);
					if (localUrl == null) {	
						ImageCaching.cacheURL(activity, product.getString(2), null);
						tpl.assign("IMAGEURL", product.getString(2));
					}
					else {
						tpl.assign("IMAGEURL", localUrl.toString());
					}
					tpl.parse("main.content.section.item.image");
					tpl.parse("main.content.section.item");
				}

				// product name
				tpl.assign("TEXT", getTranslation("name", product.getString(0)));
				tpl.parse("main.content.section.item.title");
				tpl.parse("main.content.section.item");

				// view exhibitor button
				if (!product.isNull(3) && product.getString(3).length() > 0) {
					Cursor exhibitor = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM exhibitors WHERE rowId = ?", new String[] { product.getString(3) });
					String name = null;

					if (exhibitor.moveToFirst()) {
						name = exhibitor.getString(0);
					}
					exhibitor.close();

					if (name != null) {
						tpl.assign("BTNCLASS", "disclosed");
						tpl.assign("BTNURL", "exhibitor://" + product.getString(3));
						tpl.assign("BTNTEXT", Utils.getExhibitorTranslation(activity, "name", name, language, product.getString(3)));
						tpl.parse("main.content.section.item.link");
						tpl.parse("main.content.section.item");
					}
				}

				tpl.parse("main.content.section");
				// Clears the class so that later sections do not inherit "heading".
				tpl.assign("SECTIONCLASS", "");
			} catch (Exception e) {e.printStackTrace(); Rollbar.reportException(e);}

			try {
				// An empty or blank description becomes null before translation, so the
				// Description section appears only when getTranslation returns a non-null value.
				if (product.getString(1) != null && product.getString(1).trim().length() > 0) {
					description = product.getString(1);
				}
				description = getTranslation("description", description);

				if (description != null) {
					tpl.assign("TEXT", SyncEngine.localizeString(activity, "Description", "Description", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					tpl.parse("main.content.section.item");
					tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, description, 2));
					tpl.parse("main.content.section.item.paragraph");
					tpl.parse("main.content.section.item");
					tpl.parse("main.content.section");
				}
			} catch (Exception e) {e.printStackTrace(); Rollbar.reportException(e);}

			try {
				// Builds one link per category row. For level1 "Tools", level2 "Drills" and an
				// empty level3 the link is "<scheme>://products?category1=Tools&category2=Drills"
				// and the text is "Tools > Drills"; level3 is considered only when level2 is
				// non-blank.
				Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT level1, level2, level3 FROM productCategories WHERE productId = ?", new String[] { Long.toString(productRowId) });
				if (c != null && c.getCount() > 0) {
					tpl.assign("TEXT", SyncEngine.localizeString(activity, "Categories", "Categories", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					tpl.parse("main.content.section.item");

					while (c.moveToNext()) {
						StringBuilder catUrl = new StringBuilder(SyncEngine.urlscheme(activity) + "://products?category1=" + c.getString(0));
						StringBuilder catText = new StringBuilder(c.getString(0));
						if (!c.isNull(1) && c.getString(1).trim().length() > 0) {
							catUrl.append("&category2=" + c.getString(1));
							catText.append(" > " + c.getString(1));
							if (!c.isNull(2) && c.getString(2).length() > 0) {
								catUrl.append("&category3=" + c.getString(2));
								catText.append(" > " + c.getString(2));
							}
						}
						tpl.assign("ITEMURL", catUrl.toString());
						tpl.assign("LINEONE", catText.toString());
						tpl.parse("main.content.section.item.list.list_item.lineone");
						tpl.parse("main.content.section.item.list.list_item");
					}
					tpl.parse("main.content.section.item.list");
					tpl.parse("main.content.section.item");
					tpl.parse("main.content.section");
				}
				c.close();
			} catch (Exception e) {e.printStackTrace(); Rollbar.reportException(e);}

			product.close();

			// handle multimedia
			try {
				// All three media queries run first, so the Resources heading is added only when
				// at least one list is non-empty; each non-empty list then gets its own accordion
				// button.
				Cursor productVideos = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId, title, caption, url, thumbnail FROM productVideos WHERE productId = ?", new String[] { Long.toString(productRowId) });
				Cursor productHandouts = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId, title, description, url FROM productHandouts WHERE productId = ?", new String[] { Long.toString(productRowId) });
				Cursor productPictures = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId, title, caption, url, thumbnail FROM  productPictures WHERE productId = ? ORDER BY main DESC", new String[] { Long.toString(productRowId) });

				if (productVideos.getCount() > 0 || productHandouts.getCount() > 0 || productPictures.getCount() > 0) {
					tpl.assign("TEXT", SyncEngine.localizeString(activity, "Resources", "Resources", CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					tpl.parse("main.content.section.item");

					// video section
					if (productVideos.getCount() > 0) {
						tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(activity, "Videos", "Videos", CAPTION_CONTEXT));
						tpl.parse("main.content.section.item.list_accordion_button");
						tpl.parse("main.content.section.item");
						tpl.assign("LISTCLASS", "btn_list-accordion");

						while (productVideos.moveToNext()) {
							tpl.assign("BTNCLASS", "download");
							// The link carries the video row id as video_id, which overrideUrl
							// passes to handleProductVideo.
							tpl.assign("ITEMURL", SyncEngine.urlscheme(activity) + "://video?type=product&url=" + productVideos.getString(3) + "&video_id=" + productVideos.getString(0) + "&productId=" + Long.toString(productRowId));
							// A null from localURLForURL makes toString throw
							// NullPointerException; the catch then starts caching and uses the
							// remote thumbnail URL.
							try {
								tpl.assign("THUMBURL", ImageCaching.localURLForURL(activity, productVideos.getString(4), false).toString());
								tpl.parse("main.content.section.item.list.list_item.thumbnail");
							} catch (NullPointerException e) {
								e.printStackTrace();
								ImageCaching.cacheURL(activity, productVideos.getString(4), null);
								tpl.assign("THUMBURL", productVideos.getString(4));
								tpl.parse("main.content.section.item.list.list_item.thumbnail");
							}
							tpl.assign("ITEMID", "video_" + Long.toString(productVideos.getInt(0)));
							tpl.assign("LINEONE", productVideos.getString(1));
							tpl.parse("main.content.section.item.list.list_item.lineone");
							if (!productVideos.isNull(2)) {
								tpl.assign("LINETWO", Utils.convertPlainTextToHtml(activity, productVideos.getString(2), 2));
								tpl.parse("main.content.section.item.list.list_item.linetwo");
							}
							tpl.parse("main.content.section.item.list.list_item");
						}
						tpl.parse("main.content.section.item.list");

						tpl.parse("main.content.section.item");
					}						

					if (productHandouts.getCount() > 0) {
						tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(activity, "Handouts", "Handouts", CAPTION_CONTEXT));
						tpl.parse("main.content.section.item.list_accordion_button");
						tpl.parse("main.content.section.item");
						tpl.assign("LISTCLASS", "btn_list-accordion");

						while (productHandouts.moveToNext()) {
							tpl.assign("ITEMURL", SyncEngine.urlscheme(activity) + "://handout?type=product&url=" + productHandouts.getString(3) + "&handoutId=" + productHandouts.getString(0) + "&productId=" + Long.toString(productRowId));

							boolean downloadComplete = false;							

							// Download state is read the same way handleHandouts reads it:
							// completed = 1 shows the item as "disclosed", while a pending or
							// missing row shows it as "download".
							Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?", new String[] { productServerId, Long.toString(productHandouts.getInt(0)) });
							if (c.moveToFirst()) {
								if (c.getInt(0) == 1) {
									// complete
									downloadComplete = true;
								}
								else {
									// loading
									downloadComplete = false;
								}
							}
							else {
								downloadComplete = false;
							}
							c.close();

							if (downloadComplete) {
								tpl.assign("BTNCLASS", "disclosed");
							}
							else {
								tpl.assign("BTNCLASS", "download");
							}

							tpl.assign("ITEMID", "handout_" + Integer.toString(productHandouts.getInt(0)));			
							tpl.assign("LINEONE", productHandouts.getString(1));
							tpl.parse("main.content.section.item.list.list_item.lineone");

							if (!productHandouts.isNull(2)) {
								tpl.assign("LINETWO", Utils.convertPlainTextToHtml(activity, productHandouts.getString(2), 2));
								tpl.parse("main.content.section.item.list.list_item.linetwo");
							}
							// Handouts whose row id is in handoutsWithNotes get the notes
							// adornment at build time; notes added later arrive through the
							// broadcast receiver.
							if (handoutsWithNotes.contains(productHandouts.getLong(0))) {
								tpl.parse("main.content.section.item.list.list_item.adornments.notes");
								tpl.parse("main.content.section.item.list.list_item.adornments");
							}
							tpl.parse("main.content.section.item.list.list_item");
						}
						tpl.parse("main.content.section.item.list");
						tpl.parse("main.content.section.item");
					}

					// picture section
					if (productPictures.getCount() > 0) {
						tpl.assign("ACCRDBTNTITLE", SyncEngine.localizeString(activity, "Pictures", "Pictures", CAPTION_CONTEXT));
						tpl.parse("main.content.section.item.list_accordion_button");
						tpl.parse("main.content.section.item");
						tpl.assign("LISTCLASS", "btn_list-accordion");

						while (productPictures.moveToNext()) {
							String pictureUrl;
							// When the lookup throws, including for a null local URL, the remote
							// URL is used and caching of it starts.
							try {
								pictureUrl = ImageCaching.localURLForURL(activity, productPictures.getString(3), false).toString();
							} catch (Exception e) {
								e.printStackTrace();
								pictureUrl = productPictures.getString(3);
								ImageCaching.cacheURL(activity, productPictures.getString(3), null);
							}

							tpl.assign("BTNCLASS", "disclosed");
							// The picture link carries the resolved URL and the row id;
							// overrideUrl reads only picture_id, and handleProductPicture looks
							// the row up again.
							tpl.assign("ITEMURL", new StringBuilder().append(SyncEngine.urlscheme(activity)).append("://picture?url=").append(pictureUrl).append("&picture_id=").append(productPictures.getString(0)).toString());							

							// Thumbnail choice: a non-empty thumbnail column comes first, a null
							// thumbnail falls back to the picture URL, and an empty non-null
							// thumbnail assigns no THUMBURL for this item.
							if (!productPictures.isNull(4) && productPictures.getString(4).length() > 0) {
								try {
									tpl.assign("THUMBURL", ImageCaching.localURLForURL(activity, productPictures.getString(4), false).toString());
								} catch (Exception e) {
									e.printStackTrace();
									ImageCaching.cacheURL(activity, productPictures.getString(4), null);
									tpl.assign("THUMBURL", productPictures.getString(4));
								}
							} else if (productPictures.isNull(4) && !productPictures.isNull(3) && productPictures.getString(3).length() > 0){
								try {
									tpl.assign("THUMBURL", ImageCaching.localURLForURL(activity, productPictures.getString(3), false).toString());
								} catch (Exception e) {
									ImageCaching.cacheURL(activity, productPictures.getString(3), null);
									tpl.assign("THUMBURL", productPictures.getString(3));
								}
							}

							tpl.assign("LINEONE", productPictures.getString(1));
							tpl.parse("main.content.section.item.list.list_item.lineone");

							if (!productPictures.isNull(2)) {
								tpl.assign("LINETWO", Utils.convertPlainTextToHtml(activity, productPictures.getString(2), 2));
								tpl.parse("main.content.section.item.list.list_item.linetwo");
							}
							tpl.parse("main.content.section.item.list.list_item");
						}
						tpl.parse("main.content.section.item.list");
						tpl.parse("main.content.section.item");
					}
					tpl.parse("main.content.section");
				}

				// The content block is parsed here whether or not any media was found.
				tpl.parse("main.content");

				productVideos.close();
				productHandouts.close();
				productPictures.close();
			} catch (Exception e) {e.printStackTrace(); Rollbar.reportException(e);}

			// finishParsingTemplate produces the HTML string that onPostExecute loads into the
			// WebView.
			return finishParsingTemplate(tpl);
		}
	}
}
