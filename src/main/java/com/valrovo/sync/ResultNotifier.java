package com.valrovo.sync;

import rx.Observer;

/**
 * Observes the last table of syncNow: the sync is over, its status goes away and the listener hears.
 */
final class ResultNotifier implements Observer<String> {
	private final SyncManager manager;

	ResultNotifier(SyncManager manager) {
		this.manager = manager;
	}

	@Override
	public void onNext(String table) {
	}

	@Override
	public void onCompleted() {
		finish();
	}

	@Override
	public void onError(Throwable e) {
		e.printStackTrace();
		finish();
	}

	/**
	 * Stops the status on the calling thread, then reaches the listener on the handler. A failed
	 * last table still finishes the sync.
	 */
	private void finish() {
		manager.syncWorker.stop();
		manager.handler.post(new Runnable() {
			@Override
			public void run() {
				if (manager.listener != null)
					manager.listener.onSyncFinished();
			}
		});
	}
}
