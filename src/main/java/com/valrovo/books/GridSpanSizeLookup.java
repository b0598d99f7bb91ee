package com.valrovo.books;

import android.support.v7.widget.GridLayoutManager;

/** The grid's span sizes: every book takes one cell. */
public final class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    public GridSpanSizeLookup(BookListDragableFragment fragment, GridLayoutManager layoutManager) {
    }

    @Override
    public int getSpanSize(int position) {
        // With one cell per book, a row holds spanCount books.
        return 1;
    }
}
