/*
 * Receives a boxed success flag and the synced time from synchronizeTime.
 */
package com.prirovan.connector.sdk.ntp;

import java.util.Date;

/**
 * The end of a time synchronization, on the main thread.
 */
public interface TimeSyncCallback {
    void onFinish(Boolean success, Date syncedTime);
}
