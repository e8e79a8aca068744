/*
 * Builds all indicator items in the constructor and keeps them in an array. setSelectedPage marks
 * exactly one item selected and records its index. Clicks go through the same method with notify
 * on, while the initial selection of page 0 does not call the listener.
 */
package com.obnomex.util.gui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Row of page indicator items in a container: one item per page, made by the listener; the
 * selected one is in the selected state, and a click on an item selects that page.
 */
public class PageControl {

    public interface PageControlListener {
        View createPageCtrlItem(int position);

        void setCurrentPage(int pageIndex);
    }

    protected final ViewGroup container;
    protected final PageControlListener listener;
    protected final View[] items;
    protected int selected = -1;

    public PageControl(ViewGroup container, PageControlListener listener, int count) {
        this.container = container;
        this.listener = listener;
        this.items = new View[count];
        // A count of 0 gives no items; page 0 is then out of range and the selection stays -1.
        for (int i = 0; i < count; i++) {
            final int position = i;
            items[i] = listener.createPageCtrlItem(i);
            items[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedPage(position, true);
                }
            });
            // With a null container the items are made but not added to any view.
            if (container != null) {
                container.addView(items[i]);
            }
        }
        // notify is false, so building the control does not call setCurrentPage.
        setSelectedPage(0, false);
    }

    /** Out-of-range indexes are ignored; notify tells the listener to show that page. */
    public void setSelectedPage(int index, boolean notify) {
        if (index < 0 || index >= items.length) {
            return;
        }
        for (int i = 0; i < items.length; i++) {
            // Every item is updated, so the earlier selection is cleared without being tracked.
            items[i].setSelected(i == index);
        }
        selected = index;
        if (notify) {
            listener.setCurrentPage(index);
        }
    }

    public int getSelectedPage() {
        return selected;
    }
}
