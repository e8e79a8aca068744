/*
 * Two click listeners that each hold a group position and its expandable list, and on a click
 * collapse or expand that group. The position is fixed at construction, so a listener serves one
 * group only, and a row reused for another group needs a new listener.
 */
package com.obnomex.baseapp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

/** The up arrow of an open resort in the side menu: closes the group. */
class GroupClickListener implements View.OnClickListener {
    /**
     * The group's position among the adapter's groups, fixed when the listener is made.
     */
    private final int groupPosition;
    private final ExpandableListView listView;

    GroupClickListener(int groupPosition, ExpandableListView listView) {
        this.groupPosition = groupPosition;
        this.listView = listView;
    }

    @Override
    public void onClick(View view) {
        // ExpandableListView returns false from this call when the group was already closed, and
        // nothing changes.
        listView.collapseGroup(groupPosition);
    }
}

/** The down arrow of a closed resort in the side menu: opens the group. */
class GroupArrowClickListener implements View.OnClickListener {
    private final int groupPosition;
    private final ExpandableListView listView;

    GroupArrowClickListener(int groupPosition, ExpandableListView listView, ViewGroup parent) {
        this.groupPosition = groupPosition;
        this.listView = listView;
    }

    @Override
    public void onClick(View view) {
        listView.expandGroup(groupPosition);
    }
}
