/*
 * Keeps the current settings and application context in static fields guarded by the class lock,
 * so a value written by set is visible to later reads on other threads, such as the logger's.
 */
package com.prirovan.connector.sdk.logging;

import android.content.Context;

import com.prirovan.connector.sdk.model.C1ConnectorSettings;

/**
 * The settings (and the app) of the running connector, for the logger and the log screens. Before a
 * connector is created they are the defaults: logging off.
 */
public final class C1ConnectorSettingsReference {
    private static C1ConnectorSettings settings = new C1ConnectorSettings();
    private static Context context;

    private C1ConnectorSettingsReference() {
    }

    public static synchronized void set(Context appContext, C1ConnectorSettings connectorSettings) {
        // Only the application context is kept, not the one passed in; a null appContext throws
        // here, before the settings are replaced.
        context = appContext.getApplicationContext();
        settings = connectorSettings;
    }

    public static synchronized C1ConnectorSettings getC1ConnectorSettings() {
        return settings;
    }

    static synchronized Context getContext() {
        return context;
    }
}
