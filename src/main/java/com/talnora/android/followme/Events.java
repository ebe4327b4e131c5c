package com.talnora.android.followme;

/**
 * Legacy events list screen; extras "type" and "selectedTracks" become the list's arguments as in
 * EventsActivity.
 */
public class Events extends EventsActivity {
}
