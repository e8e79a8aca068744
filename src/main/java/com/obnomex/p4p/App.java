/*
 * Drives the app's startup and issue handling. onCreate records the first start and any version
 * change, builds AppConfig and the download queue, and starts the shared parts. load fetches
 * config and session on a background pool, and onLoaded applies them on the main thread, then
 * initPlatform hands over to continueStartup. Issues flow from SessionInfo through
 * prepareSessionInfo and the session's filter into releasedIssues and the IssueQueue. Screens
 * receive results through currentActivity, other parts through EventBus.
 */
package com.obnomex.p4p;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.analytics.Analytics;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.autodownload.LatestIssuesItem;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.inappmsg.InAppMessageManager;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.issues.ForceUpdateCheck;
import com.obnomex.p4p.issues.IssueHandler;
import com.obnomex.p4p.issues.IssueQueue;
import com.obnomex.p4p.issues.Product;
import com.obnomex.p4p.issues.ReleasedIssueList;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.purchase.Billing;
import com.obnomex.p4p.storage.ZipStorage;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.zipdir.ZipDirDoc;
import com.obnomex.util.download.zipdir.ZipDirDownloader;
import com.obnomex.util.storage.content.ContentStore;

import de.tortano.epaper.android.uni.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application base of the P4P library. On onMainActivityCreated it loads the backend's config
 * and session (content, issues, messages, entitlements) in the background, hands the issues
 * through prepareSessionInfo and processIssues, and posts "evAppInitDone" with the AppState. It
 * keeps the session, the issue queue, the download state of the issues and the current activity.
 */
public abstract class App extends Application implements IssueHandler {

    /**
     * Set in onCreate; AppConfig and AccessManager reach the app through it, so they work only
     * after onCreate.
     */
    private static App instance;

    /**
     * Shared by the load and issue-check tasks; threads are daemons named "App", so they never
     * keep the VM alive on their own.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "App");
        t.setDaemon(true);
        return t;
    });

    /** Set from onCreate: true on the first start of the installation. */
    public boolean firstStart;

    protected AppConfig appConfig;
    protected Session session;
    protected SessionInfo sessionInfo = new SessionInfo();
    /**
     * Replaced as a whole in onLoaded, never edited in place.
     */
    protected Map<String, String> messageTexts = new HashMap<>();
    /**
     * A negative lastUpdate is read as "never loaded": onMainActivityCreated then calls load, and
     * continueStartup reports state 1.
     */
    protected final AppState appState = new AppState();
    protected final IssueQueue issueQueue = new IssueQueue();
    protected final ReleasedIssueList releasedIssues = new ReleasedIssueList();
    protected final Billing billing = new Billing();
    protected final AccessManager accessManager = new AccessManager();
    protected final ZipDirDownloader downloadManager = new ZipDirDownloader();
    /**
     * Ids of issues whose download was started; saved on each change so continueStartup can resume
     * them after a restart.
     */
    protected DownloadQueue downloadQueue;
    /**
     * Null when no screen is registered; startup results then reach only EventBus listeners.
     */
    protected P4PActivity currentActivity;
    private boolean initialized;
    private boolean inBackground;

    /**
     * Null until onCreate has run; getInstance returns the same object.
     */
    public static App get() {
        return instance;
    }

    public static App getInstance() {
        return instance;
    }

    public static Executor getExecutor() {
        return executor;
    }

    /**
     * instance is set first because AppConfig.apply and its prefs() reach the app through
     * App.get().
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SharedPreferences prefs = getSharedPreferences("p4p_app", Context.MODE_PRIVATE);
        // Read before "started" is written below, so only the very first start sees true.
        firstStart = !prefs.getBoolean("started", false);
        try {
            // If the package cannot be read, versionName keeps its previous value.
            AppConfig.Info.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        // Read before the new version is stored, so it still holds the previous start's version.
        String lastVersion = prefs.getString("version", null);
        prefs.edit().putBoolean("started", true).putString("version", AppConfig.Info.versionName).apply();
        appConfig = createAppConfig();
        // Published before init(), which calls appConfig.init() and may need AppConfig.instance.
        AppConfig.instance = appConfig;
        // Made before the hooks run so that initStorage and onAppUpdated can use it.
        downloadQueue = new DownloadQueue(this);
        init();
        initStorage(new IssueDateHelper());
        // Runs only when an earlier version was stored and differs: "1.2" stored and "1.3" now
        // calls onAppUpdated("1.2", "1.3"); a first start (null) does not.
        if (lastVersion != null && !lastVersion.equals(AppConfig.Info.versionName)) {
            onAppUpdated(lastVersion, AppConfig.Info.versionName);
        }
        // When a download finishes, every queued id whose document id matches the ready document
        // is removed, and the queue is saved.
        EventBus.subscribe("evZipDirReady", new EventListener() {
            @Override
            public boolean onEvent(String name, Object payload) {
                for (Integer id : downloadQueue.getIds()) {
                    if (Issue.docId(id).equals(((ZipDirDoc) payload).getId())) {
                        downloadQueue.removeId(id);
                    }
                }
                downloadQueue.save();
                // The listener stays subscribed while this object is still the app instance; a
                // replaced instance's listener drops off at the next event.
                return instance == App.this;
            }
        });
    }

    /** The app's URLs and settings; called once from onCreate. */
    protected abstract AppConfig createAppConfig();

