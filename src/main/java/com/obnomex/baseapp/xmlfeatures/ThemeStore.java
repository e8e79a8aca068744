/*
 * Mirrors the config's theme list into one file. init builds the single store and its folder once,
 * update takes the list from each config answer, and setThemes writes or deletes the file under
 * the store's lock. Because a config without themes deletes the file, the file always reflects the
 * last config applied.
 */
package com.obnomex.baseapp.xmlfeatures;

import com.obnomex.p4p.ConfigData;
import com.obnomex.p4p.Session;

import org.json.JSONArray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The themes the backend config lists ("themes"), kept in themes.json of the store's folder; null
 * until init. setThemes(null) drops them (after an app update).
 */
public class ThemeStore {

    private static ThemeStore instance;

    protected final File file;

    protected ThemeStore(File dir) {
        // The folder is made here so that setThemes can write straight into it.
        dir.mkdirs();
        file = new File(dir, "themes.json");
    }

    public static synchronized void init(String path) {
        if (instance == null) {
            instance = new ThemeStore(new File(path));
        }
    }

    public static ThemeStore getInstance() {
        return instance;
    }

    public synchronized void setThemes(JSONArray themes) {
        try {
            if (themes == null) {
                file.delete();
            } else {
                Files.write(file.toPath(), themes.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // the themes stay as they were
        }
    }

    public void update(ConfigData config, Session session) {
        // A config with no "themes" array gives null here, so the stored file is deleted.
        setThemes(config.getJson().optJSONArray("themes"));
    }
}
