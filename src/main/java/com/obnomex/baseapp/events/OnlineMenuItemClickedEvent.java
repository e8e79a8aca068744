/*
 * Immutable payload holding the tapped online menu item, fixed at construction and read through
 * getItem.
 */
package com.obnomex.baseapp.events;

import com.obnomex.baseapp.menu.OnlineMenuItem;

/** An online item of the side menu was tapped. */
public class OnlineMenuItemClickedEvent {
    public static final String EVENT_NAME = "evOnlineMenuItemClicked";

    private final OnlineMenuItem item;

    public OnlineMenuItemClickedEvent(OnlineMenuItem item) {
        this.item = item;
    }

    public OnlineMenuItem getItem() {
        return item;
    }
}
