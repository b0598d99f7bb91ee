package com.valrovo.sync;

/**
 * The last_search table: the search history.
 */
public final class SearchTable extends SyncTable {
	public SearchTable() {
		// No references, so every modified row is sent in the first push.
		super(4, "last_search", new String[] { "time", "scope", "query" }, new int[] { -1, -1, -1 });
	}
}