    /** Hook: the app's own stores, made once when the app starts. */
    protected void initStorage(IssueDateHelper issueDateHelper) {
    }

    /** Hook: the app was updated since its last start. */
    protected void onAppUpdated(String oldVersionName, String newVersionName) {
    }

    /**
     * Hook: the session has loaded; the app sets up what needs it, then calls continueStartup()
     * (at once by default) to take its issues and tell the screens.
     */
    protected void initPlatform(Session session) {
        // An override that defers this call must make it later itself; otherwise issues are never
        // processed and evAppInitDone is never posted.
        continueStartup();
    }

    /** Applies the backend's config answer to the app and the new session; true when taken. */
    public boolean applyConfig(ConfigData config, Session session, IssueDateHelper issueDateHelper, boolean hasConnectivity,
                               boolean makeChecks) {
        // The default uses only the config JSON, which AppConfig.apply also stores for the next
        // start; it always returns true.
        appConfig.apply(config.getJson());
        return true;
    }

    /** applyConfig for a config that comes with the content cards of the kiosk. */
    public synchronized boolean applyConfigWithCards(List<CardStore.Card> cards, ConfigData config, Session session,
                                                     IssueDateHelper issueDateHelper, boolean hasConnectivity, boolean makeChecks) {
        // Cards are passed on to nothing by default; it only adds the app's lock around
        // applyConfig.
        return applyConfig(config, session, issueDateHelper, hasConnectivity, makeChecks);
    }

    /** Loads config and session again. */
    public void runUpdateTask(String url) {
        // The url argument is not used; config and session come from the fixed URLs in load.
        load();
    }

    /** The app's package-level id. */
    protected String getAppId() {
        return getPackageName();
    }

    public String getContactEmail() {
        return null;
    }

    /**
     * Support and feedback fall back along contact, support, feedback; with no override, all three
     * are null.
     */
    public String getSupportEmail() {
        return getContactEmail();
    }

    public String getFeedbackEmail() {
        return getSupportEmail();
    }

    /** The app's own preferences. */
    public static SharedPreferences getPrefs() {
        // Goes through the instance, so it works only after onCreate.
        return instance.getSharedPreferences("p4p_app_prefs", Context.MODE_PRIVATE);
    }

    /** What the app has loaded (its config with it). */
    public AppState getAppData() {
        return appState;
    }

