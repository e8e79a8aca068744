/*
 * Fetches a document's manifest in a background task, builds a Request of file names with a target
 * folder, and hands it to a progress dialog fragment. downloadNext claims one file index under a
 * lock, copies the file on App's executor and posts the result to the main thread. There
 * onFileDone updates the progress and starts the next file. Each chain keeps going until the list
 * runs out, stopDownload holds it, or a failed file triggers the listener's onCancel. State shared
 * between chains lives in Request and in the downloader's flags.
 */
package de.sollazo.weekliwebwidgets.download;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Backend;
import com.obnomex.p4p.BackgroundTask;
import com.obnomex.util.storage.content.ContentStore;

import core.product.util.ProductTypeUtils;
import widgets.document.viewer.offline.DownloadStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.ArrayList;

/**
 * Downloads a document of the brochure server for offline reading: its document.json
 * (".../&lt;productType&gt;/&lt;id&gt;/document.json": title, files) names the files, which load two at a
 * time into the DownloadStore folder while a WISProgressDialogFragment shows the progress. The
 * dialog pauses the download (onPause) and resumes it (onStart); cancel drops what was loaded.
 */
public class DocumentDownloader {

    /**
     * The dialog flow calls these: onCancel ends and discards the download, and the listener that
     * download installs does nothing on pause.
     */
    public interface DownloadListener {
        void onCancel();

        void onPause();
    }

    /** The look of the progress dialog; null / 0 keep the layout's own. */
    public static class DialogConf {
        protected String title;

        public String getBackgroundColor() {
            return null;
        }

        public String getTitle() {
            return title;
        }

        public String getTitleColor() {
            return null;
        }

        public float getTitleSize() {
            return 0;
        }

        public String getProgressTextColor() {
            return null;
        }

        public float getProgressTextSize() {
            return 0;
        }

        public String getCancelText() {
            return null;
        }

        public String getCancelTextColor() {
            return null;
        }

        public float getCancelTextSize() {
            return 0;
        }

        public String getProgressBarColor() {
            return null;
        }
    }

    /** The files of one document and how far their download is. */
    public static class Request {
        /**
         * The document's directory URL, ending in a slash.
         */
        protected final String baseUrl;
        protected final List<String> files;
        protected final File dir;
        /**
         * Index of the next file to claim; read and advanced only under the Request's lock, so
         * parallel chains never load the same file.
         */
        protected int next;
        /**
         * Files finished so far; changed only in onFileDone on the main thread.
         */
        protected int done;

        public Request(String baseUrl, List<String> files, File dir) {
            this.baseUrl = baseUrl;
            this.files = files;
            this.dir = dir;
        }
    }

    public static class DownloadProgressListener implements WISProgressDialogFragment.ProgressListener {
        public DocumentDownloader downloader;
        public int count;
        public Request request;

        public DownloadProgressListener(DocumentDownloader downloader, int count, Request request) {
            this.downloader = downloader;
            this.count = count;
            this.request = request;
        }
    }

    /**
     * Once true, onFileDone ignores every later result.
     */
    public boolean cancelled;
    /**
     * Volatile because stopDownload may set it on a different thread than the one that reads it in
     * onFileDone.
     */
    protected volatile boolean stopped;
    public DownloadListener downloadListener;
    public WISProgressDialogFragment progressDialog;
    public DialogConf dialogConf;

