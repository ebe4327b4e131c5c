/*
 * Shows one picture full screen in the full_screen_ad layout, with the "title" argument as the
 * action bar title and the image loaded from the "url" argument.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talnora.android.followme.gagohs2015.R;

/**
 * One product picture (arguments "url" and "title") shown whole.
 */
public class ProductPictureFragment extends TimedFragment {
	public static final String TAG = "ProductPictureFragment";

	public ProductPictureFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.full_screen_ad);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Product Picture");
		// Both arguments are read without a null check, so callers must set them.
		setActionBarTitle(getArguments().getString("title"));
		Utils.setImageInView(activity, (ImageView) findViewById(R.id.adImage), getArguments().getString("url"));
	}
}
