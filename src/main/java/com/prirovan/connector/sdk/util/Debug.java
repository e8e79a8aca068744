/*
 * Forwards a message to C1Logger.error with no throwable attached.
 */
package com.prirovan.connector.sdk.util;

import com.prirovan.connector.sdk.logging.C1Logger;

/**
 * The Apple sign-in's name for the SDK's logger.
 */
public final class Debug {
    private Debug() {
    }

    public static void error(String message) {
        C1Logger.error(message);
    }
}
