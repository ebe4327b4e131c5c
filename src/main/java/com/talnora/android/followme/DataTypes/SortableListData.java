package com.talnora.android.followme.DataTypes;

import android.content.Context;

import com.talnora.android.followme.ListUtils;

import java.text.CollationKey;
import java.text.Collator;

/**
 * A list row sorted by the collation key of its sortText (its name when it has none) and
 * sectioned by the first character of the same text.
 */
public class SortableListData implements Comparable<SortableListData> {
	public String name;
	public String sortText;
	public CollationKey key;
	public Collator collator;

	public SortableListData(Context ctx) {
		collator = ListUtils.getCollator();
	}

	private String text() {
		String text = (sortText != null && sortText.length() > 0) ? sortText : name;
		return text == null ? "" : text;
	}

	/** The uppercase first character; digits and the symbols !@#$%^&*-+= all give "#". */
	public String getSection() {
		String text = text();
		if (text.length() == 0) {
			return "#";
		}
		String first = text.toUpperCase().substring(0, 1);
		return first.matches("[0-9!@#$%^&*\\-+=]") ? "#" : first;
	}

	@Override
	public int compareTo(SortableListData another) {
		if (key == null) {
			key = collator.getCollationKey(text());
		}
		if (another.key == null) {
			another.key = another.collator.getCollationKey(another.text());
		}
		return key.compareTo(another.key);
	}
}
