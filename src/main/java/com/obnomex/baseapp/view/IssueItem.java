/*
 * Carries the data of one grid tile, which IssueViewHolder reads on bind and on a tap; the
 * constructor leaves brochure unset, so a brochure tile gets it assigned afterwards.
 */
package com.obnomex.baseapp.view;

import com.obnomex.p4p.model.Issue;

import offline.brochure.sdk.core.Brochure;

/**
 * One tile of an issue grid: an issue, or (with a null issue) a downloaded brochure. isMain = the
 * kiosk's big tile; dialog, when set, is the bulk delete that the tile takes part in.
 */
public class IssueItem {
    public boolean isMain;
    public Issue issue;
    public Brochure brochure;
    public BulkActionDialog dialog;
    public OnIssueClickListener listener;

    public IssueItem(boolean isMain, boolean isArchive, Issue issue, BulkActionDialog dialog, OnIssueClickListener listener) {
        this.isMain = isMain;
        this.issue = issue;
        this.dialog = dialog;
        this.listener = listener;
    }

    /**
     * A tile counts as a brochure as soon as brochure is set, even when issue is also set.
     */
    public boolean isBrochure() {
        return brochure != null;
    }
}
