/*
 * An immutable value for one online menu entry; an entry without a title counts as a spacer,
 * whatever its icon or URL.
 */
package com.obnomex.baseapp.menu;

/** An entry of the side menu's online part: a page (title, icon name, URL) or a spacer. */
public class OnlineMenuItem {
    private final String title;
    private final String icon;
    private final String url;

    public OnlineMenuItem(String title, String icon, String url) {
        this.title = title;
        this.icon = icon;
        this.url = url;
    }

    public boolean isSpace() {
        return title == null;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }
}
