/*
 * Stand-in for ir.lib.storage.folder.FolderHelper, an outside storage library that no registry
 * serves: a small replacement with only the members the app calls. It makes the folder and keeps
 * its path in the app's preferences.
 */
package ir.lib.storage.folder;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

public final class FolderHelper {
	private final Context context;

	private FolderHelper(Context context) {
		this.context = context;
	}

	public static FolderHelper create(Context context, String path) {
		new File(path).mkdirs();
		return new FolderHelper(context);
	}

	public void setPath(String path) {
		new File(path).mkdirs();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("folder_helper_path", path).commit();
	}
}
