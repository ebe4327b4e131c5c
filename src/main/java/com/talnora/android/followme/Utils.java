/*
 * Static helpers that the screens share: device and screen checks, locale-aware date formats,
 * plain text turned into linked HTML, bitmap decoding, scaling and rotation, email, file and link
 * intents, and look-ups of attributes and translations in the show database. The class holds no
 * state of its own; most localized strings, theme URLs and caches come from SyncEngine, and
 * database reads go through FMDatabase. Every per-type translation helper funnels into
 * getTranslation, which reads the "<field>_<language>" row and falls back to the caller's default.
 * The image helpers share sampleSize, first reading only the picture's size and then decoding at a
 * reduced scale.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talnora.android.followme.DataTypes.Attribute;
import com.talnora.android.followme.gagohs2015.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by the screens. Translations are rows of the show database's
 * "<type>Attributes" tables (<type>Id, name, value) named "<field>_<language>", the same naming
 * the show record uses for its extended attributes.
 */
public class Utils {

	/** An offered meeting slot in the schedule view. */
	public static class MeetingBlock {
		public Date start;
		public Date end;
	}

	/** Told when the user picks an offered meeting slot. */
	public interface ScheduleListener {
		void eventScheduled(MeetingBlock slot, String exhibitorServerId, String attendeeId);
	}

	// Device and screen

	public static boolean apiLevelCheck(int level) {
		// True when the running platform release is at least level, e.g. level 21 on a device at
		// 23.
		return Build.VERSION.SDK_INT >= level;
	}

	public static boolean isTablet(Context ctx) {
		// The smallest width does not change with rotation, so a device counts as a tablet in both
		// orientations once its narrower side is 600dp or more.
		return ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** Tablets show the two-pane layout. */
	public static boolean isPanesTablet(Context ctx) {
		return isTablet(ctx);
	}

	public static boolean isEmulator() {
		// A heuristic over build strings, matching fingerprints that start with "generic" or the
		// SDK emulator's model names.
		return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for");
	}

	public static boolean isBlackBerry(Context ctx) {
		// Lowercasing with Locale.US keeps the brand match independent of the device locale, e.g.
		// a Turkish dotless i.
		return "RIM".equalsIgnoreCase(Build.MANUFACTURER) || Build.BRAND.toLowerCase(Locale.US).contains("blackberry");
	}

	public static String getMacAddress(Context ctx) {
		// The application context is used so the service lookup is not tied to an activity's
		// lifetime.
		WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}

	public static int dpToPx(Context ctx, int dp) {
		// Rounded to the nearest pixel, e.g. 16dp at density 1.5 gives 24px.
		return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
	}

	/** Points (1/72 inch) as scaled pixels, for TextView.setTextSize(COMPLEX_UNIT_SP, …). */
	public static float ptToSp(Context ctx, float pt) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		// applyDimension turns points into pixels through the screen's xdpi; dividing by
		// scaledDensity gives scaled pixels. For example, 12pt at xdpi 320 is about 53.3px, and at
		// a scaledDensity of 2 that is about 26.7sp.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, pt, metrics) / metrics.scaledDensity;
	}

