package com.valrovo.sync;

/**
 * Hears a sync's progress on the main thread.
 */
public interface SyncListener {
	/** The table being synced, and how many of its rows are done ("20/137"), or "". */
	void onSyncProgress(String title, String progress);

	/** syncNow has run every table. */
	void onSyncFinished();
}
