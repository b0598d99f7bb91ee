package com.valrovo.sync;

import rx.Observer;

/**
 * Observes the tables of syncNow but the last; a failed table doesn't stop the others.
 */
final class ResultObserver implements Observer<String> {
	private final SyncManager manager;

	ResultObserver(SyncManager manager) {
		this.manager = manager;
	}

	@Override
	public void onNext(String table) {
		System.out.println("### synced " + table);
	}

	@Override
	public void onCompleted() {
	}

	/**
	 * The failure is only printed; nothing reaches the listener or the status view from here.
	 */
	@Override
	public void onError(Throwable e) {
		e.printStackTrace();
	}
}
