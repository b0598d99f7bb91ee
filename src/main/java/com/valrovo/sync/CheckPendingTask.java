package com.valrovo.sync;

import rx.Observer;

/**
 * The note categories' sync, on a thread of its own.
 */
final class CheckPendingTask extends Thread {
	private final SyncManager manager;
	private final Observer<String> observer;

	CheckPendingTask(SyncManager manager, Observer<String> observer) {
		this.manager = manager;
		this.observer = observer;
	}

	@Override
	public void run() {
		// Runs push and pull on this thread; the observer hears the end or the failure.
		SyncTask.sync(manager, new NoteCategoryTable(), observer);
	}
}
