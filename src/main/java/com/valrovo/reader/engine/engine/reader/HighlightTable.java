package com.valrovo.reader.engine.engine.reader;

import android.database.sqlite.SQLiteDatabase;

import com.valrovo.reader.engine.model.LibraryDatabase;

/**
 * The reader's highlight marks per block of a book, keyed by the book's id.
 */
public final class HighlightTable {
	public static final String TABLE_NAME = "reader_highlights";

	public static void create(SQLiteDatabase db) {
		// Nothing makes book_id and block_number unique, so a block may have several rows.
		db.execSQL("CREATE TABLE " + TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER, block_number INTEGER, data TEXT)");
	}

	public static void deleteByBook(long bookId) {
		// The key is the book's id. ReaderTable and SearchTable are keyed by the search database
		// id instead.
		LibraryDatabase.getInstance().getDatabase().delete(TABLE_NAME, "book_id = ?", new String[] { String.valueOf(bookId) });
	}
}
