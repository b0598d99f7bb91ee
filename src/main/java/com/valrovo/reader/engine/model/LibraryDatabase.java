/*
 * Keeps the app's single SQLite database: the book shelf, highlights and notes, saved searches,
 * favourite pairs, messages, the downloadable catalogue and the other tables built in onCreate and
 * migrated in onUpgrade. One shared instance, obtained through either getInstance method, opens a
 * writable connection lazily and caches it, and the instance methods reuse it. Writes to books
 * call setChanged and notifyObservers on changeNotifier and queue pushes through SyncManager.
 * Deleting a book also clears its favourite pairs and its rows in HighlightTable, SearchTable and
 * ReaderTable. Highlight navigation filters rows by a colour mode and walks them in block_number,
 * then start_index order, and static helpers copy the database file to and from a backups folder
 * on external storage.
 */
package com.valrovo.reader.engine.model;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.Ghaemiyeh.ZanDarTafsirNemoone13996.R;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valrovo.note.NoteRecord;
import com.valrovo.reader.MyApplication;
import com.valrovo.reader.engine.util.FileUtils;
import com.valrovo.reader.engine.util.TextNormalizer;
import com.valrovo.reader.engine.engine.SettingsStore;
import com.valrovo.reader.engine.engine.reader.HighlightTable;
import com.valrovo.reader.engine.engine.reader.ReaderTable;
import com.valrovo.reader.engine.engine.reader.ReferenceTable;
import com.valrovo.reader.engine.engine.search.SearchTable;
import com.valrovo.reader.gui.logic.BookListState;
import com.valrovo.reader.gui.logic.DateParts;
import com.valrovo.sync.SyncManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Observer;
import java.util.Set;

/**
 * Subclass of SQLiteOpenHelper with a private constructor, so instances come only from getInstance
 * and all callers share one helper and one cached connection.
 */
public final class LibraryDatabase extends SQLiteOpenHelper {
    /**
     * Shared instance, created on the first getInstance call and never replaced afterwards.
     */
    private static LibraryDatabase instance;
	/**
	 * Context given to the first getInstance call. It is used for preferences, colour resources
	 * and sync pushes, and by the upgrade steps that touch preferences and settings.
	 */
	private Context context;
	/**
	 * Cached connection. openWritableDatabase reopens it when it is null or closed, so methods
	 * call that helper first instead of reading this field directly.
	 */
	private SQLiteDatabase writableDb;
	/**
	 * Observer registry. Every change notification in this class calls setChanged before
	 * notifyObservers, with either the affected Book or null as the argument.
	 */
	private ChangeNotifier changeNotifier;

	private LibraryDatabase(Context context) {
        // Opens the database file "zohoorlibrary" at schema version 86. Raising this number makes
        // the helper call onUpgrade with the stored version. backupDatabase and restoreFromFile
        // resolve the same file name.
        super(context, "zohoorlibrary", null, 86);
		this.context = context;
		this.changeNotifier = new ChangeNotifier(this);
	}

	/**
	 * Scans the first column of the cursor and returns the value from the row just before the row
	 * equal to id. It returns -1 when id is the first row or is absent. Example: for rows 4, 7, 9,
	 * id 7 gives 4, while id 4 and id 5 both give -1.
	 */
	private static int getPreviousId(Cursor cursor, long id) {
		int result = -1;
		if (cursor.moveToFirst())
			do {
				int currentId = cursor.getInt(0);
					
				// The int column value is compared with the long id by widening, so ids above the
				// int range never match.
				if (currentId == id)
					return result;
				else
					result = currentId;
				
			}while (cursor.moveToNext());
		// id not found
		return -1;
	}

	/**
	 * Only the context from the very first call is kept, because later calls return the existing
	 * instance and ignore their argument.
	 */
	public static synchronized LibraryDatabase getInstance(Context context) {
		if (instance == null)
			instance = new LibraryDatabase(context);
		return instance;
	}

    /**
     * Lists the file names found in the backups folder and lets the user pick one through
     * BackupPickListener. A message dialog is shown instead when the folder is missing or empty.
     */
    public static void showBackupDialog(final Activity activity) {
        final String dirPath = Environment.getExternalStorageDirectory() + "/valrovo-backups";
        // The exists check comes first because File.list returns null for a path that is not a
        // directory, and calling length on that would throw.
        if (new File(dirPath).exists() && new File(dirPath).list().length != 0) {
            final String[] list = new File(dirPath).list();
            // The Handler is bound to the looper of the calling thread and is passed to the pick
            // listener along with the folder path and the name list.
            final Handler handler = new Handler();
            new MaterialDialog.Builder(activity).items(list).itemsCallback(new BackupPickListener(list, activity, dirPath , handler)).show();
        } else {
            new MaterialDialog.Builder(activity).content("No Backup file exists").show();
        }
    }

