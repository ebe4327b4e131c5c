package com.mivarix.paneslayout;

/**
 * Marks an activity that can open fragments as panes. Callers test for it and then cast to
 * PanesActivity.
 */
public interface FragmentLauncher {
}
