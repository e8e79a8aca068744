/*
 * Provides the current time, preferring an NTP-synchronized clock kept by MuTime over the device
 * clock when sync is enabled and MuTime has time data. A sync resolves the configured hosts, runs
 * the Ntp algorithm and, on success, stores the device time of that success in private
 * SharedPreferences. synchronizeTimeIfNeeded does a network sync at most once per instance, and
 * only when no success is stored or the stored one is over 24 hours old. The async methods run the
 * same work on AsyncTask's serial executor and pass the result and synced time to a callback.
 */
package com.prirovan.connector.sdk.ntp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.ntp.mutime.MissingTimeDataException;
import com.prirovan.connector.sdk.ntp.mutime.MuTime;
import com.prirovan.connector.sdk.ntp.mutime.Ntp;

import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * C1Connector TimeProvider implementation.
 */
public class C1ConnectorTimeProviderImpl implements C1ConnectorTimeProvider {

    /**
     * Both formatters are used only to build verbose log text.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.GERMAN);
    private static DecimalFormat SECONDS_FORMAT = new DecimalFormat("#0.0000");
    private static String[] NTP_SERVERS = new String[] {
            "time.google.com",
            "time.apple.com",
            "pool.ntp.org"
    };
    private static int REQUEST_TIMEOUT_MS = 5000;
    /**
     * Compared with the device-clock time elapsed since the stored successful sync.
     */
    private static final Long REFRESH_PERIOD_MS = 24 * 3600 * 1000L; // 24 hours
    private static final String TIME_PREFERENCES = "com.prirovan.connector.sdk.timeprovider";
    private static final String LAST_TIME_SYNC = "last_time_sync";

    private boolean isTimeSyncEnabled = true;
    /**
     * Set by the first sync attempt that trySynchronizeTime makes and never reset, so later calls
     * skip the network even if that attempt failed.
     */
    private boolean isTimeSyncTried = false;

    private final SharedPreferences sharedPref;
    private final String[] ntpServers;

    /**
     * Subclasses supply doInBackground; onPostExecute runs on the main thread and passes the
     * boolean result plus the current synced time, which may be null, to the callback.
     */
    abstract class SyncTimeTask extends AsyncTask<Void, Void, Boolean> {

        private TimeSyncCallback callback;

        SyncTimeTask(TimeSyncCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            callback.onFinish(result, getSyncedTime());
        }
    }

    /**
     * Instantiates a new {@code C1ConnectorTimeProviderImpl}.
     *
     * @param context {@link Context} instance.
     */
    public C1ConnectorTimeProviderImpl(Context context) {
        this(context, NTP_SERVERS);
    }

    /**
     * @param ntpServers the NTP servers to ask, "host" or "host:port" (from the connector settings)
     */
    public C1ConnectorTimeProviderImpl(Context context, String[] ntpServers) {
        this.ntpServers = ntpServers;
        // Disk caching is a static MuTime setting, so checking first stops every new provider from
        // enabling it again.
        if(!MuTime.diskCacheEnabled()){
            MuTime.enableDiskCaching(context);
        }

        sharedPref = context.getSharedPreferences(TIME_PREFERENCES, Context.MODE_PRIVATE);
    }

