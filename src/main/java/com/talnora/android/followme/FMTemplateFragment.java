/*
 * Base fragment that renders theme HTML templates in a WebView and turns links tapped inside it
 * into app navigation. getTemplate builds the page by wrapping a named template in the theme's
 * header and footer and replacing [[key]] placeholders with local file URLs, and
 * finishParsingTemplate turns its main block into the final HTML. onCreateView wires the WebView
 * to HTMLViewWebViewClient. That client shows the progress dialog when a page starts, dismisses it
 * and restores scrollPosition when the page finishes, and passes each URL first to an optional
 * URLListener and then to shouldOverrideUrlLoading. The WebView is kept in a static field, so the
 * JavaScript bridge, itself a static class, reaches whichever instance created a view last.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FMTemplateFragment extends TimedFragment {

    /**
     * Either a dialog created here or the one taken from FullScreenAdViewFragment.loadingDialog;
     * null when none is tracked.
     */
    protected ProgressDialog progressDialog;

    protected int scrollPosition;
    /**
     * Static, so every instance shares it and GenericJavascriptInterface reads it; a second
     * fragment's onCreateView replaces the view the first one set.
     */
    protected static WebViewMod webView;

    /**
     * Set once a page finishes or fails to load; nothing here resets it to false.
     */
    protected boolean fullyLoaded = false;

    /**
     * Localized loading text prepared in onCreateView for subclasses; the dialog here localizes
     * its own title.
     */
    protected String loadingText;

    /**
     * Subclasses can clear this to suppress the dialog on every page start.
     */
    protected boolean showProgressDialog = true;

    public interface URLListener {
        boolean overrideUrl(WebView view, String url);
    }

    /**
     * Consulted before this fragment's own URL handling; if it returns true, no further handling
     * takes place.
     */
    protected URLListener urlListener;

    protected void setURLListener(URLListener l) {
        urlListener = l;
    }

    /**
     * The dismiss is posted to the UI thread so this can be called from any thread, and the field
     * is cleared at once so a later showProgressDialog creates a new dialog.
     */
    public void dismissProgressDialog() {
        try {
            if(progressDialog != null && progressDialog.isShowing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });

                progressDialog = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is created inside a runnable on the UI thread, so progressDialog is set only once
     * that posted runnable has run.
     */
    synchronized public void showProgressDialog() {
        if (showProgressDialog) {
            if (progressDialog == null) {
                try {
                    if(progressDialog == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reuses the ad screen's loading dialog if one exists; otherwise
                                // shows a new indeterminate one with a localized title.
                                if(FullScreenAdViewFragment.loadingDialog != null) {
                                    progressDialog = FullScreenAdViewFragment.loadingDialog;
                                } else {
                                    progressDialog = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Loading..."),
                                            null, true);
                                }
                                // In both cases the user can cancel the dialog with Back.
                                progressDialog.setCancelable(true);
                            }
                        });
                    }
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Hook for subclasses, called last in onPageFinished; by default it just dismisses the dialog
     * again.
     */
    protected void onLoadFinished(WebView view, String uri) {
        dismissProgressDialog();
    }

    protected void showLoadingDialog() {
        showProgressDialog();
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Page console messages go to standard output, and returning true tells WebView they
            // have been handled.
            System.out.println(cm.message());
            return true;
        }
    }

    public class HTMLViewWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The listener goes first, then this fragment's shouldOverrideUrlLoading; WebView's
            // default applies only if both decline, which happens only for file: URLs, since those
            // are the only ones the fragment method returns false for.
            if (urlListener != null && urlListener.overrideUrl(view, url))
                return true;
            else if (FMTemplateFragment.this.shouldOverrideUrlLoading(view, url))
                return true;

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showProgressDialog();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissProgressDialog();
            super.onPageFinished(view, url);
            fullyLoaded = true;
            // Restores the saved vertical offset now that the page has content.
            view.scrollTo(0, FMTemplateFragment.this.scrollPosition);
            onLoadFinished(view, url);
            Utils.applyBackgroundWebView(activity, parentView);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            dismissProgressDialog();
            // A failed load also counts as loaded, so fullyLoaded doesn't stay false.
            fullyLoaded = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }

    /**
     * Maps custom schemes to detail screens and returns true for every URL it handles, which stops
     * WebView from loading it. Only file: URLs return false and load in place, and a URL with no
     * scheme is swallowed.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null) {
            return true;
        }

        if (uri.getScheme().equals("schedule")) {
            String serverId = url.substring(11);
            Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[] { serverId });

            if (c.moveToFirst()) {
                Fragment f = new EventDetailFragment();
                Bundle args = new Bundle();
                args.putLong("id", c.getLong(0));
                f.setArguments(args);

                if (activity != null && activity instanceof FragmentLauncher) {
                    PanesActivity panesActivity = (PanesActivity) activity;
                    panesActivity.addFragment(getCurrentFragment(), f);
                }
            }
            c.close();
            return true;
        }
        if (uri.getScheme().equals("speaker")) {
            String serverId = url.substring(10);
            Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM speakers WHERE serverId = ?", new String[] { serverId });

            if (c.moveToFirst()) {
                Fragment f = new SpeakerDetailFragment();
                Bundle args = new Bundle();
                args.putLong("id", c.getLong(0));
                f.setArguments(args);

                if (activity != null && activity instanceof FragmentLauncher) {
                    PanesActivity panesActivity = (PanesActivity) activity;
                    panesActivity.addFragment(getCurrentFragment(), f);
                }
            }
            c.close();
            return true;
        }
        else if (uri.getScheme().equals("exhibitor")) {
            Fragment f = new ExhibitorDetailFragment();
            Bundle args = new Bundle();
            args.putLong("id", Long.parseLong(uri.getHost()));
            f.setArguments(args);

            if (activity != null && activity instanceof FragmentLauncher) {
                PanesActivity panesActivity = (PanesActivity) activity;
                panesActivity.addFragment(getCurrentFragment(), f);
            }
            return true;
        }
        else if (uri.getScheme().equals("event")) {
            Fragment f = new EventDetailFragment();
            Bundle args = new Bundle();
            args.putLong("id", Long.parseLong(uri.getHost()));
            f.setArguments(args);

            if (activity != null && activity instanceof FragmentLauncher) {
                PanesActivity panesActivity = (PanesActivity) activity;
                panesActivity.addFragment(getCurrentFragment(), f);
            }


            return true;
        }
        else if (uri.getScheme().equals("abstract")) {
            AbstractDetailFragment f = new AbstractDetailFragment();
            Bundle args = new Bundle();
            args.putLong("id", Long.parseLong(uri.getHost()));
            f.setArguments(args);

            if (activity != null && activity instanceof FragmentLauncher) {
                PanesActivity panesActivity = (PanesActivity) activity;
                panesActivity.addFragment(getCurrentFragment(), f);
            }

            return true;
        }
        else if (url.startsWith(SyncEngine.urlscheme(activity))) {
            PanesURILauncher.launchUri(activity, Uri.parse(url), getSecondaryId(), this);
            return true;
        }
        else if (url.startsWith("file:")) {
            return false;
        }
        else if (uri.getScheme().equals("mailto")) {
            // The recipient, subject and body from the mailto URL fill a plain-text ACTION_SEND
            // intent.
            MailTo mt = MailTo.parse(uri.toString());
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {mt.getTo()});
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
            i.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
            startActivity(i);
            return true;
        }
        else if (uri.getScheme().equals("attendee")) {
            MeetingAttendeeDetailFragment meetingAttendeeDetailFragment = new MeetingAttendeeDetailFragment();
            Bundle args = new Bundle();
            // Unlike the numeric schemes, the attendee host is passed on as a string id, and the
            // detail opens through openInMenu rather than addFragment.
            args.putString("attendeeId", uri.getHost());
            meetingAttendeeDetailFragment.setArguments(args);
            openInMenu(activity, meetingAttendeeDetailFragment);

            return true;
        }
        else {
            // Every other scheme is handed to PanesURILauncher with the current fragment as the
            // source, and the method still returns true.
            PanesURILauncher.launchUri(activity, Uri.parse(url), getSecondaryId(), getCurrentFragment());
        }
        return true;
    }

    /**
     * Parses the template's main block and returns the finished HTML.
     */
    protected String finishParsingTemplate(Template tpl) {
        tpl.parse("main");
        return tpl.out();
    }

    /**
     * Delegates to FMTemplateTheme, passing a render mode that the overload below doesn't take.
     */
    public static Template getTemplate(Context ctx, String templateName, boolean addHeaderAndFooter, String renderMode) {
        return FMTemplateTheme.getTemplate(ctx, templateName, addHeaderAndFooter, renderMode);
    }

    /**
     * Returns null if the theme data isn't valid JSON or lacks footer, templates, header,
     * resources or the named template, so callers must check for null.
     */
    public static Template getTemplate(Context ctx, String templateName, boolean addHeaderAndFooter) {
        Template tpl = null;

        try {
            String src = SyncEngine.getThemeData(ctx);
            JSONObject tplSource = new JSONObject(src);

            String footer = tplSource.getString("footer");
            String css = SyncEngine.getThemeCSS(ctx);

            JSONObject templates = tplSource.getJSONObject("templates");

            String header = tplSource.getString("header");

            String body = templates.getString(templateName);

            String html = body;
            // Without addHeaderAndFooter only the template body is used, though the CSS is still
            // assigned.
            if (addHeaderAndFooter) {
                html = header + body + footer;
            }

            JSONObject resources = tplSource.getJSONObject("resources");
            Iterator<String> iter = resources.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String newUrl = SyncEngine.getThemeResourceUrlLegacy(ctx, key);
                newUrl = "file:///" + newUrl;
                html = html.replace("[["+key+"]]", newUrl);
                css = css.replace("[["+key+"]]", newUrl);
            }

            tpl = new Template(html);
            tpl.assign("CSS", css);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tpl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState, int resource) {
        View v = super.onCreateView(inflater, container, savedInstanceState, resource);

        // Requires the layout to contain a view with id R.id.webview, which is cast to WebViewMod.
        webView = (WebViewMod) parentView.findViewById(R.id.webview);
        webView.setWebViewClient(new HTMLViewWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes GenericJavascriptInterface to page scripts under the name Android.
        webView.addJavascriptInterface(new GenericJavascriptInterface(activity), "Android");
        Utils.enableWebviewDebugging(activity, webView);

        if (Build.VERSION.SDK_INT < 19) {
            parentView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
        }

        // A fully transparent WebView background lets whatever the parent view draws show behind
        // the page.
        webView.setBackgroundColor(0x00000000);
        disableCustomBackground();

        loadingText = SyncEngine.localizeString(activity, "Loading...");

        return v;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Default layout; subclasses can call the four-argument version with another layout that
        // still contains R.id.webview.
        return onCreateView(inflater, container, savedInstanceState, R.layout.webview_no_actionbar);
    }

    /**
     * Static nested class, so it holds only the activity passed in and reaches the WebView through
     * the static field.
     */
    public static class GenericJavascriptInterface {
        Activity activity;
        public GenericJavascriptInterface(Activity a) {
            activity = a;
        }

        @JavascriptInterface
        public String getThemeResourceData(String name) {
            String value;
            value = SyncEngine.getThemeVariableContents(activity, name);
            return value;
        }

        @JavascriptInterface
        public boolean showKeyboard() {
            // Focus and the soft keyboard must be handled on the UI thread, but JavaScript
            // interface calls arrive on another thread. The work therefore runs as a FutureTask
            // posted to the UI thread, and task.get() blocks until it has an answer.
            FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Returns false when there is no WebView or it can't take focus, and true only
                    // once showSoftInput has been requested.
                    if (webView != null && webView.requestFocus()) {
                        try {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return false;
                        }
                        return true;
                    }
                    return false;
                }
            });
            activity.runOnUiThread(task);
            // Interruption or a failure inside the task returns false to the page.
            try {
                return task.get();
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        @JavascriptInterface
        public void hideKeyboard() {
            // Unlike showKeyboard, this runs directly on the calling thread and returns nothing to
            // the page.
            if (webView != null) {
                try {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
