package com.valrovo.sync;

import android.content.Context;

/**
 * Pulls the server's changes of one table.
 */
final class PullTask implements Runnable {
	private final int tableType;

	/** The whole table is pulled; the id only names the row that asked for it. */
	PullTask(Context context, int tableType, int id) {
		// The context and id are not kept, and run pulls the whole table.
		this.tableType = tableType;
	}

	@Override
	public void run() {
		SyncManager.getInstance().pullTable(SyncTable.forType(tableType));
	}
}
