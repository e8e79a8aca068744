/*
 * Immutable payload holding the Section now on the main screen, fixed at construction.
 */
package com.obnomex.baseapp.events;

import com.obnomex.baseapp.view.Section;

/** The main screen shows another section. */
public class SectionChangedEvent {
    public static final String EVENT_NAME = "evSectionChanged";

    private final Section section;

    public SectionChangedEvent(Section section) {
        this.section = section;
    }

    public Section getSection() {
        return section;
    }
}
