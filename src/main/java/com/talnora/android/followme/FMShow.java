/*
 * Holds one show's catalogue data in public fields and answers two per-show access questions. Both
 * checks decide from the show's own fields first and consult preferences only when those fields
 * can't settle the answer; the preferences store is named from the abbreviation with underscores
 * turned into hyphens.
 */
package com.talnora.android.followme;

import android.content.Context;

import java.util.Calendar;

public class FMShow {
    public String abbreviation;
    public String name;
    public String location;
    public String description;
    public String icon;
    public String group;
    public String previewCode;
    public boolean featured;
    public boolean locked;
    public Calendar startDate;
    public Calendar endDate;
    public long size;

    public FMShow(String abbreviation, String name) {
        this.abbreviation = abbreviation;
        this.name = name;
    }

    /**
     * Copies field by field; the Calendar fields are shared with the source, so changing a date
     * through one object changes it in both.
     */
    public FMShow(FMShow show) {
        this.abbreviation = show.abbreviation;
        this.name = show.name;
        this.location = show.location;
        this.description = show.description;
        this.icon = show.icon;
        this.group = show.group;
        this.previewCode = show.previewCode;
        this.featured = show.featured;
        this.locked = show.locked;
        this.startDate = show.startDate;
        this.endDate = show.endDate;
        this.size = show.size;
    }

    public boolean isUnlocked(Context ctx) {
        if (locked == false) {
            return true;
        } else {
            // Example: abbreviation "abc_2015" reads the store named "abc-2015"; a locked show
            // counts as unlocked only once that store holds unlocked=true.
            return ShellUtils.getSharedPreferences(ctx, "Prefs", 0, abbreviation.replace("_", "-"))
                    .getBoolean("unlocked", false);
        }
    }

    public boolean isOutOfPreview(Context ctx) {
        // A show with a null or empty preview code counts as out of preview without any preference
        // lookup.
        if (previewCode == null || previewCode.length() == 0) {
            return true;
        } else {
            return ShellUtils.getSharedPreferences(ctx, "Prefs", 0, abbreviation.replace("_", "-"))
                    .getBoolean("outOfPreview", false);
        }
    }
}
