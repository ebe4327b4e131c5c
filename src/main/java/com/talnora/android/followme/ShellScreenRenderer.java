/*
 * Shows one of two kinds of page in a WebView: the list of shows, or a shell screen stored in the
 * database. The constructor picks the kind from screenName, and onShow sets the action bar title
 * and renders that page. The show list is built from the "msa_shell" template, using the shows
 * field that displayShowList keeps between calls. A shell screen is read by ScreenFetchTask on a
 * background thread, which fills in its [[name]] placeholders before loading it. Link clicks in
 * either page go through overrideUrl, which opens a show detail, a URL handler in the parent
 * controller, or a web view fragment.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.gagohs2015.R;
import com.rollbar.android.Rollbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ShellScreenRenderer extends Page implements ShellController.ShowListHandler {

    public static final String SHOWS_LIST = "selectShow";
    public static final String CAPTION_CONTEXT = "Msa";
    private static final String PREFS_NAME = "SlugPrefs";

    /**
     * Equal to SHOWS_LIST for the show list; otherwise it is matched against the name column of
     * shellScreens.
     */
    private String screenName = SHOWS_LIST;
    /**
     * ScreenFetchTask overwrites this from the database title column on its background thread, and
     * onPostExecute then reads it.
     */
    private String screenTitle;
    /**
     * Holds the last non-null list given to displayShowList, so onShow can render it again; it
     * stays null until a list arrives.
     */
    private List<FMShow> shows;

    private boolean refreshInProgress;
    private long refreshIntervalHours = 1;
    /**
     * Set true in HTMLViewWebViewClient when a page finishes loading or fails to load.
     */
    protected boolean fullyLoaded = false;
    protected int scrollPosition;
    protected WebView webview;
    protected ProgressDialog progressDialog;
    protected SharedPreferences prefs;
    protected ShellController shellController;

    public ShellScreenRenderer(ParentController parentController, ShellController shellController, String title, String screenName) {
        super(parentController);
        this.shellController = shellController;
        this.screenName = screenName;

        // Only show-list mode gets prefs; for any other screen prefs stays null.
        if (SHOWS_LIST.equals(this.screenName)) {
            this.screenTitle = ShellUtils.localizeString(getContext(), "Show List");
            this.prefs = ShellUtils.getShellSharedPreferences(getContext(), PREFS_NAME, Context.MODE_PRIVATE);
        } else {
            this.screenTitle = ShellUtils.localizeString(getContext(), title);
        }
    }

    @Override
    public void update() {
    }

    @Override
    protected View initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.webview, null);

        webview = (WebView) view.findViewById(R.id.webview);
        webview.setBackgroundColor(Color.TRANSPARENT);
        // Pages can reach this object from JavaScript under the name "Android", which needs the
        // JavaScript setting enabled below.
        webview.addJavascriptInterface(new FMTemplateFragment.GenericJavascriptInterface(mParentController.getActivity()), "Android");
        webview.setWebViewClient(new HTMLViewWebViewClient());
        webview.setVerticalScrollBarEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webview.getSettings().setCacheMode(2);
        Utils.enableWebviewDebugging(context, webview);
        return view;

    }

    @Override
    public void onShow() {
        if (mParentController != null) {
            mParentController.updateActionBar(screenTitle);
        }
        // The page is rendered again on every show: the list from the cached shows, other screens
        // by a fresh database read.
        if (SHOWS_LIST.equals(screenName)) {
            displayShowList(shows);
        } else {
            displayScreen();
        }
    }

    @Override
    protected List<View> populateMenuItems() {
        List<View> items = new ArrayList<View>();
        // Only the show list gets action bar buttons; other screens return an empty list.
        if (screenName.equals(SHOWS_LIST)) {

            // One params object holds the 24 by 24 size and is shared by both buttons.
            LinearLayout.LayoutParams MenuItemsLayoutParams = new LinearLayout.LayoutParams(24, 24);

            ImageView syncButton = new ImageView(getContext());
            syncButton.setClickable(true);
            syncButton.setImageResource(R.drawable.sync_ab);
            syncButton.setLayoutParams(MenuItemsLayoutParams);
            syncButton.setScaleType(ImageView.ScaleType.FIT_XY);
            syncButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shellController.refreshShell();
                }
            });

            ImageView settingsButton = new ImageView(getContext());
            settingsButton.setClickable(true);
            settingsButton.setImageResource(R.drawable.settings_small);
            settingsButton.setLayoutParams(MenuItemsLayoutParams);
            settingsButton.setScaleType(ImageView.ScaleType.FIT_XY);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSettings();
                }
            });

            // Settings is added before sync, so this is the order the buttons appear in.
            items.add(settingsButton);
            items.add(syncButton);
        }
        return items;
    }

    public class HTMLViewWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // overrideUrl returns true for every URL, so links in the page are never loaded in
            // this WebView and always pass through it.
            if (overrideUrl(view, url)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favIcon) {
            super.onPageStarted(view, url, favIcon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            fullyLoaded = true;
            // Puts back the saved vertical offset once the new content is in place.
            view.scrollTo(0, scrollPosition);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // An error also sets fullyLoaded, so the flag shows only that loading ended, not that
            // it worked.
            fullyLoaded = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }

    public boolean overrideUrl(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme != null && "openshow".equals(scheme)) {
            openShow(uri.getHost());
        } else if (scheme != null && SyncEngine.urlscheme(getContext()).equals(scheme)) {
            mParentController.handleUrl(url);
        } else {
            openLink(url);
        }
        return true;
    }

    /**
     * Launches ShowDetailFragment with the abbreviation as its argument; it does nothing when
     * there is no parent controller.
     */
    private void openShow(String abbreviation) {
        if (mParentController != null) {
            Bundle args = new Bundle();
            args.putString("abbreviation", abbreviation);
            TimedFragment show = new ShowDetailFragment();
            show.setArguments(args);
            mParentController.launchFragment(show);
        }
    }

    private void openLink(String url) {
        if (mParentController != null) {
            Bundle args = new Bundle();
            args.putString("url", url);
            // The web view fragment takes this screen's title along with the URL.
            args.putString("title", screenTitle);
            TimedFragment show = new SimpleWebView();
            show.setArguments(args);
            mParentController.launchFragment(show);
        }
    }

    private void openSettings() {
        if (mParentController != null) {
            mParentController.launchFragment(new ShellSettingsFragment());
        }
    }

    @Override
    public void displayShowList(List<FMShow> shows) {
        Template tpl = FMTemplateTheme.getTemplate(getContext(), CAPTION_CONTEXT, "msa_shell", null);
        if (tpl != null) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd, yyyy");
            // A null argument keeps the list already stored, so onShow can pass the field back in.
            if (shows != null) {
                this.shows = shows;
            }
            // With no shows, the page has only the optional version line.
            if (this.shows != null && this.shows.size() > 0) {
                String currentGroup = this.shows.get(0).group;
                for (FMShow show : this.shows) {
                    try {
                        // When the group changes, the previous group's section is closed here,
                        // before this show's blocks are added to the next one.
                        if (!TextUtils.equals(currentGroup, show.group)) {
                            tpl.assign("GROUPTYPE", getClassFromGroup(currentGroup));
                            tpl.assign("GROUPTITLE", currentGroup);
                            tpl.parse("main.section");
                            currentGroup = show.group;
                        }

                        // With "MMM dd, yyyy" in the default locale this gives something like "Jan
                        // 05, 2015 - Jan 07, 2015".
                        String subtext = dateFormatter.format(show.startDate.getTime()) + " - " + dateFormatter.format(show.endDate.getTime());

                        // Logo
                        String iconURL;
                        // Uses the cached copy if there is one. If not, it starts caching and uses
                        // the remote URL for now.
                        Uri cacheUri = ImageCaching.localURLForURL(getContext(), show.icon, false);
                        if (cacheUri != null) {
                            iconURL = cacheUri.toString();
                        } else {
                            ImageCaching.cacheURL(getContext(), show.icon, null);
                            iconURL = show.icon;
                        }
                        if (!iconURL.startsWith("file://") && !iconURL.startsWith("http://") && !iconURL.startsWith("https://")) {
                            iconURL = "file://" + iconURL;
                        }
                        tpl.assign("LOGOURL", TextUtils.htmlEncode(iconURL));
                        tpl.parse("main.section.show.logo");

                        // Show Titles
                        tpl.assign("TITLE", show.name != null ? TextUtils.htmlEncode(show.name) : "");
                        tpl.parse("main.section.show.title");

                        // Dates under the show titles
                        tpl.assign("SUBTEXT", subtext);
                        tpl.parse("main.section.show.subtext");

                        tpl.assign("SHOWURL", TextUtils.htmlEncode("openshow://" + show.abbreviation));
                        tpl.assign("SHOWDESC", show.description != null ? TextUtils.htmlEncode(show.description) : "");

                        tpl.parse("main.section.show");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The loop closes a section only when the group changes, so the last group's
                // section is closed here.
                tpl.assign("GROUPTYPE", getClassFromGroup(currentGroup));
                tpl.assign("GROUPTITLE", currentGroup);
                tpl.parse("main.section");
            }
            // Version number
            try {
                String versionCode = SyncEngine.getFMVersion(getContext());
                if (versionCode != null) {
                    tpl.assign("VERSION", "Follow Me v" + versionCode);
                    tpl.parse("main.version");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }
            try {
                tpl.parse("main");
                // Relative references in the template are resolved against the app's asset folder.
                webview.loadDataWithBaseURL("file:///android_asset/", tpl.out(), "text/html", "UTF-8", null);
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }
        }
    }

    /**
     * The database read runs on an AsyncTask thread, and the WebView is updated on the main thread
     * in onPostExecute.
     */
    private void displayScreen() {
        (new ScreenFetchTask()).execute();
    }

    private class ScreenFetchTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            Cursor screenCursor = null;
            Cursor resourcesCursor = null;
            String screenContent = null;

            try {
                String resourceValue;
                screenCursor = FMDatabase.getDatabase(getContext()).rawQuery("SELECT rowid, name, title, content FROM shellScreens WHERE name = ?", new String[] {screenName});
                // When no row matches screenName, screenContent stays null and onPostExecute
                // leaves the page as it is.
                if (screenCursor.moveToFirst()) {
                    screenTitle = screenCursor.getString(2);
                    // Resources are looked up by the screen row's rowid, read as a string.
                    resourcesCursor = FMDatabase.getDatabase(getContext()).rawQuery("SELECT name, type, value FROM shellScreenResources WHERE screenId = ?", new String[] {screenCursor.getString(0)});
                    screenContent = screenCursor.getString(3);

                    while (resourcesCursor.moveToNext()) {
                        String name = resourcesCursor.getString(0);
                        resourceValue = resourcesCursor.getString(2);

                        // Only entries of type "resource" with an http or https value are swapped
                        // for a cached file; all other values go into the content unchanged.
                        if ("resource".equals(resourcesCursor.getString(1)) && (resourceValue.startsWith("http://") || resourceValue.startsWith("https://"))) {
                            String cachedURL = SyncEngine.cachedFileURL(getContext(), SyncEngine.getResourceFileName(resourceValue));

                            if (cachedURL != null) {
                                if (cachedURL.contains("://")) {
                                    resourceValue = cachedURL;
                                } else {
                                    resourceValue = "file://" + cachedURL;
                                }
                            } else {
                                // If nothing is cached yet, caching is started and the remote URL
                                // is used this time.
                                SyncEngine.cacheResource(getContext(), resourceValue);
                            }
                        }
                        // Every copy of the placeholder is replaced; a resource named "logo" fills
                        // each "[[logo]]".
                        screenContent = screenContent.replace("[[" + name + "]]", resourceValue);
                    }
                }
                return screenContent;
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
                screenContent = null;
            } finally {
                if (screenCursor != null)
                    screenCursor.close();
                if (resourcesCursor != null)
                    resourcesCursor.close();
            }
            return screenContent;
        }

        @Override
        protected void onPostExecute(String screenContent) {
            // A null result means the row was missing or the read failed; in both cases nothing is
            // shown.
            if (screenContent != null) {
                if (mParentController != null) {
                    mParentController.updateActionBar(screenTitle);
                }
                try {
                    webview.loadDataWithBaseURL("file:///android_asset/", screenContent, "text/html", "UTF-8", null);
                } catch (Exception e) {
                    e.printStackTrace();
                    Rollbar.reportException(e);
                }
            }
        }
    }

    /**
     * Turns the localized group title into a lowercase class name, for example the localized "Past
     * Shows" into "past"; a group that matches none of them gives "".
     */
    private String getClassFromGroup(String group) {

        return group.equals(ShellUtils.localizeString(getContext(), "Featured Shows")) ? "featured" : group.equals(ShellUtils.localizeString(getContext(), "Installed Shows")) ? "installed" : group.equals(ShellUtils.localizeString(getContext(), "Current Shows")) ? "current" : group.equals(ShellUtils.localizeString(getContext(), "Upcoming Shows")) ? "upcoming" : group.equals(ShellUtils.localizeString(getContext(), "Past Shows")) ? "past" : "";
    }
}
