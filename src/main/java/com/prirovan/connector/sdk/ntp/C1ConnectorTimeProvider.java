/*
 * Declares a synchronizable clock: separate synced and system readings, a Long offset, switches
 * for syncing, and completion reported through TimeSyncCallback.
 */
package com.prirovan.connector.sdk.ntp;

import java.util.Date;

/**
 * The time the SDK trusts: NTP time when synchronized, else the device's.
 */
public interface C1ConnectorTimeProvider {
    Date getLastSuccessfulTimeSync();

    Date getSyncedTime();

    Date getSystemTime();

    Date getTime();

    Long getTimeOffset();

    boolean isSynchronized();

    boolean isTimeSyncEnabled();

    void setShouldSyncTime(boolean enabled);

    void stopSynchronization();

    void synchronizeTime(TimeSyncCallback callback);

    boolean synchronizeTimeIfNeeded();
}
