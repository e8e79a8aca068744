/*
 * A ContentStore that also carries a download's id, source URL and expected version. It holds a
 * progress fraction that the download thread writes and other threads read.
 */
package com.obnomex.util.download.zipdir;

import com.obnomex.util.storage.content.ContentStore;

import java.io.File;

/** A content store filled from one zip download; its id names the download's events. */
public class ZipDirDoc extends ContentStore {

    protected final String id;
    protected final String url;
    protected final int version;
    /**
     * Volatile because the downloader writes it from its worker threads.
     */
    protected volatile float progress;

    public ZipDirDoc(String id, File dir, String url, int version) {
        super(dir);
        this.id = id;
        this.url = url;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public File getDir() {
        return getDirectory();
    }

    /** Progress on a 0..scale scale; a complete document is at scale. */
    public int getProgress(int scale) {
        // Example: progress 0.45 at scale 100 gives 45. A complete store reports the full scale
        // whatever the fraction.
        return state == STATE_COMPLETE ? scale : (int) (progress * scale);
    }
}
