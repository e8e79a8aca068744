/*
 * Runs queued auto-download items inside an Android service. `enqueue` adds an item to a static
 * pending list and starts the service, which hands each item to its own background `DownloadTask`
 * once the app state reports that loading has finished. Each task downloads the item's issues
 * through the app's download manager and, for page-by-page issues, through `PdfPPDService`,
 * keeping one per-mille value per issue where a negative value marks a failure. `notifyProgress`
 * folds those values into one shared notification. When every issue is finished or failed, it
 * removes the item from the running set and stops the service if nothing is pending, running or
 * still downloading.
 */
package com.obnomex.p4p.autodownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.BackgroundTask;
import com.obnomex.p4p.model.Issue;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.download.zipdir.ZipDirDoc;
import com.obnomex.util.download.zipdir.ZipDirDownloader;

import de.tortano.epaper.android.uni.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

public class AutoDownloadService extends Service implements EventListener {

    public static final int NONE = 0;

    /**
     * Static so that `enqueue` can add items before any service instance exists; every access
     * synchronizes on the list itself.
     */
    protected static LinkedList<AutoDownloadItem> pendingItems = new LinkedList<AutoDownloadItem>();
    /**
     * Holds items whose task has started; an item leaves only when `notifyProgress` finds all of
     * its issues finished or failed.
     */
    protected Set<AutoDownloadItem> runningItems = Collections.synchronizedSet(new HashSet<AutoDownloadItem>());

    protected PowerManager.WakeLock wakeLock;
    /**
     * Set in `onCreate` and cleared on destroy or idle stop; event handlers return it, so
     * listeners lose interest in events once the service is gone.
     */
    protected boolean active;

    protected NotificationChannel channel;
    ScheduledFuture<?> scheduledTask;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before subscribing so that events delivered right after subscription are not
        // ignored.
        active = true;

