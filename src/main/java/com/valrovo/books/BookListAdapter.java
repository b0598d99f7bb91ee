/*
 * Binds BookListItem objects to rows inflated from the given layout and holds the selection mode
 * that the tap, long-press and drag callbacks check. A tap or long press on a Holder looks up the
 * item at the holder's adapter position and passes it to the listener set for that gesture, so
 * both listeners must be set before rows are touched. Selection lives in each item's selected
 * flag.
 */
package com.valrovo.books;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Ghaemiyeh.ZanDarTafsirNemoone13996.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

/** Shows each book in the given item layout; a long press drags the item when the list allows it. */
public final class BookListAdapter extends DragItemAdapter<BookListItem, BookListAdapter.Holder> {

    /** Told of a tap or a long press on a book. */
    public interface ItemListener {
        void onItem(BookListItem item);
    }

    /**
     * Layout inflated for every row; it may have no author view.
     */
    private final int layoutId;
    private final FragmentActivity activity;
    /**
     * DragListCallback reads this, so rows can be dragged only while it is true.
     */
    private boolean selectionMode;
    private ItemListener clickListener;
    private ItemListener longClickListener;

    public BookListAdapter(ArrayList<BookListItem> items, int layoutId, FragmentActivity activity, int listType,
            SpanSizeCache spanSizeCache) {
        this.layoutId = layoutId;
        this.activity = activity;
        setItemList(items);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /** Leaving selection unmarks every book and rebuilds the options menu without the selection items. */
    public void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
        if (!enabled) {
            for (BookListItem item : mItemList)
                item.selected = false;
            // Only leaving rebuilds the menu here; on entering, the long-press listener refreshes
            // it through the fragment.
            activity.supportInvalidateOptionsMenu();
        }
        // Redraws every row so that the tints match the selected flags.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(ItemListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(ItemListener listener) {
        longClickListener = listener;
    }

    @Override
    public long getUniqueItemId(int position) {
        // Row ids are the books' database ids, which the drag support uses to follow a row while
        // it moves.
        return mItemList.get(position).book.id;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        super.onBindViewHolder(holder, position);
        BookListItem item = mItemList.get(position);
        holder.title.setText(item.book.title);
        // the thin list shows no author
        if (holder.author != null)
            holder.author.setText(item.book.author);
        // Selected rows get a tint, and the others get 0, which is transparent and also clears a
        // tint left on a recycled view.
        holder.itemView.setBackgroundColor(item.selected ? 0x5533B5E5 : 0);
    }

    final class Holder extends DragItemAdapter.ViewHolder {
        final TextView title;
        final TextView author;

        Holder(View itemView) {
            super(itemView, R.id.book_item, true);
            title = itemView.findViewById(R.id.title);
            author = itemView.findViewById(R.id.author);
        }

        @Override
        public void onItemClicked(View view) {
            clickListener.onItem(mItemList.get(getAdapterPosition()));
        }

        @Override
        public boolean onItemLongClicked(View view) {
            longClickListener.onItem(mItemList.get(getAdapterPosition()));
            return true;
        }
    }
}
