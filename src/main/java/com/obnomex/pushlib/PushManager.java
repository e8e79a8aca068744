package com.obnomex.pushlib;

import android.content.Context;
import android.content.SharedPreferences;

/** The device's push registration; null until the push preferences have set it up. */
public class PushManager {
    private static PushManager instance;

    private final SharedPreferences prefs;

    private PushManager(Context context) {
        prefs = context.getSharedPreferences("pushManager", Context.MODE_PRIVATE);
    }

    public static synchronized PushManager init(Context context) {
        if (instance == null) {
            instance = new PushManager(context.getApplicationContext());
        }
        return instance;
    }

    public static PushManager getInstance() {
        return instance;
    }

    public void register() {
        prefs.edit().putBoolean("registered", true).apply();
    }
}
