/*
 * Immutable payload naming which StartSection mode, e-paper or online, the tapped logo should lead
 * home to.
 */
package com.obnomex.baseapp.events;

import com.obnomex.baseapp.managers.StartSection;

/** The logo was tapped: the home of the given mode is wanted. */
public class HomeSelectedEvent {
    public static final String EVENT_NAME = "evHomeSelected";

    private final StartSection section;

    public HomeSelectedEvent(StartSection section) {
        this.section = section;
    }

    public StartSection getSection() {
        return section;
    }
}
