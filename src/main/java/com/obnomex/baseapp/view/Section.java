/*
 * Lists the sections that the bottom bars and JsBridge refer to; JsBridge looks them up by exact
 * constant name.
 */
package com.obnomex.baseapp.view;

/** The sections of the main screen: three of the e-paper kiosk, four of the online part. */
public enum Section {
    KIOSK_HOME, KIOSK_ARCHIVE, KIOSK_BOOKMARKS, ONLINE_HOME, ONLINE_TAGGESSPIEGEL, ONLINE_BOOKMARKS, SETTINGS
}
