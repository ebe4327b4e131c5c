/*
 * Stand-in for the kbeanie image chooser library (not served by any registry): the listener
 * that ImageChooserManager hands the chosen picture to.
 */
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {
	void onImageChosen(ChosenImage image);

	void onError(String reason);
}
