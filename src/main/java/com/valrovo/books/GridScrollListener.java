package com.valrovo.books;

import android.support.v7.widget.GridLayoutManager;

/** The grid's span sizes: every book takes one cell. */
public final class GridScrollListener extends GridLayoutManager.SpanSizeLookup {

    public GridScrollListener(BookListDragableFragment fragment, GridLayoutManager layoutManager) {
    }

    @Override
    public int getSpanSize(int position) {
        return 1;
    }
}
