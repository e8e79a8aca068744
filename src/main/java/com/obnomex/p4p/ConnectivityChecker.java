package com.obnomex.p4p;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.UUID;

/** Network state and the account this installation uses with the backend. */
public class ConnectivityChecker {

    private static ConnectivityChecker instance;

    protected final String accountId;

    protected ConnectivityChecker(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("p4p_account", Context.MODE_PRIVATE);
        String id = prefs.getString("accountId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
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

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
