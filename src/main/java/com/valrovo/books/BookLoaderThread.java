package com.valrovo.books;

import android.view.View;

import com.valrovo.reader.engine.model.Book;
import com.valrovo.reader.engine.model.LibraryDatabase;

import java.util.ArrayList;

/** Reads the page's books (All: every book, Favorites: the favourites) in their user order and shows them. */
final class BookLoaderThread extends Thread {
    private final BookListDragableFragment fragment;

    BookLoaderThread(BookListDragableFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        LibraryDatabase database = LibraryDatabase.getInstance();
        // books of one user_order keep the order they were added in
        String order = "user_order, books._id";
        // listType 1 reads the favourites. Any other value reads every book.
        Book[] books = fragment.listType == 1 ? database.getFavoriteBooks(order) : database.getBooksSorted(order);
        final ArrayList<BookListItem> items = new ArrayList<BookListItem>();
        // A null result is shown as an empty list.
        if (books != null)
            for (Book book : books)
                items.add(new BookListItem(book));

        // The adapter and progress bar are updated through the fragment's handler, never from this
        // thread.
        fragment.handler.post(new Runnable() {
            @Override
            public void run() {
                fragment.bookAdapter.setItemList(items);
                fragment.progressBar.setVisibility(View.GONE);
            }
        });
    }
}
