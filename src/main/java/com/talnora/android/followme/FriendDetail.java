/*
 * Turns the "id" extra into the friend's serverId and opens the friend fragment with it as the
 * first pane; a missing extra queries rowId 0.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;

/** The friend page as an activity of its own (extra "id" = friends.rowId). */
public class FriendDetail extends FMPanesActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT serverId FROM friends WHERE rowId = ?",
					new String[] { Long.toString(getIntent().getLongExtra("id", 0)) });
			Bundle args = new Bundle();
			// If no friend row matches, "serverid" is null.
			args.putString("serverid", c.moveToFirst() ? c.getString(0) : null);
			c.close();
			FriendDetailFragment friend = new FriendDetailFragment();
			friend.setArguments(args);
			addFirstPanesFragment(friend);
		}
	}
}
