/*
 * Holds the app's built-in URLs per instance and the backend's switches as statics. apply sets the
 * switches from a config answer and stores that answer in preferences; init reapplies the stored
 * answer once, so the switches hold values before any load finishes. getParam reads the answer's
 * "params" and falls back to a built-in URL field of the same name. Both apply and layout lookups
 * reach the app through App.get(), so they need App.onCreate to have run.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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

    /**
     * Set by App.onCreate right after createAppConfig.
     */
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
    /** The feedback mail names the app id. */
    public static boolean feedbackAppIdEnabled;

    /** The device the app runs on. */
    public static final Device device = new Device();

    public static class Device {
        public String getHardwareName() {
            return Build.MANUFACTURER + " " + Build.MODEL;
        }
    }

    /** The app's version and hashing. */
    public static class Info {
        /** Set from the package when the app starts. */
        public static String versionName = "";

        /** SHA-256 of the text, as hex. */
        public static String hash(String text) {
            // Each byte becomes two lowercase hex digits, so the result has 64 characters. The
            // byte 0x0a gives "0a", and the byte -1 gives "ff".
            try {
                StringBuilder sb = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            } catch (Exception e) {
                // Both SHA-256 and UTF-8 are required by the Java platform, so this is reached
                // only if they are missing.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Shared by all users and replaced whole by setLocale; the pattern always stays dd.MM.yyyy.
     */
    public static DateFormat issueDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);

    public final String appId, serverUrl, shopUrl, issueListUrl, archiveUrl, imprintUrl, privacyUrl,
            termsUrl, helpUrl, contactUrl, faqUrl, shareUrl, updateUrl;
    /** Where the backend config is read; null means serverUrl + "config". */
    public final String configUrl;
    public String buildId;
    protected Locale locale = Locale.getDefault();
    /**
     * Set by apply, so init does nothing once any config, stored or from the backend, has been
     * applied.
     */
    private boolean applied;
    /** The config answer's "params": the app's URLs, texts and switches by name. */
    private JSONObject params = new JSONObject();

    public AppConfig(String appId, String serverUrl, String shopUrl, String issueListUrl, String archiveUrl,
                     String imprintUrl, String privacyUrl, String termsUrl, String helpUrl, String contactUrl,
                     String faqUrl, String shareUrl, String updateUrl, String configUrl) {
        this.appId = appId;
        // A server URL without a trailing slash gets one, so relative paths can be appended
        // directly.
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
        // With no configUrl given, it becomes the normalized serverUrl plus "config?app=" and the
        // app id.
        this.configUrl = configUrl != null ? configUrl : this.serverUrl + "config?app=" + appId;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
        issueDateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
    }

    /** Applies the last stored backend config once; later calls do nothing. */
    public synchronized void init() {
        // A missing or unparseable stored config leaves applied false and the switches at their
        // defaults, so a later init tries again.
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
        // Missing keys turn a switch off rather than keeping its old value.
        showMessages = config.optBoolean("showMessages", false);
        ppdEnabled = config.optBoolean("ppdEnabled", false);
        cloudEnabled = config.optBoolean("cloudEnabled", false);
        offlineEnabled = config.optBoolean("offlineEnabled", false);
        autoDownload = config.optBoolean("autoDownload", false);
        secureDownload = config.optBoolean("secureDownload", false);
        parallelDownload = config.optBoolean("parallelDownload", false);
        helloMessageLayoutId = layoutId(config.optString("helloMessageLayout", ""));
        inappMessageLayoutId = layoutId(config.optString("inappMessageLayout", ""));
        // A missing "params", or one that is not an object, gives empty params, so getParam falls
        // back to the built-in fields.
        params = config.optJSONObject("params") != null ? config.optJSONObject("params") : new JSONObject();
        applied = true;
        // The whole answer is stored, so init can restore params and layouts as well as the
        // switches.
        prefs().edit().putString("config", config.toString()).apply();
    }

    /**
     * A param of the backend config (objects and arrays as JSON text); without one, the URL of that
     * name the app was built with (e.g. "imprintUrl"); else null.
     */
    public String getParam(String name) {
        // isNull is true both for a missing name and for a JSON null, so both fall back to the
        // field. Numbers come back as text, e.g. 3 as "3".
        if (!params.isNull(name)) {
            return params.opt(name).toString();
        }
        try {
            // Only public fields are found. A field that is not a String, such as a boolean
            // switch, throws on the cast and yields null.
            return (String) AppConfig.class.getField(name).get(this);
        } catch (Exception e) {
            return null;
        }
    }

    /** All params of the backend config, as getParam gives them. */
    public Map<String, String> getParams() {
        Map<String, String> map = new HashMap<>();
        // Only names present in params are listed; one set to JSON null yields the built-in
        // field's value or null.
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, getParam(key));
        }
        return map;
    }

    /** The feedback addresses by language (param "feedbackEmails"). */
    public Map<String, String> getFeedbackEmails() {
        Map<String, String> map = new HashMap<>();
        JSONObject mails = params.optJSONObject("feedbackEmails");
        // Without a "feedbackEmails" object the iterator is null and the map stays empty.
        for (Iterator<String> it = mails == null ? null : mails.keys(); it != null && it.hasNext(); ) {
            String key = it.next();
            map.put(key, mails.optString(key));
        }
        return map;
    }

    private static int layoutId(String name) {
        Context ctx = App.get();
        // An empty name gives 0 without a lookup, and getIdentifier also gives 0 for an unknown
        // layout name.
        return name.isEmpty() ? 0 : ctx.getResources().getIdentifier(name, "layout", ctx.getPackageName());
    }

    private static SharedPreferences prefs() {
        // Goes through App.get(), so it works only after App.onCreate has set the instance.
        return App.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
