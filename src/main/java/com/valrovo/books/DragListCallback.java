package com.valrovo.books;

import com.woxthebox.draglistview.DragListView;

/** Books are dragged only in selection mode, where a long press no longer starts selection; any place takes a drop. */
final class DragListCallback implements DragListView.DragListCallback {
    private final BookListDragableFragment fragment;

    DragListCallback(BookListDragableFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean canDragItemAtPosition(int position) {
        return fragment.bookAdapter.isSelectionMode();
    }

    @Override
    public boolean canDropItemAtPosition(int position) {
        // Every position takes a drop, including the first and the last.
        return true;
    }
}
