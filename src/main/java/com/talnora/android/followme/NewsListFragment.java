package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

/**
 * The show's news (<scheme>://news), newest first. No table for news shows in the code: they are
 * the rows of the show database table news (serverId, title, body, url, date in seconds). A tap
 * opens the item's url, else its body, in an HTMLViewFragment.
 */
public class NewsListFragment extends CursorListFragment {
	public static final String TAG = "NewsListFragment";

	public NewsListFragment() {
		super();
		fragmentTag = TAG;
	}

	public static TimedFragment handleNewsAction(Context ctx, HashMap<String, String> parameters) {
		return new NewsListFragment();
	}

	@Override
	protected String screenName() {
		return "News";
	}

	@Override
	protected Cursor query() {
		return FMDatabase.getDatabase(activity).rawQuery("SELECT rowid AS _id, title, strftime('%Y-%m-%d', date, 'unixepoch', 'localtime') AS caption, NULL AS image, body, url FROM news ORDER BY date DESC", null);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor item = (Cursor) parent.getItemAtPosition(position);
		Bundle args = new Bundle();
		args.putString("title", item.getString(1));
		String url = item.getString(5);
		if (url != null && url.length() > 0) {
			args.putString("url", url);
		} else {
			args.putString("html", Utils.convertPlainTextToHtml(activity, item.getString(4) != null ? item.getString(4) : ""));
		}
		UserDatabase.logAction(activity, "Opening News", Long.toString(id));
		HTMLViewFragment page = new HTMLViewFragment();
		page.setArguments(args);
		addFragment(page);
	}
}