	public static int getScreenWidthInPixels(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * The bounds are those of the drawn glyphs relative to the baseline, so top is usually
	 * negative; text must not be null.
	 */
	public static Rect getTextDrawDimensions(String text, float textSize) {
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return bounds;
	}

	public static void clearNotifications(Context ctx) {
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	public static void backgroundApp(Activity activity) {
		// Passing true moves the task back even when this activity is not its root.
		activity.moveTaskToBack(true);
	}

	// Show

	/** Leaves the current show: the group app goes back to its show list on the next start. */
	public static void deactivateShow(Context ctx) {
		// commit() writes synchronously, so the abbreviation is gone before the caches are cleared
		// and the crash-report data is refreshed.
		ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().remove("fm_abbreviation").commit();
		SyncEngine.clearShowRecordCache();
		SyncEngine.resetThemeObjects();
		FMApplication.updateRollbarCustomData(ctx);
	}

	// Dates

	public static SimpleDateFormat getDateFormat(Context ctx) {
		// The skeleton asks for the full weekday, full month name and day; the locale decides
		// their order and punctuation.
		return new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEEMMMMd"), Locale.getDefault());
	}

	public static SimpleDateFormat getDayFormat(Context ctx) {
		return new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEd"), Locale.getDefault());
	}

	public static SimpleDateFormat getTimeFormat(Context ctx) {
		// Each call builds a new SimpleDateFormat, so callers never share one mutable formatter.
		return new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), timeSkeleton(ctx)), Locale.getDefault());
	}

	public static SimpleDateFormat getDateTimeFormat(Context ctx) {
		// The day skeleton and the time skeleton are joined, so the locale orders date and time
		// together in one pattern.
		return new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEMMMd" + timeSkeleton(ctx)), Locale.getDefault());
	}

	private static String timeSkeleton(Context ctx) {
		// "H" is the 0-23 hour and "h" the 1-12 hour with the "a" am/pm marker, following the
		// user's 24-hour setting.
		return DateFormat.is24HourFormat(ctx) ? "Hmm" : "hmma";
	}

	/** Both end days count: the 9th to the 11th is 3 days. */
	public static long daysBetweenInclusive(Calendar start, Calendar end) {
		// The clone keeps the caller's start calendar unchanged while it is moved to midnight and
		// stepped forward.
		Calendar day = (Calendar) start.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long days = 0;
		// Each midnight from the start day up to end counts once. Start on the 9th at 15:00
		// becomes the 9th at 00:00; with end on the 11th at 10:00, the midnights of the 9th, 10th
		// and 11th count, and the 12th is after end, so 3. An end before the start day's midnight
		// gives 0.
		while (!day.after(end)) {
			days++;
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return days;
	}

	public static String getDurationAsString(Context ctx, int minutes) {
		// For example, 125 minutes gives "2 hours 5 minutes", 60 gives "1 hour", and 0 gives "0
		// minutes".
		int hours = minutes / 60;
		int rest = minutes % 60;
		StringBuilder sb = new StringBuilder();
		if (hours > 0) {
			sb.append(hours).append(' ').append(SyncEngine.localizeString(ctx, hours == 1 ? "hour" : "hours"));
		}
		// The minutes part is skipped when it is zero, unless there are no hours either, so the
		// result is never empty.
		if (rest > 0 || hours == 0) {
			sb.append(sb.length() > 0 ? " " : "").append(rest).append(' ').append(SyncEngine.localizeString(ctx, rest == 1 ? "minute" : "minutes"));
		}
		return sb.toString();
	}

	// Text and HTML

	public static String convertPlainTextToHtml(Context ctx, String text) {
		// Escapes the text and links only web addresses.
		return convertPlainTextToHtml(ctx, text, true, 0);
	}

	public static String convertPlainTextToHtml(Context ctx, String text, int linkifyMask) {
		return convertPlainTextToHtml(ctx, text, true, linkifyMask);
	}

	/**
	 * Line breaks become <br>, web addresses and the Linkify kinds in linkifyMask (e.g.
	 * Linkify.EMAIL_ADDRESSES) become links; escape first HTML-encodes the text.
	 */
	public static String convertPlainTextToHtml(Context ctx, String text, boolean escape, int linkifyMask) {
		// Null text gives an empty string rather than an exception.
		if (text == null) {
			return "";
		}
		// Encoding happens before linking, so the anchor tags built below are the only markup
		// added to the user's text.
		final Spannable spannable = new SpannableString(escape ? TextUtils.htmlEncode(text) : text);
		// Web addresses are always linked, whatever the mask holds.
		Linkify.addLinks(spannable, linkifyMask | Linkify.WEB_URLS);
		URLSpan[] links = spannable.getSpans(0, spannable.length(), URLSpan.class);
		// getSpans does not promise position order; sorting by start lets the loop below copy the
		// text between links from left to right.
		Arrays.sort(links, new Comparator<URLSpan>() {
			public int compare(URLSpan a, URLSpan b) {
				return spannable.getSpanStart(a) - spannable.getSpanStart(b);
			}
		});
		String source = spannable.toString();
		StringBuilder html = new StringBuilder();
		int done = 0;
		for (URLSpan link : links) {
			int start = spannable.getSpanStart(link);
			int end = spannable.getSpanEnd(link);
			html.append(source, done, start).append(formatHyperlink(link.getURL(), source.substring(start, end)));
			done = end;
		}
		// The tail after the last link, or the whole text when nothing was linked.
		html.append(source.substring(done));
		// CRLF is folded to LF first, so a Windows line end becomes one <br> with no stray
		// carriage return left in front of it.
		return html.toString().replace("\r\n", "\n").replace("\n", "<br>");
	}

	public static String formatHyperlink(String url, String text) {
		// The url and text go in unchanged.
		return "<a href=\"" + url + "\">" + text + "</a>";
	}

	static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Reads the whole stream into memory in 8 KB chunks, then decodes the bytes as UTF-8.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	public static String readRawTextFile(Context ctx, int resId) {
		try {
			// An IOException is printed and turned into null, so callers must handle a null
			// result.
			return readText(ctx.getResources().openRawResource(resId));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// Hashes

	public static String md5(String text) {
		return SecurityUtils.md5(text);
	}

	public static String SHA1HexHash(String text) {
		// Hex text of the SHA-1 digest; computeSHA1 returns the same value.
		return SecurityUtils.hex(SecurityUtils.digest("SHA-1", text));
	}

	public static String computeSHA1(String text) {
		return SHA1HexHash(text);
	}

	// Links and dialogs

	public static HashMap<String, String> getUriParameters(Context ctx, Uri uri) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		// Opaque URIs such as "mailto:" ones have no query to parse, and getQueryParameterNames
		// throws on them, so they give an empty map.
		if (uri.isOpaque()) {
			return parameters;
		}
		for (String name : uri.getQueryParameterNames()) {
			// Values come back decoded; for a repeated name only its first value is kept.
			parameters.put(name, uri.getQueryParameter(name));
		}
		return parameters;
	}

	/** <scheme>://customLink?url=…[&title=…] opens the page in a pane. */
	public static void customLink(Activity activity, HashMap<String, String> parameters) {
		Bundle args = new Bundle();
		// A missing "url" or "title" parameter is stored as a null argument.
		args.putString("url", parameters.get("url"));
		args.putString("title", parameters.get("title"));
		HTMLViewFragment fragment = new HTMLViewFragment();
		fragment.setArguments(args);
		PanesURILauncher.launchFragment(activity, fragment, null);
	}

	/** Opens the page that links this device to the user's online profile. */
	public static void onlineProfileLogin(Activity activity, Fragment currentFragment) {
		PanesURILauncher.launchFragment(activity, new MultiDeviceSyncFragment(), currentFragment);
	}

	public static void showMenu(Context ctx, String title, ArrayList<String> options, DialogInterface.OnClickListener listener) {
		// The list becomes an array for setItems, and the listener receives the tapped item's
		// index as which.
		new AlertDialog.Builder(ctx).setTitle(title).setItems(options.toArray(new String[options.size()]), listener).show();
	}

	/** Item i calls listeners[i]. */
	public static void showHandoutMenu(Context ctx, ArrayList<String> items, final ArrayList<DialogInterface.OnClickListener> listeners) {
		showMenu(ctx, null, items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// listeners needs at least as many entries as items, or a tap on a later item
				// throws IndexOutOfBoundsException.
				listeners.get(which).onClick(dialog, which);
			}
		});
	}

	/** A white text item for an action bar or navigation bar. */
	static TextView menuText(Context ctx, String text, View.OnClickListener listener) {
		TextView item = new TextView(ctx);
		item.setText(text);
		item.setTextColor(Color.WHITE);
		item.setOnClickListener(listener);
		return item;
	}

	/** Opens uri in an app for type (through a chooser for a PDF), or says that none is installed. */
	static void openFile(Context ctx, Uri uri, String type, String captionContext) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(uri, type);
		try {
			// A PDF goes through a chooser titled "Open PDF:". Any failure to start an activity,
			// such as no app for the type, shows the localized not-found dialog instead.
			ctx.startActivity(type.equals("application/pdf") ? Intent.createChooser(i, "Open PDF:") : i);
		} catch (Exception e) {
			new AlertDialog.Builder(ctx)
				.setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found", captionContext))
				.setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
				.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null).show();
		}
	}

	public static void startEmailIntent(Context ctx, String htmlBody) {
		startEmailIntent(ctx, null, htmlBody);
	}

	public static void startEmailIntent(Context ctx, String subject, String htmlBody) {
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("text/html");
		if (subject != null) {
			email.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		// Html.fromHtml turns the HTML body into styled text for the mail app.
		email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlBody));
		Intent chooser = Intent.createChooser(email, SyncEngine.localizeString(ctx, "Send Email"));
		if (!(ctx instanceof Activity)) {
			// Starting an activity from a context that is not an Activity requires a new task, or
			// the platform refuses the start.
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(chooser);
	}

	/** Emails the notes of every show of the group that has notes on this device. */
	public static void emailMSANotes(Activity activity) {
		StringBuilder body = new StringBuilder();
		JSONObject shell = ShellUtils.getShellData(activity);
		JSONArray shows = shell != null ? shell.optJSONArray("shows") : null;
		for (int i = 0; shows != null && i < shows.length(); i++) {
			JSONObject show = shows.optJSONObject(i);
			// Underscores in the abbreviation become hyphens before the install check and the
			// database path are built from it.
			String abbreviation = show.optString("abbreviation").replace("_", "-");
			if (!ShellUtils.isShowInstalled(activity, abbreviation)) {
				continue;
			}
			File path = ShellUtils.getDatabasePath(activity, abbreviation + "_user.sqlite3", abbreviation);
			if (!path.exists()) {
				continue;
			}
			// Each show's user database is opened read-only and closed after its notes are read;
			// shows that are not installed, or that have no database file, are skipped.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			Cursor c = db.rawQuery("SELECT linkedName, notes FROM userNotes WHERE notes IS NOT NULL AND length(notes) > 0", null);
			// The show's heading is written only when it has notes, so shows without notes leave
			// no empty section.
			if (c.getCount() > 0) {
				body.append("<h2>").append(TextUtils.htmlEncode(show.optString("name"))).append("</h2>");
			}
			while (c.moveToNext()) {
				// A null linkedName gives an empty heading; each note goes through
				// convertPlainTextToHtml so its line breaks and addresses survive.
				body.append("<h3>").append(TextUtils.htmlEncode(c.isNull(0) ? "" : c.getString(0))).append("</h3>");
				body.append("<p>").append(convertPlainTextToHtml(activity, c.getString(1))).append("</p>");
			}
			c.close();
			db.close();
		}
		// The email is started even when no show had notes, with an empty body.
		startEmailIntent(activity, SyncEngine.localizeString(activity, "Notes"), body.toString());
	}

	// Images

	public static Drawable getActionBarDrawable(Context ctx, int resId) {
		// Loads the drawable resource without applying a theme.
		return ctx.getResources().getDrawable(resId);
	}

	public static Drawable getActionBarFavoriteSelectedDrawable(Context ctx) {
		return getActionBarDrawable(ctx, R.drawable.android_star_filled_white);
	}

	public static Drawable getActionBarFavoriteUnSelectedDrawable(Context ctx) {
		return getActionBarDrawable(ctx, R.drawable.android_star_unfilled_white);
	}

	public static Drawable getActionBarVisitedSelectedDrawable(Context ctx) {
		return getActionBarDrawable(ctx, R.drawable.checked);
	}

	public static Drawable getActionBarVisitedUnSelectedDrawable(Context ctx) {
		return getActionBarDrawable(ctx, R.drawable.unchecked);
	}

	public static Drawable getActionBarFilterSelectedDrawable(Context ctx) {
		return getActionBarDrawable(ctx, R.drawable.funnel_small_active);
	}

	public static Drawable getActionBarFilterUnSelectedDrawable(Context ctx) {
		return getActionBarDrawable(ctx, R.drawable.funnel_small);
	}

	/** resource: a theme image name or an image URL. activity may be null (the view's is used). */
	public static void setImageInView(Activity activity, ImageView view, String resource) {
		String url = SyncEngine.getThemeResourceUrl(activity != null ? activity : view.getContext(), resource);
		if (url != null && url.startsWith("file:///android_asset/")) {
			url = "assets://" + url.substring("file:///android_asset/".length());
		}
		ImageLoader.getInstance().displayImage(url, view);
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels, so the real
		// decode can use the sample size chosen from them.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/** The largest power of two that keeps both sides at least as large as requested. */
	private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
		int sample = 1;
		// For 4000x3000 and a request of 1000x700, halving gives 2000x1500 (sample 2), then
		// 1000x750 (sample 4); 500x375 is too small, so the result is 4. A picture already smaller
		// than requested gives 1.
		while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		return sample;
	}

	/** Scales so that the longer side is maxDimension pixels. */
	public static Bitmap scaleImage(Bitmap bitmap, float maxDimension) {
		// Scales up as well as down, e.g. 2000x1000 with a maximum of 500 gives a factor of 0.25
		// and 500x250. Math.max(1, …) keeps a very thin side at least one pixel.
		float scale = maxDimension / Math.max(bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	/** The picture at uri with its longer side at most maxPixels. */
	public static Bitmap getThumbnail(Context ctx, Uri uri, int maxPixels) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = ctx.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxPixels, maxPixels);
		options.inJustDecodeBounds = false;
		in = ctx.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		// sampleSize keeps both sides at least maxPixels, so the decoded picture can still be
		// larger. For example, 4000x3000 with 1000 samples by 2 to 2000x1500, and this step scales
		// that to 1000x750. An undecodable picture gives null.
		if (bitmap != null && Math.max(bitmap.getWidth(), bitmap.getHeight()) > maxPixels) {
			bitmap = scaleImage(bitmap, maxPixels);
		}
		return bitmap;
	}

	/** Turns the bitmap upright as the EXIF orientation of the picture at uri says. */
	public static Bitmap autoRotateBitmap(Context ctx, Bitmap bitmap, Uri uri) throws IOException {
		InputStream in = ctx.getContentResolver().openInputStream(uri);
		int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		in.close();
		// Only the three pure rotations are handled; flipped or transposed orientations count as
		// 0, and the bitmap is returned as it is.
		int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
				: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
				: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// The rotated copy is filtered; for 90 and 270 degrees its width and height are swapped.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static String base64EncodeBitmap(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 80, so any transparency is lost. NO_WRAP keeps the Base64 text on one
		// line.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP);
	}

	public static Bitmap base64DecodeBitmap(String encoded) {
		// DEFAULT decoding also accepts line-wrapped input; decodeByteArray gives null when the
		// bytes are not a picture.
		byte[] bytes = android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** Writes the bitmap to a new JPEG file in the cache folder and returns its file Uri. */
	public static Uri getImageUri(Context ctx, Bitmap bitmap, String name) {
		try {
			// createTempFile puts random digits between name and ".jpg", and it needs name to be
			// at least three characters long. Any IOException is printed and gives null.
			File file = File.createTempFile(name, ".jpg", ctx.getCacheDir());
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return Uri.fromFile(file);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// Web views

	/** Lets a debug build's web views be inspected from a desktop browser. */
	public static void enableWebviewDebugging(Context ctx, WebView webView) {
		if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			// The setting is static, so it covers every WebView in the process, not only the one
			// passed in.
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	/**
	 * Loads the theme's background page into the layout's R.id.webBackground web view; false when
	 * the layout has none or the theme sets no background.
	 */
	public static boolean applyBackgroundWebView(Activity activity, View parentView) {
		View background = parentView != null ? parentView.findViewById(R.id.webBackground) : null;
		// The instanceof check also fails for a null view, so a missing view or a missing
		// background both end in the false return below.
		String html = background instanceof WebView ? SyncEngine.getBackgroundHtml(activity) : null;
		if (html == null) {
			return false;
		}
		background.setVisibility(View.VISIBLE);
		((WebView) background).loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
		return true;
	}

	/** Lets the background web view show through the page. */
	public static void makeWebviewTransparent(Activity activity, View parentView, WebView webView) {
		webView.setBackgroundColor(Color.TRANSPARENT);
		// The view is given a software layer together with its transparent background.
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	// Show database look-ups

	/** The visible attributes of a "person", "speaker", "schedule" or "session" row. */
	public static List<Attribute> getAttributes(Context ctx, String type, long rowId) {
		List<Attribute> attributes = new ArrayList<Attribute>();
		// type is joined into the SQL text, so it must name an existing attributes table; ORDER BY
		// rowid returns the attributes in the order they were stored.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT * FROM " + type + "Attributes WHERE " + type + "Id = ? ORDER BY rowid", new String[] { Long.toString(rowId) });
		int visible = c.getColumnIndex("visible");
		while (c.moveToNext()) {
			// A missing "visible" column (index -1) or a NULL value counts as visible; only an
			// explicit 0 hides an attribute.
			if (visible >= 0 && !c.isNull(visible) && c.getInt(visible) == 0) {
				continue;
			}
			attributes.add(new Attribute(c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("value"))));
		}
		c.close();
		return attributes;
	}

	private static String getTranslation(Context ctx, String type, String field, String defaultValue, String language, String id) {
		// With field "title" and language "fr", the row looked for is named "title_fr"; a null
		// language or id, or a missing or empty value, gives defaultValue.
		if (language == null || id == null) {
			return defaultValue;
		}
		try {
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM " + type + "Attributes WHERE " + type + "Id = ? AND name = ?", new String[] { id, field + "_" + language });
			String value = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			return value != null && value.length() > 0 ? value : defaultValue;
		} catch (SQLiteException e) {
			// This kind of row has no attributes table, so no translations.
			return defaultValue;
		}
	}

	/** rowid (as text) → translated field of every row of that type that has one. */
	public static Map<String, String> getAllTranslationsForField(Context ctx, String field, String type, String language) {
		Map<String, String> translations = new HashMap<String, String>();
		try {
			// length(value) > 0 skips both empty and NULL values; the map key is the row id read
			// as text, and a later duplicate row replaces an earlier one.
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT " + type + "Id, value FROM " + type + "Attributes WHERE name = ? AND length(value) > 0", new String[] { field + "_" + language });
			while (c.moveToNext()) {
				translations.put(c.getString(0), c.getString(1));
			}
			c.close();
		} catch (SQLiteException e) {
			// This kind of row has no attributes table, so no translations.
		}
		return translations;
	}

	public static String getSessionTranslation(Context ctx, String field, String defaultValue, String language, String rowId) {
		return getTranslation(ctx, "session", field, defaultValue, language, rowId);
	}

	public static String getSpeakerTranslation(Context ctx, String field, String defaultValue, String language, String rowId) {
		return getTranslation(ctx, "speaker", field, defaultValue, language, rowId);
	}

	public static String getTrackTranslation(Context ctx, String field, String defaultValue, String language, String rowId) {
		return getTranslation(ctx, "track", field, defaultValue, language, rowId);
	}

	public static String getExhibitorTranslation(Context ctx, String field, String defaultValue, String language, String rowId) {
		return getTranslation(ctx, "exhibitor", field, defaultValue, language, rowId);
	}

	public static String getCategoryTranslation(Context ctx, String field, String defaultValue, String language, String rowId) {
		return getTranslation(ctx, "category", field, defaultValue, language, rowId);
	}

	public static String getProductTranslation(Context ctx, String field, String defaultValue, String language, String rowId) {
		return getTranslation(ctx, "product", field, defaultValue, language, rowId);
	}

	public static String getPlaceTranslation(Context ctx, String field, String defaultValue, String language, String rowId) {
		return getTranslation(ctx, "place", field, defaultValue, language, rowId);
	}

	/** The screen's translated JSON, else json (null when the caller has none). */
	public static String getScreenTranslation(Context ctx, String screenName, String json, String language) {
		// An unknown screen name leaves rowId null, so getTranslation returns json unchanged.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM screens WHERE name = ?", new String[] { screenName });
		String rowId = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return getTranslation(ctx, "screen", "json", json, language, rowId);
	}

	/** The track type's caption ("track" → "Track"), localized. */
	public static String getTrackTypeTranslation(Context ctx, String trackType) {
		// A null or empty type falls back to "track"; the first letter is uppercased ("session" →
		// "Session") and that word is the localization key.
		String type = trackType == null || trackType.length() == 0 ? "track" : trackType;
		return SyncEngine.localizeString(ctx, type.substring(0, 1).toUpperCase(Locale.getDefault()) + type.substring(1));
	}
}
