/*
 * Replaces the static highlight list with a fresh read of the whole highlight table, one Highlight
 * per row.
 */
package com.valrovo.reader.engine.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrovo.reader.engine.model.Highlight;

import java.util.ArrayList;

/**
 * The in-memory copy of the highlights, read again when the highlight table changes.
 */
public final class HighlightStore {
	private static ArrayList<Highlight> highlights;

	public static synchronized void refresh(SQLiteDatabase db) {
		ArrayList<Highlight> read = new ArrayList<Highlight>();
		Cursor c = db.rawQuery("select _id, book_id, start_index, end_index, color, block_number, description_text, "
				+ "description_title, note, page_in_book, related_id, ref from highlight", null);
		while (c.moveToNext())
			read.add(new Highlight(c));
		c.close();
		// The list is built locally and assigned at the end, so the field never holds a half-read
		// list.
		highlights = read;
	}
}
