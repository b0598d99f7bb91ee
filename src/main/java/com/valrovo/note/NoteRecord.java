/*
 * Copies the _id, title and body columns of the cursor's current row into final fields, looking
 * each column up by name.
 */
package com.valrovo.note;

import android.database.Cursor;

/**
 * One row of the notes table.
 */
public final class NoteRecord {
	public final long noteId;
	public final String title;
	public final String body;

	public NoteRecord(Cursor cursor) {
		this.noteId = cursor.getLong(cursor.getColumnIndex("_id"));
		this.title = cursor.getString(cursor.getColumnIndex("title"));
		this.body = cursor.getString(cursor.getColumnIndex("body"));
	}
}
