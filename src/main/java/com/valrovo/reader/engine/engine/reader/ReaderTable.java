package com.valrovo.reader.engine.engine.reader;

import android.database.sqlite.SQLiteDatabase;

import com.valrovo.reader.engine.model.LibraryDatabase;

/**
 * The reader's page data per book, keyed by the book's search database id.
 */
public final class ReaderTable {
	public static final String TABLE_NAME = "reader_pages";

	public static void create(SQLiteDatabase db) {
		// bookId must be the search database id, not the books table _id, for deleteByBook to
		// match.
		db.execSQL("CREATE TABLE " + TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER, data BLOB)");
	}

	public static void deleteByBook(long bookId) {
		LibraryDatabase.getInstance().getDatabase().delete(TABLE_NAME, "book_id = ?", new String[] { String.valueOf(bookId) });
	}
}
