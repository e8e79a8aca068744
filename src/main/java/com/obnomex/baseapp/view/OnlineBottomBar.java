/*
 * Registers the online bar's four tabs with BottomBar, each view id paired with its Section, and
 * lets callers show or hide the whole bar at once.
 */
package com.obnomex.baseapp.view;

import android.view.View;

import de.tortano.epaper.android.uni.R;

/** The online part's bar: home, plus, bookmarks, settings; hidden while a page shows an article. */
public class OnlineBottomBar extends BottomBar {

    public OnlineBottomBar(View root, BottomBarListener listener) {
        super(root, listener);
        addTab(R.id.bottom_bar_online_home, Section.ONLINE_HOME);
        addTab(R.id.bottom_bar_online_plus, Section.ONLINE_TAGGESSPIEGEL);
        addTab(R.id.bottom_bar_online_bookmarks, Section.ONLINE_BOOKMARKS);
        addTab(R.id.bottom_bar_online_settings, Section.SETTINGS);
    }

    /**
     * Takes a View visibility constant and applies it to the bar's root view.
     */
    public void setBarVisibility(int visibility) {
        root.setVisibility(visibility);
    }
}
