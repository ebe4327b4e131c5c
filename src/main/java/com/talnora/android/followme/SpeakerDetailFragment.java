/*
 * Shows one speaker's detail page in a WebView, built as HTML from the local database.
 * handleSpeakerAction turns a speaker server id into a fragment carrying the local row id. When
 * the activity is created, a background task reads that row and fills a Template block by block.
 * The blocks are the picture, name, title, company, attributes, bio, disclosures, related sessions
 * and related abstracts, plus an optional show theme block. The resulting HTML is loaded on the UI
 * thread. getTranslation reads the speakerId and language fields, and the task sets both before
 * any translation lookup.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.Attribute;
import com.talnora.android.followme.Template.Template;
import com.rollbar.android.Rollbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeakerDetailFragment extends FMTemplateFragment implements TranslationInterface {
    public static final String TAG = "SpeakerDetailFragment";
    public static final String CAPTION_CONTEXT = "Speakers";
    private long speakerId;
    private String language;

    /**
     * Marks this fragment as not being a left-pane fragment and registers TAG as its tag for the
     * base class.
     */
    public SpeakerDetailFragment(){
        fragmentTag = TAG;
        leftPaneFragment = false;
    }

    /**
     * Looks up the local rowid for the server id in parameters["speaker"] and passes it to the new
     * fragment as the "id" argument. Returns null when no speaker row matches, so callers must
     * handle a missing speaker.
     */
    public static SpeakerDetailFragment handleSpeakerAction(Activity activity, Map<String, String> parameters, Fragment previousFragment) {
        Cursor evt = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM speakers WHERE serverId = ?",
                new String[] { parameters.get("speaker") });

        SpeakerDetailFragment speakerDetailFragment = null;
        if (!evt.moveToFirst()) {
            speakerDetailFragment = null;
        }
        else {
            speakerDetailFragment = new SpeakerDetailFragment();

            Bundle args = new Bundle();
            args.putLong("id", evt.getLong(0));
            speakerDetailFragment.setArguments(args);
        }
        evt.close();
        return speakerDetailFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the timed action before init(); its id is set later in the task, from the
        // speaker's serverId.
        setTimedAction("Speaker Detail");
        init();
    }

    @Override
    public void onLoadFinished(WebView view, String url) {
        // Runs only after the WebView has finished loading the generated page, so the speaker help
        // item appears over rendered content.
        helpManager.trigger("ch_tmpl_speaker");
    }

    private void init() {
        new InitializeSpeakerDetailTask().execute();
    }

    @Override
    public String getTranslation(String field, String defaultValue) {
        // Looks up a per-speaker translation of a field, falling back to defaultValue. It depends
        // on speakerId and language being set first, which happens at the start of doInBackground.
        return Utils.getSpeakerTranslation(activity, field, defaultValue, language, Long.toString(speakerId));
    }

    /**
     * Adds the show-wide theme block to the template. This happens only when
     * features.themeSettings exists and is non-empty and features.themeBlock has a "content"
     * string. A JSONException, such as a show record without "features", is printed and the
     * template is returned without the theme block.
     */
    private Template parseTheme(Template tpl) {

        JSONObject showThemeSettings = null;
        try {
            JSONObject showFeatures = SyncEngine.getShowRecord(activity).getJSONObject("features");

            if (showFeatures.has("themeSettings")) {
                showThemeSettings = showFeatures.getJSONObject("themeSettings");
            }

            if (showFeatures.has("themeBlock") && showThemeSettings != null && showThemeSettings.length() > 0) {
                JSONObject showThemeData = showFeatures.getJSONObject("themeBlock");
                if (showThemeData.has("content")) {
                    tpl.assign("SHOWTHEMEBLOCK", showThemeData.getString("content"));
                    tpl.parse("main.showthemeblock");
                }
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }

        return tpl;
    }

    private class InitializeSpeakerDetailTask extends AsyncTask<Void, Void, String> {
        /**
         * Finds papers the speaker co-authored through paperAuthors. Rows are sorted
         * case-insensitively by sortText, or by name when sortText is null. Columns are 0 name, 1
         * rowid, 2 embargoDate in seconds, 3 serverId.
         */
        private static final String ABSTRACT_QUERY = "SELECT p.name, p.rowid, p.embargoDate, p.serverId FROM papers p, paperAuthors a WHERE p.rowId = a.paperId AND a.speakerId = ? ORDER BY coalesce(upper(sortText),upper(name))";

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected String doInBackground(Void... unused) {
            Bundle args = getArguments();
            // Sets the fields that getTranslation reads; the default 0 is used if no "id" argument
            // was given.
            speakerId = args.getLong("id", 0);

            language = SyncEngine.getLanguage(activity);

            // Column indexes used below: 0 name, 1 title, 2 company, 3 bio, 4 rowid, 5 serverId, 6
            // picture, 7 disclosures.
            Cursor speaker = FMDatabase.getDatabase(activity).rawQuery("SELECT speakers.name, speakers.title, speakers.company, speakers.bio, speakers.rowid, speakers.serverId, speakers.picture, speakers.disclosures FROM speakers WHERE speakers.rowid=?",
                    new String[] { Long.toString(speakerId) });
            speaker.moveToFirst();

            setTimedId(speaker.getString(5));

            // Builds the action bar title from the speaker's types. Each type is capitalised on
            // its first letter and localised, and several are joined with " & ". For example,
            // "keynote" and "panelist" become "Keynote & Panelist". With no usable type, the title
            // is the localised "Speaker".
            Cursor type = FMDatabase.getDatabase(activity).rawQuery("SELECT type FROM speakerTypes WHERE speakerId = ?", new String[] { speaker.getString(4) });
            String title = null;
            if (type.getCount() == 1) {
                type.moveToFirst();
                if (!type.isNull(0)) {
                    String uppertitle = type.getString(0).substring(0,1).toUpperCase() + type.getString(0).substring(1);
                    title = SyncEngine.localizeString(activity, uppertitle, uppertitle, CAPTION_CONTEXT);
                }
            } else if (type.getCount() > 1) {
                String typeString = "";
                // In this branch the cursor is still before the first row, so moveToNext visits
                // every row starting with the first.
                while(type.moveToNext()) {
                    if (!type.isNull(0)) {
                        typeString = typeString + SyncEngine.localizeString(activity, type.getString(0).substring(0,1).toUpperCase() + type.getString(0).substring(1), type.getString(0).substring(0,1).toUpperCase() + type.getString(0).substring(1), CAPTION_CONTEXT);
                        // No separator is added after the last row, so the joined title has no
                        // trailing " & " when the last type is non-null.
                        if (type.getPosition() != type.getCount() - 1) {
                            typeString = typeString + " & ";
                        }
                    }
                }
                if (typeString.length() > 0) {
                    title = typeString;
                }
            }
            if (title == null) {
                setActionBarTitle(SyncEngine.localizeString(activity, "Speaker", "Speaker", CAPTION_CONTEXT));
            } else {
                setActionBarTitle(title);
            }
            type.close();

            // Blocks are parsed child path first, then the parent path, following the dotted
            // nesting; the same order is kept throughout.
            Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT);
            tpl.assign("TMPLBODYCLASS", "simple");
            tpl.assign("SECTIONHEADERCLASS","header");
            tpl.assign("DETAILTYPE", "speaker");

            try {
                // A cached local copy is shown if one exists. Otherwise only a cache request is
                // made and this render has no image, so the picture can appear on a later visit.
                if (!speaker.isNull(6)) {
                    Uri localPath = ImageCaching.localURLForURL(activity, speaker.getString(6), false);
                    if (localPath != null) {
                        tpl.assign("IMAGEURL", localPath.toString());
                        tpl.parse("main.content.section.item.image");
                        tpl.parse("main.content.section.item");
                    } else {
                        ImageCaching.cacheURL(activity, speaker.getString(6), null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            try {
                // Each block sits in its own try/catch, so a failure is reported to Rollbar and
                // the other blocks still render.
                tpl.assign("TEXT", speaker.getString(0));
                tpl.parse("main.content.section.item.title");
                tpl.parse("main.content.section.item");
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            try {
                String t = null;
                // A blank or whitespace-only title counts as absent (null). The translation lookup
                // can still supply a value, and the heading is skipped only when both are missing.
                if (!speaker.isNull(1) && speaker.getString(1).trim().length() > 0) {
                    t = speaker.getString(1);
                }

                t = getTranslation("title", t);
                if (t != null) {
                    tpl.assign("TEXT", t);
                    tpl.parse("main.content.section.item.heading");
                    tpl.parse("main.content.section.item");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            try {
                String c = null;
                // Same rule as the title: blank company text becomes null before the translation
                // fallback.
                if (!speaker.isNull(2) && speaker.getString(2).trim().length() > 0) {
                    c = speaker.getString(2);
                }

                c = getTranslation("company", c);
                if (c != null) {
                    tpl.assign("TEXT", c);
                    tpl.parse("main.content.section.item.heading");
                    tpl.parse("main.content.section.item");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            try {
                // Each attribute adds one table row with a localised name and its raw value. The
                // table and its item are emitted only when at least one attribute exists.
                final List<Attribute> attributes = Utils.getAttributes(activity, "speaker", speakerId);
                if (attributes.size() > 0) {
                    for (final Attribute attribute : attributes) {
                        tpl.assign("NAME", SyncEngine.localizeString(activity, attribute.name, attribute.name, CAPTION_CONTEXT));
                        tpl.assign("VALUE", attribute.value);
                        tpl.parse("main.content.section.item.table.table_row");
                    }
                    tpl.parse("main.content.section.item.table");
                    tpl.parse("main.content.section.item");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            // Closes the first section, holding picture, name, title, company and attributes,
            // before the bio and disclosure sections start.
            tpl.parse("main.content.section");

            try {
                String b = null;
                if (!speaker.isNull(3) && speaker.getString(3).trim().length() > 0) {
                    b =  speaker.getString(3);
                }

                b = getTranslation("bio", b);
                if (b != null) {
                    tpl.assign("SECTIONCLASS", "section-about");
                    // SECTIONHEADERCLASS is cleared so this and later sections do not reuse the
                    // "header" class set for the first section.
                    tpl.assign("SECTIONHEADERCLASS","");
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "About", "About", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");

                    // Bio text is converted from plain text to HTML before being placed in the
                    // paragraph block.
                    tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, b,6));
                    tpl.parse("main.content.section.item.paragraph");
                    tpl.parse("main.content.section.item");
                    tpl.parse("main.content.section");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            try {
                String d = null;
                // Disclosures follow the bio pattern: blank text becomes null, the translation is
                // tried, and a separate "Disclosures" section is added only when text remains.
                if (!speaker.isNull(7) && speaker.getString(7).trim().length() > 0) {
                    d =  speaker.getString(7);
                }

                d = getTranslation("disclosures", d);
                if (d != null) {
                    tpl.assign("SECTIONCLASS", "section-about");
                    tpl.assign("SECTIONHEADERCLASS","");
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "Disclosures", "Disclosures", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");

                    tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, d,6));
                    tpl.parse("main.content.section.item.paragraph");
                    tpl.parse("main.content.section.item");
                    tpl.parse("main.content.section");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }


            try {
                // Column indexes used below: 0 schedule rowid, 1 serverId, 2 session title, 3 date
                // in seconds, 4 session rowid, 5 role. Rows are in date order.
                Cursor speakerSchedules = FMDatabase.getDatabase(activity).rawQuery(
                    "SELECT schedules.rowid, schedules.serverId, sessions.title, schedules.date, sessions.rowId, scheduleSpeakers.role FROM scheduleSpeakers INNER JOIN schedules ON schedules.rowid = scheduleSpeakers.scheduleId INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE scheduleSpeakers.speakerId = ? ORDER BY schedules.date",
                    new String[] { Long.toString(speakerId) });

                SimpleDateFormat format = Utils.getDateTimeFormat(activity);
                // Times are formatted in the database's time zone rather than the device's.
                format.setTimeZone(FMDatabase.getTimeZone(activity));

                if (speakerSchedules.getCount() > 0) {
                    tpl.assign("SECTIONHEADERCLASS","");
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "Related Sessions", "Related Sessions", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");

                    while (speakerSchedules.moveToNext()) {
                        tpl.assign("ITEMURL", "schedule://" + speakerSchedules.getString(1));
                        // The date is stored in seconds and multiplied by 1000 for Date's
                        // milliseconds, so a stored 60 becomes 60000 ms. The translated session
                        // title and the formatted time share one line, separated by a space.
                        tpl.assign("LINEONE", Utils.getSessionTranslation(activity, "title", speakerSchedules.getString(2), language, speakerSchedules.getString(4)) + " " + format.format(new Date(speakerSchedules.getLong(3) * 1000)));
                        tpl.parse("main.content.section.item.list.list_item.lineone");
                        // A null or empty role falls back to the localised word "Speaker" for the
                        // second line.
                        if (!speakerSchedules.isNull(5) && speakerSchedules.getString(5).length() > 0) {
                            tpl.assign("LINETWO", speakerSchedules.getString(5));
                        } else {
                            tpl.assign("LINETWO", SyncEngine.localizeString(activity, "Speaker", "Speaker", CAPTION_CONTEXT));
                        }
                        tpl.parse("main.content.section.item.list.list_item.linetwo");
                        tpl.parse("main.content.section.item.list.list_item");
                    }
                    tpl.parse("main.content.section.item.list");
                    tpl.parse("main.content.section.item");
                    // SECTIONCLASS is assigned after the item is parsed but before its enclosing
                    // section, which is the block that receives it.
                    tpl.assign("SECTIONCLASS", "section-categories");
                    tpl.parse("main.content.section");
                }
                speakerSchedules.close();
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            try {
                Cursor abstracts = FMDatabase.getDatabase(activity).rawQuery(ABSTRACT_QUERY, new String[] { Long.toString(speakerId) });
                if (abstracts.getCount() > 0) {
                    tpl.assign("SECTIONHEADERCLASS","");
                    tpl.assign("TEXT", SyncEngine.localizeString(activity, "Related Abstracts", "Related Abstracts", CAPTION_CONTEXT));
                    tpl.parse("main.content.section.item.heading");
                    while (abstracts.moveToNext()) {
                        // Unlock abstracts whose embargo date has passed
                        if (!abstracts.isNull(2) && ((new Date().getTime() / 1000) > abstracts.getLong(2))) {
                            FMDatabase.unlockAbstract(activity, abstracts.getString(3));
                        }
                        // Abstract links use the local paper rowid, while unlocking uses its
                        // serverId.
                        tpl.assign("ITEMURL", "abstract://" + abstracts.getString(1));
                        tpl.assign("LINEONE", abstracts.getString(0));
                        tpl.parse("main.content.section.item.list.list_item.lineone");
                        tpl.parse("main.content.section.item.list.list_item");
                    }
                    tpl.parse("main.content.section.item.list");
                    tpl.parse("main.content.section.item");
                    tpl.assign("SECTIONCLASS", "section-abstracts");
                    tpl.parse("main.content.section");
                }
                abstracts.close();
            } catch (Exception e) {
                e.printStackTrace();
                Rollbar.reportException(e);
            }

            // The speaker cursor stays open until all blocks are built, since the earlier blocks
            // read its columns.
            speaker.close();

            tpl.parse("main.content");

            // The theme block is added after main.content is parsed and before the base class
            // produces the final HTML string.
            String result = finishParsingTemplate(parseTheme(tpl));
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            webView.loadDataWithBaseURL(null, result, "text/html", "UTF-8", null);
            // Exposes GenericJavascriptInterface to the page's scripts under the name "Android".
            webView.addJavascriptInterface(new GenericJavascriptInterface(activity), "Android");
        }
    }
}
