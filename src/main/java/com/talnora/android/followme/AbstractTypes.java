package com.talnora.android.followme;

/** Activity that picks an abstract type (papers.paperType). */
public class AbstractTypes extends AbstractCategories {
}
