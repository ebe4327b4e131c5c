/*
 * Builds an HTML form by assigning named values into a Template and parsing its blocks, then
 * drives the loaded page through JavaScript. Each create method fills the variables of one block
 * under "main.item", parses that inner block and then "main.item" itself, so fields appear in the
 * order they are created; createSubmitButton parses "main.submitbutton" directly instead. The
 * set*ByName methods and checkFormComplete run jQuery and page scripts in the WebView, and the
 * page answers through the object registered as "Android", which forwards to the
 * JavascriptCallbacks. Multi-select field names go into a static list so the static getQueryParams
 * can collect repeated keys into JSON arrays.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.talnora.android.followme.SyncEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateForm extends TemplateInterface {
    Activity activity;

    /**
     * Receives the page's answer to checkFormComplete; it is reached only through
     * TemplateFormJavascriptInterface, or through a replacement interface object that offers the
     * same method.
     */
    public interface JavascriptCallbacks {
        void onCompleteCheck(boolean formIsComplete);
    }

    Template tpl;
    JavascriptCallbacks callbacks;
    /**
     * Object exposed to page scripts under the name "Android"; it defaults to
     * TemplateFormJavascriptInterface and is registered each time a WebView is set.
     */
    Object javascriptInterface;
    /**
     * Static, so it is shared by every TemplateForm; the list holds the names passed to
     * createMultiSelect since the last construction, and getQueryParams reads it.
     */
    private static ArrayList<String> multiSelectFields;

    public TemplateForm(Activity activity, Template tpl) {
        super();
        this.tpl = tpl;
        this.callbacks = null;
        this.javascriptInterface = new TemplateFormJavascriptInterface();
        this.activity = activity;
        // Clears the shared multi-select names, so only fields created on this form, or on forms
        // built after it, are treated as multi-valued.
        resetMultiSelectFields();
    }

    public void setWebview(WebView webview) {
        this.webview = webview;
        // Registers whichever interface object is current, so a setJavascriptInterface call made
        // before the WebView exists still takes effect here.
        this.webview.addJavascriptInterface(this.javascriptInterface, "Android");
    }

    public void setWebChromeClient(WebChromeClient incomingWebChromeClient) {
        webview.setWebChromeClient(incomingWebChromeClient);
    }

    public void setJavascriptInterface(Object jsInterface) {
        // A null argument restores the default interface, so "Android.onCompleteCheck" keeps
        // reaching the callbacks; without a WebView the object is only stored until setWebview.
        this.javascriptInterface = jsInterface == null ? new TemplateFormJavascriptInterface() : jsInterface;
        if (this.webview != null) {
            this.webview.addJavascriptInterface(this.javascriptInterface, "Android");
        }
    }

    public void setCallbacks(JavascriptCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setFormMethod(String method) {
        this.tpl.assign("FORMMETHOD", method);
    }

    public void setFormAction(String action) {
        this.tpl.assign("FORMACTION", action);
    }

    public void createParagraph(String mainText) {
        this.tpl.assign("TEXT", mainText);
        this.tpl.parse("main.item.paragraph");
        this.tpl.parse("main.item");
    }

    public void createSingleline(String fieldName, String placeholder, String template, boolean required) {
        createSingleline(fieldName, null, placeholder, template, required);
    }

    public void createSingleline(String fieldName, String inputType, String placeholder, String template, boolean required) {
        createSingleline(fieldName, inputType, placeholder, template, null, required);
    }

    public void createSingleline(String fieldName, String inputType, String placeholder, String template, String attributes, boolean required) {
        String type = inputType;
        // Both null and "default" map to "text", so callers can pass either to get a plain text
        // input.
        if (type == null || type.equals("default")) {
            type = "text";
        }
        this.tpl.assign("REQUIRED", Boolean.toString(required));
        this.tpl.assign("INPUTTYPE", type);
        this.tpl.assign("NAME", fieldName);
        // Null placeholder, value and attributes become empty strings so no variable is left unset
        // for the block.
        this.tpl.assign("PLACEHOLDER", placeholder == null ? "" : placeholder);
        this.tpl.assign("VALUE", template == null ? "" : template);
        this.tpl.assign("ATTR", attributes == null ? "" : attributes);
        this.tpl.parse("main.item.singleline");
        this.tpl.parse("main.item");
    }

    public void createMultiline(String fieldName, String placeholder, String template, String attributes, boolean required) {
        this.tpl.assign("REQUIRED", Boolean.toString(required));
        this.tpl.assign("NAME", fieldName);
        this.tpl.assign("PLACEHOLDER", placeholder == null ? "" : placeholder);
        this.tpl.assign("VALUE", template == null ? "" : template);
        this.tpl.assign("ATTR", attributes == null ? "" : attributes);
        this.tpl.parse("main.item.multiline");
        this.tpl.parse("main.item");
    }

    /**
     * Emits one "option" block per array entry, then the enclosing "singleselect" and "main.item";
     * a non-string entry is converted by getString or makes it throw JSONException.
     */
    public void createSingleSelect(JSONArray values, String fieldName, String placeholder, String selectedField, String attributes, boolean required) throws JSONException {
        this.tpl.assign("REQUIRED", Boolean.toString(required));
        this.tpl.assign("CAPTION", placeholder);
        for (int i = 0; i < values.length(); i++) {
            String value = values.getString(i);
            this.tpl.assign("NAME", fieldName);
            // Only an exact, case-sensitive match checks an option; a null or unmatched
            // selectedField leaves every option unchecked.
            this.tpl.assign("CHECKED", ((selectedField != null) && (selectedField.equals(value))) ? "checked" : "");
            this.tpl.assign("LABEL", value);
            this.tpl.assign("VALUE", value);
            this.tpl.assign("ATTR", attributes == null ? "" : attributes);
            this.tpl.parse("main.item.singleselect.option");
        }
        this.tpl.parse("main.item.singleselect");
        this.tpl.parse("main.item");
    }

    private void saveMultiSelectField(String field) {
        if (multiSelectFields == null) {
            multiSelectFields = new ArrayList<String>();
        }
        multiSelectFields.add(field);
    }

    private static void resetMultiSelectFields() {
        multiSelectFields = null;
    }

    private static boolean isMultiSelectParam(String param) {
        if (multiSelectFields == null) {
            return false;
        }
        return multiSelectFields.contains(param);
    }

    /**
     * Records fieldName as multi-valued before rendering, so later calls to getQueryParams return
     * that key as a JSON array even when only one box was ticked.
     */
    public void createMultiSelect(JSONArray values, String fieldName, String placeholder, String attributes, String[] selectedFields, boolean required) throws JSONException {
        saveMultiSelectField(fieldName);
        List<String> selected = new ArrayList<String>();
        // selectedFields must not be null; an empty array leaves every option unchecked.
        for (int i = 0; i < selectedFields.length; i++) {
            selected.add(selectedFields[i]);
        }
        this.tpl.assign("REQUIRED", Boolean.toString(required));
        this.tpl.assign("CAPTION", placeholder);
        for (int i = 0; i < values.length(); i++) {
            String value = values.getString(i);
            this.tpl.assign("NAME", fieldName);
            this.tpl.assign("CHECKED", selected.contains(value) ? "checked" : "");
            // Only the shown label goes through SyncEngine.localizeString, with the raw value in
            // both text arguments; VALUE stays raw, so submitted data is not affected by
            // localization.
            this.tpl.assign("LABEL", SyncEngine.localizeString(this.activity, value, value));
            this.tpl.assign("VALUE", value);
            this.tpl.assign("ATTR", attributes == null ? "" : attributes);
            this.tpl.parse("main.item.multiselect.option");
        }
        this.tpl.parse("main.item.multiselect");
        this.tpl.parse("main.item");
    }

    /**
     * The "on" marker and VALUE both follow ontoggle: true gives ON "on" and VALUE "true", false
     * gives an empty ON and VALUE "false".
     */
    public void createToggle(String fieldName, String placeholder, String attributes, boolean ontoggle, boolean required) {
        this.tpl.assign("REQUIRED", Boolean.toString(required));
        this.tpl.assign("LABEL", placeholder);
        this.tpl.assign("NAME", fieldName);
        this.tpl.assign("ON", ontoggle ? "on" : "");
        this.tpl.assign("VALUE", Boolean.toString(ontoggle));
        this.tpl.assign("ATTR", attributes == null ? "" : attributes);
        this.tpl.parse("main.item.toggle.option");
        this.tpl.parse("main.item.toggle");
        this.tpl.parse("main.item");
    }

    public void createButton(String label, String url) {
        this.tpl.assign("BUTTONTEXT", label);
        this.tpl.assign("BUTTONURL", url);
        this.tpl.parse("main.item.button");
        this.tpl.parse("main.item");
    }

    public void createSeparator(String text) {
        this.tpl.assign("TEXT", text == null ? "" : text);
        this.tpl.parse("main.item.separator");
        this.tpl.parse("main.item");
    }

    /**
     * Parsed straight under "main", not as a "main.item", so the submit button is not one of the
     * ordered form items.
     */
    public void createSubmitButton(String text) {
        this.tpl.assign("BUTTONTEXT", text);
        this.tpl.parse("main.submitbutton");
    }

    /**
     * Two layers of escaping: selectorValue escapes the attribute value inside the single-quoted
     * jQuery selector, and escapeParameter makes the whole selector and the text valid JavaScript
     * string literals. For a field named O'Neil the selector becomes [name='O\'Neil'] before it is
     * quoted for JavaScript.
     */
    public void setTextFieldByName(String fieldName, String text) {
        executeJavascript("$(" + escapeParameter("[name='" + selectorValue(fieldName) + "']") + ").val(" + escapeParameter(text) + ")");
    }

    /**
     * Backslashes are doubled before quotes are escaped; doing it the other way round would double
     * the backslash just added in front of each quote. A null value becomes the text "null".
     */
    private static String selectorValue(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    public void setSingleselectByName(String fieldName, String choiceName) {
        // Every radio with the name is unchecked first and only then is the matching value
        // checked, all in one function, so at most one choice stays selected.
        String uncheckOptions = "$(" + escapeParameter("input[name='" + selectorValue(fieldName) + "']") + ").each(function(){ this.checked = false; }); ";
        String checkOption = "$(" + escapeParameter("input[name='" + selectorValue(fieldName) + "'][value='" + selectorValue(choiceName) + "']") + ").prop('checked', true); ";
        executeJavascript("(function(){ " + uncheckOptions + checkOption + "})()");
    }

    public void setMultiselectByName(String fieldName, String[] choiceNames) {
        String uncheckOptions = "$(" + escapeParameter("input[name='" + selectorValue(fieldName) + "']") + ").each(function(){ this.checked = false; }); ";
        String checkOptions = "";
        // choiceNames must not be null; each name adds one statement that checks the input with
        // that value.
        for (String value : choiceNames) {
            checkOptions += "$(" + escapeParameter("input[name='" + selectorValue(fieldName) + "'][value='" + selectorValue(value) + "']") + ").prop('checked', true); ";
        }
        // With an empty choiceNames no script runs at all, so boxes that are already checked are
        // left as they are rather than cleared.
        if (checkOptions.length() > 0) {
            checkOptions = "(function(){ " + uncheckOptions + checkOptions + "})()";
            executeJavascript(checkOptions);
        }
    }

    /**
     * The value is written as the string "true" or "false"; toggleClass receives "on" or "", and
     * since an empty string is false in JavaScript, the "on" class is added for true and removed
     * for false on the nearest enclosing link.
     */
    public void setToggleByName(String fieldName, boolean val) {
        executeJavascript(
                "(function(){ "
                        + "var input = $(" + escapeParameter("input[name='" + selectorValue(fieldName) + "']") + ");"
                        + "input.val(\"" + Boolean.toString(val) + "\");"
                        + "input.closest(\"a\").toggleClass(\"on\",\"" + (val ? "on" : "") + "\");"
                        + "})()"
        );
    }

    /**
     * Runs the page's Template.formIsComplete and sends its result back through the registered
     * "Android" object, so the answer arrives later on the interface callback, not as a return
     * value.
     */
    public void checkFormComplete() {
        executeJavascript("Android.onCompleteCheck( Template.formIsComplete() )");
    }

    public static JSONObject getQueryParams(String shouldOverrideUrlLoading) throws JSONException {
        JSONObject queryParams = new JSONObject();
        // Only the text between the first and second "?" is read; a URL without "?" yields an
        // empty object.
        String urlParts[] = shouldOverrideUrlLoading.split("\\?");
        if (urlParts.length > 1) {
            List<String> argumentString = new ArrayList<String>(Arrays.asList(urlParts[1].split("&")));
            for (String keyval : argumentString) {
                // The limit of -1 keeps an empty value, so "k=" gives "" just as a bare "k" does;
                // for "a=b=c" only "b" is kept.
                String keyval_arr[] = keyval.split("=", -1);
                // "+" is turned into a space before Uri.decode, so a literal plus arrives only as
                // "%2B".
                String key = Uri.decode(keyval_arr[0].replaceAll("\\+", " "));
                String val = keyval_arr.length > 1 ? Uri.decode(keyval_arr[1].replaceAll("\\+", " ")) : "";
                if (isMultiSelectParam(key)) {
                    JSONArray arr = queryParams.has(key) ? queryParams.getJSONArray(key) : new JSONArray();
                    arr.put(val);
                    queryParams.put(key, arr);
                } else {
                    queryParams.put(key, val);
                }
            }
        }
        return queryParams;
    }

    public void createSurveyRating(String fieldName, String label) {
        createLegacySurveyRating(fieldName, label, 0);
    }

    public void createNumberedSurveyRating(String fieldName, String label, int preselect, int maxStarCount) {
        this.tpl.assign("REQUIRED", "false");
        this.tpl.assign("CLASS", "list-starrating-10");
        this.tpl.assign("CAPTION", label);
        this.tpl.parse("main.item.starrating.listheader");

        // Values run from 1 to maxStarCount; with preselect 3, stars 1, 2 and 3 are checked,
        // preselect 0 checks none, and a maxStarCount below 1 emits only the header.
        for (int i = 1; i <= maxStarCount; i++) {
            this.tpl.assign("NAME", fieldName);
            this.tpl.assign("VALUE", Integer.toString(i));
            if (preselect >= i) {
                this.tpl.assign("CHECKED", "checked");
            } else {
                this.tpl.assign("CHECKED", "");
            }
            this.tpl.assign("ATTR", "");
            this.tpl.parse("main.item.starrating.rating");
        }

        this.tpl.parse("main.item.starrating");
        this.tpl.parse("main.item");
    }

    /**
     * Fixed five-star version of createNumberedSurveyRating without the CLASS assignment;
     * createSurveyRating calls it with preselect 0.
     */
    public void createLegacySurveyRating(String fieldName, String label, int preselect) {
        this.tpl.assign("REQUIRED", "false");
        this.tpl.assign("CAPTION", label);
        this.tpl.parse("main.item.starrating.listheader");

        for (int i = 1; i <= 5; i++) {
            this.tpl.assign("NAME", fieldName);
            this.tpl.assign("VALUE", Integer.toString(i));
            if (preselect >= i) {
                this.tpl.assign("CHECKED", "checked");
            } else {
                this.tpl.assign("CHECKED", "");
            }
            this.tpl.assign("ATTR", "");
            this.tpl.parse("main.item.starrating.rating");
        }

        this.tpl.parse("main.item.starrating");
        this.tpl.parse("main.item");
    }

    public void createSurveyTextBox(String text, boolean includeSeparator) {
        this.tpl.assign("TEXT", text);
        this.tpl.parse("main.item.textbox");
        // The rule is parsed inside the same item, after the text box, so both render as one
        // "main.item".
        if (includeSeparator) {
            this.tpl.parse("main.item.hr");
        }
        this.tpl.parse("main.item");
    }

    public void createSurveyHeading(String text) {
        this.tpl.assign("TEXT", text);
        this.tpl.parse("main.item.heading");
        this.tpl.parse("main.item");
    }

    public void createHR() {
        this.tpl.parse("main.item.hr");
        this.tpl.parse("main.item");
    }

    public void addSeparatorHeading(String text) {
        this.tpl.assign("TEXT", text);
        this.tpl.parse("main.item.separatorheading");
        this.tpl.parse("main.item");
    }

    public void createSurveyPicture(String photoCaptureUrl, String captureText, String fieldName, String tapText) {
        this.tpl.assign("NAME", fieldName);
        this.tpl.assign("PHOTOCAPTUREURL", photoCaptureUrl);
        this.tpl.assign("PHOTOCAPTURETEXT", captureText);
        this.tpl.assign("PHOTOCAPTUREBTNTEXT", tapText);
        this.tpl.parse("main.item.photo.content");
        this.tpl.parse("main.item.photo");
        this.tpl.parse("main.item");
    }

    public void addSurveyImage(Uri pathToImage) {
        // pathToImage must not be null; its string form goes into the image source unchanged.
        this.tpl.assign("IMAGESOURCE", pathToImage.toString());
        this.tpl.parse("main.item.image");
        this.tpl.parse("main.item");
    }

    private class TemplateFormJavascriptInterface {
        @JavascriptInterface
        public void onCompleteCheck(boolean formIsComplete) {
            // A result that arrives before setCallbacks, or after callbacks are set to null, is
            // dropped.
            if (TemplateForm.this.callbacks != null) {
                TemplateForm.this.callbacks.onCompleteCheck(formIsComplete);
            }
        }

        /**
         * Lets page scripts read a theme value by key through SyncEngine.getThemeVariableContents,
         * using this form's Activity.
         */
        @JavascriptInterface
        public String getThemeResourceData(String key) {
            return SyncEngine.getThemeVariableContents(TemplateForm.this.activity, key);
        }
    }
}
