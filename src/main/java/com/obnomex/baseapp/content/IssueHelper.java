/*
 * Answers questions about issues from the session's content list and the user account. A single
 * instance holds a ready flag that setReady sets.
 */
package com.obnomex.baseapp.content;

import com.obnomex.baseapp.managers.UserAccount;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.ContentItem;
import com.obnomex.p4p.model.Issue;

import java.util.List;

/**
 * What the app tells about an issue: a flyer is an issue of another publication than the app's
 * first one; the current issue is the newest of its publication.
 */
public class IssueHelper {
    private static final IssueHelper instance = new IssueHelper();

    private volatile boolean ready;

    public static IssueHelper getInstance() {
        return instance;
    }

    /** Ads show in the reader unless the user subscribes. */
    public static boolean isAdsEnabled(Issue issue) {
        // Depends only on the account's subscriber state.
        return !UserAccount.INSTANCE.isSubscriber();
    }

    /** The app's data are loaded. */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isFlyer(Issue issue) {
        List<ContentItem> items = App.get().getSessionInfo().getContent().getContentItems();
        // An empty content list makes nothing a flyer. Otherwise the issue's content item is
        // compared by identity with the first item, so an equal but separate object still counts
        // as a flyer.
        return !items.isEmpty() && issue.getContentItem() != items.get(0);
    }

    public boolean isCurrentIssue(Issue issue) {
        for (Issue other : issue.getContentItem().getIssues()) {
            // The issue is current only if no issue of its content item sorts before it under
            // SORT_ORDER. Ties, and the issue itself, do not count, so an issue that is alone is
            // always current.
            if (Issue.SORT_ORDER.compare(other, issue) < 0) {
                return false;
            }
        }
        return true;
    }
}
