/*
 * Callback through which IssueViewHolder.onClick hands over the tapped holder; its item tells what
 * was tapped.
 */
package com.obnomex.baseapp.view;

/** Told when an issue (or brochure) tile is tapped outside delete mode. */
public interface OnIssueClickListener {
    void onIssueClick(IssueViewHolder holder);
}
