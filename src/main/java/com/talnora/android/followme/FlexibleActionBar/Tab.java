/*
 * Plain holder for a tab's name and title, with an optional image given either as a drawable
 * resource id or as a URL string; image fields not set stay null.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.database.Cursor;

public class Tab {
	public String name;
	public String title;
	public Integer imgDrawable = null;
	public String imgUrl = null;
	
	public Tab() {
		
	}
	
	/**
	 * Takes name and title from columns 0 and 1 of the cursor's current row, so the cursor must
	 * already be positioned on a row.
	 */
	public Tab(Cursor screen) {
		this.name = screen.getString(0);
		this.title = screen.getString(1);
	}
	
	public Tab(String name, String title) {
		this.name = name;
		this.title = title;
	}
	
	public Tab(String name, String title, int imgDrawable) {
		this.name = name;
		this.title = title;
		this.imgDrawable = imgDrawable;
	}
	
	public Tab(String name, String title, String img) {
		this.name = name;
		this.title = title;
		this.imgUrl = img;
	}
}
