/*
 * Binds Row objects to generic list rows and reuses recycled row views through a ListViewHolder
 * kept in the view tag. The constructor makes sure the shared ImageLoader is initialised before
 * getView calls displayImage. Every bind sets the title, typeface, caption visibility and image
 * state again, so a recycled row keeps nothing from its earlier use.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Rows of the generic list layout for the people-area lists: a title, an optional caption, an
 * optional image (a URL or a drawable) and a bold title for unread items. The row's item is kept
 * in Row.item for the click handler.
 */
public class ListRowAdapter extends ArrayAdapter<ListRowAdapter.Row> {

	/**
	 * Callers set the public fields after construction. When both imageUrl and imageRes are set,
	 * imageUrl wins.
	 */
	public static class Row {
		public String title;
		public String caption;
		public String imageUrl;
		/**
		 * 0 means no drawable.
		 */
		public int imageRes;
		public boolean bold;
		public Object item;

		public Row(String title, String caption, Object item) {
			this.title = title;
			this.caption = caption;
			this.item = item;
		}

		/**
		 * ArrayAdapter's filter matches rows by this text.
		 */
		@Override
		public String toString() {
			return title;
		}
	}

	public ListRowAdapter(Context ctx, List<Row> rows) {
		// The resource is 0 because getView inflates its own rows and ArrayAdapter's inflation is
		// never used.
		super(ctx, 0, rows);
		imageLoader(ctx);
	}

	/** The image loader, set up on first use. */
	static ImageLoader imageLoader(Context ctx) {
		// ImageLoader is a process-wide singleton, so only the first call initialises it.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(SyncEngine.getImageLoaderConfig(ctx.getApplicationContext()));
		}
		return ImageLoader.getInstance();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ListViewHolder holder;
		if (view == null) {
			view = ListUtils.getListLayout(getContext());
			holder = new ListViewHolder();
			holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
			holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
			holder.listImage = (ImageView) view.findViewById(R.id.button);
			view.setTag(holder);
		} else {
			holder = (ListViewHolder) view.getTag();
		}
		Row row = getItem(position);
		holder.listTitle.setText(row.title);
		// Set both ways on every bind, since a recycled view may still carry bold.
		holder.listTitle.setTypeface(null, row.bold ? Typeface.BOLD : Typeface.NORMAL);
		holder.listCaption.setText(row.caption);
		// A null or empty caption is hidden.
		holder.listCaption.setVisibility(row.caption != null && row.caption.length() > 0 ? View.VISIBLE : View.GONE);
		holder.listImage.setVisibility(row.imageUrl != null || row.imageRes != 0 ? View.VISIBLE : View.GONE);
		if (row.imageUrl != null) {
			// nopicture2 shows while loading, for an empty url and on failure.
			ImageLoader.getInstance().displayImage(row.imageUrl, holder.listImage, ListUtils.getListDisplayImageOptions(R.drawable.nopicture2));
		} else if (row.imageRes != 0) {
			// With neither image source the view is hidden above, so a recycled picture stays
			// invisible.
			holder.listImage.setImageResource(row.imageRes);
		}
		ListUtils.enforceTextSizeLimits(getContext(), holder.listTitle);
		ListUtils.enforceTextSizeLimits(getContext(), holder.listCaption);
		return view;
	}
}
