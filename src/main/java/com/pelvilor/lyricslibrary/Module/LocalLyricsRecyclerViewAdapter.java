/*
 * Shows a list of string maps, each holding lyrics_id, title, artist and sort_order, as rows of
 * the lyrics_list_cell layout, and lets the user reorder them by dragging a handle. A touch-down
 * on a row's handle asks the StartDragListener to begin a drag. As the drag passes rows,
 * onRowMoved reorders the shared data list in place and tells the RecyclerView which row moved.
 * After a drag, the list order matches the screen, but each map's sort_order text still holds the
 * value it was loaded with.
 */
package com.pelvilor.lyricslibrary.Module;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvilor.lyricslibrary.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class LocalLyricsRecyclerViewAdapter extends RecyclerView.Adapter<LocalLyricsRecyclerViewAdapter.lyricsViewHolder> implements ItemMoveCallback.ItemTouchHelperContract {

    /**
     * The constructor keeps the caller's list object, so every move made here also reorders the
     * caller's list.
     */
    public ArrayList<HashMap<String, String>> data;
    private final StartDragListener mStartDragListener;
    public LocalLyricsRecyclerViewAdapter(ArrayList<HashMap<String, String>> data, StartDragListener dragListener) {
        this.data = data;
        mStartDragListener = dragListener;
    }

    public class lyricsViewHolder extends RecyclerView.ViewHolder  {
        View rowView;
        private TextView lyricsId;
        private TextView lyricsTitle;
        private TextView lyricsArtist;
        private TextView sortOrder;
        ImageView reorderImageView;

        public lyricsViewHolder(View v) {
            super(v);
            this.rowView = v;
            lyricsId = (TextView) v.findViewById(R.id.lyrics_Id);
            lyricsTitle = (TextView) v.findViewById(R.id.lyrics_title);
            lyricsArtist = (TextView) v.findViewById(R.id.lyrics_artist);
            sortOrder = (TextView) v.findViewById(R.id.sort_order);
            reorderImageView = (ImageView) v.findViewById(R.id.reorder_ImageView);
        }
    }

    @Override
    public lyricsViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lyrics_list_cell, parent, false);
        return new lyricsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final lyricsViewHolder holder, int position) {
        holder.lyricsId.setText(data.get(position).get("lyrics_id"));
        holder.lyricsTitle.setText(data.get(position).get("title"));
        holder.lyricsArtist.setText(data.get(position).get("artist"));
        holder.sortOrder.setText(data.get(position).get("sort_order"));

        // Start a drag whenever the handle view is touched
        holder.reorderImageView.setVisibility(View.VISIBLE);
        // The listener captures the holder being bound, so a drag request targets the row this
        // holder currently shows.
        holder.reorderImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mStartDragListener.requestDrag(holder);
                }
                // Returning false leaves the touch unconsumed, so the handle's other touch
                // handling still receives the event.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onRowMoved(int fromPosition, int toPosition) {

        // Moving one step at a time keeps the other rows in their relative order. For example,
        // moving from 1 to 3 swaps 1 with 2 and then 2 with 3, so the dragged item lands at 3 and
        // the items that were at 2 and 3 shift to 1 and 2.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(data, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(data, i, i - 1);
            }
        }
        // Runs after the swaps so the RecyclerView animates the row to the position the data now
        // holds.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onRowSelected(lyricsViewHolder myViewHolder) {
    }

    @Override
    public void onRowClear(lyricsViewHolder myViewHolder) {
    }
}
