/*
 * Sets the grid's column count from a fixed column width, with at least one column.
 */
package com.valrovo.books;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/** A grid with as many columns of the given width as fit in its own width. */
public final class GridAutoFitLayoutManager extends GridLayoutManager {
    private final int columnWidth;

    public GridAutoFitLayoutManager(Context context, int columnWidth) {
        // Before the first layout the count comes from the screen width; for example, 1080 px at
        // 300 px per column gives 3 columns.
        super(context, Math.max(1, context.getResources().getDisplayMetrics().widthPixels / columnWidth));
        this.columnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Width is 0 before measuring, and the earlier count is kept then.
        if (width > 0)
            setSpanCount(Math.max(1, width / columnWidth));
        super.onLayoutChildren(recycler, state);
    }
}
