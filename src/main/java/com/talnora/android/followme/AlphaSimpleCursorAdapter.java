package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

/**
 * A SimpleCursorAdapter with an A-Z section index over one cursor column (alphaColumn, 0-based),
 * used by the list's fast scroller. The cursor must be sorted on that column.
 */
public class AlphaSimpleCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
	private final AlphabetIndexer indexer;

	public AlphaSimpleCursorAdapter(Context context, int layout, Cursor c, int alphaColumn, String[] from, int[] to) {
		super(context, layout, c, from, to, 0);
		indexer = new AlphabetIndexer(c, alphaColumn, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	public Object[] getSections() {
		return indexer.getSections();
	}

	public int getPositionForSection(int section) {
		return indexer.getPositionForSection(section);
	}

	public int getSectionForPosition(int position) {
		return indexer.getSectionForPosition(position);
	}
}
