/*
 * Shows the user's downloads from the userDownloads table as a list grouped into sections, and
 * lets the user open, email or delete each one. An AsyncTask reads localized text, then on the
 * main thread queries the table, groups consecutive rows under header rows and installs the
 * adapter, while rowIdMap records which database rowid sits at each list position. A one-second
 * timer, started in onStart and cancelled in onStop, posts refreshList to the handler, which saves
 * the scroll position and rebuilds the list only while DownloadsManager reports a download
 * running. Clicks read the row again by rowid and pick a viewer, dialog or handout menu from its
 * type and local path, logging each action through UserDatabase.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as both click and long-click listener for its own list; both handlers rely on rowIdMap as
 * built by the most recent adapter rebuild.
 */
public class DownloadsFragment extends TimedFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    public static final String TAG = "SocialFragment";
    
    /**
     * Keys of the per-row maps that createItem fills and DownloadsListAdapter.getView reads; both
     * sides must use these same constants.
     */
    private static final String ITEM_PROGRESS = "amountCompleted";
    private static final String ITEM_ROWID = "rowid";
    private static final String ITEM_OWNINGNAME = "owningName";
    private static final String ITEM_NAME = "name";
    private static final String ITEM_TYPE = "type";
    private static final String ITEM_COMPLETED = "completed";
    private static final String ITEM_DATE = "date";
    private static final String ITEM_TOTALSIZE = "totalSize";
    private static final String ITEM_URL = "url";
    
    /**
     * Created by onStart, or by InitializeDownloadsTask when the field is null, and cancelled and
     * nulled in onStop. Its task runs on the timer's own thread, so it only posts refreshList
     * through handler.
     */
    Timer timer;
    /**
     * First visible list position, captured by refreshList before each rebuild and restored by
     * setupDownloadsList so a periodic rebuild does not jump the list back to the top.
     */
    int listPosn = 0;
    /**
     * Bound to the looper of the thread that constructs the fragment; runnables posted here run on
     * that thread, where refreshList can touch views.
     */
    Handler handler = new Handler();
    
    public DownloadsFragment()
    {
        fragmentTag = TAG;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {        
        // Later code looks up android.R.id.list and android.R.id.empty in the inflated view, so
        // the downloads layout must contain both.
        return onCreateView(inflater, container, savedInstanceState, R.layout.downloads);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Downloads");
        // First build of the list; later builds come from refreshList and after a delete.
        init();
    }

    private void init()
    {
        new InitializeDownloadsTask().execute();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Cancels any leftover timer so a restart never leaves two timers posting refreshes.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Fires at once and then every 1000 ms; the timer thread only posts to handler because
        // refreshList changes views.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        refreshList();
                    }
                });
                }
            }, 0, 1000);
    }
    
    @Override
    public void onStop()
    {
        // Nulled as well as cancelled so that onStart and InitializeDownloadsTask, which creates a
        // timer only when this field is null, both see that none is running.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onStop();
    }
    
    protected void refreshList()
    {
        // The timer can fire after the fragment is detached; isAdded keeps parentView from being
        // used then.
        if (isAdded()) {
            ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            // Saved before any rebuild so setupDownloadsList can scroll back to the same row.
            listPosn = lv.getFirstVisiblePosition();
            // The list is rebuilt only while downloads are running, so progress bars advance. Once
            // all downloads stop, the list stays as last built until init is called again.
            if (DownloadsManager.isRunning()) {
                init();
            }
        }
    }
    
    /**
     * Compares the section values that getAdapter computed for the current and previous cursor
     * rows; both fields must be set before this is called.
     */
    private boolean isDownloadInNewSection() {
        return !currentSection.equals(previousSection);
    }
    
    /**
     * Packs one cursor row into a map under the ITEM_ keys. Values may be null, such as completed
     * for an unfinished download, which getView treats as in progress.
     */
    private HashMap<String, String> createItem(String rowid, String owningName, String name, String type, String completed, String date, String amountCompleted, String totalSize, String url)
    {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put(ITEM_ROWID, rowid);
        item.put(ITEM_OWNINGNAME, owningName);
        item.put(ITEM_NAME, name);
        item.put(ITEM_TYPE, type);
        item.put(ITEM_COMPLETED, completed);
        item.put(ITEM_DATE, date);
        item.put(ITEM_PROGRESS, amountCompleted);
        item.put(ITEM_TOTALSIZE, totalSize);
        item.put(ITEM_URL, url);
        return item;
                
    }
    
    /**
     * Picks the section header for the cursor's current row, where column 7 is type and column 1
     * is owningName. A type equal to the localized Abstracts groups the row under that type;
     * otherwise a non-null owningName is used; otherwise the header is localized Show Documents
     * for type document, or Downloads. For example, a handout owned by a session named Keynote
     * goes under Keynote, and one with no owner goes under Downloads.
     */
    private String setCurrentSection(Cursor downloads) {
        return (! downloads.isNull(7) && downloads.getString(7).equals(SyncEngine.localizeString(activity, "Abstracts"))) ?
                        downloads.getString(7)
                        : (! downloads.isNull(1)) ?
                                downloads.getString(1)
                                : (downloads.getString(7).equals("document") ?
                                        SyncEngine.localizeString(activity,"Show Documents")
                                        : SyncEngine.localizeString(activity, "Downloads"));
    }
    
    /**
     * Maps full list positions, header rows included, to userDownloads rowids; replaced on every
     * getAdapter call and read by both click handlers.
     */
    HashMap<Integer, Long> rowIdMap;
    /**
     * Section values of the row being read and the row before it, shared between getAdapter and
     * isDownloadInNewSection.
     */
    String currentSection;
    String previousSection;
    
    /**
     * Offers only a Delete action for the long-pressed row, resolving the full list position
     * through rowIdMap. Returning true consumes the long press so no normal click follows.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
    {
        // Read before the dialog shows, so the delete targets this row even if a timer refresh
        // replaces rowIdMap while the dialog is open.
        final String downloadId = Long.toString(rowIdMap.get(position));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity, SyncEngine.localizeString(activity, "What would you like to do?")));
        builder.setPositiveButton(SyncEngine.localizeString(activity, "Delete"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                DownloadsManager.deleteDownloadedFile(downloadId, activity);
                // Rebuilds the list so the deleted row disappears without waiting for a timer
                // refresh, which only rebuilds while downloads run.
                init();
            }
        });
        builder.show();
        return true;
    }

    /**
     * Reads the row fresh from the database rather than from the adapter maps, then chooses an
     * action from its type and localPath.
     */
    public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
    {
        Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT completed, localPath, name, url, type, owningServerId, id FROM userDownloads WHERE rowid = ?", new String[] { Long.toString(rowIdMap.get(position)) });
        if (c.moveToNext()) {
            // Rows whose completed column is null are unfinished and have no file to open, so the
            // click does nothing.
            if (!c.isNull(0)) {
                // Final copies are needed because the dialog listeners below run later and capture
                // these values.
                final Context ctx = activity;
                final String name = c.getString(2);
                final String url = c.getString(3);
                final String rowid = Long.toString(rowIdMap.get(position));
                final String localPath = c.getString(1);
                final String type = c.getString(4);
                final String owningServerId = c.getString(5);
                final String downloadId = c.getString(6);
                
                
                 // Abstracts are tested before any extension, so they always open as a PDF through
                 // a chooser.
                 if (type.equals(SyncEngine.localizeString(ctx, "Abstracts")))
                 {
                     Intent i = new Intent(Intent.ACTION_VIEW);
                     i.setDataAndType(Uri.fromFile(new File(localPath)), "application/pdf");
                     startActivity(Intent.createChooser(i, "Open PDF:"));
                     UserDatabase.logAction(ctx, "Opening Abstract", downloadId);
                 }
                else if (c.getString(1).contains(".mp4"))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with ") + name + "?");
                    builder.setMessage(SyncEngine.localizeString(ctx, "Press back to cancel."));
                    builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Intent i = new Intent(ctx, VideoPlayer.class);
                            // VideoPlayer receives the local path as the intent data.
                            i.setData(Uri.parse(localPath));
    
                            // Session and exhibitor items log their owner's server id and the
                            // download id; other types log only the url.
                            if (type.equalsIgnoreCase("sessionHandout")) {
                                UserDatabase.logAction(ctx, "Opening Session Video", owningServerId, downloadId);
                            } else if (type.equalsIgnoreCase("exhibitorHandout")) {
                                UserDatabase.logAction(ctx, "Opening Exhibitor Video", owningServerId, downloadId);
                            } else {
                                UserDatabase.logAction(ctx, "Opening Video", url);
                            }
    
                            startActivity(i);
                        }
                    });

                    builder.setNeutralButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            // The email carries the download url, not the file. Name and url are
                            // encoded so characters such as an ampersand do not split the mailto
                            // query; a name of Q&A becomes subject=Q%26A.
                            i.setData(Uri.parse("mailto:?subject=" + Uri.encode(name) + "&body=" + Uri.encode(url)));
                            
                            if (type.equalsIgnoreCase("sessionHandout")) {
                                UserDatabase.logAction(ctx, "Emailing Session Video", owningServerId, downloadId);
                            } else if (type.equalsIgnoreCase("exhibitorHandout")) {
                                UserDatabase.logAction(ctx, "Emailing Exhibitor Video", owningServerId, downloadId);
                            } else {
                                UserDatabase.logAction(ctx, "Emailing Video", url);
                            }
                            
                            ctx.startActivity(i);
                        }
                    });
                    
                    builder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Deletes by rowid, the same key onItemLongClick uses, then rebuilds
                            // the list.
                            DownloadsManager.deleteDownloadedFile(rowid, ctx);
                            init();
                        }
                    });
                    builder.show();
                }
                 else if (c.getString(1).contains(".mp3"))
                 {
                     Intent i = new Intent(Intent.ACTION_VIEW);
                     // Opens the local file through ACTION_VIEW with an audio type, logging by
                     // type in the same way as the video branch.
                     i.setDataAndType(Uri.fromFile(new File(localPath)), "audio/mp3");
                     
                     if (type.equalsIgnoreCase("sessionHandout")) {
                         UserDatabase.logAction(ctx, "Opening Session Handout", owningServerId, downloadId);
                     } else if (type.equalsIgnoreCase("exhibitorHandout")) {
                         UserDatabase.logAction(ctx, "Opening Exhibitor Handout", owningServerId, downloadId);
                     } else {
                         UserDatabase.logAction(ctx, "Opening Handout", url);
                     }
                     
                     ctx.startActivity(i);
                 }
                else
                {
                    try
                    {
                        // Handout types get a menu; any other file opens directly as a PDF in the
                        // else branch.
                        if (type.equalsIgnoreCase("sessionHandout") ||
                                type.equalsIgnoreCase("exhibitorHandout") ||
                                type.equalsIgnoreCase("productHandout"))
                        {
                            // True when the handout table has a row for this server id with a
                            // non-null removeAfter; such handouts get no note-taking entry.
                            // Product handouts have no lookup and stay false.
                            boolean removeAfter = false;
                            
                            if (type.equalsIgnoreCase("sessionHandout")) {
                                removeAfter = FMDatabase.queryHasResults(activity, "SELECT removeAfter FROM sessionHandouts WHERE serverId = ? AND removeAfter IS NOT NULL", new String[] { downloadId });
                            }
                            
                            else if (type.equalsIgnoreCase("exhibitorHandout")) {
                                removeAfter = FMDatabase.queryHasResults(activity, "SELECT removeAfter FROM exhibitorHandouts WHERE serverId = ? AND removeAfter IS NOT NULL", new String[] { downloadId });
                            }
                            
                            // Each label is appended together with its listener, so both lists
                            // always have the same length and order.
                            ArrayList<String> menuItems = new ArrayList<String>();
                            ArrayList<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();
                            
                            menuItems.add(SyncEngine.localizeString(ctx, "Open"));
                            
                            listeners.add(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (type.equalsIgnoreCase("sessionHandout")) {
                                        UserDatabase.logAction(ctx, "Opening Event Handout", owningServerId, downloadId);
                                    } else if (type.equalsIgnoreCase("exhibitorHandout")) {
                                        UserDatabase.logAction(ctx, "Opening Exhibitor Handout", owningServerId, downloadId);
                                    } else if (type.equalsIgnoreCase("productHandout")) {
                                        UserDatabase.logAction(ctx, "Opening Product Handout", owningServerId, downloadId);
                                    }
                                    
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    File file = new File(localPath);
                                    i.setDataAndType(Uri.fromFile(file), "application/pdf");
                                    startActivity(Intent.createChooser(i, "Open PDF:"));
                                }
                            });
                            
                            // Stays null for any other type; only the three handout types reach
                            // this point.
                            String pdfViewerType = null;
                            if (type.equalsIgnoreCase("sessionHandout")) {
                                pdfViewerType = "session";
                            } else if (type.equalsIgnoreCase("exhibitorHandout")) {
                                pdfViewerType = "exhibitor";
                            } else if (type.equalsIgnoreCase("productHandout")) {
                                pdfViewerType = "product";
                            }
                            
                            // The note-taking entry appears only when the feature is enabled (true
                            // by default here), the handout is not a product handout and
                            // removeAfter is false. Otherwise the menu holds just Open and Email
                            // Handout.
                            if (SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true) && !type.equalsIgnoreCase("productHandout") && !removeAfter) {
                                menuItems.add(PDFViewer.getHandoutButtonText(ctx, downloadId, pdfViewerType));
                                // Final copy so the listener can capture it.
                                final String finalPdfViewerType = pdfViewerType;
                                listeners.add(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        PDFViewer.handlePDFAction(ctx, downloadId, finalPdfViewerType);
                                    }
                                });
                            }
                            
                            menuItems.add(SyncEngine.localizeString(ctx, "Email Handout"));
                            listeners.add(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse("mailto:?subject=" + Uri.encode(name) + "&body=" + Uri.encode(url)));
                                    
                                    if (type.equalsIgnoreCase("sessionHandout")) {
                                        UserDatabase.logAction(ctx, "Emailing Event Handout", owningServerId, downloadId);
                                    } else if (type.equalsIgnoreCase("exhibitorHandout")) {
                                        UserDatabase.logAction(ctx, "Emailing Exhibitor Handout", owningServerId, downloadId);
                                    } else if (type.equalsIgnoreCase("productHandout")) {
                                        UserDatabase.logAction(ctx, "Emailing Product Handout", owningServerId, downloadId);
                                    }
                                    
                                    ctx.startActivity(i);
                                }
                            });
                            
                            // The menu is built from the two lists in the order the entries were
                            // added.
                            Utils.showHandoutMenu(ctx, menuItems, listeners);
                        }
                        else
                        {
                            // Non-handout files that reach here are opened as PDF through a
                            // chooser.
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setDataAndType(Uri.fromFile(new File(localPath)), "application/pdf");
                            UserDatabase.logAction(ctx, "Opening Handout", url);
                            startActivity(Intent.createChooser(i, "Open PDF:"));
                        }
                    }
                    catch (Exception e)
                    {
                        // Reached when building the menu or starting the direct PDF intent throws.
                        // The menu listeners run after this method returns, so a failure inside
                        // them is not caught here.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found"));
                        builder.setMessage(SyncEngine.localizeString(ctx,"installPdfViewer", "Please make sure you have installed an application to view files of this type."));
                        builder.setNegativeButton(SyncEngine.localizeString(ctx,"OK", "OK"), null);
                        builder.create().show();
                    }
                }
            }
        }
        // Closed after the branches, including when no row matched or the download was unfinished.
        c.close();
    }
    
    /**
     * Adapter for the rows of one section; getAdapter hands SeparatedListAdapter one instance per
     * section together with that section's title.
     */
    private class DownloadsListAdapter extends BaseAdapter
    {
        /**
         * Row maps built by createItem; every accessor and getView read from this list, not from a
         * cursor.
         */
        List<Map<String, String>> items;
        Context ctx;
        Cursor downloadsCursor;
        
        /**
         * Ids are database rowids from getItemId, so an id stays with its download across
         * rebuilds.
         */
        @Override
        public boolean hasStableIds()
        {
            return true;
        }
        
        /**
         * Runs the downloads query at most once and caches the cursor in downloadsCursor.
         */
        private Cursor getCursor()
        {
            if (downloadsCursor == null) {
            downloadsCursor = UserDatabase
                    .getDatabase(activity)
                    .rawQuery(
                            "SELECT rowid, owningName, name, amountCompleted, totalSize, completed, url, type FROM userDownloads WHERE (preloaded IS NULL OR preloaded <> 1) AND type != 'document' ORDER BY upper(owningName), upper(name)",
                            null);
            }
            return downloadsCursor;
        }
        
        /**
         * Counts only this section's rows; header rows are handled by SeparatedListAdapter.
         */
        public int getCount()
        {
            return items.size();
        }
        
        public Object getItem(int position)
        {
            // Position is local to this section, so the rowid is read from this section's items.
            return Integer.valueOf(items.get(position).get(ITEM_ROWID));
        }
        
        /**
         * Parses the rowid string stored by createItem, which hasStableIds relies on.
         */
        public long getItemId(int position)
        {
            return Long.parseLong(items.get(position).get(ITEM_ROWID));
        }
        
        public View getView(final int position, View view, ViewGroup parent)
        {
            ListViewHolder holder;
            // Recycled views carry their ListViewHolder in the tag, so the findViewById lookups
            // run only once per created view.
            if (view == null) {
                holder = new ListViewHolder();
                view = ListUtils.getListLayout(ctx);
                holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
                holder.listImage = (ImageView) view.findViewById(com.facebook.android.R.id.button);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
                view.setTag(holder);
            } else {
                holder = (ListViewHolder) view.getTag();
            }
            
            // Gathers the spoken description for this row; complete is called after every part has
            // been added.
            ContentDescriptionManager cdm = new ContentDescriptionManager(ctx, view);
            
            Map<String, String> item = items.get(position);
            
            holder.listTitle.setText(item.get(ITEM_NAME));
            cdm.add(item.get(ITEM_NAME));
            cdm.add(item.get(ITEM_DATE));
            holder.listCaption.setText(item.get(ITEM_DATE));
            holder.listCaption.setVisibility(View.VISIBLE);
            
            
            // Finished downloads get a grey caption, unfinished ones black.
            if (item.get(ITEM_COMPLETED) != null)
            {
                holder.listCaption.setTextColor(Color.GRAY);
            }
            else
            {
                holder.listCaption.setTextColor(Color.BLACK);
            }
            
            // Shows a bar only for unfinished rows that report an amount. The max is totalSize and
            // the progress the amount, so 512 of 2048 fills a quarter of the bar. totalSize must
            // then also be numeric, or valueOf throws.
            if (item.get(ITEM_COMPLETED) == null && item.get(ITEM_PROGRESS) != null)
            {
                int progress = Integer.valueOf(item.get(ITEM_PROGRESS));
                long totalSize = Long.valueOf(item.get(ITEM_TOTALSIZE));
                holder.progressBar.setMax((int) totalSize);
                holder.progressBar.setProgress(progress);
                holder.progressBar.setVisibility(View.VISIBLE);
            }

            else
            {
                // Hidden otherwise, so a recycled view does not keep another row's bar.
                holder.progressBar.setVisibility(View.GONE);
            }
            
            holder.listImage.setVisibility(View.VISIBLE);
            // The icon is chosen from the text after the last '.' in the url, compared in lower
            // case. Other extensions clear the image here.
            String[] parts = item.get(ITEM_URL).split("\\.");
            // For a url ending in Slides.PDF, the last part is PDF, lowered to pdf, so the pdf
            // icon is shown. A url with no dot gives its whole text as the last part.
            if ("pdf".equals(parts[parts.length - 1].toLowerCase()))
            {
                holder.listImage.setImageResource(R.drawable.pdf);
                cdm.addLocalized("Type: pdf");
            }
            else if ("mp4".equals(parts[parts.length - 1].toLowerCase()))
            {
                holder.listImage.setImageResource(R.drawable.movie);
                cdm.addLocalized("Type: mp4");
            }
            else if ("mp3".equals(parts[parts.length - 1].toLowerCase()))
            {
                holder.listImage.setImageResource(R.drawable.music);
                cdm.addLocalized("Type: mp3");
            }
            else
            {
                holder.listImage.setImageDrawable(null);
            }
            
            // Completed downloads get a bold title; both branches reset the typeface so a recycled
            // view does not keep the other style.
            if (item.get(ITEM_COMPLETED) != null)
            {
                holder.listTitle.setTextColor(Color.BLACK);
                holder.listTitle.setTypeface(null, Typeface.BOLD);
                cdm.addLocalized("Download Complete");
            }
            else
            {
                holder.listTitle.setTextColor(Color.BLACK);
                holder.listTitle.setTypeface(null, Typeface.NORMAL);
                cdm.addLocalized("Download in Progress");
            }
            
            cdm.complete();
            // Applied after the texts are set so the limits see the final content.
            ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
            ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);
            
            return view;
        }
        
        /**
         * Keeps the given list as is; getAdapter starts a new list after handing one to a section,
         * so sections never share rows.
         */
        public DownloadsListAdapter(Context ctx, List<Map<String, String>> items)
        {
            this.ctx = ctx;
            this.items = items;
        }
    }

    

    
    /**
     * Loads localized strings in doInBackground, then builds the list in onPostExecute on the main
     * thread.
     */
    private class InitializeDownloadsTask extends AsyncTask<Void, Void, Void>
    {
        String nothingText;
        
        @Override
        protected Void doInBackground(Void... params)
        {
            setActionBarTitle(SyncEngine.localizeString(activity, "Downloads"));
            // The second argument is the text shown when the key has no localization.
            nothingText = SyncEngine.localizeString(activity, "downloadHelpText", "Handouts and videos will appear here once you download them.");
            return null;
        }
        
        public void onPostExecute(Void v)
        {
            // The fragment may have been detached while the task ran, so views are only touched
            // when it is still added.
            if (isAdded()) {
                setupDownloadsList();
                
                // Creates the refresh timer only when none exists, so a rebuild started by
                // refreshList never adds a second timer.
                if (timer == null) {
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                public void run() {
                                    refreshList();
                                }
                            });
                            }
                        }, 0, 1000);
                }
            }
        }
        
        /**
         * Installs a freshly built adapter on every call, so rows, sections and rowIdMap all
         * reflect the table as it is now.
         */
        private void setupDownloadsList()
        {
            Cursor c = getCursor();
            ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            ListAdapter adapter = getAdapter(c);
            lv.setAdapter(adapter);
            
            // A new adapter starts at the top, so only a nonzero saved position needs restoring.
            if (listPosn > 0) {
                lv.setSelectionFromTop(listPosn, 0);
            }
            
            TextView nothing = (TextView) findViewById(android.R.id.empty);
            nothing.setText(nothingText);
            // Shows the help text only when the adapter reports no entries.
            updateNothingVisibility(nothing, adapter.getCount());
            
            // Listeners are set again on each rebuild; both handlers resolve positions through the
            // rowIdMap just built.
            lv.setOnItemClickListener(DownloadsFragment.this);
            lv.setLongClickable(true);
            lv.setOnItemLongClickListener(DownloadsFragment.this);
        }
        
        private void updateNothingVisibility(TextView nothing, int count)
        {
            if (count == 0)
            {
                nothing.setVisibility(View.VISIBLE);
            }
            else
            {
                nothing.setVisibility(View.GONE);
            }
        }
        
        /**
         * Unlike the adapter's query, this one adds lastAttempt as column 8 for the date caption.
         * Sorting case-insensitively by owningName, then name, keeps each owner's downloads
         * adjacent, which the grouping in getAdapter depends on. Preloaded rows and type document
         * are left out.
         */
        private Cursor getCursor()
        {
            Cursor downloadsCursor = UserDatabase
                    .getDatabase(activity)
                    .rawQuery(
                            "SELECT rowid, owningName, name, amountCompleted, totalSize, completed, url, type, lastAttempt FROM userDownloads WHERE (preloaded IS NULL OR preloaded <> 1) AND type != 'document' ORDER BY upper(owningName), upper(name)",
                            null);
            return downloadsCursor;
        }


        
        /**
         * Walks the cursor once and starts a new section whenever the section value changes
         * between consecutive rows, so a value that reappears after a different one gets a second
         * header.
         */
        private SeparatedListAdapter getAdapter(Cursor downloads)
        {
            SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
            List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
            SimpleDateFormat captionFormat = Utils.getDateTimeFormat(activity);
            
            // List positions include one header row per section
            int mapPosition = 1;
            // Starting at 1 skips the first header at position 0. If section A holds two rows and
            // section B one, the rows map to 1 and 2, the extra increment at the break skips B's
            // header at 3, and B's row maps to 4.
            rowIdMap = new HashMap<Integer, Long>();;
            if (downloads.moveToFirst())
            {
                // The first row opens the first section; its header is added only when that
                // section ends.
                currentSection = setCurrentSection(downloads);
                
                
                // Argument order differs from column order: type is column 7, completed 5,
                // amountCompleted 3, totalSize 4, url 6, and the caption is lastAttempt formatted
                // with the app's date and time format.
                tempList.add(
                        createItem(downloads.getString(0), 
                                downloads.getString(1), 
                                downloads.getString(2), 
                                downloads.getString(7), 
                                downloads.getString(5), 
                                captionFormat.format(new Date(downloads.getLong(8))), 
                                downloads.getString(3), 
                                downloads.getString(4), 
                                downloads.getString(6)));
                previousSection = currentSection;
                // Records the rowid at this row's full list position, then advances past it.
                rowIdMap.put(mapPosition, downloads.getLong(0));
                mapPosition++;
            
                while (downloads.moveToNext())
                {
                    currentSection = setCurrentSection(downloads);
                    
                    if (isDownloadInNewSection())
                    {
                        // The finished section is added under its own title before tempList is
                        // replaced, and mapPosition is bumped once more for the header row of the
                        // new section.
                        adapter.addSection(previousSection, new DownloadsListAdapter(activity, tempList));
                        tempList = new LinkedList<Map<String, String>>();
                        mapPosition++;
                    }
                    // Updated on every row, not only at a break, so the next comparison is always
                    // against the row just read.
                    previousSection = currentSection;
                    
                    tempList.add(
                            createItem(downloads.getString(0), 
                                    downloads.getString(1), 
                                    downloads.getString(2), 
                                    downloads.getString(7), 
                                    downloads.getString(5), 
                                    captionFormat.format(new Date(downloads.getLong(8))), 
                                    downloads.getString(3), 
                                    downloads.getString(4), 
                                    downloads.getString(6)));
                    rowIdMap.put(mapPosition, downloads.getLong(0));
                    mapPosition++;
                }
                
                // The last section never meets a change of value inside the loop, so it is added
                // here; with no rows, no section is added at all.
                adapter.addSection(previousSection, new DownloadsListAdapter(activity, tempList));
            }
            
            // The cursor is closed here, whether or not it had rows.
            downloads.close();
            
            // Holds one section per run of equal section values, in cursor order.
            return adapter;
        }
    }
}
