package com.talnora.android.followme;

/**
 * Exhibitor detail screen started by Intent (extra "id" = exhibitors rowid): the exhibitors panes
 * host opened on that exhibitor.
 */
public class ExhibitorDetail extends ExhibitorsActivity {
}
