package com.valrovo.reader.engine.engine.reader;

/**
 * The reader's old table of references to other books, dropped by the database upgrade.
 */
public final class ReferenceTable {
	/**
	 * Only the name is kept, for the upgrade that drops the table.
	 */
	public static final String TABLE_NAME = "book_references";
}
