package com.talnora.android.followme;

import java.util.List;

/**
 * Links the shell's pages to the shell fragment: keeps the last show list and hands it to the page
 * that draws it, and passes refresh requests (the show list's sync button) to the fragment.
 */
public class ShellController {

	public interface ShellFragmentHandler {
		public void refreshShell();
	}

	public interface ShowListHandler {
		public void displayShowList(List<FMShow> shows);
	}

	private ShellFragmentHandler shellFragmentHandler;
	private ShowListHandler showListHandler;
	private List<FMShow> shows;

	public ShellController() {
	}

	public void setShellFragmentHandler(ShellFragmentHandler handler) {
		shellFragmentHandler = handler;
	}

	public void setShowListHandler(ShowListHandler handler) {
		showListHandler = handler;
	}

	/** A null list redraws the last one received. */
	public void displayShowList(List<FMShow> shows) {
		if (shows != null) {
			this.shows = shows;
		}
		if (showListHandler != null) {
			showListHandler.displayShowList(this.shows);
		}
	}

	public void refreshShell() {
		if (shellFragmentHandler != null) {
			shellFragmentHandler.refreshShell();
		}
	}
}
