package com.valrovo.reader.engine.db;

import com.valrovo.reader.engine.model.Book;
import com.valrovo.reader.engine.model.LibraryDatabase;

/**
 * The in-memory copy of the installed books, read again when the books table changes.
 */
public final class BookStore {
	private static Book[] books;

	public static synchronized void reload() {
		// The array is replaced whole, never changed in place.
		books = LibraryDatabase.getInstance().getAllBooks();
	}
}
