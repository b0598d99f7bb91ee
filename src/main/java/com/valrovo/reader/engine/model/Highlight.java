/*
 * Holds one highlight row in final fields. The Cursor constructor reads columns by position, so it
 * depends on every highlight select list keeping the same twelve columns in the same order, as
 * HighlightStore's query does.
 */
package com.valrovo.reader.engine.model;

import android.database.Cursor;

/**
 * A highlight, or with start equal to end a bookmark, in one block of a book.
 */
public final class Highlight {
	private final long id;
	/**
	 * Id of the book row this highlight belongs to.
	 */
	private final long bookId;
	/**
	 * Start and end are indexes within the block given by blockNumber.
	 */
	private final int startIndex;
	private final int endIndex;
	private final int color;
	private final int blockNumber;
	private final String descriptionText;
	private final String descriptionTitle;
	private final String note;
	private final String pageInBook;
	private final long relatedId;
	private final String ref;

	/** Arguments in the column order of the highlight queries; a new highlight has id 0. */
	public Highlight(long id, long bookId, int startIndex, int endIndex, int color, int blockNumber,
			String descriptionText, String descriptionTitle, String note, String pageInBook, long relatedId, String ref) {
		this.id = id;
		this.bookId = bookId;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.color = color;
		this.blockNumber = blockNumber;
		this.descriptionText = descriptionText;
		this.descriptionTitle = descriptionTitle;
		this.note = note;
		this.pageInBook = pageInBook;
		this.relatedId = relatedId;
		this.ref = ref;
	}

	/** Reads the 12 columns that the highlight queries select, in their order. */
	public Highlight(Cursor c) {
		// Cursor column i goes to argument i; for example, column 6, description_text, becomes
		// descriptionText.
		this(c.getLong(0), c.getLong(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5), c.getString(6),
				c.getString(7), c.getString(8), c.getString(9), c.getLong(10), c.getString(11));
	}

	public long getId() {
		return id;
	}

	public long getBookId() {
		return bookId;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public int getColor() {
		return color;
	}

	public int getBlockNumber() {
		return blockNumber;
	}

	public String getDescriptionText() {
		return descriptionText;
	}

	public String getDescriptionTitle() {
		return descriptionTitle;
	}

	public String getNote() {
		return note;
	}

	public String getPageInBook() {
		return pageInBook;
	}

	public long getRelatedId() {
		return relatedId;
	}

	public String getRef() {
		return ref;
	}

	@Override
	public String toString() {
		// Prints the range as start-end, for example 12-40; a bookmark prints as 12-12.
		return "[Highlight] id: " + id + " book: " + bookId + " block: " + blockNumber + " " + startIndex + "-" + endIndex;
	}
}
