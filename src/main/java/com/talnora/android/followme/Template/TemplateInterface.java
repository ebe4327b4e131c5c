/*
 * Base for WebView-backed templates that run JavaScript in the page. executeJavascript runs a
 * script at once, or does nothing without a WebView. executeUiJavascript queues scripts until
 * setTemplateLoaded, then replays them in order and sends each one to the main thread; both are
 * synchronized, so nothing can be queued while the queue is being drained.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.talnora.android.followme.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class TemplateInterface {
    protected WebView webview;
    private List<String> pendingJavascriptCommands;
    private boolean templateHasLoaded;

    public TemplateInterface() {
        this.webview = null;
    }

    public TemplateInterface(WebView webview) {
        this.webview = webview;
    }

    public void setWebview(WebView webview) {
        this.webview = webview;
    }

    public void executeJavascript(String js) {
        if (this.webview != null) {
            // When Utils.apiLevelCheck passes for KITKAT, evaluateJavascript runs with no result
            // callback; otherwise the script is loaded as a "javascript:" URL.
            if (Utils.apiLevelCheck(android.os.Build.VERSION_CODES.KITKAT)) {
                this.webview.evaluateJavascript(js, null);
            } else {
                this.webview.loadUrl("javascript:" + js);
            }
        }
    }

    public synchronized void setTemplateLoaded(Activity activity) {
        // Stays true from here on, so later scripts skip the queue.
        this.templateHasLoaded = true;
        if (this.pendingJavascriptCommands != null) {
            for (String js : this.pendingJavascriptCommands) {
                executeUiJavascript(activity, js);
            }
            this.pendingJavascriptCommands = null;
        }
    }

    public String escapeParameter(String param) {
        // JSONObject.quote yields a double-quoted, escaped string that JavaScript also reads as a
        // string literal.
        return JSONObject.quote(param);
    }

    public synchronized void executeUiJavascript(Activity activity, final String js) {
        if (!this.templateHasLoaded) {
            if (this.pendingJavascriptCommands == null) {
                this.pendingJavascriptCommands = new ArrayList<String>();
            }
            this.pendingJavascriptCommands.add(js);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            executeJavascript(js);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    executeJavascript(js);
                }
            });
        }
    }
}
