package com.valrovo.reader.gui.logic;

import android.content.Intent;

import com.valrovo.reader.MyApplication;

/**
 * The book lists on screen are out of date: the library screen reloads them on this broadcast.
 */
public final class BookListState {
	public static void invalidate() {
		// Any receiver of this action in the app hears it.
		MyApplication.appContext.sendBroadcast(new Intent("com.valrovo.action_change_book_list"));
	}
}
