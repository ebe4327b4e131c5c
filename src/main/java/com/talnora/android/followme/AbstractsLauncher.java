package com.talnora.android.followme;

/** Activity that offers the abstracts by type, by category, or all of them. */
public class AbstractsLauncher extends AbstractCategories {
}
