package com.valrovo.books;

import android.content.DialogInterface;

import com.valrovo.reader.engine.model.LibraryDatabase;
import com.valrovo.reader.gui.logic.BookListState;

/** OK in the Remove dialog: deletes the selected books, leaves selection and has the book lists reloaded. */
final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    private final BookListDragableFragment fragment;

    DeleteConfirmListener(BookListDragableFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LibraryDatabase database = LibraryDatabase.getInstance();
        // The loop reads the selected flags, so it must run before selection is left.
        for (BookListItem item : fragment.bookAdapter.getItemList())
            if (item.selected)
                database.deleteBook(item.book.id, item.book.bookNumber, true);
        // Must come after the loop, because leaving selection clears every selected flag.
        fragment.bookAdapter.setSelectionMode(false);
        // The book lists learn of the deletion only through this broadcast.
        BookListState.invalidate();
    }
}
