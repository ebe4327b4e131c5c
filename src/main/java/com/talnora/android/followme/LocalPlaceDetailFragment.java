package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;

/**
 * One local place (argument "id", localPlaces.rowid): its name as the title, then its name, kind
 * ("type - subtype"), address and description, with web and mail
 * addresses and phone numbers linked.
 */
public class LocalPlaceDetailFragment extends TimedFragment {
	public static final String TAG = "LocalPlaceDetailFragment";

	public LocalPlaceDetailFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.local_place_detail);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		long id = getArguments().getLong("id");
		setTimedAction("Local Place Detail");
		setTimedId(Long.toString(id));

		Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT name, type, subtype, address, description FROM localPlaces WHERE rowid = ?", new String[] { Long.toString(id) });
		if (c.moveToFirst()) {
			setActionBarTitle(c.getString(0));
			String kind = c.isNull(2) || c.getString(2).length() == 0 ? c.getString(1) : c.getString(1) + " - " + c.getString(2);
			show(R.id.localPlaceName, c.getString(0));
			show(R.id.localPlaceType, kind);
			show(R.id.localPlaceAddress, c.getString(3));
			show(R.id.localPlaceDescription, c.getString(4));
		}
		c.close();
	}

	/** Shows text in the view, linked, or hides the view when there is none. */
	private void show(int viewId, String text) {
		TextView view = (TextView) parentView.findViewById(viewId);
		view.setText(text);
		Linkify.addLinks(view, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}
}
