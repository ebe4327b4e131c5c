/*
 * reload builds the list rows from the user database, with each row's item holding the friend's
 * serverId, and passes them to setRows along with an empty-list message. The refresh button starts
 * a friends sync with this fragment as the callback. When the sync completes, the list is reloaded
 * while the fragment is attached. A tap reads the serverId back from the row and opens the friend
 * page.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.talnora.android.followme.gagohs2015.R;

import java.util.ArrayList;
import java.util.List;

/** The user's friends (user table friends) with their status; a friend opens the friend page. */
public class FriendsListFragment extends ListScreenFragment implements SyncEngine.UpdateFriendsCompleted {
	public static final String TAG = "FriendsListFragment";
	private static final String CAPTION_CONTEXT = "Friends";

	public FriendsListFragment() {
		fragmentTag = TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Friends");
		setActionBarTitle(SyncEngine.localizeString(activity, "Friends", "Friends", CAPTION_CONTEXT));
		reload();
	}

	/** Lists the friends again from the user database. */
	public void reload() {
		List<ListRowAdapter.Row> rows = new ArrayList<ListRowAdapter.Row>();
		Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId, firstName, lastName, status, profileThumbUrl FROM friends ORDER BY upper(lastName)", null);
		while (c.moveToNext()) {
			String status = c.getString(3);
			// The title is first name, a space, then last name. A status stored as the literal
			// text "null" is shown as no status. The serverId becomes the row's item, which
			// onItemClick reads back.
			ListRowAdapter.Row row = new ListRowAdapter.Row(c.getString(1) + " " + c.getString(2), "null".equals(status) ? null : status, c.getString(0));
			String thumb = c.getString(4);
			// A null, empty or "null" thumbnail gives an empty image URL; any other value is
			// resolved through getPhotoPath.
			row.imageUrl = thumb == null || thumb.length() == 0 || thumb.equals("null") ? "" : MyProfileFragment.getPhotoPath(activity, thumb);
			rows.add(row);
		}
		c.close();
		// The second argument is true for no friends, which selects the localized empty message.
		setRows(new ListRowAdapter(activity, rows), rows.isEmpty(),
				SyncEngine.localizeString(activity, "noFriends", "You have no friends yet. Add friends in the message center.", CAPTION_CONTEXT));
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		ImageView refresh = new ImageView(activity);
		refresh.setImageResource(R.drawable.sync_ab);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SyncEngine.updateFriendsSync(activity, FriendsListFragment.this);
			}
		});
		menuItems.add(refresh);
	}

	@Override
	public void onUpdateFriendsCompleted() {
		// Reloads only while the fragment is attached to its activity, because reload queries
		// through activity.
		if (isAdded()) reload();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FriendDetailFragment friend = new FriendDetailFragment();
		Bundle args = new Bundle();
		// The cast holds because reload stores the String serverId as each row's item.
		args.putString("serverid", (String) ((ListRowAdapter.Row) parent.getItemAtPosition(position)).item);
		friend.setArguments(args);
		addFragment(friend);
	}
}
