package com.talnora.android.followme;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Row views kept in a list row's tag so recycled rows skip findViewById.
 */
public class ListViewHolder {
	public TextView listTitle;
	public TextView listCaption;
	public ImageView listImage;
	public ImageView listImage2;
	public ImageView arrow;
	public ImageView adornmentPdf;
	public ImageView adornmentVideo;
	public ImageView adornmentNotes;
	public ProgressBar progressBar;
}
