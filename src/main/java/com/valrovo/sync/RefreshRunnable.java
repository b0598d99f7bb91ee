package com.valrovo.sync;

import android.view.View;

/**
 * Shows the status views while a sync runs, and hides them after; runs on the handler.
 */
final class RefreshRunnable implements Runnable {
	private final SyncManager manager;

	RefreshRunnable(SyncManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		// Runs on the handler thread. running is volatile, so a stop made on a sync thread is seen
		// here.
		if (manager.rootView != null)
			manager.rootView.setVisibility(manager.syncWorker.running ? View.VISIBLE : View.GONE);
	}
}
