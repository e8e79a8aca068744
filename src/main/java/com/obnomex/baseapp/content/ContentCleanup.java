/*
 * Deletes every .zip file in the zip storage folder, but only while the downloader is idle, so a
 * zip that is still being written or unpacked is left alone.
 */
package com.obnomex.baseapp.content;

import com.obnomex.p4p.storage.ZipStorage;
import com.obnomex.util.download.zipdir.ZipDirDownloader;

import java.io.File;

/** Removes zips that downloads left behind (a zip is deleted once unpacked), while none runs. */
public class ContentCleanup {
    public static final ContentCleanup INSTANCE = new ContentCleanup();

    public void cleanUp() {
        File[] zips = ZipStorage.getZipDir() == null ? null : ZipStorage.getZipDir().listFiles();
        // A null listing means the folder is missing or cannot be read, and either one ends the
        // cleanup.
        if (zips == null || !ZipDirDownloader.isIdle()) {
            return;
        }
        for (File zip : zips) {
            if (zip.getName().endsWith(".zip")) {
                // The result is ignored; a zip that cannot be deleted stays until the next call.
                zip.delete();
            }
        }
    }
}
