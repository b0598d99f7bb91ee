package com.valrovo.reader.engine.engine;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reader's stored settings. Kept in preferences, not in the library database, because the
 * database's upgrade reads and writes them while it is being opened.
 */
public final class SettingsStore {
	private static SettingsStore instance;
	private final SharedPreferences prefs;

	private SettingsStore(Context context) {
		this.prefs = context.getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
	}

	public static synchronized SettingsStore getInstance(Context context) {
		if (instance == null)
			instance = new SettingsStore(context.getApplicationContext());
		return instance;
	}

	/** The reader mode; 0 when none was stored. */
	public int getMode() {
		return prefs.getInt("mode", 0);
	}

	public void setMode(int mode) {
		// commit writes before returning, so a read right after, as during the database upgrade,
		// sees the value.
		prefs.edit().putInt("mode", mode).commit();
	}
}