	/**
	 * Overwrites this app's database file, byte for byte, with the chosen backup.
	 */
	public static void restoreFromFile(File backupFile) throws IOException  {
		// The destination comes from the application context's database path under the same name
		// the constructor uses, so the helper's own database file is overwritten.
		FileInputStream myInput = new FileInputStream(backupFile);
		String outFileName = MyApplication.appContext.getDatabasePath("zohoorlibrary").getPath();
		OutputStream myOutput = new FileOutputStream(outFileName);
		byte[] buffer = new byte[1024];
		int length;
		// Copies in chunks of 1024 bytes. read returns -1 at end of file, which ends the loop, and
		// each chunk writes only the bytes actually read.
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	/**
	 * Returns the first-column value of the row right after the row equal to id. It returns -1
	 * when id is the last row or is absent. Example: for rows 4, 7, 9, id 7 gives 9, and id 9
	 * gives -1.
	 */
	private static int getNextId(Cursor cursor, long id) {
		int result = -1;
		if (cursor.moveToFirst()) {
			do {
				if (cursor.getInt(0) == id) {
					// Advances past the match. When that move fails the match was the last row, so
					// result stays -1.
					if (cursor.moveToNext())
						result = cursor.getInt(0);
					break;
				}
			} while (cursor.moveToNext());
		}
		return result;
	}

	/**
	 * Builds a WHERE fragment that starts with " and", so callers append it after an existing
	 * condition. Mode 1 keeps only zero-length entries (start_index = end_index). Modes 0 and 2
	 * keep ranged highlights in the colours checked in the "toc_checked_color" preference. Modes
	 * 3, 5, 4, 6, 7 keep ranged highlights of red, orange, yellow, blue or green. Modes 8, 10, 9,
	 * 11, 12 keep entries with a non-empty note in those colours. Any other mode returns an empty
	 * string, which adds no filter.
	 */
	private String buildColorClause(int mode) {
		String colorClause = "";
		if (mode == 1)
			colorClause = " and start_index = end_index";
		else if (mode == 2 || mode == 0) {
			colorClause = " and start_index != end_index";
			// The preference stores "0" to "4", which the code below maps to red, orange, yellow,
			// blue and green. An unset preference falls back to an empty set.
			Set<String> strings = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("toc_checked_color", new HashSet<String>());
			ArrayList<String> tmp = new ArrayList<String>();
			if (strings.contains("0"))
				tmp.add("color = " + context.getResources().getColor(R.color.red));
			if (strings.contains("1"))
				tmp.add("color = " + context.getResources().getColor(R.color.orange));
			if (strings.contains("2"))
				tmp.add("color = " + context.getResources().getColor(R.color.yellow));
			if (strings.contains("3"))
				tmp.add("color = " + context.getResources().getColor(R.color.blue));
			if (strings.contains("4"))
				tmp.add("color = " + context.getResources().getColor(R.color.green));
			// With nothing checked no colour condition is added, so every ranged highlight passes.
			// Example: with the set {"0","3"}, the clause becomes " and start_index != end_index
			// and (color = <red> OR color = <blue>) ".
			if (tmp.size() > 0)
				colorClause += " and (" + TextUtils.join(" OR ", tmp) + ") ";
		}
		else if (mode == 3 || mode == 5 || mode == 4 || mode == 6 || mode == 7) {
			// The order of the chosen colours is red, orange, yellow, blue, green for modes 3, 5,
			// 4, 6 and anything else here (7). For example, mode 6 selects blue.
			colorClause = " and start_index != end_index and color = "
					+ (mode  == 3 ? context.getResources().getColor(R.color.red) :
							mode  == 5 ? context.getResources().getColor(R.color.orange) :
									mode  == 4 ? context.getResources().getColor(R.color.yellow) :
											mode  == 6 ? context.getResources().getColor(R.color.blue) :
													context.getResources().getColor(R.color.green));
		}
		else {
			System.out.println("");
			if (mode == 8 || mode == 10 || mode == 9 || mode == 11 || mode == 12) {
				// Note modes add no start/end condition, so zero-length entries that carry a note
				// pass as well as ranged ones. Mode 12 falls through to green.
				colorClause = " and note IS NOT NULL and note !='' and color = "
						+ (mode  == 8 ? context.getResources().getColor(R.color.red) :
						mode  == 10 ? context.getResources().getColor(R.color.orange) :
								mode  == 9 ? context.getResources().getColor(R.color.yellow) :
										mode  == 11 ? context.getResources().getColor(R.color.blue) :
												context.getResources().getColor(R.color.green));
			}
		}
		return colorClause;
	}

	/**
	 * Returns the same shared instance as the other overload. When it creates the instance, it
	 * uses the application context.
	 */
	public static synchronized LibraryDatabase getInstance() {
		if (instance == null)
			instance = new LibraryDatabase(MyApplication.appContext);

		return instance;
	}

	/**
	 * Copies the database to "valrovo-backup-<year>-<month>-<day>.db" in the backups folder.
	 */
	public static void backupDatabase() throws IOException {

		// Backs up the same file name that the constructor opens.
		File database = MyApplication.appContext.getDatabasePath("zohoorlibrary");
		DateParts dateParts = new DateParts(new Date());
		String name = "valrovo-backup-" + dateParts.year + "-" + dateParts.month + "-" + dateParts.day;
		String dirPath = Environment.getExternalStorageDirectory()
				+ "/valrovo-backups";
		// Creates the backups folder when it is absent. The boolean result is ignored, so an
		// existing folder is fine.
		new File(dirPath).mkdirs();
		int i = 1;
		String baseName = name;
		// Adds a numeric suffix until the name is free. Example: when name.db and name-1.db
		// already exist, the loop tries name-1, then name-2, and the copy is written as name-2.db.
		while (new File(dirPath, name + ".db").exists()) {
			name = baseName + "-" + i;
			i++;
		}
		File backup = new File(dirPath , name + ".db");
		FileUtils.copyFile(database, backup);
	}

	/**
	 * getWritableDatabase on the first open may run onCreate or onUpgrade, so any method that
	 * calls this can trigger a schema migration.
	 */
	private void openWritableDatabase() {
		if (writableDb == null || !writableDb.isOpen())
			writableDb = this.getWritableDatabase();
	}

	/**
	 * Deletes the books row and notifies observers. It then pushes and deletes every favourite
	 * pair that mentions the book, pushes the book id, requests syncs, and removes the book's rows
	 * in three helper tables. It returns the number of books rows deleted. id keys HighlightTable,
	 * while searchDataBaseId keys SearchTable and ReaderTable.
	 */
	public synchronized long deleteBook(long id, int searchDataBaseId, boolean sync) {
		openWritableDatabase();
		long result = writableDb.delete("books", "_id = ?",
				new String[] { String.valueOf(id) });
		// Observers are notified with a null argument before the favourite pairs and helper-table
		// rows below are removed.
		changeNotifier.setChanged();
		changeNotifier.notifyObservers();
		
		// Uses the shared instance's getDatabase, which returns the same cached connection as
		// writableDb.
		SQLiteDatabase db = LibraryDatabase.getInstance().getDatabase();
		Cursor cur = db.rawQuery("select _id from fav_books where book_id = " + id + " or fav_book = " + id, null);
		
		// The fav_books ids are pushed before the delete below removes those rows, since after it they
		// can no longer be read. Rows match when the book appears on either side of a favourite
		// pair.
		if (cur.moveToFirst())
			do {
				SyncManager.pushInBackground(MyApplication.appContext, 2, cur.getInt(0));
			} while (cur.moveToNext());
		cur.close();
		
		db.execSQL("delete from fav_books where book_id = " + id + " or fav_book = " + id);

		
		// The favourite-table sync and the push of the book id always run. Only the book-class
		// sync depends on the sync flag.
		SyncManager.getInstance().syncForClass(com.valrovo.sync.FavoriteBookTable.class.getName());
		SyncManager.pushInBackground(context, 3, (int)id);
		if (sync)
            SyncManager.getInstance().syncForClass(com.valrovo.sync.Book.class.getName());
		
		// The three helper deletes run after the sync requests, in the same synchronized call.
		HighlightTable.deleteByBook(id);
		SearchTable.deleteByBook(searchDataBaseId);
		ReaderTable.deleteByBook(searchDataBaseId);
		
		return result;
	}

	/**
	 * Delegates with historyMode false, so the book-class sync is requested.
	 */
	public synchronized long addBook(Book book) {
		return addBook(book, false);
	}

	/**
	 * Inserts a books row and stores the new id in book.id. It then invalidates BookListState,
	 * notifies observers with the book, relinks stored highlights by book number, refreshes the
	 * Book cache and, unless historyMode is set, requests a sync. insert returns the new row id,
	 * or -1 on failure, and that value flows into book.id and the highlight update.
	 */
	public synchronized long addBook(Book book, boolean historyMode) {
		System.out.println("### addBook,  book = " + book);
		openWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("title", book.title);
		cv.put("author", book.author);
		cv.put("year", book.year);
		cv.put("pic_path", book.getPicPath());
		cv.put("dir_path", book.getDirPath());
		cv.put("book_number", book.bookNumber);
		cv.put("description", book.description);
		cv.put("version", book.version);
		cv.put("lang", book.lang);
		cv.put("build_version", book.buildVersion);
		// The four reader_info fields and last_read_time are the same values that setReaderInfo
		// restores when books are read back.
		cv.put("reader_info_isfirst", book.readerInfoIsFirst);
		cv.put("reader_info_islast", book.readerInfoIsLast);
		cv.put("reader_info_page", book.readerInfoPage);
		cv.put("reader_info_pos", book.readerInfoPos);
		cv.put("last_read_time", book.lastReadTime);

		long id = writableDb.insert("books", null, cv);

        // Set on the caller's object, so the caller sees the new id after the call returns.
        book.id = id;
		BookListState.invalidate();

		changeNotifier.setChanged();
		changeNotifier.notifyObservers(book);
		
		
		// re-link highlights stored for this book number to the new row id
		writableDb.execSQL("update highlight set book_id = "+ id +" where book_number = " + book.bookNumber);
		
		// Runs after the highlight relink, so the cache rebuild sees the new row.
		Book.refreshCache();

		if (!historyMode) {
			SyncManager.getInstance().syncForClass(com.valrovo.sync.Book.class.getName());
		}
		return id;
	}

	/**
	 * Deletes the highlight by id. When relatedId is above 0, it also deletes every row sharing
	 * that related_id. It returns the number of rows removed. Example: id 12 with relatedId 5
	 * removes row 12 and all rows whose related_id is 5.
	 */
	public synchronized long deleteHighlight(Highlight hi, boolean sync) {
		openWritableDatabase();
		long result = 0;
		String where = "_id = ? ";
		String[] whereArgs = new String[] { "" + hi.getId() };
		if (hi.getRelatedId() > 0) {
			where = "_id = ? OR related_id = ? ";
			whereArgs = new String[] { "" + hi.getId(), "" + hi.getRelatedId() };
		}
		result = writableDb.delete("highlight", where, whereArgs);

		// Only the highlight's own id is pushed, not the ids of the other rows removed through
		// related_id.
		if (sync) {
		    SyncManager.pushInBackground(context, 0, (int)hi.getId());
		    SyncManager.getInstance().syncForClass(com.valrovo.sync.HighlightTable.class.getName());
		}
		return result;
	}

	/**
	 * Sets is_favorite to 1 or 0 on every books row with that number, reloads the book, notifies
	 * observers with it and pushes an update for its id. A matching books row is required, because
	 * the reloaded book's id is read for the push. It returns the number of rows updated.
	 */
	public synchronized long setFavorite(String bookNumber, boolean fav) {
		openWritableDatabase();
		ContentValues contentValues = new ContentValues();
		// isFavorite treats only 1 as favourite, so the 1/0 mapping here is what it relies on.
		contentValues.put("is_favorite", fav ? 1 : 0);
		long result = writableDb.update("books", contentValues,
				"book_number = ?", new String[] { bookNumber });

		Book book = getBookByNumber(bookNumber);

		changeNotifier.setChanged();
		changeNotifier.notifyObservers(book);

		SyncManager.pushUpdateInBackground(context, 3, (int)book.id);
        SyncManager.getInstance().syncForClass(com.valrovo.sync.FavoriteBookTable.class.getName());
		return result;
	}

	/**
	 * Gives callers the shared cached connection. Statements they run on it are not covered by
	 * this class's synchronized methods.
	 */
	public SQLiteDatabase getDatabase() {
		openWritableDatabase();
		return writableDb;
	}

	/**
	 * Searches only the zero-length entries (start_index = end_index) in one block. It returns the
	 * first one, in cursor order, whose start lies in fromIndex..toIndex inclusive, or null.
	 * Example: with entries at 3 and 40 and a range of 10..50, it returns the one at 40. When
	 * delete is true, that entry is also removed through deleteHighlight with sync.
	 */
	public Highlight findHighlightAt(long bookid, int blockNumber, int fromIndex, int toIndex,
			boolean delete) {
		Highlight hi = null;
		openWritableDatabase();

		Cursor c = writableDb.query("highlight", new String[] { "_id",
				"book_id", "start_index", "end_index", "color",
				"block_number", "description_text", "description_title", "note", "page_in_book",
				"related_id", "ref" },
				"book_id = ? and block_number =? and start_index=end_index",
				new String[] { String.valueOf(bookid),
						String.valueOf(blockNumber) }, null, null,
				null);
		if (c.moveToFirst()) {
			do {
				int startindex = c.getInt(2);
				if (startindex >= fromIndex && startindex <= toIndex) {
					hi = new Highlight(c);
					// The returned object was built before the delete, so the caller still gets
					// its fields. deleteHighlight may also remove rows sharing its related_id.
					if (delete)
						deleteHighlight(hi, true);
					break;
				}
			} while (c.moveToNext());
		}
		c.close();
		return hi;
	}

	/**
	 * Same search with no more-flag and no note filter.
	 */
	public Highlight findPreviousHighlight(long book_id, int block_number, int start_index, long related_id, int colorMode) {
		return findPreviousHighlight(book_id, block_number, start_index, related_id, null, false, colorMode);
	}

	/**
	 * Finds the highlight just before a position, meaning a smaller start_index in the same block
	 * or any earlier block. Rows come newest-position-first, limited to 2, so a second row reveals
	 * that more earlier ones exist. Rows sharing related_id are skipped, so stepping from one part
	 * of a linked highlight does not land on another part. Example: from block 5 at index 30, an
	 * entry at block 5, index 10 comes before one at block 4, index 90.
	 */
	public Highlight findPreviousHighlight(long book_id, int block_number, int start_index, long related_id, boolean[] hasMoreHighLights, boolean is_note, int colorMode) {
		openWritableDatabase();
		String colorClause = buildColorClause(colorMode);

		// When related_id is 0 the exclusion is void, because rows with related_id 0 still match
		// "related_id == 0". The colour clause then narrows the result by mode.
		Cursor c = writableDb
				.query("highlight",
						new String[] { "_id", "book_id", "start_index",
								"end_index", "color", "block_number",
								"description_text", "description_title", "note", "page_in_book",
										"related_id", "ref" },
						" (related_id == 0 or related_id isnull or related_id != ?) and book_id = ? and ((start_index < ? and block_number == ?) or (block_number < ? ))" + (is_note ? " and note IS NOT NULL and note !='' " : " ")  + colorClause,
										new String[] { String.valueOf(related_id), String.valueOf(book_id), String.valueOf(start_index),
										String.valueOf(block_number), String.valueOf(block_number) }, null, null,
										"block_number desc,start_index desc", "2");
		Highlight hi = null;

		if (c.moveToFirst()) {
			hi = new Highlight(c);
		}

		// The flag is reset to false on every call that passes an array, then set to true only
		// when a second row came back.
		if (hasMoreHighLights != null)
			hasMoreHighLights[0] = false;
		if (c.getCount() > 1 && hasMoreHighLights != null && hasMoreHighLights.length > 0)
			hasMoreHighLights[0] = true;
		c.close();
		return hi;
	}

	/**
	 * Same search with no more-flag and no note filter.
	 */
	public synchronized Highlight findNextHighlight(long book_id, int block_number, long startIndex, long related_id, int colorMode) {
		return findNextHighlight(book_id, block_number, startIndex, related_id, null, false, colorMode);
	}

	/**
	 * Mirror of findPreviousHighlight. It finds a larger start_index in the same block, or any
	 * later block, in ascending order, limited to 2 rows, with the same related_id exclusion, note
	 * filter and more-flag handling.
	 */
	public synchronized Highlight findNextHighlight(long book_id, int block_number, long startIndex, long related_id, boolean[] hasMoreHighLights, boolean is_note, int colorMode) {
		// Start time for the duration printed at the end, in milliseconds.
		long start = System.nanoTime();

		openWritableDatabase();
		String colorClause = buildColorClause(colorMode);

		Cursor c = writableDb
				.query("highlight",
				new String[] { "_id", "book_id", "start_index","end_index", "color",
				"block_number", "description_text", "description_title", "note","page_in_book",
				"related_id", "ref" },
				"(related_id == 0 or related_id isnull or related_id != ?) and book_id = ? and ((start_index > ? and block_number == ?) or (block_number > ? ))" + (is_note ? " and note IS NOT NULL and note !=''" : "") + colorClause,
				new String[] { String.valueOf(related_id), String.valueOf(book_id), String.valueOf(startIndex),String.valueOf(block_number), String.valueOf(block_number) },
				null, null,"block_number ,start_index", "2");

		// Rebuilds the same condition with values inlined, only for the log line. The query above
		// uses bound arguments.
		String s = "(related_id == 0 or related_id isnull or related_id != "+related_id+") and book_id = "+book_id+" and ((start_index > "+startIndex+" and block_number == "+block_number+") or (block_number > "+block_number+" ))" + (is_note ? " and note IS NOT NULL and note !=''" : "") + colorClause;
        System.out.println("### Next Highlight select * from highlight where " + s);

		Highlight hi = null;
		if (c.moveToFirst()) {
			hi = new Highlight(c);
		}

		if (hasMoreHighLights != null)
			hasMoreHighLights[0] = false;
		if (c.getCount() > 1 && hasMoreHighLights != null && hasMoreHighLights.length > 0)
			hasMoreHighLights[0] = true;
		c.close();
		System.out.println("### Next Highlight time = " + (System.nanoTime() - start) / 1000000);
		return hi;
	}

	/**
	 * Moves to a neighbouring book and returns its first highlight (isNext true) or its last one
	 * (isNext false) under the same colour filter. Books are ordered by their lowest matching
	 * highlight id. Example: with book 8 (lowest id 3), book 2 (lowest 10) and book 5 (lowest 22),
	 * going next from book 2 gives book 5 and going back gives book 8. At either end, or when the
	 * current book has no match, the neighbour is -1, no rows match and null is returned.
	 */
	public synchronized Highlight findBoundaryHighlight(long book_id, boolean isNext, int colorMode) {
		openWritableDatabase();
		String colorClause = buildColorClause(colorMode);

		// "1=1" gives the colour clause, which begins with " and", a condition to attach to.
		// "order by 2" sorts by min(_id).
		Cursor c2 = writableDb.rawQuery("select book_id, min(_id) from highlight where 1=1 " + colorClause + " group by book_id order by 2", null);

        int bookId = isNext ? getNextId(c2, book_id) : getPreviousId(c2, book_id);

		c2.close();

        // The book and the same colour filter pick its entries. The ascending or descending order
        // picks the first or last of them.
        Cursor c3 = writableDb.query("highlight",
				new String[] { "_id", "book_id", "start_index", "end_index", "color",
				"block_number", "description_text", "description_title", "note","page_in_book",
				"related_id", "ref" },
				"book_id = ?" + colorClause, new String[]{String.valueOf(bookId)}, null, null,
				"block_number" + (isNext ? "" : " Desc") + " ,start_index" + (isNext ? "" : " Desc"));

        Highlight hi = null;
        if (c3.moveToFirst())
            hi = new Highlight(c3);

        c3.close();

		return hi;
	}

	/**
	 * Returns every highlight sharing related_id, ordered by block and start index. It returns
	 * null when related_id is 0 or negative, or when no rows match, so callers must check for null
	 * rather than an empty list.
	 */
	public synchronized ArrayList<Highlight> getRelatedHighlights(long related_id) {
		ArrayList<Highlight> res = null;
		if (related_id <= 0)
			return res;
		openWritableDatabase();
		long start = System.nanoTime();

		Cursor c = writableDb.query("highlight", new String[] { "_id",
				"book_id", "start_index", "end_index", "color",
				"block_number", "description_text", "description_title", "note","page_in_book",
				"related_id", "ref" }, "related_id = ?", new String[] { String.valueOf(related_id) }, null, null,
				"block_number ,start_index");

		if (c.moveToFirst()) {
			res = new ArrayList<Highlight>();
			do {
				res.add(new Highlight(c));
			} while (c.moveToNext());
			System.out.println("### getRelatedHighlight time = " + (System.nanoTime() - start) / 1000000);
		}
		c.close();

		return res;
	}

	/**
	 * Reassigns every highlight of one book id to another. It is not synchronized and neither
	 * notifies observers nor requests a sync.
	 */
	public void moveHighlights(long fromBookid, long toBookId) {
		System.out.println("### moveHighlights sourceId = " + fromBookid
				+ " destinationId = " + toBookId);
		openWritableDatabase();
		writableDb.execSQL("update highlight set book_id = ? where book_id = ?", new String[] {String.valueOf(toBookId), String.valueOf(fromBookid)});
	}

	/**
	 * Trims the query and stores it with the current time and scope 1. If an earlier row has the
	 * same text, the subselect returns its _id, so "insert or replace" overwrites that row with
	 * the new time. Otherwise the subselect yields NULL and a fresh id is assigned. Example:
	 * saving "abc" twice leaves one "abc" row carrying the later time.
	 */
	public synchronized void saveSearchQuery(String query) {
		if (query != null)
			query = query.trim();
		openWritableDatabase();
		// reuses the _id of an earlier row with the same query so it is replaced
		String sql = "insert or replace into last_search (_id, time, scope, query) values ( (select _id from last_search where query = ? limit 1), ?, ?, ? )";
		// The query is bound twice, first for the subselect and last for the stored column.
		writableDb.execSQL(sql, new String[] { query, "" + System.currentTimeMillis(),
			"1", query });
        SyncManager.getInstance().syncForClass(com.valrovo.sync.SearchTable.class.getName());
	}

	/**
	 * Observers hear from deleteBook, addBook, setFavorite, updateBook when syncMobile is set, and
	 * notifyChanged. The argument they receive is the affected Book or null.
	 */
	public void addObserver(Observer o) {
		changeNotifier.addObserver(o);
	}

	/**
	 * Reads the three subject ids of a catalogue entry by its offline_list_books _id. Example: a
	 * row with subjects 4, -1, -1 returns {4, -1, -1}. When no row exists, it throws instead of
	 * returning a default.
	 */
	public synchronized int[] getBookSubjects(int bookId) throws Exception {
		openWritableDatabase();
		Cursor c = writableDb.query("offline_list_books", new String[] {
				"subject", "subject_1", "subject_2" }, "_id = ? ",
				new String[] { String.valueOf(bookId) }, null, null, null);
		if (c.moveToFirst()) {
			int[] res = new int[3];
			res[0] = c.getInt(0);
			res[1] = c.getInt(1);
			res[2] = c.getInt(2);
			c.close();
			return res;
		} else {
			c.close();
			System.out.println("Model not find book subjects");
			throw new Exception("Model not find book subjects");
		}
	}

	/**
	 * Returns every entry in the block, both zero-length and ranged, in no set order. It returns
	 * null rather than an empty array when there are none.
	 */
	public synchronized Highlight[] getHighlightsInBlock(long bookId, int blockNumber) {
		openWritableDatabase();
		Cursor c = writableDb.query("highlight", new String[] { "_id",
				"book_id", "start_index", "end_index", "color",
				"block_number", "description_text", "description_title", "note","page_in_book",
				"related_id", "ref" }, "book_id = ? and block_number = ?",
				new String[] { String.valueOf(bookId),
						String.valueOf(blockNumber) }, null, null, null);

		Highlight[] books = null;
		if (c.moveToFirst()) {
			books = new Highlight[c.getCount()];
			int i = 0;
			do {
				Highlight b = new Highlight(c);
				books[i++] = b;
			} while (c.moveToNext());
		}
		c.close();
		return books;
	}

	/**
	 * Delegates with syncMobile true, so observers are notified and the change is pushed.
	 */
	public synchronized long updateBook(final Book book) {
		return updateBook(book, true);

	}

	/**
	 * Updates the subjects, reading position, paths and version of the row with book.id. Title,
	 * author and is_favorite are left unchanged. With syncMobile false only the row is written: no
	 * observers, push or sync. It returns the number of rows updated.
	 */
	public synchronized long updateBook(final Book book, boolean syncMobile) {
		openWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("subject", book.subjectId);
		cv.put("subject_1", book.subjectId1);
		cv.put("subject_2", book.subjectId2);
		cv.put("reader_info_isfirst", book.readerInfoIsFirst);
		cv.put("reader_info_islast", book.readerInfoIsLast);
		cv.put("reader_info_page", book.readerInfoPage);
		cv.put("reader_info_pos", book.readerInfoPos);
		cv.put("last_read_time", book.lastReadTime);
		cv.put("dir_path", book.getDirPath());
		cv.put("pic_path", book.getPicPath());
		cv.put("version", book.version);
		long result = writableDb.update("books", cv, "_id = ?",
				new String[] { "" + book.id });

        if (syncMobile) {
            changeNotifier.setChanged();
            changeNotifier.notifyObservers(book);
            SyncManager.pushUpdateInBackground(context, 3, (int) book.id);
            SyncManager.getInstance().syncForClass(com.valrovo.sync.Book.class.getName());
        }
		return result;
	}

	/**
	 * Inserts the highlight without a related_id, which only updateHighlight writes. It then fills
	 * book_number on every highlight still lacking one from its books row, which is the column
	 * addBook uses to relink highlights. It returns the new row id.
	 */
	public synchronized long addHighlight(Highlight hi, boolean sync) {
		openWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("book_id", hi.getBookId());
		cv.put("start_index", hi.getStartIndex());
		cv.put("end_index", hi.getEndIndex());
		cv.put("color", hi.getColor());
		cv.put("block_number", hi.getBlockNumber());
		cv.put("description_text", hi.getDescriptionText());
		cv.put("description_title", hi.getDescriptionTitle());
		cv.put("note", hi.getNote());
		cv.put("page_in_book", hi.getPageInBook());
		cv.put("ref", hi.getRef());

		long id = writableDb.insert("highlight", null, cv);

		// fill in book_number for highlights that have none yet
		writableDb.execSQL("update highlight set book_number = (select book_number from books where _id = highlight.book_id) where book_number = 0 or book_number is null");
		
		System.out.println("[Model] addHighLight " + hi + " with new id: "
				+ id);

		// Without the flag, the row is stored but no highlight sync is requested.
		if (sync)
            SyncManager.getInstance().syncForClass(com.valrovo.sync.HighlightTable.class.getName());

		return id;
	}

	/**
	 * Returns a cursor, which the caller must close, over up to 5 earlier queries that contain the
	 * text, newest first. The exact text itself is excluded. Example: typing "ab" can return "abc"
	 * and "cab" but not "ab". A null query throws on trim.
	 */
	public synchronized Cursor searchLastSearches(String query) {
		query = query.trim();
		openWritableDatabase();
		String pattern = "%" + query + "%";
		return writableDb.query("last_search", new String[] { "_id", "query" },
                "query LIKE ? AND query != ?", new String[] { pattern, query },
                null, null, "time DESC", "5");
	}

	/**
	 * Format slots: %1$s books, %2$s offline_list_books, %3$s/%4$s the join keys book_number and
	 * _id, %5$s the 21 books columns, %6$s version, %7$s the order, %8$s file_name. The null order
	 * is printed as "null", so rows come in no set order. Result columns 0 to 20 are books fields,
	 * 21 is the catalogue version (1 when there is no catalogue row) and 22 is the catalogue file
	 * name.
	 */
	public synchronized Book getBook(long id) {
		Book b = null;
		openWritableDatabase();

		String raw = String
				.format("Select %5$s , IFNULL(%2$s.%6$s,1), %2$s.%8$s from %1$s left join %2$s on %1$s.%3$s = %2$s.%4$s where books._id = ?Order By %7$s ",
                        "books", "offline_list_books", "book_number", "_id",
						TextUtils.join(
								", ",
								new String[] { "books._id", "books.title", "books.author", "books.year", "books.dir_path",
										"books.pic_path", "books.book_number", "books.reader_info_isfirst", "books.reader_info_islast",
										"books.reader_info_page", "books.reader_info_pos", "books.last_read_time", "books.subject",
										"books.subject_1", "books.subject_2", "books.description", "books.version", "books.lang",
										"books.is_favorite", "books.build_version", "books.user_order" }),
						"version", null, "file_name");

		Cursor c = writableDb.rawQuery(raw, new String[] { String.valueOf(id) });
		if (c.moveToFirst()) {
			// The Book constructor takes columns 0 to 6, 12 to 15, 16, the catalogue columns 21
			// and 22, then 17 to 19 and user_order by name. setReaderInfo takes 7 to 11. Changing
			// the column list shifts every one of these indexes.
			b = new Book(c.getLong(0), c.getString(1), c.getString(2),
					c.getString(3), c.getString(4), c.getString(5),
					c.getInt(6), c.getInt(12), c.getInt(13), c.getInt(14),
					c.getString(15), c.getInt(16), c.getInt(21), c
							.getString(22), c.getString(17), c.getInt(18),
					c.getInt(19), c.getInt(c
							.getColumnIndex("user_order")));

			b.setReaderInfo(c.getInt(7), c.getInt(8), c.getInt(9),
					c.getInt(10), c.getLong(11));
		} else {
			b = null;
		}

		c.close();

		return b;
	}

	/**
	 * Notifies with a null argument, which tells observers that something changed without naming a
	 * book.
	 */
	public void notifyChanged() {
		if (changeNotifier != null) {
			changeNotifier.setChanged();
			changeNotifier.notifyObservers(null);
		}
	}

	public void removeObserver(Observer o) {
		changeNotifier.deleteObserver(o);
	}

	/**
	 * Overwrites every field of the row with hi's id, including related_id, which addHighlight
	 * does not write. It returns the number of rows updated.
	 */
	public synchronized long updateHighlight(Highlight hi, boolean sync) {
		openWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put("book_id", hi.getBookId());
		cv.put("start_index", hi.getStartIndex());
		cv.put("end_index", hi.getEndIndex());
		cv.put("color", hi.getColor());
		cv.put("block_number", hi.getBlockNumber());
		cv.put("description_text", hi.getDescriptionText());
		cv.put("description_title", hi.getDescriptionTitle());
		cv.put("note", hi.getNote());
		cv.put("page_in_book", hi.getPageInBook());
		cv.put("related_id", hi.getRelatedId());
		cv.put("ref", hi.getRef());

		long result = writableDb.update("highlight", cv, "_id= ?",
				new String[] { "" + hi.getId() });

		if (sync) {
		    SyncManager.pushUpdateInBackground(context, 0, (int)hi.getId());
		    SyncManager.getInstance().syncForClass(com.valrovo.sync.HighlightTable.class.getName());
		}

		return result;
	}

	/**
	 * Same query and column mapping as getBook, filtered to is_favorite = 1. order is appended as
	 * "books." + order, so it must name a books column. It returns null rather than an empty array
	 * when there are no favourites.
	 */
	public synchronized Book[] getFavoriteBooks(String order) {
		Book[] books = null;
		openWritableDatabase();

		String raw = String
				.format("Select %5$s , IFNULL(%2$s.%6$s,1), %2$s.%8$s from %1$s left join %2$s on %1$s.%3$s = %2$s.%4$s where books.is_favorite = 1 Order By %7$s ",
                        "books", "offline_list_books", "book_number", "_id",
						TextUtils.join(
								", ",
								new String[] { "books._id", "books.title", "books.author", "books.year", "books.dir_path",
										"books.pic_path", "books.book_number", "books.reader_info_isfirst", "books.reader_info_islast",
										"books.reader_info_page", "books.reader_info_pos", "books.last_read_time", "books.subject",
										"books.subject_1", "books.subject_2", "books.description", "books.version", "books.lang",
										"books.is_favorite", "books.build_version", "books.user_order" }),
						"version", "books." + order, "file_name");
		
		Cursor c = writableDb.rawQuery(raw, null);
		Book b = null;

		if (c.moveToFirst()) {
			books = new Book[c.getCount()];
			int i = 0;
			do {
				b = new Book(c.getLong(0), c.getString(1), c.getString(2),
						c.getString(3), c.getString(4), c.getString(5),
						c.getInt(6), c.getInt(12), c.getInt(13), c.getInt(14),
						c.getString(15), c.getInt(16), c.getInt(21), c
								.getString(22), c.getString(17), c.getInt(18),
						c.getInt(19), c.getInt(c
								.getColumnIndex("user_order")));

				b.setReaderInfo(c.getInt(7), c.getInt(8), c.getInt(9),
						c.getInt(10), c.getLong(11));

				books[i++] = b;
			} while (c.moveToNext());
		}
		c.close();
		return books;
	}

	/**
	 * Returns {_id, version} pairs for all messages ordered by date, or an empty list, never null.
	 */
	public ArrayList<int[]> getMessageVersions() {
		openWritableDatabase();
		Cursor cursor = writableDb.query("messages", null, null, null, null, null, "date");
		ArrayList<int[]> items = new ArrayList<int[]>();

		if (cursor.moveToFirst()) {
			do {
				items.add(new int[] { cursor.getInt(cursor.getColumnIndex("_id")), cursor.getInt(cursor.getColumnIndex("version"))});
			} while (cursor.moveToNext());
		}

		cursor.close();

		return items;
	}

	/**
	 * Lists every book with the same column mapping as getBook. A null order gives "Order By 1",
	 * which sorts by the first result column, books._id. The ninth format slot supplies the join
	 * keyword. It returns null when the shelf is empty.
	 */
	public synchronized Book[] getBooksSorted(String order) {
		Book[] books = null;
		openWritableDatabase();
		String[] columns = new String[]{"books._id", "books.title", "books.author", "books.year", "books.dir_path", "books.pic_path", "books.book_number", "books.reader_info_isfirst", "books.reader_info_islast", "books.reader_info_page", "books.reader_info_pos", "books.last_read_time", "books.subject", "books.subject_1", "books.subject_2", "books.description", "books.version", "books.lang", "books.is_favorite", "books.build_version", "books.user_order"};
		writableDb.rawQuery("select count(*) from offline_list_books", null).close();

		String raw = String
				.format("Select %5$s , IFNULL(%2$s.%6$s,1), %2$s.%8$s from %1$s %9$s %2$s on %1$s.%3$s = %2$s.%4$s Order By %7$s ",
                        "books", "offline_list_books", "book_number", "_id",
						TextUtils.join(", ", columns),
								"version", order == null ? "1" : "books." + order, "file_name", "left join");

		Cursor c = writableDb.rawQuery(raw, null);
		Book b = null;

		if (c.moveToFirst()) {
			books = new Book[c.getCount()];
			int i = 0;
			do {
				b = new Book(c.getLong(0), c.getString(1), c.getString(2),
						c.getString(3), c.getString(4), c.getString(5),
						c.getInt(6), c.getInt(12), c.getInt(13), c.getInt(14),
						c.getString(15), c.getInt(16), c.getInt(21), c
						.getString(22), c.getString(17), c.getInt(18),
						c.getInt(19), c.getInt(c
								.getColumnIndex("user_order")));

				b.setReaderInfo(c.getInt(7), c.getInt(8), c.getInt(9),
						c.getInt(10), c.getLong(11));

				books[i++] = b;
			} while (c.moveToNext());
		}
		c.close();
		return books;
	}

	/**
	 * Messages whose readed is NULL or 0 both count as unread.
	 */
	public int getUnreadMessageCount() {
		openWritableDatabase();
		Cursor cursor = writableDb.rawQuery("select Count(*) from messages where readed is null or readed = 0", null);
		int count = 0;
		if (cursor.moveToFirst())
			count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * Same as getBook, keyed by book_number. When several rows share the number, the first one
	 * returned is used.
	 */
	public synchronized Book getBookByNumber(String bookNumber) {
		Book b = null;
		openWritableDatabase();

		String raw = String
				.format("Select %5$s , IFNULL(%2$s.%6$s,1), %2$s.%8$s from %1$s left join %2$s on %1$s.%3$s = %2$s.%4$s where books.book_number = ?Order By %7$s ",
                        "books", "offline_list_books", "book_number", "_id",
						TextUtils.join(
								", ",
								new String[] { "books._id", "books.title", "books.author", "books.year", "books.dir_path",
										"books.pic_path", "books.book_number", "books.reader_info_isfirst", "books.reader_info_islast",
										"books.reader_info_page", "books.reader_info_pos", "books.last_read_time", "books.subject",
										"books.subject_1", "books.subject_2", "books.description", "books.version", "books.lang",
										"books.is_favorite", "books.build_version", "books.user_order" }),
						"version", null, "file_name");

		Cursor c = writableDb.rawQuery(raw, new String[] { bookNumber });
		if (c.moveToFirst()) {
			b = new Book(c.getLong(0), c.getString(1), c.getString(2),
					c.getString(3), c.getString(4), c.getString(5),
					c.getInt(6), c.getInt(12), c.getInt(13), c.getInt(14),
					c.getString(15), c.getInt(16), c.getInt(21), c
							.getString(22), c.getString(17), c.getInt(18),
					c.getInt(19), c.getInt(c
							.getColumnIndex("user_order")));

			b.setReaderInfo(c.getInt(7), c.getInt(8), c.getInt(9),
					c.getInt(10), c.getLong(11));
		} else {
			b = null;
		}

		c.close();

		return b;
	}

	/**
	 * Empties the catalogue and its subject tree. Book queries then fall back to catalogue version
	 * 1 and a null file name.
	 */
	public synchronized void clearOfflineList() {
		openWritableDatabase();
		writableDb.delete("offline_list_books", null, null);
		writableDb.delete("offline_list_books_subject", null, null);
	}

	/**
	 * Returns false when no books row has the number.
	 */
	public synchronized boolean isFavorite(String bookNumber) {
		boolean fav = false;
		Cursor cur = getDatabase().rawQuery(
				"select is_favorite from books where book_number = ?",
				new String[] { bookNumber });
		if (cur.moveToFirst())
			fav = (cur.getInt(0) == 1);
		cur.close();
		return fav;
	}
	
	/**
	 * Returns the next free related_id for grouping highlights. With no rows, or only NULLs, max
	 * is NULL, getLong reads 0 and the result is 1.
	 */
	public long getMaxRelatedId() {
		openWritableDatabase();
		Cursor cur = writableDb.rawQuery("select max(related_id) from highlight", null);

		long result = 0;
		if (cur.moveToFirst()) result = cur.getLong(0);
		
		cur.close();
		return result + 1;
	}

	/**
	 * Returns the books _id for the number. It returns 0 when there is no such row, or when the
	 * book's picture file is missing on disk, so a missing cover is treated like a missing book.
	 */
	public synchronized long getBookIdByNumber(String bookNumber) {
		long id = 0;
		Cursor cur = getDatabase().rawQuery(
				"select _id from books where book_number = ?",
				new String[] { bookNumber });
		if (cur.moveToFirst())
			id = cur.getLong(0);
		cur.close();
		Book book = getBook(id);
		if (book != null && !new File(book.getPicPath()).exists())
			return 0;
		return id;
	}

	/**
	 * Shelf ordered by the books title column.
	 */
	public synchronized Book[] getBooksByTitle() {
		return getBooksSorted("title");
	}

	/**
	 * Shelf ordered by _id, through the null-order path of getBooksSorted.
	 */
	public synchronized Book[] getAllBooks() {
		return getBooksSorted(null);
	}

	/**
	 * Builds the full current schema in one pass, so a fresh install never runs onUpgrade. A table
	 * or column added as an upgrade step usually needs its matching statement here too.
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {

		// reader_info_* and last_read_time hold the reading position. user_order defaults to 0
		// here, while upgrade step 62 seeds it from _id.
		db.execSQL("CREATE TABLE books(_id INTEGER PRIMARY KEY AUTOINCREMENT ,title TEXT,dir_path TEXT,pic_path TEXT,book_number INTEGER,author TEXT, description TEXT, year TEXT,subject INTEGER  default -1, subject_1 INTEGER default -1, subject_2 INTEGER default -1, version INTEGER DEFAULT 1, build_version INTEGER DEFAULT 0, lang TEXT, is_favorite INTEGER DEFAULT 0, reader_info_isfirst INTEGER, reader_info_islast INTEGER, reader_info_page INTEGER, reader_info_pos INTEGER, last_read_time INTEGER, user_order INTEGER DEFAULT 0) ");

		db.execSQL("CREATE TABLE line_info(_id INTEGER PRIMARY KEY AUTOINCREMENT ,book_id INTEGER,text_size INTEGER, font_name TEXT, line_height_top INTEGER, line_height_bottom INTEGER, is_landscape INTEGER, padding INTEGER, line_info BLOB)");

		// book_number lets highlights outlive a deleted books row and be relinked by addBook.
		db.execSQL("CREATE TABLE highlight(_id INTEGER PRIMARY KEY AUTOINCREMENT ,book_id INTEGER,start_index INTEGER, block_number INTEGER, end_index INTEGER, color INTEGER, description_title TEXT, description_text TEXT,note TEXT, page_in_book TEXT, related_id INTEGER, ref TEXT, book_number INTEGER )");

		// Matches the filter book_id, block_number plus the ordering by start_index used by the
		// highlight lookups.
		db.execSQL("create index highlight_index_1 on highlight (book_id, block_number, start_index)");


		db.execSQL("CREATE TABLE last_search(_id INTEGER PRIMARY KEY AUTOINCREMENT ,time INTEGER,scope INTEGER, query TEXT)");

		// _id has no AUTOINCREMENT. Book queries join this table on books.book_number =
		// offline_list_books._id.
		db.execSQL("CREATE TABLE offline_list_books(_id INTEGER PRIMARY KEY  ,author TEXT,download_count INTEGER, file_name TEXT, file_size INTEGER, pic_name TEXT, price INTEGER, publish INTEGER, publisher_id INTEGER, publisher TEXT, lang TEXT, subject INTEGER, subject_1 INTEGER, subject_2 INTEGER, link_id INTEGER, title TEXT, year INTEGER, order_ INTEGER, version INTEGER DEFAULT 1,normal_title TEXT, normal_author TEXT, normal_publisher TEXT )");

		db.execSQL("CREATE TABLE offline_list_books_subject(_id INTEGER PRIMARY KEY  ,parent_id INTEGER,title TEXT ,title_ar TEXT ,title_en TEXT ,title_az TEXT ,inner_book_count INTEGER,normal_title TEXT ,normal_title_ar TEXT ,normal_title_en TEXT ,normal_title_az TEXT)");

		db.execSQL("CREATE TABLE messages(_id INTEGER PRIMARY KEY,date INTEGER,readed INTEGER DEFAULT 0,subject TEXT,body TEXT,version INTEGER)");

		db.execSQL("CREATE TABLE fav_books(_id INTEGER PRIMARY KEY,book_id INTEGER,fav_book INTEGER)");
		
		db.execSQL("CREATE TABLE notes(_id INTEGER PRIMARY KEY, date INTEGER, last_modified_date INTEGER, title TEXT,body TEXT, _order INTEGER, last_selected_date INTEGER,title_normalized TEXT,body_normalized TEXT )");
		
		db.execSQL("CREATE TABLE logs(_id INTEGER PRIMARY KEY, date INTEGER, book_number INTEGER, type INTEGER,detail TEXT,synced INTEGER DEFAULT 0)");

		// Has no primary key, so duplicate rows are not prevented at this level.
		db.execSQL("CREATE TABLE versions (table_type integer, id integer, version integer, modified integer, server_id integer)");

        db.execSQL("CREATE INDEX version_index_1 on versions (server_id, table_type)");

		db.execSQL("CREATE TABLE labels(_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER, name VARCHAR, date INTEGER, last_selected_date INTEGER, _order INTEGER)");
	
		db.execSQL("CREATE TABLE notes_labels(_id INTEGER PRIMARY KEY AUTOINCREMENT, label_id INTEGER, note_id INTEGER, date INTEGER)");

		db.execSQL("CREATE INDEX offline_book_s1 on offline_list_books (subject)");
		db.execSQL("CREATE INDEX offline_book_s2 on offline_list_books (subject_1)");
		db.execSQL("CREATE INDEX offline_book_s3 on offline_list_books (subject_2)");
		db.execSQL("CREATE INDEX offline_book_title on offline_list_books (title)");
		db.execSQL("CREATE INDEX offline_book_author on offline_list_books (author)");
		db.execSQL("CREATE INDEX offline_book_lang on offline_list_books (lang)");
		db.execSQL("CREATE INDEX offline_book_subject_parent_id on offline_list_books_subject (parent_id)");
		db.execSQL("CREATE INDEX book_title on books (title)");
		db.execSQL("CREATE INDEX book_author on books (author)");
		db.execSQL("CREATE INDEX book_lang on books (lang)");
		
		// The helper tables are created by their own classes. SearchTable supplies only its SQL
		// string, which is executed here.
		ReaderTable.create(db);
		HighlightTable.create(db);
		db.execSQL(SearchTable.CREATE_SQL);
		
		// One value per type, so writing an existing type needs an update or replace rather than a
		// plain insert.
		db.execSQL("CREATE TABLE settings(type INTEGER PRIMARY KEY, value TEXT)");

		db.execSQL("CREATE TABLE dictionaries(_id INTEGER PRIMARY KEY, name TEXT, desc TEXT, version INTEGER, primaryLang TEXT, secondaryLang TEXT, _order INTEGER, active INTEGER, db_path TEXT)");

	}

	/**
	 * Each step is guarded by oldVersion < N, so a database at any older version runs every later
	 * step in ascending order. Example: version 84 runs only steps 85 and 86. A new step goes at
	 * the end with the next number, together with raising the version passed to the constructor.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		System.out.println(String
				.format("[Model] onUpgrade oldVersion=%s,  newVersion=%s",
						oldVersion, newVersion));

		if (oldVersion < 37)
			db.execSQL("ALTER TABLE highlight ADD COLUMN note TEXT;");

		if (oldVersion < 38) {
			db.execSQL("ALTER TABLE books ADD COLUMN subject INTEGER default -1;");
			db.execSQL("ALTER TABLE books ADD COLUMN subject_1 INTEGER default -1;");
			db.execSQL("ALTER TABLE books ADD COLUMN subject_2 INTEGER default -1;");
		}

		if (oldVersion < 39) {
			db.execSQL("ALTER TABLE offline_list_books ADD COLUMN order_ INTEGER default -1;");
		}

		if (oldVersion < 42) {
			System.out.println("Create table messages");
			// Creates messages without a version column, and step 85 adds it later. Devices
			// starting below 42 get both statements.
			db.execSQL("CREATE TABLE messages(_id INTEGER PRIMARY KEY,date INTEGER,readed INTEGER DEFAULT 0,subject TEXT,body TEXT)");
		}

		if (oldVersion < 44) {
			db.execSQL("ALTER TABLE books ADD COLUMN description TEXT;");
		}
		if (oldVersion < 45) {
			db.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN title_ar TEXT;");
			db.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN title_en TEXT;");
			db.execSQL("ALTER TABLE offline_list_books ADD COLUMN publisher TEXT;");
			db.execSQL("ALTER TABLE offline_list_books ADD COLUMN lang TEXT;");
		}
		if (oldVersion < 46) {
			db.execSQL("ALTER TABLE offline_list_books ADD COLUMN link_id INTEGER;");
		}
		if (oldVersion < 47) {
			db.execSQL("ALTER TABLE offline_list_books ADD COLUMN version INTEGER DEFAULT 1;");
			db.execSQL("ALTER TABLE books ADD COLUMN version INTEGER DEFAULT 1;");
		}
		if (oldVersion < 48) {
			db.execSQL("ALTER TABLE books ADD COLUMN lang TEXT;");
		}
		if (oldVersion < 49) {
			db.execSQL("ALTER TABLE books ADD COLUMN is_favorite INTEGER DEFAULT 0;");
		}
		if (oldVersion < 50) {
			db.execSQL("ALTER TABLE books ADD COLUMN build_version INTEGER DEFAULT 0;");
		}
		if (oldVersion < 51) {
			// Creates last_search for databases that predate it. saveSearchQuery and
			// searchLastSearches depend on it.
			db.execSQL("CREATE TABLE last_search(_id INTEGER PRIMARY KEY AUTOINCREMENT ,time INTEGER,scope INTEGER, query TEXT)");
		}
		if (oldVersion < 52)
			db.execSQL("ALTER TABLE highlight ADD COLUMN page_in_book TEXT;");
		if (oldVersion < 53)
			db.execSQL("ALTER TABLE highlight ADD COLUMN related_id INTEGER;");
		if (oldVersion < 54)
			db.execSQL("ALTER TABLE highlight ADD COLUMN ref TEXT;");
		if (oldVersion < 55)
			db.execSQL("CREATE TABLE fav_books(_id INTEGER PRIMARY KEY,book_id INTEGER,fav_book INTEGER)");
		if (oldVersion < 56)
			db.execSQL("CREATE TABLE notes(_id INTEGER PRIMARY KEY, date INTEGER, last_modified_date INTEGER, title TEXT,body TEXT)");
		if(oldVersion < 57){
			db.execSQL("ALTER TABLE notes ADD COLUMN _order INTEGER;");
			db.execSQL("ALTER TABLE notes ADD COLUMN last_selected_date INTEGER;");
			// Existing notes keep their creation order by copying _id into _order.
			db.execSQL("update notes set _order = _id");
		}
		if(oldVersion < 58){
			db.execSQL("CREATE TABLE logs(_id INTEGER PRIMARY KEY, date INTEGER, book_number INTEGER, type INTEGER,detail TEXT,synced INTEGER DEFAULT 0)");
		}
		if(oldVersion < 59){
			db.execSQL("CREATE TABLE versions (table_type integer, id integer, version integer, modified integer, server_id integer)");
		}
		if(oldVersion < 60){
			db.execSQL("CREATE TABLE labels(_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER, name VARCHAR, date INTEGER, last_selected_date INTEGER, _order INTEGER)");
		}
		if(oldVersion < 61){
			db.execSQL("CREATE TABLE notes_labels(_id INTEGER PRIMARY KEY AUTOINCREMENT, label_id INTEGER, note_id INTEGER, date INTEGER)");
		}
		if (oldVersion < 62) {
			db.execSQL("ALTER TABLE books ADD COLUMN user_order INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE highlight ADD COLUMN book_number INTEGER;");
			// Fills in book_number from the books row. Highlights whose book no longer exists stay
			// NULL and are removed by the next statement.
			db.execSQL("update highlight set book_number = (select book_number from books where _id = highlight.book_id) where book_number = 0 or book_number is null");
			db.execSQL("delete from highlight where book_number = 0 or book_number is null");
			// Seeds the shelf order with insertion order.
			db.execSQL("update books set user_order = _id");
		}
		if (oldVersion < 63) {
			db.execSQL("CREATE INDEX offline_book_s1 on offline_list_books (subject)");
			db.execSQL("CREATE INDEX offline_book_s2 on offline_list_books (subject_1)");
			db.execSQL("CREATE INDEX offline_book_s3 on offline_list_books (subject_2)");
			db.execSQL("CREATE INDEX offline_book_title on offline_list_books (title)");
			db.execSQL("CREATE INDEX offline_book_author on offline_list_books (author)");
			db.execSQL("CREATE INDEX offline_book_lang on offline_list_books (lang)");
			db.execSQL("CREATE INDEX offline_book_subject_parent_id on offline_list_books_subject (parent_id)");
			db.execSQL("CREATE INDEX book_title on books (title)");
			db.execSQL("CREATE INDEX book_author on books (author)");
			db.execSQL("CREATE INDEX book_lang on books (lang)");
		}
		if (oldVersion < 65)
			HighlightTable.create(db);
		
		if (oldVersion < 66) {
			// Dropping and recreating discards any rows the reader table held.
			db.execSQL("drop TABLE IF EXISTS " + ReaderTable.TABLE_NAME);
			ReaderTable.create(db);
		}

		if (oldVersion < 67) {
			// Step 57 already added this column; the error is swallowed as in step 68.
			try {
				db.execSQL("ALTER TABLE notes ADD COLUMN last_selected_date INTEGER;");
			} catch (Exception e) {
			}
		}

		// labels from step 60 already has last_selected_date, so on those devices the ALTER fails
		// and the catch lets the upgrade continue.
		if (oldVersion < 68) {
			try {
				db.execSQL("ALTER TABLE labels ADD COLUMN  last_selected_date INTEGER;");
			} catch (Exception e) {
			}
		}

		// Devices starting below 69 also run step 70, which drops this table and creates it again.
		if (oldVersion < 69)
			db.execSQL(SearchTable.CREATE_SQL);

		if (oldVersion < 70) {
			db.execSQL("drop TABLE IF EXISTS " + SearchTable.TABLE_NAME);
			db.execSQL(SearchTable.CREATE_SQL);
		}

		// Same drop-and-recreate as step 66, again discarding the stored rows.
		if (oldVersion < 71) {
			db.execSQL("drop TABLE IF EXISTS " + ReaderTable.TABLE_NAME);
			ReaderTable.create(db);
		}
		if (oldVersion < 72) {
			db.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN title_az TEXT;");
		}
		if (oldVersion < 73) {
			// Step 60 already created labels with _order: then the error skips the update too, so
			// the labels keep their order.
			try {
				db.execSQL("ALTER TABLE labels ADD COLUMN _order Integer;");
				db.execSQL("update labels set _order = _id;");
			} catch (Exception e) {
			}
		}
		if (oldVersion < 74) {
			db.execSQL("ALTER TABLE notes ADD COLUMN title_normalized TEXT;");
			db.execSQL("ALTER TABLE notes ADD COLUMN body_normalized TEXT;");
			// All notes are loaded into memory and the cursor is closed before any update runs.
			Cursor cur = db.rawQuery("select * from notes", null);
			List<NoteRecord> noteList = new ArrayList<NoteRecord>();
			if (cur.moveToFirst())
				do {
					noteList.add(new NoteRecord(cur));
				} while (cur.moveToNext());
			cur.close();

			for (NoteRecord hi : noteList) {
				// Stores cleaned and normalized copies of the title and body in the new columns,
				// keyed by note id.
				db.execSQL("update notes set title_normalized = ?, body_normalized = ? where _id = ?", new String[] {TextNormalizer.normalize(TextNormalizer.clean(hi.title)), TextNormalizer.normalize(TextNormalizer.clean(hi.body)), "" + hi.noteId});
			}
		}

		if (oldVersion < 75)
			db.execSQL("CREATE TABLE settings(type INTEGER PRIMARY KEY, value TEXT)");

		if (oldVersion < 76)
			db.execSQL("CREATE INDEX highlight_table_index on highlight (block_number, block_number, start_index)");
		
		if (oldVersion < 77)
			db.execSQL("CREATE INDEX version_index_1 on versions (server_id, table_type)");
		
		if (oldVersion < 78) 
			db.execSQL("create index highlight_index_1 on highlight (book_id, block_number, start_index)");

		if (oldVersion < 79) 
			db.execSQL("update notes set body = replace(body , X'0A', '<br>')");

		// Turns the boolean preference into a string, so true becomes "ask" and false becomes
		// "dont_ask". If the value is already a string, getBoolean throws and the catch leaves it
		// unchanged.
		if (oldVersion < 80) {
			try {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				boolean old = pref.getBoolean("notes_open_dialog", true);
				// The key is removed before the string is written, so the old boolean value is not
				// left behind under the same key.
				pref.edit().remove("notes_open_dialog").commit();
				pref.edit().putString("notes_open_dialog", old ? "ask" : "dont_ask").commit();
			} catch (Exception ex) {
			}
		}
		if (oldVersion < 81) 
			db.execSQL("CREATE TABLE dictionaries(_id INTEGER PRIMARY KEY, name TEXT, desc TEXT, version INTEGER, primaryLang TEXT, secondaryLang TEXT, _order INTEGER, active INTEGER, db_path TEXT)");

		if (oldVersion < 82) 
			db.execSQL("update " + ReferenceTable.TABLE_NAME + " set ref_book_title = null;");

		if (oldVersion < 83) 
			db.execSQL("drop TABLE IF EXISTS " + ReferenceTable.TABLE_NAME);

		// Adds normalized title, author and publisher columns. It then empties both catalogue
		// tables and removes the "baseurlversion" preference, since the rows already stored have
		// no values in the new columns.
		if (oldVersion < 84) {
			db.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN normal_title_ar TEXT;");
			db.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN normal_title_en TEXT;");
			db.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN normal_title_az TEXT;");
			db.execSQL("ALTER TABLE offline_list_books_subject ADD COLUMN normal_title TEXT;");
			db.execSQL("ALTER TABLE offline_list_books ADD COLUMN normal_title TEXT;");
			db.execSQL("ALTER TABLE offline_list_books ADD COLUMN normal_author TEXT;");
			db.execSQL("ALTER TABLE offline_list_books ADD COLUMN normal_publisher TEXT;");

			db.delete("offline_list_books", null, null);
			db.delete("offline_list_books_subject", null, null);
			SharedPreferences preference = PreferenceManager
					.getDefaultSharedPreferences(context);
			preference.edit().remove("baseurlversion").commit();
		}
		
		if (oldVersion < 85) 
			db.execSQL("ALTER TABLE messages ADD COLUMN version Integer;");
		
		// Every test compares the mode read before any change, so remaps never chain. A stored 1
		// becomes 2 and stays 2 even though 2 maps to 6. The full mapping is 1→2, 2→6, 3→7, 4→8,
		// 5→4, 6→9 and 7→10. Any other value is left as is.
		if (oldVersion < 86) {
			// remap the stored reader mode to the new numbering
			SettingsStore settings = SettingsStore.getInstance(context);
			int mode = settings.getMode();
			if (mode == 1)
				settings.setMode(2);
			if (mode == 2)
				settings.setMode(6);
			if (mode == 3)
				settings.setMode(7);
			if (mode == 4)
				settings.setMode(8);
			if (mode == 5)
				settings.setMode(4);
			if (mode == 6)
				settings.setMode(9);
			if (mode == 7)
				settings.setMode(10);
		}
	}
}
