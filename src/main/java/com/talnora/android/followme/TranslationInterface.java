package com.talnora.android.followme;

/**
 * A detail screen that returns the translation of one of its fields, or defaultValue when there
 * is none.
 */
public interface TranslationInterface {
	public String getTranslation(String fieldName, String defaultValue);
}
