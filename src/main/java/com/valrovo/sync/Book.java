package com.valrovo.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The books table, without the paths, which belong to each device. The book number names a book on
 * every device.
 */
public final class Book extends SyncTable {
	public Book() {
		super(3, "books",
				new String[] { "title", "author", "year", "book_number", "description", "version", "lang", "is_favorite",
						"build_version", "reader_info_isfirst", "reader_info_islast", "reader_info_page", "reader_info_pos",
						"last_read_time" },
				new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 });
	}

	/** book_number, after the four leading columns of a pushed row. */
	@Override
	public int globalIdColumn() {
		// The 4 leading columns plus index 3 of the list, book_number, give 4 + 3 = 7.
		return 7;
	}

	/** A book that this device has too, by its number. */
	@Override
	long findExisting(SQLiteDatabase db, ContentValues row) {
		Cursor cursor = db.rawQuery("select _id from books where book_number = ?", new String[] { row.getAsString("book_number") });
		// -1 means no local book has this number, so the row is new on this device.
		long id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
		cursor.close();
		return id;
	}
}
