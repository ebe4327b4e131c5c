/*
 * Shows the dashboard's buttons as a plain text list. The buttons come from content[0].content of
 * the dashboard JSON, taken from the screens row "dashboard" or else from the raw dashboard
 * resource. Hidden buttons are skipped. Captions and targets are collected at matching indexes, so
 * a tap's position selects its target, which opens through FMUriLauncher.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.talnora.android.followme.gagohs2015.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The legacy main screen, used when the show turns the "screens" feature off: the dashboard's
 * buttons (screens row "dashboard", else the built-in raw dashboard) as a plain list; a tap opens
 * the button's target link.
 */
public class Main extends TimedDualPaneActivity {
	/**
	 * Index-aligned with the captions passed to the adapter.
	 */
	private final ArrayList<String> targets = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		defaultBar.setTitle(SyncEngine.getShowName(this));
		setTimedAction("Main Menu");
		ArrayList<String> captions = new ArrayList<String>();
		try {
			// A missing "content" array or first element throws JSONException, and the list stays
			// empty.
			JSONArray buttons = dashboard().getJSONArray("content").getJSONObject(0).getJSONArray("content");
			for (int i = 0; i < buttons.length(); i++) {
				JSONObject button = buttons.getJSONObject(i);
				// Skipped before either list is appended, so captions and targets stay aligned.
				if (button.optBoolean("hidden")) continue;
				// A button without "target" throws here and ends the loop. Buttons read before it
				// stay listed.
				targets.add(button.getString("target"));
				captions.add(SyncEngine.localizeString(this, button.optString("caption")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, captions));
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String target = targets.get(position);
				// A bare target such as "agenda" becomes the app's scheme + "://agenda". A target
				// that already contains "://" is used as is.
				FMUriLauncher.launchUri(Main.this, Uri.parse(target.contains("://") ? target : SyncEngine.urlscheme(Main.this) + "://" + target));
			}
		});
	}

	private JSONObject dashboard() throws JSONException {
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT json FROM screens WHERE name = ?", new String[] { "dashboard" });
		try {
			// The built-in raw dashboard is used only when no screens row is named "dashboard".
			return new JSONObject(c.moveToFirst() ? c.getString(0) : Utils.readRawTextFile(this, R.raw.dashboard));
		} finally {
			// Closed in finally, so a JSON parse failure still releases the cursor.
			c.close();
		}
	}
}