        AppConfig.instance.init();
        // `evAppInitDone` starts pending items; the two zip events only make the service re-check
        // whether it can stop.
        EventBus.subscribe("evAppInitDone", this);
        EventBus.subscribe("evZipDirReady", this);
        EventBus.subscribe("evZipDirDlError", this);
    }

    /** Queues an item and starts the service, which starts the item once the app has loaded. */
    public static void enqueue(Context context, AutoDownloadItem item) {
        synchronized (pendingItems) {
            pendingItems.add(item);
        }
        context.startService(new Intent(context, AutoDownloadService.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.active = false;
        // Both release and cancel sit in catch-all blocks, so a wake lock or task that was never
        // set does not break destruction.
        try {
            wakeLock.release();
        } catch (final Throwable t) {
        }

        try {
            scheduledTask.cancel(true);
        } catch (final Throwable t) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Only the DISABLE action is handled specially; a null intent or any other action falls
        // through to starting pending items.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("com.obnomex.p4p.AutoDownloadService.DISABLE")) {

                stopForeground(true);

                try {
                    scheduledTask.cancel(true);
                } catch (final Throwable t) {
                }

                stopSelf();

                return START_NOT_STICKY;
            }
        }

        // Items queued after the app had loaded start now; earlier ones wait for evAppInitDone.
        onEvent("evAppInitDone", App.get().getAppState());

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stops only when the zip downloader is idle and no item is pending or running; each
     * collection is read under its own lock, and `synchronized` keeps two callbacks from stopping
     * at once.
     */
    private synchronized boolean stopIfIdle() {

        try {
            final int pending, running;
            synchronized (pendingItems) {
                pending = pendingItems.size();
            }
            synchronized (runningItems) {
                running = runningItems.size();
            }
            if (ZipDirDownloader.isIdle() && pending == 0 && running == 0) {
                this.active = false;
                stopForeground(true);
                stopSelf();
                return true;
            } else {
                return false;
            }
        } catch (final Throwable t) {
            // Any failure during the check is reported as if the service had stopped.
            return true;
        }

    }

    /**
     * Each progress entry is 0 to 1000 for one issue, or negative for a failed issue, which counts
     * as a full 1000 so failures still let the item finish. Example: [1000, -1, 500] gives 2500 of
     * 3000, so a progress notification is posted; once the last entry reaches 1000 the total is
     * 3000 and the done notification is posted with `allSuccess` false. An empty array gives 0 of
     * 0 and ends the item at once. Returns true only when the item is done.
     */
    static boolean notifyProgress(final AutoDownloadService svc, final AutoDownloadItem item,
                                  int[] progress) {
        int totalValue = 0, count = 0;
        boolean hasError = false;
        for (int i = 0; i < progress.length; i++) {
            if (progress[i] < 0) { // DL error
                hasError = true;
                count++;
                totalValue += 1000;
            } else {
                totalValue += progress[i];
            }
        }

        final int totalMax = 1000 * progress.length;

        final NotificationManager notificationManager = (NotificationManager) svc.getSystemService(
                NOTIFICATION_SERVICE);

        if (totalValue == totalMax) {
            // The item must leave the running set before `stopIfIdle`, or the idle check would
            // still count it.
            svc.runningItems.remove(item);
            svc.stopIfIdle();

            final Notification notification;
            // The item may return no builder, in which case nothing is posted.
            NotificationCompat.Builder builder = item.buildDoneNotification(!hasError);
            if (builder != null) {
                builder.setChannelId(svc.getChannelId());
                // Zero maximum and value remove the progress bar from the finished notification.
                builder.setProgress(0, 0, false);
                builder.setAutoCancel(true);
                notification = builder.build();
            } else {
                notification = null;
            }

            if (notification != null) {
                // Progress and done notifications share id 124, so each post replaces the previous
                // one for all items alike.
                notificationManager.notify(124, notification);
            }

            return true;
        } else {

            final Notification notification;
            NotificationCompat.Builder builder = item.buildProgressNotification();
            if (builder != null) {
                builder.setChannelId(svc.getChannelId());
                builder.setProgress(totalMax, totalValue, false);
                notification = builder.build();
            } else {
                notification = null;
            }

            if (notification != null) {
                notificationManager.notify(124, notification);
            }

            return false;
        }
    }

    @Override
    public boolean onEvent(String ev, Object payload) {
        if (!active)
            return false;

        // A null payload, which `onStartCommand` can pass when the app has no state yet, starts
        // nothing.
        if (ev.equals("evAppInitDone") && payload != null) { // App init done

            AppState appState = (AppState) payload;
            synchronized (pendingItems) {
                Iterator<AutoDownloadItem> it = pendingItems.iterator();
                while (it.hasNext()) {
                    AutoDownloadItem i = it.next();

                    // `start` refuses while the app is loading or has no update yet; such items
                    // stay pending for the next `evAppInitDone` or start command.
                    if (i.start(this, appState)) {
                        it.remove();
                        runningItems.add(i);
                    } else {
                        continue;
                    }

                }

                // With nothing left pending the handler returns false, which, as with the task's
                // listeners, ends its interest in this event.
                if (pendingItems.isEmpty()) {
                    return false;
                }
            }
        } else if (ev.equals("evZipDirReady") || ev.equals("evZipDirDlError")) {

            // Zip events only re-check idleness; item progress is handled by each `DownloadTask`.
            stopIfIdle();
        }

        return active;
    }

    /**
     * One task per started item: `runInBackground` fetches the issues and starts their downloads,
     * then `onEvent` and the `DocPpdListener`s write into the shared progress array, and every
     * update goes through `notifyProgress`.
     */
    public static class DownloadTask extends BackgroundTask implements EventListener {

        protected AutoDownloadItem item;
        protected AppState appState;
        protected AutoDownloadService service;

        /**
         * These arrays are index-aligned with `item.issues`; a non-null `ppdDocs[i]` marks issue i
         * as a page-by-page download.
         */
        protected ZipDirDoc[] ppdDocs;
        protected DocPpdListener[] ppdListeners;
        protected int[] progress;

        public DownloadTask(AutoDownloadService service, AutoDownloadItem item,
                            AppState appState) {
            this.service = service;
            this.item = item;
            this.appState = appState;
        }

        @Override
        protected final Boolean runInBackground() {
            try {
                // Stored on the item because the event handlers, which run later, match incoming
                // documents against these issues.
                item.issues = item.getPpds(appState);
                if (item.issues != null) {
                    final int count = item.issues.length;
                    ppdDocs = new ZipDirDoc[count];
                    ppdListeners = new DocPpdListener[count];

                    // Entries start at 0, meaning not yet begun; only entries still at 0 are
                    // turned into failures if an exception occurs.
                    progress = new int[count];
                    Arrays.fill(progress, 0);
                    for (int i = 0; i < item.issues.length; i++) {
                        Issue issue = item.issues[i];

                        if (App.get().getAccessManager().hasAccess(issue)) {

                            // Every issue that needs a download listens for zip errors;
                            // page-by-page issues wait for the zip-ready event, while plain issues
                            // also listen on their own doc id for progress.
                            if (App.get().needsDownload(issue)) {
                                EventBus.subscribe("evZipDirDlError", this);
                                if (issue.isPpd()) { // ppd
                                    ZipDirDoc doc = App.get().getDocument(issue);

                                    ppdDocs[i] = doc;
                                    // Creating the listener registers a broadcast receiver for the
                                    // document's directory.
                                    ppdListeners[i] = new DocPpdListener(service, i);
                                    // Its pages follow once the zip with PagesMap.json is ready.
                                    EventBus.subscribe("evZipDirReady", this);
                                } else {
                                    EventBus.subscribe(issue.getDocId(), this);
                                    EventBus.subscribe("evZipDirReady", this);
                                }
                                App.get()
                                        .getDownloadManager()
                                        .download(issue.getUrl(), true,
                                                App.get().getDownloadOptions());

                            } else {
                                // Already downloaded: a complete plain issue counts as finished at
                                // once, and a complete page-by-page issue starts its page
                                // download. An incomplete document starts nothing and keeps its 0.
                                ZipDirDoc doc = App.get().getDocument(issue);
                                if (doc.getState() == ZipDirDoc.STATE_COMPLETE) {
                                    if (issue.isPpd()) { // ppd
                                        ppdDocs[i] = doc;
                                        ppdListeners[i] = new DocPpdListener(service, i);

                                        boolean isExec = App.get().isParallelDownload();
                                        PdfPPDService.startDownload(App.get(),
                                                doc.getDir(), issue.getPpdUrl(), issue.getPpdFormat(), isExec,
                                                false);

                                    } else {
                                        progress[i] = 1000;
                                        notifyProgress(service, item, progress);
                                    }
                                }
                            }
                        } else {
                            // No access counts as a failed issue, so the item can still finish.
                            progress[i] = -1;
                            notifyProgress(service, item, progress);
                        }

                    }

                }

                // An item with no issues is reported with an empty array, which `notifyProgress`
                // treats as done (0 of 0).
                if (item.issues == null || item.issues.length == 0) {
                    if (progress == null)
                        progress = new int[0];

                    notifyProgress(service, item, progress);
                }

                return true;
            } catch (final Throwable t) {
                // The issues not under way count as failed, so the item still ends with the done
                // notification and leaves the running set.
                if (progress == null) progress = new int[]{-1};
                // Example: [1000, 0, 300] becomes [1000, -1, 300], so only the issue that never
                // began is marked failed.
                for (int i = 0; i < progress.length; i++) if (progress[i] == 0) progress[i] = -1;
                notifyProgress(service, item, progress);
            }

            return false;
        }

        @Override
        public boolean onEvent(String evName, Object payload) {

            // For a page-by-page issue, the ready zip triggers the page download and leaves
            // progress to its `DocPpdListener`; for a plain issue, the zip's own progress is
            // recorded.
            if (evName.equals("evZipDirReady")) { // IMPORT OK
                ZipDirDoc doc = (ZipDirDoc) payload;
                for (int i = 0; i < item.issues.length; i++) {
                    // Matches by doc id; only the first matching issue is updated.
                    if (item.issues[i].getDocId().equals(doc.getId()) && ppdDocs[i] != null) {
                        PdfPPDService.startDownload(App.get(), doc.getDir(), item.issues[i].getPpdUrl(),
                                item.issues[i].getPpdFormat(), App.get().isParallelDownload(), false);
                        return service.active;
                    }
                    if (item.issues[i].getDocId().equals(doc.getId())) {
                        progress[i] = doc.getProgress(1000);

                        // Stays subscribed until the whole item is done: the other issues' zips
                        // may still come.
                        return service.active && !notifyProgress(service, item, progress);
                    }
                }

                return service.active;
            } else if (evName.equals("evZipDirDlError")) { // DOWNLOAD ERROR
                ZipDirDoc doc = (ZipDirDoc) payload;
                for (int i = 0; i < item.issues.length; i++) {
                    if (item.issues[i].getDocId().equals(doc.getId())) { // MATCH!
                        progress[i] = -1;

                        final boolean done = notifyProgress(service, item, progress);
                        // The page receiver is unregistered only when the whole item is done.
                        if (done && ppdListeners != null && ppdListeners[i] != null) {
                            try {
                                service.unregisterReceiver(ppdListeners[i].receiver);
                            } catch (final Throwable t) {
                            }
                        }
                        return service.active && !done;
                    }
                }

                return service.active;
            } else { // DOWNLOAD PROGRESS
                for (int i = 0; i < item.issues.length; i++) {
                    Issue idoc = item.issues[i];

                    if (idoc.getDocId().equals(evName)) {
                        ZipDirDoc doc = (ZipDirDoc) payload;

                        if (ppdDocs[i] == null) { // ZIP
                            int status = doc.getProgress(1000);
                            progress[i] = doc.getProgress(1000);
                            notifyProgress(service, item, progress);
                            return service.active && status < 1000;
                        } else { // PPD
                            int maxVal = idoc.getPartCount();
                            int status = doc.getProgress(1000);
                            // A page-by-page issue's zip progress is divided by its part count;
                            // for example, status 600 with 3 parts gives 200.
                            progress[i] = status / maxVal;
                            notifyProgress(service, item, progress);
                            return service.active && status < 1000;
                        }
                    }
                }
            }
            // Events for doc ids that match no issue of this item return false.
            return false;
        }

        @Override
        protected final void onPreExecute() {
            // Falls back to the app's current state when the task was created without one.
            try {
                if (appState == null)
                    appState = App.get().getAppState();
                if (appState == null) {
                    throw new IllegalStateException("no AppState!");
                }
            } catch (final Throwable t) {
            }
        }

        /**
         * Turns page-status callbacks for one page-by-page issue into `progress[index]`; `count`
         * tallies callbacks that reported their page as not loaded.
         */
        class DocPpdListener implements PdfPPDService.PpdListener {

            protected int index, count;
            PdfPPDService.PPDBroadcastReceiver receiver;

            DocPpdListener(Context ctx, int index) {
                this.index = index;
                count = 0;

                receiver = PdfPPDService.register(
                        ctx, ppdDocs[index].getDir(), this);
            }

            @Override
            public void onProgress(int pageCount, int page, boolean[] status) {
                int loaded = 0;
                try {
                    // Each such callback adds one, even when the same page is reported again.
                    if (page >= 0 && !status[page]) { // reported page not loaded
                        count++;
                    }
                    for (int i = 0; i < status.length; i++) {
                        if (status[i]) {
                            loaded++;
                        }
                    }

                    // Example: 3 of 4 pages loaded gives 750.
                    progress[index] = loaded * 1000 / status.length;

                } catch (final Throwable t) {
                }

                // `&&` binds tighter than `||`: done when loaded plus failed pages cover all
                // pages, or when no page is given and all are loaded. Example: 4 pages, 3 loaded,
                // count 1 is done, and since `count` > 0 the issue becomes -1.
                final boolean done = loaded + count == status.length
                        || page < 0
                        && loaded == status.length;
                if (done && count > 0) {
                    progress[index] = -1;
                }

                final boolean itemDone = notifyProgress(service, item, progress);

                // Triggered when the whole item ends, this issue reaches 1000, or its page set is
                // complete.
                if (itemDone || progress[index] == 1000 || done) {
                    // signals that this listener is to be unregistered
                    throw new IllegalStateException(
                            "AutoDownloadService AutoDownload - Unregister DocPPDListener");
                }
            }
        }

    }

    /**
     * Subclasses supply the issues and both notification builders; `start` creates and runs the
     * item's `DownloadTask`.
     */
    public abstract static class AutoDownloadItem {

        public String getName() {
            // Subclasses that keep this name are equal among themselves, since `equals` compares
            // class and name.
            return AutoDownloadItem.class.getSimpleName();
        }

        protected Issue[] issues;
        private DownloadTask task;

        public abstract Issue[] getPpds(AppState appState);

        public abstract NotificationCompat.Builder buildProgressNotification();

        public abstract NotificationCompat.Builder buildDoneNotification(boolean allSuccess);

        public final boolean start(AutoDownloadService svc, AppState appState) {
            // Starts only when the app is not loading and has a last-update time of zero or more.
            if (!appState.isLoading() && appState.getLastUpdate() >= 0L) {
                task = new DownloadTask(svc, this, appState);
                // The task runs on the app's executor with no parameters.
                task.executeOnExecutor(App.getExecutor(), null);

                return true;
            } else {
                return false;
            }
        }

        /** Items of the same class and name are the same item. */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o != null && getClass() == o.getClass()) {
                return getName().equals(((AutoDownloadItem) o).getName());
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Uses only the name, which agrees with `equals` because equal items always share a
            // name.
            return getName().hashCode();
        }
    }

    public String getChannelId() {
        // On Android 8 and later the channel is built once per service instance and registered
        // with the system; earlier versions return the fixed id "miscellaneous".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel != null) {
                return channel.getId();
            } else {
                String name = App.get()
                        .getString(R.string.autoDownloadNotificationChannelName);
                String description = App.get()
                        .getString(R.string.autoDownloadNotificationChannelDescription);
                channel = new NotificationChannel(
                        "auto_download_channel_01", name,
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(description);
                channel.enableLights(true);
                channel.enableVibration(true);

                NotificationManager notificationManager = (NotificationManager) getSystemService(
                        NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
                return channel.getId();
            }
        } else {
            return "miscellaneous";
        }
    }
}
