/*
 * A checked exception whose message joins the occasion and the key, so MANDATORY with key "x"
 * gives "MANDATORY: x", while the bare key is kept for getKey.
 */
package com.prirovan.connector.sdk.exception;

/**
 * A value that a call needs is not set (a parameter, or a stored id, session or ticket).
 */
public class PreferencesException extends Exception {

    public enum Occasion {
        MANDATORY
    }

    private final String key;

    public PreferencesException(Occasion occasion, String key, Throwable cause) {
        super(occasion + ": " + key, cause);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
