/*
 * Called only when a tab is tapped, or when select is called with notify set and a non-null
 * section.
 */
package com.obnomex.baseapp.view;

/** Told the section a bottom bar's tab asks for. */
public interface BottomBarListener {
    void onSectionSelected(Section section);
}
