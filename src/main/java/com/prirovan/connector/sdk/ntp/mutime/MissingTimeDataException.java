/*
 * Checked, so every MuTime.now caller must handle the no-offset case.
 */
package com.prirovan.connector.sdk.ntp.mutime;

/**
 * No NTP time has been obtained (or cached) yet.
 */
public class MissingTimeDataException extends Exception {
    public MissingTimeDataException(String message) {
        super(message);
    }
}
