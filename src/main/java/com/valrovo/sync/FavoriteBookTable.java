package com.valrovo.sync;

/**
 * The fav_books table: pairs of books, each travelling as the book's server id.
 */
public final class FavoriteBookTable extends SyncTable {
	public FavoriteBookTable() {
		// Type 2. Both columns hold local book ids and travel as type 3 server ids.
		super(2, "fav_books", new String[] { "book_id", "fav_book" }, new int[] { 3, 3 });
	}
}
