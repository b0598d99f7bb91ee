package com.valrovo.reader.gui.settings;

import android.os.Handler;

import com.valrovo.reader.MyApplication;

/**
 * Prepares the new base folder off the main thread, then posts the runnable through the handler.
 */
final class BackgroundTask extends Thread {
	private final Runnable runnable;
	private final Handler handler;

	BackgroundTask(Runnable runnable, Handler handler) {
		this.runnable = runnable;
		this.handler = handler;
	}

	@Override
	public void run() {
		// Called for its effect of preparing the folder. The returned path is not used.
		StorageHelper.getInstallPath(MyApplication.appContext);
		// With a null runnable, the task only prepares the folder.
		if (runnable != null)
			handler.post(runnable);
	}
}
