/*
 * Measures the bytes under a directory by walking it recursively. The total is kept until the next
 * scan and is 0 before the first one.
 */
package com.obnomex.util;

import java.io.File;

/** A directory of stored files and the bytes they take (after scan()). */
public class StorageDirectory {
    private final File dir;
    private long size;

    private StorageDirectory(File dir) {
        this.dir = dir;
    }

    /** Null when there is no such directory. */
    public static StorageDirectory open(File dir) {
        return dir.isDirectory() ? new StorageDirectory(dir) : null;
    }

    public void scan() {
        size = sizeOf(dir);
    }

    public long getSize() {
        return size;
    }

    private static long sizeOf(File f) {
        File[] children = f.listFiles();
        // listFiles gives null for a plain file, which ends the recursion with that file's length.
        if (children == null) {
            return f.length();
        }
        long sum = 0;
        for (File c : children) {
            sum += sizeOf(c);
        }
        return sum;
    }
}
