/*
 * Shows the exhibitor categories under one parent category and, on a tap, opens the exhibitor list
 * filtered to that category. The static helper separately chooses which exhibitors screen an
 * incoming action should open. onActivityCreated starts InitializeCategoriesTask. Its
 * doInBackground fills the fragment's metric, language and image-loader fields and builds the
 * adapter. Its onPostExecute then uses those fields on the UI thread to bind the list, the "all
 * exhibitors" row and the header. onPause stores the first visible row so the next bind can scroll
 * back to it.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.gagohs2015.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ExhibitorCategoryFragment extends TimedFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "ExhibitorCategoryFragment";
    private static final String CAPTION_CONTEXT = "Exhibitors";

    /**
     * One list row; nameTranslated already carries the exhibitor count suffix, so the adapter
     * shows it as is.
     */
    private static class ExhibitorCategory {
        long rowId;
        String name;
        String nameTranslated;
        int exhibitorCount;
    }

    String language;
    JSONObject menuMetrics;
    JSONObject rowMetrics;
    String disclosureIconPath;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageDisplayOptions;

    /**
     * First visible list row, saved in onPause and restored after the next bind; 0 means the top,
     * so no restore is done.
     */
    int scrollPosition = 0;

    public ExhibitorCategoryFragment() {
        super();
        fragmentTag = TAG;
    }

    /****
     * Picks the exhibitors fragment to show for the given action parameters.
     ****/
    public static TimedFragment handleExhibitorsFragmentAction(Context ctx, HashMap<String, String> parameters) {
        // The branches are checked in order: category, then location, then exhibitor, then the
        // default choice. The first matching key wins even if several are present.
        Bundle args = new Bundle();
        TimedFragment manualOverrideFragment;

        //Check if we are looking for a list from a category, location, or specific exhibitor
        if (parameters.containsKey("category")) {
            //pull up category list for the category
            long rowid = 0;
            // An unknown serverId leaves rowid at 0, and the list fragment is still opened with
            // categoryId 0.
            Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM categories WHERE serverId = ?", new String[] { parameters.get("category") });
            if (c.moveToFirst()) { rowid = c.getLong(0); }
            c.close();
            manualOverrideFragment = new ExhibitorsListFragment();
            args.putLong("categoryId", rowid);
            manualOverrideFragment.setArguments(args);
        } else if (parameters.containsKey("location")) {
            //pull up a list for the location
            long rowid = 0;
            // As with categories, an unmatched location serverId yields locationId 0 rather than
            // an error.
            Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM places WHERE serverId = ?", new String[] { parameters.get("location") });
            if (c.moveToFirst()) { rowid = c.getLong(0); }
            c.close();
            manualOverrideFragment = new ExhibitorsListFragment();
            args.putLong("locationId", rowid);
            manualOverrideFragment.setArguments(args);
        } else {
            // The detail screen is returned only when the exhibitor row exists; otherwise control
            // falls through to the default choice below.
            if (parameters.containsKey("exhibitor")) {
                //pull up detail for the exhibitor
                Cursor cur = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM exhibitors WHERE serverId = ?", new String[] { parameters.get("exhibitor") });
                if (cur.moveToFirst()) {
                    manualOverrideFragment = new ExhibitorDetailFragment();
                    args.putLong("id", cur.getLong(0));
                    manualOverrideFragment.setArguments(args);
                    cur.close();
                    return manualOverrideFragment;
                }
                cur.close();
            }

            // If no parameters are set, use default behavior
            Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT placeId FROM booths INNER JOIN boothExhibitors ON booths.rowid = boothExhibitors.boothId WHERE boothExhibitors.exhibitorId IS NOT NULL LIMIT 2", null);
            // The outer check asks whether any exhibitor is linked to a non-hidden category. The
            // cursor counts distinct places holding exhibitor booths, and LIMIT 2 caps its count
            // at 2. For example, booths at three places give a count of 2, so the launcher is
            // chosen. A single place gives the category list, and no visible categories give the
            // plain exhibitor list. Each branch closes the cursor itself.
            if (FMDatabase.queryHasResults(ctx, "SELECT exhibitorCategories.rowid FROM exhibitorCategories INNER JOIN categories ON exhibitorCategories.categoryId = categories.rowId AND categories.hide = 0 LIMIT 0,1", null)) {
                if (c.getCount() > 1) {
                    c.close();
                    manualOverrideFragment = new ExhibitorLauncherFragment();
                } else {
                    c.close();
                    manualOverrideFragment = new ExhibitorCategoryFragment();
                }
            } else {
                c.close();
                manualOverrideFragment = new ExhibitorsListFragment();
            }
        }
    	return manualOverrideFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout id is handed to the TimedFragment overload that inflates it and sets
        // parentView, which later lookups depend on.
        return onCreateView(inflater, container, savedInstanceState, R.layout.exhibitor_categories);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The task is started here rather than in onCreateView because it needs both activity and
        // the inflated parentView.
        init();
    }

    @Override
    public void onPause() {
        super.onPause();
        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        // Saved so that onPostExecute can call setSelectionFromTop when the view is rebuilt.
        scrollPosition = lv.getFirstVisiblePosition();
    }

    private void init() {

        (new InitializeCategoriesTask()).execute();

    }

    /**
     * Each item id is the category's rowid. The ListView passes it to onItemClick, which forwards
     * it as categoryId.
     */
    private class ExhibitorCategoriesAdapter extends BaseAdapter {
        Context ctx;
        ArrayList<ExhibitorCategory> categories;

        public ExhibitorCategoriesAdapter(Context ctx, ArrayList<ExhibitorCategory> categories) {
            this.ctx = ctx;
            this.categories = categories;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return categories.get(position).rowId;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ListViewHolder holder;
            // Only newly inflated rows load the disclosure icon, because it is the same for every
            // row; recycled rows keep theirs through the ListViewHolder tag.
            if (view == null) {
                view = ListUtils.getMenuLayout(ctx);
                holder = new ListViewHolder();

                holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);

                holder.arrow = (ImageView) view.findViewById(R.id.arrow);
                // imageLoader, disclosureIconPath and imageDisplayOptions are set in
                // doInBackground before this adapter is created, so they are ready here.
                imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);

                view.setTag(holder);
            } else {
                holder = (ListViewHolder) view.getTag();
            }
            ExhibitorCategory category = categories.get(position);
            holder.listTitle.setText(category.nameTranslated);
            return view;
        }
    }

    private class InitializeCategoriesTask extends AsyncTask<Void, Void, ListAdapter> {
        /**
         * Stays 0 when no "parentId" argument is given, which selects categories whose parentid is
         * 0.
         */
        private long parentId = 0;
        String allExhibitorsText;
        String browseByText;
        Drawable listSeparatorImage;

        @Override
        protected ListAdapter doInBackground(Void... params) {
            setActionBarTitle(SyncEngine.localizeString(activity, "Exhibitors", "Exhibitors", CAPTION_CONTEXT));
            setTimedAction("Exhibitor Categories");
            language = SyncEngine.getLanguage(activity);
            menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
            rowMetrics = menuMetrics.optJSONObject("row");
            imageLoader = ImageLoader.getInstance();
            imageDisplayOptions = ListUtils.getListDisplayImageOptions();
            disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));
            Bundle extras = getArguments();
            if (extras != null && extras.containsKey("parentId")) {
                parentId = extras.getLong("parentId");
            }

            ArrayList<ExhibitorCategory> categories = new ArrayList<ExhibitorCategory>();
            // Only non-hidden categories with at least one exhibitor are listed, sorted
            // case-insensitively through upper(name).
            Cursor cat = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid as _id, name, exhibitorCount FROM categories WHERE parentid = ? AND exhibitorCount > 0 and hide = 0 ORDER BY upper(name)", new String[] { Long.toString(parentId) } );
            while (cat.moveToNext()) {
                ExhibitorCategory category = new ExhibitorCategory();
                category.rowId = cat.getLong(0);
                category.name = cat.getString(1);
                // The label is the translated name plus the count, for example "Food (12)". The
                // rowid is passed as a string as the translation key.
                category.nameTranslated = Utils.getCategoryTranslation(activity, "name", cat.getString(1), language, cat.getString(0)) + " (" + cat.getString(2) + ")";
                categories.add(category);
            }
            cat.close();

            // Localized texts and the separator image are prepared here and kept in fields for
            // onPostExecute to use.
            allExhibitorsText = SyncEngine.localizeString(activity, "All %%Exhibitors%%", "All %%Exhibitors%%", CAPTION_CONTEXT);
            browseByText = SyncEngine.localizeString(activity, "Browse by %%Category%%", "Browse by %%Category%%", CAPTION_CONTEXT);
            listSeparatorImage = ListUtils.getListSeparatorImage(activity);

            return new ExhibitorCategoriesAdapter(activity, categories);
        }

        @Override
        public void onPostExecute(ListAdapter adapter) {
            // Runs on the UI thread, after doInBackground has set menuMetrics, rowMetrics and the
            // image fields.
            ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(ExhibitorCategoryFragment.this);
            // Restores the row recorded in onPause, so returning to this screen keeps the user's
            // place.
            if (scrollPosition > 0) {
                lv.setSelectionFromTop(scrollPosition, 0);
            }
            ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
            ListUtils.applyMenuMetrics(activity, lv, menuMetrics.optJSONObject("table"));

            // The "all exhibitors" row sits outside the ListView. Tapping it opens
            // ExhibitorsListFragment with no arguments, so the list is not filtered.
            LinearLayout allExhibitors = (LinearLayout) findViewById(R.id.allExhibitorsButton);
            allExhibitors.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment f = new ExhibitorsListFragment();
                    if (activity != null && activity instanceof FragmentLauncher) {
                        ((PanesActivity) activity).addFragment(ExhibitorCategoryFragment.this, f);
                    }
                }
            });
            LinearLayout.LayoutParams menuLayoutPrams;
            // Existing layout params are reused; only a view without any gets MATCH_PARENT width
            // and WRAP_CONTENT height.
            if (allExhibitors.getLayoutParams()!=null) {
                menuLayoutPrams = (LinearLayout.LayoutParams) allExhibitors.getLayoutParams();
            } else {
                menuLayoutPrams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
            }
            ListUtils.applyMenuLayout(activity, allExhibitors, menuLayoutPrams);
            TextView title = (TextView) allExhibitors.findViewById(R.id.list_complex_title);
            title.setText(allExhibitorsText);

            ImageView disclosureIcon = (ImageView) allExhibitors.findViewById(R.id.arrow);
            imageLoader.displayImage(disclosureIconPath, disclosureIcon, imageDisplayOptions);

            RelativeLayout groupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);
            LinearLayout.LayoutParams layoutParams;
            if (groupsHeader.getLayoutParams()!=null) {
                layoutParams = (LinearLayout.LayoutParams) groupsHeader.getLayoutParams();
            } else {
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
            }
            ListUtils.applyMenuHeaderLayout(activity, groupsHeader, layoutParams);

            TextView browse = (TextView) groupsHeader.findViewById(R.id.list_header_title);
            browse.setText(browseByText);
            int verticalPadding = ListUtils.getVerticalMenuMargins(activity);
            // Horizontal margins come from the menu item-container padding and vertical ones from
            // ListUtils. setLayoutParams then applies them.
            JSONObject padding = menuMetrics.optJSONObject("item-container").optJSONObject("padding");
            layoutParams.setMargins(padding.optInt("left"), verticalPadding, padding.optInt("right"), verticalPadding);
            groupsHeader.setLayoutParams(layoutParams);

            //Styling
            JSONObject listMetrics = SyncEngine.getListMetrics(activity, "default");
            JSONObject listRowMetrics = listMetrics.optJSONObject("row");
            // A custom divider is set only when the list metrics define a row separator. Its
            // colour string goes through Color.parseColor, and its thickness is converted from dp
            // to pixels.
            if (listRowMetrics != null && listRowMetrics.has("separator")) {
                JSONObject separator = listRowMetrics.optJSONObject("separator");
                ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
                lv.setDivider(color);
                lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness"))); 
            }

            // The help trigger fires only after the screen is fully bound.
            helpManager.trigger("ch_tmpl_exhibitors_menu");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // id is the category rowid supplied by ExhibitorCategoriesAdapter.getItemId.
        Fragment f = new ExhibitorsListFragment();
        Bundle args = new Bundle();
        args.putLong("categoryId", id);
        f.setArguments(args);
        // The new pane is added only when the host activity implements FragmentLauncher; it is
        // then driven as a PanesActivity.
        if (activity != null && activity instanceof FragmentLauncher) {
            ((PanesActivity) activity).addFragment(this, f);
        }
        parent.clearFocus();
    }
}
