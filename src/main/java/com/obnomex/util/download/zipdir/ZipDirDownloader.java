/*
 * Keeps a static registry of ZipDirDocs by id and runs their downloads on two daemon threads.
 * getDocument must register a document before download is called with its URL. download marks the
 * document as loading under the registry lock. The worker then fetches the zip to a file,
 * optionally unpacks it into the document's directory, writes the completion marker and posts
 * events. A shared counter of running jobs tells callers whether all downloads have ended.
 */
package com.obnomex.util.download.zipdir;

import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.Backend;
import com.obnomex.p4p.storage.ZipStorage;
import com.obnomex.util.storage.content.ContentStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a document's zip and unpacks it into the document's directory. Events (EventBus),
 * each with the ZipDirDoc as payload: the doc id on progress, "evZipDirReady" when the document
 * is complete, "evZipDirDlError" when the download or unpacking failed.
 */
public class ZipDirDownloader {

    /** How a download is made: secure ones carry the account id for the server's check. */
    public static class Options {
        public final boolean secure;
        public final String accountId;

        public Options(boolean secure, String accountId) {
            this.secure = secure;
            this.accountId = accountId;
        }
    }

    /**
     * Shared by all instances; every read and write of it happens under its own lock.
     */
    private static final Map<String, ZipDirDoc> documents = new HashMap<>();
    /**
     * Raised under the registry lock when a job is queued and lowered in the job's finally block.
     * It returns to 0 only after every queued job has ended, whether it succeeded or failed.
     */
    private static final AtomicInteger running = new AtomicInteger();
    /**
     * At most two downloads run at once, and daemon threads do not keep the process alive.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "ZipDirDownloader");
        t.setDaemon(true);
        return t;
    });

    /** The document with this id, created on first use. */
    public static ZipDirDoc getDocument(String id, File dir, String url, int version) {
        synchronized (documents) {
            ZipDirDoc doc = documents.get(id);
            // An entry is replaced when its directory or version differs. The new store then takes
            // its state from the marker file in the new directory.
            if (doc == null || !doc.getDir().equals(dir) || doc.version != version) {
                doc = new ZipDirDoc(id, dir, url, version);
                documents.put(id, doc);
            }
            return doc;
        }
    }

    public static boolean isIdle() {
        return running.get() == 0;
    }

    /**
     * Starts the download of the document registered for url; does nothing while that document
     * is loading. extract = unpack the zip into the document's directory.
     */
    public ZipDirDoc download(String url, final boolean extract, final Options options) {
        final ZipDirDoc doc;
        synchronized (documents) {
            ZipDirDoc found = null;
            // When several documents share the URL, the last one iterated wins.
            for (ZipDirDoc d : documents.values()) {
                if (url.equals(d.getUrl())) {
                    found = d;
                }
            }
            if (found == null) {
                throw new IllegalArgumentException("no document for " + url);
            }
            doc = found;
            // A second call for a document that is already loading returns it without queuing
            // another job.
            if (doc.getState() == ContentStore.STATE_LOADING) {
                return doc;
            }
            // Progress and state are reset inside the lock, so a concurrent call sees the loading
            // state and stops.
            doc.progress = 0f;
            doc.setState(ContentStore.STATE_LOADING);
            running.incrementAndGet();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    load(doc, extract, options);
                    // Marking complete comes before the events, so listeners already see the
                    // complete state and full progress.
                    doc.markComplete(doc.version);
                    EventBus.post(doc.getId(), doc);
                    EventBus.post("evZipDirReady", doc);
                } catch (Exception e) {
                    Log.w("ZipDirDownloader", "download of " + doc.getUrl() + " failed", e);
                    doc.setState(ContentStore.STATE_ERROR);
                    EventBus.post("evZipDirDlError", doc);
                } finally {
                    running.decrementAndGet();
                }
            }
        });
        return doc;
    }

    private static void load(ZipDirDoc doc, boolean extract, Options options) throws IOException {
        // The zip goes to ZipStorage's directory when one is set, otherwise next to the document
        // directory. It is named after the document id.
        File zipDir = ZipStorage.getZipDir() != null ? ZipStorage.getZipDir() : doc.getDir().getParentFile();
        zipDir.mkdirs();
        File zip = new File(zipDir, doc.getId() + ".zip");
        String url = doc.getUrl();
        if (options != null && options.secure) {
            // The account id is added as a query parameter, joined with & when the URL already has
            // a query: "a?x=1" gives "a?x=1&account=" followed by the value.
            url += (url.contains("?") ? "&" : "?") + "account=" + Backend.query(options.accountId);
        }
        HttpURLConnection c = Backend.open(url);
        try {
            // Any status but 200 ends the job before the zip file is created.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + c.getResponseCode());
            }
            // This is -1 when the server sends no length, and then no progress events are posted
            // during the transfer.
            long total = c.getContentLengthLong();
            long done = 0;
            float reported = 0f;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) {
                    out.write(b, 0, n);
                    done += n;
                    if (total > 0) {
                        // The last tenth of the scale is left for unpacking.
                        doc.progress = 0.9f * done / total;
                        // Posts about every tenth: of 1000 bytes, 120 written give 0.108, which is
                        // at least 0.1 past the last report of 0, so it is posted.
                        if (doc.progress - reported >= 0.1f) {
                            reported = doc.progress;
                            EventBus.post(doc.getId(), doc);
                        }
                    }
                }
            }
        } finally {
            c.disconnect();
        }
        if (extract) {
            // clear deletes the directory itself and resets the state to none. The state is
            // therefore set back to loading and the directory made again before unpacking.
            doc.clear();
            doc.setState(ContentStore.STATE_LOADING);
            doc.getDir().mkdirs();
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
                byte[] b = new byte[8192];
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    File f = new File(doc.getDir(), e.getName());
                    if (e.isDirectory()) {
                        f.mkdirs();
                        continue;
                    }
                    // Parent folders are made for entries whose directory entry is absent or comes
                    // later in the zip.
                    f.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(f)) {
                        for (int n; (n = in.read(b)) > 0; ) {
                            out.write(b, 0, n);
                        }
                    }
                }
            }
            // The zip file is kept only when it was not unpacked.
            zip.delete();
        }
        doc.progress = 1f;
    }
}
