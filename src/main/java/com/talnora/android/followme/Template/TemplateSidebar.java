/*
 * Builds a sidebar of buttons for one template type from the theme's "defaults.sidebar-buttons"
 * list. getSidebarButtons filters and caches that list; setVisible, setToggled, setUrlOverride,
 * addClassOverride and setUrlVariable adjust how it renders, and parse writes one
 * "main.sidebar.sidebar_button" block per button into the Template. After the page loads,
 * toggleButton and toggleItem update a single button through the page's Template.toggleSidebarItem
 * script. setVisible only affects a map built after the call, and setToggled, getButtonTitle and
 * toggleButton need a map that is already built.
 */
package com.talnora.android.followme.Template;

import android.content.Context;
import android.webkit.WebView;

import com.talnora.android.followme.SyncEngine;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateSidebar extends TemplateInterface {
    Context ctx;
    Template tpl;
    String templateName;
    /**
     * Cached button map in theme order; it is null until getSidebarButtons or parse first runs.
     */
    Map<String, JSONObject> sidebarButtons;
    /**
     * Full URLs keyed by button name that replace the built-in URLs in getButtonUrl.
     */
    Map<String, String> urlOverrides;
    /**
     * Values put in for "{name}" markers in every button URL, such as SERVERID.
     */
    Map<String, String> urlVariables;
    /**
     * Class strings that replace the whole computed class of a button, including the toggled and
     * help classes.
     */
    Map<String, String> classOverrides;
    /**
     * Explicit show or hide flags per button name; a name with no entry counts as visible.
     */
    Map<String, Boolean> buttonVisibility;

    public TemplateSidebar(Context ctx, Template tpl, String templateName) {
        super();
        this.ctx = ctx;
        this.templateName = templateName;
        this.tpl = tpl;
        this.urlOverrides = new HashMap<String, String>();
        this.urlVariables = new HashMap<String, String>();
        this.classOverrides = new HashMap<String, String>();
        this.buttonVisibility = new HashMap<String, Boolean>();
    }

    public TemplateSidebar(Context ctx, Template tpl, String templateName, WebView webview) {
        super(webview);
        this.ctx = ctx;
        this.templateName = templateName;
        this.tpl = tpl;
        this.urlOverrides = new HashMap<String, String>();
        this.urlVariables = new HashMap<String, String>();
        this.classOverrides = new HashMap<String, String>();
        this.buttonVisibility = new HashMap<String, Boolean>();
    }

    public void setUrlOverride(String name, String url) {
        this.urlOverrides.put(name, url);
    }

    public void addClassOverride(String name, String klass) {
        this.classOverrides.put(name, klass);
    }

    public void setUrlVariable(String name, String value) {
        this.urlVariables.put(name, value);
    }

    public Map<String, JSONObject> getSidebarButtons() {
        return getSidebarButtons(false);
    }

    /**
     * Builds the map on the first call or when newCopy is true. A button is kept when its
     * "default-types" array contains templateName and setVisible has not hidden it, and buttons
     * are added in theme order. For templateName "session" with [toggle_help, share of types
     * ["session"], survey of types ["exhibitor"]] the result is share, then toggle_help.
     */
    public Map<String, JSONObject> getSidebarButtons(boolean newCopy) {
        if (sidebarButtons == null || newCopy) {
            sidebarButtons = new LinkedHashMap<String, JSONObject>();

            try {
                JSONArray sidebarButtonArrayJson = SyncEngine.getThemeJson(ctx).getJSONObject("defaults").getJSONArray("sidebar-buttons");
                JSONObject helpButtonJson = null;

                for (int i = 0; i < sidebarButtonArrayJson.length(); i++) {
                    JSONObject sidebarButtonJson = sidebarButtonArrayJson.getJSONObject(i);
                    String name = sidebarButtonJson.optString("name");

                    // The help button is held back so it can be added last, after every other
                    // button.
                    if ("toggle_help".equals(name)) {
                        helpButtonJson = sidebarButtonJson;
                    } else {
                        JSONArray types = sidebarButtonJson.optJSONArray("default-types");
                        // An entry with no "default-types" array never appears, whatever its
                        // visibility.
                        if (types == null) {
                            continue;
                        }

                        boolean visibilityCheck = true;
                        if (this.buttonVisibility.containsKey(name)) {
                            visibilityCheck = this.buttonVisibility.get(name);
                        }
                        if (visibilityCheck) {
                            for (int t = 0; t < types.length(); t++) {
                                String type = types.getString(t);
                                if (this.templateName.equals(type)) {
                                    // The break stops after the first matching type; a later entry
                                    // with the same name replaces the value but keeps the earlier
                                    // position in the LinkedHashMap.
                                    sidebarButtons.put(name, sidebarButtonJson);
                                    break;
                                }
                            }
                        }
                    }
                }

                boolean visibilityCheck = true;
                if ((helpButtonJson != null) && this.buttonVisibility.containsKey(helpButtonJson.optString("name"))) {
                    visibilityCheck = this.buttonVisibility.get(helpButtonJson.optString("name"));
                }
                // Help is added only when at least one other button made it in, so a template with
                // no buttons gets no lone help button.
                if ((helpButtonJson != null) && (sidebarButtons.size() > 0) && visibilityCheck) {
                    sidebarButtons.put("toggle_help", helpButtonJson);
                }
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }

        return sidebarButtons;
    }

    public void setToggled(String buttonName, String buttonClass) {
        // Marks the cached JSON so parse adds toggled_class and uses the title_toggled text; the
        // map must already exist, and unknown names are ignored.
        if (sidebarButtons.containsKey(buttonName)) {
            try {
                JSONObject button = sidebarButtons.get(buttonName);
                button.put("toggled", true).put("toggled_class", buttonClass);
            } catch (JSONException jex) {
                jex.printStackTrace();
            }
        }
    }

    public void setVisible(String name, boolean visible) {
        this.buttonVisibility.put(name, visible);
    }

    /**
     * Without any buttons it returns before parsing "main.sidebar", so no empty sidebar is
     * emitted.
     */
    public void parse(String caption_context) {
        String cls, id;

        getSidebarButtons();
        if (sidebarButtons.size() < 1) {
            return;
        }
        SyncEngine.getThemeVariables(ctx);
        for (Map.Entry<String, JSONObject> entry : sidebarButtons.entrySet()) {
            id = entry.getKey();
            JSONObject json = entry.getValue();

            // The JSON "visible" flag is separate from setVisible: it skips a button at render
            // time while leaving it in the map.
            boolean visible = json.optBoolean("visible", true);
            if (!visible) {
                continue;
            }

            // The classes add up: a toggled help button with toggled_class "active" gets
            // "sidebar_btn active sidebar_btn-help js-sidebarbtn-help", unless classOverrides
            // holds an entry for that id.
            cls = "sidebar_btn";
            boolean toggled = json.optBoolean("toggled", false);
            if (toggled) {
                cls += " " + json.optString("toggled_class");
            }
            if ("toggle_help".equals(id)) {
                cls += " sidebar_btn-help js-sidebarbtn-help";
            }

            this.tpl.assign("BTNID", id);
            this.tpl.assign("BTNICON", json.optString("icon"));
            this.tpl.assign("BTNURL", getButtonUrl(id));
            if (this.classOverrides.containsKey(id)) {
                this.tpl.assign("BTNCLASS", this.classOverrides.get(id));
            } else {
                this.tpl.assign("BTNCLASS", cls);
            }
            this.tpl.assign("BTNTEXT", !toggled
                            ? SyncEngine.localizeString(ctx, json.optString("title"), json.optString("title"), caption_context)
                            : SyncEngine.localizeString(ctx, json.optString("title_toggled"), json.optString("title_toggled"), caption_context)
            );

            this.tpl.parse("main.sidebar.sidebar_button");
        }
        this.tpl.parse("main.sidebar");
        // Clears BTNCLASS after the sidebar is parsed, so the last button's class is not left
        // assigned in the Template.
        this.tpl.assign("BTNCLASS", "");
    }

    public String getButtonTitle(String buttonName, boolean toggled, String caption_context) {
        // Reads the cached map, so it must already be built; an unknown button gives null.
        JSONObject json = sidebarButtons.get(buttonName);
        if (json == null) {
            return null;
        }

        String raw_title = toggled ? json.optString("title_toggled") : json.optString("title");
        return SyncEngine.localizeString(ctx, raw_title, raw_title, caption_context);
    }

    public void toggleButton(String buttonId, boolean toggledOn, String caption_context) {
        // A missing button gives a null title, which toggleItem then sends as the text "null".
        String buttonTitle = getButtonTitle(buttonId, toggledOn, caption_context);
        toggleItem(buttonId, buttonTitle, toggledOn);
    }

    public void toggleItem(String buttonId, String buttonIconTitle, boolean toggledOn) {
        // Runs straight away through executeJavascript, not through the load queue, so it only has
        // an effect once the page is in the WebView.
        executeJavascript("Template.toggleSidebarItem(" + escapeParameter(String.valueOf(buttonId)) + ", " + toggledOn + ", " + escapeParameter(String.valueOf(buttonIconTitle)) + ");");
    }

    protected String getButtonUrl(String buttonName) {
        String url;
        if (this.urlOverrides.containsKey(buttonName)) {
            url = this.urlOverrides.get(buttonName);
        } else {
            url = SyncEngine.urlscheme(this.ctx) + "://";
            if ("add_favorite".equals(buttonName)) {
                url += "toggleBookmark?" + this.templateName + "={SERVERID}";
            } else if ("mark_visited".equals(buttonName)) {
                url += "toggleVisit?" + this.templateName + "={SERVERID}";
            } else if ("edit_notes".equals(buttonName)) {
                url += "notes?" + this.templateName + "={SERVERID}";
            } else if ("add_schedule_session".equals(buttonName) ||
                    "add_schedule".equals(buttonName)) {
                url += "addToSchedule?" + this.templateName + "={SERVERID}";
            } else if ("person_address".equals(buttonName)) {
                url += "addPersonToContacts?" + this.templateName + "={SERVERID}";
            } else if ("friend_schedule".equals(buttonName)) {
                url += "friendSchedule?" + this.templateName + "={SERVERID}";
            } else if ("friend_notes".equals(buttonName)) {
                url += "friendNotes?" + this.templateName + "={SERVERID}";
            } else if ("friend_remove".equals(buttonName)) {
                url += "friendRemove?" + this.templateName + "={SERVERID}";
            } else if ("friend_message".equals(buttonName)) {
                url += "friendMessage?" + this.templateName + "={SERVERID}";
            } else if ("friend_address".equals(buttonName)) {
                url += "friendAddress?" + this.templateName + "={SERVERID}";
            } else if ("rate_exhibitor".equals(buttonName)) {
                url += "rateExhibitor?" + this.templateName + "={SERVERID}";
            } else if ("session_add_calendar".equals(buttonName)) {
                url += "sessionAddCalendar?" + this.templateName + "={SERVERID}";
            } else if ("rate_session".equals(buttonName)) {
                url += "rateSession?" + this.templateName + "={SERVERID}";
            } else if ("session_remove_calendar".equals(buttonName)) {
                url += "sessionRemoveCalendar?" + this.templateName + "={SERVERID}";
            } else if ("get_directions".equals(buttonName)) {
                url += "getDirections?" + this.templateName + "={SERVERID}";
            } else if ("session_checkin".equals(buttonName)) {
                url += "sessionCheckin?" + this.templateName + "={SERVERID}";
            } else if ("request_meeting".equals(buttonName)) {
                // The only built-in URL without a query part, so no server id is attached.
                url += "requestMeeting";
            } else if ("survey".equals(buttonName)) {
                url += "survey?" + this.templateName + "={SERVERID}";
            } else if ("share".equals(buttonName)) {
                url += "share?" + this.templateName + "={SERVERID}";
            } else if ("session_ars".equals(buttonName)) {
                url += "ars?" + this.templateName + "={SERVERID}";
            } else {
                url = "#";
            }
        }

        // Without a SERVERID variable the literal "{SERVERID}" stays in the URL.
        for (String varname : this.urlVariables.keySet()) {
            // replaceAll treats varname as a regex. The value is quoted, so a "$" or "\" in a value
            // is taken literally.
            url = url.replaceAll("\\{" + varname + "\\}", Matcher.quoteReplacement(this.urlVariables.get(varname)));
        }
        return url;
    }
}
