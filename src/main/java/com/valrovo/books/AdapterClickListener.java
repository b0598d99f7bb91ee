package com.valrovo.books;

/** In selection mode a tap selects or unselects the book. */
final class AdapterClickListener implements BookListAdapter.ItemListener {
    private final BookListDragableFragment fragment;

    AdapterClickListener(BookListDragableFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItem(BookListItem item) {
        // Outside selection mode a tap does nothing here. The redraw updates the background that
        // marks the selection.
        if (fragment.bookAdapter.isSelectionMode()) {
            item.selected = !item.selected;
            fragment.bookAdapter.notifyDataSetChanged();
        }
    }
}
