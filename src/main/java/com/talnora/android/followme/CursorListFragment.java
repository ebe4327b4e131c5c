package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Base of the plain list panes (library, news, offers, treasure hunt): one row per row of
 * query(), whose columns are _id, title, caption (hidden when empty) and image (a URL, a
 * "drawable://" id or empty).
 */
public abstract class CursorListFragment extends ListScreenFragment {

	/** The screen's name: the timed action, and (localized) the title. */
	protected abstract String screenName();

	protected abstract Cursor query();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction(screenName());
		setActionBarTitle(SyncEngine.localizeString(activity, screenName()));
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity));
		refresh();
	}

	protected void refresh() {
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(activity, R.layout.generic_list_row, query(), new String[] { "title", "caption", "image" },
				new int[] { R.id.list_complex_title, R.id.list_complex_caption, com.facebook.android.R.id.button }, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int column) {
				String value = cursor.getString(column);
				boolean present = value != null && value.length() > 0;
				view.setVisibility(present ? View.VISIBLE : View.GONE);
				if (view instanceof ImageView) {
					int size = Math.round(48 * activity.getResources().getDisplayMetrics().density);
					view.getLayoutParams().width = size;
					view.getLayoutParams().height = size;
					((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
					if (present) {
						ImageLoader.getInstance().displayImage(value, (ImageView) view, ListUtils.getListDisplayImageOptions());
					}
					return true;
				}
				if (view.getId() == R.id.list_complex_caption) {
					// The title sits above a caption, and in the middle of the row without one.
					View title = ((View) view.getParent()).findViewById(R.id.list_complex_title);
					((RelativeLayout.LayoutParams) title.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, present ? 0 : RelativeLayout.TRUE);
				}
				ListUtils.enforceTextSizeLimits(activity, (TextView) view);
				return false;
			}
		});
		showList(adapter, SyncEngine.localizeString(activity, "There are no") + " " + SyncEngine.localizeString(activity, screenName()));
	}
}
