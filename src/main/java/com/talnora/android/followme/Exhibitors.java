package com.talnora.android.followme;

/**
 * Exhibitor list screen started by Intent (optional extra "categoryId" or "locationId"): the
 * exhibitors panes host opened on the list.
 */
public class Exhibitors extends ExhibitorsActivity {
}
