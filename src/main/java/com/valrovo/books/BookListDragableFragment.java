/*
 * Shows a fragment's book list in a drag-and-drop list view, laid out as a grid or as one of two
 * list styles picked by a stored preference. onCreateView reads the list type from the arguments
 * and builds the view. It then calls configureList to attach a layout manager and adapter, starts
 * a BookLoaderThread to fill the list, and registers a broadcast receiver for change actions;
 * onResume reloads the list again. Selection mode swaps the search and sort action buttons for
 * remove and select-all items in the saved options menu. Back presses leave selection before
 * anything else.
 */
package com.valrovo.books;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Ghaemiyeh.ZanDarTafsirNemoone13996.R;
import com.valrovo.note.NoteListener;
import com.valrovo.reader.MyApplication;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

public final class BookListDragableFragment extends Fragment implements
        PagerFragmentContract, NoteListener {
    /**
     * A Handler built with no arguments is bound to the Looper of the thread that constructs the
     * fragment.
     */
    Handler handler = new Handler();
    /**
     * Registered in onCreateView and unregistered in onDestroy.
     */
    BroadcastReceiver changeReceiver = new ChangeReceiver(this);
    boolean selectionEnabled;
    ProgressBar progressBar;
    BookListAdapter bookAdapter;
    SpanSizeCache spanSizeCache;
    private DragListView dragListView;
    private Menu optionsMenu;
    private int gridColumns = 3;
    /**
     * When true, onCreateView returns a bare TextView and onResume skips loading, so no list,
     * adapter or receiver is set up.
     */
    private boolean useTextPlaceholder = false;
    /**
     * A value of 1 gives the favorites title and icon, and 0 picks the "all" change action in the
     * intent filter.
     */
    int listType;
    private boolean selectionMode;
    private com.github.a.a.b_2 selectionDialog;
    /**
     * Forces configureList to rebuild the layout manager and adapter even if an adapter already
     * exists.
     */
    boolean needsRefresh = false;
    boolean pendingUpdate = false;

    public BookListDragableFragment() {
    }

    /**
     * The type is stored in the arguments as well as the field, so onCreateView can read it back
     * after the fragment is recreated.
     */
    public static BookListDragableFragment newInstance(int listType) {

        final BookListDragableFragment fragment = new BookListDragableFragment();
        fragment.listType = listType;

        Bundle args = new Bundle();
        args.putInt("type", listType);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Sets up the layout manager and adapter for the chosen display mode,
     * unless they already exist and no refresh was requested.
     */
    private void configureList() {
        // Repeated calls, such as the one in loadBooks, keep the current adapter unless a rebuild
        // was asked for.
        if (bookAdapter != null && !needsRefresh)
            return;

        // Mode 0 is a grid, 1 a list and 2 a thin list; the three checks are independent, so
        // exactly one branch runs for these values.
        int listShowType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
                "book_list_show_mode", 0);

        if (listShowType == 0) {

            // Converts 108 dp to pixels for the grid layout manager; at a display density of 2.0
            // this gives 216 px.
            int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 108,
                    this.getActivity().getResources().getDisplayMetrics());

            final GridAutoFitLayoutManager mLayoutManager = new GridAutoFitLayoutManager(
                    getContext(), dp);

            // The cache is sized to the grid's span count at creation and is shared by the adapter
            // and the span size lookup.
            spanSizeCache = new SpanSizeCache(mLayoutManager.getSpanCount());

            mLayoutManager.setSpanSizeLookup(new GridSpanSizeLookup(this, mLayoutManager));

            dragListView.setLayoutManager(mLayoutManager);
            dragListView.setCustomDragItem(new DragItemView(getContext(),
                    R.layout.item_book_list_grid_mode));

            bookAdapter = new BookListAdapter(new ArrayList<BookListItem>(),
                    R.layout.item_book_list_grid_mode, getActivity(), listType, spanSizeCache);

            dragListView.setAdapter(bookAdapter, true);
            // Only the grid lets a dragged item move sideways, since its items sit in several
            // columns.
            dragListView.setCanDragHorizontally(true);
        }

        if (listShowType == 1) {
            dragListView.setLayoutManager(new LinearLayoutManager(getContext()));
            dragListView.setCustomDragItem(new DragItemView(getContext(),
                    R.layout.item_book_list_list_mode));

            // List modes have a single column, so the cache holds one span.
            spanSizeCache = new SpanSizeCache(1);
            bookAdapter = new BookListAdapter(new ArrayList<BookListItem>(),
                    R.layout.item_book_list_list_mode, getActivity(), listType, spanSizeCache);

            dragListView.setAdapter(bookAdapter, true);
            dragListView.setCanDragHorizontally(false);
        }

        if (listShowType == 2) {
            dragListView.setLayoutManager(new LinearLayoutManager(getContext()));
            dragListView.setCustomDragItem(new DragItemView(getContext(),
                    R.layout.item_book_list_list_thin_mode));

            spanSizeCache = new SpanSizeCache(1);
            bookAdapter = new BookListAdapter(new ArrayList<BookListItem>(),
                    R.layout.item_book_list_list_thin_mode, getActivity(), listType, spanSizeCache);

            dragListView.setAdapter(bookAdapter, true);
            dragListView.setCanDragHorizontally(false);
        }

        // Callbacks and click listeners are attached after any branch, so each rebuilt adapter
        // gets them again.
        dragListView.setDragListCallback(new DragListCallback(this));

        bookAdapter.setOnItemClickListener(new AdapterClickListener(this));

        bookAdapter.setOnItemLongClickListener(new AdapterLongClickListener(this));

        RecyclerView recyclerView = dragListView.getRecyclerView();

        // Keeps up to 30 off-screen item views ready so scrolling back does not rebind them.
        recyclerView.setItemViewCacheSize(30);

        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    }

    /**
     * Reapplies the menu state for the stored selectionEnabled flag, for example after the menu
     * has been recreated.
     */
    final public void refreshSelection() {
        setSelectionMode(selectionEnabled);
    }

    final public void setSelectionMode(boolean enabled) {

        // The menu is only known after onCreateOptionsMenu; any call made earlier changes nothing.
        if (optionsMenu != null) {
            // Hide search/sort menu
            if (optionsMenu.findItem(R.id.menu_search) != null)
                optionsMenu.findItem(R.id.menu_search).setShowAsAction(
                        enabled ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (optionsMenu.findItem(R.id.menu_sort) != null)
                optionsMenu.findItem(R.id.menu_sort).setShowAsAction(
                        enabled ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Both items are removed before they may be added again, so repeated calls leave at
            // most one copy of each.
            optionsMenu.removeItem(R.id.remove);
            // 120 is the id of the "select all" menu item
            optionsMenu.removeItem(120);

            if (enabled) {
                selectionMode = false;

                if (selectionDialog != null)
                    selectionDialog.dismiss();

                Context wrapper = getActivity();
                Drawable delete = android.support.v7.widget.AppCompatDrawableManager.get().getDrawable(wrapper,
                        R.drawable.ic_delete_white_24dp);
                Drawable selectAll = android.support.v7.widget.AppCompatDrawableManager.get().getDrawable(wrapper,
                        R.drawable.ic_select_all_white_24dp);

                // Only the delete icon is tinted white; the select-all icon keeps its own color.
                DrawableCompat.setTint(delete, Color.WHITE);

                optionsMenu.add(0, R.id.remove, 0, R.string.remove).setIcon(delete)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                optionsMenu.add(0, 120, 0, R.string.select_all).setIcon(selectAll)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

        }

    }

    final public void loadBooks() {

        configureList();

        // The books are loaded on a separate thread so the UI thread is not blocked.
        BookLoaderThread bookLoaderThread = new BookLoaderThread(this);
        bookLoaderThread.start();

    }

    /**
     * Returns as a friendly title of current list (fav or lib)
     * 
     * @return Title ie. All or Favorite all Text
     */
    @Override
    final public String getTitle() {
        return listType == 1 ? MyApplication.appContext.getString(R.string.favorites)
                : MyApplication.appContext.getString(R.string.all);
    }
    @Override
    public final int getIconResId() {
        return listType == 1 ? R.drawable.ic_favorite_black_24dp : R.drawable.ic_local_library_black_24dp;
    }
    @Override
    public final boolean handleBackPressed() {
        // An active selection in the adapter is cleared first; only without one is an open
        // selection dialog dismissed.
        if (bookAdapter != null && bookAdapter.isSelectionMode()) {
            bookAdapter.setSelectionMode(false);
            return true;
        } else if (selectionMode && selectionDialog != null) {
            selectionDialog.dismiss();
            selectionMode = false;
            return true;
        }

        return false;
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment would never get onCreateOptionsMenu, and optionsMenu
        // would stay null.
        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Nothing is inflated here; the reference is kept so setSelectionMode can add and remove
        // items later.
        optionsMenu = menu;

    }
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (useTextPlaceholder) {
            return new TextView(getContext());
        }

        // Reads the type from the arguments, replacing the field value set by newInstance.
        listType = getArguments().getInt("type");

        View rootView = inflater.inflate(R.layout.fragment_book_list_dragable, container, false);

        gridColumns = getActivity().getResources().getInteger(R.integer.book_grid_column);

        dragListView = rootView.findViewById(R.id.listView);

        progressBar = rootView.findViewById(R.id.progressBar);

        dragListView.getRecyclerView().setVerticalScrollBarEnabled(true);

        // Builds the adapter first, so the configureList call inside loadBooks returns early and
        // the loader fills this adapter.
        configureList();

        loadBooks();

        dragListView.setDragListListener(new DragListListener(this));

        // Listens for the action shared by all lists plus the one for this list's type.
        IntentFilter filter = new IntentFilter("com.valrovo.action_change_book_list");
        filter.addAction(listType == 0 ? "com.valrovo.action_change_book_list_all"
                : "com.valrovo.action_change_book_list_fav");
        getActivity().registerReceiver(changeReceiver, filter);

        return rootView;
    }
    @Override
    public final void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws if the receiver was never registered, for example when the
        // placeholder view was returned, so the exception is caught.
        try {
            getActivity().unregisterReceiver(changeReceiver);
        } catch (Exception ex) {
        }

    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
            case R.id.remove:
                if (bookAdapter != null) {
                    // On OK the work goes to DeleteConfirmListener; cancel or a tap outside just
                    // closes the dialog.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.delete)
                            .setMessage(R.string.delete_book_selected)
                            .setPositiveButton(android.R.string.ok, new DeleteConfirmListener(this))
                            .setCancelable(true).setNegativeButton(R.string.cancel, null).show();
                }
                break;

            case 120:
                if (bookAdapter != null) {

                    // Marks every loaded item selected, then redraws all rows so the marks show.
                    for (BookListItem book : bookAdapter.getItemList())
                        book.selected = true;

                    bookAdapter.notifyDataSetChanged();
                }
                break;


        }

        // Handled items still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }
    @Override
    public final void onResume() {

        if (useTextPlaceholder) {
            super.onResume();
            return;
        }

        // Books are reloaded on every resume, before the superclass call.
        loadBooks();

        super.onResume();
    }

}
