/*
 * Builds a 100-by-200 list with two 50-pixel rows and a DividerItemDecoration over a 4-pixel-high
 * drawable. It lays the list out and checks that the second row is pushed down by the divider's
 * height, then draws it and checks that the drawable's bounds cover exactly that gap.
 */
package com.pelvilor.lyricslibrary.Module;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The divider fills the gap that it reserves between two rows. */
@RunWith(RobolectricTestRunner.class)
public class DividerItemDecorationTest {

    @Test
    public void theDividerIsDrawnInTheGapAboveTheSecondRow() {
        GradientDrawable divider = new GradientDrawable();
        // The 4-pixel intrinsic height is the gap that both assertions expect.
        divider.setSize(100, 4);
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.addItemDecoration(new DividerItemDecoration(divider));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        // Exact specs fix the list's size, so both rows and the gap between them (50 + 4 + 50 =
        // 104 pixels) fit within 200 and are laid out as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 200);
        // The first row ends at 50, and the decoration's 4-pixel offset moves the second row's top
        // to 54.
        assertEquals(54, list.getChildAt(1).getTop());

        // A Canvas with no bitmap is enough here, because drawing only has to run the decoration,
        // which sets the drawable's bounds.
        list.draw(new Canvas());
        assertEquals(new Rect(0, 50, 100, 54), divider.getBounds());
    }
}
