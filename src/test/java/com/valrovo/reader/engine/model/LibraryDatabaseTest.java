/*
 * Checks LibraryDatabase under Robolectric on a fresh database for each test. The areas covered
 * are books (add, lookup, sorting, update, favorites, catalog subjects, observers), book deletion
 * and what it leaves, highlight search by block, position and colour filter, search history,
 * message versions, creation and the upgrade from version 66, and backup with restore. Each test
 * resets the singletons so that getInstance opens the database of the current test's application.
 * Books come from TestSupport.book, which puts their folders under the app's files, and count
 * reads one number from a query.
 */
package com.valrovo.reader.engine.model;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valrovo.TestSupport;
import com.valrovo.reader.MyApplication;
import com.valrovo.reader.engine.engine.SettingsStore;
import com.valrovo.reader.gui.logic.DateParts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.valrovo.TestSupport.book;
import static com.valrovo.TestSupport.count;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LibraryDatabaseTest {
	private final Context context = MyApplication.appContext;
	private LibraryDatabase db;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		db = LibraryDatabase.getInstance(context);
	}

	/**
	 * The colour is read from a resource, so the colour filters exercised below see the same
	 * values the app uses; text, title and page are fixed.
	 */
	private Highlight highlight(long bookId, int block, int start, int end, int colorRes, String note, long relatedId) {
		return new Highlight(0, bookId, start, end, context.getResources().getColor(colorRes), block, "text", "title", note,
				"1", relatedId, null);
	}

	/**
	 * Joins the titles with spaces so one string checks both membership and order.
	 */
	private static String titles(Book[] books) {
		StringBuilder s = new StringBuilder();
		for (Book b : books)
			s.append(b.title).append(' ');
		return s.toString().trim();
	}

	@Test
	public void booksAreAddedFoundSortedUpdatedAndObserved() throws Exception {
		List<Object> heard = new ArrayList<>();
		// Records the argument of each notification, so the test sees what each change reported.
		java.util.Observer observer = (o, arg) -> heard.add(arg);
		db.addObserver(observer);
		Book beta = book("Beta", 7);
		long id = db.addBook(beta);
		db.addBook(book("Alpha", 3), true);
		// Only the first notification is checked: adding Beta reports Beta itself.
		assertEquals(Collections.singletonList(beta), heard.subList(0, 1));
		// addBook also stores the new row id on the Book it was given.
		assertEquals(id, beta.id);
		assertEquals("Beta", db.getBook(id).title);
		assertEquals("Alpha", db.getBookByNumber("3").title);
		assertNull(db.getBookByNumber("99"));
		// getAllBooks answers Beta before Alpha here, while getBooksByTitle sorts them by title.
		assertEquals("Beta Alpha", titles(db.getAllBooks()));
		assertEquals("Alpha Beta", titles(db.getBooksByTitle()));

		// getBookIdByNumber answers 0 until the cover file at getPicPath exists; creating that
		// file makes it answer the id.
		assertEquals(0, db.getBookIdByNumber("7"));
		new File(beta.getPicPath()).getParentFile().mkdirs();
		new File(beta.getPicPath()).createNewFile();
		assertEquals(id, db.getBookIdByNumber("7"));

		// updateBook stores the reader info (page 12, last read 5000) but leaves the title, so the
		// stored title stays Beta.
		beta.title = "Renamed";
		beta.setReaderInfo(0, 1, 12, 300, 5000L);
		db.updateBook(beta);
		assertEquals("Beta", db.getBook(id).title);
		assertEquals(12, db.getBook(id).readerInfoPage);
		assertEquals(5000L, db.getBook(id).lastReadTime);

		// With no favorites the answer is null, not an empty array.
		assertNull(db.getFavoriteBooks("title"));
		db.setFavorite("7", true);
		assertTrue(db.isFavorite("7"));
		assertFalse(db.isFavorite("3"));
		// An unknown book number reads as not a favorite rather than failing.
		assertFalse(db.isFavorite("99"));
		assertEquals("Beta", titles(db.getFavoriteBooks("title")));

		// Without an offline_list_books row, getBookSubjects throws. The row with _id 3 belongs to
		// book number 3: its subjects come back as 4, 5, 6 and its version 9 shows as that book's
		// catalogVersion.
		assertThrows(Exception.class, () -> db.getBookSubjects(3));
		db.getDatabase().execSQL("insert into offline_list_books (_id, subject, subject_1, subject_2, version, file_name) values (3, 4, 5, 6, 9, 'a.zip')");
		assertArrayEquals(new int[] { 4, 5, 6 }, db.getBookSubjects(3));
		assertEquals(9, db.getBookByNumber("3").catalogVersion);
		db.clearOfflineList();
		assertThrows(Exception.class, () -> db.getBookSubjects(3));

		heard.clear();
		// notifyChanged reports a null argument; once the observer is removed, nothing more
		// reaches it, so the count stays 1.
		db.notifyChanged();
		assertEquals(Collections.singletonList(null), heard);
		db.removeObserver(observer);
		db.notifyChanged();
		assertEquals(1, heard.size());
	}

	@Test
	public void deleteBookTakesItsPairsAndReaderRowsAndKeepsHighlightsForReinstall() {
		long id = db.addBook(book("Gone", 7), true);
		long other = db.addBook(book("Kept", 8), true);
		SQLiteDatabase sql = db.getDatabase();
		// Three pairs: two involve the book being deleted, and only the pair (other, other) should
		// survive.
		sql.execSQL("insert into fav_books (book_id, fav_book) values (?, ?), (?, ?), (?, ?)", new Object[] { id, other, other, id, other, other });
		// Each book gets one reader_highlights row keyed by its id, plus one search_blocks row and
		// one reader_pages row keyed by its number. That is six rows, and deleting Gone should
		// leave Kept's three.
		for (long[] owner : new long[][] { { id, 7 }, { other, 8 } }) {
			sql.execSQL("insert into reader_highlights (book_id) values (?)", new Object[] { owner[0] });
			sql.execSQL("insert into search_blocks (book_id) values (?)", new Object[] { owner[1] });
			sql.execSQL("insert into reader_pages (book_id) values (?)", new Object[] { owner[1] });
		}
		db.addHighlight(highlight(id, 1, 0, 4, com.Ghaemiyeh.ZanDarTafsirNemoone13996.R.color.red, null, 0), false);

		db.deleteBook(id, 7, false);
		assertNull(db.getBook(id));
		assertEquals(1, count(db, "select count(*) from fav_books"));
		assertEquals(3, count(db, "select (select count(*) from reader_highlights) + (select count(*) from search_blocks) + (select count(*) from reader_pages)"));
		assertEquals(1, count(db, "select count(*) from reader_highlights where book_id = " + other));

		// Reinstalling number 7 gives a new row, yet the highlight added before the delete is
		// found under the new id.
		long again = db.addBook(book("Gone", 7), true);
		assertEquals(1, db.getHighlightsInBlock(again, 1).length);
	}

	@Test
	public void highlightsAreFoundStepwiseByColourModeAndDeletedWithTheirParts() {
		int red = com.Ghaemiyeh.ZanDarTafsirNemoone13996.R.color.red, blue = com.Ghaemiyeh.ZanDarTafsirNemoone13996.R.color.blue;
		long book = db.addBook(book("One", 1), true), next = db.addBook(book("Two", 2), true);
		// Book One holds block 1: h1 (5..10) and a zero-length mark at 20, both red; block 2: blue
		// h3 with a note; block 3: red h4 and h5. Book Two holds only the blue highlight last.
		long h1 = db.addHighlight(highlight(book, 1, 5, 10, red, null, 0), false);
		long mark = db.addHighlight(highlight(book, 1, 20, 20, red, null, 0), false);
		long h3 = db.addHighlight(highlight(book, 2, 0, 4, blue, "a note", 0), false);
		// Read before h4 and h5 are linked. Once both carry this value, getMaxRelatedId answers
		// one more than it, so it answers one past the largest related id in use.
		long related = db.getMaxRelatedId();
		long h4 = db.addHighlight(highlight(book, 3, 1, 2, red, null, 0), false);
		long h5 = db.addHighlight(highlight(book, 3, 5, 6, red, null, 0), false);
		db.updateHighlight(new Highlight(h4, book, 1, 2, context.getResources().getColor(red), 3, "t", "t", null, "1", related, null), false);
		db.updateHighlight(new Highlight(h5, book, 5, 6, context.getResources().getColor(red), 3, "t", "t", null, "1", related, null), false);
		long last = db.addHighlight(highlight(next, 1, 0, 1, blue, null, 0), false);
		assertEquals(related + 1, db.getMaxRelatedId());
		assertEquals(2, db.getRelatedHighlights(related).size());
		// A related id of 0 finds no group and answers null, as an empty block does.
		assertNull(db.getRelatedHighlights(0));
		assertEquals(2, db.getHighlightsInBlock(book, 3).length);
		assertNull(db.getHighlightsInBlock(book, 9));

		boolean[] more = { false };
		// The last argument chooses which highlights count. From the start, 0 reaches h1 and sets
		// more to true, and 1 reaches the mark.
		assertEquals(h1, db.findNextHighlight(book, 0, 0, 0, more, false, 0).getId());
		assertTrue(more[0]);
		assertEquals(mark, db.findNextHighlight(book, 0, 0, 0, 1).getId());
		// From block 1, index 10, the value 3 passes the mark and h3 to reach h4; 6 and 11 stop at
		// h3, and 8 finds nothing.
		assertEquals(h4, db.findNextHighlight(book, 1, 10, 0, 3).getId());
		assertEquals(h3, db.findNextHighlight(book, 1, 10, 0, 6).getId());
		assertEquals(h3, db.findNextHighlight(book, 1, 10, 0, 11).getId());
		assertNull(db.findNextHighlight(book, 1, 10, 0, 8));
		assertEquals(h3, db.findNextHighlight(book, 1, 10, 0, more, true, 2).getId());
		assertFalse(more[0]);
		// With only colour "3" checked, mode 0 from the start skips h1 and the mark and lands on
		// h3; the backward searches below also land on h3.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("toc_checked_color", Collections.singleton("3")).commit();
		assertEquals(h3, db.findNextHighlight(book, 0, 0, 0, 0).getId());
		assertEquals(h3, db.findPreviousHighlight(book, 3, 5, related, more, false, 99).getId());
		assertTrue(more[0]);
		assertEquals(h3, db.findPreviousHighlight(book, 3, 9, 0, 2).getId());

		// Boundary search crosses books. With true, from One it reaches Two's only highlight and
		// from Two it reaches none; with false, from Two it reaches One's last, h5, or h3 when the
		// value is 6.
		assertEquals(last, db.findBoundaryHighlight(book, true, 99).getId());
		assertEquals(h5, db.findBoundaryHighlight(next, false, 99).getId());
		assertNull(db.findBoundaryHighlight(next, true, 99));
		assertEquals(h3, db.findBoundaryHighlight(next, false, 6).getId());

		assertNull(db.findHighlightAt(book, 1, 0, 19, false));
		// The zero-length mark at 20 is found in 15..25 only when the last flag is true.
		assertEquals(mark, db.findHighlightAt(book, 1, 15, 25, true).getId());
		assertNull(db.findHighlightAt(book, 1, 15, 25, false));
		// Deleting one highlight of the related pair deletes both and answers 2, which leaves
		// block 3 empty.
		assertEquals(2, db.deleteHighlight(db.getRelatedHighlights(related).get(0), false));
		assertNull(db.getHighlightsInBlock(book, 3));

		// Moves One's highlights to Two; block 1 of Two then answers two highlights.
		db.moveHighlights(book, next);
		assertEquals(2, db.getHighlightsInBlock(next, 1).length);
	}

	@Test
	public void searchHistoryReplacesRepeatsAndSuggestsNewestFirst() throws Exception {
		// " tafsir " and "tafsir" end up as one row, so five saves leave four. The sleeps give
		// each save its own time, so newest first is well defined.
		for (String query : new String[] { " tafsir ", "tafsir", "tafsir one", "other", "tafsir two" }) {
			db.saveSearchQuery(query);
			Thread.sleep(2);
		}
		assertEquals(4, count(db, "select count(*) from last_search"));
		// Only "tafsir one" and "tafsir two" contain "tafsir "; the newer one, "tafsir two", comes
		// first.
		Cursor c = db.searchLastSearches("tafsir ");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("tafsir two", c.getString(1));
		c.close();
	}

	@Test
	public void messagesVersionsAndUnreadCount() {
		// Message 2 has a null version and message 3 a null read flag.
		db.getDatabase().execSQL("insert into messages (_id, date, readed, version) values (1, 20, 1, 3), (2, 10, 0, null), (3, 30, null, 4)");
		ArrayList<int[]> versions = db.getMessageVersions();
		// Entries follow the date order 10, 20, 30, so message 2 comes first and its null version
		// reads as 0.
		assertArrayEquals(new int[] { 2, 0 }, versions.get(0));
		assertArrayEquals(new int[] { 3, 4 }, versions.get(2));
		// Both the 0 and the null read flag count as unread, which gives 2.
		assertEquals(2, db.getUnreadMessageCount());
	}

	@Test
	public void newDatabaseIsWholeAndVersion66UpgradesKeepingLabelOrderAndRemappingTheReaderMode() throws Exception {
		SQLiteDatabase sql = db.getDatabase();
		String[] tables = { "books", "highlight", "last_search", "offline_list_books", "messages", "fav_books", "notes", "versions",
				"labels", "notes_labels", "settings", "dictionaries", "reader_pages", "reader_highlights", "search_blocks" };
		// A freshly created database has every one of the fifteen tables.
		for (String table : tables)
			assertEquals(table, 1, count(db, "select count(*) from sqlite_master where type = 'table' and name = '" + table + "'"));

		// an install at version 66: without what steps 67 to 85 add, but for the columns that steps 57 and 60 gave it
		for (String undo : ("drop table search_blocks; drop table settings; drop table dictionaries; drop index version_index_1;"
				+ " drop index highlight_index_1; create table book_references (ref_book_title text)").split(";"))
			sql.execSQL(undo);
		for (String column : ("notes.title_normalized notes.body_normalized messages.version offline_list_books.normal_title"
				+ " offline_list_books.normal_author offline_list_books.normal_publisher offline_list_books_subject.title_az"
				+ " offline_list_books_subject.normal_title offline_list_books_subject.normal_title_ar"
				+ " offline_list_books_subject.normal_title_en offline_list_books_subject.normal_title_az").split(" "))
			sql.execSQL("alter table " + column.replace(".", " drop column "));
		// A label with _order 3 shows whether the upgrade keeps the label order.
		sql.execSQL("insert into labels (_id, name, _order) values (1, 'label', 3)");
		sql.setVersion(66);
		// Closing, then resetting the singletons, makes the next getInstance reopen the file at
		// version 66 and run every upgrade step up to 86.
		db.close();
		// The reader mode is stored as 2 before the upgrade, so the remap to 6 can be checked
		// afterwards.
		SettingsStore.getInstance(context).setMode(2);
		TestSupport.resetSingletons();
		db = LibraryDatabase.getInstance(context);
		assertEquals(86, db.getDatabase().getVersion());
		assertEquals(6, SettingsStore.getInstance(context).getMode());
		assertEquals(3, count(db, "select _order from labels"));
	}

	@Test
	public void backupsAreListedAndAPickedOneIsRestored() throws Exception {
		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
		// The theme is set before setup because an AppCompatActivity needs an AppCompat theme to
		// be created.
		controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
		AppCompatActivity activity = controller.setup().get();
		LibraryDatabase.showBackupDialog(activity);
		// Before any backup, the dialog only says that none exists.
		assertEquals("No Backup file exists", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());

		long id = db.addBook(book("Saved", 5), true);
		LibraryDatabase.backupDatabase();
		// A second backup on the same day gets "-1" after the date name instead of overwriting the
		// first.
		LibraryDatabase.backupDatabase();
		DateParts today = new DateParts(new Date());
		String name = "valrovo-backup-" + today.year + "-" + today.month + "-" + today.day;
		File dir = new File(Environment.getExternalStorageDirectory(), "valrovo-backups");
		assertTrue(new File(dir, name + ".db").exists());
		assertTrue(new File(dir, name + "-1.db").exists());

		// After the book is deleted, restoring a listed backup brings it back under its old id.
		db.deleteBook(id, 5, false);
		LibraryDatabase.showBackupDialog(activity);
		Dialog list = ShadowDialog.getLatestDialog();
		// The backup list fills in asynchronously; the test waits for both backups to appear
		// before tapping the first one.
		TestSupport.idleUntil(() -> ((MaterialDialog) list).getRecyclerView().getChildCount() == 2);
		((MaterialDialog) list).getRecyclerView().getChildAt(0).performClick();
		// The restore reports through a toast, so the test waits for one before checking the book.
		TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(context.getString(com.Ghaemiyeh.ZanDarTafsirNemoone13996.R.string.backup_restored), ShadowToast.getTextOfLatestToast());
		assertEquals("Saved", db.getBook(id).title);
	}
}
