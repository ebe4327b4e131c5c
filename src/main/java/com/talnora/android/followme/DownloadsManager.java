package com.talnora.android.followme;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Downloads the files listed in userDownloads (handouts, documents, abstracts, videos) into
 * files/downloads of the show, one at a time on a worker thread. A userDownloads row with a NULL
 * completed is waiting; the worker records totalSize and amountCompleted while it runs and sets
 * localPath and completed = 1 when the file is whole. The service keeps the process alive while
 * the worker runs.
 */
public class DownloadsManager extends Service {
	public interface DownloadListener {
		void downloadsChanged();
	}

	private static final List<DownloadListener> listeners = new ArrayList<DownloadListener>();
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static Thread worker;

	public static void addListener(DownloadListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public static void removeListener(DownloadListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private static void notifyListeners() {
		handler.post(new Runnable() {
			public void run() {
				List<DownloadListener> copy;
				synchronized (listeners) {
					copy = new ArrayList<DownloadListener>(listeners);
				}
				for (DownloadListener listener : copy) {
					listener.downloadsChanged();
				}
			}
		});
	}

	public static synchronized boolean isRunning() {
		return worker != null;
	}

	public static void addDownload(Context ctx, String type, String owningServerId, String owningName, String id, String name, String url) {
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("owningServerId", owningServerId);
		cv.put("owningName", owningName);
		cv.put("id", id);
		cv.put("name", name);
		cv.put("url", url);
		cv.put("lastAttempt", System.currentTimeMillis());
		UserDatabase.getDatabase(ctx).insert("userDownloads", null, cv);
		notifyListeners();
		start(ctx);
	}

	public static void deleteDownloadedFile(String userDownloadsRowId, Context ctx) {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT localPath FROM userDownloads WHERE rowid = ?", new String[] { userDownloadsRowId });
		if (c.moveToFirst() && !c.isNull(0)) {
			new File(c.getString(0)).delete();
		}
		c.close();
		UserDatabase.getDatabase(ctx).delete("userDownloads", "rowid = ?", new String[] { userDownloadsRowId });
		notifyListeners();
	}

	/** Resumes the downloads left unfinished, e.g. by a lost connection or a closed app. */
	public static void startServiceIfNeeded(Context ctx) {
		if (UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userDownloads WHERE completed IS NULL", null)) {
			start(ctx);
		}
	}

	private static synchronized void start(Context ctx) {
		if (worker != null) {
			return;
		}
		final Context app = ctx.getApplicationContext();
		app.startService(new Intent(app, DownloadsManager.class));
		worker = new Thread(new Runnable() {
			public void run() {
				downloadAll(app);
			}
		}, "Downloads");
		worker.start();
	}

	/** Tries each waiting row once; a failed one waits for the next start. */
	private static void downloadAll(Context ctx) {
		HashSet<Long> tried = new HashSet<Long>();
		while (true) {
			long rowid = -1;
			String url = null;
			synchronized (DownloadsManager.class) {
				Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, url FROM userDownloads WHERE completed IS NULL", null);
				while (c.moveToNext() && rowid < 0) {
					if (!tried.contains(c.getLong(0))) {
						rowid = c.getLong(0);
						url = c.getString(1);
					}
				}
				c.close();
				if (rowid < 0) {
					worker = null;
					ctx.stopService(new Intent(ctx, DownloadsManager.class));
					return;
				}
			}
			tried.add(rowid);
			String fileName = Uri.parse(url).getLastPathSegment();
			File file = new File(new File(ShellUtils.getFilesDir(ctx), "downloads"), rowid + "_" + (fileName != null ? fileName : "download"));
			ContentValues cv = new ContentValues();
			if (fetch(ctx, url, file, rowid)) {
				cv.put("localPath", file.getAbsolutePath());
				cv.put("completed", 1);
			} else {
				cv.put("lastAttempt", System.currentTimeMillis());
			}
			UserDatabase.getDatabase(ctx).update("userDownloads", cv, "rowid = ?", new String[] { Long.toString(rowid) });
			notifyListeners();
		}
	}

	/**
	 * Copies the URL's body (HTTP 200 only) to the file through a temporary file, so the file
	 * exists only when whole. With a userDownloads rowid (>= 0) it records the progress there.
	 */
	static boolean fetch(Context ctx, String url, File file, long rowid) {
		File dir = file.getParentFile();
		dir.mkdirs();
		File tmp = null;
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return false;
			}
			long total = conn.getContentLength();
			tmp = File.createTempFile("download", ".tmp", dir);
			in = conn.getInputStream();
			out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			long done = 0;
			long reported = 0;
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				done += n;
				if (rowid >= 0 && total > 0 && (done - reported > 65536 || done == total)) {
					reported = done;
					ContentValues cv = new ContentValues();
					cv.put("amountCompleted", done);
					cv.put("totalSize", total);
					UserDatabase.getDatabase(ctx).update("userDownloads", cv, "rowid = ?", new String[] { Long.toString(rowid) });
				}
			}
			out.close();
			in.close();
			conn.disconnect();
			return tmp.renameTo(file);
		} catch (IOException e) {
			e.printStackTrace();
			if (out != null) {
				IoUtils.closeSilently(out);
			}
			if (in != null) {
				IoUtils.closeSilently(in);
			}
			if (conn != null) {
				conn.disconnect();
			}
			if (tmp != null) {
				tmp.delete();
			}
			return false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Also runs when the system restarts the service after the process died. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startServiceIfNeeded(this);
		if (!isRunning()) {
			stopSelf();
		}
		return START_STICKY;
	}
}