    private Long getNtpNow() {
        // Returns null instead of throwing when MuTime has no time data yet.
        if (!MuTime.hasTheTime()) {
            return null;
        }
        try {
            return MuTime.now();
        } catch (MissingTimeDataException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void logOffset(Long timeOffsetMs, Date syncedTime) {
        // Example: an offset of 1234 ms is logged as "1.2340".
        String timeOffsetSec = timeOffsetMs != null
                ? SECONDS_FORMAT.format((float)timeOffsetMs / 1000)
                : "null";
        String syncedTimeFormatted = syncedTime != null ? DATE_FORMAT.format(syncedTime) : "null";
        C1Logger.verbose("Current system time: " + DATE_FORMAT.format(getSystemTime()));
        C1Logger.verbose("Current synced time: " + syncedTimeFormatted + " (offset: " + timeOffsetSec + "s)");
    }

    private void storeLastTimeSync(Long timestamp) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(LAST_TIME_SYNC, timestamp);
        editor.commit();
    }

    private boolean trySynchronizeTime() {
        long lastTimeSync = sharedPref.getLong(LAST_TIME_SYNC, -1);

        // Example: a sync stored at T and checked at T plus 25 hours gives a difference above
        // 86,400,000 ms, so a sync is required; the -1 written by stopSynchronization also forces
        // one.
        boolean requiresSync = (lastTimeSync < 0) ||
                System.currentTimeMillis() - lastTimeSync > REFRESH_PERIOD_MS;

        if (!isTimeSyncTried && requiresSync) {
            isTimeSyncTried = true;
            return updateAndLogTime();
        } else {
            // This branch returns true even when MuTime holds no time, e.g. on a second call after
            // a failed first attempt.
            Long syncTime = getNtpNow();
            String syncTimeFormatted = syncTime != null ? DATE_FORMAT.format(syncTime) : "null";

            C1Logger.verbose("[synchronizeTimeIfNeeded] no sync required. Synced time: "
                    + syncTimeFormatted);
            C1Logger.verbose("[synchronizeTimeIfNeeded] current system time: "
                    + DATE_FORMAT.format(getSystemTime()));

            return true;
        }
    }

    private boolean updateAndLogTime() {
        long startTime = System.currentTimeMillis();
        C1Logger.verbose("[updateAndLogTime] start sync");
        boolean success = updateTime();
        long duration = System.currentTimeMillis() - startTime;

        C1Logger.verbose("[updateAndLogTime] success: " + success
                + " sync duration: " + SECONDS_FORMAT.format((float)duration / 1000) + "s");
        C1Logger.verbose("[updateAndLogTime] current system time: "
                + DATE_FORMAT.format(getSystemTime()));
        C1Logger.verbose("[updateAndLogTime] current synced time: "
                + (getSyncedTime() == null ? "null" : DATE_FORMAT.format(getSyncedTime())));

        return success;
    }

    private boolean updateTime() {
        try {
            // Both calls block on network I/O for up to the timeout, which is why the public async
            // methods run this path inside an AsyncTask.
            InetAddress[] ntpHosts =
                    Ntp.resolveMultipleNtpHosts(REQUEST_TIMEOUT_MS, ntpServers);

            //synchronously update clock...
            boolean success = Ntp.performNtpAlgorithm(REQUEST_TIMEOUT_MS, ntpHosts);
            if (success) {
                // save current system time to shared preferences
                storeLastTimeSync(System.currentTimeMillis());
                return true;
            }
        } catch (Exception e){
            C1Logger.error("[updateTime] sync exception: " + e);
        }

        return false;
    }

    @Override
    public Date getLastSuccessfulTimeSync() {
        long lastTimeSync = sharedPref.getLong(LAST_TIME_SYNC, -1);

        // Uses > 0 so that both the -1 default and the -1 stored on stop yield null.
        return lastTimeSync > 0 ? new Date(lastTimeSync) : null;
    }

    @Override
    public Date getSyncedTime() {
        Long ntp = getNtpNow();

        return ntp != null ? new Date(ntp) : null;
    }

    @Override
    public Date getSystemTime() {
        return new Date();
    }

    @Override
    public Date getTime() {
        // Falls back to device time when sync is disabled or MuTime has no data.
        return !isTimeSyncEnabled || getSyncedTime() == null ? getSystemTime() : getSyncedTime();
    }

    @Override
    public Long getTimeOffset() {
        Long offset = null;
        Date syncedTime = getSyncedTime();
        if (syncedTime != null) {
            // A positive offset means the device clock is ahead: device 10:00:05 against synced
            // 10:00:00 gives 5000.
            offset = System.currentTimeMillis() - syncedTime.getTime();
        }

        logOffset(offset, syncedTime);

        return offset;
    }

    @Override
    public boolean isSynchronized() {
        return isTimeSyncEnabled && getSyncedTime() != null;
    }

    @Override
    public boolean isTimeSyncEnabled() {
        return isTimeSyncEnabled;
    }

    @Override
    public void setShouldSyncTime(boolean enabled) {
        // Enabling again restores neither the stored sync time nor the isTimeSyncTried flag.
        isTimeSyncEnabled = enabled;

        if (!isTimeSyncEnabled) {
            stopSynchronization();
        }
    }

    @Override
    public void stopSynchronization() {
        isTimeSyncEnabled = false;
        // Storing -1 makes the next trySynchronizeTime see a sync as required, unless
        // isTimeSyncTried is already set.
        storeLastTimeSync(-1L);

        C1Logger.verbose("disable time sync");
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void synchronizeTime(final TimeSyncCallback callback) {
        // Unlike synchronizeTimeIfNeeded, this syncs every time, ignoring the stored age, the
        // enabled flag and isTimeSyncTried.
        AsyncTask<Void, Void, Boolean> asyncTask = new SyncTimeTask(callback) {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return updateAndLogTime();
            }
        };

        asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public boolean synchronizeTimeIfNeeded() {
        C1Logger.verbose("[synchronizeTimeIfNeeded] isTimeSyncEnabled: " + isTimeSyncEnabled);

        // When sync is disabled this returns true without any network access.
        return !isTimeSyncEnabled || trySynchronizeTime();
    }

    @SuppressLint("StaticFieldLeak")
    public void synchronizeTimeIfNeededAsync(final TimeSyncCallback callback) {
        AsyncTask<Void, Void, Boolean> asyncTask = new SyncTimeTask(callback) {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // Runs the age check and any sync off the main thread; the serial executor queues
                // it behind other tasks on that executor.
                return synchronizeTimeIfNeeded();
            }
        };

        // SERIAL_EXECUTOR = only one at a time
        asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
