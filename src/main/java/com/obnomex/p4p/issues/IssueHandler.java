/*
 * IssueQueue filters released issues through isIssueAllowed; with no handler set it allows every
 * issue.
 */
package com.obnomex.p4p.issues;

import com.obnomex.p4p.model.Issue;

/** What the app decides about issues: the app ids that grant them, and which it shows at all. */
public interface IssueHandler {
    String[] getAppIds(Issue issue);

    boolean isIssueAllowed(Issue issue);

    Product.Labels getProductLabels();
}
