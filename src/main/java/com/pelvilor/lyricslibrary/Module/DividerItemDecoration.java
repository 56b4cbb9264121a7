/*
 * Draws a divider drawable between the rows of a RecyclerView that uses a LinearLayoutManager.
 * getItemOffsets reserves a gap the size of the divider's intrinsic height (vertical lists) or
 * width (horizontal lists) in front of every item except adapter position 0. onDrawOver then
 * paints the divider into that gap for each attached child from the second one on. Both read the
 * direction through getOrientation, which throws for any other layout manager, and with no divider
 * set nothing is reserved or drawn.
 */
package com.pelvilor.lyricslibrary.Module;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable mDivider;

    /**
     * Default divider will be used
     */
    public DividerItemDecoration(Context context, AttributeSet attrs) {
        // The theme's listDivider attribute is the only one requested, so index 0 of the returned
        // array holds it; the array is recycled once the drawable is read.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        mDivider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    /**
     * Custom divider will be used
     */
    public DividerItemDecoration(Drawable divider) {
        mDivider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (mDivider == null) {
            return;
        }
        // Position 0 gets no gap, so gaps fall only between items: three items give two gaps.
        if (parent.getChildPosition(view) < 1) {
            return;
        }


        // Vertical lists take the gap above each item, horizontal lists take it to the left.
        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            outRect.top = mDivider.getIntrinsicHeight();
        } else {
            outRect.left = mDivider.getIntrinsicWidth();
        }

    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent) {
        if (mDivider == null) {
            super.onDrawOver(c, parent);
            return;
        }


        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();


            final int childCount = parent.getChildCount();
            // Starting at child index 1 skips the first attached view, in step with getItemOffsets
            // leaving the first item without a gap.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider fills the reserved gap, which ends at the child's top edge minus its
                // top margin.
                final int top = child.getTop() - params.topMargin - mDivider.getIntrinsicHeight();
                final int bottom = top + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        } else {
            // In a horizontal list the divider spans the list's full height inside its padding.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Mirrors the vertical case: with child left 120, left margin 0 and divider width
                // 2, the bounds run from 118 to 120.
                final int left = child.getLeft() - params.leftMargin - mDivider.getIntrinsicWidth();
                final int right = left + mDivider.getIntrinsicWidth();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }


    }

    private int getOrientation(RecyclerView parent) {
        // Only a LinearLayoutManager reports an orientation; any other manager reaches the
        // IllegalStateException.
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        } else
            throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager.");
    }
}