    /**
     * Reads the document's document.json and shows the progress dialog, which starts the
     * download; the document is complete in its DownloadStore folder when the dialog closes.
     */
    public static void download(final FragmentActivity activity, final String documentUrl) {
        List<String> path = Uri.parse(documentUrl).getPathSegments();
        // The path must end in <type>/<id>/document.json, so .../2/42/document.json gives product
        // type 2 and id 42; a non-number throws here on the caller's thread.
        final int productType = Integer.parseInt(path.get(path.size() - 3));
        final int id = Integer.parseInt(path.get(path.size() - 2));
        new BackgroundTask() {
            @Override
            protected Object runInBackground() {
                try {
                    return Backend.getJson(documentUrl);
                } catch (Exception e) {
                    Log.w("DocumentDownloader", documentUrl + " not read", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // A failed read or a closing activity ends it silently, and no dialog is shown.
                if (result == null || activity.isFinishing()) {
                    return;
                }
                JSONObject document = (JSONObject) result;
                List<String> files = new ArrayList<>();
                // The manifest itself is listed first so the stored copy includes it; the other
                // names come from its files array.
                files.add("document.json");
                JSONArray list = document.optJSONArray("files");
                for (int i = 0; list != null && i < list.length(); i++) {
                    files.add(list.optString(i));
                }
                final DocumentDownloader downloader = new DocumentDownloader();
                // The base keeps the trailing slash: .../2/42/document.json gives .../2/42/, and
                // each file name is appended to that.
                final Request request = new Request(documentUrl.substring(0, documentUrl.lastIndexOf('/') + 1), files,
                        DownloadStore.getDocumentDir(activity, ProductTypeUtils.getContextId(productType), id));
                downloader.dialogConf = new DialogConf();
                downloader.dialogConf.title = document.optString("title");
                downloader.downloadListener = new DownloadListener() {
                    @Override
                    public void onCancel() {
                        // Cancel closes the dialog first, then empties the document's folder so no
                        // partial copy remains.
                        downloader.progressDialog.dismiss();
                        new ContentStore(request.dir).clear();
                    }

                    @Override
                    public void onPause() {
                    }
                };
                downloader.progressDialog = new WISProgressDialogFragment();
                downloader.progressDialog.setListener(new DownloadProgressListener(downloader, 2, request));
                downloader.progressDialog.show(activity.getSupportFragmentManager(), "documentDownload");
            }
        }.executeOnExecutor(App.getExecutor());
    }

    public static void stopDownload(DocumentDownloader downloader) {
        downloader.stopped = true;
    }

    /** Loads the request's next file, then the one after, until all are there or it is stopped. */
    public static void downloadNext(final DocumentDownloader downloader, final Request request) {
        // Cleared on each call, so a chain restarted after stopDownload runs on.
        downloader.stopped = false;
        final String file;
        synchronized (request) {
            if (request.next >= request.files.size()) {
                // All names are claimed; this chain ends while any file still loading finishes on
                // its own.
                return;
            }
            file = request.files.get(request.next++);
        }
        App.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                boolean loaded = false;
                try {
                    // Creates the folder on first use; later calls find it already there.
                    request.dir.mkdirs();
                    HttpURLConnection connection = Backend.open(request.baseUrl + file);
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(new File(request.dir, file))) {
                        byte[] buffer = new byte[8192];
                        // read returns -1 at the end of the stream, which stops the loop.
                        for (int count; (count = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        // Releases the connection whether or not the copy succeeded.
                        connection.disconnect();
                    }
                    loaded = true;
                } catch (Exception e) {
                    Log.w("DocumentDownloader", file + " not loaded", e);
                }
                final boolean ok = loaded;
                // onFileDone touches the dialog and request.done, so it is posted to the main
                // looper rather than run on the worker.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onFileDone(downloader, request, ok);
                    }
                });
            }
        });
    }

    /** A file that failed ends the download as cancel does. */
    protected static void onFileDone(DocumentDownloader downloader, Request request, boolean ok) {
        // Results that arrive after cancel, or after the dialog has left its activity, are
        // dropped.
        if (downloader.cancelled || !downloader.progressDialog.isAdded()) {
            return;
        }
        if (!ok) {
            downloader.downloadListener.onCancel();
            return;
        }
        // Integer percent of finished files: with 3 files it goes 33, 66, 100.
        int percent = ++request.done * 100 / request.files.size();
        downloader.progressDialog.setProgress(percent);
        downloader.progressDialog.setPercentageText(percent);
        if (request.done == request.files.size()) {
            try {
                // Writes the completion mark only after every file, including document.json, is in
                // the folder.
                new ContentStore(request.dir).markComplete(1);
            } catch (Exception e) {
                Log.w("DocumentDownloader", "document not stored", e);
            }
            downloader.progressDialog.dismiss();
        } else if (!downloader.stopped) {
            downloadNext(downloader, request);
        }
    }
}
