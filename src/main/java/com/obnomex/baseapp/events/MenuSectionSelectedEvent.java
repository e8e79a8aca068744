/*
 * Immutable payload holding the Section the side menu chose, fixed at construction and read
 * through getSection.
 */
package com.obnomex.baseapp.events;

import com.obnomex.baseapp.view.Section;

/** The side menu asks for a section. */
public class MenuSectionSelectedEvent {
    public static final String EVENT_NAME = "evMenuSectionSelected";

    private final Section section;

    public MenuSectionSelectedEvent(Section section) {
        this.section = section;
    }

    public Section getSection() {
        return section;
    }
}
