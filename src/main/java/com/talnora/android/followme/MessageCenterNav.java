/*
 * Drives a header bar for pane screens. The constructor starts an AsyncTask: its onPreExecute
 * binds the icon, the title and two menu containers from the given view, its background step loads
 * the header colors and icon size from SyncEngine, and its onPostExecute styles the bar, resizes
 * queued image items and makes the view visible. Menu items can be added as soon as the
 * constructor returns, because the containers are bound before execute() returns. Image items
 * added before onPostExecute wait in pendingImageItems until the icon size is known. Back and
 * close hide the soft keyboard and ask the hosting PanesActivity to step back or hide its menu
 * pane, and a Callback can veto a normal back.
 */
package com.talnora.android.followme;

import java.util.ArrayList;
import java.util.List;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.talnora.android.followme.FlexibleActionBar.MenuItemAttributes;
import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.PanesActivity;

public class MessageCenterNav {

	TextView title;
	ImageView icon;
	LinearLayout menu;
	LinearLayout rightMenu;
	TimedFragment fragment;
	private PanesActivity activity;
    /**
     * Width given to ImageView menu items. It is 0 until the background step stores the SyncEngine
     * value, and it is used as a layout width as-is, with no dp conversion here.
     */
    protected int iconSize;
    public final static int DEFAULT_ICON_SIZE = 26;
    /**
     * Set only in onPostExecute. While it is false, addMenuItem and addRightMenuItem queue image
     * items so they can be resized later.
     */
    private boolean iconSizeReady;
    /**
     * Image items created while iconSize was not yet final. The list is emptied once they are
     * resized.
     */
    private final List<View> pendingImageItems = new ArrayList<View>();
    /**
     * Null means setIconEnabled was never called, so onPostExecute chooses visibility from
     * isMessageCenter. Once this is set, the explicit choice is kept.
     */
    private Boolean iconEnabled;
	
	/**
	 * Consulted only by back(false). When it is null, back always proceeds.
	 */
	Callback callback;
	
	/**
	 * Only starts the init task, and must be called on the UI thread because onPreExecute touches
	 * views. The view keeps whatever visibility it had until onPostExecute sets it to VISIBLE.
	 */
	public MessageCenterNav(TimedFragment fragment, View view, String title, boolean isMessageCenter) {
        (new InitMessageCenterNav(fragment, view, title, isMessageCenter)).execute();
    }

    private class InitMessageCenterNav extends AsyncTask<Void, Void, Void> {

        View view;
        String titleText;
        int viewBackgroundColor;
        int titleTextColor;
        boolean isMessageCenter;

        /**
         * Stores the fragment on the outer class, where getActivity() later reads it to find the
         * PanesActivity.
         */
        public InitMessageCenterNav(TimedFragment f, View v, String title, boolean isMessageCenter) {
            fragment = f;
            view = v;
            titleText = title;
            this.isMessageCenter = isMessageCenter;
        }

