/*
 * Immutable error payload. A subscriber can show either the text or the resource id, then follow
 * the redirect URL. None of the three values is checked at construction.
 */
package com.obnomex.baseapp.events;

/** A page reports an error: a message (or its string id) and where to go then. */
public class ErrorEvent {
    public static final String EVENT_NAME = "evError";

    private final String message;
    private final int messageResId;
    private final String redirectUrl;

    public ErrorEvent(String message, int messageResId, String redirectUrl) {
        this.message = message;
        this.messageResId = messageResId;
        this.redirectUrl = redirectUrl;
    }

    /** Never null: "" without a message. */
    public String getMessage() {
        return message == null ? "" : message;
    }

    public int getMessageResId() {
        return messageResId;
    }

    /**
     * Returned as given, so null when the sender passed no redirect.
     */
    public String getRedirectUrl() {
        return redirectUrl;
    }
}