    public void setAppInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    /** Starts the parts the app's screens rely on; later calls do nothing. */
    public synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // The stored config is applied first, so its switches hold their last values when the
        // other parts start.
        appConfig.init();
        NetworkMonitor.init(this);
        Analytics.init();
        CloudManager.init(this);
    }

    /** Loads the session, or checks for new issues when it is loaded already. */
    public void onMainActivityCreated() {
        // A load in progress makes this call do nothing; after a first load, only an issue check
        // runs.
        if (appState.isLoading()) {
            return;
        }
        if (appState.getLastUpdate() >= 0) {
            startIssueCheck("onMainActivityCreated");
        } else {
            load();
        }
    }

    /** Loads config and session from the backend; the result arrives on the main thread. */
    public void load() {
        // The flag is set on the calling thread before the task starts, so onMainActivityCreated
        // ignores repeated calls. load itself does not check the flag.
        appState.loading = true;
        new LoadTask().executeOnExecutor(executor);
    }

    /** The loaded backend answers. */
    protected static class Loaded {
        JSONObject config;
        JSONObject session;
    }

    protected class LoadTask extends BackgroundTask {
        @Override
        protected Object runInBackground() {
            try {
                Loaded loaded = new Loaded();
                loaded.config = Backend.getJson(appConfig.configUrl);
                // The app id and the account id of ConnectivityChecker are passed through
                // Backend.query into the session URL's query.
                loaded.session = Backend.getJson(Backend.url("session?app=" + Backend.query(appConfig.appId)
                        + "&account=" + Backend.query(ConnectivityChecker.getInstance().getAccountId())));
                return loaded;
            } catch (Exception e) {
                Log.w("App", "loading the app failed", e);
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Cleared before anything else, so the next onMainActivityCreated can retry after a
            // failure.
            appState.loading = false;
            if (result instanceof Loaded) {
                try {
                    // Exceptions from anywhere in onLoaded, including initPlatform and
                    // continueStartup, also end in onLoadFailed.
                    onLoaded((Loaded) result);
                    return;
                } catch (Exception e) {
                    Log.w("App", "backend answer not understood", e);
                }
            }
            onLoadFailed();
        }
    }

    /**
     * The config is applied before the session's parts are parsed, so a later parse failure still
     * leaves the new config in place. The session fields are assigned together only after all
     * parsing succeeded.
     */
    protected void onLoaded(Loaded loaded) throws Exception {
        Session newSession = Session.fromJson(loaded.session);
        applyConfig(new ConfigData(loaded.config), newSession, new IssueDateHelper(), ConnectivityChecker.isOnline(), true);
        SessionInfo newInfo = SessionInfo.fromJson(loaded.session);
        Map<String, String> texts = new HashMap<>();
        JSONObject messages = loaded.session.optJSONObject("messages");
        // With no "messages" object the iterator is null and the loop is skipped, leaving an empty
        // map.
        for (Iterator<String> it = messages == null ? null : messages.keys(); it != null && it.hasNext(); ) {
            String key = it.next();
            texts.put(key, messages.getString(key));
        }
        List<InappMessage> inapp = new ArrayList<>();
        JSONArray list = loaded.session.optJSONArray("inappMessages");
        // A missing "inappMessages" array gives an empty list, which still replaces the previous
        // messages.
        for (int i = 0; list != null && i < list.length(); i++) {
            inapp.add(InappMessage.fromJson(list.getJSONObject(i)));
        }
        session = newSession;
        messageTexts = texts;
        InAppMessageManager.getInstance().setMessages(inapp);
        sessionInfo = newInfo;
        initPlatform(session);
    }

    /** Takes the loaded session's issues, starts the downloads and tells the screens. */
    protected void continueStartup() {
        SessionInfo newInfo = sessionInfo;
        // processALLIssues is true here, and the app's own queue and released list are passed in.
        boolean changed = processIssues(newInfo.getIapCommands(), newInfo, issueQueue, releasedIssues, true, false);
        // State 1 is the first load, 2 means the offered issues changed, 3 means unchanged. With
        // lastUpdate at -1 the state is 1; on reload with a change, 2.
        int state = appState.lastUpdate < 0 ? 1 : changed ? 2 : 3;
        // Set after the state is computed; otherwise every load would look like a reload.
        appState.lastUpdate = System.currentTimeMillis();

        // Resumes downloads from earlier starts; ids the session no longer lists, or already
        // complete, are left in the queue.
        for (Integer id : downloadQueue.getIds()) {
            Issue issue = sessionInfo.findIssue(id);
            if (issue != null && needsDownload(issue)) {
                startDownload(issue);
            }
        }
        if (AppConfig.autoDownload) {
            AutoDownloadService.enqueue(this, new LatestIssuesItem());
        }
        // Posted before the screen check, so listeners hear it even without a current activity.
        EventBus.post("evAppInitDone", appState);

        // Read once into a local, so a screen change during these steps does not mix two
        // activities.
        P4PActivity activity = currentActivity;
        if (activity == null) {
            return;
        }
        activity.onAppLoaded(new BaseLoadedEvent(state, appConfig, session));
        SessionInfo.UpdateInfo update = sessionInfo.getUpdateInfo();
        // A required update wins; the hello and in-app messages are then not shown.
        if (ForceUpdateCheck.isUpdateRequired(update)) {
            activity.showMessageDialog(update.title, update.message, update.url);
        } else if (AppConfig.showMessages) {
            activity.layoutShowNewHelloMessages(null);
            activity.layoutShowNewInappMessages(null);
        }
    }

    /** Offline: the no-network dialog; else the server's failure as a message. */
    protected void onLoadFailed() {
        // Without a screen nothing is shown; lastUpdate stays as it was, so a later
        // onMainActivityCreated loads again.
        P4PActivity activity = currentActivity;
        if (activity == null) {
            return;
        }
        if (!ConnectivityChecker.isOnline()) {
            activity.showNoNetworkDialog();
        } else {
            activity.showMessageDialog(null, getString(R.string.errorLoadingAppServer), null);
        }
    }

    /** Hook for apps to arrange the session's issues; the default keeps them as the backend lists them. */
    public SessionInfo prepareSessionInfo(SessionInfo sessionInfo) {
        return sessionInfo;
    }

    /**
     * Makes the prepared session current and offers its issues through the queue (filtered by its
     * IssueHandler, this app unless one is set). Returns true when the offered issues changed.
     */
    public synchronized boolean processIssues(List<Backend.IapCommand> iapCmdList, SessionInfo sessInfo,
                                              IssueQueue issueQueue, ReleasedIssueList releasedIssues,
                                              boolean processALLIssues, boolean purchasingOrBackendFilterNeeded) {
        // Works on the queue and list passed in; releasedIssues is cleared and rebuilt on every
        // call.
        sessionInfo = prepareSessionInfo(sessInfo);
        releasedIssues.clear();
        // Without a session or without a filter, every issue of the prepared session is released.
        IssueAccessFilter filter = session == null ? null : session.getIssueFilter();
        for (Issue issue : sessionInfo.getIssues()) {
            if (filter == null || filter.accepts(issue)) {
                releasedIssues.add(issue);
            }
        }
        // Set only when none is set, so a handler the app installed stays.
        if (issueQueue.getIssueHandler() == null) {
            issueQueue.setIssueHandler(this);
        }
        return issueQueue.update(releasedIssues);
    }

    /**
     * Takes an issue list answer into the content item that has this list URL: its issues are
     * added (replace = the list replaces the item's issues), then the session is prepared again
     * and "evIssueListLoaded" (payload: the URL) is posted.
     */
    public synchronized void processIssueList(String url, Backend.IssueListData data, boolean replace) {
        // Every content item whose list URL equals url takes the issues; items with another or no
        // URL are skipped.
        for (com.obnomex.p4p.model.ContentItem item : sessionInfo.getContent().getContentItems()) {
            if (!url.equals(item.getIssueListUrl())) {
                continue;
            }
            try {
                if (replace) {
                    item.getIssues().clear();
                }
                item.addIssues(data.issues);
            } catch (Exception e) {
                Log.w("App", "issue list of " + url + " not understood", e);
                // A failure returns at once: items handled before keep their change, and nothing
                // is rebuilt or posted.
                return;
            }
        }
        SessionInfo info = sessionInfo;
        // The session's issue list is rebuilt from all content items in their order, so issues
        // from every list appear.
        info.getIssues().clear();
        for (com.obnomex.p4p.model.ContentItem item : info.getContent().getContentItems()) {
            info.getIssues().addAll(item.getIssues());
        }
        sessionInfo = prepareSessionInfo(info);
        releasedIssues.clear();
        // All prepared issues are released here and the queue updated before listeners hear of the
        // URL.
        releasedIssues.addAll(sessionInfo.getIssues());
        issueQueue.update(releasedIssues);
        EventBus.post("evIssueListLoaded", url);
    }

    /** Looks for issues the session does not know yet. */
    public synchronized void startIssueCheck(String callerTrace) {
        // The check gets the sessionInfo current at this call.
        new IssueCheckTask(sessionInfo).executeOnExecutor(executor);
    }

    /** The ids under which an issue may be entitled; by default the app's id. */
    @Override
    public String[] getAppIds(Issue issue) {
        // AccessManager checks entitlements against these ids before product ids.
        return new String[]{appConfig.appId};
    }

    /** Whether the app offers the issue; by default those it can open, the PDF ones. */
    @Override
    public boolean isIssueAllowed(Issue issue) {
        return issue.isPdf();
    }

    @Override
    public Product.Labels getProductLabels() {
        return null;
    }

    protected String getLibraryPackage() {
        return getPackageName();
    }

    /**
     * Opens an issue in the current activity: refused without access; a complete copy opens, or
     * offers its update when the backend has a newer version; otherwise it is downloaded (with
     * the activity's progress shown) and opened when ready.
     */
    public void requestIssue(final Issue issue) {
        final P4PActivity activity = currentActivity;
        if (activity == null) {
            return;
        }
        if (!accessManager.hasAccess(issue)) {
            activity.showAlertDialog(0, R.string.p4p_issue_no_access, 0, null);
            return;
        }
        // getContentStore gives the same document as getDocument, so this asks whether the
        // download finished.
        if (getContentStore(issue).getState() == ContentStore.STATE_COMPLETE) {
            if (issue.isUpdateAvailable() && ConnectivityChecker.isOnline()) {
                activity.showIssueUpdatePopup(issue, null);
            } else {
                activity.openIssue(issue);
            }
            return;
        }
        // Both subscriptions share one done flag. When done, it returns false, so the event that
        // finished it drops it. The other subscription drops on its next event, because done makes
        // it return false too.
        EventListener listener = new EventListener() {
            boolean done;

            @Override
            public boolean onEvent(String name, Object payload) {
                ZipDirDoc doc = (ZipDirDoc) payload;
                // Events of other documents leave the listener untouched; after done, every event
                // removes it.
                if (done || !doc.getId().equals(issue.getDocId())) {
                    return !done;
                }
                if (name.equals("evZipDirDlError")) {
                    done = true;
                    activity.hideProgress();
                    activity.showAlertDialog(0, R.string.p4p_issue_download_failed, 0, null);
                } else if (doc.getState() == ContentStore.STATE_COMPLETE) {
                    done = true;
                    activity.hideProgress();
                    activity.openIssue(issue);
                }
                return !done;
            }
        };
        // Subscribed before the download starts, because an event posted on the main thread is
        // delivered at once and would otherwise be missed.
        EventBus.subscribe(issue.getDocId(), listener);
        EventBus.subscribe("evZipDirDlError", listener);
        activity.showProgress();
        startDownload(issue);
    }

    /** Downloads an issue into its content store; false (nothing starts) without access. */
    public boolean startDownload(Issue issue) {
        // Access is checked again here, since continueStartup and AutoDownloadService may call
        // this without requestIssue.
        if (!accessManager.hasAccess(issue)) {
            Log.w("App", "no access to issue " + issue.getId() + ", download refused");
            return false;
        }
        // The id is queued and saved before the download starts, so an interrupted download is
        // resumed by continueStartup on the next load.
        downloadQueue.add(issue);
        downloadQueue.save();
        getDocument(issue);
        downloadManager.download(issue.getUrl(), true, getDownloadOptions());
        return true;
    }

    public boolean needsDownload(Issue issue) {
        // Anything not complete, a partial download included, counts as needing a download.
        return getDocument(issue).getState() != ContentStore.STATE_COMPLETE;
    }

    public File getStorageDir() {
        return new File(getFilesDir(), "issues");
    }

    /** The issue's download: its state (ContentStore.STATE_*) and progress. */
    public ZipDirDoc getDownloadProgress(Issue issue) {
        return getDocument(issue);
    }

    /** Where the issues' download folders are: the app's zip directory (ZipStorage) when it sets one. */
    public File getIssuesDir() {
        // When ZipStorage sets no directory, issues go to filesDir/issues.
        return ZipStorage.getZipDir() != null ? ZipStorage.getZipDir() : getStorageDir();
    }

    public ZipDirDoc getDocument(Issue issue) {
        // The folder is the issue's doc id inside getIssuesDir, e.g. doc id "x" gives
        // filesDir/issues/x when no zip directory is set.
        return ZipDirDownloader.getDocument(issue.getDocId(), new File(getIssuesDir(), issue.getDocId()), issue.getUrl(),
                issue.getVersion());
    }

    public ContentStore getContentStore(Issue issue) {
        return getDocument(issue);
    }

    /** The store read without network: the same downloaded copy. */
    public ContentStore getOfflineContentStore(Issue issue) {
        return getDocument(issue);
    }

    public ZipDirDownloader getDownloadManager() {
        return downloadManager;
    }

    public ZipDirDownloader.Options getDownloadOptions() {
        // Built fresh on each call, so it follows the latest secureDownload switch and account id.
        return new ZipDirDownloader.Options(isSecureDownload(), ConnectivityChecker.getInstance().getAccountId());
    }

    public boolean isSecureDownload() {
        return AppConfig.secureDownload;
    }

    public boolean isParallelDownload() {
        return AppConfig.parallelDownload;
    }

    public DownloadQueue getDownloadQueue() {
        return downloadQueue;
    }

    public AccessManager getAccessManager() {
        return accessManager;
    }

    public Billing getBilling() {
        return billing;
    }

    public Analytics getStatsTracker() {
        return Analytics.getInstance();
    }

    /** Null until the session is loaded. */
    public Session getSession() {
        return session;
    }

    /** Empty until the session is loaded. */
    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public IssueQueue getIssueQueue() {
        return issueQueue;
    }

    public Map<String, String> getMessageTexts() {
        return messageTexts;
    }

    public AppState getAppState() {
        return appState;
    }

    public void setCurrentActivity(P4PActivity activity) {
        // Screens set this; startup results and requestIssue read it once into a local.
        currentActivity = activity;
    }

    public P4PActivity getCurrentActivity() {
        return currentActivity;
    }
}
