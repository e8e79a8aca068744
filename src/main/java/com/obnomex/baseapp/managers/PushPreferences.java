/*
 * Stores one boolean per PushTopic in the pushPreferences file and mirrors them to Batch as
 * lowercase tags in its topics collection. init must run first, because every topic method reads
 * prefs. Each change and each onStart rewrites all topics at once.
 */
package com.obnomex.baseapp.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.batch.android.Batch;
import com.obnomex.pushlib.PushManager;

import java.util.List;
import java.util.Locale;

/** The push topics the user chose (stored, and sent to Batch as tags), Batch events and tags. */
public class PushPreferences {
    public static final PushPreferences INSTANCE = new PushPreferences();

    public enum PushTopic {
        INTERVIEWS, NEWS, NEW_ISSUE, BERLIN, LOCAL
    }

    private SharedPreferences prefs;

    /** The given topics are on until the user turns them off. */
    public void init(Context context, List<PushTopic> defaultTopics) {
        prefs = context.getSharedPreferences("pushPreferences", Context.MODE_PRIVATE);
        PushManager.init();
        for (PushTopic topic : defaultTopics) {
            // Checking contains keeps a topic the user explicitly turned off from being turned
            // back on at the next init.
            if (!prefs.contains(topic.name())) {
                setEnabled(topic, true);
            }
        }
    }

    public boolean isEnabled(PushTopic topic) {
        // Topics never stored and not among the defaults read as off.
        return prefs.getBoolean(topic.name(), false);
    }

    public void setEnabled(PushTopic topic, boolean enabled) {
        prefs.edit().putBoolean(topic.name(), enabled).apply();
        sendTopics();
    }

    public void addTag(String tag) {
        Batch.User.editor().addTag("user", tag).save();
    }

    public void trackBatchEvent(String name, String value) {
        Batch.User.trackEvent(name, value);
    }

    /** The topics go to Batch again (the user may have opted in since). */
    public void onStart() {
        sendTopics();
    }

    private void sendTopics() {
        Batch.Editor editor = Batch.User.editor();
        for (PushTopic topic : PushTopic.values()) {
            // Locale.ROOT keeps the tag the same whatever the device language; for example
            // NEW_ISSUE becomes new_issue.
            String tag = topic.name().toLowerCase(Locale.ROOT);
            if (isEnabled(topic)) {
                editor.addTag("topics", tag);
            } else {
                editor.removeTag("topics", tag);
            }
        }
        editor.save();
    }
}
