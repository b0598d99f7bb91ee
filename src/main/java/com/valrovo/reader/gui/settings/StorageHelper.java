/*
 * Resolves where the reader keeps its files and loads reader settings into static fields. Book
 * folders sit either under an app-specific external files directory, chosen by the "UseSdcard"
 * preference, or under a base folder whose path is persisted in the default shared preferences.
 * createBaseFolderDir, setBaseFolder and loadSettings all call ensureBaseFolder first, so
 * baseFolderPath is re-read from preferences, and seeded with a default if absent, before it is
 * used. Other helpers compute thumbnail sizes from the display and read build-time flags and the
 * base URL from resources.
 */
package com.valrovo.reader.gui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.Ghaemiyeh.ZanDarTafsirNemoone13996.R;
import com.valrovo.reader.MyApplication;

import ir.lib.storage.folder.FolderHelper;

import java.io.File;

/**
 * Resolves the storage directories used by the reader and loads reader preferences.
 */
public final class StorageHelper {
	/**
	 * Parsed from the "screen_on_new" preference by loadSettings; 0 when that value is not a
	 * number.
	 */
	public static int screenOnMode;
	public static boolean showPageNumber = true;
	public static boolean breakOnPageBreak = false;
	private static String baseFolderPath;
	/**
	 * Neither showHeader nor fullScreen is read or written by loadSettings; they keep their
	 * initial values until other code assigns them.
	 */
	public static boolean showHeader = true;
	public static boolean fullScreen = false;

	/**
	 * @return Path to store e-book in, it is either internal memory or sdcard memory
	 */
	public static String getInstallPath() {
	    // The is_single_book resource flag picks the subfolder name; both folders live under the
	    // directory createStorageDir selects.
	    String path = isSingleBook() ? createStorageDir("single-book") : createStorageDir("books");
	    System.out.println("### getInstallPath = " + path);
		return path;
	}	

	/**
	 * @return Path under the base folder to store e-books in
	 */
	public static String getInstallPath(Context context) {
		return isSingleBook() ? createBaseFolderDir("standalones", context) : createBaseFolderDir("books", context);
	}
	
	@SuppressWarnings("deprecation")
	private static String createStorageDir(String child) {
		// With "UseSdcard" false the first external files directory is used (index 0); with true
		// the second (index 1) is required, and an IllegalStateException is thrown if fewer than
		// two exist.
		boolean useSdcard = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getBoolean("UseSdcard", false);
		File[] files = ContextCompat.getExternalFilesDirs(MyApplication.appContext, null);
		if (files == null || files.length == 0)
			throw new IllegalStateException("ExternalFilesDirs Not Existed.");
		if (useSdcard && files.length < 2)
			throw new IllegalStateException("ExternalFilesDirs Not Existed.");
		File file = useSdcard ? files[1] : files[0];
		File result = new File(file.getAbsolutePath(), child);
		// mkdirs also creates any missing parent directories.
		if (!result.exists())
			result.mkdirs();
		return result.getAbsolutePath();
	}
	

	private static String createBaseFolderDir(String child, Context context) {
		ensureBaseFolder(context);
		File result = new File(baseFolderPath, child);
		if (!result.exists())
			result.mkdirs();
		// getPath returns the path as composed from baseFolderPath, unlike createStorageDir which
		// returns the absolute path.
		return result.getPath();
	}

	/**
	 * Persists newPath, updates the cached field, points FolderHelper at the public Downloads
	 * folder and starts a BackgroundTask with the runnable. new Handler() binds to the calling
	 * thread's Looper, so this must run on a thread that has one.
	 */
	public static void setBaseFolder(final String newPath, Context context, final Runnable runnable) {
		ensureBaseFolder(context);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("baseFolderPath", newPath).commit();
		baseFolderPath = newPath;
		FolderHelper.create(context, getDownloadsDir()).setPath(getDownloadsDir());
		new BackgroundTask(runnable, new Handler()).start();
	}

	public static PageDimensions getPageDimensions(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		// Display size in pixels, used for the page dimensions and to pick the thumbnail base
		// size.
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float dpi = metrics.density;
		int thumbWidth = 84;
		int thumbHeight = 98;
		// Larger thumbnails on big screens in either orientation
		if (size.x >= 800 && size.y >= 700 || size.x >= 700 && size.y >= 800) {
			thumbWidth = 96;
			thumbHeight = 112;
		}
		// Converts dp to pixels, rounding to nearest: at density 1.5, 96 becomes 144 and 112
		// becomes 168.
		thumbWidth = (int) ((thumbWidth * dpi) + 0.5f);
		thumbHeight = (int) ((thumbHeight * dpi) + 0.5f);
		// Argument order is thumbnail width, thumbnail height, screen height, density, screen
		// width.
		return new PageDimensions(thumbWidth, thumbHeight, height, dpi, width);
	}

	/**
	 * @return Path to store temporary cache data in.
	 */
	public static String getExternalCacheDir() {
		// Index 0 is the cache directory on primary external storage.
		return ContextCompat.getExternalCacheDirs(MyApplication.appContext)[0].getAbsolutePath();
	}

	public static String getDownloadsDir() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	}

	public static boolean isSingleBook() {
		return MyApplication.appContext.getResources().getBoolean(R.bool.is_single_book);
	}

	public static boolean showSplash() {
		return MyApplication.appContext.getResources().getBoolean(R.bool.show_splash);
	}

	public static String getBaseUrl() {
		return MyApplication.appContext.getResources().getString(R.string.base_url);
	}

	public static String getBaseUrlDigits() {
		// Greedy match keeps only the final run of digits that follows a non-digit, e.g.
		// "...?id=42" yields "42"; a string that does not match comes back unchanged.
		return MyApplication.appContext.getResources().getString(R.string.base_url).replaceAll(".*\\D(\\d+)", "$1");
	}

	public static void loadSettings(Context context) {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		ensureBaseFolder(context);

		try {
			// The value is stored as a string, so it is parsed here; any parse failure falls back
			// to 0.
			screenOnMode = Integer.parseInt(preference.getString("screen_on_new", "0"));
		} catch (Exception e) {
			e.printStackTrace();
			screenOnMode = 0;
		}
		showPageNumber = preference.getBoolean("show_page_number", true);
		breakOnPageBreak = preference.getBoolean("break_on_pagebreak_tag", false);
	}

	private static String ensureBaseFolder(Context context) {
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Read on every call so a path saved by setBaseFolder is seen by later callers.
		baseFolderPath = defaultSharedPreferences.getString("baseFolderPath", null);
		if (baseFolderPath == null) {
			// Defaults to the first app-specific external files directory and saves it so later
			// calls read the same value.
			baseFolderPath = ContextCompat.getExternalFilesDirs(MyApplication.appContext, null)[0].getAbsolutePath();
			defaultSharedPreferences.edit().putString("baseFolderPath", baseFolderPath).commit();
			File file = new File(baseFolderPath);
			DocumentFile.fromFile(file).getUri();
		}
		return baseFolderPath;
	}

	public static String getLibraryId() {
		// Drops everything up to the last "id=", e.g. "...?id=17" gives "17"; without a match the
		// whole URL is returned.
		return getBaseUrl().replaceAll(".*id=(\\d+)", "$1");
	}

}
