package com.obnomex.p4p;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The app's settings: the URLs it is built with (instance fields) and the switches that the
 * backend's config answer sets (statics). The last config answer is kept, so a component started
 * without the app's loading (e.g. a service) gets it through init().
 */
public class AppConfig {

    private static final String PREFS = "p4p_app_config";

    public static AppConfig instance;

    // Switches from the backend config
    public static boolean showMessages;
    public static boolean ppdEnabled;
    public static boolean cloudEnabled;
    public static boolean offlineEnabled;
    public static boolean autoDownload;
    public static boolean secureDownload;
    public static boolean parallelDownload;
    public static int helloMessageLayoutId;
    public static int inappMessageLayoutId;

    // Switches the app sets
    public static boolean SINGLE_ISSUE_ARCHIVE;
    public static boolean DEBUG_SUPPRESSOPENISSUES;
    public static boolean ENABLE_PRELOAD;
    public static int PRELOAD_LIMIT = 10;
    public static boolean configOverride;

    public static DateFormat issueDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);

    public final String appId, serverUrl, shopUrl, issueListUrl, archiveUrl, imprintUrl, privacyUrl,
            termsUrl, helpUrl, contactUrl, faqUrl, shareUrl, updateUrl;
    /** Where the backend config is read; null means serverUrl + "config". */
    public final String configUrl;
    public String buildId;
    protected Locale locale = Locale.getDefault();
    private boolean applied;

    public AppConfig(String appId, String serverUrl, String shopUrl, String issueListUrl, String archiveUrl,
                     String imprintUrl, String privacyUrl, String termsUrl, String helpUrl, String contactUrl,
                     String faqUrl, String shareUrl, String updateUrl, String configUrl) {
        this.appId = appId;
        this.serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        this.shopUrl = shopUrl;
        this.issueListUrl = issueListUrl;
        this.archiveUrl = archiveUrl;
        this.imprintUrl = imprintUrl;
        this.privacyUrl = privacyUrl;
        this.termsUrl = termsUrl;
        this.helpUrl = helpUrl;
        this.contactUrl = contactUrl;
        this.faqUrl = faqUrl;
        this.shareUrl = shareUrl;
        this.updateUrl = updateUrl;
        this.configUrl = configUrl != null ? configUrl : this.serverUrl + "config?app=" + appId;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
        issueDateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
    }

    /** Applies the last stored backend config once; later calls do nothing. */
    public synchronized void init() {
        if (applied) {
            return;
        }
        String stored = prefs().getString("config", null);
        if (stored != null) {
            try {
                apply(new JSONObject(stored));
            } catch (Exception ignored) {
            }
        }
    }

    /** Sets the switches from a backend config answer and keeps it for init(). */
    public synchronized void apply(JSONObject config) {
        showMessages = config.optBoolean("showMessages", false);
        ppdEnabled = config.optBoolean("ppdEnabled", false);
        cloudEnabled = config.optBoolean("cloudEnabled", false);
        offlineEnabled = config.optBoolean("offlineEnabled", false);
        autoDownload = config.optBoolean("autoDownload", false);
        secureDownload = config.optBoolean("secureDownload", false);
        parallelDownload = config.optBoolean("parallelDownload", false);
        helloMessageLayoutId = layoutId(config.optString("helloMessageLayout", ""));
        inappMessageLayoutId = layoutId(config.optString("inappMessageLayout", ""));
        applied = true;
        prefs().edit().putString("config", config.toString()).apply();
    }

    private static int layoutId(String name) {
        Context ctx = App.get();
        return name.isEmpty() ? 0 : ctx.getResources().getIdentifier(name, "layout", ctx.getPackageName());
    }

    private static SharedPreferences prefs() {
        return App.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
