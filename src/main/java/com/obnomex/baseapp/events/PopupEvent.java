/*
 * Immutable payload pairing the message to show with an optional code. Both strings are stored as
 * given and may be null.
 */
package com.obnomex.baseapp.events;

/** A page asks for a message; a code with it is redeemed. */
public class PopupEvent {
    public static final String EVENT_NAME = "evPopup";

    private final String message;
    private final String code;

    public PopupEvent(String message, String code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }
}
