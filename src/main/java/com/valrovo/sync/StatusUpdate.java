package com.valrovo.sync;

/**
 * Shows a sync's title and progress to the listener and in the status view; runs on the handler.
 */
final class StatusUpdate implements Runnable {
	private final SyncManager manager;
	private final String title;
	private final String progress;

	StatusUpdate(SyncManager manager, String title, String progress) {
		this.manager = manager;
		this.title = title;
		this.progress = progress;
	}

	@Override
	public void run() {
		// Each target is checked on its own, so the listener hears progress even when there is no
		// status view.
		if (manager.listener != null)
			manager.listener.onSyncProgress(title, progress);
		if (manager.statusView != null)
			manager.statusView.setText(title + " " + progress);
	}
}
