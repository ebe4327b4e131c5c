package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a database file that is downloaded or created elsewhere: name is a file in the app's
 * database folder or an absolute path. The file's own schema and version are left as they are.
 */
public class DBLoader extends SQLiteOpenHelper {

	public DBLoader(Context context, String name) {
		super(context, name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
