/*
 * Static thumbnail limits, by default 1024 px per edge and 16384 KiB of cache.
 */
package com.obnomex.util.thumbs;

/** Limits of the page thumbnails the app sets before its reader starts: bitmap edge (px) and cache size (KiB). */
public class ThumbnailConfig {
    public static int maxBitmapSize = 1024;
    public static int maxCacheSize = 16 * 1024;
}
