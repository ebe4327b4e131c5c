package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.UserDatabase;

import java.util.HashMap;
import java.util.LinkedHashMap;

/** A note dropped on a map (user table userMapNotes; placeId is the places rowid, x and y map units). */
public class MapNote {
	public long id;
	public long placeId;
	public float x;
	public float y;

	/** The place's notes keyed by rowid, oldest first; empty when there are none. */
	public static HashMap<String, MapNote> getMapNotes(Context ctx, long placeId) {
		HashMap<String, MapNote> notes = new LinkedHashMap<String, MapNote>();
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, placeId, x, y FROM userMapNotes WHERE placeId = ? ORDER BY rowid", new String[] { Long.toString(placeId) });
		while (c.moveToNext()) {
			MapNote note = fromCursor(c);
			notes.put(Long.toString(note.id), note);
		}
		c.close();
		return notes;
	}

	public static MapNote getMapNote(Context ctx, long id) {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, placeId, x, y FROM userMapNotes WHERE rowid = ?", new String[] { Long.toString(id) });
		MapNote note = c.moveToFirst() ? fromCursor(c) : null;
		c.close();
		return note;
	}

	private static MapNote fromCursor(Cursor c) {
		MapNote note = new MapNote();
		note.id = c.getLong(0);
		note.placeId = c.getLong(1);
		note.x = c.getFloat(2);
		note.y = c.getFloat(3);
		return note;
	}
}
