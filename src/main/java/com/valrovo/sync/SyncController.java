package com.valrovo.sync;

/**
 * Starts and stops the sync status shown in the views given to setViews.
 */
final class SyncController {
	private final SyncManager manager;
	volatile boolean running;

	SyncController(SyncManager manager) {
		this.manager = manager;
	}

	void start() {
		// Set before posting, so the refresh reads the new state when it runs.
		running = true;
		manager.handler.post(manager.refreshTask);
	}

	void stop() {
		running = false;
		manager.handler.post(manager.refreshTask);
	}
}
