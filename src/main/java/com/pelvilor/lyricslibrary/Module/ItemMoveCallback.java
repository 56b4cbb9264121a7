/*
 * Connects ItemTouchHelper to an adapter that implements ItemTouchHelperContract, allowing only
 * vertical drag reordering. Long-press drag and swipe are both turned off, so a drag has to be
 * started by the caller through ItemTouchHelper.startDrag. Each move reports source and target
 * adapter positions to onRowMoved. Selection and release of lyricsViewHolder rows go to
 * onRowSelected and onRowClear.
 */
package com.pelvilor.lyricslibrary.Module;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ItemMoveCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperContract mAdapter;

    public ItemMoveCallback(ItemTouchHelperContract adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        // Rows move only up or down, and the zero swipe flags allow no swipe direction.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning true makes the helper treat the move as done, so the dragged row goes on from
        // the target position.
        mAdapter.onRowMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only non-idle states count as selection, and with swipe off that means a drag; the
        // release goes through clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof LocalLyricsRecyclerViewAdapter.lyricsViewHolder) {
                LocalLyricsRecyclerViewAdapter.lyricsViewHolder myViewHolder = (LocalLyricsRecyclerViewAdapter.lyricsViewHolder) viewHolder;
                mAdapter.onRowSelected(myViewHolder);
            }

        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Runs after super has reset the row's view once the drag ends, and only lyricsViewHolder
        // rows are reported.
        if (viewHolder instanceof LocalLyricsRecyclerViewAdapter.lyricsViewHolder) {
            LocalLyricsRecyclerViewAdapter.lyricsViewHolder myViewHolder = (LocalLyricsRecyclerViewAdapter.lyricsViewHolder) viewHolder;
            mAdapter.onRowClear(myViewHolder);
        }
    }

    /**
     * Left empty because swipe is disabled.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    }

    public interface ItemTouchHelperContract {

        void onRowMoved(int fromPosition, int toPosition);

        void onRowSelected(LocalLyricsRecyclerViewAdapter.lyricsViewHolder myViewHolder);

        void onRowClear(LocalLyricsRecyclerViewAdapter.lyricsViewHolder myViewHolder);
    }

}
