/*
 * Links tab views to sections. Subclasses register each tab with addTab, after which a tap selects
 * its section, marks only its tab and notifies the listener. Calling select with notify false, or
 * markSelected, only updates the marks.
 */
package com.obnomex.baseapp.view;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/** A bar of tabs, one per section: a tap selects the tab and tells the listener. */
abstract class BottomBar {
    protected final View root;
    /**
     * Keeps insertion order; a second tab for the same section replaces the first in the map, but
     * the old view keeps its click listener.
     */
    private final Map<Section, View> tabs = new LinkedHashMap<>();
    private final BottomBarListener listener;

    BottomBar(View root, BottomBarListener listener) {
        this.root = root;
        this.listener = listener;
    }

    protected void addTab(int id, final Section section) {
        View tab = root.findViewById(id);
        tabs.put(section, tab);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(section, true);
            }
        });
    }

    /** Marks the section's tab (none for null), and tells the listener when notify is set. */
    public void select(Section section, boolean notify) {
        markSelected(section);
        if (notify && section != null) {
            listener.onSectionSelected(section);
        }
    }

    public void markSelected(Section section) {
        for (Map.Entry<Section, View> e : tabs.entrySet()) {
            // Sections are compared by identity; null or an unregistered section unmarks every
            // tab.
            e.getValue().setSelected(e.getKey() == section);
        }
    }

    public void clearSelection() {
        markSelected(null);
    }
}
