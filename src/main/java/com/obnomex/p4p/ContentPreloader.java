/*
 * Copies a list of URLs when constructed. On start(), it fetches them one after another on the
 * app's executor into cache/preload, naming each file by the hex form of the URL's hashCode. Each
 * download goes to a ".part" file first and is renamed only after the copy finished without an
 * exception. A failure is logged, and the next URL is still tried.
 */
package com.obnomex.p4p;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches files (covers) into the app's preload cache in the background; files already there are
 * skipped.
 */
public class ContentPreloader {

    protected final List<String> urls;

    public ContentPreloader(List<String> urls) {
        // Copied so that later changes to the caller's list cannot affect the running loop.
        this.urls = new ArrayList<>(urls);
    }

    public static File getCacheFile(String url) {
        // The name depends only on the URL string, so the same URL always maps to the same file.
        return new File(new File(App.get().getCacheDir(), "preload"), Integer.toHexString(url.hashCode()));
    }

    public void start() {
        // No task is queued for an empty list.
        if (urls.isEmpty()) {
            return;
        }
        App.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    load(url);
                }
            }
        });
    }

    /** Fetches url into the cache unless it is there already. */
    public static void load(String url) {
        File file = getCacheFile(url);
        // Existence alone counts, so a file already in the cache is not fetched again.
        if (file.exists()) {
            return;
        }
        try {
            file.getParentFile().mkdirs();
            File part = new File(file.getPath() + ".part");
            // There is no explicit status check here. getInputStream throws an IOException for an
            // error status, which lands in the catch below.
            HttpURLConnection c = Backend.open(url);
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) {
                    out.write(b, 0, n);
                }
            } finally {
                c.disconnect();
            }
            part.renameTo(file);
        } catch (Exception e) {
            Log.w("ContentPreloader", "preload of " + url + " failed", e);
        }
    }
}
