package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.gagohs2015.R;

import org.json.JSONObject;

import java.text.Collator;
import java.util.Map;

/**
 * Shared list rows and the styling of lists, menus and search bars from the theme's list and menu
 * metrics ("default" view). Colours are strings for Color.parseColor; a missing key leaves the
 * layout's own look.
 */
public class ListUtils {
	private static final float MIN_TEXT_DP = 10f;
	private static final float MAX_TEXT_DP = 26f;
	private static Collator collator;

	private static JSONObject metric(JSONObject metrics, String name) {
		return metrics == null ? null : metrics.optJSONObject(name);
	}

	private static JSONObject listMetric(Context ctx, String name) {
		return metric(SyncEngine.getListMetrics(ctx, "default"), name);
	}

	private static JSONObject menuMetric(Context ctx, String name) {
		return metric(SyncEngine.getMenuMetrics(ctx, "default"), name);
	}

	private static void applyBackground(View view, JSONObject metrics) {
		if (metrics != null && metrics.has("background-color")) {
			view.setBackgroundColor(Color.parseColor(metrics.optString("background-color")));
		}
	}

	private static View inflate(Context ctx, int layout, JSONObject style) {
		View view = LayoutInflater.from(ctx).inflate(layout, null);
		applyBackground(view, style);
		return view;
	}

	/** A list row (generic_list_row) with the row background of the list metrics. */
	public static View getListLayout(Context ctx) {
		return inflate(ctx, R.layout.generic_list_row, listMetric(ctx, "row"));
	}

	/** A menu row: list_complex_title and a disclosure arrow. */
	public static View getMenuLayout(Context ctx) {
		return inflate(ctx, R.layout.generic_menu_row, menuMetric(ctx, "row"));
	}

	/** A search result row: title, caption, type and arrow. */
	public static View getSearchResultLayout(Context ctx) {
		return inflate(ctx, R.layout.search_result_row, listMetric(ctx, "row"));
	}

	/** A section header row holding list_header_title. */
	public static View getListSeparator(Context ctx) {
		return inflate(ctx, R.layout.generic_list_separator, listMetric(ctx, "section-header"));
	}

	/** The list metrics' row separator colour, or null when the theme sets none. */
	public static Drawable getListSeparatorImage(Context ctx) {
		JSONObject separator = metric(listMetric(ctx, "row"), "separator");
		if (separator == null || !separator.has("color")) {
			return null;
		}
		return new ColorDrawable(Color.parseColor(separator.optString("color")));
	}

	public static DisplayImageOptions getListDisplayImageOptions() {
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
	}

	/** drawableRes stands in while loading, for an empty url and when loading fails. */
	public static DisplayImageOptions getListDisplayImageOptions(int drawableRes) {
		return getListDisplayImageOptions(drawableRes, drawableRes);
	}

	/** emptyRes shows while loading and for an empty url, failRes when loading fails. */
	public static DisplayImageOptions getListDisplayImageOptions(int emptyRes, int failRes) {
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.showImageOnLoading(emptyRes).showImageForEmptyUri(emptyRes)
				.showImageOnFail(failRes).build();
	}

	public static void applySearchBarMetrics(Context ctx, LinearLayout searchBar) {
		applyBackground(searchBar, listMetric(ctx, "table"));
	}

	public static void applySearchLayoutMetrics(Context ctx, RelativeLayout searchLayout, LinearLayout.LayoutParams params) {
		applyBackground(searchLayout, listMetric(ctx, "row"));
		searchLayout.setLayoutParams(params);
	}

	/** Colours the day picker (and its dateText) with the daypicker-normal theme variables. */
	public static void applyDatePickerMetrics(Context ctx, RelativeLayout dateLayout, LinearLayout.LayoutParams params) {
		Map<String, ThemeVariable> variables = SyncEngine.getThemeVariables(ctx);
		ThemeVariable bg = variables.get("daypicker-normal-bg");
		ThemeVariable fg = variables.get("daypicker-normal-fg");
		dateLayout.setBackgroundColor(bg != null ? Color.parseColor(bg.value) : Color.parseColor("#555555"));
		TextView dateText = (TextView) dateLayout.findViewById(R.id.dateText);
		if (dateText != null) {
			dateText.setTextColor(fg != null ? Color.parseColor(fg.value) : Color.WHITE);
		}
		dateLayout.setLayoutParams(params);
	}

	/** A menu item outside a list: menu row background, item-container side margins. */
	public static void applyMenuLayout(Context ctx, LinearLayout layout, LinearLayout.LayoutParams params) {
		applyBackground(layout, menuMetric(ctx, "row"));
		JSONObject padding = metric(menuMetric(ctx, "item-container"), "padding");
		if (padding != null) {
			int vertical = getVerticalMenuMargins(ctx);
			params.setMargins(padding.optInt("left"), vertical, padding.optInt("right"), vertical);
		}
		layout.setLayoutParams(params);
	}

	public static void applyMenuHeaderLayout(Context ctx, RelativeLayout header, LinearLayout.LayoutParams params) {
		applyBackground(header, menuMetric(ctx, "section-header"));
		header.setLayoutParams(params);
	}

	/** Table background colour and padding (plain ints, as the other table paddings). */
	public static void applyMenuMetrics(Context ctx, ListView lv, JSONObject tableMetrics) {
		applyBackground(lv, tableMetrics);
		JSONObject padding = metric(tableMetrics, "padding");
		if (padding != null) {
			lv.setPadding(padding.optInt("left"), padding.optInt("top"), padding.optInt("right"), padding.optInt("bottom"));
			lv.setClipToPadding(false);
		}
	}

	/** The row separator's colour and thickness (dp) become the list divider. */
	public static void setMenuRowSeparator(Context ctx, ListView lv, JSONObject rowMetrics) {
		JSONObject separator = metric(rowMetrics, "separator");
		if (separator != null) {
			lv.setDivider(new ColorDrawable(Color.parseColor(separator.optString("color"))));
			lv.setDividerHeight(Utils.dpToPx(ctx, separator.optInt("thickness")));
		}
	}

	/** The top and bottom margin of menu items: the item-container's top padding. */
	public static int getVerticalMenuMargins(Context ctx) {
		JSONObject padding = metric(menuMetric(ctx, "item-container"), "padding");
		return padding == null ? 0 : padding.optInt("top");
	}

	/** Keeps the text size, after font scaling, between MIN_TEXT_DP and MAX_TEXT_DP. */
	public static void enforceTextSizeLimits(Context ctx, TextView tv) {
		float density = ctx.getResources().getDisplayMetrics().density;
		float size = Math.max(MIN_TEXT_DP * density, Math.min(MAX_TEXT_DP * density, tv.getTextSize()));
		if (size != tv.getTextSize()) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	/** Compares section titles by base letter only, so "É" and "E" rank equal. */
	public static Collator getCollator() {
		if (collator == null) {
			collator = Collator.getInstance();
			collator.setStrength(Collator.PRIMARY);
		}
		return collator;
	}

	/** Typed characters needed before a search starts by itself. */
	public static int getSearchAutoStartLength(Context ctx) {
		return SyncEngine.getFeatureIntNamed(ctx, "searchAutoStartLength", 3);
	}

	/** Milliseconds after the last keystroke before a search starts by itself. */
	public static int getSearchAutoStartDelay(Context ctx) {
		return SyncEngine.getFeatureIntNamed(ctx, "searchAutoStartDelay", 500);
	}
}
