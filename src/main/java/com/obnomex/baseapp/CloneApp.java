/*
 * Configures the application from CloneConfig.current and wires up shared services when the base
 * class asks for its AppConfig. createAppConfig loads CloneConfig first and builds the AppConfig
 * from its URLs and ids. Before returning it sets static switches and registers the PDF activity
 * router, zip storage, bookmark sync, cloud and analytics as side effects. Most getters read
 * CloneConfig.current at call time, so they depend on that load having run.
 */
package com.obnomex.baseapp;

import com.obnomex.baseapp.analytics.AnalyticsManager;
import com.obnomex.baseapp.base.BaseApp;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.cloud.CloudBookmarkStore;
import com.obnomex.p4p.cloud.CloudBookmarkSync;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.pdf.ActivityRouter;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfIndexActivity;
import com.obnomex.util.thumbs.ThumbnailConfig;

import java.io.File;

public class CloneApp extends BaseApp
{
    private static CloneApp instance = null;
    public static CloneApp getInstance() {
        return instance;
    }

	@Override
	protected AppConfig createAppConfig() {
		// This must run before any read of CloneConfig.current below, because the AppConfig
		// arguments and the analytics settings all come from it.
		CloneConfig.load();
		AppConfig config = new AppConfig(
                CloneConfig.current.appId,
				CloneConfig.current.serverUrl,
                CloneConfig.current.shopUrl,
                null, null,
                CloneConfig.current.imprintUrl,
                CloneConfig.current.privacyUrl,
                CloneConfig.current.termsUrl,
				CloneConfig.current.helpUrl,
                "", "", null, null, null
		);

		AppConfig.configOverride = true;

		String mediaInfoKey = CloneConfig.current.mediaInfoKey;
		ThumbnailConfig.maxBitmapSize = 2048; //set maximum (or preferred) size
		// These are static limits on the shared ThumbnailConfig class, and 32 * 1024 evaluates to
		// 32768.
		ThumbnailConfig.maxCacheSize = 32 * 1024; //set maximum (or preferred) size

        // PdfActivity is the default activity. The builder then maps the article, index and HTML5
        // views to their own activities before register() installs the router.
        ActivityRouter.Builder builder = new ActivityRouter.Builder(this, PdfActivity.class);

        //set advanced activities
        builder.setArticleViewActivity(PdfArticleActivity.class);
        builder.setIndexActivity(PdfIndexActivity.class);
        builder.setHtml5Activity(PdfHTML5Activity.class);

        //create router
        builder.register();

        // Zip files go into a .zips folder under the app-specific external files directory.
        com.obnomex.p4p.storage.ZipStorage.setZipDir(new File(getExternalFilesDir(null), ".zips"));

		com.obnomex.p4p.StorageManager.init(getApplicationContext());

        AppConfig.autoDownload = true;
        // cloudEnabled is set true just before the test below, so the CloudManager.init branch
        // always runs, after the bookmark store has been registered.
        AppConfig.cloudEnabled = true;

		//CloudBookmarkSync
		CloudBookmarkSync.register(new CloudBookmarkStore());

		if(AppConfig.cloudEnabled) {
			CloudManager.init(getApplicationContext());
		}

        // Analytics is started last, with the site id, URL, app id and channel all taken from the
        // loaded config.
        AnalyticsManager.init(CloneConfig.current.analyticsSiteId, CloneConfig.current.analyticsUrl, CloneConfig.current.analyticsAppId, CloneConfig.current.analyticsChannel);


		return config;
	}

	@Override
	public String getAppName() {
		// This returns whatever CloneConfig.current holds when it is called, like the path, agent,
		// id and key getters below.
		return CloneConfig.current.appName;
	}

	@Override
	public String getAppKey() {
		return CloneConfig.current.appKey;
	}

	@Override
	public String getSharedPrefsName() {
		return CloneConfig.current.sharedPrefsName;
	}

	/**
	 * CloneApp.getInstance (unlike BaseApp.getInstance) returns null until super.onCreate has returned.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public String getArticlesPath() {
		return CloneConfig.current.articlesPath;
	}

	@Override
	public String getThemesPath() {
		return CloneConfig.current.themesPath;
	}

	@Override
	public String getDownloadPath() {
		return CloneConfig.current.downloadPath;
	}

	@Override
	public String getUserAgent() {
		return CloneConfig.current.userAgent;
	}

    @Override
    public String getTrackingId() {
        return CloneConfig.current.trackingId;
    }
	
	@Override
	public String getFeedUrl(){
		return CloneConfig.current.feedUrl;
	}

	@Override
	public String getLicenseKey(){
		return CloneConfig.current.licenseKey;
	}
	
	@Override
	public String getContactEmail() {
		return "apps@publisher.example";
	}

    @Override
    public boolean hasPremiumAccess() {
        return true; //by default, access is free
    }

}
