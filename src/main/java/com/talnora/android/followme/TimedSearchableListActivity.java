package com.talnora.android.followme;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;

import java.text.Normalizer;

/**
 * Activity twin of TimedSearchableListFragment: a list (layout generic_list_with_search) with a
 * search box whose text the subclass reads in filterList, and list sections built item by item
 * (set currentSection, ask isListItemInNewSection, then set previousSection).
 */
public abstract class TimedSearchableListActivity extends TimedDualPaneActivity {

	public static String defaultProfilePhoto = TimedSearchableListFragment.defaultProfilePhoto;
	protected String currentSection;
	protected String previousSection = TimedSearchableListFragment.FIRST_SECTION;
	private boolean normalizeSectionTitle = false;
	private String filterText = null;
	private EditText etSearchText;
	private Handler handler = new Handler();
	private Runnable delayedFilter = null;

	public abstract void filterList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list_with_search);
		getListView().setEmptyView(findViewById(android.R.id.empty));
		etSearchText = (EditText) findViewById(R.id.searchText);
		etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideKeyboard();
					filterList();
					return true;
				}
				return false;
			}
		});
		final int autoStartLength = ListUtils.getSearchAutoStartLength(this);
		final int autoStartDelay = ListUtils.getSearchAutoStartDelay(this);
		// Empty text, or text of at least autoStartLength characters, filters once typing has
		// paused for autoStartDelay ms.
		etSearchText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(final Editable e) {
				if (e.length() == 0 || e.length() >= autoStartLength) {
					handler.removeCallbacks(delayedFilter);
					delayedFilter = new Runnable() {
						public void run() {
							filterText = e.toString();
							filterList();
						}
					};
					handler.postDelayed(delayedFilter, autoStartDelay);
				}
			}
		});
	}

	public String getFilterText() {
		return filterText;
	}

	public void setSearchBoxHint(String searchName) {
		etSearchText.setHint(SyncEngine.localizeString(this, "Search") + " " + searchName);
	}

	public void setEmptyText(String text) {
		((TextView) findViewById(android.R.id.empty)).setText(text);
	}

	protected void resetSearchText() {
		handler.removeCallbacks(delayedFilter);
		filterText = null;
		etSearchText.setText("");
		hideKeyboard();
		filterList();
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etSearchText.getWindowToken(), 0);
	}

	public void resetPreviousSection() {
		previousSection = TimedSearchableListFragment.FIRST_SECTION;
	}

	/**
	 * False for the first item after resetPreviousSection. Titles the collator ranks equal but
	 * spelled differently stay in one section, whose title getSectionTitle then normalizes.
	 */
	public boolean isListItemInNewSection() {
		if (previousSection.equals(TimedSearchableListFragment.FIRST_SECTION)) {
			return false;
		}
		if (ListUtils.getCollator().compare(currentSection, previousSection) != 0) {
			return true;
		}
		if (!currentSection.equals(previousSection)) {
			normalizeSectionTitle = true;
		}
		return false;
	}

	/**
	 * previousSection, or with accents and anything but letters and digits dropped ("Éte-1" gives
	 * "Ete1") when its section mixed spellings.
	 */
	public String getSectionTitle() {
		if (!normalizeSectionTitle) {
			return previousSection;
		}
		normalizeSectionTitle = false;
		return Normalizer.normalize(previousSection, Normalizer.Form.NFD).replaceAll("[^\\p{L}\\p{Nd}]", "");
	}
}
