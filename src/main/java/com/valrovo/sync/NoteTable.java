/*
 * Describes the notes table to the sync as type 1, with eight plain columns and none that hold ids
 * of another synced table.
 */
package com.valrovo.sync;

/**
 * The notes table.
 */
public final class NoteTable extends SyncTable {
	public NoteTable() {
		super(1, "notes",
				new String[] { "date", "last_modified_date", "title", "body", "_order", "last_selected_date",
						"title_normalized", "body_normalized" },
				new int[] { -1, -1, -1, -1, -1, -1, -1, -1 });
	}
}
