package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;

import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers of the tests of documents, downloads, media, abstracts, audience response, news, offers and the hunt. */
public abstract class DocsShowTest extends ShowTest {

	protected static ListView list(Fragment f) {
		return (ListView) f.getView().findViewById(android.R.id.list);
	}

	protected static void click(ListView lv, int position) {
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getItemIdAtPosition(position));
	}

	/** Taps a row and returns the pane it opened. */
	protected static Fragment tap(ScreenRendererActivity dash, ListView lv, int position) throws InterruptedException {
		click(lv, position);
		idleFor(300);
		return dash.getActiveFragment();
	}

	/** The title of a row or section header. */
	protected static String title(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		TextView t = (TextView) row.findViewById(R.id.list_complex_title);
		return t != null ? t.getText().toString() : ((TextView) row.findViewById(R.id.list_header_title)).getText().toString();
	}

	/** The list shows exactly these rows (headers included), in this order. */
	protected static void assertRows(ListView list, String... titles) {
		String[] shown = new String[list.getCount()];
		for (int i = 0; i < shown.length; i++) shown[i] = title(list, i);
		assertEquals(Arrays.asList(titles), Arrays.asList(shown));
	}

	/** Picks the item with this label in the latest list dialog. */
	protected static void choose(String label) {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(menu).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(label)) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError(label + " not in " + Arrays.toString(items));
	}

	/** Presses a button of the latest dialog and lets its click run. */
	protected static void press(int button) throws InterruptedException {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idleFor(100);
	}

	protected static String showValue(String sql) {
		Cursor c = FMDatabase.getDatabase(RuntimeEnvironment.getApplication()).rawQuery(sql, null);
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
	}

	/** A value of the one userDownloads row, or null when there is none. */
	protected static String download(String column) {
		Cursor c = UserDatabase.getDatabase(RuntimeEnvironment.getApplication()).rawQuery("SELECT " + column + " FROM userDownloads", null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	protected static void waitForDownload() throws InterruptedException {
		idleUntil(() -> "1".equals(download("completed")), 10000);
		idleFor(300);
	}

	/** The next activity the given one started, which must be of this class. */
	protected static Intent started(Activity from, Class<?> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The intent offered in the chooser the activity started last. */
	protected static Intent chosen(Activity from) {
		Intent chooser = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The first link in the page that starts with this prefix. */
	protected static String link(String html, String prefix) {
		int at = html.indexOf(prefix);
		return html.substring(at, html.indexOf('"', at)).replace("&amp;", "&");
	}
}
