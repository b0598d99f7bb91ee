package com.valrovo.sync;

/**
 * The labels table: note categories, each under its parent label.
 */
public final class NoteCategoryTable extends SyncTable {
	public NoteCategoryTable() {
		// parent_id points into this same table, so a child label waits for its parent's push.
		super(5, "labels", new String[] { "parent_id", "name", "date", "last_selected_date", "_order" },
				new int[] { 5, -1, -1, -1, -1 });
	}
}
