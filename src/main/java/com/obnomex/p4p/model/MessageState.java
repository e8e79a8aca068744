/*
 * Reads three message flags from JSON, each false when absent, and clears them one by one as the
 * messages are shown; clearing changes only this object.
 */
package com.obnomex.p4p.model;

import org.json.JSONObject;

/** Which of the hello, update and end-of-life messages the user has still to see. */
public class MessageState {

    protected boolean hello;
    protected boolean update;
    protected boolean eol;

    public static MessageState fromJson(JSONObject o) {
        // A null object gives null rather than an all-false state, so callers must check for it.
        if (o == null) {
            return null;
        }
        MessageState ms = new MessageState();
        ms.hello = o.optBoolean("hello", false);
        ms.update = o.optBoolean("update", false);
        ms.eol = o.optBoolean("eol", false);
        return ms;
    }

    public boolean hasHelloMessage() {
        return hello;
    }

    public boolean hasUpdateMessage() {
        return update;
    }

    public boolean hasEolMessage() {
        return eol;
    }

    public void markHelloShown() {
        hello = false;
    }

    public void markUpdateShown() {
        update = false;
    }

    public void markEolShown() {
        eol = false;
    }
}
