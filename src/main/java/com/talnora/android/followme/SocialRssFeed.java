/*
 * Turns an RSS document into list rows with a pull parser. Each start tag of an item opens a row,
 * and its title, link and pubDate children fill the row's title, item and caption; the matching
 * end tag adds the row. Tags outside an item, such as the channel's own title, are ignored because
 * no row is open there.
 */
package com.talnora.android.followme;

import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/** The items of an RSS feed: title and date; an item opens its link. */
public class SocialRssFeed extends SocialFeedPage {
	private final String feedUrl;

	public SocialRssFeed(ParentController pc, String name, String feedUrl) {
		super(pc, name);
		this.feedUrl = feedUrl;
	}

	@Override
	protected List<ListRowAdapter.Row> load() throws Exception {
		List<ListRowAdapter.Row> rows = new ArrayList<ListRowAdapter.Row>();
		// A missing URL gives an empty list rather than an error, so no failure toast appears.
		if (feedUrl == null) return rows;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(read(feedUrl)));
		ListRowAdapter.Row item = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				// A row is added only at its end tag, so an item cut off before that tag is
				// dropped.
				if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
					rows.add(item);
					item = null;
				}
				continue;
			}
			String tag = parser.getName();
			if ("item".equals(tag)) {
				item = new ListRowAdapter.Row("", null, null);
			} else if (item != null && "title".equals(tag)) {
				item.title = parser.nextText().trim();
			} else if (item != null && "link".equals(tag)) {
				// The link becomes the row's item, a String, so a tap opens it through
				// SocialFeedPage; an item without a link keeps null, and a tap does nothing.
				item.item = parser.nextText().trim();
			} else if (item != null && "pubDate".equals(tag)) {
				item.caption = parser.nextText().trim();
			}
		}
		return rows;
	}
}
