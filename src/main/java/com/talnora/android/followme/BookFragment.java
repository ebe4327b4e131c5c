package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;
import com.rollbar.android.Rollbar;

public class BookFragment extends FMTemplateFragment {
    public static final String TAG = "BookFragment";
    public static final String CAPTION_CONTEXT = "Books";
    String name;
    String type;
    long bookId;
    String imageUrl;

    public BookFragment() {
        super();
        // fragmentTag is set in the constructor so the parent class has it before any lifecycle
        // method runs.
        fragmentTag = TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme != null && "sharebook".equals(scheme)) {
            shareBook();
            return true;
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    private void init() {
        new InitializeBookTask().execute();
    }

    private void shareBook() {
        // The body is HTML: an optional image tag, the localized share message, then the book type
        // (or the localized "Book"), then the links.
        StringBuilder emailBody = new StringBuilder();
        if (imageUrl != null)
            emailBody.append("<img src=\"" + imageUrl + "\"/>");
        
        emailBody.append(SyncEngine.localizeString(activity, "libraryShareMessage", "Check out this")).append(" ");
        if (type != null)
            emailBody.append(type);
        else
            emailBody.append(SyncEngine.localizeString(activity, "Book"));
        
        emailBody.append("<br/>Links:<br/>");
        Cursor links = null;
        try {
            SQLiteDatabase db = FMDatabase.getDatabase(activity);
            links = db.rawQuery("SELECT name, url FROM bookLinks WHERE bookId = ?", new String[] {Long.toString(bookId)});
            while (links.moveToNext()) {
                // Each link is appended as "name - <a href=url>url</a><br/>", so the url is shown
                // as the link text.
                emailBody.append(links.getString(0)).append(" - <a href=\"").append(links.getString(1)).append("\">").append(links.getString(1)).append("</a><br/>");
            }
            // Sends the book name and the built body to the email intent.
            Utils.startEmailIntent(activity, name, emailBody.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure is reported to Rollbar and otherwise ignored; the finally block still
            // closes the cursor.
            Rollbar.reportException(ex);
        } finally {
            if (links != null)
                links.close();
        }
    }

    private class InitializeBookTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            Bundle bundle = getArguments();
            // bookId is kept in a field, because shareBook queries the links again by it later.
            bookId = bundle.getLong("id");

            SQLiteDatabase db = FMDatabase.getDatabase(activity);
            Cursor book = db.rawQuery("SELECT name, imageUrl, description, type, serverId FROM books WHERE rowId = ?",
            new String[] {Long.toString(bookId)});
            book.moveToNext();
            
            type = book.getString(3);
            if (type != null) {
                setActionBarTitle(SyncEngine.localizeString(activity, type));
            } 
            else {
                setActionBarTitle(SyncEngine.localizeString(activity, "Book"));
            }
            
            setTimedAction("Book");
            setTimedId(book.getString(4));
            
            // The template is loaded for the "Books" caption context, the same value as
            // CAPTION_CONTEXT.
            Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT);
            try {
                // SECTIONCLASS is set before the section is parsed and reset to "" afterwards, so
                // the next section does not inherit "header".
                tpl.assign("SECTIONCLASS", "header");
                imageUrl = book.getString(1);
                if (imageUrl != null) {
                    Uri localPath = ImageCaching.localURLForURL(activity, imageUrl, false);
                    if (localPath != null)
                        tpl.assign("IMAGEURL", localPath.toString());
                    else {
                        tpl.assign("IMAGEURL", imageUrl);
                        ImageCaching.cacheURL(activity, imageUrl, null);
                    }
                    // The image and the title are each parsed as a separate item, both inside the
                    // header section.
                    tpl.parse("main.content.section.item.image");
                    tpl.parse("main.content.section.item");
                }
                name = book.getString(0);
                tpl.assign("TEXT", name);
                tpl.parse("main.content.section.item.title");
                tpl.parse("main.content.section.item");
                tpl.parse("main.content.section");
                tpl.assign("SECTIONCLASS", "");
            } catch (Exception ex) {
                ex.printStackTrace();
                Rollbar.reportException(ex);
            }
            
            // Each section has its own try, so a template error in one section does not stop the
            // others from rendering.
            try {
                if (book.getString(2) != null) {
                    tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, book.getString(2), 2));
                    tpl.parse("main.content.section.item.paragraph");
                    tpl.parse("main.content.section.item");
                    tpl.assign("SECTIONCLASS", "section-about");
                    tpl.parse("main.content.section");
                    tpl.assign("SECTIONCLASS", "");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Rollbar.reportException(ex);
            }

            Cursor links = null;
            try {
                links = db.rawQuery("SELECT name, url, price FROM bookLinks WHERE bookId = ?",
                    new String[] {Long.toString(bookId)});
                // Counts the rendered list rows, including the share row. For example, 3 link rows
                // with one empty url plus the share row gives 2 + 1 = 3, and the list section is
                // emitted only when the count is above 0.
                int links_parsed = 0;
                if (links.getCount() > 0) {
                    while (links.moveToNext()) {
                        if (links.getString(0) != null && links.getString(0).length() > 0) {
                            if (links.getString(1) != null && links.getString(1).length() > 0) {
                                tpl.assign("LINEONE", links.getString(0));
                                tpl.assign("ITEMURL", links.getString(1));
                                tpl.parse("main.content.section.item.list.list_item.lineone");
                                tpl.parse("main.content.section.item.list.list_item");
                                links_parsed++;
                            }
                        }
                    }
                    // The share row is added only when the book has link rows and some app can
                    // handle ACTION_VIEW.
                    if (FMApplication.isIntentAvailable(activity, Intent.ACTION_VIEW)) {
                        String shareTitle = SyncEngine.localizeString(activity, "Share this") + " " +
                            (type != null ? type : SyncEngine.localizeString(activity, "Book"));
                        tpl.assign("LINEONE", shareTitle);
                        tpl.assign("ITEMURL", "sharebook://");
                        tpl.parse("main.content.section.item.list.list_item.lineone");
                        tpl.parse("main.content.section.item.list.list_item");
                        links_parsed++;
                    }
                }
                if (links_parsed > 0) {
                    tpl.parse("main.content.section.item.list");
                    tpl.parse("main.content.section.item");
                    tpl.assign("SECTIONCLASS", "section-about");
                    tpl.parse("main.content.section");
                    tpl.assign("SECTIONCLASS", "");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Rollbar.reportException(ex);
            } finally {
                if (links != null) {
                    links.close();
                }
            }
            book.close();
            
            try {
                tpl.parse("main.content");
            } catch (Exception ex) {
                ex.printStackTrace();
                Rollbar.reportException(ex);
            }
            // finishParsingTemplate returns the page HTML, which becomes the argument of
            // onPostExecute.
            return finishParsingTemplate(tpl);
        }

        @Override
        public void onPostExecute(String html) {
            // Runs on the UI thread; a null base URL means the page has no base for relative
            // addresses.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }
}
