/*
 * Drives the sync manager against the test account service while acting as its listener. Progress
 * arrives as "title: progress" lines, and finished counts completed syncs. Helpers sign in, start
 * a sync and wait until its finish callback fires and no versions row is still modified or without
 * a server id. Another helper swaps the database file and preferences to act as a second device of
 * the same account. The tests check pushing and pulling every table, per-table order and login
 * rules, recovery when the server is behind or a commit answer was lost, and cancelling.
 */
package com.valrovo.sync;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.valrovo.TestSupport;
import com.valrovo.reader.MyApplication;
import com.valrovo.reader.engine.model.Highlight;
import com.valrovo.reader.engine.model.LibraryDatabase;
import com.valrovo.reader.gui.logic.DeviceIdHelper;
import com.valrovo.user.UserAccount;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observer;

import static com.valrovo.TestSupport.count;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest implements SyncListener {
	private final Context context = MyApplication.appContext;
	private final List<String> progress = new ArrayList<>();
	private int finished;
	private LibraryDatabase db;

	@Override
	public void onSyncProgress(String title, String progress) {
		this.progress.add(title + ": " + progress);
	}

	@Override
	public void onSyncFinished() {
		finished++;
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.service();
		TestSupport.resetSingletons();
		// Every test starts from reset singletons, so the database here is a fresh instance for
		// the current file.
		db = LibraryDatabase.getInstance(context);
	}

	/** Signs in through the stand-in as a user does, registering the account the first time. */
	private void signIn(String email) throws Exception {
		UserAccount account = UserAccount.getInstance(context);
		JSONObject[] answer = { null };
		// The registration result is ignored and login always follows, so calling this again for
		// an account that already exists, as becomeDevice does, still signs in.
		account.register(email, "pass", "device", "N", (code, conf) -> account.login(email, "pass", (c, login) -> answer[0] = login));
		TestSupport.idleUntil(() -> answer[0] != null);
		account.loadFromJson(answer[0]);
	}

	private static long volleyThreads() {
		// Counts live Volley network dispatcher threads; each started request queue runs its own,
		// so a higher count would mean a second queue was made.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
	}

	private void awaitPushed() throws Exception {
		// A row counts as pushed once it is no longer modified and has a server id other than 0.
		TestSupport.idleUntil(() -> count(db, "select count(*) from versions where modified = 1 or server_id = 0") == 0);
	}

	private void syncNow() throws Exception {
		// finished is read first so that only a finish that comes after this call ends the wait.
		int before = finished;
		SyncManager.getInstance().setListener(this);
		SyncManager.getInstance().syncNow();
		TestSupport.idleUntil(() -> finished > before);
		awaitPushed();
	}

	/** Another device of the same account: its own database, sync versions, device id and sign-in. */
	private void becomeDevice(String from, String to) throws Exception {
		String email = UserAccount.getInstance(context).email;
		// The database is closed so its file can be renamed.
		db.close();
		File file = context.getDatabasePath("zohoorlibrary");
		// The current device's file is kept under the from suffix, and the other device's saved
		// file is moved into place; on the first swap no such file exists, so that rename fails
		// and the device starts with no database file.
		assertTrue(file.renameTo(new File(file + "." + from)));
		new File(file + "." + to).renameTo(file);
		// Clearing these three preference stores drops the sync versions and device data kept in
		// preferences, so the swapped-in device starts from its own state.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		context.getSharedPreferences("device", Context.MODE_PRIVATE).edit().clear().commit();
		context.getSharedPreferences("last_config.xml", Context.MODE_PRIVATE).edit().clear().commit();
		// Fresh singletons open the swapped-in file, then the saved email signs in again.
		TestSupport.resetSingletons();
		db = LibraryDatabase.getInstance(context);
		signIn(email);
	}

	private void syncAll() throws Exception {
		boolean[] done = { false };
		List<String> synced = new ArrayList<>();
		Observer<String> observer = new Observer<String>() {
			public void onNext(String table) { synced.add(table); }
			public void onCompleted() { done[0] = true; }
			public void onError(Throwable e) { throw new AssertionError(e); }
		};
		SyncManager.getInstance().setListener(this);
		// syncAll is called from a separate thread while the test idles until onCompleted sets
		// done.
		new Thread(() -> SyncManager.getInstance().syncAll(observer)).start();
		TestSupport.idleUntil(() -> done[0]);
		// Seven table names must have come through onNext.
		assertEquals(7, synced.size());
	}

	@Test
	public void syncNowPushesEveryTableAndAnotherDevicePullsItsChanges() throws Exception {
		long one = db.addBook(TestSupport.book("One", 1), true);
		long two = db.addBook(TestSupport.book("Two", 2), true);
		db.setFavorite("1", true);
		db.getDatabase().execSQL("insert into fav_books (book_id, fav_book) values (?, ?)", new Object[] { one, two });
		long hi = db.addHighlight(new Highlight(0, one, 1, 5, 7, 2, "t", "t", null, "1", 0, null), false);
		db.getDatabase().execSQL("insert into notes (_id, title, body) values (5, 'note', 'body')");
		// three levels of labels, the deepest first: each waits for its parent when pushed and pulled
		db.getDatabase().execSQL("insert into labels (_id, parent_id, name) values (2, 3, 'Daftar one'), (3, 4, 'Rumi'), (4, null, 'Persian poetry')");
		db.getDatabase().execSQL("insert into notes_labels (label_id, note_id) values (3, 5), (2, 5)");
		// Twelve queries make the pull report progress part way, checked below as 10/12.
		for (int i = 0; i < 12; i++)
			db.saveSearchQuery("query " + i);
		// Not signed in yet: neither the edits above nor this sync write any versions row.
		SyncManager.getInstance().syncNow();
		assertEquals(0, count(db, "select count(*) from versions"));

		signIn("two.devices@mail.example");
		View root = new View(context);
		TextView status = new TextView(context);
		SyncManager.getInstance().setViews(root, status);
		// After sign-in the first sync pushes every existing row; at the end the root view is
		// hidden and the status text still starts with Syncing.
		syncNow();
		assertEquals(View.GONE, root.getVisibility());
		assertTrue(status.getText().toString().startsWith("Syncing"));

		// Device b starts with no database and must receive everything through syncAll.
		becomeDevice("a", "b");
		syncAll();
		assertTrue(progress.toString(), progress.contains("Syncing search history: 10/12"));
		assertEquals(2, db.getAllBooks().length);
		assertTrue(db.isFavorite("1"));
		// Row ids differ between devices, so books are found by number and the favorite link is
		// checked through those ids.
		long oneHere = db.getBookByNumber("1").id, twoHere = db.getBookByNumber("2").id;
		assertEquals(1, count(db, "select count(*) from fav_books where book_id = " + oneHere + " and fav_book = " + twoHere));
		assertEquals(1, count(db, "select count(*) from highlight where book_id = " + oneHere + " and note is null"));
		// The three-level label chain must come back with each parent link intact, even though the
		// deepest label was inserted first.
		assertEquals(1, count(db, "select count(*) from labels c, labels p, labels g where c.parent_id = p._id and p.parent_id = g._id"
				+ " and g.name = 'Persian poetry' and p.name = 'Rumi' and c.name = 'Daftar one'"));
		assertEquals(3, count(db, "select count(*) from labels"));
		assertEquals(2, count(db, "select count(*) from notes_labels l, notes n, labels c where l.note_id = n._id and n.title = 'note'"
				+ " and l.label_id = c._id and c.name in ('Rumi', 'Daftar one')"));
		assertEquals(12, count(db, "select count(*) from last_search"));
		List<String> actions = new ArrayList<>();
		// Pulled changes must also be announced by broadcasts for the book list and the notes.
		for (Intent intent : shadowOf((Application) context).getBroadcastIntents())
			actions.add(intent.getAction());
		assertTrue(actions.contains("com.valrovo.action_change_book_list"));
		assertTrue(actions.contains("com.valrovo.action_change_notes"));

		// Back on device a, the highlight gets a note and book two is deleted, and both changes
		// are pushed.
		becomeDevice("b", "a");
		db.updateHighlight(new Highlight(hi, one, 1, 5, 7, 2, "t", "t", "changed", "1", 0, null), true);
		db.deleteBook(two, 2, true);
		syncNow();

		becomeDevice("a", "b");
		// pushing to the highlights first must not skip what the other device changed there
		db.addHighlight(new Highlight(0, db.getBookByNumber("1").id, 9, 9, 7, 4, "t", "t", null, "1", 0, null), true);
		syncNow();
		// Device b has pulled the deletion, which also removed the favorite link to book two. It
		// has kept the changed note and added its own highlight, for two highlights in all.
		assertNull(db.getBookByNumber("2"));
		assertEquals(0, count(db, "select count(*) from fav_books"));
		assertEquals(1, count(db, "select count(*) from highlight where note = 'changed'"));
		assertEquals(2, count(db, "select count(*) from highlight"));
		assertEquals(3, count(db, "select count(*) from labels"));
	}

	@Test
	public void syncForClassSyncsEachTableBooksFirstAndOnlyWhenLoggedIn() throws Exception {
		// Rows are added before any account exists, so versions stays empty until a sync records
		// them.
		long book = db.addBook(TestSupport.book("One", 1), true);
		db.addHighlight(new Highlight(0, book, 1, 5, 7, 2, "t", "t", null, "1", 0, null), true);
		db.getDatabase().execSQL("insert into notes (_id, title) values (5, 'note')");
		db.getDatabase().execSQL("insert into labels (_id, name) values (3, 'label')");
		db.getDatabase().execSQL("insert into notes_labels (label_id, note_id) values (3, 5)");
		db.getDatabase().execSQL("insert into fav_books (book_id, fav_book) values (?, ?)", new Object[] { book, book });
		db.saveSearchQuery("query");
		assertEquals(0, count(db, "select count(*) from versions"));

		// a session that signed in no account is refused: the push fails under the table's title
		UserAccount.getInstance(context).loadFromJson(new JSONObject().put("session", "no account").put("name", "N").put("credit", 0)
				.put("email", "n@mail.example").put("purchase", new JSONArray()));
		SyncManager.getInstance().setListener(this);
		SyncManager.getInstance().syncForClass(SearchTable.class.getName());
		TestSupport.idleUntil(() -> !progress.isEmpty());
		// The listener gets the table title followed by the Volley error class, and no row gets a
		// server id.
		assertEquals("Syncing search history: com.android.volley.ServerError", progress.get(0));
		assertEquals(0, count(db, "select count(*) from versions where server_id > 0"));

		signIn("each.table@mail.example");
		// Syncing only the highlights also syncs the books before them, so two rows get server
		// ids.
		SyncManager.getInstance().syncForClass(HighlightTable.class.getName());
		TestSupport.idleUntil(() -> count(db, "select count(*) from versions where server_id > 0 and table_type in (0, 3)") == 2);
		for (Class<?> table : new Class<?>[] { NoteTable.class, FavoriteBookTable.class, NoteCategoryTable.class })
			SyncManager.getInstance().syncForClass(table.getName());
		db.saveSearchQuery("another"); // the database asks for its table's sync itself
		// Seven rows now have server ids: the book, highlight, note, favorite link, label and two
		// search queries.
		TestSupport.idleUntil(() -> count(db, "select count(*) from versions where server_id > 0") == 7);
		SyncManager.getInstance().syncForClass(NoteCategoryItemTable.class.getName());
		// The notes_labels link makes eight, and none of them is left modified.
		TestSupport.idleUntil(() -> count(db, "select count(*) from versions where server_id > 0 and modified = 0") == 8);

		// a change or deletion is marked for the next push
		UserAccount.getInstance(context).logout();
		db.updateHighlight(new Highlight(1, book, 1, 5, 7, 2, "t", "t", "note", "1", 0, null), true);
		db.saveSearchQuery("query");
		SyncManager.pushInBackground(context, 6, 1);
		// After logout the highlight change and the repeated query still become modified, two
		// rows, exactly one of them with table_type 0.
		TestSupport.idleUntil(() -> count(db, "select count(*) from versions where modified = 1") == 2);
		assertEquals(1, count(db, "select count(*) from versions where modified = 1 and table_type = 0"));
	}

	@Test
	public void aServerBehindTheClientGetsItsRowsAgainUnderNewIds() throws Exception {
		db.saveSearchQuery("one");
		db.saveSearchQuery("two");
		signIn("behind@mail.example");
		syncNow();
		// The sum of server ids records the ids the first account assigned.
		int oldIds = count(db, "select sum(server_id) from versions");
		signIn("lost@mail.example"); // a server that lost what it had: an account with nothing, at version 0
		// Pulling table 4 from version 0 on an account that has nothing marks both local rows
		// modified again at version 0, and stores 0 as that table's version.
		SyncManager.pullInBackground(context, 4, 0);
		TestSupport.idleUntil(() -> count(db, "select count(*) from versions where modified = 1 and version = 0") == 2);
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getInt("version_table_4", -1));
		SyncManager.getInstance().syncForClass(SearchTable.class.getName());
		awaitPushed();
		// Pushing again gives new server ids, which changes the sum, and the two queries are not
		// duplicated.
		assertNotEquals(oldIds, count(db, "select sum(server_id) from versions"));
		assertEquals(2, count(db, "select count(*) from last_search"));
	}

	@Test
	public void markDeletedLinksThisDevicesReturningRowInsteadOfDuplicatingIt() throws Exception {
		db.saveSearchQuery("mine");
		signIn("returning@mail.example");
		syncNow();
		// the commit's answer was lost: the row has no server id and the version stayed at 0
		db.getDatabase().execSQL("update versions set server_id = 0, modified = 1");
		// Clearing preferences also clears the stored table versions, so the pull starts from
		// version 0.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		long volleyThreads = volleyThreads();
		SyncManager.pullInBackground(context, 4, 0);
		// The pull matches the server's copy of this device's row to the local one and gives the
		// local row its server id back, leaving a single query.
		TestSupport.idleUntil(() -> count(db, "select count(*) from versions where server_id > 0 and modified = 0") == 1);
		assertEquals(1, count(db, "select count(*) from last_search"));
		assertEquals(volleyThreads, volleyThreads()); // the pull uses the app's one request queue

		// a row that isn't live has nothing to apply; the rows after it still are
		JSONArray rows = new JSONArray().put(new JSONObject().put("ScopeId", 90).put("Device", "7").put("Content", "[90, 0, 7, 0]"))
				.put(new JSONObject().put("ScopeId", 91).put("Device", "7").put("Content", "[91, 1, 7, 0, 5, 1, \"pulled\"]"));
		// The result has length 0 for these two rows, and the second row is still inserted with
		// the query pulled.
		assertEquals(0, SyncManager.getInstance().applyRows(rows, 4, db.getDatabase(), new SearchTable(), 3, 0, 2).length());
		assertEquals(1, count(db, "select count(*) from last_search where query = 'pulled'"));

		String device = DeviceIdHelper.getDeviceId(context);
		// Versions is emptied so markDeleted finds no existing local row.
		db.getDatabase().execSQL("delete from versions");
		assertFalse(SyncManager.markDeleted(-1, "1" + device, 77, 4, 3, "last_search"));
		assertFalse(SyncManager.markDeleted(-9, device, 77, 4, 3, "last_search"));
		// Only the call with -1 and exactly this device's id returns true; the prefixed id and -9
		// give false. The true call appends 4, 1, 77, 3 to ConflictTracker.conflicts.
		assertTrue(SyncManager.markDeleted(-1, device, 77, 4, 3, "last_search"));
		assertArrayEquals(new int[] { 4, 1, 77, 3 }, ConflictTracker.conflicts.get(ConflictTracker.conflicts.size() - 1));
	}

	@Test
	public void cancelSyncDropsQueuedWorkAndLaterSyncsRun() throws Exception {
		db.saveSearchQuery("query");
		signIn("cancel@mail.example");
		SyncManager.getInstance().setListener(this);
		SyncManager.getInstance().syncNow();
		// cancelSync right after syncNow drops the queued sync before its finish callback fires.
		SyncManager.getInstance().cancelSync();
		syncNow();
		// The pause and idle give any dropped work time to run; finished must stay at 1, from the
		// later sync only, and that sync pushes its one row.
		Thread.sleep(200);
		TestSupport.idleUntil(() -> true);
		assertEquals(1, finished);
		assertEquals(1, count(db, "select count(*) from versions where server_id > 0"));
	}
}
