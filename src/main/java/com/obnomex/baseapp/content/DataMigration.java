/*
 * Marks the migration as done in the app's prefs and then has AboStatusUpdater refresh the
 * subscription status for the given activity. Nothing is checked first, so every call repeats both
 * steps.
 */
package com.obnomex.baseapp.content;

import android.app.Activity;

import com.obnomex.baseapp.managers.AboStatusUpdater;
import com.obnomex.p4p.App;

/**
 * Takes the data of the app's earlier versions over once per installation: the account and its
 * issues now live in the connector and the content stores, so it is marked done and the
 * subscription status brought up to date.
 */
public class DataMigration {
    public static final DataMigration INSTANCE = new DataMigration();

    public void start(Activity activity) {
        App.getPrefs().edit().putBoolean("spMigrationDone", true).apply();
        AboStatusUpdater.INSTANCE.update(activity);
    }
}
