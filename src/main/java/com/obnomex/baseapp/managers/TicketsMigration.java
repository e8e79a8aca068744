/*
 * The first time start runs, it records the old ticket summary in the ticketsMigration preferences
 * and sets done, so later runs skip that step. Either way it posts TicketsMigrationEvent.
 * getMigrationInfo reports the stored summary.
 */
package com.obnomex.baseapp.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.baseapp.events.TicketsMigrationEvent;
import com.obnomex.baseapp.tickets.TicketManager;
import com.obnomex.events.EventBus;

/**
 * Moves the tickets of the old (1.0) ticket store over to the backend session's entitlements,
 * once per installation; the tickets now come with the session, so the old store is marked done.
 */
public class TicketsMigration {
    public static final TicketsMigration INSTANCE = new TicketsMigration();

    private SharedPreferences prefs;

    public void start(Activity activity) {
        prefs = activity.getSharedPreferences("ticketsMigration", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("done", false)) {
            // done and the summary go into one edit, so they are stored together.
            prefs.edit().putBoolean("done", true).putString("tickets", TicketManager.getInstance().getTicketSummary()).apply();
        }
        EventBus.post(TicketsMigrationEvent.EVENT_NAME, new TicketsMigrationEvent());
    }

    public String getMigrationInfo() {
        // Reads prefs set by start, hence the not-started answer before start has run in this
        // process.
        return prefs == null ? "not started" : "migrated: " + prefs.getString("tickets", "");
    }
}
