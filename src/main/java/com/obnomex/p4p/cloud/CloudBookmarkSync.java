/*
 * Holds one sync object, replaced on each register; the registered store is not kept. save only
 * triggers CloudManager's flush of the unsent last-read pages.
 */
package com.obnomex.p4p.cloud;

/**
 * Keeps the app's bookmark store in step with the cloud: save() sends what was changed here
 * (CloudManager sends saved articles at once, and the reading state on flush).
 */
public class CloudBookmarkSync {
    private static CloudBookmarkSync instance;

    public static synchronized void register(CloudBookmarkStore store) {
        instance = new CloudBookmarkSync();
    }

    public static synchronized CloudBookmarkSync getInstance() {
        return instance;
    }

    public void save() {
        CloudManager.getInstance().flush();
    }
}
