/*
 * Searches the Twitter service for the hashtag in the show record and maps each returned status to
 * a row with the author, the text and the author's picture URL. An empty tag returns no rows
 * without making a request, and a response without "statuses" also yields an empty list.
 */
package com.talnora.android.followme;

import android.net.Uri;

import com.talnora.android.followme.gagohs2015.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tweets of the show's hashtag (show record "twitter_hash_tag") from the Twitter search
 * service at R.string.twitter_search_url: author, text and the author's picture.
 */
public class SocialTwitterFeed extends SocialFeedPage {

	public SocialTwitterFeed(ParentController pc, String name) {
		super(pc, name);
	}

	@Override
	protected List<ListRowAdapter.Row> load() throws Exception {
		List<ListRowAdapter.Row> rows = new ArrayList<ListRowAdapter.Row>();
		String tag = SyncEngine.getShowRecord(getContext()).optString("twitter_hash_tag", "");
		if (tag.length() == 0) return rows;
		// A tag such as expo becomes #expo, and Uri.encode below sends it as %23expo, so the # is
		// not read as a URL fragment.
		String query = tag.startsWith("#") ? tag : "#" + tag;
		String body = read(getContext().getString(R.string.twitter_search_url) + "?q=" + Uri.encode(query));
		JSONArray statuses = new JSONObject(body).optJSONArray("statuses");
		for (int i = 0; statuses != null && i < statuses.length(); i++) {
			JSONObject tweet = statuses.getJSONObject(i);
			JSONObject user = tweet.optJSONObject("user");
			// The author appears as "<name> @<screen_name>"; a status without a user gets an empty
			// author and no picture.
			String author = user != null ? user.optString("name") + " @" + user.optString("screen_name") : "";
			// The item is null, so tapping a tweet does nothing.
			ListRowAdapter.Row row = new ListRowAdapter.Row(author, tweet.optString("text"), null);
			row.imageUrl = user != null ? user.optString("profile_image_url", "") : "";
			rows.add(row);
		}
		return rows;
	}
}
