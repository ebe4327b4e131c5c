/*
 * Base for pager pages that show a remote feed as a list. A subclass supplies load(), which runs
 * on a worker thread in an AsyncTask; its rows replace the list's adapter on the UI thread. A null
 * result, which is what any exception becomes, shows a toast instead. onShow loads only on the
 * first display, and the Refresh menu item calls update again; read() is the HTTP GET helper that
 * subclasses use inside load().
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.gagohs2015.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A pager page listing the entries of a feed, loaded in the background when first shown and on
 * Refresh. An entry whose item is a link opens it through the parent.
 */
public abstract class SocialFeedPage extends Page implements AdapterView.OnItemClickListener {
	protected final String name;
	private ListView list;
	/**
	 * Set before the first load starts, so a failed first load is not retried on later shows; only
	 * Refresh loads again.
	 */
	private boolean loaded;

	public SocialFeedPage(ParentController pc, String name) {
		super(pc);
		this.name = name;
	}

	/** The feed's entries; runs off the UI thread. */
	protected abstract List<ListRowAdapter.Row> load() throws Exception;

	/** The body of a GET of url, as UTF-8 text. */
	protected static String read(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// 10 seconds to connect and 60 seconds between reads; a timeout throws, and the page
		// reports it as a failed load.
		c.setConnectTimeout(10000);
		c.setReadTimeout(60000);
		return Utils.readText(c.getInputStream());
	}

	@Override
	protected View initView(Context context) {
		list = new ListView(context);
		list.setOnItemClickListener(this);
		return list;
	}

	@Override
	public void onShow() {
		mParentController.updateActionBar(name);
		if (!loaded) {
			loaded = true;
			update();
		}
	}

	@Override
	public void update() {
		// The return value is ignored; the call is made so that list, which initView builds,
		// exists before onPostExecute uses it.
		getView(getContext());
		new AsyncTask<Void, Void, List<ListRowAdapter.Row>>() {
			@Override
			protected List<ListRowAdapter.Row> doInBackground(Void... params) {
				try {
					return load();
				} catch (Exception e) {
					e.printStackTrace();
					// null is the failure signal that onPostExecute checks for.
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<ListRowAdapter.Row> rows) {
				if (rows == null) {
					// On failure the previous adapter stays, so rows from an earlier load remain
					// visible.
					Toast.makeText(list.getContext(), "Could not load " + name, Toast.LENGTH_LONG).show();
					return;
				}
				list.setAdapter(new ListRowAdapter(list.getContext(), rows));
			}
		}.execute();
	}

	@Override
	protected List<View> populateMenuItems() {
		List<View> items = new ArrayList<View>();
		ImageView refresh = new ImageView(getContext());
		refresh.setImageResource(R.drawable.sync_ab);
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				update();
			}
		});
		items.add(refresh);
		return items;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only a String item is taken as a URL for the parent; a null or other item makes the tap
		// do nothing.
		Object item = ((ListRowAdapter.Row) parent.getItemAtPosition(position)).item;
		if (item instanceof String) {
			mParentController.handleUrl((String) item);
		}
	}
}
