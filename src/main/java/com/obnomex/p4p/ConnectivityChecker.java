/*
 * A process-wide singleton, created lazily from App.get(). On first creation it reads the
 * installation's account id from private prefs. If none is stored, it generates a random UUID and
 * stores it, so the id stays the same across starts while the app data is kept. The user id is set
 * later and gives file names a per-user suffix. The static network checks ask the system
 * connectivity service directly.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.util.Locale;

import java.util.UUID;

/** Network state and the account this installation uses with the backend. */
public class ConnectivityChecker {

    /**
     * Guarded by the synchronized getInstance.
     */
    private static ConnectivityChecker instance;

    protected final String accountId;
    /**
     * Null until setUserId is called. While it is null, file names get no suffix.
     */
    protected String userId;

    protected ConnectivityChecker(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("p4p_account", Context.MODE_PRIVATE);
        String id = prefs.getString("accountId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply() writes to disk asynchronously, but the in-memory prefs hold the id at once,
            // so a later read in this process finds it.
            prefs.edit().putString("accountId", id).apply();
        }
        accountId = id;
    }

    public static synchronized ConnectivityChecker getInstance() {
        if (instance == null) {
            instance = new ConnectivityChecker(App.get());
        }
        return instance;
    }

    public String getAccountId() {
        return accountId;
    }

    /** The signed-in user, whose files are kept apart (getFileName). */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** The name of one of the app's files, per signed-in user. */
    public static String getFileName(String name) {
        String user = getInstance().userId;
        // For example, "issues.json" becomes "issues.json.42" for user "42".
        return user == null ? name : name + "." + user;
    }

    /** The device's id (Android id), the installation's account id without one. */
    public static String getDeviceId() {
        String id = Settings.Secure.getString(App.get().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Falls back to the account id when Settings returns null for ANDROID_ID.
        return id != null ? id : getInstance().accountId;
    }

    /** The app's package-level id. */
    public String getAppId() {
        return App.get().getAppId();
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Runs the same check as isOnline.
     */
    public static boolean isConnected() {
        return isOnline();
    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
