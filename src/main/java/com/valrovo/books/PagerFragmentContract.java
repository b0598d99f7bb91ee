package com.valrovo.books;

/** A page of the library's pager: its title and icon, and a first go at Back. */
public interface PagerFragmentContract {
    /**
     * The title and icon are read each time the page becomes the current one.
     */
    String getTitle();

    int getIconResId();

    /** Returns true when the page used up the Back press. */
    boolean handleBackPressed();
}
