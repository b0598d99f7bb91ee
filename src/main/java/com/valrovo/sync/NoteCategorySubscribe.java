/*
 * Wraps the sync of the labels table, the note categories, as an Observable source: each
 * subscription runs SyncTask.sync (push, then pull) and reports to that subscriber.
 */
package com.valrovo.sync;

import rx.Observable;
import rx.Subscriber;

/**
 * The note categories' sync as an Observable source.
 */
final class NoteCategorySubscribe implements Observable.OnSubscribe<String> {
	private final SyncManager manager;

	NoteCategorySubscribe(SyncManager manager) {
		this.manager = manager;
	}

	@Override
	public void call(Subscriber<? super String> subscriber) {
		SyncTask.sync(manager, new NoteCategoryTable(), subscriber);
	}
}
