/*
 * Keeps one offset for the whole process, which Ntp writes through setOffset and now reads. Every
 * method locks the class, so the offset and the cache reference are always read and written
 * consistently.
 */
package com.prirovan.connector.sdk.ntp.mutime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * NTP time: the device clock corrected by the offset that the last NTP exchange measured. With
 * disk caching the offset outlives the process.
 */
public final class MuTime {
    private static final String PREFERENCES = "com.prirovan.connector.sdk.mutime";
    private static final String OFFSET = "offset";

    private static SharedPreferences cache;
    private static Long offsetMs;

    private MuTime() {
    }

    public static synchronized boolean diskCacheEnabled() {
        return cache != null;
    }

    public static synchronized void enableDiskCaching(Context context) {
        cache = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A stored offset is loaded only when memory holds none, so a value measured in this
        // process is never replaced by an older one; the 0 default cannot apply after contains.
        if (offsetMs == null && cache.contains(OFFSET)) {
            offsetMs = cache.getLong(OFFSET, 0);
        }
    }

    public static synchronized boolean hasTheTime() {
        return offsetMs != null;
    }

    public static synchronized long now() throws MissingTimeDataException {
        if (offsetMs == null) {
            throw new MissingTimeDataException("no NTP time yet");
        }
        // E.g. a device clock of 1,000,000 ms and an offset of 575 give 1,000,575.
        return System.currentTimeMillis() + offsetMs;
    }

    @SuppressLint("ApplySharedPref")
    static synchronized void setOffset(long offset) {
        offsetMs = offset;
        if (cache != null) {
            cache.edit().putLong(OFFSET, offset).commit();
        }
    }
}
