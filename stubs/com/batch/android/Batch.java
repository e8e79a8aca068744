/* Stand-in for the Batch push SDK (not served; its servers are not here): called members only. Opt-in state,
   tracked events and tags are kept in memory (what Batch's servers would receive). */
package com.batch.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Batch {
    private static boolean optedOut;
    private static boolean started;

    private Batch() {
    }

    /**
     * Does nothing here; real Batch reads notification data from the intent.
     */
    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static void optIn(Context context) {
        optedOut = false;
    }

    public static void optOut(Context context) {
        optedOut = true;
        started = false;
    }

    public static void onStart(Activity activity) {
        started = !optedOut;
    }

    public static void onStop(Activity activity) {
        started = false;
    }

    /** The installation's user data: events and tags, sent while opted in. */
    public static final class User {
        static final List<String> events = new ArrayList<>();
        static final Set<String> tags = new LinkedHashSet<>();

        private User() {
        }

        public static void trackEvent(String event, String label) {
            if (!optedOut) {
                synchronized (events) {
                    events.add(label == null ? event : event + ":" + label);
                }
            }
        }

        public static Editor editor() {
            return new Editor();
        }

        /** What was tracked so far, "event" or "event:label". */
        public static List<String> getTrackedEvents() {
            synchronized (events) {
                return new ArrayList<>(events);
            }
        }

        public static Set<String> getTags() {
            synchronized (tags) {
                return new LinkedHashSet<>(tags);
            }
        }
    }

    public static final class Editor {
        private final Set<String> add = new LinkedHashSet<>();
        private final Set<String> remove = new LinkedHashSet<>();

        public Editor addTag(String collection, String tag) {
            add.add(collection + "/" + tag);
            return this;
        }

        public Editor removeTag(String collection, String tag) {
            remove.add(collection + "/" + tag);
            return this;
        }

        /**
         * Applies the changes at once to the in-memory tags; real Batch sends them to its servers.
         */
        public void save() {
            if (!optedOut) {
                synchronized (User.tags) {
                    User.tags.removeAll(remove);
                    User.tags.addAll(add);
                }
            }
        }
    }
}
