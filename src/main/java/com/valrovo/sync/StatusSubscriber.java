package com.valrovo.sync;

import rx.Observer;

/**
 * Observes a one-table sync started by syncForClass; a failure is shown under the table's title.
 */
final class StatusSubscriber implements Observer<String> {
	private final SyncManager manager;
	private final String title;

	StatusSubscriber(SyncManager manager, String title) {
		this.manager = manager;
		this.title = title;
	}

	@Override
	public void onNext(String table) {
	}

	@Override
	public void onCompleted() {
	}

	@Override
	public void onError(Throwable e) {
		e.printStackTrace();
		// valueOf turns a null message into the text "null". Posting keeps the view work on the
		// handler's thread.
		manager.handler.post(new StatusUpdate(manager, title, String.valueOf(e.getMessage())));
	}
}
