/*
 * Keeps an ordered list of ActionBarModule objects that draw into an inner layout placed inside a
 * host container, plus one optional Listener told about attach and detach. invalidate is the
 * central rebuild: it clears the container, re-adds the inner layout, empties it, calls onAttach
 * on each module in list order and then notifies the listener. Of the five methods that change the
 * module list, all but addModule without an index rebuild through invalidate; that one only
 * attaches the new module in place. Visibility is a flag mirrored onto the container as GONE or
 * VISIBLE; with a null container no views are added and only the flag changes.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FlexibleActionBar {

	public interface Listener {
		public void onActionBarAttach();
		public void onActionBarDetach();
	}

	protected List<ActionBarModule> modules;
	protected FlexibleActionBarActivity activity;
	protected boolean visible;
	protected RelativeLayout actionBarContainer;
	protected ViewGroup actionbarLayout;
	Listener listener;
	
	public FlexibleActionBar(FlexibleActionBarActivity activity, RelativeLayout actionBarContainer) {
		this.activity = activity;
		this.actionBarContainer = actionBarContainer;
		// The inner layout starts as a RelativeLayout sized match-width and wrap-height; setLayout
		// can replace it later.
		actionbarLayout = new RelativeLayout(activity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		actionbarLayout.setLayoutParams(params);
		// A null container is accepted; the inner layout then stays unattached and invalidate does
		// nothing.
		if(actionBarContainer != null) {
			this.actionBarContainer.addView(this.actionbarLayout);
		}
		modules = new ArrayList<ActionBarModule>();
		visible = true;
	}

	public ViewGroup getActionBarContainer() {
		return actionBarContainer;
	}

	/**
	 * Enable or disable clicks on all the components in this action bar.
	 * 
	 * @param clickable
	 */
	public void setClickable(boolean clickable) {
		Iterator<ActionBarModule> it = this.modules.iterator();
		while(it.hasNext()) {
			it.next().setClickable(clickable);
		}
	}

	public void setLayout(int layoutId) {
		// attachToRoot is false, so nothing is added here; invalidate puts the new layout into the
		// container and empties it before modules attach.
		actionbarLayout = (ViewGroup) this.activity.getLayoutInflater().inflate(layoutId, actionBarContainer, false);
		this.invalidate();
	}
	
	public void setBackgroundColor(int color) {
		this.actionbarLayout.setBackgroundColor(color);
	}

	/**
	 * The order matters: the container is cleared first so the old inner layout is detached, and
	 * the inner layout is emptied so each module's onAttach adds its views once rather than on top
	 * of earlier copies.
	 */
	public void invalidate() {	
		if (actionBarContainer != null) {
			actionBarContainer.removeAllViews();
			actionBarContainer.addView(actionbarLayout);
			this.actionbarLayout.removeAllViews();
		
			Iterator<ActionBarModule> iModules = modules.iterator();
			while(iModules.hasNext())
				iModules.next().onAttach(activity, this.actionbarLayout);

			if(listener != null)
				listener.onActionBarAttach();
		}
		
	}
	
	public void addModule(ActionBarModule module) {
		modules.add(module);
		// Only this module's onAttach runs: no rebuild and no listener notification, and it still
		// runs when the container is null.
		module.onAttach(activity, this.actionbarLayout);
	}
	
	public void addModule(int index, ActionBarModule module) {
		// index must lie in 0..size or List.add throws IndexOutOfBoundsException before any
		// rebuild.
		this.modules.add(index, module);
		this.invalidate();
	}
	
	/**
	 * Only one listener is held; a new one replaces the old without calling onActionBarDetach on
	 * it, and a null argument throws.
	 */
	public void attach(Listener listener) {
		this.listener = listener;
		listener.onActionBarAttach();
	}

	public void attach(int moduleIndex, Listener listener) {
		this.listener = listener;
		listener.onActionBarAttach();
	}

	public void attachLast(Listener listener) {
		this.attach(listener);
	}

	public void reattachAll() {
		if(this.listener != null)
			listener.onActionBarAttach();
	}
	
	/**
	 * Matching is by reference, and invalidate runs either way; if the given listener is not the
	 * current one, the current one gets onActionBarAttach again from the rebuild.
	 */
	public void detach(Listener listener) {
		if(this.listener == listener) {
			listener.onActionBarDetach();
			this.listener = null;
		}
		this.invalidate();
	}

	/**
	 * The field is cleared before the callback, so during onActionBarDetach this bar already has
	 * no listener.
	 */
	public void detach(int moduleIndex, Listener listener) {
		if(this.listener == listener) {
			this.listener = null;
			listener.onActionBarDetach();
		}
		this.invalidate();
	}

	public void detachLast(Listener listener) {
		this.detach(listener);
	}

	/**
	 * Drops the listener without calling onActionBarDetach and without rebuilding.
	 */
	public void detachAll() {
		listener = null;
	}
	
	public ActionBarModule getModule(int index) {
		// Out-of-range indexes, including any index on an empty list, return null instead of
		// throwing.
		if(index >= 0 && index <= modules.size()-1) {
			return modules.get(index);
		}
		return null;
	}
	
	public ActionBarModule getModule(String name) {
		if(this.modules.size() > 0) {
			Iterator<ActionBarModule> modulesIt = this.modules.iterator();
			while(modulesIt.hasNext()) {
				ActionBarModule module = modulesIt.next();
				// The first module in list order whose name matches wins; a null name throws once
				// the list is non-empty.
				if(name.equals(module.getName())) {
					return module;
				}
			}
		}
		return null;
	}
	
	public void removeModule(int index) {
		this.modules.remove(index);
		this.invalidate();
	}
	
	public void removeModule(ActionBarModule module) {
		// Removal uses equals; if the module is absent the list is unchanged but the bar is still
		// rebuilt.
		this.modules.remove(module);
		this.invalidate();
	}
	
	public void clearModules() {
		this.modules.clear();
		this.invalidate();
	}
	
	public void toggleVisibility() {
		if(visible) {
			if(actionBarContainer != null) {
				actionBarContainer.setVisibility(View.GONE);
			}
		}
		else {
			if(actionBarContainer != null) {
				actionBarContainer.setVisibility(View.VISIBLE);
			}
		}
		// The flag flips even when there is no container to show or hide.
		visible = !visible;
	}
	
	public void show() {
		if(!visible) {
			if(actionBarContainer != null) {
				actionBarContainer.setVisibility(View.VISIBLE);
			}
			visible = true;
		}
	}
	
	public void hide() {
		if(visible) {
			if(actionBarContainer != null) {
				actionBarContainer.setVisibility(View.GONE);
			}
			visible = false;
		}
	}
}
