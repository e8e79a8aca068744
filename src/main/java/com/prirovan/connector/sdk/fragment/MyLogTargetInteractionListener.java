/*
 * Handles toggling and removing single log targets from the settings screen. Each change is
 * applied first to the target or to the shared C1LogSettings, and the adapter is then rebuilt from
 * those settings.
 */
package com.prirovan.connector.sdk.fragment;

import android.content.Context;

import com.prirovan.connector.sdk.adapter.LogSettingsAdapter;
import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.model.C1LogTarget;

/**
 * Switches a log target on or off, or removes it from the settings.
 */
class MyLogTargetInteractionListener implements LogSettingsAdapter.LogTargetInteractionListener {
    private final C1LogSettings settings;
    private final LogSettingsAdapter adapter;

    MyLogTargetInteractionListener(Context context, C1LogSettings settings, LogSettingsAdapter adapter) {
        this.settings = settings;
        this.adapter = adapter;
    }

    @Override
    public void onTargetEnabledChanged(C1LogTarget target, boolean enabled) {
        target.setEnabled(enabled);
        // Reloading after the change keeps the list in step with the settings.
        adapter.init(settings);
    }

    @Override
    public void onTargetRemoved(C1LogTarget target) {
        settings.removeTarget(target);
        adapter.init(settings);
    }
}
