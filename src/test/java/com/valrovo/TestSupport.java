package com.valrovo;

import android.database.Cursor;
import android.os.Looper;

import com.valrovo.reader.MyApplication;
import com.valrovo.reader.engine.model.Book;
import com.valrovo.reader.engine.model.LibraryDatabase;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import readerservice.ReaderServiceStub;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the stand-in service, singleton reset, waiting on the main looper. */
public final class TestSupport {
	private static ReaderServiceStub stub;

	/** Starts the stand-in once and points the JVM's HTTP proxy at it. */
	public static synchronized ReaderServiceStub service() throws Exception {
		// Started once for the whole JVM and shared by every test.
		if (stub == null) {
			stub = new ReaderServiceStub();
			// Port 0 lets the system pick a free port.
			int port = stub.start(0);
			// Set after start so the port is known. These properties apply only to http URLs.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(port));
		}
		return stub;
	}

	/** Robolectric makes a new application per test; the app's singletons keep the first one. */
	public static void resetSingletons() throws Exception {
		// Each pair is a class and its static field. Nulling them makes the next getInstance build
		// on the current application.
		String[][] singletons = { { "com.valrovo.reader.engine.model.LibraryDatabase", "instance" },
				{ "com.valrovo.sync.SyncManager", "instance" }, { "com.valrovo.user.UserAccount", "userAccount" },
				{ "com.valrovo.net.NetworkManager", "instance" }, { "com.valrovo.reader.engine.engine.SettingsStore", "instance" } };
		for (String[] singleton : singletons) {
			Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
			// The fields are private, so they need access opened.
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** A book as the app installs one, with its folder under the app's files. */
	public static Book book(String title, int number) {
		String dir = MyApplication.appContext.getFilesDir() + "/books/" + number;
		// The picture path lies under the book's folder; LibraryDatabaseTest creates that file
		// when it needs it.
		return new Book(0, title, "author", "1990", dir, dir + "/cover.jpg", number, -1, -1, -1, "about", 1, 1, null, "fa", 0, 0, 0);
	}

	/** The first column of the first row that the query answers. */
	public static int count(LibraryDatabase db, String sql) {
		Cursor c = db.getDatabase().rawQuery(sql, null);
		// A query that answers no rows makes getInt throw.
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Idling runs what was posted to the main thread, and the sleep lets background
			// threads move on.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
