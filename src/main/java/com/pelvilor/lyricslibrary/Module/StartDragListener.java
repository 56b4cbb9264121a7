package com.pelvilor.lyricslibrary.Module;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets a list row ask its screen to start dragging it.
 */
public interface StartDragListener {
    void requestDrag(RecyclerView.ViewHolder viewHolder);
}
