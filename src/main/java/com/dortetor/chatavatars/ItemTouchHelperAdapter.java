package com.dortetor.chatavatars;

/**
 * Callbacks from a RecyclerView touch helper to its adapter. onItemMove fires on every shift
 * during a drag. onItemDismiss fires once when a swipe removes an item. Implementations update
 * their data first, then notify the adapter.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Calls when an item has been dragged far enough to trigger a move. This is called every time
     * an item is shifted, and <strong>not</strong> at the end of a "drop" event.<br/>
     * <br/>
     * Implementations should call {@link android.support.v7.widget.RecyclerView.Adapter#notifyItemMoved(int, int)} after
     * adjusting the underlying data to reflect this move.
     *
     * @param fromPosition The start position of the moved item.
     * @param toPosition Then resolved position of the moved item.
     *
     * @see android.support.v7.widget.RecyclerView.ViewHolder#getAdapterPosition()
     * @see android.support.v7.widget.RecyclerView.Adapter#notifyItemMoved(int, int)
     */
    void onItemMove(int fromPosition, int toPosition);

    /**
     * Calls when an item has been dismissed by a swipe.<br/>
     * <br/>
     * Implementations should call {@link android.support.v7.widget.RecyclerView.Adapter#notifyItemRemoved(int)} after
     * adjusting the underlying data to reflect this removal.
     *
     * @param position The position of the item dismissed.
     *
     * @see android.support.v7.widget.RecyclerView.ViewHolder#getAdapterPosition()
     * @see android.support.v7.widget.RecyclerView.Adapter#notifyItemRemoved(int)
     */
    void onItemDismiss(int position);
}
