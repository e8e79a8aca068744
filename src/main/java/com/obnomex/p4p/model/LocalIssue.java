/*
 * Adds an updating flag that onUpdateStarted sets; nothing in this class clears it.
 */
package com.obnomex.p4p.model;

/** An issue known from its stored copy; it forgets that copy's version when an update starts. */
public class LocalIssue extends Issue {

    protected boolean updating;

    public void onUpdateStarted() {
        updating = true;
    }
}
