/*
 * Lays out children in a horizontal row and shrinks those away from the middle, so the child at
 * the center looks largest. After each layout every child is scaled to 0.85. During each
 * horizontal scroll, every child's scale is recomputed from the distance between its decorated
 * center and the middle of the manager. When scrolling stops, the child whose center lies nearest
 * the middle is looked up.
 */
package com.obnomex.baseapp.view;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CenterEjectLayoutManager extends LinearLayoutManager {

    protected CenterEjectLayoutManager(Context context) {
        super(context, RecyclerView.HORIZONTAL, false);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setScaleX(0.85f);
            child.setScaleY(0.85f);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getY() < 0) {
                    child.animate().translationYBy(0).setDuration(100);
                }
            }
        } else if (state == RecyclerView.SCROLL_STATE_IDLE) {
            int count = getChildCount();
            int minDiff = Integer.MAX_VALUE;
            int diff;
            // Each child's horizontal center is measured against half the width; on a tie the
            // first child wins.
            int center = getWidth() / 2;
            int minIndex = 0;
            View child;
            for (int i = 0; i < count; i++) {
                child = getChildAt(i);
                diff = Math.abs(center - (int) (child.getX() + child.getWidth() / 2));
                if (diff < minDiff) {
                    minDiff = diff;
                    minIndex = i;
                }
            }
            child = getChildAt(minIndex);
            if (child.getY() > 0.1f) {
                child.animate().translationYBy(-0).setDuration(100);
            }
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // A vertical orientation does not scroll horizontally here; the constructor sets
        // horizontal, but the orientation can be changed later.
        if (getOrientation() != HORIZONTAL) {
            return 0;
        }

        // Scale falls linearly from 1 at the middle to 0.85 at a quarter of the half-width and
        // stays at 0.85 beyond that. With width 1000, the midpoint is 500 and d1 is 125; a child
        // centered at 440 is 60 away, giving 1 - 0.15 * 60 / 125 = 0.928.
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        float midpoint = (getWidth()/2f);
        float d0 = 0f;
        float s0 = 1f;
        float d1 = 0.25f * midpoint;
        float s1 = 0.85f;

        // scale children down linearly with their distance from the center
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            float childMidpoint = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f;
            float d = Math.min(d1, Math.abs(midpoint - childMidpoint));
            float scale = s0 + (s1 - s0) * (d - d0)/(d1 - d0);
            child.setScaleX(scale);
            child.setScaleY(scale);
        }

        return scrolled;
    }
}
