package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shares an item of a detail page (share?<type>=<serverId>) with friends the user picks: each gets
 * a message holding the item's link.
 */
public class ShareFriendsListFragment extends ListScreenFragment {
	public static final String TAG = "ShareFriendsListFragment";
	private static final String CAPTION_CONTEXT = "Friends";

	private final List<String> friendIds = new ArrayList<String>();

	public ShareFriendsListFragment() {
		fragmentTag = TAG;
	}

	public static void handleShareAction(Activity activity, HashMap<String, String> parameters, Fragment currentFragment) {
		if (parameters.isEmpty() || !(activity instanceof FragmentLauncher)) return;
		Map.Entry<String, String> item = parameters.entrySet().iterator().next();
		Bundle args = new Bundle();
		args.putString("type", item.getKey());
		args.putString("serverId", item.getValue());
		ShareFriendsListFragment share = new ShareFriendsListFragment();
		share.setArguments(args);
		((PanesActivity) activity).addFragment(currentFragment, share);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Share");
		setTimedId(getArguments().getString("serverId"));
		setActionBarTitle(SyncEngine.localizeString(activity, "Share with Friends", "Share with Friends", CAPTION_CONTEXT));
		List<String> names = new ArrayList<String>();
		friendIds.clear();
		Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId, firstName, lastName FROM friends ORDER BY upper(lastName)", null);
		while (c.moveToNext()) {
			friendIds.add(c.getString(0));
			names.add(c.getString(1) + " " + c.getString(2));
		}
		c.close();
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		setRows(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_multiple_choice, names), names.isEmpty(),
				SyncEngine.localizeString(activity, "noFriends", "You have no friends yet. Add friends in the message center.", CAPTION_CONTEXT));
	}

	/** A tap only checks or unchecks the friend. */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		menuItems.add(Utils.menuText(activity, SyncEngine.localizeString(activity, AB_SEND, AB_SEND, CAPTION_CONTEXT), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		}));
	}

	private void share() {
		final List<String> to = new ArrayList<String>();
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		for (int i = 0; i < friendIds.size(); i++) {
			if (checked.get(i)) to.add(friendIds.get(i));
		}
		if (to.isEmpty()) return;
		String type = getArguments().getString("type");
		// a session opens through the event route
		String route = "session".equals(type) ? "event" : type;
		final String link = SyncEngine.urlscheme(activity) + "://" + route + "?" + route + "=" + getArguments().getString("serverId");
		SharedPreferences profile = MyProfileFragment.getProfileData(activity, false);
		final String subject = SyncEngine.localizeString(activity, "sharedItemSubject", "%@ shared something with you", CAPTION_CONTEXT)
				.replace("%@", profile.getString("first_name", "") + " " + profile.getString("last_name", ""));
		final Context ctx = activity;
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean all = true;
				for (String friend : to) {
					all &= SendMessageFragment.postMessage(ctx, friend, subject, link);
				}
				return all;
			}

			@Override
			protected void onPostExecute(Boolean sent) {
				Toast.makeText(ctx, SyncEngine.localizeString(ctx, sent ? "Message sent successfully" : "There was an error sending your message"),
						Toast.LENGTH_SHORT).show();
				if (sent) popLastFragment();
			}
		}.execute();
	}
}
