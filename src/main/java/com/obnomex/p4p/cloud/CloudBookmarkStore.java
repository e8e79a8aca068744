package com.obnomex.p4p.cloud;

/** The app's bookmark store that CloudBookmarkSync keeps in step with the cloud (CloudManager holds the bookmarks). */
public class CloudBookmarkStore {
}
