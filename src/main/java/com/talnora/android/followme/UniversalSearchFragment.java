/*
 * Runs one free-text search across several content tables in the local database, scores each
 * matching row in the background and shows the results as a ranked, tappable list. A search starts
 * in three ways: typing, through the throttled path handleTextChange → delayed performSearch; the
 * keyboard's search action; or a "query" argument set by handleSearchFragmentAction and run from
 * init. performSearch replaces any pending or running UniversalSearchTask with a fresh one. The
 * task builds a UNION ALL SQL statement whose LIKE placeholders are filled from queryParams in
 * append order, then scores each row against the split terms. onPostExecute stores the surviving
 * rows in searchResults and binds an FMSearchResultsAdapter, which sorts them; onItemClick maps a
 * row's type to a detail fragment.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The fragment is its own TextWatcher for the search field and its own item-click listener for the
 * results list, so typing and tapping both come back into this class.
 */
public class UniversalSearchFragment extends TimedFragment implements TextWatcher, AdapterView.OnItemClickListener {
    public static final String TAG = "UniversalSearchFragment";

    /**
     * Each type key equals the literal typeText that one SQL section selects, and doInBackground
     * and onItemClick compare against it. DAILY and DOCUMENT differ: they come from the documents
     * table's own type column rather than from a literal.
     */
    private static final String DAILY = "daily";
    private static final String DOCUMENT = "document";
	private static final String EXHIBITOR = "exhibitor";
	private static final String EVENT = "event";
	private static final String SPEAKER = "speaker";
	private static final String LOCALPLACE = "localplace";
	private static final String PERSON = "person";
	private static final String PRODUCT = "product";
	private static final String PLACE = "place";
	private static final String BOOK = "book";
	private static final String ALERT = "alert";
    private static final String PAPER = "paper";

    EditText etSearchText;
    TextView tvSearchResultCount;
    /**
     * The current search task. An AsyncTask can execute only once, so performSearch replaces it
     * instead of reusing it, and cancelSearch clears it.
     */
    private UniversalSearchTask ust;
    String searchingString;
    String pleaseWaitString;
    String actionBarSearchString;
    String defaultActionBarTitle;
    /**
     * Time at which handleTextChange last accepted a text change. Changes that arrive sooner than
     * searchAutoStartDelay after it are ignored.
     */
    private Date lastSearch;
    /**
     * Milliseconds, used both as the throttle window in handleTextChange and as the postDelayed
     * delay before an automatic search runs.
     */
    int searchAutoStartDelay;
    /**
     * Minimum trimmed-or-not raw text length that starts an automatic search; shorter text clears
     * the results instead.
     */
    int searchAutoStartLength;
    /**
     * Progress dialog shared by every task: a new task reuses the one an earlier task left in
     * place, and onPostExecute dismisses it and clears the field.
     */
    private ProgressDialog pd;

    ImageLoader imageLoader;
    DisplayImageOptions imageDisplayOptions;
    JSONObject listMetrics;
    JSONObject tableMetrics;
    JSONObject rowMetrics;
    JSONObject separatorMetrics;
    String disclosureIconPath;
    /**
     * Results of the last search that was not cancelled; the adapter, the click handler and the
     * count all read this same list.
     */
    private ArrayList<FMSearchResult> searchResults;
    /**
     * Feature flags read once in init. They decide both which SQL clauses and joins
     * getAbstractsQuery emits and which paper columns doInBackground scores, so the two must stay
     * in step.
     */
    boolean abstractsSearchAuthor;
    boolean abstractsSearchBody;


