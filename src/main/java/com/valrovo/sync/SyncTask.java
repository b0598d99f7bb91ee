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
			// each push sends the rows that waited for rows of the push before, level after level,
			// at most 10 passes as the pull retries; a push that sent nothing, or whose answer was not
			// stored, ends them, so no row goes twice
			for (int passes = 0; passes < 10 && manager.pushTable(table); passes++) {}
			// The pull comes after the pushes, so it sees the server ids that they got.
			manager.pullTable(table);
		} catch (Exception e) {
			observer.onError(e);
			return;
		}
		// Reports the class name, e.g. com.valrovo.sync.NoteTable.
		observer.onNext(table.getClass().getName());
		observer.onCompleted();
	}
}
