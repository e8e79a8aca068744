/*
 * Holds one process-wide zip directory in a static field; the private constructor keeps the class
 * from being instantiated.
 */
package com.obnomex.p4p.storage;

import java.io.File;

/** Where downloaded zips are kept until they are unpacked. */
public final class ZipStorage {

    private static File zipDir;

    private ZipStorage() {
    }

    public static synchronized void setZipDir(File dir) {
        zipDir = dir;
    }

    /** Null until the app sets it. */
    public static synchronized File getZipDir() {
        return zipDir;
    }
}
