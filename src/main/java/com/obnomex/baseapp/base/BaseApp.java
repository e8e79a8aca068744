/*
 * Application base that prepares storage, applies configuration and exposes a process-wide
 * instance through getInstance, set in onCreate. initStorage creates the persistent restore cache,
 * the article store and the theme store under the parent of the zip directory. Each configuration
 * pass reapplies ad settings from the app data and installs an IssueFilter, which admits only
 * dated issues that IssueModel reports as available. Subclasses supply the app name, keys, paths,
 * user agent, tracking id, feed URL and license key.
 */
package com.obnomex.baseapp.base;

import com.batch.android.BatchActivityLifecycleHelper;
import com.google.firebase.FirebaseApp;
import com.obnomex.baseapp.ads.AdConfig;
import com.obnomex.baseapp.connector.DefaultRestoreCache;
import com.obnomex.baseapp.connector.RestoreCache;
import com.obnomex.baseapp.managers.PushPreferences;
import com.obnomex.baseapp.managers.UserAccount;
import com.obnomex.baseapp.model.IssueModel;
import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.baseapp.xmlfeatures.ArticleStore;
import com.obnomex.baseapp.xmlfeatures.FeatureManager;
import com.obnomex.baseapp.xmlfeatures.IssueManager;
import com.obnomex.baseapp.xmlfeatures.PersistentCache;
import com.obnomex.baseapp.xmlfeatures.ThemeStore;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.CardStore;
import com.obnomex.p4p.ConfigData;
import com.obnomex.p4p.ConnectivityChecker;
import com.obnomex.p4p.IssueAccessFilter;
import com.obnomex.p4p.IssueDateHelper;
import com.obnomex.p4p.Session;
import com.obnomex.p4p.TaskBase;
import com.obnomex.p4p.storage.ZipStorage;
import com.obnomex.p4p.model.Issue;

