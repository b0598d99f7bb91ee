package com.valrovo.books;

import com.valrovo.reader.engine.model.Book;

/** A book in the library list and whether it is selected. */
public final class BookListItem {
    public final Book book;
    /**
     * Kept on the item, not the view, so it survives view recycling and can be read by the delete.
     */
    public boolean selected;

    public BookListItem(Book book) {
        this.book = book;
    }
}
