package com.talnora.android.followme.FlexibleActionBar;

/**
 * Margins in dp for an action bar menu item, set as the item view's tag.
 */
public class MenuItemAttributes {
	public int leftMargin;
	public int rightMargin;
	public int topMargin;
	public int bottomMargin;
}
