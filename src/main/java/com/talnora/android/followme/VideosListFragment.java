/*
 * Shows the videos stored in the local database, newest first, and opens a player for the row the
 * user taps. When the activity is created, the image loader is set up and InitializeVideosTask
 * runs. The task reads the list styling and all video rows off the UI thread and builds the
 * adapter. Its onPostExecute attaches the adapter to the list and restores the saved scroll
 * position. getView relies on the row metrics that the task loads. onItemClick looks up the tapped
 * video's format URL and picks how to hand it to VideoPlayer.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class VideosListFragment extends TimedFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "VideosListFragment";
	
	JSONObject listMetrics, tableMetrics, rowMetrics;
	
	ImageLoader imageLoader;
	
	/**
	 * Index of the first row to show once the adapter is attached; it is applied with a top offset
	 * of 0.
	 */
	public int scrollPosition = 0;
	
	public VideosListFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.library_list);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Videos");
		imageLoader = ImageLoader.getInstance();
		// The shared loader is configured with library defaults each time the activity is created,
		// before any row asks it for a thumbnail.
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		init();
	}

	private void init() {
		new InitializeVideosTask().execute();
	}
	
	private class Video {
		long rowid;
		String title;
		String summary;
		String thumbnailUrl;
		long date;
	}
	
	private class VideosListAdapter extends BaseAdapter {
		ArrayList<Video> videosList;
		
		public VideosListAdapter(ArrayList<Video> videosList) {
			this.videosList = videosList;
		}
		
		@Override
		public int getCount() {
			return videosList.size();
		}

		@Override
		public Object getItem(int position) {
			return videosList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row's database rowid becomes the id passed to onItemClick, which uses it in its
			// videos.rowid lookup.
			return videosList.get(position).rowid;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are recycled, so every field below must be set on each call, including
			// clearing a thumbnail left over from an earlier row.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.videos_list_row, null);
			}
			
			TextView title = (TextView)convertView.findViewById(R.id.list_complex_title);
			TextView caption = (TextView)convertView.findViewById(R.id.list_complex_caption);
			ImageView thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
			TextView videoDate = (TextView)convertView.findViewById(R.id.video_date);

			Video video = videosList.get(position);
			
			// A null or empty thumbnail URL clears the ImageView.
			if (video.thumbnailUrl!=null && video.thumbnailUrl.length() > 0) {
				imageLoader.displayImage(video.thumbnailUrl, thumbnail);
			} else {
				// Cancelling stops a pending load for the recycled view from filling in another
				// video's image after it has been cleared.
				imageLoader.cancelDisplayTask(thumbnail);
				thumbnail.setImageDrawable(null);
			}
			
			title.setText(video.title);
			caption.setText(video.summary);
			SimpleDateFormat simpleDateFormat = Utils.getDateTimeFormat(activity);
			// The stored date is in seconds and Date takes milliseconds; for example, 1000 becomes
			// 1,000,000 ms.
			videoDate.setText(simpleDateFormat.format(new Date( video.date*1000L )));
			
			ListUtils.enforceTextSizeLimits(activity, title);
			ListUtils.enforceTextSizeLimits(activity, caption);
			ListUtils.enforceTextSizeLimits(activity, videoDate);
			
			// After the shared size limits are applied, the date may wrap onto several lines and
			// its size is capped at 11.
			videoDate.setEllipsize(null);
			videoDate.setSingleLine(false);
			if(videoDate.getTextSize() > 11f) {
				videoDate.setTextSize(11f);
			}

			
			// The background colour comes from the "row" section of the default list metrics
			// loaded by InitializeVideosTask.
			convertView.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));
			return convertView;
		}
		
	}
	
	private class InitializeVideosTask extends AsyncTask<Void,Void,ListAdapter> {
		@Override
		protected ListAdapter doInBackground(Void... params) {
			setActionBarTitle( SyncEngine.localizeString(activity, "Videos") );
			listMetrics = SyncEngine.getListMetrics(activity, "default");
			tableMetrics = listMetrics.optJSONObject("table");
			rowMetrics = listMetrics.optJSONObject("row");
			
			android.database.sqlite.SQLiteDatabase db = FMDatabase.getDatabase(activity);
			// Rows with the same date fall back to a case-insensitive title order. The column
			// order here matches the indices 0 to 4 read below.
			Cursor c = db.rawQuery("SELECT rowid as _id, title, summary, thumbnail, date FROM videos ORDER BY date desc, upper(title)", null);
			
			ArrayList<Video> videosList = new ArrayList<Video>();
			while (c.moveToNext()) {
				Video video = new Video();
				video.rowid = c.getLong(0);
				video.title = c.getString(1);
				video.summary = c.getString(2);
				video.thumbnailUrl = c.getString(3);
				video.date = c.getLong(4);
				
				videosList.add(video);
			}
			
			c.close();

			return (ListAdapter)new VideosListAdapter(videosList);
		}
		
		@Override
		public void onPostExecute(ListAdapter adapter) {
			ListView lv = (ListView)parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(VideosListFragment.this);
			lv.setSelectionFromTop(scrollPosition, 0);
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		android.database.sqlite.SQLiteDatabase db = FMDatabase.getDatabase(activity);
		Cursor videoId = db.rawQuery("SELECT videos.externalId, videoFormats.type, videoFormats.url FROM videos INNER JOIN videoFormats ON videos.serverId = videoFormats.videoId WHERE videos.rowid = ?",new String[] { Long.toString(id) });
		// A tap does nothing when the video has no joined format row or when its URL is null. When
		// there are several formats, only the first joined row is used.
		if (!videoId.moveToFirst() || videoId.isNull(2)) {
			videoId.close();
			return;
		}
		
		Intent videoPlayer = new Intent(activity,VideoPlayer.class);
		
		String youtubeString = "http://www.youtube.com/watch?v=";
		if(!videoId.isNull(2) && videoId.getString(2).startsWith(youtubeString)) {
			videoPlayer.putExtra("videoExternalId", videoId.getString(2).substring(youtubeString.length()).split("&")[0]);
		}
		else if(videoId.getString(2).contains("/") && videoId.getString(2).contains("?")) {
			// take the last path segment, without the query
			String tempId = videoId.getString(2).substring(0, videoId.getString(2).indexOf("?"));
			tempId = tempId.substring(tempId.lastIndexOf("/")+1);
			videoPlayer.putExtra("videoExternalId", tempId);
		
		}
		else
			videoPlayer.setData( Uri.parse(videoId.getString(2)) );
		videoId.close();
		startActivity(videoPlayer);
	}

}
