/*
 * Stores the ids of shown messages as a string set under "shown" in the private preferences file
 * "p4p_inapp_messages"; onMessageShown adds an id, wasShown tests one, and source is not used.
 */
package com.obnomex.p4p.inappmsg;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.p4p.App;

import java.util.HashSet;
import java.util.Set;

/** Remembers which in-app messages were shown (by id), across starts. */
public class InappMessageTracker {

    private static InappMessageTracker instance;

    public static synchronized InappMessageTracker getInstance() {
        if (instance == null) {
            instance = new InappMessageTracker();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return App.get().getSharedPreferences("p4p_inapp_messages", Context.MODE_PRIVATE);
    }

    /** source: what showed it (may be null). */
    public synchronized void onMessageShown(Object source, InappMessage message) {
        // The set from getStringSet is copied before adding, since SharedPreferences does not
        // allow changing the returned set; the lock keeps two concurrent calls from losing an id.
        Set<String> shown = new HashSet<>(prefs().getStringSet("shown", new HashSet<String>()));
        shown.add(message.getId());
        prefs().edit().putStringSet("shown", shown).apply();
    }

    public synchronized boolean wasShown(InappMessage message) {
        return prefs().getStringSet("shown", new HashSet<String>()).contains(message.getId());
    }
}
