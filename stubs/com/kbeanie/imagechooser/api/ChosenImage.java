/*
 * Stand-in for the kbeanie image chooser library (not served by any registry): a picked
 * picture, copied into the app's files, with its thumbnail.
 */
package com.kbeanie.imagechooser.api;

public class ChosenImage {
	private final String fileThumbnail;

	ChosenImage(String fileThumbnail) {
		this.fileThumbnail = fileThumbnail;
	}

	public String getFileThumbnail() {
		return fileThumbnail;
	}
}
