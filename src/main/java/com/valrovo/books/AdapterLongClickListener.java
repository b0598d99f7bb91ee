package com.valrovo.books;

/** A long press starts selection with that book and puts Remove and Select all in the menu. */
final class AdapterLongClickListener implements BookListAdapter.ItemListener {
    private final BookListDragableFragment fragment;

    AdapterLongClickListener(BookListDragableFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItem(BookListItem item) {
        // The book is marked before selection mode starts, so the redraw inside setSelectionMode
        // already shows it.
        item.selected = true;
        fragment.bookAdapter.setSelectionMode(true);
        fragment.selectionEnabled = true;
        fragment.refreshSelection();
    }
}
