/*
 * Shows one book, selected by the "id" extra, by filling the theme template with the book row and
 * its non-empty links and then finishing the template. The two listener callbacks do nothing.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

public class BookDetail extends FMTemplateTheme implements DownloadsManager.DownloadListener, ImageCaching.Delegate {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "book");
		Bundle bundle = getIntent().getExtras();
		long bookId = bundle.getLong("id");

		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// The column indexes used below (0 name, 1 imageUrl, 2 description, 3 type, 4 serverId)
		// follow this SELECT order.
		Cursor book = db.rawQuery("SELECT name, imageUrl, description, type, serverId FROM books WHERE rowId = ?", new String[] { Long.toString(bookId) });
		book.moveToNext();
		// The book's type, localized, becomes the title; when type is null the title is the
		// localized "Book".
		if (book.getString(3) != null) {
			defaultBar.setTitle(SyncEngine.localizeString(this, book.getString(3)));
		} 
		else {
			defaultBar.setTitle(SyncEngine.localizeString(this, "Book"));
		}
		setTimedAction("Book");
		setTimedId(book.getString(4));
		
		if (book.getString(1) != null) {
			// A cached local copy is used if there is one; otherwise the remote URL goes into the
			// page and caching is started for later views.
			Uri localPath = ImageCaching.localURLForURL(this, book.getString(1), false);
			if (localPath != null) {
				tpl.assign("IMGSRC", localPath.toString());
				tpl.parse("main.image");
			} 
			else {
				tpl.assign("IMGSRC", book.getString(1));
				ImageCaching.cacheURL(this, book.getString(1), null);
				tpl.parse("main.image");
			}
		}
		tpl.assign("NAME", book.getString(0));
		
		if (book.getString(2) != null) {
			tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this, book.getString(2), 2));
			tpl.parse("main.description");
		}
		
		Cursor links = db.rawQuery("SELECT name, url, price FROM bookLinks WHERE bookId = ?", new String[] { Long.toString(bookId) });
		// "main.links" is parsed whenever the query returns rows, even if every row is skipped for
		// an empty name or url.
		if (links.getCount() > 0) {
			while (links.moveToNext()) {
				if (links.getString(0) != null && links.getString(0).length() > 0) {
					if (links.getString(1) != null && links.getString(1).length() > 0) {
						tpl.assign("LINKNAME", links.getString(0));
						tpl.assign("LINKURL", links.getString(1));
						tpl.parse("main.links.link");
					}
				}
			}
			tpl.parse("main.links");
		}
		links.close();
		book.close();

		finishParsingTemplate();
	}

	@Override
	public void downloadsChanged() {
	}

	@Override
	public void imageCached(String url) {
	}

}
