/*
 * Builds themed HTML pages from theme JSON templates and shows them in a WebView whose link taps
 * open native screens. A subclass calls onCreate with a template name, which loads the header,
 * body and footer into tpl; it then assigns its own values and calls finishParsingTemplate to
 * render and load the HTML. The WebView client shows a progress dialog while a page loads, then
 * restores the scroll offset saved in onPause and calls the pageFinishedLoading hook. The static
 * getTemplate and getTemplateFromString builders replace [[name]] resource markers, attach the
 * theme CSS and assign screen-size variables for use by other screens.
 */
package com.talnora.android.followme;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.gagohs2015.R;
import com.rollbar.android.Rollbar;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity base for template-driven screens; webView and tpl are set in onCreate and must exist
 * before any other member that touches them is called.
 */
public class FMTemplateTheme extends TimedDualPaneActivity {

    /**
     * Loading dialog shared by the WebView client callbacks and onDestroy; it is null whenever no
     * dialog is showing.
     */
    protected ProgressDialog progressDialog;

    protected WebViewMod webView;
    protected String src;
    protected Template tpl;
    /**
     * Vertical scroll offset captured in onPause and reapplied in onPageFinished, so a reloaded
     * page returns to where the user was.
     */
    protected int scrollPosition;
    /**
     * Set to true once a load ends, whether by onPageFinished or onReceivedError, so it marks that
     * loading has stopped rather than that it succeeded.
     */
    protected boolean fullyLoaded = false;

    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState, String tplName) {
        // Passes a null caption context, so the template is read from the unlocalized theme data.
        onCreate(savedInstanceState, tplName, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState, String tplName, String captionContext) {
        // Calls super first so the activity is initialised before the layout and WebView are set
        // up.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview_no_actionbar);
        
        webView = (WebViewMod) findViewById(R.id.webview);
        // Colour 0 is fully transparent, so the theme background behind the WebView shows through.
        webView.setBackgroundColor(0);
        webView.setWebViewClient(new HTMLViewWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);

        // setDisplayZoomControls exists only from Honeycomb onward, so it is called only on those
        // API levels; pinch zoom stays available and the on-screen buttons are hidden.
        if(Utils.apiLevelCheck(Build.VERSION_CODES.HONEYCOMB)) {
            webView.getSettings().setDisplayZoomControls(false);
        }
        webView.getSettings().setSupportZoom(true);
        // Loads header, body and footer through the legacy builder; tpl is null if the theme JSON
        // could not be parsed, and nothing is shown until finishParsingTemplate runs.
        tpl = getTemplate(this, tplName, true, captionContext);
    }

    @Override
    protected void onPause() {
        super.onPause();

        scrollPosition = webView.getScrollY();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so it is not left attached to the window
        // of a finished activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        super.onDestroy();
    }

    /**
     * Per-instance counter behind createUniqueImageName; it starts at 0, so the first name
     * returned is img1.
     */
    private int imgCounter;

    /**
     * Empty hook called at the end of onPageFinished; subclasses override it to act on the loaded
     * page.
     */
    protected void pageFinishedLoading(WebView v, String url) {
    }

    protected String createUniqueImageName(String imageUrl) {
        //We return an unquoted string

        imgCounter++;
        // Names are unique only within this activity instance, for example img1, img2, img3 across
        // three calls.
        String id = "img" + Integer.toString(imgCounter);
        return id;
    }
    
    protected void scrollToBottom() {
        webView.pageDown(true);
    }

    /**
     * The name goes between the brackets verbatim, so it must already be a valid JavaScript
     * expression, while the URL is escaped as a JSON string literal.
     */
    protected void updateImageWithSrcURL(String name, String imageUrl) {
        webView.loadUrl("javascript:document["+name+"].src=" + JSONObject.quote(imageUrl) + ";");
    }

    /**
     * Maps custom link schemes to native screens and returns true when the link was handled here.
     * Only file: URLs return false, which lets the WebView load them itself. A URL with no scheme
     * is also consumed, with no action taken.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);

        if (uri.getScheme() != null) {
            if (uri.getScheme().equals("schedule")) {
                String serverId = url.substring(11);
                Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[] {serverId});
                // If no schedule row matches the server id, nothing is opened, but the link still
                // counts as handled.
                if (c.moveToFirst()) {
                    Intent i = new Intent(this, EventDetail.class);
                    i.putExtra("id", c.getLong(0));
                    startActivity(i);
                }
                c.close();
            } else if (uri.getScheme().equals("speaker")) {
                String serverId = url.substring(10);
                Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM speakers WHERE serverId = ?", new String[] {serverId});
                if (c.moveToFirst()) {
                    Intent i = new Intent(this, SpeakerDetailHTML.class);
                    i.putExtra("id", c.getLong(0));
                    startActivity(i);
                }
                c.close();
            } else if (uri.getScheme().equals("exhibitor")) {
                Intent i = new Intent(this, ExhibitorDetail.class);
                // The host must be a numeric row id; a non-numeric host makes Long.parseLong throw
                // NumberFormatException.
                i.putExtra("id", Long.parseLong(uri.getHost()));
                startActivity(i);
            } else if (uri.getScheme().equals("event")) {
                Intent i = new Intent(this, EventDetail.class);
                i.putExtra("id", Long.parseLong(uri.getHost()));
                startActivity(i);
            } else if (url.startsWith(SyncEngine.urlscheme(this))) {
                FMUriLauncher.launchUri(this, Uri.parse(url), getSecondaryId());
            } else if (url.startsWith("file:")) {
                return false;
            } else if (uri.getScheme().equals("mailto")) {
            	// Copies the recipient, subject and body of the mailto link into a plain-text
            	// ACTION_SEND intent.
            	MailTo mt = MailTo.parse(uri.toString());
            	Intent i = new Intent(Intent.ACTION_SEND);
            	i.setType("text/plain");
            	i.putExtra(Intent.EXTRA_EMAIL, new String[] {mt.getTo()});
            	i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
            	i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
            	startActivity(i);      	
            } else if (uri.getScheme().equals("exhibitorcategory")) {
            	Intent i = new Intent(this, Exhibitors.class);
            	i.putExtra("categoryId", Long.parseLong(uri.getHost()));
            	startActivity(i);
            } else if (uri.getScheme().equals("attendee")) {
            	Intent i = new Intent(this, MeetingAttendeeDetail.class);
            	// Unlike the other id schemes, the attendee host is passed on as a string, not
            	// parsed as a number.
            	i.putExtra("attendeeId", uri.getHost());
            	startActivity(i);
            } else {
                // Any other scheme, such as http, is handed to FMUriLauncher together with the
                // secondary id.
                FMUriLauncher.launchUri(this, Uri.parse(url), getSecondaryId());
            }
        }

        return true;
    }
    
    /**
     * WebView client that ties page loading to the activity's dialog, scroll state and link
     * handling.
     */
    public class HTMLViewWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Uses the activity's routing first and falls back to the default WebViewClient
            // behaviour only for links the activity declines, which are file: URLs.
            if (FMTemplateTheme.this.shouldOverrideUrlLoading(view, url))
                return true;
            else
                return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            try {
                // Any earlier dialog is dismissed first, so consecutive page starts never stack
                // dialogs.
                dismissProgressDialog();
                // BadTokenException is caught because the dialog cannot be shown once the activity
                // window is no longer valid; in that case the page still loads with no dialog.
                progressDialog = ProgressDialog.show(FMTemplateTheme.this, SyncEngine.localizeString(FMTemplateTheme.this, "Loading..."), null, true);
                progressDialog.setCancelable(true);
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
            super.onPageStarted(view, url, favicon);
        }

        public void dismissProgressDialog() {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    // The field is cleared only after a dialog that is still showing is dismissed;
                    // a hidden dialog keeps its reference until it is replaced or destroyed.
                    progressDialog = null;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissProgressDialog();

            super.onPageFinished(view, url);

            // Set before the scroll and the hook run, so pageFinishedLoading can already see that
            // the page has loaded.
            fullyLoaded = true;

            // Reapplies the offset saved in onPause; it is 0 on first load, which leaves the page
            // at the top.
            webView.scrollTo(0, scrollPosition);

            pageFinishedLoading(view, url);
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            dismissProgressDialog();

            // Marks loading as ended even on error, so code waiting on fullyLoaded does not wait
            // forever.
            fullyLoaded = true;

            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Sends page console output to standard output; returning true marks the message as
            // handled.
            System.out.println(cm.message());
            return true;
        }
    }

    protected void finishParsingTemplate() {
        // Only the "main" block is rendered, so all variable assignments must be made before this
        // call.
        tpl.parse("main");

        String html = tpl.out();

        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // JavaScript is enabled just before loading, so template scripts and the later
        // updateImageWithSrcURL calls can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    public static Template getTemplate(Context ctx, String captionContext) {
        // Uses the "primary" template type, no object id and no background.
        return getTemplate(ctx, captionContext, null, null);
    }

    /**
     * Copies src and replaces each [[name]] marker whose name uses only letters, digits, '_', '-'
     * and '.' with the theme resource URL for that name and object id. Markers without a valid
     * close are copied through unchanged.
     */
    private static String replaceResourceAndVariables(Context ctx, String src, Map<String, ThemeVariable> themeVariables,
            Map<String, String> themeResources, String objectId)
    {
        StringBuilder output = new StringBuilder();
        int currentPos = 0;
        while (currentPos < src.length()) {
            int nextOpenBrackets = src.indexOf("[[", currentPos);
            // When no further marker exists, the rest of the text is copied and the loop ends.
            if (nextOpenBrackets < 0) {
                output.append(src.substring(currentPos, src.length()));
                break;
            }
            output.append(src.substring(currentPos, nextOpenBrackets));

            int nextCloseBrackets = nextOpenBrackets + 2;
            boolean closedBrackets = false;
            // The scan stops one character before the end, because a close needs both ']'
            // characters; text ending in an unclosed "[[name" is copied as it stands.
            while (nextCloseBrackets + 1 < src.length()) {
                char chr = src.charAt(nextCloseBrackets);
                if ((chr >= 'a' && chr <= 'z') ||
                        (chr >= 'A' && chr <= 'Z') ||
                        (chr >= '0' && chr <= '9') ||
                        chr == '_' || chr == '-' || chr == '.') {

                    nextCloseBrackets++;
                    continue;
                }
                if (chr == ']' && src.charAt(nextCloseBrackets + 1) == ']') {
                    closedBrackets = true;
                }
                break;
            }

            if (closedBrackets) {
                // For "a[[logo]]b", the marker starts at 1 and the scan stops at index 7 on ']',
                // so the name is "logo" and scanning resumes at 9.
                String name = src.substring(nextOpenBrackets + 2, nextCloseBrackets);
                String url = SyncEngine.getThemeResourceUrl(ctx, name, objectId);
                output.append(url);
                currentPos = nextCloseBrackets + 2;
            } else {
                // Copies "[[" and any valid name characters read so far, then resumes at the first
                // invalid character. Because that index is at least two past the marker, the loop
                // always moves forward.
                output.append(src.substring(nextOpenBrackets, nextCloseBrackets));
                currentPos = nextCloseBrackets;
            }
        }
        return output.toString();
    }

    public static Template getTemplate(Context ctx, String captionContext, String templateType, String objectId) {
        return getTemplate(ctx, captionContext, templateType, objectId, false);
    }

    public static Template getTemplate(Context ctx, String captionContext, String templateType, String objectId, boolean includeBackground) {
        // A null type falls back to the "primary" entry of theme.templates.
        if (templateType == null) templateType = "primary";

        Template template = null;
        try {
            JSONObject themeData = SyncEngine.getThemeJson(ctx);
            JSONObject templates = themeData.getJSONObject("theme").getJSONObject("templates");
            String templateSrc = templates.getString(templateType);
            // Localization runs before marker replacement, so localized text may also contain
            // [[name]] markers.
            if (captionContext != null && captionContext.length() > 0) {
                templateSrc = SyncEngine.localizeTemplate(ctx, templateSrc, captionContext);
            }
            JSONObject manifest = themeData.getJSONObject("manifest");
            String css = null;

            // Check for custom css.
            if (objectId != null) {
                JSONObject customCss = manifest.optJSONObject("custom_css");
                // A per-object stylesheet from manifest.custom_css is used only when the key
                // exists and is not JSON null; otherwise manifest.css is used.
                if (customCss != null && customCss.has(objectId) && customCss.isNull(objectId) == false) {
                    css = customCss.getString(objectId);
                }
            }
            if (css == null) {
                css = manifest.getString("css");
            }

            Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(ctx);
            Map<String, String> themeResources = SyncEngine.getThemeResourceUrls(ctx);

            templateSrc = replaceResourceAndVariables(ctx, templateSrc, themeVariables, themeResources, objectId);
            css = replaceResourceAndVariables(ctx, css, themeVariables, themeResources, objectId);

            template = new Template(templateSrc);
            template.assign("CSS", css);
            if (Utils.isBlackBerry(ctx)) {
                template.assign("ISBLACKBERRY", "true");
            }

            // Display variables are assigned last. If an exception is thrown here, the template
            // built so far is returned without them.
            setTemplateDisplay(ctx, template, includeBackground);

        } catch (Exception e) {
            e.printStackTrace();
            Rollbar.reportException(e);
        }

        return template;
    }

    /**
     * Passes false for includeBackground, so the page gets the no_bg classes.
     */
    public static Template getTemplateFromString(Context ctx, String captionContext, String templateSrc, String additionalCss) {
        return getTemplateFromString(ctx, captionContext, templateSrc, additionalCss, false);
    }

    public static Template getTemplateFromString(Context ctx, String captionContext, String templateSrc, String additionalCss, boolean includeBackground) {
        Template template = null;

        try {
            JSONObject themeData = SyncEngine.getThemeJson(ctx);

            // The result is discarded, but getJSONObject throws when "theme" is absent, so such
            // theme data yields null.
            themeData.getJSONObject("theme");

            if (captionContext != null && captionContext.length() > 0) {
                templateSrc = SyncEngine.localizeTemplate(ctx, templateSrc, captionContext);
            }

            String css = themeData.getJSONObject("manifest").getString("css");

            if (additionalCss != null) {
                // Extra CSS is appended after the theme stylesheet, so its rules come later in the
                // cascade.
                css += additionalCss;
            }

            Map<String, ThemeVariable> themeVariables = SyncEngine.getThemeVariables(ctx);
            Map<String, String> themeResources = SyncEngine.getThemeResourceUrls(ctx);

            // A null object id makes every marker resolve to its theme-wide resource URL.
            templateSrc = replaceResourceAndVariables(ctx, templateSrc, themeVariables, themeResources, null);
            css = replaceResourceAndVariables(ctx, css, themeVariables, themeResources, null);

            template = new Template(templateSrc);
            template.assign("CSS", css);

            setTemplateDisplay(ctx, template, includeBackground);
        } catch (Exception e) {
            e.printStackTrace();
            Rollbar.reportException(e);
        }
        return template;
    }
    
    /**
     * Collects sidebar buttons from defaults.sidebarbuttons whose default-types list the template
     * name and whose "visible" flag is true or missing. The map keeps the JSON key order. On any
     * error, it returns whatever was collected before the failure.
     */
    protected static Map<String, JSONObject> getSidebarButtons(Context ctx, Template template, String templateName) {
        Map<String, JSONObject> sidebarButtons = new LinkedHashMap<String, JSONObject>();
        try {
	        JSONObject sidebarJson = SyncEngine.getThemeJson(ctx).getJSONObject("defaults").getJSONObject("sidebarbuttons");
	        
	        Iterator<String> iter = sidebarJson.keys();
	        while (iter.hasNext()) {
	            String key = iter.next();
	            JSONObject buttonJson = sidebarJson.getJSONObject(key);
	            JSONArray types = buttonJson.getJSONArray("default-types");
	            for (int i = 0; i < types.length(); i++) {
	                String type;
	                // toggle-help is never matched by type here; it is handled after the loop.
	                if (!"toggle-help".equals(key)) {
	                	type = types.getString(i);
		                if (templateName.equals(type) && buttonJson.optBoolean("visible", true)) {
		                    sidebarButtons.put(key, buttonJson);      
		                    // Stops at the first matching type, since one match is enough to
		                    // include the button.
		                    break;
		                }
	                }
	            }
	        }
	        // getJSONObject throws if toggle-help is missing, so the buttons already gathered are
	        // returned without it.
	        JSONObject buttonJson = sidebarJson.getJSONObject("toggle-help");
            // The help toggle is added last, and only when at least one other button was chosen
            // and it is visible.
            if (sidebarButtons.size() > 0 && buttonJson.optBoolean("visible", true)) {
                sidebarButtons.put("toggle-help", buttonJson);
            }
		} catch (Exception ex) {
			ex.printStackTrace();
			Rollbar.reportException(ex);
		}
        return sidebarButtons;
    }

    /**
     * Older builder that reads header, footer, templates and resources from SyncEngine theme data,
     * localized when a caption context is given. Only JSONException is caught, so other exceptions
     * reach the caller.
     */
    public static Template getTemplate(Context ctx, String templateName, boolean headerAndFooter, String captionContext) {
        Template template = null;
        try {
            JSONObject tplSource;
            if (captionContext != null && captionContext.length() > 0) {
                tplSource = new JSONObject(SyncEngine.getThemeData(ctx, captionContext));
            } else {
                tplSource = new JSONObject(SyncEngine.getThemeData(ctx));
            }
            String footer = tplSource.getString("footer");
            String src, css;
            css = SyncEngine.getThemeCSS(ctx);

            JSONObject templates = tplSource.getJSONObject("templates");

            String header = tplSource.getString("header");

            String body = templates.getString(templateName);

            if (headerAndFooter) {
                // With headerAndFooter, the page is the concatenation header + body + footer;
                // otherwise it is the body alone.
                src = header + body + footer;
            } else {
                src = body;
            }

            if (captionContext != null && captionContext.length() > 0) {
                src = SyncEngine.localizeTemplate(ctx, src, captionContext);
            }

            JSONObject resources = tplSource.getJSONObject("resources");

            Iterator<String> iter = resources.keys();

            while (iter.hasNext()) {
                String key = iter.next();
                String newUrl = SyncEngine.getThemeResourceUrlLegacy(ctx, key);
                newUrl = "file:///" + newUrl;
                // String.replace replaces every occurrence, and only keys listed in resources are
                // touched; other [[...]] markers are left as they are.
                src = src.replace("[[" + key + "]]", newUrl);
                // getThemeCSS may give null; the null check keeps the loop from failing on it.
                if (css != null) {
                    css = css.replace("[[" + key + "]]", newUrl);
                }
            }

            template = new Template(src);
            template.assign("CSS", css);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return template;
    }

    /**
     * Assigns template variables derived from screen metrics, the message center width, the
     * background choice and the device id string.
     */
    private static void setTemplateDisplay(Context ctx, Template template, boolean includeBackground) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();

        boolean isPanesTablet = Utils.isPanesTablet(ctx);

        final int fmWidth = MessageCenterFragment.getMessageCenterWidth(ctx);
        float mainWidth;
        if (isPanesTablet) {
            // On a split-pane tablet, the message center width is subtracted and the rest is
            // halved: 1280 px wide with a 320 px message center gives 480.
            mainWidth = (metrics.widthPixels - fmWidth) / 2f;
        } else {
            mainWidth = metrics.widthPixels;
        }
        String mcTablePcnt;
        if (SyncEngine.getThemeVariable(ctx, "mc-view-width-tablet-pcnt") != null) {
        	mcTablePcnt = SyncEngine.getThemeVariable(ctx, "mc-view-width-tablet-pcnt").value;
        } else {
        	// Without the theme variable, the message center width is written as a fraction of the
        	// screen: 320 / 1280 gives "0.25".
        	mcTablePcnt = Float.toString((float)fmWidth / metrics.widthPixels);
        }
        String mcScreenPcnt;
        if (SyncEngine.getThemeVariable(ctx, "mc-view-width-pcnt") != null) {
        	mcScreenPcnt = SyncEngine.getThemeVariable(ctx, "mc-view-width-pcnt").value;
        } else {
        	mcScreenPcnt = Float.toString((float)fmWidth / metrics.widthPixels);
        }
        template.assign("MCTABLETPCNT", mcTablePcnt);
        template.assign("MCSCREENPCNT", mcScreenPcnt);
        // The no_bg class goes on the html and body elements only when no background is wanted;
        // otherwise these variables are left unassigned.
        if (!includeBackground) {
        	template.assign("TMPLHTMLCLASS", "no_bg");
        	template.assign("TMPLHTMLBODYCLASS", "no_bg");
        	template.assign("TMPLBODYCLASS", "no_bg");
        }
        template.assign("ANDROIDTYPE", isPanesTablet ? "android-split" : "android");
        template.assign("ANDROIDSCREENDENSITY", Integer.toString(metrics.densityDpi));
        // The float width is rounded to the nearest whole pixel before it is written to the
        // template.
        template.assign("MAINNAVPIXELSIZE", Integer.toString(Math.round(mainWidth)));
        template.assign("DEVICEIDSTRING", getDeviceIdString());
    }

    /**
     * Computed once per process and then reused by every template built afterwards.
     */
    private static String deviceIdString;
    private static String getDeviceIdString() {
        if (deviceIdString != null) return deviceIdString;
        // The format is brand, model and SDK level, separated by commas.
        deviceIdString = SyncEngine.getDeviceBrand() + "," +
                SyncEngine.getDeviceModel() + "," + Build.VERSION.SDK_INT;
        return deviceIdString;
    }

}
