/*
 * Reads reader options from JSON, with a default for every missing key; a null object yields all
 * defaults.
 */
package com.obnomex.p4p.model;

import org.json.JSONObject;

/**
 * How a content item's issues are read. offlinePageCount: pages readable offline, 0 none, a
 * negative count all.
 */
public class ReaderSettings {

    /**
     * Defaults to -1 here as in fromJson, so settings built from null also allow all pages
     * offline.
     */
    protected int offlinePageCount = -1;
    protected boolean ppdEnabled;
    protected int pageMode;
    protected int scrollMode;
    protected int toolbarMode;

    public static ReaderSettings fromJson(JSONObject o) {
        ReaderSettings s = new ReaderSettings();
        if (o != null) {
            s.offlinePageCount = o.optInt("offlinePageCount", -1);
            s.ppdEnabled = o.optBoolean("ppdEnabled", false);
            // Mode values are passed through unchecked, and each is 0 when missing.
            s.pageMode = o.optInt("pageMode", 0);
            s.scrollMode = o.optInt("scrollMode", 0);
            s.toolbarMode = o.optInt("toolbarMode", 0);
        }
        return s;
    }

    public int getOfflinePageCount() {
        return offlinePageCount;
    }

    public boolean isPpdEnabled() {
        return ppdEnabled;
    }

    public int getPageMode() {
        return pageMode;
    }

    public int getScrollMode() {
        return scrollMode;
    }

    public int getToolbarMode() {
        return toolbarMode;
    }
}
