/*
 * Inflates a layout resource into a host activity's view tree as one piece of an action bar. A
 * subclass supplies a layout and optionally a parent container id. onAttach stores the activity
 * and calls addToParentView, which inflates the layout, can place it below an anchor view, adds it
 * and applies the starting visibility. moduleView stays null until attach, so toggleVisibility and
 * the view-dependent part of setAnchorId only act after that.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public abstract class ActionBarModule {

    protected String name;
    protected int layout;
    /**
     * Id of the container to inflate into; null means the root layout passed to addToParentView.
     */
    protected Integer parentId;
    /**
     * When set, the module is placed below the view with this id, which needs the parent to be a
     * RelativeLayout.
     */
    protected Integer anchorId;
    protected boolean clickable;

    protected View moduleView;
    protected FlexibleActionBarActivity activity;
    protected Context context;
    /**
     * Starting shown state; addToParentView applies it once, and toggleVisibility flips it
     * together with the view.
     */
    protected boolean visible;

    public ActionBarModule(Context context, String name, int layout) {
        this.clickable = true;
        this.context = context;
        this.name = name;
        this.layout = layout;
        this.parentId = null;
        this.visible = true;
    }

    public ActionBarModule(Context context, String name, int layout, int parentId) {
        this.clickable = true;
        this.context = context;
        this.name = name;
        this.layout = layout;
        this.parentId = parentId;
        this.visible = true;
    }

    public ActionBarModule(Context context, String name, int layout, boolean visible) {
        this.clickable = true;
        this.context = context;
        this.name = name;
        this.layout = layout;
        this.parentId = null;
        this.visible = visible;
    }

    public ActionBarModule(Context context, String name, int layout, int parentId, boolean visible) {
        this.clickable = true;
        this.context = context;
        this.name = name;
        this.layout = layout;
        this.parentId = parentId;
        this.visible = visible;
    }

    public void onAttach(FlexibleActionBarActivity activity, ViewGroup layout) {
        this.activity = activity;
        addToParentView(activity, layout);
    }

    public void addToParentView(FlexibleActionBarActivity activity, ViewGroup layout) {
        ViewGroup viewParent = null;
        // A parentId not found under layout leaves viewParent null, so the module falls back to
        // the root layout.
        if (parentId != null)
            viewParent = (ViewGroup) layout.findViewById(parentId);
        if (viewParent == null)
            viewParent = layout;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating against viewParent without attaching lets the inflater build layout params of
        // the parent's type from the layout's root attributes; the view is added explicitly below.
        moduleView = inflater.inflate(this.layout, viewParent, false);

        if (anchorId != null) {
            RelativeLayout.LayoutParams layoutParams;
            // The cast assumes the parent is a RelativeLayout, since params of another type throw
            // ClassCastException. A view with no params gets full width and wrap-content height.
            if (moduleView.getLayoutParams() != null) {
                layoutParams = (RelativeLayout.LayoutParams) moduleView.getLayoutParams();
            } else {
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.addRule(RelativeLayout.BELOW, anchorId);
            moduleView.setLayoutParams(layoutParams);
        }

        viewParent.addView(moduleView);
        if (visible) {
            moduleView.setVisibility(View.VISIBLE);
        } else {
            moduleView.setVisibility(View.GONE);
        }
    }

    public void setHeight(int px) {
        return;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /**
     * The BELOW rule is applied at once only when the module already has a parent; otherwise the
     * id is only stored, and addToParentView applies it when the view is inflated.
     */
    public void setAnchorId(int anchorId) {
        this.anchorId = anchorId;
        if (this.anchorId != null && moduleView != null && moduleView.getParent() != null) {
            RelativeLayout.LayoutParams layoutParams;
            if (moduleView.getLayoutParams() != null) {
                layoutParams = (RelativeLayout.LayoutParams) moduleView.getLayoutParams();
            } else {
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.addRule(RelativeLayout.BELOW, anchorId);
            moduleView.setLayoutParams(layoutParams);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Must run after attach, because moduleView is null until addToParentView.
     */
    public void toggleVisibility() {
        if (visible)
            moduleView.setVisibility(View.GONE);
        else
            moduleView.setVisibility(View.VISIBLE);
        visible = !visible;
    }

    public View getModuleView() {
        return moduleView;
    }
}
