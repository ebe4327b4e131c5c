/*
 * Abstract list fragment that adds a search box, a global-search banner, section-header tracking
 * and a list-invalidation listener on top of TimedFragment. onCreateView calls initSearch, which
 * wires a delayed text watcher. When it fires, the watcher stores filterText, calls the subclass's
 * filterList, and then handleSearch shows or hides the banner. Once the view exists, subclasses
 * call one of the initSearchUI overloads to set titles, hints and the keyboard search action.
 * While building rows they set currentSection and call isListItemInNewSection, getSectionTitle and
 * resetPreviousSection. setupBroadcastListener registers a receiver that sets listInvalidated for
 * matching INVALIDATE_LIST broadcasts; onResume re-registers it and onDestroy unregisters it.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;

import java.text.Normalizer;

import org.json.JSONObject;

public abstract class TimedSearchableListFragment extends TimedFragment {

	/**
	 * Action of the local broadcasts this fragment listens for; the intent's "list" extra decides
	 * which fragment marks itself invalidated.
	 */
	public static final String INVALIDATE_LIST = "invalidateList";
	EditText etSearchText;
	protected RelativeLayout searchLayout;
	/**
	 * Current query, null when no search has run or after resetSearchText. It is written only by
	 * the delayed text-watcher runnable and by resetSearchText, and subclasses read it through
	 * getFilterText inside filterList.
	 */
	private String filterText = null;	
	private String listName;
	private String searchBoxHint;
	private boolean globalSearchEnabled = false;
	/**
	 * Tapping the banner with a non-empty query launches "<scheme>://search?query=<encoded query>"
	 * through PanesURILauncher; with no query the tap does nothing.
	 */
	private View.OnClickListener universalSearchListener = new View.OnClickListener () {

		public void onClick(View v) {
			if (filterText != null && filterText.length() > 0) {
				PanesURILauncher.launchUri(activity, Uri.parse(
						SyncEngine.urlscheme(activity) + "://search?query=" + Uri.encode(filterText)), TimedSearchableListFragment.this);
			}
		}
	};
	int scrollPosition = 0;
	/**
	 * Results separator looked up in initSearch; it may be null, so every use checks for null
	 * first.
	 */
	View separator = null;
	String currentSection; // Used by each subclass to store the section of the current list item
	/**
	 * Section of the last row seen; the FIRST_SECTION marker means no row has been compared yet.
	 */
	String previousSection = FIRST_SECTION;
	static final String FIRST_SECTION = "firstSection";
	boolean shouldNormalize = true;
	/**
	 * Static, so the flag is shared across all instances of every subclass; isListItemInNewSection
	 * sets it and the next getSectionTitle call clears it.
	 */
	private static boolean normalizeSectionTitle = false;
	
	public static String defaultProfilePhoto = "drawable://2130837698";
	  
	/**
	 * Uses the layout that contains the search views; a layout passed to the four-argument
	 * overload must also contain them, because initSearch looks them up.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, 
			Bundle savedInstanceState) {
		return onCreateView(inflater, parent, savedInstanceState, R.layout.generic_list_with_search);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, 
			Bundle savedInstanceState, int res) {
		View v = super.onCreateView(inflater, parent, savedInstanceState, res);

		// initSearch runs on each onCreateView, so a recreated view's search box is wired too.
		initSearch();

		return v;
	}
	
	public String getFilterText() {
		return filterText;
	}
	
	/**
	 * The stored hint is also what initSearchUI prefers later, so this may be called before the
	 * EditText exists; the immediate update happens only if it does.
	 */
	public void setSearchBoxHint(String searchName) {
		searchBoxHint = searchName;
		updateSearchBoxHint();
	}
	
	/**
	 * Posts to the UI thread, so this may be called from any thread.
	 */
	public void updateSearchBoxHint() {
		if(etSearchText != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					etSearchText.setHint(searchBoxHint);
				}
			});
		}
	}	

	/**
	 * Clearing filterText before filterList makes the subclass rebuild the unfiltered list, and
	 * handleSearch then hides the banner; the EditText's text is not changed here.
	 */
	protected void resetSearchText() {
		filterText = null;
		hideKeyboard();
		filterList();
		handleSearch();
	}
	
	/**
	 * Runs only after setupBroadcastListener has set listName; unregistering first keeps a single
	 * registration of the receiver across repeated resumes.
	 */
	public void onResume() {
		super.onResume();
		if(listName != null) {
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
			LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
					new IntentFilter(INVALIDATE_LIST));	
		}
	}

	public abstract void filterList();

	/**
	 * When global search is disabled this does nothing, because initSearch has already hidden the
	 * banner and separator.
	 */
	private void handleSearch() {
		if (globalSearchEnabled) {
			if (filterText != null && filterText.length() > 0) {
				searchLayout.setVisibility(RelativeLayout.VISIBLE);
				if (separator != null)
					separator.setVisibility(View.VISIBLE);
			}
			else {
				searchLayout.setVisibility(RelativeLayout.GONE);
				if (separator != null)
					separator.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The hint comes from searchBoxHint if set, otherwise from the localized timed-action name;
	 * parentView and searchLayout must already be set, so call this after onCreateView.
	 */
	protected void initSearchUI() {
		String searchName = null;
		if (searchBoxHint != null) {
			searchName = searchBoxHint;
		}
		
		if(searchName == null) { 
			if(getTimedAction() != null) {
				searchName = SyncEngine.localizeString(activity, getTimedAction());
			}
		}		

		searchLayout.setMinimumHeight(50);
		TextView searchLayoutTitleTv = ((TextView)searchLayout.findViewById(R.id.search_layout_title));
		searchLayoutTitleTv.setText(SyncEngine.localizeString(activity, "Searching") + " "+searchName);
		TextView searchLayoutCaptionTv = ((TextView) searchLayout.findViewById(R.id.search_layout_caption));
		searchLayoutCaptionTv.setText(SyncEngine.localizeString(activity, "Tap here to search across all data"));
		
		etSearchText = (EditText) parentView.findViewById(R.id.searchText);
		etSearchText.setHint(SyncEngine.localizeString(activity, "Search") + " " + searchName);

		etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				
				// Only the keyboard's search action filters immediately; returning false for other
				// actions leaves them to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideKeyboard();
					filterList();
					handled = true;
				}
				
				return handled;
			}
		});
		setEmptyText(searchName);
	}
	
	/**
	 * A soft back press while the search box has focus only drops focus and the keyboard; hardware
	 * presses and unfocused cases go to the parent.
	 */
	public void onBackPressed(boolean hardwarePressed) {
		if (etSearchText.hasFocus() && !hardwarePressed) {
			etSearchText.clearFocus();
			this.hideKeyboard();
		} else
			super.onBackPressed(hardwarePressed);                  
	}
	
	/**
	 * Does the same as initSearchUI() without setEmptyText, then styles the search bar and
	 * separator from rootMetrics. It expects rootMetrics.row.separator to hold a "thickness" in dp
	 * and a "color" accepted by Color.parseColor.
	 */
	protected void initSearchUI(JSONObject rootMetrics) {
		String searchName = null;
		if (searchBoxHint != null) {
			searchName = searchBoxHint;
		}
		
		if(searchName == null) { 
			if(getTimedAction() != null) {
				searchName = SyncEngine.localizeString(activity, getTimedAction());
			}
		}		

		searchLayout.setMinimumHeight(50);
		TextView searchLayoutTitleTv = ((TextView)searchLayout.findViewById(R.id.search_layout_title));
		searchLayoutTitleTv.setText(SyncEngine.localizeString(activity, "Searching") + " "+searchName);
		TextView searchLayoutCaptionTv = ((TextView) searchLayout.findViewById(R.id.search_layout_caption));
		searchLayoutCaptionTv.setText(SyncEngine.localizeString(activity, "Tap here to search across all data"));
		
		etSearchText = (EditText) parentView.findViewById(R.id.searchText);
		etSearchText.setHint(SyncEngine.localizeString(activity, "Search") + " " + searchName);
		etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideKeyboard();
					filterList();
					handled = true;
				}
				return handled;
			}
		});	
		
		LinearLayout searchColor = (LinearLayout)parentView.findViewById(android.support.v7.appcompat.R.id.search_bar);
		ListUtils.applySearchBarMetrics(activity, searchColor);
		
		// Metrics for separator
		View separator = parentView.findViewById(R.id.search_separator);
		separator.setVisibility(View.VISIBLE);
		JSONObject rowMetrics = rootMetrics.optJSONObject("row");
		JSONObject separatorMetrics = rowMetrics.optJSONObject("separator");
		LinearLayout.LayoutParams params;
		// Existing params are cast to LinearLayout.LayoutParams, so the separator's parent must be
		// a LinearLayout.
		if(separator.getLayoutParams() != null) {
			params = (LinearLayout.LayoutParams) separator.getLayoutParams();
		} else {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		}

		// optInt yields 0 when "thickness" is missing, which gives a zero-height separator.
		int height =  Utils.dpToPx(activity, separatorMetrics.optInt("thickness"));
		params.height = height;
		separator.setLayoutParams(params);
		separator.setBackgroundColor(Color.parseColor(separatorMetrics.optString("color")));		
		
		// Any scroll-state change, including the start of a drag, hides the keyboard.
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				hideKeyboard();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) { }
		});
		getListView().setFastScrollEnabled(true);
	}
	
	/**
	 * The caller sets currentSection before calling and advances previousSection itself
	 * afterwards; this method only compares. Sections that are collator-equal but differ as
	 * strings stay in one section and flag the title for normalization.
	 */
	public boolean isListItemInNewSection() {
		boolean newSection = false;
		if (previousSection.equals(FIRST_SECTION))
			;
		else {
			if (ListUtils.getCollator().compare(currentSection, previousSection) != 0)
				newSection = true;
			if (shouldNormalize && !newSection) { 
				if (!currentSection.equals(previousSection))
					normalizeSectionTitle = true;
			}
		}
		return newSection;
	}
	
	/**
	 * Returns the title of the section that just ended. When flagged, NFD splits an accented
	 * letter into its base letter plus a combining mark, and the regex then drops everything but
	 * letters and decimal digits, so "É-1" becomes "E1". On FROYO and below only the stripping
	 * runs, so accents remain.
	 */
	public String getSectionTitle() {
		String title = previousSection;
		if (normalizeSectionTitle) {
			normalizeSectionTitle = false;
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				// API level 9
				title = Normalizer.normalize(previousSection, Normalizer.Form.NFD);
				title = title.replaceAll("[^\\p{L}\\p{Nd}]", "");
			} else {
				title = previousSection;
				title = title.replaceAll("[^\\p{L}\\p{Nd}]", "");
			}
		}
		return title;
	}
	
	/**
	 * Call before each list rebuild so the first row does not compare against the last section of
	 * the previous pass.
	 */
	public void resetPreviousSection() {
		previousSection = FIRST_SECTION;
	}

    protected ListAdapter getListAdapter() {
        return getListView().getAdapter();
    }
    
    /**
     * Keeps the empty view's visibility in step with the new adapter.
     */
    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
        updateEmptyTextView(adapter);
    }
    
    protected ListView getListView() {
        return (ListView) this.findViewById(android.R.id.list);
    }
    
    /**
     * Without an empty view nothing changes; a null adapter counts as empty.
     */
    protected void updateEmptyTextView(ListAdapter adapter) {
        View view = this.findViewById(android.R.id.empty);
        if (view == null) {
        }
        else if (adapter == null || adapter.getCount() == 0) {
            view.setVisibility(View.VISIBLE);
        }
        else {
            view.setVisibility(View.GONE);
        }
    }
    protected void setEmptyText(String configItem) {
        TextView tv = (TextView)parentView.findViewById(android.R.id.empty);
        tv.setText(SyncEngine.localizeString(activity, "There are no") + " " + configItem);
    }

	private void initSearch() {
		// Decides whether the global-search banner is wired up or hidden for the life of this
		// view.
		globalSearchEnabled = SyncEngine.isFeatureEnabled(activity, 
				"globalSearch", true);
		searchLayout = (RelativeLayout) parentView.findViewById(R.id.search_layout);
		
		try {
			separator = parentView.findViewById(R.id.results_separator);
		} catch(Exception e) {
			e.printStackTrace();
		}

		if (globalSearchEnabled) {
			searchLayout.setOnClickListener(universalSearchListener);
			
			LinearLayout.LayoutParams params;
			// The cast requires searchLayout's parent to be a LinearLayout.
			if(searchLayout.getLayoutParams() != null) {
				params = (LinearLayout.LayoutParams) searchLayout.getLayoutParams();
			} else {
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			
			// Top and bottom banner margins come from the "default" list metrics at table.padding.
			JSONObject searchMetrics = SyncEngine.getListMetrics(activity, "default");
			JSONObject tableMetrics = searchMetrics.optJSONObject("table");
			JSONObject tablePaddingMetrics = tableMetrics.optJSONObject("padding");
			params.setMargins(0, tablePaddingMetrics.optInt("top"), 0, tablePaddingMetrics.optInt("bottom"));
			
			ListUtils.applySearchLayoutMetrics(activity, searchLayout, params);
			
		} else {
			searchLayout.setVisibility(RelativeLayout.GONE);
			if (separator != null)
				separator.setVisibility(View.GONE);
		}

		etSearchText = (EditText) parentView.findViewById(R.id.searchText);

		// Both values are read once per view creation and captured by the watcher below.
		final int searchAutoStartLength = ListUtils.getSearchAutoStartLength(activity);
		final int searchAutoStartDelay = ListUtils.getSearchAutoStartDelay(activity);
		
		etSearchText.addTextChangedListener(new TextWatcher() {
			
			// Created on the thread running initSearch, so the delayed runnables run on that
			// thread.
			Handler handler = new Handler();
			Runnable delayedAction = null;
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// With, say, a start length of 3 and a delay of 500 ms, typing "a" and "ab" schedules
			// nothing. "abc" schedules a filter 500 ms later, and "abcd" typed within that time
			// cancels and reschedules it, so filterList runs once. Clearing the box also schedules
			// a run, which restores the full list.
			public void afterTextChanged(final Editable e) {					
				if (e.toString().length() == 0 || e.toString().length() >= searchAutoStartLength) {
					if (delayedAction != null)
						handler.removeCallbacks(delayedAction);
					
					delayedAction = new Runnable() {
						public void run() {
							TimedSearchableListFragment.this.filterText = e.toString();
							TimedSearchableListFragment.this.filterList();
							TimedSearchableListFragment.this.handleSearch();
						}
					};
					
					handler.postDelayed(delayedAction, searchAutoStartDelay);
				}
			}		
		});
	}
	
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Sets the flag that isInitialized reports.
	 */
	@Override
	protected void initializationComplete() {
		fragmentInitialized = true;
	}
	
	private boolean fragmentInitialized = false;
	
	private boolean isInitialized() {
		return fragmentInitialized;
	}
	
	// Call this from your initialization method if you wish to hide the search UI
	protected void hideSearchUI() {
		if(searchLayout != null) {
			searchLayout.setVisibility(RelativeLayout.GONE);
		}
		View searchBar = findViewById(android.support.v7.appcompat.R.id.search_bar);
		if(searchBar != null) {
			searchBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Setting listName here also turns on re-registration in onResume.
	 */
	protected void setupBroadcastListener(String list) {
		listName = list;
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
				new IntentFilter(INVALIDATE_LIST));	
	}
	
	/**
	 * Set by the receiver and never cleared in this class, so subclasses must check and reset it.
	 */
	boolean listInvalidated = false;
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both the action and the "list" extra must match before the list is marked
			// invalidated.
			if(intent.getAction().equals(INVALIDATE_LIST)) {
				if(intent.getExtras().getString("list").equals(listName)) {
					listInvalidated = true;
				}
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering here leaves the broadcast manager holding no reference to this fragment.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);	
	}

}
