package com.pelvilor.lyricslibrary.Module;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid whose column count is as many columns of columnWidth px as fit in the list's width, and
 * at least one.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {

    private int columnWidth;

    public GridAutofitLayoutManager(Context context, int columnWidth) {
        super(context, 1);
        this.columnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int totalSpace = getWidth() - getPaddingRight() - getPaddingLeft();
        if (columnWidth > 0 && totalSpace > 0) {
            setSpanCount(Math.max(1, totalSpace / columnWidth));
        }
        super.onLayoutChildren(recycler, state);
    }
}