    /**
     * fragmentTag is set here so it exists before any lifecycle callback runs.
     */
    public UniversalSearchFragment() {
        super();
        fragmentTag = TAG;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates search_results. The two views are cached here because init, the
        // task and the watcher all use them later.
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.search_results);
        etSearchText = (EditText) view.findViewById(R.id.searchText);
        tvSearchResultCount = (TextView) view.findViewById(R.id.resultCount);
        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Universal Search");
        init();
    }
    @Override
    public void onBackPressed(boolean hardwarePressed) {
        // The first back press only drops focus from the search field and hides the keyboard; only
        // a press while the field is unfocused goes on to the default back handling.
        if(etSearchText!=null && etSearchText.hasFocus()) {
            etSearchText.clearFocus();
            hideKeyboard();
        } else {
            super.onBackPressed(hardwarePressed);
        }
    }
    private void init() {

        // Localized strings are read before any search can start, because onPreExecute and
        // onPostExecute use searchingString, pleaseWaitString and actionBarSearchString.
        defaultActionBarTitle = SyncEngine.localizeString(activity, "Search");
        actionBarSearchString = SyncEngine.localizeString(activity, "Search for");
        setActionBarTitle(defaultActionBarTitle);
        abstractsSearchAuthor = SyncEngine.isFeatureEnabled(activity, "abstractsSearchAuthor", true);
        abstractsSearchBody = SyncEngine.isFeatureEnabled(activity, "abstractsSearchBody", true);
        searchingString = SyncEngine.localizeString(activity, "Searching");
        pleaseWaitString = SyncEngine.localizeString(activity, "Please wait");
        boolean searchInProgress = false;

        Bundle args = getArguments();
        // A launch query is applied before the text watcher is attached at the
        // addTextChangedListener call below, so setting the text here does not also schedule a
        // throttled auto-search.
        if(args!=null && args.containsKey("query")) {
            String query = args.getString("query");
            etSearchText.setText(query);
            etSearchText.setSelection(query.length());
            // Passing true skips the search only when a task for the same query already exists;
            // here ust is still null, so it always runs. searchInProgress stops the restore logic
            // at the end of init from starting a second search.
            performSearch(query, true);
            searchInProgress = true;
        }

        // Get other metrics.
        this.listMetrics = SyncEngine.getListMetrics(this.activity, "default");
        // tableMetrics is null-checked before use further down, while the separator block reads
        // rowMetrics directly.
        this.tableMetrics = this.listMetrics.optJSONObject("table");
        this.rowMetrics = this.listMetrics.optJSONObject("row");
        this.separatorMetrics = this.listMetrics.optJSONObject("section-header");
        

        // Initialize image loader
        this.imageLoader = ImageLoader.getInstance();
        this.imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        this.imageDisplayOptions = ListUtils.getListDisplayImageOptions();
        this.disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
        
        
        // Both thresholds come from ListUtils, so the throttle and the minimum length are
        // configured outside this class.
        searchAutoStartLength = ListUtils.getSearchAutoStartLength(activity);
        searchAutoStartDelay = ListUtils.getSearchAutoStartDelay(activity);

        etSearchText.setHint(SyncEngine.localizeString(activity, "Search"));
        // From here on every edit reaches afterTextChanged and then handleTextChange.
        etSearchText.addTextChangedListener(this);
        etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean triggered = false;
				// Only the keyboard's search action triggers an immediate, unthrottled search of
				// the current trimmed text. Returning false for any other action leaves it to the
				// default handling.
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideKeyboard();
		            performSearch();
					triggered = true;
				}
				return triggered;
			}
		});
        
        // The search bar lives in the parent view, not in this fragment's own view, which is why
        // it is looked up through parentView.
        LinearLayout searchBar = (LinearLayout) this.parentView.findViewById(android.support.v7.appcompat.R.id.search_bar);
        ListUtils.applySearchBarMetrics(this.activity, searchBar);
        
        ListView list = (ListView) this.findViewById(android.R.id.list);
        list.setFastScrollEnabled(true);

        // Apply list metrics.
        if (this.rowMetrics.has("separator")) {
            JSONObject listSeparator = this.rowMetrics.optJSONObject("separator");
            ColorDrawable color = new ColorDrawable(Color.parseColor(listSeparator.optString("color")));
            list.setDivider(color);
            list.setDividerHeight(Utils.dpToPx(this.activity, listSeparator.optInt("thickness")));
            
            View searchBarSeparator = this.parentView.findViewById(R.id.searchbar_separator);
            LinearLayout.LayoutParams layoutParams;
            // A fresh one-pixel-high, full-width LayoutParams is built when the separator has none
            // yet; its height is overwritten just below either way.
            if (searchBarSeparator.getLayoutParams() != null)
                layoutParams = (LinearLayout.LayoutParams) searchBarSeparator.getLayoutParams();
            else
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            layoutParams.height = Utils.dpToPx(this.activity, listSeparator.optInt("thickness"));
            searchBarSeparator.setLayoutParams(layoutParams);
            searchBarSeparator.setBackgroundColor(Color.parseColor(listSeparator.optString("color")));
        }

        // Apply table metrics.
        if (this.tableMetrics != null) {
            // The table's top and bottom padding are applied as vertical margins on the list, not
            // as padding inside it.
            JSONObject padding = this.tableMetrics.optJSONObject("padding");

            LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, padding.optInt("top"), 0,
                        padding.optInt("bottom"));
            list.setLayoutParams(layoutParams);

            list.setBackgroundColor(Color.parseColor(this.tableMetrics.optString("background-color")));
        }


        // When no launch query ran, text already present in the field, for example after the view
        // was recreated, is searched again; an empty field instead cancels and forgets any earlier
        // task.
        if (!searchInProgress) {
            if (this.getSearchText().length() > 0) {
                performSearch();
            } else {
                cancelSearch();
            }
        }
        // Focus is given to the search field and the keyboard is requested so the user can type
        // right away.
        etSearchText.requestFocus();
        InputMethodManager imgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(etSearchText, InputMethodManager.SHOW_IMPLICIT);
    }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        handleTextChange();
    }

    /**
     * Throttles typing. A change counts only when no change has been accepted yet or at least
     * searchAutoStartDelay ms have passed since the last accepted one. An accepted change with
     * enough characters schedules a search after the same delay; one with too few characters
     * clears the results.
     */
    private void handleTextChange() {

        Handler handler = new Handler();
        boolean hadDelayedAction = false;
        Runnable delayedAction = null;

        // Example with a 500 ms delay: a change at 0 ms is accepted, changes at 200 ms and 400 ms
        // are dropped, and a change at 600 ms is accepted again.
        if (
                (this.lastSearch == null) ||
                (((new Date()).getTime() - this.lastSearch.getTime()) >= this.searchAutoStartDelay)
                ) {
            // The window is restarted on every accepted change, whether it schedules a search or
            // resets.
            this.lastSearch = new Date();

            Editable e = etSearchText.getText();
            if (e.toString().length() >= this.searchAutoStartLength) {
                if (hadDelayedAction) handler.removeCallbacks(delayedAction);
                // The runnable reads the field when it fires, not when it is posted, so text typed
                // during the delay is still what gets searched.
                delayedAction = new Runnable() {

                    @Override
                    public void run() {
                        performSearch(getSearchText(), false);
                    }

                };
                // The Handler is created on the UI thread, so performSearch and its view updates
                // run there too.
                handler.postDelayed(delayedAction, searchAutoStartDelay);
            }
            else {
                if (hadDelayedAction) handler.removeCallbacks(delayedAction);
                // Too little text empties the list and restores the default title; any running
                // task is left as it is.
                resetSearch();
            }
        }
    }

    /**
     * Clearing the adapter empties the list. searchResults itself is kept until the next search
     * replaces it.
     */
    private void resetSearch(){
        this.setActionBarTitle(defaultActionBarTitle);
        tvSearchResultCount.setVisibility(View.GONE);
        ListView list = (ListView) this.findViewById(android.R.id.list);
        list.setAdapter(null);
    }
    
    /**
     * Convenience overload that searches the current trimmed field text without the duplicate
     * check.
     */
    private void performSearch() {
        performSearch(getSearchText(), false);
    }
    /**
     * Starts a search for query on a new task. ignoreDupicateSearch set to true makes a repeat of
     * the current task's query return without doing anything.
     */
    public void performSearch(String query, boolean ignoreDupicateSearch) {
        // Writing the query into the field runs afterTextChanged once the watcher is attached,
        // which can post a throttled search of the same text as well.
        if (!etSearchText.getText().toString().trim().equals(query))
            etSearchText.setText(query);

        if (query == null) return;

        // The duplicate check compares against getQuery(), which turns a null task query into an
        // empty string.
        if (this.ust != null) {
            if (this.ust.getQuery().equals(query) && ignoreDupicateSearch) return;
        }

        // A finished task, or no task at all, gets a new task for this query.
        if (this.ust == null ||
            this.ust.getStatus() == AsyncTask.Status.FINISHED) {
            this.ust = new UniversalSearchTask(query);
        }

        // A task that is still pending or running is cancelled and replaced. A task just created
        // above is itself PENDING, so it is replaced again here; either way the task executed
        // below is new and unstarted.
        if (this.ust.getStatus() == AsyncTask.Status.RUNNING ||
            this.ust.getStatus() == AsyncTask.Status.PENDING) {
            this.ust.cancel(true);
            this.ust = new UniversalSearchTask(query);
        }

        // execute can be called only once per AsyncTask, which is why every path above ends with a
        // new instance in ust.
        this.ust.execute();
    }
    
    /**
     * Cancels a pending or running task and drops the reference, so the next performSearch always
     * creates a new task and skips the duplicate check.
     */
    private void cancelSearch() {
        if (this.ust != null) {
            if (this.ust.getStatus() == AsyncTask.Status.RUNNING ||
                this.ust.getStatus() == AsyncTask.Status.PENDING) {
                this.ust.cancel(true);
            }
            this.ust = null;
        }
    }
    /**
     * Trimmed field text. performSearch compares against it, and the auto-search and keyboard
     * paths search it.
     */
    private String getSearchText() {
        return etSearchText.getText().toString().trim();
    }
    /**
     * One search run. It also listens for the progress dialog being cancelled, so dismissing the
     * dialog cancels the task.
     */
    private class UniversalSearchTask extends AsyncTask<Void, Void, Boolean> implements DialogInterface.OnCancelListener {
        private String query;
        FMSearchResultsAdapter adapter;
        /**
         * Null-safe view of the query for the duplicate check in performSearch.
         */
        public String getQuery() {
            return (query == null) ? "" : query;
        }
        public UniversalSearchTask(String query) {
            this.query = query;
        }
        /**
         * Runs on the UI thread before the background work. It creates the shared dialog only if
         * none exists, then always points its cancel listener at this task, so cancelling cancels
         * the current search rather than an older one.
         */
        @Override
        public void onPreExecute() {
            if (pd == null) {
                pd = new ProgressDialog(activity);
                pd.setTitle(searchingString);
                pd.setMessage(pleaseWaitString);
                pd.setCancelable(true);
                pd.setIndeterminate(true);
            }
            pd.setOnCancelListener(this);

            if (!pd.isShowing()) pd.show();
        }

        /**
         * Filled by the get*Query builders in the exact order their ? placeholders are appended;
         * rawQuery binds them by position, so every builder must add one parameter per
         * placeholder.
         */
        List<String> queryParams;
        ArrayList<FMSearchResult> results;
        @Override
        protected Boolean doInBackground(Void... params) {
            UserDatabase.logAction(activity, "UniversalSearch", query);
            // Splitting on single spaces keeps empty terms for doubled spaces. In SQL such a term
            // becomes the pattern %%, which matches any non-null column, while scoreTerms skips
            // empty terms.
            String[] splitQuery = query.split(" ");
            ArrayList<String> terms = new ArrayList<String>(Arrays.asList(splitQuery));
            // The list is rebuilt before getQuery so the parameters match only this statement's
            // placeholders. The local sql variable below hides the query field for the rest of the
            // method.
            queryParams = new ArrayList<String>();
            String query = getQuery(terms);
            String[] paramArray = null;
            // With no parameters the array stays null, which rawQuery accepts as no bind
            // arguments.
            int paramCount = queryParams.size();
            if (paramCount > 0) {
                paramArray = queryParams.toArray(new String[paramCount]);
            }
            Cursor resultCursor = FMDatabase.getDatabase(activity).rawQuery(query, paramArray);
            ArrayList<FMSearchResult> tempSearchResults = new ArrayList<FMSearchResult>();
            
            // Event and alert dates are shown in the database's time zone, not the device's.
            SimpleDateFormat timeFormatter = Utils.getDateTimeFormat(activity);
            timeFormatter.setTimeZone(FMDatabase.getTimeZone(activity));
            
            // Ending the loop on isCancelled stops scoring soon after a newer search cancels this
            // task.
            while(resultCursor.moveToNext() && !isCancelled()) {
                FMSearchResult r = new FMSearchResult();
                r.id = resultCursor.getLong(resultCursor.getColumnIndex("_id"));
                r.name = resultCursor.getString(resultCursor.getColumnIndex("name"));
                r.description = resultCursor.getString(resultCursor.getColumnIndex("description"));
                String type = resultCursor.getString(resultCursor.getColumnIndex("typeText"));
                r.type = type;

                // The title score is kept apart because it is added after the metadata scores have
                // been averaged, so it is never diluted by them.
                int potentialScore = 0;
                int scoreCount = 0;
                boolean jumpThisRow = false;

                // Every type scores its name with the title weight of up to 200.
                potentialScore += scoreTitle(terms, r.name);

                // For exhibitors the description is scored as metadata, but meta1 (booth numbers)
                // is scored with the title weight of up to 200. The caption is then replaced by a
                // localized booth label, or hidden when meta1 is null.
                if (type.equals(EXHIBITOR)) {
                    r.typeText = SyncEngine.localizeString(activity, "Exhibitor", "Exhibitor", "Exhibitors").toUpperCase();
                    r.typeColor = Color.parseColor(SyncEngine.localizeString(activity, "searchExhibitorColor", "#6B6BC7"));

                    r.score += scoreMetaData(terms, r.description);
                    scoreCount++;

                    r.score += scoreTitle(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
                    ++scoreCount;

                    if (!resultCursor.isNull(resultCursor.getColumnIndex("meta1"))) {
                        r.description = SyncEngine.localizeString(activity, "Booths", "Booths", "Exhibitors") + ": " + resultCursor.getString(resultCursor.getColumnIndex("meta1"));
                    } else {
                        r.description = null;
                    }
                } else if (type.equals(EVENT)) {
                    r.typeText = SyncEngine.localizeString(activity, "Event", "Event", "Events").toUpperCase();
                    // Stored dates are in seconds and are multiplied by 1000 for Date, for example
                    // 1,000,000 becomes 1,000,000,000 ms.
                    Date date = new Date(resultCursor.getLong(resultCursor.getColumnIndex("date"))*1000);
                    r.description = timeFormatter.format(date);
                    r.typeColor = Color.parseColor(SyncEngine.localizeString(activity, "searchEventColor", "#2AAA67"));

                    r.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
                    ++scoreCount;

                    r.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta2")));
                    ++scoreCount;

                    r.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta3")));
                    ++scoreCount;

                } else if (type.equals(SPEAKER)) {
                    r.typeText = SyncEngine.localizeString(activity, "Speaker", "Speaker", "Speakers").toUpperCase();
                    r.typeColor = Color.parseColor(SyncEngine.localizeString(activity, "searchSpeakerColor", "#428F92"));

                    r.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
                    ++scoreCount;

                    r.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta2")));
                    ++scoreCount;
                } else if (type.equals(LOCALPLACE)) {
                    r.typeText = SyncEngine.localizeString(activity, "Local Place", "Local Place", "LocalPlaces").toUpperCase();
                    r.typeColor = Color.parseColor(SyncEngine.localizeString(activity, "searchLocal PlaceColor", "#3FDADA"));

                    r.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
                    ++scoreCount;

                    r.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta2")));
                    ++scoreCount;

                    r.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta3")));
                    ++scoreCount;
                } else if (type.equals(PAPER)){
                    r.typeText = SyncEngine.localizeString(activity, "Abstract", "Abstract", "Abstracts").toUpperCase();
                    r.typeColor = Color.parseColor(SyncEngine.localizeString(activity, "searchAbstractColor", "#8246AA"));

                    //title is already included above
                    //now score the paper keywords
                    r.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
                    ++scoreCount;

                    if (abstractsSearchBody) {
                        //score the body if user is configured to search it
                        r.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta2")));
                        ++scoreCount;
                    }

                    if (abstractsSearchAuthor) {
                        //score the author if the user is configured to search them
                        r.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta3")));
                        ++scoreCount;
                        r.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta4")));
                        ++scoreCount;
                    }
                } else if (type.equals(PERSON)) {
                    r.typeText = SyncEngine.localizeString(activity, "Attendee", "Attendee", "People").toUpperCase();
                    r.typeColor = Color.parseColor(SyncEngine.localizeString(activity, "searchAttendeeColor", "#FA8072"));

                    r.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
                    ++scoreCount;

                    r.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta2")));
                    ++scoreCount;
                } else if (type.equals(PRODUCT)) {
                    r.typeText = SyncEngine.localizeString(activity, "Product").toUpperCase();
                    r.typeColor = Color.parseColor(SyncEngine.localizeString(activity, "searchProductColor", "#E660E6"));

                    r.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
                    ++scoreCount;
                } else if (type.equals(PLACE)) {
                    r.typeText = SyncEngine.localizeString(activity, "Place", "Place", "Maps").toUpperCase();
                    r.typeColor = Color.parseColor(SyncEngine.localizeString(activity, "searchMapColor", "#DB7D33"));
                } else if (type.equals(BOOK)) {
                    r.typeText = SyncEngine.localizeString(activity, "Book").toUpperCase();
                    r.typeColor = Color.parseColor(SyncEngine.localizeString(activity, "searchBookColor", "#DB7D33"));
                    r.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
                    ++scoreCount;

                    r.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta2")));
                    ++scoreCount;
                } else if (type.equals(ALERT)) {
                    Date date = new Date(resultCursor.getLong(resultCursor.getColumnIndex("date"))*1000);
                    if (date.getTime() > new Date().getTime()) {
                        jumpThisRow = true;
                    } else {
                        r.typeText = SyncEngine.localizeString(activity, "Alert", "Alert", "Alerts").toUpperCase();
                        r.typeColor = Color.parseColor(SyncEngine.localizeString(activity, "searchAlertColor", "#DB7D33"));
                        r.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
                        ++scoreCount;
                        r.description = timeFormatter.format(date);
                    }
                } else if (type.equals(DAILY)) {
                    r.typeText = SyncEngine.localizeString(activity, "Show Daily").toUpperCase();
                    r.typeColor = Color.parseColor(SyncEngine.localizeString(activity, "searchDailyColor", "#DB7D33"));
                    r.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
                    ++scoreCount;
                } else if (type.equals(DOCUMENT)) {
                    r.typeText = SyncEngine.localizeString(activity, "Show Document").toUpperCase();
                    r.typeColor = Color.parseColor(SyncEngine.localizeString(activity, "searchDocumentColor", "#DB7D33"));
                    r.score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
                    ++scoreCount;
                }

                // A skipped row is never added, whatever its title score.
                if (jumpThisRow) continue;

                //average the metadata scores; types without metadata keep only the title score
                if (scoreCount > 0) r.score /= scoreCount;
                // Example for an event: title 142.86, metadata 16.25, 0 and 0 gives 16.25 / 3 =
                // 5.42, for a total of 148.27. Because scoreTerms needs every term in one field, a
                // row the SQL matched with only some terms can end up at 0.
                r.score += potentialScore;
                // Only rows with a positive score are kept, so SQL matches that no field fully
                // matches are dropped here.
                if (r.score > 0) tempSearchResults.add(r);
            }
            // The cursor is closed even when the loop ended because of cancellation.
            resultCursor.close();
            // Only a task that was not cancelled keeps its results, so a superseded search does
            // not overwrite a newer one. onPostExecute publishes them on the UI thread.
            if (!isCancelled())
                results = tempSearchResults;
            return true;
        }
        @Override
        public void onPostExecute(Boolean result) {
            if(!isCancelled()) {
                searchResults = results;
                // Each task starts with no adapter, so one is built here, and its constructor
                // sorts the new searchResults by score.
                if (adapter == null) {
                    adapter = new FMSearchResultsAdapter();
                } else {
                    adapter.notifyDataSetChanged();
                }
                ListView list = (ListView) findViewById(android.R.id.list);
                list.setAdapter(adapter);
                list.setOnItemClickListener(UniversalSearchFragment.this);

                // The count line reads, for example, "Your search returned 12 results." and the
                // title quotes the query. An empty query hides the count and restores the default
                // title.
                if(query != null && query.length() > 0) {
                    tvSearchResultCount.setText(SyncEngine.localizeString(activity, "Your search returned") + " " + adapter.getCount() + " " + SyncEngine.localizeString(activity, "results") + ".");
                    tvSearchResultCount.setVisibility(View.VISIBLE);
                    setActionBarTitle(actionBarSearchString + " \"" + query + "\"");
                } else {
                    tvSearchResultCount.setVisibility(View.GONE);
                    setActionBarTitle(defaultActionBarTitle);
                }
            }
            // Clearing pd makes the next task's onPreExecute build a new dialog.
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
        }


        /**
         * Joins one SELECT per enabled feature into one statement. Sections and their parameters
         * are appended in the same order, so the positional binding stays correct whichever
         * features are enabled. Every section except documents ends in UNION ALL.
         */
        public String getQuery(List<String> terms) {
            StringBuilder q = new StringBuilder();

            // Most sections are skipped when their feature is locked. Abstracts use their own
            // unlock check and alerts use a feature-enabled check instead.
            if (!SyncEngine.isFeatureLocked(activity, "exhibitors", false)) {
                q.append(getExhibitorQuery(terms));
            }
            if (!SyncEngine.isFeatureLocked(activity, "events", false)) {
                q.append(getEventQuery(terms));
            }
            if (!SyncEngine.isFeatureLocked(activity, "speakers", false)) {
                q.append(getSpeakerQuery(terms));
            }
            if (!SyncEngine.isFeatureLocked(activity, "localPlaces", false)) {
                q.append(getLocalPlaceQuery(terms));
            }
            if (AbstractsList.areAbstractsUnlocked(activity)) {
                q.append(getAbstractsQuery(terms));
            }
            if (!SyncEngine.isFeatureLocked(activity, "people", false)) {
                q.append(getPeopleQuery(terms));
            }
            if (!SyncEngine.isFeatureLocked(activity, "products", false)) {
                q.append(getProductsQuery(terms));
            }
            if (!SyncEngine.isFeatureLocked(activity, "places", false)) {
                q.append(getPlacesQuery(terms));
            }
            if (!SyncEngine.isFeatureLocked(activity, "books", false)) {
                q.append(getBooksQuery(terms));
            }
            if (SyncEngine.isFeatureEnabled(activity, "alerts", true)) {
                q.append(getAlertsQuery(terms));
            }
            if (!SyncEngine.isFeatureLocked(activity, "documents", false)) {
                q.append(getDocumentsDailiesQuery(terms));
            }
            String sql = q.toString();
            // A trailing UNION ALL is left when the documents section is not appended.
            if (sql.endsWith(" UNION ALL ")) {
                sql = sql.substring(0, sql.length() - " UNION ALL ".length());
            }
            return sql;
        }
        @Override
        public void onCancel(DialogInterface dialog) {
            this.cancel(true);
        }
        /**
         * Wraps a term in % wildcards for a substring LIKE and adds it once per placeholder in
         * that term's clause, for example "art" with 3 adds "%art%" three times.
         */
        public void addTermToParams(String term, int instances) {
            String param = "%"+term+"%";
            for (int i = 0; i < instances; ++i) {
                queryParams.add(param);
            }
        }
        /**
         * Single-placeholder form, used by the documents section, whose clause has one ?.
         */
        public void addTermToParams(String term) {
            queryParams.add("%"+term+"%");
        }
        /**
         * Every section selects the same nine columns in the same order (_id, typeText, name,
         * description, date, meta1 to meta4) so UNION ALL can combine them; unused columns are
         * filled with 0 or ''. Each term adds three ORed placeholders, so two terms give six
         * parameters.
         */
        public String getExhibitorQuery(List<String> terms) {
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT exhibitors.rowid as _id, 'exhibitor' as typeText, name as name, description as description, 0 as date, boothNumbers as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM exhibitors WHERE ");
            String queryPart = "exhibitors.name LIKE ? OR exhibitors.description LIKE ? OR boothNumbers LIKE ? ";
            for (String term : terms) {
                b.append(queryPart);
                addTermToParams(term, 3);
            }
            b.addUnionAll();
            return b.getQuery();
        }

        public String getEventQuery(List<String> terms) {
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT schedules.rowid as _id, 'event' as typeText, sessions.title as name, description, schedules.date as date, sessions.description as meta1, schedules.locationDescription as meta2, sessions.locationDescription as meta3, 0 as meta4 FROM schedules " +
                    "INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE ");
            // Each term's clause carries its own unlisted = 0 test, and AND binds tighter than the
            // OR that QueryBuilder puts between terms, so unlisted schedules are excluded for
            // every term.
            String queryPart = "schedules.unlisted = 0 AND (sessions.title LIKE ? OR sessions.description LIKE ? OR sessions.locationDescription LIKE ? OR schedules.locationDescription LIKE ?)";
            for (String term : terms) {
                b.append(queryPart);
                addTermToParams(term, 4);
            }
            b.addUnionAll();
            return b.getQuery();
        }
        public String getSpeakerQuery(List<String> terms) {
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'speaker' as typeText, name as name, company description, 0 as date, bio as meta1, company as meta2, 0 as meta3, 0 as meta4 FROM speakers WHERE ");
            String queryPart = "name LIKE ? OR bio LIKE ? OR company LIKE ? ";
            for (String term : terms) {
                b.append(queryPart);
                addTermToParams(term, 3);
            }
            b.addUnionAll();
            return b.getQuery();
        }
        public String getLocalPlaceQuery(List<String> terms) {
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'localplace' as typeText, name as name,  description, 0 as date, type as meta1, subType as meta2, address as meta3, 0 as meta4 FROM localPlaces WHERE ");
            String queryPart = "name LIKE ? OR type LIKE ? OR subType LIKE ? OR address LIKE ? ";
            for (String term : terms) {
                b.append(queryPart);
                addTermToParams(term, 4);
            }
            b.addUnionAll();
            return b.getQuery();
        }
        /**
         * The author clause names speakers.name, which exists only through the joins added under
         * abstractsSearchAuthor, so that clause is appended under the same flag. With the join, a
         * paper linked to several speakers can produce one row per speaker name.
         */
        public String getAbstractsQuery(List<String> terms) {
            StringBuilder query = new StringBuilder();

            query.append("SELECT DISTINCT papers.rowid as _id, '").append(PAPER).append("' as typeText, papers.name as name, "
                    + "'' as description, 0 as date,");
            query.append(" papers.keywords as meta1, papers.body as meta2, papers.authors as meta3,");

            if (abstractsSearchAuthor) {
                //add author columns if needed
                query.append(" speakers.name as meta4 FROM papers ");
                query.append("LEFT OUTER JOIN paperAuthors ON papers.rowid = paperAuthors.paperId LEFT OUTER JOIN speakers ON speakers.rowId = paperAuthors.speakerId ");
            }
            else {
                query.append(" 0 as meta4 FROM papers ");
            }

            query.append("WHERE ");
            QueryBuilder b = new QueryBuilder(query.toString());

            String queryPartKeywords = "papers.name LIKE ? OR papers.keywords LIKE ? ";
            String queryPartAuthor = "papers.authors LIKE ? OR speakers.name LIKE ? ";
            String queryPartBody = "papers.body LIKE ? ";
            // Placeholders per term are 2 for name and keywords, plus 2 for authors, plus 1 for
            // body, so 5 when both flags are on.
            for (String term : terms) {
                //add keywords section
                b.append(queryPartKeywords);
                int instances = 2;

                if (abstractsSearchAuthor) {
                    //add author section
                    b.append(queryPartAuthor);
                    instances += 2;
                }

                if (abstractsSearchBody) {
                    //add body section
                    b.append(queryPartBody);
                    instances += 1;
                }

                //add in values for question marks
                addTermToParams(term, instances);
            }
            b.addUnionAll();
            return b.getQuery();
        }
        /**
         * Company is selected both as the caption and as meta2, and bio as meta1; doInBackground
         * scores those two metadata columns.
         */
        public String getPeopleQuery(List<String> terms) {
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'person' as typeText, name as name, company as description, 0 as date, bio as meta1, company as meta2, 0 as meta3, 0 as meta4 FROM people WHERE ");
            String queryPart = "name LIKE ? OR company LIKE ? OR bio LIKE ? ";
            for (String term : terms) {
                b.append(queryPart);
                addTermToParams(term, 3);
            }
            b.addUnionAll();
            return b.getQuery();
        }
        /**
         * Places match on name only and select no metadata, matching the title-only scoring in
         * doInBackground.
         */
        public String getPlacesQuery(List<String> terms) {
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id,'place' as typeText, name as name, '' as description, 0 as date, 0 as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM places WHERE ");
            String queryPart = "name LIKE ? ";
            for (String term : terms) {
                b.append(queryPart);
                addTermToParams(term, 1);
            }
            b.addUnionAll();
            return b.getQuery();
        }
        public String getProductsQuery(List<String> terms) {
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'product' as typeText, name as name, description, 0 as date, description as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM products WHERE ");
            String queryPart = "name LIKE ? OR description LIKE ? ";
            for (String term : terms) {
                b.append(queryPart);
                addTermToParams(term, 2);
            }
            b.addUnionAll();
            return b.getQuery();
        }
        public String getBooksQuery(List<String> terms) {
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'book' as typeText, name as name, description, 0 as date, description as meta1, type as meta2, 0 as meta3, 0 as meta4 FROM books WHERE  ");
            String queryPart = "name LIKE ? OR description LIKE ? OR type LIKE ? ";
            for (String term : terms) {
                b.append(queryPart);
                addTermToParams(term, 3);
            }
            b.addUnionAll();
            return b.getQuery();
        }
        /**
         * The alert's status column is shown as the result name and scored as the title, and its
         * date is selected so future alerts can be skipped.
         */
        public String getAlertsQuery(List<String> terms) {
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'alert' as typeText, status as name, description, date as date, description as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM conferenceAlerts WHERE ");
            String queryPart = "status LIKE ? OR description LIKE ? ";
            for (String term : terms) {
                b.append(queryPart);
                addTermToParams(term, 2);
            }
            b.addUnionAll();
            return b.getQuery();
        }
        /**
         * The type column becomes typeText, which is how rows turn into DAILY or DOCUMENT results.
         * This is the last section, so no UNION ALL is added after it.
         */
        public String getDocumentsDailiesQuery(List<String> terms) {
            QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, type as typeText, name as name, '' as description, 0 as date, url as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM documents WHERE ");
            String queryPart = "name LIKE ? ";
            for (String term : terms) {
                b.append(queryPart);
                addTermToParams(term);
            }
            return b.getQuery();
        }

        /**
         *
         * @param terms The list of terms for this scoring
         * @param string The {@link String} to search against the query terms
         * @param maxScore The maximum score the string should receive if it matches all terms and is an exact match
         * @return The score the string received. A maximum of maxScore, or 0 if not all terms match
         */
        private double scoreTerms(ArrayList<String> terms, String string, int maxScore) {
            //if the string is empty, it cannot match the terms so score it immediately
            if (string == null || string.length() == 0) return 0;

            //prepare the string for analysis
            String s = string.toLowerCase().trim();

            //make a variable for keeping track of the score
            //also make one for how many scorable terms we found
            double score = 0;
            // Only non-empty terms count toward the average, so a query of "art  fair" with an
            // empty middle term averages over two terms.
            int termCount = 0;

            // Every term must occur in the lowercased, trimmed string; a single missing term makes
            // the whole field score 0.
            for (String term : terms) {
                //weed out any empty terms
                if (term == null || term.length() <= 0) continue;

                ++termCount;

                //prepare the term for analysis
                term = term.toLowerCase().trim();

                //check if the string contains this term
                //if not, immediately return 0
                //this means that ALL terms must match
                if (!s.contains(term)) return 0;

                // Example with maxScore 200, term "art" and string "Artists" (7 characters): it is
                // a prefix but not an exact match, so 100 + 3/7 × 100 = 142.86. With maxScore 50,
                // "art" inside "modern art" (10 characters) is not a prefix, giving 12.5 + 3/10 ×
                // 12.5 = 16.25.
                if (s.startsWith(term)) {
                    //if it starts with this term, give half the score the result can have per term
                    if (term.length() == s.length()) {
                        //unless the string and term are a perfect match in which case give the full score
                        score += maxScore;
                    }
                    else {
                        //otherwise give at least half the score plus whatever percentage of the rest based on the size of the term
                        score += (maxScore / 2.0) + ((double)term.length() / (double)s.length() * (maxScore / 2.0));
                    }
                } else {
                    //otherwise give 1/4 the max score the result can have per term
                    score += (maxScore / 4.0) + ((double)term.length() / (double)s.length() * (maxScore / 4.0));
                }
            }

            //don't divide by 0
            if (termCount == 0) return 0;

            //get the average
            score = score / termCount;

            // The average per term, so adding terms that score well does not push a field past
            // maxScore.
            return score;
        }

        /**
         * Score the title of a result.
         * Simply calls {@link #scoreTerms(java.util.ArrayList, String, int)} with maxScore of 200.
         * @param terms The list of terms for this scoring
         * @param string The {@link String} to search against the query terms
         * @return The score the string received. A maximum of 200, or 0 if not all terms match
         */
        private double scoreTitle(ArrayList<String> terms, String string) {
            return scoreTerms(terms, string, 200);
        }

        /**
         * Score the metadata of a result.
         * Simply calls {@link #scoreTerms(java.util.ArrayList, String, int)} with maxScore of 50.
         * @param terms The list of terms for this scoring
         * @param string The {@link String} to search against the query terms
         * @return The score the string received. A maximum of 50, or 0 if not all terms match
         */
        private double scoreMetaData(ArrayList<String> terms, String string) {
            return scoreTerms(terms, string, 50);
        }


        /**
         * Builds one SELECT. The first clause is appended as is and each later one is prefixed
         * with OR, so the terms are ORed together after the base text that ends in WHERE.
         */
        private class QueryBuilder {
            private boolean firstAppend;
            StringBuilder query = new StringBuilder();
            public QueryBuilder(String base) {
                query.append(base);
                firstAppend = true;
            }
            /**
             * Example with two terms: "... WHERE  name LIKE ?  OR name LIKE ? ".
             */
            public void append(String append) {
                query.append(" ");
                if (firstAppend) {
                    firstAppend = false;
                    query.append(append);
                } else {
                    query.append("OR "+append);
                }
            }
            /**
             * The trailing UNION ALL lets the next section follow directly; getQuery(List) strips
             * a leftover one at the end of the statement.
             */
            public void addUnionAll() {
                query.append(" UNION ALL ");
            }
            public String getQuery() {
                return query.toString();
            }
        }        
    }
    /**
     * Shows searchResults directly, so the list, onItemClick and the count all index the same
     * sorted list.
     */
    public class FMSearchResultsAdapter extends BaseAdapter {
        /**
         * Sorting happens in place on the shared list, so positions used later by onItemClick
         * refer to this sorted order.
         */
        public FMSearchResultsAdapter() {

            //upon instantiation, make sure all items are sorted by score
            Collections.sort(searchResults);
        }

        @Override
        public int getCount() {
            return searchResults.size();
        }
        @Override
        public Object getItem(int position) {
            return searchResults.get(position);
        }
        @Override
        public long getItemId(int position) {
            // The position is used as the id; onItemClick also looks results up by position, not
            // by this id.
            return position;
        }
        /**
         * Reuses row views through a ListViewHolder stored as the view's tag. The disclosure icon
         * is loaded only when a row is first inflated, and recycled rows keep it.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ListViewHolder viewHolder;
            if (view == null) {
                viewHolder = new ListViewHolder();
                view = ListUtils.getSearchResultLayout(activity);
                viewHolder.listTitle = (TextView) view.findViewById(R.id.title);
                viewHolder.listCaption = (TextView) view.findViewById(R.id.caption);
                viewHolder.arrow = (ImageView) view.findViewById(R.id.arrow);

                imageLoader.displayImage(disclosureIconPath, viewHolder.arrow, imageDisplayOptions);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ListViewHolder) view.getTag();
             }

            // The caption is hidden when a result has no description, for example an exhibitor
            // without booth numbers.
            FMSearchResult r = searchResults.get(position);
            viewHolder.listTitle.setText(r.name);
            if (r.description != null) {
                viewHolder.listCaption.setText(r.description);
                viewHolder.listCaption.setVisibility(View.VISIBLE);
            } else {
                viewHolder.listCaption.setVisibility(View.GONE);
            }
            // The type label is looked up on each call rather than kept in the holder; its text
            // and colour come from doInBackground.
            TextView type = (TextView)view.findViewById(R.id.type);
            type.setText(r.typeText);
            type.setTextColor(r.typeColor);

            return view;
        }
    }
    /**
     * One scored row. type holds the raw key used for navigation, typeText the localized
     * upper-case label, and score the value the sort orders by.
     */
    private class FMSearchResult implements Comparable<FMSearchResult> {
        long id;
        double score;
        String name;
        String description;
        String type;
        String typeText;
        int typeColor;

        public FMSearchResult() {
            this.score = 0;
        }

        @Override
        public int compareTo(FMSearchResult another) {
            // Arguments are reversed so higher scores sort first, for example 150 before 120.
            int compareResult = Double.valueOf(another.score).compareTo(this.score);
            if (compareResult == 0) {
                // Equal scores also compare in reverse, so names run from Z to A: "Beta" comes
                // before "Alpha".
                compareResult = another.name.trim().compareTo(this.name.trim());
            }
            return compareResult;
        }
    }

    /**
     * Opens the detail screen for the tapped row, passing its database rowid as "id".
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long objectId) {
        FMSearchResult result = searchResults.get(position);
        String resultType = result.type;
        long id = result.id;

        Bundle args = new Bundle();
        args.putLong("id", id);

        Fragment fragment = null;

        if(resultType.equals(EXHIBITOR)) {
            fragment = new ExhibitorDetailFragment();
        } else if (resultType.equals(EVENT)) {
        	fragment = new EventDetailFragment();
        } else if (resultType.equals(SPEAKER)) {
            fragment = new SpeakerDetailFragment();
        } else if (resultType.equals(LOCALPLACE)) {
            fragment = new LocalPlaceDetailFragment();
        } else if (resultType.equals(PAPER)) {
            fragment = new AbstractDetailFragment();
        } else if (resultType.equals(PERSON)) {
            fragment = new PersonDetailFragment();
        } else if (resultType.equals(PRODUCT)) {
        	// Products get their own Bundle with the id, which is replaced by args when
        	// setArguments runs again below.
        	Bundle extras =  new Bundle();

            extras.putLong("id", id);
            fragment = new ProductDetailFragment();
        	fragment.setArguments(extras);
        } else if (resultType.equals(PLACE)) {
            // The places handler builds the fragment itself from the id; a null result launches
            // nothing.
            fragment = PlacesListFragment.handlePlacesAction(activity, id);
        } else if (resultType.equals(BOOK)) {
            fragment = new BookFragment();
        } else if (resultType.equals(ALERT)) {
            // The alert detail is told it is not shown in a sidebar.
            fragment = new AlertDetailFragment();
            args.putBoolean("inSidebar", false);
        } else if (resultType.equals(DAILY) || resultType.equals(DOCUMENT)) {
            fragment = new ShowDocumentsFragment();
        }
        // Nothing is launched for an unknown type or when the activity is missing or is not a
        // FragmentLauncher; otherwise the shared args are attached and the fragment is pushed onto
        // the panes.
        if ((fragment != null) && (activity != null) && (activity instanceof FragmentLauncher)) {
            fragment.setArguments(args);
            ((PanesActivity) activity).addFragment(this, fragment);
        }
    }

    /**
     * Builds a search fragment from action parameters. Only the "query" key is used, and init then
     * runs that query at once with the duplicate check turned on.
     */
    public static UniversalSearchFragment handleSearchFragmentAction(Context ctx, HashMap<String, String> paramaters) {
        UniversalSearchFragment searchFragment = new UniversalSearchFragment();
        
        if (paramaters.containsKey("query")) {
            Bundle args = new Bundle();
            args.putString("query", paramaters.get("query"));
            searchFragment.setArguments(args);
        }
        
        return searchFragment;
    }
}
