package com.valrovo.sync;

/**
 * The notes_labels table: which note has which label.
 */
public final class NoteCategoryItemTable extends SyncTable {
	public NoteCategoryItemTable() {
		// label_id maps through labels (type 5) and note_id through notes (type 1).
		super(6, "notes_labels", new String[] { "label_id", "note_id", "date" }, new int[] { 5, 1, -1 });
	}
}
