/*
 * Parts are appended in call order, joined by ", ", and empty or null parts are skipped, so
 * add("Keynote"), add(""), add("Room 1") gives "Keynote, Room 1". complete() writes the text to
 * the view, and clear() lets the same manager be filled again without touching the view's current
 * description.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;

/**
 * Collects the spoken parts of a view (title, caption, states) and sets them, joined, as the
 * view's content description on complete().
 */
public class ContentDescriptionManager {
	private final Context ctx;
	private final View view;
	private final StringBuilder description = new StringBuilder();

	public ContentDescriptionManager(Context ctx, View view) {
		this.ctx = ctx;
		this.view = view;
	}

	public void add(String part) {
		if (part == null || part.length() == 0) {
			return;
		}
		// The separator goes only between parts, never before the first.
		if (description.length() > 0) {
			description.append(", ");
		}
		description.append(part);
	}

	public void addLocalized(String key) {
		add(SyncEngine.localizeString(ctx, key));
	}

	public void addLocalized(String key, String captionContext) {
		add(SyncEngine.localizeString(ctx, key, key, captionContext));
	}

	public void addBookmarked() {
		addLocalized("Bookmarked");
	}

	public void addNotBookmarked() {
		addLocalized("Not Bookmarked");
	}

	public void addVideoAdornment() {
		addLocalized("Has Videos");
	}

	public void addHandoutAdornment() {
		addLocalized("Has Handouts");
	}

	public void complete() {
		// With no parts added, this sets an empty description.
		view.setContentDescription(description.toString());
	}

	public void clear() {
		// The view keeps its old description until complete() is called again.
		description.setLength(0);
	}
}
