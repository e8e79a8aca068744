/*
 * Reads a JSON file shaped as an object with "key" and "values" into memory. The values are kept
 * only when the stored key matches the key given to the constructor.
 */
package com.obnomex.baseapp.xmlfeatures;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Values kept in a file across starts; the file holds the key it was written with, and load()
 * takes its values only when that key is this cache's (e.g. the same device).
 */
public class PersistentCache {

    protected final File file;
    protected final String key;
    protected JSONObject values = new JSONObject();

    public PersistentCache(String path, String key) {
        this.file = new File(path);
        this.key = key;
    }

    /**
     * Any failure (no file, text that is not JSON, no "values" object) leaves values empty. A key
     * mismatch leaves values as they were before the call.
     */
    public synchronized void load() {
        try {
            JSONObject stored = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            if (key.equals(stored.optString("key"))) {
                values = stored.getJSONObject("values");
            }
        } catch (Exception e) {
            values = new JSONObject();
        }
    }
}
