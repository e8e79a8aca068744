/*
 * Keeps the filtered, sorted issue list: update rebuilds it from a released list and reports
 * whether it changed, and getIssues hands out copies. Both methods are synchronized on the queue,
 * so a reader never sees a half-rebuilt list.
 */
package com.obnomex.p4p.issues;

import com.obnomex.p4p.model.Issue;

import java.util.ArrayList;
import java.util.List;

/** The issues the app offers: the released ones its IssueHandler allows, in SORT_ORDER. */
public class IssueQueue {

    protected IssueHandler issueHandler;
    protected final List<Issue> issues = new ArrayList<>();

    public void setIssueHandler(IssueHandler handler) {
        this.issueHandler = handler;
    }

    public IssueHandler getIssueHandler() {
        return issueHandler;
    }

    /** Returns true when the offered issues changed. */
    public synchronized boolean update(List<Issue> released) {
        List<Issue> allowed = new ArrayList<>();
        for (Issue issue : released) {
            // With no handler set, every released issue is allowed.
            if (issueHandler == null || issueHandler.isIssueAllowed(issue)) {
                allowed.add(issue);
            }
        }
        allowed.sort(Issue.SORT_ORDER);
        // List.equals compares size and each position in turn, so a mere reordering also counts as
        // a change.
        boolean changed = !allowed.equals(issues);
        issues.clear();
        issues.addAll(allowed);
        return changed;
    }

    public synchronized List<Issue> getIssues() {
        // A copy, so callers cannot change the queue's own list.
        return new ArrayList<>(issues);
    }
}
