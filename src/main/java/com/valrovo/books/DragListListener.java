package com.valrovo.books;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.valrovo.reader.MyApplication;
import com.valrovo.reader.engine.model.LibraryDatabase;
import com.woxthebox.draglistview.DragListView;

import java.util.List;

/**
 * After a drop, stores the list's order as the books' user order and has the other page reloaded:
 * this one already shows the order, and its selection stays.
 */
final class DragListListener extends DragListView.DragListListenerAdapter {
    private final BookListDragableFragment fragment;

    DragListListener(BookListDragableFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemDragEnded(int fromPosition, int toPosition) {
        SQLiteDatabase database = LibraryDatabase.getInstance().getDatabase();
        List<BookListItem> items = fragment.bookAdapter.getItemList();
        // Every item is rewritten, moved or not, so the stored order is exactly 0 to n-1. For
        // example, three books become 0, 1, 2.
        for (int i = 0; i < items.size(); i++)
            database.execSQL("update books set user_order = ? where _id = ?", new Object[] { i, items.get(i).book.id });
        // Page 0 tells Favorites to reload, and any other page tells All.
        MyApplication.appContext.sendBroadcast(new Intent(fragment.listType == 0 ? "com.valrovo.action_change_book_list_fav"
                : "com.valrovo.action_change_book_list_all"));
    }
}
