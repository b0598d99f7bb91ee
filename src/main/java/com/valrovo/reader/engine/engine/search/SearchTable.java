package com.valrovo.reader.engine.engine.search;

import com.valrovo.reader.engine.model.LibraryDatabase;

/**
 * The search index: the text of each block of a book, keyed by the book's search database id.
 */
public final class SearchTable {
	public static final String TABLE_NAME = "search_blocks";
	/**
	 * The statement is exposed as text, so whoever builds the database runs it.
	 */
	public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER, block_number INTEGER, text TEXT)";

	public static void deleteByBook(long bookId) {
		// bookId is the search database id. Every block of that book is removed.
		LibraryDatabase.getInstance().getDatabase().delete(TABLE_NAME, "book_id = ?", new String[] { String.valueOf(bookId) });
	}
}
