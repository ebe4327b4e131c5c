/*
 * Picks and shows exhibitor screens from action parameters keyed by server ids. Each handler turns
 * a "category", "location" or "exhibitor" server id into a local SQLite rowid. The Intent handlers
 * hand that rowid to this activity as an extra, and the fragment handler hands it to a new
 * fragment as an argument. When no usable key is given, the choice depends on two things: whether
 * any exhibitor categories exist, and whether exhibitor booths lie in more than one place. That
 * choice is a launcher, the category list or the plain exhibitor list. On a fresh start the
 * activity turns its Intent extras into one or two fragments and adds them as panes.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ExhibitorsActivity extends FMPanesActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragments are built only on a fresh start, not when the activity is restored from saved
        // state.
        if (savedInstanceState == null) {
            new LoadExhibitorsTask().execute();
        }
    }

	public static Intent handleExhibitorsAction(Context ctx, HashMap<String, String> parameters) {
		Intent i;
        if (parameters.containsKey("category")) {
            // Stays 0 when no category has that serverId, so the extra is always present even for
            // an unknown id.
            long rowid = 0;
            Cursor c = FMDatabase.getDatabase(ctx).rawQuery(
                    "SELECT rowid FROM categories WHERE serverId = ?",
                    new String[] {parameters.get("category")});
            if (c.moveToFirst()) {
                rowid = c.getLong(0);
            }
            i = new Intent(ctx, ExhibitorsActivity.class);
            i.putExtra("categoryId", rowid);
            c.close();
        } else if (parameters.containsKey("location")) {
            long rowid = 0;
            Cursor c = FMDatabase.getDatabase(ctx).rawQuery(
                    "SELECT rowid FROM places WHERE serverId = ?",
                    new String[] {parameters.get("location")});
            if (c.moveToFirst()) {
                rowid = c.getLong(0);
            }
            i = new Intent(ctx, ExhibitorsActivity.class);
            i.putExtra("locationId", rowid);
            c.close();
        } else {
            // Shortcut to exhibitor category or booths in ExhibitorLauncherActivity
            String boothMap = "SELECT DISTINCT placeId FROM booths INNER JOIN boothExhibitors ON booths.rowid = boothExhibitors.boothId WHERE boothExhibitors.exhibitorId IS NOT NULL LIMIT 2";
            Cursor c = FMDatabase.getDatabase(ctx).rawQuery(boothMap, null);
            // Example: booths in places A and B give a count of 2, which opens the launcher if
            // categories exist; with only place A the count is 1 and the code falls through to the
            // category fragment.
            if (FMDatabase.queryHasResults(ctx, "SELECT rowid FROM exhibitorCategories LIMIT 0,1", null) && c.getCount() > 1) {
                c.close();
                i = new Intent(ctx, ExhibitorLauncherActivity.class);
            } else {
                c.close();
                if (FMDatabase.queryHasResults(ctx, "SELECT rowid FROM exhibitorCategories LIMIT 0,1", null)) {
                    i = new Intent(ctx, ExhibitorsActivity.class);
                    i.putExtra("fragment", "ExhibitorCategoryFragment");
                } else if (parameters.containsKey("exhibitor")) {
                    Cursor cur = FMDatabase.getDatabase(ctx).rawQuery(
                            "SELECT rowid FROM exhibitors WHERE serverId = ?",
                            new String[] {parameters.get("exhibitor")});
                    if (cur.moveToFirst()) {
                        i = new Intent(ctx, ExhibitorsActivity.class);
                        i.putExtra("id", cur.getLong(0));
                        cur.close();
                        // Returns early so the detail "id" extra is kept; an unknown exhibitor
                        // falls back to the plain list Intent below.
                        return i;
                    }
                    cur.close();
                    i = new Intent(ctx, ExhibitorsActivity.class);
                } else {
                    i = new Intent(ctx, ExhibitorsActivity.class);
                }
            }
        }
		return i;
	}
	
	public static Intent handleExhibitorAction(Context ctx, HashMap<String, String> parameters) {
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery(
                "SELECT rowid FROM exhibitors WHERE serverId = ?",
                new String[] {parameters.get("exhibitor")});
        // Stays null when no exhibitor has the given serverId, so callers must handle a null
        // Intent.
        Intent i = null;
        if (!c.moveToFirst()) {
            c.close();
        } else {
            i = new Intent(ctx, ExhibitorsActivity.class);
            i.putExtra("id", c.getLong(0));
            c.close();
        }
        
        return i;
    }
	
	/**
	 * Mirrors handleExhibitorsAction but returns a fragment for embedding. An exhibitor key is
	 * checked here regardless of categories, and an unknown exhibitor gets the same fallback as no
	 * key at all. The fallback fragments get no arguments.
	 */
	public static TimedFragment handleExhibitorsFragmentAction(Context ctx, HashMap<String, String> parameters) {
	    Bundle b = new Bundle();
        TimedFragment f;
        if (parameters.containsKey("category")) {
            long rowid = 0;
            Cursor c = FMDatabase.getDatabase(ctx).rawQuery(
                    "SELECT rowid FROM categories WHERE serverId = ?",
                    new String[] {parameters.get("category")});
            if (c.moveToFirst()) {
                rowid = c.getLong(0);
            }
            f = new ExhibitorsListFragment();
            b.putLong("categoryId", rowid);
            c.close();
            f.setArguments(b);
        } else if (parameters.containsKey("location")) {
            long rowid = 0;
            Cursor c = FMDatabase.getDatabase(ctx).rawQuery(
                    "SELECT rowid FROM places WHERE serverId = ?",
                    new String[] {parameters.get("location")});
            if (c.moveToFirst()) {
                rowid = c.getLong(0);
            }
            f = new ExhibitorsListFragment();
            b.putLong("locationId", rowid);
            c.close();
            f.setArguments(b);
        } else if(parameters.containsKey("exhibitor")) {
            Cursor cur = FMDatabase.getDatabase(ctx).rawQuery(
                    "SELECT rowid FROM exhibitors WHERE serverId = ?",
                    new String[] {parameters.get("exhibitor")});
            if (cur.moveToFirst()) {
                f = new ExhibitorDetailFragment();
                b.putLong("id", cur.getLong(0));
                f.setArguments(b);
                cur.close();
            } else {
                cur.close();
                // Shortcut to exhibitor category or booths in ExhibitorLauncherFragment
                String boothMap = "SELECT DISTINCT placeId FROM booths INNER JOIN boothExhibitors ON booths.rowid = boothExhibitors.boothId WHERE boothExhibitors.exhibitorId IS NOT NULL LIMIT 2";
                Cursor c = FMDatabase.getDatabase(ctx).rawQuery(boothMap, null);
                // Unlike the Intent variant, this counts only categories whose hidden flag is 0,
                // so exhibitors whose categories are all hidden lead to the plain list.
                if (FMDatabase.queryHasResults(ctx, "SELECT exhibitorCategories.rowid FROM exhibitorCategories INNER JOIN categories ON exhibitorCategories.categoryId = categories.rowId AND categories.hidden = 0 LIMIT 0,1", null)) {
                    if (c.getCount() > 1) {
                        c.close();
                        f = new ExhibitorLauncherFragment();
                    } else {
                        c.close();
                        f = new ExhibitorCategoryFragment();
                    }
                } else {
                    c.close();
                    f = new ExhibitorsListFragment();
                }
            }
        } else {
            // Shortcut to exhibitor category or booths in ExhibitorLauncherFragment
            String boothMap = "SELECT DISTINCT placeId FROM booths INNER JOIN boothExhibitors ON booths.rowid = boothExhibitors.boothId WHERE boothExhibitors.exhibitorId IS NOT NULL LIMIT 2";
            Cursor c = FMDatabase.getDatabase(ctx).rawQuery(boothMap, null);
            if (FMDatabase.queryHasResults(ctx, "SELECT exhibitorCategories.rowid FROM exhibitorCategories INNER JOIN categories ON exhibitorCategories.categoryId = categories.rowId AND categories.hidden = 0 LIMIT 0,1", null)) {
                if (c.getCount() > 1) {
                    c.close();
                    f = new ExhibitorLauncherFragment();
                } else {
                    c.close();
                    f = new ExhibitorCategoryFragment();
                }
            } else {
                c.close();
                f = new ExhibitorsListFragment();
            }
        }
        return f;
	}
	
	/**
	 * Collects the initial pane first and an optional second pane after it; onPostExecute reads
	 * them in that order.
	 */
	private class LoadExhibitorsTask extends AsyncTask<Void, Void, Void> {
	    ArrayList<Fragment> fragmentsList;
        @Override
        protected Void doInBackground(Void... params) {
            Bundle extras = getIntent().getExtras();
            fragmentsList = new ArrayList<Fragment>();

            if (extras == null) {
                extras = new Bundle();
            }
            
            // An "id" extra means an exhibitor detail view. On a panes tablet the list goes first
            // so the detail can sit beside it.
            if (extras.containsKey("id")) {
                if (Utils.isPanesTablet(ExhibitorsActivity.this)) {
                    Fragment f = new ExhibitorsListFragment();
                    f.setArguments(getIntent().getExtras());
                    fragmentsList.add(f);
                }
                // The detail fragment is appended from a Runnable posted to the UI thread rather
                // than directly in this background method.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Fragment f = new ExhibitorDetailFragment();
                        f.setArguments(getIntent().getExtras());
                        fragmentsList.add(f);
                    }
                });
            } else if (extras.containsKey("fragment") && extras.getString("fragment").equals("ExhibitorCategoryFragment")) {
                Fragment f = new ExhibitorCategoryFragment();
                f.setArguments(extras);
                fragmentsList.add(f);
            } else {
                Fragment f = new ExhibitorsListFragment();
                f.setArguments(ExhibitorsActivity.this.getIntent().getExtras());
                fragmentsList.add(f);
            }            
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            // Index 0 is always the first pane; a second entry, if present, is added as a pane
            // next to it.
            Fragment initialFragment = fragmentsList.get(0);
            addFirstPanesFragment(initialFragment);
            Activity activity = ExhibitorsActivity.this;
            if (fragmentsList.size() > 1) {
                Fragment secondFragment = fragmentsList.get(1);
                if (secondFragment != null) {
                    // The second pane is added only when the activity implements FragmentLauncher,
                    // through the PanesActivity addFragment call.
                    if (activity != null && activity instanceof FragmentLauncher) {
                        ((PanesActivity) activity).addFragment(initialFragment, secondFragment);
                    }
                }
            }
        }
	}
}
