package com.valrovo.reader.engine.model;

import com.valrovo.reader.engine.db.BookStore;

/**
 * An installed book: one row of the books table.
 */
public final class Book {
	public long id;
	public String title;
	public String author;
	public String year;
	private String dirPath;
	/**
	 * The paths are read-only from outside, through the getters.
	 */
	private String picPath;
	public int bookNumber;
	public int subjectId;
	public int subjectId1;
	public int subjectId2;
	public String description;
	public int version;
	/** The catalog's version of this book, 1 when the catalog doesn't list it. */
	public int catalogVersion;
	/** The catalog's file name, null when the catalog doesn't list it. */
	public String fileName;
	public String lang;
	public int isFavorite;
	public int buildVersion;
	/**
	 * The library pages sort by this, and books with equal values fall back to _id order.
	 */
	public int userOrder;
	public int readerInfoIsFirst;
	public int readerInfoIsLast;
	public int readerInfoPage;
	public int readerInfoPos;
	public long lastReadTime;

	/**
	 * The reader fields are not arguments. They stay 0 until setReaderInfo is called.
	 */
	public Book(long id, String title, String author, String year, String dirPath, String picPath, int bookNumber,
			int subjectId, int subjectId1, int subjectId2, String description, int version, int catalogVersion,
			String fileName, String lang, int isFavorite, int buildVersion, int userOrder) {
		this.id = id;
		this.title = title;
		this.author = author;
		this.year = year;
		this.dirPath = dirPath;
		this.picPath = picPath;
		this.bookNumber = bookNumber;
		this.subjectId = subjectId;
		this.subjectId1 = subjectId1;
		this.subjectId2 = subjectId2;
		this.description = description;
		this.version = version;
		this.catalogVersion = catalogVersion;
		this.fileName = fileName;
		this.lang = lang;
		this.isFavorite = isFavorite;
		this.buildVersion = buildVersion;
		this.userOrder = userOrder;
	}

	public String getPicPath() {
		return picPath;
	}

	public String getDirPath() {
		return dirPath;
	}

	/**
	 * The only setter of the reader position and last read time. All five are set together.
	 */
	public void setReaderInfo(int isFirst, int isLast, int page, int pos, long lastReadTime) {
		this.readerInfoIsFirst = isFirst;
		this.readerInfoIsLast = isLast;
		this.readerInfoPage = page;
		this.readerInfoPos = pos;
		this.lastReadTime = lastReadTime;
	}

	/**
	 * The books table changed: the in-memory copy of it is read again.
	 */
	public static void refreshCache() {
		// Reads every book again, not just the changed row.
		BookStore.reload();
	}

	@Override
	public String toString() {
		// For example, "[Book] id: 5 number: 12 title: X".
		return "[Book] id: " + id + " number: " + bookNumber + " title: " + title;
	}
}
