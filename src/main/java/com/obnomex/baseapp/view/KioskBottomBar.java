/*
 * Registers the e-paper bar's three tabs with BottomBar, pairing each view id with the Section
 * that it stands for.
 */
package com.obnomex.baseapp.view;

import android.view.View;

import de.tortano.epaper.android.uni.R;

/** The e-paper part's bar: kiosk, archive, bookmarks. */
public class KioskBottomBar extends BottomBar {

    public KioskBottomBar(View root, BottomBarListener listener) {
        super(root, listener);
        addTab(R.id.bottom_bar_kiosk_home, Section.KIOSK_HOME);
        addTab(R.id.bottom_bar_kiosk_archive, Section.KIOSK_ARCHIVE);
        addTab(R.id.bottom_bar_kiosk_bookmarks, Section.KIOSK_BOOKMARKS);
    }
}
