/*
 * Gives each grid cell offsets so that every gap, between cells and at both sides, is spacing
 * pixels wide while all cells keep the same width; rows that span the full width are skipped.
 */
package com.obnomex.baseapp.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Equal gaps of spacing pixels between the cells of a grid and at its sides; rows that span the
 * whole width get none.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    protected final int spanCount;
    protected final int spacing;

    public GridSpacingDecoration(int spanCount, int spacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The cast only holds under a GridLayoutManager, since any other layout manager hands out
        // other params and this line would throw ClassCastException.
        GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        // A full-width item returns with outRect untouched, which RecyclerView passes in as all
        // zeros.
        if (lp.getSpanSize() >= spanCount) {
            return;
        }
        int column = lp.getSpanIndex();
        // Column c of n gets left = s - c*s/n and right = (c+1)*s/n, so a cell's right plus its
        // neighbour's left is always s; e.g. n=3, s=30 gives columns 0, 1, 2 the left/right pairs
        // 30/10, 20/20, 10/30.
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;
        outRect.bottom = spacing;
    }
}
