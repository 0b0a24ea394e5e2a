package com.nordeto.simplecast.ui.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Custom {@link RecyclerView.ItemDecoration} for setting spacing between items for the following
 * three {@link RecyclerView.LayoutManager}s:
 * <p>
 * -  {@link GridLayoutManager} which is a uniform grid
 * -  {@link StaggeredGridLayoutManager} which represents a staggered grid
 * -  {@link LinearLayoutManager}
 *
 * Usage:
 *      RecyclerView recyclerView = new RecyclerView(getContext());
 *      // let's say your spacing will be 16px between each item
 *      int spacing = 16;
 *      // and that you don't want this edge to edge but to start a bit inset
 *      boolean includeEdge = false;
 *      recyclerView.addItemDecoration(new SpacingItemDecoration(spacing, includeEdge));
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int mHorizontalSpacing;
    private final int mVerticalSpacing;
    private final boolean mIncludeEdge;

    /**
     * Builds a {@link RecyclerView.ItemDecoration} that draws equal spacing around all items.
     *
     * @param spacing the inner spacing in pixels to apply to each item
     */
    public SpacingItemDecoration(int spacing) {
        this(spacing, false);
    }

    /**
     * Builds a {@link RecyclerView.ItemDecoration} that draws a spacing of {@code spacing} inner pixels between each
     * item, and an outer spacing of either {@code spacing} pixels or zero pixels around the grid.
     *
     * @param spacing     the inner (and optionally outer) spacing in pixels to apply between each item
     * @param includeEdge {@code true} for outer spacing, {@code false} otherwise
     */
    public SpacingItemDecoration(int spacing, boolean includeEdge) {
        this(spacing, spacing, includeEdge);
    }

    /**
     * Builds a {@link RecyclerView.ItemDecoration} that draws a spacing of {@code horizontalSpacing} and {@code verticalSpacing}
     * inner pixels between each item, and an outer spacing of either {@code horizontalSpacing} or {@code verticalSpacing}
     * pixels or zero pixels around the grid.
     *
     * @param horizontalSpacing the horizontal inner (and optionally outer) spacing in pixels to apply between each column of items
     * @param verticalSpacing   the vertical inner (and optionally outer) spacing in pixels to apply between each row of items
     * @param includeEdge       {@code true} for outer spacing, {@code false} otherwise
     */
    public SpacingItemDecoration(int horizontalSpacing, int verticalSpacing, boolean includeEdge) {
        mHorizontalSpacing = horizontalSpacing;
        mVerticalSpacing = verticalSpacing;
        mIncludeEdge = includeEdge;
    }

    /**
     * Offsets depend on the layout manager. With any manager other than these three, the rect is
     * left as the superclass set it.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
            // Deriving the column from the position assumes each item spans one column. For
            // example, position 7 with 3 spans is column 1.
            int column = position % spanCount;
            getGridItemOffsets(outRect, position, column, spanCount);
        } else if (parent.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            int spanCount = ((StaggeredGridLayoutManager) parent.getLayoutManager()).getSpanCount();
            // A staggered grid places items by span index rather than position, so the column is
            // read from the item's layout params.
            int column = ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
            getGridItemOffsets(outRect, position, column, spanCount);
        } else if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            // A linear list gets horizontal spacing on both sides of every item, whatever
            // includeEdge is.
            outRect.left = outRect.right = mHorizontalSpacing;
            if (mIncludeEdge) {
                if (position == 0) {
                    outRect.top = mVerticalSpacing;
                }
                outRect.bottom = mVerticalSpacing;
            } else {
                if (position > 0) {
                    outRect.top = mVerticalSpacing;
                }
            }
        }
    }

    private void getGridItemOffsets(Rect outRect, int position, int column, int spanCount) {
        if (mIncludeEdge) {
            // Example with spacing 16 and 3 spans, left/right per column: 16/5, 10/10, 5/16. The
            // outer edges get the full spacing. Inner gaps get 5+10=15 because integer division
            // loses a pixel.
            outRect.left = (spanCount - column) * mHorizontalSpacing / spanCount;
            outRect.right = (column + 1) * mHorizontalSpacing / spanCount;

            // Only the first row gets top spacing, while every row gets bottom spacing, so rows
            // are one vertical spacing apart. In a staggered grid, "position below spanCount" only
            // approximates the first row.
            if (position < spanCount) {
                outRect.top = mVerticalSpacing;
            }
            outRect.bottom = mVerticalSpacing;
        } else {
            // Example with spacing 16 and 3 spans, left/right per column: 0/10, 5/5, 10/0. The
            // outer edges stay at zero and inner gaps are 15.
            outRect.left = column * mHorizontalSpacing / spanCount;
            outRect.right = mHorizontalSpacing * (spanCount - 1 - column) / spanCount;
            // Top spacing starts from the second row, so there is none above the first row or
            // below the last.
            if (position >= spanCount) {
                outRect.top = mVerticalSpacing;
            }
        }
    }
}
