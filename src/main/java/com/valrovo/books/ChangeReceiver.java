/*
 * Hands every broadcast it receives to the fragment's loadBooks, whatever the intent's action, so
 * the page's books are read again.
 */
package com.valrovo.books;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Reloads the page's books when the book lists change. */
final class ChangeReceiver extends BroadcastReceiver {
    private final BookListDragableFragment fragment;

    ChangeReceiver(BookListDragableFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        fragment.loadBooks();
    }
}
