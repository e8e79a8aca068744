/*
 * Keeps at most one selected view in a fixed array, skipping null entries. It registers itself as
 * every view's click listener, and a click marks the clicked view selected, the rest unselected,
 * and tells the listener.
 */
package com.obnomex.uilib;

import android.view.View;

/** Views of which one at most is selected; a click selects it and tells the listener. */
public class ToggleGroup implements View.OnClickListener {

    public interface OnSelectListener {
        /** idx: the view's index; ptrId: its id. */
        boolean onSelect(ToggleGroup group, int idx, int ptrId);
    }

    protected final View[] views;
    protected OnSelectListener listener;
    protected int selected = -1;

    /** selectedIndex -1: none. */
    public ToggleGroup(int selectedIndex, View... views) {
        this.views = views;
        for (View v : views) {
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
        // Selects without notifying, as no listener can be set yet.
        select(selectedIndex, false);
    }

    public void setListener(OnSelectListener listener) {
        this.listener = listener;
    }

    /** -1 clears the selection; notify tells the listener. */
    public void select(int idx, boolean notify) {
        selected = idx;
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null) {
                views[i].setSelected(i == idx);
            }
        }
        // Clearing with -1 never notifies, and the listener's answer is not used.
        if (notify && listener != null && idx >= 0) {
            listener.onSelect(this, idx, views[idx].getId());
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < views.length; i++) {
            // A click on the view that is already selected selects it again and notifies again.
            if (views[i] == v) {
                select(i, true);
            }
        }
    }
}
