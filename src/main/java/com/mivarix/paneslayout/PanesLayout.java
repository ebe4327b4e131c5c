/*
 * Holds only the callback for a change in the range of pane indexes.
 */
package com.mivarix.paneslayout;

public class PanesLayout {

	public interface OnIndexChangedListener {
		public void onIndexChanged(int firstIndex, int lastIndex, int firstCompleteIndex, int lastCompleteIndex);
	}
}
