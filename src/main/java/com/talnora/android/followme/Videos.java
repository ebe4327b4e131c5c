/*
 * Builds the option menu for one exhibitor video from the state of its row in userDownloads,
 * matched by URL. Two lists are filled in step, one of captions and one of click listeners at the
 * same index, and Utils.showHandoutMenu receives both. Each choice that opens the video goes
 * through play, which logs the action and starts VideoPlayer with the chosen Uri as intent data.
 * Email is offered in every case.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * An exhibitor's video (<scheme>://video?url=): a menu to open the downloaded copy, or to
 * download or stream it, and to email its link. Downloads are kept as the exhibitor's handouts.
 */
public class Videos {

	/**
	 * There are three cases: no download row gives Download and Stream, a row whose completed
	 * column is set gives Open, and a row with completed still null gives neither, so only Email
	 * is offered.
	 */
	public static void handleVideoFragmentAction(final Activity activity, final String url, final String name, final String exhibitorName, final String videoId, final String exhibitorId) {
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();
		Cursor dl = UserDatabase.getDatabase(activity).rawQuery("SELECT completed, localPath FROM userDownloads WHERE url = ?", new String[] { url });
		if (dl.moveToFirst()) {
			if (!dl.isNull(0)) {
				final String localPath = dl.getString(1);
				items.add(SyncEngine.localizeString(activity, "Open"));
				listeners.add(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// localPath is parsed as a Uri; a plain path such as "/sdcard/v.mp4" has
						// no scheme, so VideoPlayer plays it with setVideoPath instead of
						// setVideoURI.
						play(activity, Uri.parse(localPath), exhibitorId, videoId);
					}
				});
			}
		} else {
			items.add(SyncEngine.localizeString(activity, "Download"));
			listeners.add(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The download is only logged and queued once the connectivity check reports a
					// connection; with no connection nothing is added.
					ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
						public void onConnectionEstablished() {
							UserDatabase.logAction(activity, "Downloading Exhibitor Video", exhibitorId, videoId);
							// The kind "exhibitorHandout" files the video with the exhibitor's
							// handouts, under the exhibitor's and the video's ids and names.
							DownloadsManager.addDownload(activity, "exhibitorHandout", exhibitorId, exhibitorName, videoId, name, url);
						}
					});
				}
			});
			items.add(SyncEngine.localizeString(activity, "Stream"));
			listeners.add(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					play(activity, Uri.parse(url), exhibitorId, videoId);
				}
			});
		}
		// The cursor can be closed before the menu is shown because localPath was already copied
		// into a final local.
		dl.close();
		items.add(SyncEngine.localizeString(activity, "Email"));
		listeners.add(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				UserDatabase.logAction(activity, "Emailing Exhibitor Video", exhibitorId, videoId);
				// Name and URL are encoded separately, so spaces, "&" or "=" in them cannot break
				// the mailto query.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:?subject=" + Uri.encode(name) + "&body=" + Uri.encode(url))));
			}
		});
		Utils.showHandoutMenu(activity, items, listeners);
	}

	private static void play(Context ctx, Uri video, String exhibitorId, String videoId) {
		UserDatabase.logAction(ctx, "Opening Exhibitor Video", exhibitorId, videoId);
		Intent i = new Intent(ctx, VideoPlayer.class);
		i.setData(video);
		ctx.startActivity(i);
	}
}
