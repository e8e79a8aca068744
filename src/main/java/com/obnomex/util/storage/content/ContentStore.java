/*
 * Tracks one document directory through a state field and a marker file. The marker's presence
 * decides the initial state, markComplete writes the version into it, and getVersion reads it
 * back. clear deletes the whole directory, marker included, so the store stops being complete.
 */
package com.obnomex.util.storage.content;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A directory that holds one document's files. It is complete (state 3) once markComplete has
 * written its marker file, which also keeps the version of the stored copy.
 */
public class ContentStore {

    public static final int STATE_NONE = 0;
    public static final int STATE_LOADING = 2;
    public static final int STATE_COMPLETE = 3;
    public static final int STATE_ERROR = 4;

    private static final String MARKER = ".complete";

    protected final File directory;
    /**
     * Volatile because the state is set from worker threads and read from others.
     */
    protected volatile int state;

    public ContentStore(File directory) {
        this.directory = directory;
        // Only the marker is checked, so files without it count as no document.
        this.state = new File(directory, MARKER).exists() ? STATE_COMPLETE : STATE_NONE;
    }

    public File getDirectory() {
        return directory;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** The document's files, without the marker; empty when there are none. */
    public File[] listFiles() {
        File[] files = directory.listFiles();
        List<File> out = new ArrayList<>();
        // A missing directory gives null from listFiles and so an empty array.
        for (int i = 0; files != null && i < files.length; i++) {
            if (!files[i].getName().equals(MARKER)) {
                out.add(files[i]);
            }
        }
        return out.toArray(new File[0]);
    }

    public void markComplete(int version) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(directory, MARKER))) {
            out.write(Integer.toString(version).getBytes(StandardCharsets.UTF_8));
        }
        // The state changes only after the marker is written; a failed write throws and leaves the
        // state as it was.
        state = STATE_COMPLETE;
    }

    /** Version of the complete copy; 0 when there is none. */
    public int getVersion() {
        File marker = new File(directory, MARKER);
        if (!marker.exists()) {
            return 0;
        }
        try (FileInputStream in = new FileInputStream(marker)) {
            // Reads the number markComplete wrote, so "7" gives 7. An unreadable or non-numeric
            // marker also gives 0.
            return Integer.parseInt(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Deletes the stored files; the store is then empty. */
    public void clear() {
        delete(directory);
        state = STATE_NONE;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        // Children go first, since File.delete removes only empty directories; the directory
        // itself is deleted last.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }
}
