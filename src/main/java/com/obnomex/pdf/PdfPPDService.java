package com.obnomex.pdf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Page-per-download (PPD): fetches the pages that an issue directory's PagesMap.json lists, each
 * from the page URL template with "%d" replaced by the page's number (1-based), into the
 * directory under the file name the map gives. Pages the reader shows are fetched first. Progress goes out as a broadcast that the
 * receivers of register() hand to their PpdListener.
 */
public final class PdfPPDService {
    public static final String ACTION_PROGRESS = "com.obnomex.pdf.PPD_PROGRESS";

    public interface PpdListener {
        /** pageCount pages; page is the one just fetched or failed (-1: the state so far); status[i]: page i is there. */
        void onProgress(int pageCount, int page, boolean[] status);
    }

    /** Hands one issue directory's progress to its listener; a listener that throws IllegalStateException is unregistered. */
    public static class PPDBroadcastReceiver extends BroadcastReceiver {
        private final String dir;
        private final PpdListener listener;

        PPDBroadcastReceiver(String dir, PpdListener listener) {
            this.dir = dir;
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!dir.equals(intent.getStringExtra("dir"))) return;
            boolean[] status = intent.getBooleanArrayExtra("status");
            try {
                listener.onProgress(status.length, intent.getIntExtra("page", -1), status);
            } catch (IllegalStateException unregister) {
                try {
                    context.unregisterReceiver(this);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    private static class Job {
        final Context context;
        final File dir;
        final String urlTemplate;
        final String userId;
        final String token;
        final String[] files;
        final boolean[] loaded;
        final Deque<Integer> queue = new ArrayDeque<>();
        final ExecutorService workers;

        Job(Context context, File dir, String urlTemplate, String userId, String token, String[] files, int threads) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.dir = dir;
            this.urlTemplate = urlTemplate;
            this.userId = userId;
            this.token = token;
            this.files = files;
            this.loaded = new boolean[files.length];
            this.workers = Executors.newFixedThreadPool(threads, r -> {
                Thread thread = new Thread(r, "PdfPPDService");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    private static final Map<String, Job> jobs = new HashMap<>();

    private PdfPPDService() {
    }

    /**
     * The reader's start: fetches the pages of the directory it shows (the context is the reader).
     * The user's token grants it; it goes with each request when flags has PPD_FLAG_SECURE.
     */
    public static void startService(Context context, String serverUrl, String userId, String token, int flags, boolean foreground) {
        if (context instanceof PdfReaderBaseActivity && serverUrl != null && token != null) {
            start(context, ((PdfReaderBaseActivity) context).getDocumentFile(), serverUrl, userId,
                    (flags & PdfReaderBaseActivity.PPD_FLAG_SECURE) != 0 ? token : null, 1, foreground);
        }
    }

    /** Fetches the given pages (-1 entries are skipped) of the reader's directory before the others. */
    public static void sendPages(Context context, String serverUrl, String userId, String token, int flags, int[] pages) {
        if (!(context instanceof PdfReaderBaseActivity)) return;
        Job job;
        synchronized (jobs) {
            job = jobs.get(((PdfReaderBaseActivity) context).getDocumentFile().getAbsolutePath());
        }
        if (job == null) return;
        synchronized (job.queue) {
            for (int i = pages.length - 1; i >= 0; i--) {
                if (pages[i] >= 0 && job.queue.remove(pages[i])) job.queue.addFirst(pages[i]);
            }
        }
    }

    /** Fetches all pages of an issue directory (format: the page files' format, "pdf"). */
    public static void startDownload(Context context, File dir, String ppdUrl, String ppdFormat, boolean parallel, boolean foreground) {
        start(context, dir, ppdUrl, null, null, parallel ? 3 : 1, foreground);
    }

    public static PPDBroadcastReceiver register(Context context, File dir, PpdListener listener) {
        PPDBroadcastReceiver receiver = new PPDBroadcastReceiver(dir.getAbsolutePath(), listener);
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(ACTION_PROGRESS), ContextCompat.RECEIVER_NOT_EXPORTED);
        return receiver;
    }

    private static void start(Context context, File dir, String urlTemplate, String userId, String token, int threads, boolean foreground) {
        String[] files;
        try {
            JSONArray list = new JSONObject(new String(Files.readAllBytes(new File(dir, "PagesMap.json").toPath()),
                    StandardCharsets.UTF_8)).getJSONArray("pages");
            files = new String[list.length()];
            for (int i = 0; i < files.length; i++) files[i] = list.getJSONObject(i).getString("file");
        } catch (Exception e) {
            return;
        }
        Job job;
        synchronized (jobs) {
            Job running = jobs.get(dir.getAbsolutePath());
            if (running != null) {
                broadcast(running, -1);
                return;
            }
            job = new Job(context, dir, urlTemplate, userId, token, files, threads);
            for (int i = 0; i < files.length; i++) {
                job.loaded[i] = new File(dir, files[i]).isFile();
                if (!job.loaded[i]) job.queue.add(i);
            }
            if (!job.queue.isEmpty()) jobs.put(dir.getAbsolutePath(), job);
        }
        broadcast(job, -1);
        for (int i = 0; i < threads && !job.queue.isEmpty(); i++) {
            job.workers.execute(() -> {
                if (!foreground) Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                work(job);
            });
        }
    }

    private static void work(Job job) {
        while (true) {
            Integer page;
            synchronized (job.queue) {
                page = job.queue.pollFirst();
            }
            if (page == null) break;
            boolean fetched = fetch(job, page);
            synchronized (job.loaded) {
                job.loaded[page] = fetched;
            }
            broadcast(job, page);
        }
        synchronized (jobs) {
            if (jobs.get(job.dir.getAbsolutePath()) == job) {
                boolean idle;
                synchronized (job.queue) {
                    idle = job.queue.isEmpty();
                }
                if (idle) jobs.remove(job.dir.getAbsolutePath());
            }
        }
    }

    private static boolean fetch(Job job, int page) {
        File target = new File(job.dir, job.files[page]);
        File part = new File(job.dir, job.files[page] + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(job.urlTemplate.replace("%d", String.valueOf(page + 1))).openConnection();
            if (job.token != null) connection.setRequestProperty("X-PPD-Token", job.token);
            if (job.userId != null) connection.setRequestProperty("X-PPD-User", job.userId);
            if (connection.getResponseCode() != 200) return false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            return part.renameTo(target);
        } catch (Exception e) {
            part.delete();
            return false;
        }
    }

    private static void broadcast(Job job, int page) {
        Intent intent = new Intent(ACTION_PROGRESS).setPackage(job.context.getPackageName());
        intent.putExtra("dir", job.dir.getAbsolutePath());
        intent.putExtra("page", page);
        synchronized (job.loaded) {
            intent.putExtra("status", job.loaded.clone());
        }
        job.context.sendBroadcast(intent);
    }
}
