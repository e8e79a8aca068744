/*
 * Payload holding the loaded menu items; getItems returns the very list passed to the constructor,
 * not a copy.
 */
package com.obnomex.baseapp.events;

import com.obnomex.baseapp.menu.OnlineMenuItem;
import java.util.List;

/** The online menu items were loaded. */
public class OnlineItemLoadedEvent {
    public static final String EVENT_NAME = "evOnlineItemLoaded";

    private final List<OnlineMenuItem> items;

    public OnlineItemLoadedEvent(List<OnlineMenuItem> items) {
        this.items = items;
    }

    public List<OnlineMenuItem> getItems() {
        return items;
    }
}
