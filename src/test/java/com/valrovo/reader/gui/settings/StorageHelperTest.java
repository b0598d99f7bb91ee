/*
 * Checks the storage and settings helper under Robolectric. It covers where books are installed
 * and how a new base folder is stored, and the page and thumbnail sizes taken from the screen. It
 * also covers the reader options read back from default preferences, and fixed app flags and
 * directories. Every test uses the app context, and each test that writes a preference commits it
 * before calling the helper, so the helper reads the new value.
 */
package com.valrovo.reader.gui.settings;

import android.content.Context;
import android.preference.PreferenceManager;

import com.valrovo.TestSupport;
import com.valrovo.reader.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StorageHelperTest {
	private final Context context = MyApplication.appContext;

	@Test
	public void installPathIsBooksUnderExternalFilesOrFailsWithoutSdcard() {
		String path = StorageHelper.getInstallPath();
		// The no-argument form returns the absolute path of books under the first external files
		// directory, and that folder already exists when the call returns.
		assertEquals(new File(context.getExternalFilesDirs(null)[0], "books").getAbsolutePath(), path);
		assertTrue(new File(path).isDirectory());

		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("UseSdcard", true).commit();
		// Once UseSdcard is committed as true, the same call must throw IllegalStateException.
		assertThrows(IllegalStateException.class, StorageHelper::getInstallPath);
	}

	@Test
	public void setBaseFolderKeepsItMakesBooksAndRunsTheRunnable() throws Exception {
		String defaultBooks = StorageHelper.getInstallPath(context);
		assertEquals(new File(context.getExternalFilesDirs(null)[0], "books").getPath(), defaultBooks);

		String newBase = new File(context.getFilesDir(), "library").getPath();
		boolean[] ran = { false };
		StorageHelper.setBaseFolder(newBase, context, () -> ran[0] = true);
		// setBaseFolder reports completion through the runnable, so the test waits for it before
		// checking the books folder, the stored baseFolderPath and the new install path.
		TestSupport.idleUntil(() -> ran[0]);
		assertTrue(new File(newBase, "books").isDirectory());
		assertEquals(newBase, PreferenceManager.getDefaultSharedPreferences(context).getString("baseFolderPath", null));
		assertEquals(new File(newBase, "books").getPath(), StorageHelper.getInstallPath(context));
	}

	@Test
	public void pageDimensionsOnASmallScreen() {
		PageDimensions d = StorageHelper.getPageDimensions(context);
		// With no qualifiers the page matches the 320 by 470 test screen, and the thumbnail is 84
		// by 98.
		assertEquals(320, d.width);
		assertEquals(470, d.height);
		assertEquals(84, d.thumbWidth);
		assertEquals(98, d.thumbHeight);
	}

	@Test
	@Config(qualifiers = "w400dp-h350dp-xhdpi")
	public void pageDimensionsOnABigScreenScaleByDensity() {
		PageDimensions d = StorageHelper.getPageDimensions(context);
		// At xhdpi the density is 2, so 400 by 350 dp gives an 800 by 700 page and a 192 by 224
		// thumbnail, twice 96 by 112.
		assertEquals(800, d.width);
		assertEquals(700, d.height);
		assertEquals(2f, d.dpi, 0f);
		assertEquals(192, d.thumbWidth);
		assertEquals(224, d.thumbHeight);
	}

	@Test
	public void loadSettingsReadsTheReaderPreferences() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("screen_on_new", "2")
				.putBoolean("show_page_number", false).putBoolean("break_on_pagebreak_tag", true).commit();
		StorageHelper.loadSettings(context);
		assertEquals(2, StorageHelper.screenOnMode);
		assertFalse(StorageHelper.showPageNumber);
		assertTrue(StorageHelper.breakOnPageBreak);

		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("screen_on_new", "often").commit();
		StorageHelper.loadSettings(context);
		// A value that is not a number gives screenOnMode 0 rather than keeping the earlier 2.
		assertEquals(0, StorageHelper.screenOnMode);
	}

	@Test
	public void appFlagsUrlAndDirs() {
		assertFalse(StorageHelper.isSingleBook());
		assertTrue(StorageHelper.showSplash());
		assertTrue(StorageHelper.getBaseUrl().startsWith("http://"));
		// In this build the library id and the digits taken from the base URL both read 42.
		assertEquals("42", StorageHelper.getLibraryId());
		assertEquals("42", StorageHelper.getBaseUrlDigits());
		assertEquals(context.getExternalCacheDirs()[0].getAbsolutePath(), StorageHelper.getExternalCacheDir());
		assertTrue(StorageHelper.getDownloadsDir().endsWith("Download"));
	}
}
