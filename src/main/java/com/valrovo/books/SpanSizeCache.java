package com.valrovo.books;

/** The column count that the list was built with (1 for the linear modes). */
public final class SpanSizeCache {
    /**
     * Fixed at construction, so a new column count needs a new instance.
     */
    public final int spanCount;

    public SpanSizeCache(int spanCount) {
        this.spanCount = spanCount;
    }
}
