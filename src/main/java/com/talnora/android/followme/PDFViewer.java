/*
 * Opens a notes screen for a handout or show document. It looks up the PDF's completed download to
 * offer an Open PDF button, and loads and edits the notes row. The static helpers map a handout's
 * serverId and type to its row id in the show database, then start this activity with the download
 * id, row id and type as extras. onPause writes the notes back, so at most one notes row exists
 * per row id and type. Without a row id (-1) the notes field is disabled and nothing is saved.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talnora.android.followme.gagohs2015.R;

import java.io.File;

/**
 * Notes on a handout or show document: opens the downloaded PDF in the device's viewer and keeps
 * the user's notes in userHandoutNotes, keyed by the handout's row id in the show database and
 * the type ("session", "exhibitor", "product", "document").
 */
public class PDFViewer extends TimedDualPaneActivity {
	/**
	 * Each pair maps a type to the show table holding that kind of handout. A type not listed here
	 * gives no row id.
	 */
	private static final String[][] TABLES = { { "session", "sessionHandouts" }, { "exhibitor", "exhibitorHandouts" }, { "product", "productHandouts" }, { "document", "documents" } };

	private long handoutId;
	private String type;
	private EditText notes;

	public static String getHandoutButtonText(Context ctx, String id, String type) {
		return getHandoutButtonText(ctx, id, type, null);
	}

	public static String getHandoutButtonText(Context ctx, String id, String type, String captionContext) {
		return buttonText(ctx, handoutRowId(ctx, id, type), type, captionContext);
	}

	public static String getHandoutButtonText(Context ctx, long handoutId, String type) {
		return buttonText(ctx, handoutId, type, null);
	}

	private static String buttonText(Context ctx, long handoutId, String type, String captionContext) {
		// Any stored notes turn the button into "View Notes"; otherwise it reads "Take Notes".
		String label = readNotes(ctx, handoutId, type).length() > 0 ? "View Notes" : "Take Notes";
		return SyncEngine.localizeString(ctx, label, label, captionContext);
	}

	/** id: the serverId of the handout (userDownloads.id of its download). */
	public static void handlePDFAction(Context ctx, String id, String type) {
		// The serverId is passed through as the download id and also resolved to the row id for
		// the notes.
		open(ctx, id, handoutRowId(ctx, id, type), type);
	}

	/** handoutId: the handout's row id, which is also the id of its download. */
	public static void handlePDFAction(Context ctx, long handoutId, String type) {
		open(ctx, Long.toString(handoutId), handoutId, type);
	}

	private static void open(Context ctx, String downloadId, long handoutId, String type) {
		Intent i = new Intent(ctx, PDFViewer.class);
		i.putExtra("id", downloadId);
		i.putExtra("handoutId", handoutId);
		i.putExtra("type", type);
		ctx.startActivity(i);
	}

	/** The show database row id of the handout with this serverId, or -1. */
	private static long handoutRowId(Context ctx, String serverId, String type) {
		long rowid = -1;
		for (String[] table : TABLES) {
			if (table[0].equals(type)) {
				// The table name comes from TABLES, never from the caller, and only the serverId
				// is a bound argument.
				Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM " + table[1] + " WHERE serverId = ?", new String[] { serverId });
				if (c.moveToFirst()) {
					rowid = c.getLong(0);
				}
				c.close();
			}
		}
		return rowid;
	}

	private static String readNotes(Context ctx, long handoutId, String type) {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT notes FROM userHandoutNotes WHERE handoutId = ? AND type = ? AND notes IS NOT NULL",
				new String[] { Long.toString(handoutId), String.valueOf(type) });
		// No matching row, or only rows with null notes, gives an empty string.
		String text = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		return text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf_viewer);
		handoutId = extras.getLong("handoutId", -1);
		type = extras.getString("type");
		final String localPath = localPath(extras.getString("id"));
		setTimedAction("Handout Notes");
		setTimedId(extras.getString("id"));

		defaultBar.setTitle(SyncEngine.localizeString(this, "Notes"));
		defaultBar.setIconText(SyncEngine.localizeString(this, "Done"));
		defaultBar.resetIcon();
		defaultBar.setTvIconAction(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		notes = (EditText) findViewById(R.id.handoutNotes);
		notes.setHint(SyncEngine.localizeString(this, "Take Notes"));
		notes.setText(readNotes(this, handoutId, type));
		// With handoutId -1 (type unknown or serverId not found) the field stays read-only,
		// matching onPause, which then saves nothing.
		notes.setEnabled(handoutId >= 0);

		Button open = (Button) findViewById(R.id.openHandout);
		open.setText(SyncEngine.localizeString(this, "Open PDF"));
		// The button shows only for a completed download with a stored path, so the click handler
		// never sees a null localPath.
		open.setVisibility(localPath != null ? View.VISIBLE : View.GONE);
		open.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.openFile(PDFViewer.this, Uri.fromFile(new File(localPath)), "application/pdf", null);
			}
		});
	}

	private String localPath(String downloadId) {
		// Only a finished download with a path counts. Until then, this returns null.
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT localPath FROM userDownloads WHERE id = ? AND completed = 1 AND localPath IS NOT NULL", new String[] { String.valueOf(downloadId) });
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return path;
	}

	/** Saves the notes whenever the screen leaves the front; empty notes remove the row. */
	@Override
	protected void onPause() {
		super.onPause();
		if (handoutId >= 0) {
			String[] key = { Long.toString(handoutId), String.valueOf(type) };
			// Deleting before inserting keeps at most one row per handoutId and type.
			// Whitespace-only notes leave no row, so the button text returns to "Take Notes".
			UserDatabase.getDatabase(this).delete("userHandoutNotes", "handoutId = ? AND type = ?", key);
			String text = notes.getText().toString();
			if (text.trim().length() > 0) {
				ContentValues cv = new ContentValues();
				cv.put("handoutId", handoutId);
				cv.put("type", type);
				cv.put("notes", text);
				UserDatabase.getDatabase(this).insert("userHandoutNotes", null, cv);
			}
		}
	}
}
