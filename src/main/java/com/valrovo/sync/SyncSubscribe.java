/*
 * Wraps one table's sync as an Observable source: each subscription calls SyncTask.sync on the
 * subscribing thread, pushing and then pulling that table and reporting to the subscriber.
 */
package com.valrovo.sync;

import rx.Observable;
import rx.Subscriber;

/**
 * One table's sync as an Observable source.
 */
final class SyncSubscribe implements Observable.OnSubscribe<String> {
	private final SyncManager manager;
	private final SyncTable table;

	SyncSubscribe(SyncManager manager, SyncTable table) {
		this.manager = manager;
		this.table = table;
	}

	@Override
	public void call(Subscriber<? super String> subscriber) {
		SyncTask.sync(manager, table, subscriber);
	}
}
