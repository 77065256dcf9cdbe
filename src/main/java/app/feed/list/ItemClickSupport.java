/*
 * Adds row click and long-click handling to a RecyclerView by setting listeners on each child view
 * as it is attached, so row layouts need no click code of their own. One instance per RecyclerView
 * is kept in the view's tag, and addTo reads that tag so a second attach listener is never added.
 * The handlers read the listener fields at click time, so a listener set or replaced later also
 * applies to rows already on screen.
 */
package app.feed.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bein.sports.fulHD4k.R;

/** Click and long-click listeners for a RecyclerView's rows, told the row's adapter position. */
public class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Stored before anything else so that later addTo calls find and return this instance.
        recyclerView.setTag(R.id.feed_item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(v -> {
                    if (onItemClickListener != null) {
                        // The position is looked up at click time, so it takes account of inserts
                        // and removals since the row was bound; it can be RecyclerView.NO_POSITION
                        // while a row is being removed.
                        onItemClickListener.onItemClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v);
                    }
                });
                // With no long-click listener this returns false, so the long press is not
                // consumed.
                view.setOnLongClickListener(v -> onItemLongClickListener != null
                        && onItemLongClickListener.onItemLongClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /** The support of the RecyclerView, added on first use. */
    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        ItemClickSupport support = (ItemClickSupport) recyclerView.getTag(R.id.feed_item_click_support);
        // Reusing the tagged instance keeps repeated calls from stacking attach listeners on the
        // same RecyclerView.
        return support != null ? support : new ItemClickSupport(recyclerView);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }
}
