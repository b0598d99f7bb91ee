package com.valrovo.books;

import android.content.Context;

import com.woxthebox.draglistview.DragItem;

/** The copy of a book item that follows the finger while it is dragged. */
public final class DragItemView extends DragItem {

    public DragItemView(Context context, int layoutId) {
        // The dragged copy is built from the given layout and nothing else.
        super(context, layoutId);
    }
}
