/*
 * Reacts to the logging switch of the log settings screen by updating the shared C1LogSettings and
 * then reloading the adapter from them, so the list shows the settings just changed.
 */
package com.prirovan.connector.sdk.fragment;

import android.content.Context;

import com.prirovan.connector.sdk.adapter.LogSettingsAdapter;
import com.prirovan.connector.sdk.model.C1LogSettings;

/**
 * Switches logging on or off in the settings, and starts a new log session when it comes on.
 */
class MyLogSettingsInteractionListener implements LogSettingsAdapter.LogSettingsInteractionListener {
    private final Context context;
    private final C1LogSettings settings;
    private final LogSettingsAdapter adapter;

    MyLogSettingsInteractionListener(Context context, C1LogSettings settings, LogSettingsAdapter adapter) {
        this.context = context;
        this.settings = settings;
        this.adapter = adapter;
    }

    @Override
    public void onLoggingEnabledChanged(boolean enabled) {
        settings.setEnabled(enabled);
        // A session is started only when logging is switched on; switching it off starts nothing.
        if (enabled) {
            settings.startSession(context);
        }
        adapter.init(settings);
    }
}
