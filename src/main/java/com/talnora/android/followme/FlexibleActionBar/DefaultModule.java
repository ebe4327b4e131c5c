/*
 * Builds the default action bar: a back or home icon, a title with optional subtitle, a left menu
 * of arbitrary views and extra views next to the icon. Setters store their value in a field and
 * also push it to the view when that view exists. onAttach inflates the layout through the base
 * class, then createViews looks up the child views and applies every stored value, so most setters
 * work before or after attach. Menu contents live in menuItems and rightMenuItems and are rebuilt
 * into their containers by invalidateMenu and invalidateRightMenu. The default icon click goes
 * home or up depending on homeButtonEnabled and iconAsUp.
 */
package com.talnora.android.followme.FlexibleActionBar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.PDFViewer;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.Utils;
import com.talnora.android.followme.gagohs2015.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultModule extends ActionBarModule {

    public static final String NAME = "Default";
    public static final int HOME_BUTTON_DEFAULT = R.drawable.home_white;
    public static final int BACK_BUTTON_DEFAULT = R.drawable.icon_back_chevron_2x;
    protected static final int LAYOUT = R.layout.default_actionbar_module;

    /**
     * Sizes in dp; init turns them into pixels with TypedValue.applyDimension, so at density 3.0,
     * 28 dp gives 84 px and 20 dp gives 60 px.
     */
    public static final int DEFAULT_ICON_SIZE = 28;
    public static final int DEFAULT_BACK_BUTTON_SIZE = 20;
    /**
     * Static, so the last setMaxWidth value is shared by every DefaultModule instance.
     */
    private static int mMaxWidth = 0;
    private boolean homeButtonEnabled = false;

    /**
     * Hides the superclass field. The Activity constructor sets it; with the Context
     * constructor it is set in onAttach.
     */
    private Activity activity;
    protected int backgroundColor;
    protected ImageView icon;
    protected TextView title;
    protected LinearLayout menu;
    protected TextView subtitle;
    protected boolean iconClickEnabled;
    /**
     * Pixel size of square menu icons and the per-item width in the menus' minimum width;
     * createViews gives the bar icon backButtonIconSize, and only setIconSize resizes it to this
     * value.
     */
    protected int iconSize;

    // Back button icon
    protected int backButtonIconSize;

    protected boolean iconVisible;
    protected Drawable iconDrawable;

    protected String titleText;
    protected String subtitleText;

    /**
     * The left menu is rebuilt from this list, so views placed in the menu layout any other way
     * are dropped on the next rebuild.
     */
    protected List<View> menuItems;
    protected List<View> rightMenuItems;
    protected View.OnClickListener iconAction;

    /**
     * Text shown in place of the icon; only resetIcon uses it, and only when the host is a
     * PDFViewer.
     */
    private String iconText;

    protected boolean iconAsUp;

    /**
     * The activity is known at once on this path, so methods that pass activity to Utils work
     * before attach.
     */
    public DefaultModule(Activity activity) {
        super(activity, NAME, LAYOUT);
        this.activity = activity;
        init();
    }

    /**
     * rootLayoutId becomes the base parentId; activity stays null until onAttach, so setIconSize
     * called earlier passes a null activity to Utils.dpToPx.
     */
    public DefaultModule(Context context, int rootLayoutId) {
        super(context, NAME, LAYOUT, rootLayoutId);
        init();
    }

    @Override
    public void onAttach(FlexibleActionBarActivity activity, ViewGroup layout) {
        super.onAttach(activity, layout);
        // Set again after the base call because this private field hides the base field, and
        // createViews needs it to read the screen width.
        this.activity = activity;
        createViews();
    }

    public void setBackgroundColor( int bgColor ) {
        backgroundColor = bgColor;
        if( moduleView != null ) {
            moduleView.setBackgroundColor(bgColor);
        }
    }

    public void setIconEnabled( boolean visible ) {
        iconVisible = visible;
        if( icon != null ) {
            icon.setVisibility( iconVisible ? View.VISIBLE : View.GONE );
        }
    }

    public void setIcon( int drawableResource ) {
        // The drawable is kept so createViews can apply it when the icon view does not exist yet.
        iconDrawable = context.getResources().getDrawable( drawableResource );
        if( icon != null ) {
            icon.setImageResource( drawableResource );
        }
    }

    public void resetIcon() {
        // Outside a PDFViewer the icon becomes the home or back drawable. In a PDFViewer with
        // iconText set, the image container is hidden and the text container shown instead, which
        // needs moduleView attached. A PDFViewer without iconText leaves the icon as it is.
        if (!isPdfViewer()) {
            if (homeButtonEnabled) {
                setIcon(HOME_BUTTON_DEFAULT);
            } else {
                setIcon(BACK_BUTTON_DEFAULT);
            }
        } else if (iconText != null) {
            getIconParent().setVisibility(View.GONE);
            final LinearLayout textIconParent = (LinearLayout) moduleView.findViewById(R.id.textIconParent);
            textIconParent.setVisibility(View.VISIBLE);
            TextView textIcon = (TextView) moduleView.findViewById(R.id.textIcon);
            textIcon.setText(iconText);
        }
    }

    public void setTvIconAction(View.OnClickListener action) {
        // Needs attach, since moduleView is null before it.
        final LinearLayout textIconParent = (LinearLayout) moduleView.findViewById(R.id.textIconParent);
        if (textIconParent != null) {
            textIconParent.setOnClickListener(action);
            TextView textIcon = (TextView) moduleView.findViewById(R.id.textIcon);
            if (textIcon != null) {
                textIcon.setOnClickListener(action);
            }
        }
    }

    public void setIcon( Drawable drawable ) {
        iconDrawable = drawable;
        if( icon != null ) {
            icon.setImageDrawable( iconDrawable );
        }
    }

    public void setIconAction( View.OnClickListener action ) {
        iconAction = action;
        // The listener is attached now only when the icon exists and clicks are enabled; otherwise
        // only the field changes, and createViews later attaches it to the icon alone, not to
        // iconParent.
        if( icon != null && iconClickEnabled ) {
            if( iconParent != null) {
                iconParent.setOnClickListener(action);
            }

            icon.setOnClickListener(action);
        }
    }

    public ViewGroup getIconParent() {
        return iconParent;
    }

    public void setTitle( String newTitle ) {
        titleText = newTitle;
        if( title != null ) {
            title.setText( newTitle );
        }
    }

    public void setIconText(String newTitle) {
        // Needs attached views, since icon and iconParent are used without null checks. The text
        // only appears after a later resetIcon.
        setIconEnabled(false);
        icon.setVisibility(View.GONE);
        getIconParent().setVisibility(View.GONE);

        this.iconText = newTitle;
    }

    public void setTitleStyle(Typeface typeface, int textStyle) {
        if (title != null) {
            title.setTypeface(typeface, textStyle);
        }
    }

    public void setSubtitle( String newSubtitle ) {
        subtitleText = newSubtitle;
        if( subtitle != null ) {
            subtitle.setText( newSubtitle );

            // Null or empty text hides the subtitle instead of leaving a blank line.
            if( subtitleText != null && subtitleText.length() > 0 ) {
                subtitle.setVisibility(View.VISIBLE);
            }
            else {
                subtitle.setVisibility(View.GONE);
            }
        }
    }

    public void setIconSize( int size ) {
        // size is in dp. Once the menu exists it is reflowed so square items and the minimum width
        // use the new size.
        iconSize = Utils.dpToPx(activity, size);
        if( icon != null ) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);
            icon.setLayoutParams(params);
        }
        invalidateMenu();
    }

    public void addView( View v ) {
        menuItems.add( v );
        // Before attach the view is only queued, and createViews lays it out through
        // invalidateMenu; after attach it is appended without the margins and sizing
        // invalidateMenu applies.
        if( menu != null ) {
            menu.addView(v);
        }
    }

    public void addView( int location, View v ) {
        menuItems.add( location, v );
        invalidateMenu();
    }

    public void addViews( Collection<View> views ) {
        menuItems.addAll( views );
        invalidateMenu();
    }

    public View getView( int location ) {
        return menuItems.get( location );
    }

    public View getViewById( int id ) {
        if( menu == null ) {
            return null;
        }

        return menu.findViewById(id);
    }

    public List<View> getAllViews() {
        // Returns a copy, so callers changing it leave menuItems untouched.
        List<View> retList = new ArrayList<View>( menuItems );
        return retList;
    }

    public void removeView( View v ) {
        menuItems.remove(v);
        invalidateMenu();
    }
    public void removeView( int location ) {
        menuItems.remove( location );
        invalidateMenu();
    }

    public void removeViews( Collection<View> views ) {
        menuItems.removeAll(views);
        invalidateMenu();
    }

    public void removeAllViews() {
        menuItems.clear();
        invalidateMenu();
    }

    public void invalidateMenu() {
        if( menu != null ) {
            // Full rebuild: every view is detached and re-added in list order, so inserts and
            // removals at any index show up correctly.
            menu.removeAllViews();

            if( menuItems.size() > 0 ) {
                // The minimum width reserves one icon per item, so 3 items at 84 px give 252 px.
                menu.setMinimumWidth(menuItems.size() * iconSize);
                for (final View v : menuItems) {
                    ViewGroup currentParent = (ViewGroup) v.getParent();
                    // A view can have only one parent; adding it while still attached elsewhere
                    // throws IllegalStateException.
                    if (currentParent != null) {
                        currentParent.removeView(v);
                    }

                    MenuItemAttributes menuAttribs = null;
                    // A MenuItemAttributes tag supplies per-side margins in dp; untagged views get
                    // 2 dp on each side.
                    if (v.getTag() != null && v.getTag() instanceof MenuItemAttributes) {
                        menuAttribs = (MenuItemAttributes) v.getTag();
                    }
                    final int leftMargin;
                    if (menuAttribs != null) {
                        leftMargin = Utils.dpToPx(activity, menuAttribs.leftMargin);
                    } else {
                        leftMargin = Utils.dpToPx(activity, 2);
                    }
                    final int rightMargin;
                    if (menuAttribs != null) {
                        rightMargin = Utils.dpToPx(activity, menuAttribs.rightMargin);
                    } else {
                        rightMargin = Utils.dpToPx(activity, 2);
                    }
                    final int topMargin;
                    if (menuAttribs != null) {
                        topMargin = Utils.dpToPx(activity, menuAttribs.topMargin);
                    } else {
                        topMargin = Utils.dpToPx(activity, 2);
                    }
                    final int bottomMargin;
                    if (menuAttribs != null) {
                        bottomMargin = Utils.dpToPx(activity, menuAttribs.bottomMargin);
                    } else {
                        bottomMargin = Utils.dpToPx(activity, 2);
                    }
                    LinearLayout.LayoutParams params;
                    // Images get a square iconSize box; other views wrap their width and fill the
                    // bar height, with text centered.
                    if (v instanceof ImageView) {
                        params = new LinearLayout.LayoutParams(iconSize, iconSize);
                        params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                    } else {
                        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                        if (v instanceof TextView) {
                            ((TextView) v).setGravity(Gravity.CENTER);
                        }
                    }
                    v.setLayoutParams(params);
                    menu.addView(v);
                }
            }
        }
    }

    public void invalidateRightMenu() {
        if( iconParent != null ) {
            // Only the tracked right views are removed, so the icon and anything else in
            // iconParent stay put, and the rebuilt views are appended after them.
            for ( final View v : rightMenuItems) {
                iconParent.removeView(v);
            }

            if( rightMenuItems.size() > 0 ) {
                iconParent.setMinimumWidth(rightMenuItems.size() * iconSize);
                for (final View v : rightMenuItems) {
                    ViewGroup currentParent = (ViewGroup) v.getParent();
                    if (currentParent != null) {
                        currentParent.removeView(v);
                    }

                    MenuItemAttributes menuAttribs = null;
                    if (v.getTag() != null && v.getTag() instanceof MenuItemAttributes) {
                        menuAttribs = (MenuItemAttributes) v.getTag();
                    }
                    final int leftMargin;
                    if (menuAttribs != null) {
                        leftMargin = Utils.dpToPx(activity, menuAttribs.leftMargin);
                    } else {
                        leftMargin = Utils.dpToPx(activity, 2);
                    }
                    final int rightMargin;
                    if (menuAttribs != null) {
                        rightMargin = Utils.dpToPx(activity, menuAttribs.rightMargin);
                    } else {
                        rightMargin = Utils.dpToPx(activity, 2);
                    }
                    final int topMargin;
                    if (menuAttribs != null) {
                        topMargin = Utils.dpToPx(activity, menuAttribs.topMargin);
                    } else {
                        topMargin = Utils.dpToPx(activity, 2);
                    }
                    final int bottomMargin;
                    if (menuAttribs != null) {
                        bottomMargin = Utils.dpToPx(activity, menuAttribs.bottomMargin);
                    } else {
                        bottomMargin = Utils.dpToPx(activity, 2);
                    }
                    LinearLayout.LayoutParams params;
                    if (v instanceof ImageView) {
                        params = new LinearLayout.LayoutParams(iconSize, iconSize);
                        params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                    } else {
                        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                        if (v instanceof TextView) {
                            ((TextView) v).setGravity(Gravity.CENTER);
                        }
                    }

                    v.setLayoutParams(params);

                    iconParent.addView(v);
                }
            }
        }
    }

    public void addViewToRight( View v ) {
        rightMenuItems.add( v );
        // Appended without layout params; invalidateRightMenu is the path that applies sizing and
        // margins.
        if( iconParent != null ) {
            iconParent.addView(v);
        }
    }

    public void removeViewFromRight( View v ) {
        rightMenuItems.remove(v);
        if( iconParent != null ) {
            iconParent.removeView(v);
        }
    }

    public void setIconClickEnabled( boolean enabled ) {
        iconClickEnabled = enabled;
        // Turning clicks off does not remove a listener already on the icon.
        if( icon != null && iconClickEnabled ) {
            icon.setOnClickListener(iconAction);
        }
    }

    public void setIconAsUpEnabled( boolean enabled ) {
        iconAsUp = enabled;
    }

    protected void init() {
        // Defaults are the back chevron and ApplicationInfo.name as title; showHomeButton, setIcon
        // and setTitle replace them.
        iconDrawable = context.getResources().getDrawable(BACK_BUTTON_DEFAULT);
        titleText = context.getApplicationInfo().name;
        menuItems = new ArrayList<View>();
        rightMenuItems = new ArrayList<View>();
        iconSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_ICON_SIZE, context.getResources().getDisplayMetrics()));
        backButtonIconSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BACK_BUTTON_SIZE,context.getResources().getDisplayMetrics()));

        backgroundColor = 0x00000000;
        iconVisible = true;

        iconAsUp = false;
        iconClickEnabled = true;
        // defaultOnClickListener is a field initializer, which runs before the constructor body
        // calls init, so it is already set here.
        iconAction = defaultOnClickListener;
    }

    protected View.OnClickListener defaultOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the flag stops later setIconAction and createViews calls from attaching a
            // listener until setIconClickEnabled(true); the listener already on the icon stays.
            iconClickEnabled = false;
            if (homeButtonEnabled) { // Home button
                // fragment comes from setFragment and is null if that was never called.
                PanesURILauncher.launchDashboard(activity, fragment);
            } else {
                Intent upIntent;

                // Without up navigation, fall back to a plain main intent

                if (iconAsUp) {
                    // getParentActivityIntent returns null when no parent activity is declared, so
                    // a plain ACTION_MAIN intent is used instead.
                    upIntent = NavUtils.getParentActivityIntent(activity);
                    if (upIntent == null) {
                        upIntent = new Intent(Intent.ACTION_MAIN);
                    }
                } else {
                    upIntent = new Intent(Intent.ACTION_MAIN);
                }
                NavUtils.navigateUpTo(activity, upIntent);
            }
        }
    };

    Fragment fragment;
    LinearLayout iconParent;

    protected void createViews() {
        // Applies every value stored by setters before attach. The icon, title, subtitle and menu
        // ids must exist in the layout, since they are used without null checks.
        moduleView.setBackgroundColor(backgroundColor);
        iconParent = (LinearLayout) moduleView.findViewById(R.id.iconParent);
        icon = (ImageView) moduleView.findViewById(R.id.icon);
        icon.setImageDrawable(iconDrawable);
        // The icon starts at backButtonIconSize, not iconSize.
        LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(backButtonIconSize, backButtonIconSize);
        icon.setLayoutParams(iconLayout);
        if( iconAction != null && iconClickEnabled ) {
            icon.setOnClickListener(iconAction);
        }
        if( iconVisible ) {
            icon.setVisibility(View.VISIBLE);
        }
        else {
            icon.setVisibility(View.GONE);
        }

        title = (TextView) moduleView.findViewById(R.id.title);
        title.setText(titleText);
        int screenMaxWidth = Utils.getScreenWidthInPixels(activity);
        // Title and subtitle get 60 percent of the screen width: 1080 px minus 432 px gives 648
        // px. mMaxWidth is not updated here.
        screenMaxWidth = (int) Math.round(screenMaxWidth - (screenMaxWidth * 0.40));
        title.setMaxWidth(screenMaxWidth);

        subtitle = (TextView) moduleView.findViewById(R.id.subtitle);
        subtitle.setText(subtitleText);
        subtitle.setMaxWidth(screenMaxWidth);
        if( subtitleText != null && subtitleText.length() > 0 ) {
            subtitle.setVisibility(View.VISIBLE);
        }
        else {
            subtitle.setVisibility(View.GONE);
        }

        menu = (LinearLayout) moduleView.findViewById(R.id.menu);
        // menu exists only from this point, so items queued before attach are laid out here.
        invalidateMenu();
    }

    public int getMaxWidth() {
        return mMaxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        // Static field, so getMaxWidth on any instance returns this value.
        mMaxWidth = maxWidth;

        if(title != null) {
            title.setMaxWidth(mMaxWidth);
        }

        if(subtitle != null) {
            subtitle.setMaxWidth(mMaxWidth);
        }
    }

    public void updateMaxWidth() {
        int screenMaxWidth = Utils.getScreenWidthInPixels(activity);
        screenMaxWidth = (int) Math.round(screenMaxWidth - (screenMaxWidth * 0.40));
        setMaxWidth(screenMaxWidth);
    }

    public boolean isHomeButtonEnabled() {
        return homeButtonEnabled;
    }

    public void showHomeButton(boolean homeButtonEnabled) {
        this.homeButtonEnabled = homeButtonEnabled;
        resetIcon();
    }

    public void setFragment(Fragment parentFragment) {
        fragment = parentFragment;
    }

    private boolean isPdfViewer() {
        // Decides whether resetIcon may show a text icon in place of the image.
        return activity != null && activity instanceof PDFViewer;
    }
}
