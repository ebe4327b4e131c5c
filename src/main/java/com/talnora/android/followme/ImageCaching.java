package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A file cache of downloaded images in files/images, one file per URL named by
 * SyncEngine.getResourceFileName. Downloads run in the background; delegates hear of each
 * finished one on the UI thread.
 */
public class ImageCaching {
	public interface Delegate {
		void imageCached(String url);
	}

	private static final ExecutorService executor = Executors.newFixedThreadPool(2);
	private static final Handler handler = new Handler(Looper.getMainLooper());
	/** URLs being fetched, with the delegates passed to cacheURL for them. */
	private static final Map<String, List<Delegate>> pending = new HashMap<String, List<Delegate>>();
	/** Delegates registered with addDelegate, with the URL each waits for. */
	private static final Map<Delegate, String> delegates = new HashMap<Delegate, String>();

	private static File fileForURL(Context ctx, String url) {
		return new File(new File(ctx.getFilesDir(), "images"), SyncEngine.getResourceFileName(url));
	}

	public static boolean imageDownloaded(Context ctx, String url) {
		return url != null && fileForURL(ctx, url).exists();
	}

	/** Fetches the image in the background unless it is cached or already being fetched. */
	public static void cacheURL(Context ctx, final String url, Delegate delegate) {
		if (url == null || url.length() == 0) {
			return;
		}
		final Context app = ctx.getApplicationContext();
		List<Delegate> waiting = new ArrayList<Delegate>();
		if (delegate != null) {
			waiting.add(delegate);
		}
		if (imageDownloaded(app, url)) {
			notifyDelegates(url, waiting);
			return;
		}
		synchronized (pending) {
			if (pending.containsKey(url)) {
				pending.get(url).addAll(waiting);
				return;
			}
			pending.put(url, waiting);
		}
		executor.execute(new Runnable() {
			public void run() {
				boolean cached = fetch(app, url);
				List<Delegate> done;
				synchronized (pending) {
					done = pending.remove(url);
				}
				if (cached) {
					notifyDelegates(url, done);
				}
			}
		});
	}

	private static boolean fetch(Context ctx, String url) {
		return DownloadsManager.fetch(ctx, url, fileForURL(ctx, url), -1);
	}

	private static void notifyDelegates(final String url, final List<Delegate> waiting) {
		handler.post(new Runnable() {
			public void run() {
				List<Delegate> all = new ArrayList<Delegate>(waiting);
				synchronized (delegates) {
					for (Map.Entry<Delegate, String> entry : delegates.entrySet()) {
						if (url.equals(entry.getValue()) && !all.contains(entry.getKey())) {
							all.add(entry.getKey());
						}
					}
				}
				for (Delegate delegate : all) {
					delegate.imageCached(url);
				}
			}
		});
	}

	public static void addDelegate(Delegate delegate, String url) {
		synchronized (delegates) {
			delegates.put(delegate, url);
		}
	}

	public static void removeDelegate(Delegate delegate) {
		synchronized (delegates) {
			delegates.remove(delegate);
		}
	}

	/**
	 * The cached file's path, or null when the image is not cached. With download set, a missing
	 * image is fetched first, on the calling thread.
	 */
	public static String localPathForURL(Context ctx, String url, boolean download) {
		if (url == null) {
			return null;
		}
		File file = fileForURL(ctx, url);
		if (!file.exists() && download) {
			fetch(ctx, url);
		}
		return file.exists() ? file.getAbsolutePath() : null;
	}

	public static Uri localURLForURL(Context ctx, String url, boolean download) {
		String path = localPathForURL(ctx, url, download);
		return path != null ? Uri.fromFile(new File(path)) : null;
	}

	/** A local URL for a button image: the cached copy of a URL, or a bundled or cached resource name. */
	public static String localUrlForImageName(Context ctx, String imageName) {
		if (imageName == null || imageName.length() == 0) {
			return imageName;
		}
		if (imageName.contains("://")) {
			Uri local = localURLForURL(ctx, imageName, false);
			if (local != null) {
				return local.toString();
			}
			cacheURL(ctx, imageName, null);
			return imageName;
		}
		String cached = SyncEngine.cachedFileURL(ctx, imageName);
		return cached != null ? cached : imageName;
	}

	public static Bitmap imageForURL(Context ctx, String url, boolean download) {
		return imageForURL(ctx, url, download, false, false);
	}

	/** With cacheIfMissing set, an image that is not cached yet is fetched in the background. */
	public static Bitmap imageForURL(Context ctx, String url, boolean download, boolean cacheIfMissing) {
		return imageForURL(ctx, url, download, cacheIfMissing, false);
	}

	/**
	 * A new bitmap decoded from the cached file (callers recycle it), or null. Purgeable bitmaps
	 * let the system drop their pixels under memory pressure.
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap imageForURL(Context ctx, String url, boolean download, boolean cacheIfMissing, boolean purgeable) {
		String path = localPathForURL(ctx, url, download);
		if (path == null) {
			if (cacheIfMissing) {
				cacheURL(ctx, url, null);
			}
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = purgeable;
		options.inInputShareable = purgeable;
		return BitmapFactory.decodeFile(path, options);
	}
}
