/*
 * Keeps one lazily made instance: init creates it once under a lock, and getInstance answers null
 * before that.
 */
package com.obnomex.pushlib;

/** The device's push set-up (Batch); null until the push preferences have set it up. */
public class PushManager {
    private static PushManager instance;

    public static synchronized PushManager init() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public static PushManager getInstance() {
        return instance;
    }
}
