package com.valrovo.sync;

import rx.Observer;

/**
 * Syncs one table, push then pull, and reports to its observer.
 */
final class SyncTask implements Runnable {
	private final SyncManager manager;
	private final Observer<String> observer;
	private final SyncTable table;

	/** The listener hears the progress through SyncManager.updateProgress. */
	SyncTask(SyncManager manager, Observer<String> observer, SyncTable table, SyncListener listener) {
		this.manager = manager;
		this.observer = observer;
		this.table = table;
	}

	@Override
	public void run() {
		sync(manager, table, observer);
	}

	static void sync(SyncManager manager, SyncTable table, Observer<? super String> observer) {
		try {
			manager.pushTable(table);
			// sends the rows that waited for rows of the first push; nothing when none waited
			manager.pushTable(table);
			manager.pullTable(table);
		} catch (Exception e) {
			observer.onError(e);
			return;
		}
		observer.onNext(table.getClass().getName());
		observer.onCompleted();
	}
}
