package com.valrovo.reader.engine.model;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.Ghaemiyeh.ZanDarTafsirNemoone13996.R;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.IOException;

/**
 * Restores the backup picked in the backup dialog, off the main thread, and tells the user.
 */
final class BackupPickListener implements MaterialDialog.ListCallback {
	private final String[] files;
	private final Activity activity;
	private final String dirPath;
	private final Handler handler;

	BackupPickListener(String[] files, Activity activity, String dirPath, Handler handler) {
		this.files = files;
		this.activity = activity;
		this.dirPath = dirPath;
		this.handler = handler;
	}

	@Override
	public void onSelection(MaterialDialog dialog, View itemView, final int position, CharSequence text) {
		// Closing and copying the database both run off the main thread. Only the toast goes back
		// through the handler.
		new Thread() {
			@Override
			public void run() {
				int message = R.string.backup_restored;
				// restoreFromFile overwrites the database file, so the open database is closed first
				LibraryDatabase.getInstance().close();
				try {
					LibraryDatabase.restoreFromFile(new File(dirPath, files[position]));
				} catch (IOException e) {
					e.printStackTrace();
					message = R.string.backup_restore_failed;
				}
				// The anonymous Runnable can read only an effectively final local, so this copy
				// carries the message.
				final int shown = message;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The toast is shown on the handler's thread, after either the restore or
						// the failure.
						Toast.makeText(activity, shown, Toast.LENGTH_LONG).show();
					}
				});
			}
		}.start();
	}
}