import de.tortano.epaper.android.uni.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseApp extends App {

    /**
     * Stays null until onCreate runs.
     */
    private static BaseApp instance = null;
    private PersistentCache cache;



    public static BaseApp getInstance() {
        return instance;
    }


    @Override
    protected void initPlatform(final Session session) {
        // Neither object is kept; getRestoreCache later searches TaskBase.getInstances() for a
        // RestoreCache that is not a DefaultRestoreCache.
        new RestoreCache();
        new DefaultRestoreCache();
        UserAccount account = UserAccount.INSTANCE;

        // The connectivity checker gets a user id only when the account has one.
        if (account.hasUserId()) {
            ConnectivityChecker.getInstance().setUserId(account.getUserId());
        }
        // Startup continues whether or not a user id was set.
        continueStartup();
    }


    @Override
    protected void onAppUpdated(final String oldVersionName, final String newVersionName) {
        // After an app version change, stored themes are dropped and the issue manager is cleared
        // and reset.
        ThemeStore.getInstance().setThemes(null);
        IssueManager.getInstance().clear();
        IssueManager.getInstance().reset();
    }

    @Override
    protected void initStorage(final IssueDateHelper deviceSettings) {
        IssueManager.init(getApplicationContext());

        // The cache file sits in the storage directory, under the name ConnectivityChecker derives
        // from ".historicalRestore".
        final String cacheFile = ConnectivityChecker.getFileName(".historicalRestore");
        final File cacheFilePaths = new File(getStorageDir(), cacheFile);
        // The second argument hashes a fixed prefix joined with the device id, so it depends on
        // the device id.
        cache = new PersistentCache(cacheFilePaths.getAbsolutePath(), AppConfig.Info.hash("historicalRestore" + ConnectivityChecker.getDeviceId()));
        // Loaded right away; getCache returns null before initStorage has run.
        cache.load();

        final String articleStorePath = ConnectivityChecker.getFileName(".articles");
        final File articleStoreDir = new File(getStorageDir(), articleStorePath);
        ArticleStore.init(articleStoreDir.getAbsolutePath());

        final String themesStorePath = ConnectivityChecker.getFileName(".themen");
        final File themeStoreDir = new File(getStorageDir(), themesStorePath);
        ThemeStore.init(themeStoreDir.getAbsolutePath());

        FeatureManager.init();
    }

    /** The app's files; its issues are in the ".zips" there (CloneApp's zip directory). */
    @Override
    public File getStorageDir() {
        return ZipStorage.getZipDir().getParentFile();
    }

    @Override
    public boolean applyConfig(ConfigData appConfig, Session session, final IssueDateHelper issueDateHelper, boolean hasConnectivity, final boolean makeChecks) {
        // The ad settings come from getAppData()'s config, not from the appConfig argument, and
        // the result of super is returned unchanged.
        boolean result = super.applyConfig(appConfig, session, issueDateHelper, hasConnectivity, makeChecks);
        AdConfig.apply(getAppData().getConfig().getParam("adPositions"), getAppData().getConfig().getParam("adUnitIds"));
        // A fresh filter replaces the session's filter on every pass.
        session.setIssueFilter(new IssueFilter());
        return result;
    }

    /**
     * synchronized, so two calls on this instance cannot run at once.
     */
    @Override
    public synchronized boolean applyConfigWithCards(List<CardStore.Card> cards, ConfigData appConfig, Session session, final IssueDateHelper issueDateHelper, boolean hasConnectivity, final boolean makeChecks) {
        boolean result = super.applyConfigWithCards(cards, appConfig, session, issueDateHelper, hasConnectivity, makeChecks);

        // Themes are updated only when super succeeded and the ThemeStore exists.
        if (result) {
            if (ThemeStore.getInstance() != null) {
                ThemeStore.getInstance().update(appConfig, session);
            }
        }
        // The filter is installed even when super returned false.
        session.setIssueFilter(new IssueFilter());
        return result;
    }

    @Override
    public void runUpdateTask(String url) {
        // Exceptions from the update task are swallowed.
        try {
            super.runUpdateTask(url);
        } catch (Exception e) {
        }
    }


    class IssueFilter implements IssueAccessFilter {
        @Override
        public boolean accepts(Issue issue) {
            // A null issue or a missing release date is rejected before IssueModel is asked.
            return issue != null && issue.getReleaseDate() != null && IssueModel.getInstance().isAvailable(issue);
        }

        @Override
        public String[] getAccessTags(Issue issue) {
            // An undated or unavailable issue gets the single tag "unknown"; an available one gets
            // IssueModel.accessTags.
            if (issue.getReleaseDate() == null)  return new String[]{"unknown"};
            return IssueModel.getInstance().isAvailable(issue) ? IssueModel.accessTags : new String[]{"unknown"};
        }
    }




    @Override
    protected String getAppId() {
        return "de.tortano.epaper.android.uni";
    }

    @Override
    public String getSupportEmail() {
        return "apps@publisher.example";
    }

    public abstract  String getAppName();
    public abstract  String getAppKey();
    public abstract  String getSharedPrefsName();
    public abstract boolean hasPremiumAccess();
    public abstract String getArticlesPath();
    public abstract String getThemesPath();
    public abstract String getDownloadPath();

    public abstract String getUserAgent();
    public abstract String getTrackingId();
    public abstract String getFeedUrl();
    public abstract String getLicenseKey();


    public RestoreCache getRestoreCache() {
        try {
            // The raw double cast makes the list iterable as TaskBase; the first matching task is
            // returned, and any Throwable in the search yields null.
            for (TaskBase task : (ArrayList<TaskBase>) (ArrayList) TaskBase.getInstances()) {
                if (task instanceof RestoreCache && ! (task instanceof DefaultRestoreCache)) return (RestoreCache) task;
            }
        } catch (Throwable t) {
        }
        return null;
    }

    public String getAppVersion() {
        // For example, versionName "3.1" and an appRev string of "4" give "3.1.4 (572)".
        return AppConfig.Info.versionName + "." + getString(R.string.appRev) + " (572)";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set after super.onCreate, so code run inside super.onCreate still sees a null instance.
        instance = this;
        // Ad settings are applied at startup from the same two parameters applyConfig uses.
        AdConfig.apply(getAppData().getConfig().getParam("adPositions"), getAppData().getConfig().getParam("adUnitIds"));

        // Firebase, push preferences and the Batch lifecycle helper share one try, so a failure in
        // one step silently skips the steps after it.
        try
        {
            FirebaseApp.initializeApp(this);

            PushPreferences pushPreferences = PushPreferences.INSTANCE;
            // Push preferences start with an empty list.
            pushPreferences.init(getApplicationContext(),new ArrayList<>());

            registerActivityLifecycleCallbacks(new BatchActivityLifecycleHelper());
        }
        catch (Exception e)
        {}
    }

    public PersistentCache getCache() {
        return cache;
    }



    /**
     * Sorts the given list in place and returns that same list, refreshing every article's sort
     * key before Collections.sort uses Article's natural order.
     */
    public List<Article> sortArticles(final List<Article> articles) {
        for (final Article article : articles) {
            article.updateSortKey();
        }
        Collections.sort(articles);
        return articles;
    }

}
