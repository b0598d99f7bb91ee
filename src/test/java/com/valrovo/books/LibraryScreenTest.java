/*
 * Drives the library launcher under Robolectric against a database seeded with three books, with
 * only Book 2 a favorite, and checks what its two pages show: page 0 holds every book and page 1
 * the favorites. Each test opens the screen through start, which waits for the book loader threads
 * to end and for their results to reach the main looper. Helpers read titles off the adapter, with
 * a star on selected items, and fetch laid-out rows. The tests cover the three show modes,
 * selection and dragging, select all and back, removal with confirmation, and the reload after a
 * new book is added.
 */
package com.valrovo.books;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.Ghaemiyeh.ZanDarTafsirNemoone13996.R;
import com.valrovo.TestSupport;
import com.valrovo.reader.MyApplication;
import com.valrovo.reader.engine.model.Book;
import com.valrovo.reader.engine.model.LibraryDatabase;
import com.woxthebox.draglistview.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryScreenTest {
    private LibraryDatabase database;

    @Before
    public void setUp() throws Exception {
        // Without this reset, getInstance would hand back the previous test's database, still tied
        // to the previous test's application and holding its rows.
        TestSupport.resetSingletons();
        database = LibraryDatabase.getInstance(MyApplication.appContext);
        for (int n = 1; n <= 3; n++)
            database.addBook(book(n));
        database.setFavorite("2", true);
    }

    private static Book book(int n) {
        return new Book(0, "Book " + n, "Author " + n, "2000", "/books/" + n, "/books/" + n + ".png", n, 0, 0, 0, "",
                1, 1, null, "en", 0, 0, 0);
    }

    /** Starts the launcher and waits until its pages have loaded their books. */
    private static LibraryActivity start() throws InterruptedException {
        // setup() runs the activity through create, start and resume, which starts the loaders
        // that awaitLoaders then waits for.
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        awaitLoaders();
        // A hidden progress bar on page 0 shows that its load was delivered before any test reads
        // the titles.
        assertEquals(View.GONE, page(activity, 0).progressBar.getVisibility());
        return activity;
    }

    /** Delivers what is posted, then waits for the loaders that it started and shows what they read. */
    private static void awaitLoaders() throws InterruptedException {
        // The first idle runs the posts that start the loaders. Checking the threads before it
        // could pass before any loader exists. The last idle then delivers the results the threads
        // posted back.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread instanceof BookLoaderThread));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BookListDragableFragment page(LibraryActivity activity, int listType) {
        // Finds a page by its listType; the cast assumes that every fragment of the activity is a
        // BookListDragableFragment.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (((BookListDragableFragment) fragment).listType == listType)
                return (BookListDragableFragment) fragment;
        throw new AssertionError("no page " + listType);
    }

    private static List<String> titles(BookListDragableFragment page) {
        List<String> titles = new ArrayList<>();
        // The star records selection, so each expected list checks order and selection at once.
        for (BookListItem item : page.bookAdapter.getItemList())
            titles.add(item.book.title + (item.selected ? "*" : ""));
        return titles;
    }

    private static DragListView list(BookListDragableFragment page) {
        return page.getView().findViewById(R.id.listView);
    }

    private static View row(BookListDragableFragment page, int position) {
        // The idle lets the recycler lay out rows after a change; findViewHolderForAdapterPosition
        // answers null for a row that is not laid out, and the test would then fail on itemView.
        shadowOf(Looper.getMainLooper()).idle();
        return list(page).getRecyclerView().findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void launcherShowsAllBooksAndFavoritesInTheChosenMode() throws Exception {
        // Modes 0, 1 and 2 are each stored before a new activity starts, so every activity reads
        // its own mode.
        for (int mode = 0; mode < 3; mode++) {
            PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit()
                    .putInt("book_list_show_mode", mode).commit();
            LibraryActivity activity = start();
            BookListDragableFragment all = page(activity, 0);
            // what the screen shows (the README's command prints it)
            System.out.println("screen: show mode " + mode + ": " + all.getTitle() + " " + titles(all) + ", "
                    + page(activity, 1).getTitle() + " " + titles(page(activity, 1)));
            assertEquals(asList("Book 1", "Book 2", "Book 3"), titles(all));
            assertEquals(asList("Book 2"), titles(page(activity, 1)));
            assertEquals("Book 1", ((TextView) row(all, 0).findViewById(R.id.title)).getText().toString());
            RecyclerView recycler = list(all).getRecyclerView();
            // Only mode 0 lays the books out in a grid.
            assertEquals(mode == 0, recycler.getLayoutManager() instanceof GridLayoutManager);
            // The span count is the width in pixels divided by 108dp in pixels, using integer
            // division: for example, 1080 px at density 3 gives 1080 / 324 = 3 columns.
            if (mode == 0) // as many 108dp columns as fit
                assertEquals(recycler.getWidth() / (int) (108 * recycler.getResources().getDisplayMetrics().density),
                        ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
            // Rows in mode 2 carry no author view; rows in the other modes do.
            assertEquals(mode != 2, row(all, 0).findViewById(R.id.author) != null);
            assertEquals("All books", activity.getSupportActionBar().getTitle());
            ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Favorites", activity.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void longPressSelectsThenDragsAndTheDroppedOrderIsKept() throws Exception {
        // With Book 1 also a favorite, the favorites page holds two books, so the reload of that
        // page shows the new order.
        database.setFavorite("1", true);
        LibraryActivity activity = start();
        BookListDragableFragment all = page(activity, 0);
        // A long press enters selection mode and selects Book 1; in that mode a tap on another row
        // adds that book.
        row(all, 0).performLongClick();
        row(all, 1).performClick();
        assertEquals(asList("Book 1*", "Book 2*", "Book 3"), titles(all));
        assertFalse(list(all).isDragging());
        // A long press on a row that is already selected starts a drag instead of changing the
        // selection.
        row(all, 0).performLongClick();
        assertTrue(list(all).isDragging());

        // Moves Book 1 from position 0 to 2 in the adapter and calls the listener itself, as a
        // finished drag would.
        all.bookAdapter.changeItemPosition(0, 2);
        new DragListListener(all).onItemDragEnded(0, 2);
        awaitLoaders();
        // the dropped page keeps its selection; only the other page reloads, in the new order
        assertEquals(asList("Book 2*", "Book 3", "Book 1*"), titles(all));
        assertEquals(asList("Book 2", "Book 1"), titles(page(activity, 1)));
        // A fresh activity reads the order from the database, so this shows the dropped order was
        // stored.
        assertEquals(asList("Book 2", "Book 3", "Book 1"), titles(page(start(), 0)));
    }

    @Test
    public void tapTogglesSelectAllMarksEveryBookAndBackLeavesSelectionFirst() throws Exception {
        LibraryActivity activity = start();
        BookListDragableFragment all = page(activity, 0);
        // Outside selection mode a tap selects nothing.
        row(all, 0).performClick();
        assertEquals(asList("Book 1", "Book 2", "Book 3"), titles(all));
        row(all, 1).performLongClick();
        // In selection mode each tap toggles its book: Book 1 is added here and Book 2 is dropped
        // two steps later.
        row(all, 0).performClick();
        assertEquals(asList("Book 1*", "Book 2*", "Book 3"), titles(all));
        row(all, 1).performClick();
        assertEquals(asList("Book 1*", "Book 2", "Book 3"), titles(all));

        // The options item with id 120 marks all three books, as the assertion shows.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(120, 0);
        assertEquals(asList("Book 1*", "Book 2*", "Book 3*"), titles(all));

        // The first back press clears the selection and takes the remove item off the menu without
        // finishing; only the second back press finishes the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("Book 1", "Book 2", "Book 3"), titles(all));
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.remove));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void removeDeletesTheSelectedBooksOnOkAndKeepsThemOnCancel() throws Exception {
        LibraryActivity activity = start();
        BookListDragableFragment all = page(activity, 0);
        row(all, 1).performLongClick();
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.remove, 0);
        // Cancel keeps Book 2 both selected and stored, so all three books remain.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitLoaders();
        assertEquals(asList("Book 1", "Book 2*", "Book 3"), titles(all));
        assertEquals(3, database.getBooksSorted("user_order").length);

        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.remove, 0);
        // OK deletes Book 2. The favorites page empties because Book 2 was its only book, and
        // selection mode ends.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitLoaders();
        assertEquals(asList("Book 1", "Book 3"), titles(all));
        assertEquals(asList(), titles(page(activity, 1)));
        assertEquals(2, database.getBooksSorted("user_order").length);
        assertFalse(all.bookAdapter.isSelectionMode());
    }

    @Test
    public void bookListBroadcastReloadsThePages() throws Exception {
        LibraryActivity activity = start();
        // Nothing on the screen is touched: adding the book alone makes the pages reload.
        database.addBook(book(4));
        awaitLoaders();
        assertEquals(asList("Book 1", "Book 2", "Book 3", "Book 4"), titles(page(activity, 0)));
    }
}