        @Override
        public void onPreExecute() {
            // Runs synchronously inside execute(), so these fields are set before the constructor
            // returns. The menu methods and setIconEnabled can therefore use them right away.
            icon = (ImageView) view.findViewById(R.id.icon);
            MessageCenterNav.this.title = (TextView) view.findViewById(R.id.title);
            menu = (LinearLayout) view.findViewById(R.id.menu);
            rightMenu = (LinearLayout) view.findViewById(R.id.iconParent);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Colors and icon size are read off the UI thread. Only plain values are stored here,
            // and the views are touched in onPostExecute.
            viewBackgroundColor = SyncEngine.getMessageCenterHeaderBackgroundColor(getActivity());
            titleTextColor = SyncEngine.getMessageCenterHeaderForegroundColor(getActivity());

            // iconSize stays 0 until this runs. Image items added before then take whatever value
            // it holds at that moment and are resized in onPostExecute.
            iconSize = SyncEngine.getMessageCenterIconSize(getActivity());
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            view.setBackgroundColor(viewBackgroundColor);

            icon.setImageResource(R.drawable.icon_back_chevron_2x);
            // The message center hides the back chevron unless setIconEnabled already decided. For
            // example, isMessageCenter=true with no prior call gives GONE.
            if (iconEnabled == null) icon.setVisibility(isMessageCenter ? View.GONE : View.VISIBLE);
            // Only a bar that is not the message center navigates back from the icon. The message
            // center icon gets no click handler here.
            if (!isMessageCenter) {
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        back();
                    }
                });
            }

            MessageCenterNav.this.title.setText(titleText);
            MessageCenterNav.this.title.setTextColor(titleTextColor);

            // The flag is set before the queue is drained, so items added from now on take the
            // final size directly.
            iconSizeReady = true;
            for (View item : pendingImageItems) {
                // Queued items were given the earlier iconSize, often 0. Their existing
                // LayoutParams are widened in place and a new layout is requested.
                item.getLayoutParams().width = iconSize;
                item.requestLayout();
            }
            pendingImageItems.clear();

            // The bar is shown only after colors, title and sizes are applied.
            view.setVisibility(View.VISIBLE);
        }
    }
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	/**
	 * Adds a view to the left container. Margins come from a MenuItemAttributes tag, converted
	 * from dp, or default to 4dp on each side. ImageViews get width iconSize and full height,
	 * while other views wrap their width, with TextViews centered.
	 */
	public void addMenuItem(View view) {
		MenuItemAttributes iconAtts = null;
		if(view.getTag() != null && view.getTag() instanceof MenuItemAttributes) iconAtts = (MenuItemAttributes) view.getTag();
		int leftMargin = iconAtts != null ? Utils.dpToPx(getActivity(), iconAtts.leftMargin) : Utils.dpToPx(getActivity(), 4);
		int rightMargin = iconAtts != null ? Utils.dpToPx(getActivity(), iconAtts.rightMargin) : Utils.dpToPx(getActivity(), 4);
		int topMargin = iconAtts != null ? Utils.dpToPx(getActivity(), iconAtts.topMargin) : Utils.dpToPx(getActivity(), 4);
		int bottomMargin = iconAtts != null ? Utils.dpToPx(getActivity(), iconAtts.bottomMargin) : Utils.dpToPx(getActivity(), 4);
		LayoutParams lp;
		if(view instanceof ImageView) {
			lp = new LayoutParams(iconSize, LayoutParams.MATCH_PARENT);
			// Example: when called right after construction, iconSize is 0, so the image starts
			// zero-wide and is widened in onPostExecute.
			if (!iconSizeReady) pendingImageItems.add(view);
			lp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		} else {
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			lp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
			if(view instanceof TextView) ((TextView) view).setGravity(Gravity.CENTER);
		}
		view.setLayoutParams(lp);
		menu.addView(view);
	}
	
	public void removeMenuItem(View view) {
		menu.removeView(view);
	}
	
	/**
	 * Uses the same sizing, queuing and margin rules as addMenuItem, but adds the view to the
	 * container bound from R.id.iconParent.
	 */
	public void addRightMenuItem(View view) {
		MenuItemAttributes iconAtts = null;
		if(view.getTag() != null && view.getTag() instanceof MenuItemAttributes) iconAtts = (MenuItemAttributes) view.getTag();
		int leftMargin = iconAtts != null ? Utils.dpToPx(getActivity(), iconAtts.leftMargin) : Utils.dpToPx(getActivity(), 4);
		int rightMargin = iconAtts != null ? Utils.dpToPx(getActivity(), iconAtts.rightMargin) : Utils.dpToPx(getActivity(), 4);
		int topMargin = iconAtts != null ? Utils.dpToPx(getActivity(), iconAtts.topMargin) : Utils.dpToPx(getActivity(), 4);
		int bottomMargin = iconAtts != null ? Utils.dpToPx(getActivity(), iconAtts.bottomMargin) : Utils.dpToPx(getActivity(), 4);
		LayoutParams lp;
		if(view instanceof ImageView) {
			lp = new LayoutParams(iconSize, LayoutParams.MATCH_PARENT);
			if (!iconSizeReady) pendingImageItems.add(view);
			lp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		} else {
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			lp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
			if(view instanceof TextView) ((TextView) view).setGravity(Gravity.CENTER);
		}
		view.setLayoutParams(lp);
		rightMenu.addView(view);
	}
	
	public void removeRightMenuItem(View view) {
		rightMenu.removeView(view);
	}
	
	/**
	 * Overrides the isMessageCenter default for the back icon, even if called before the init task
	 * finishes.
	 */
	public void setIconEnabled(boolean enabled) {
		iconEnabled = enabled;
		icon.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

    public void openInMenu(Fragment fragment) {
        getActivity().openInMenu(fragment);
    }
	
	public void back() {
		back(false);
	}
	
	/**
	 * Hides the soft keyboard first so it does not stay open over the previous pane. With
	 * forceBack, menuBack always runs. Otherwise a set callback must return true from onBack, and
	 * false keeps the current pane.
	 */
	public void back(boolean forceBack) {
	    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    if(forceBack) {
            getActivity().menuBack();
        } else {
            if(callback == null || callback.onBack()) {
                getActivity().menuBack();
            }
        }
	}
	
	/**
	 * Hides the keyboard, then hides the menu pane instead of stepping back one level.
	 */
	public void close() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    getActivity().hideMenu();
	}
	
	public void openRootMenu() {
	    getActivity().openRootMenu();
	}
	
	/**
	 * Caches the fragment's activity on first use and casts it to PanesActivity. The fragment must
	 * be attached by then, and later calls reuse the cached activity.
	 */
	private PanesActivity getActivity() {
	    if(activity == null) {
	        activity = (PanesActivity) fragment.getActivity();
	    }
	    return activity;
	}
	
	/**
	 * Lets the owner veto a non-forced back: returning true lets menuBack run, and false stays on
	 * the current pane.
	 */
	public static interface Callback {
		public boolean onBack();
	}
}
