package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

/**
 * The show's library (<scheme>://library): the books with their picture and kind; a tap opens
 * the book (BookFragment, "id" = books.rowid).
 */
public class LibraryFragment extends CursorListFragment {
	public static final String TAG = "LibraryFragment";

	public LibraryFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	protected String screenName() {
		return "Library";
	}

	@Override
	protected Cursor query() {
		return FMDatabase.getDatabase(activity).rawQuery("SELECT rowid AS _id, name AS title, type AS caption, imageUrl AS image FROM books ORDER BY upper(name)", null);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle args = new Bundle();
		args.putLong("id", id);
		BookFragment book = new BookFragment();
		book.setArguments(args);
		addFragment(book);
	}
}
