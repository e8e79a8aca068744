/*
 * Sets up a RecyclerView laid out in one horizontal row with the first item at the start, and
 * offers a direct jump to an item.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** A horizontally scrolling list (RecyclerView with a horizontal LinearLayoutManager). */
public class HorizontalListView extends RecyclerView {

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    public void scrollToItem(int position) {
        // Jumps without animation.
        scrollToPosition(position);
    }
}
