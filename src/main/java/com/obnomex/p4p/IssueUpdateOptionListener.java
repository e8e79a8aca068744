/*
 * Reads and clears the activity's pending issue and argument before acting, so a second click
 * after that does nothing.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

/**
 * The choices of the issue-update popup, in the order of R.array.updateIssuePopupOptions:
 * 0 update the issue, 1 open the stored copy, 2 cancel.
 */
public class IssueUpdateOptionListener implements DialogInterface.OnClickListener {

    public static final int OPTION_UPDATE = 0;
    public static final int OPTION_OPEN = 1;

    protected final P4PActivity activity;

    public IssueUpdateOptionListener(P4PActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        com.obnomex.p4p.model.Issue issue = activity.pendingIssue;
        activity.pendingIssue = null;
        activity.pendingArgument = null;
        // Also the path when no issue is pending. Option 2 (cancel) matches neither branch below,
        // so it only clears.
        if (issue == null) {
            return;
        }
        if (which == OPTION_UPDATE) {
            activity.handleIssueUpdate(issue);
        } else if (which == OPTION_OPEN) {
            // the stored copy as it is (an app's openIssue would look for the update again)
            com.obnomex.pdf.ActivityRouter.PdfReaderBuilder reader = activity.buildPdfReader(issue, 0, false, false);
            if (reader != null) {
                reader.start();
            }
        }
    }
}
