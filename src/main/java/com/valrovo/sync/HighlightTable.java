package com.valrovo.sync;

/**
 * The highlight table; its book travels as the book's server id and its book number.
 */
public final class HighlightTable extends SyncTable {
	public HighlightTable() {
		// Only book_id (type 3) is mapped to server ids. book_number and related_id travel as they
		// are.
		super(0, "highlight",
				new String[] { "book_id", "book_number", "start_index", "end_index", "color", "block_number",
						"description_text", "description_title", "note", "page_in_book", "related_id", "ref" },
				new int[] { 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 });
	}
}
