package com.valrovo.sync;

import android.content.Context;

import com.valrovo.reader.engine.model.LibraryDatabase;

/**
 * Marks a synced row that was changed or deleted, so that the next push sends it.
 */
final class PushTask implements Runnable {
	private final Context context;
	private final int tableType;
	private final int id;

	PushTask(Context context, int tableType, int id) {
		this.context = context;
		this.tableType = tableType;
		this.id = id;
	}

	@Override
	public void run() {
		// Only a row that already has a versions row gets marked. A row with none gets one, marked
		// modified, at the next queryModified.
		LibraryDatabase.getInstance(context).getDatabase().execSQL("update versions set modified = 1 where table_type = ? and id = ?",
				new Object[] { tableType, id });
	}
}
