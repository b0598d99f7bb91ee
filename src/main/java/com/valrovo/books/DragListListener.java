package com.valrovo.books;

import android.database.sqlite.SQLiteDatabase;

import com.valrovo.reader.engine.model.LibraryDatabase;
import com.valrovo.reader.gui.logic.BookListState;
import com.woxthebox.draglistview.DragListView;

import java.util.List;

/** After a drop, stores the list's order as the books' user order and has the book lists reloaded. */
final class DragListListener extends DragListView.DragListListenerAdapter {
    private final BookListDragableFragment fragment;

    DragListListener(BookListDragableFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemDragEnded(int fromPosition, int toPosition) {
        SQLiteDatabase database = LibraryDatabase.getInstance().getDatabase();
        List<BookListItem> items = fragment.bookAdapter.getItemList();
        for (int i = 0; i < items.size(); i++)
            database.execSQL("update books set user_order = ? where _id = ?", new Object[] { i, items.get(i).book.id });
        BookListState.invalidate();
    }
}
