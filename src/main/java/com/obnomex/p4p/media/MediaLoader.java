/*
 * Keeps one static cache of repositories keyed by issue directory. prepare sets the root and drops
 * the cache when the root changes. load returns a cached repository, or builds one from media.json
 * and stores it only when the directory lies directly under the root.
 */
package com.obnomex.p4p.media;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an issue's media.json into an ArticleRepository. Repositories of the issues under the
 * prepared root are kept, so the reader and its article view share one.
 */
public class MediaLoader {
    private static File root;
    private static final Map<File, ArticleRepository> loaded = new HashMap<>();

    /** Starts on the issues under root; those of another root are dropped. */
    public static synchronized void prepare(File root) {
        // root.equals(null) is false, so the first call always sets the root; a later call with
        // the same root keeps the cache.
        if (!root.equals(MediaLoader.root)) {
            loaded.clear();
            MediaLoader.root = root;
        }
    }

    /** The issue directory's media; none when it has no media.json. */
    public static synchronized ArticleRepository load(File dir) {
        ArticleRepository repository = loaded.get(dir);
        if (repository != null) return repository;
        JSONObject pages = new JSONObject();
        // Any failure here (no readable file, bad JSON, no "pages" object) leaves pages empty,
        // giving a repository with no media instead of an exception.
        try {
            File media = new File(dir, "media.json");
            if (media.isFile()) {
                pages = new JSONObject(new String(Files.readAllBytes(media.toPath()), StandardCharsets.UTF_8)).getJSONObject("pages");
            }
        } catch (Exception ignored) {
        }
        repository = new ArticleRepository(dir, pages);
        // Only a directory whose parent equals root is cached; any other directory is read again
        // on every call.
        if (root != null && root.equals(dir.getParentFile())) loaded.put(dir, repository);
        return repository;
    }
}
