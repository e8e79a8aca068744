/*
 * init must run before the limit methods, which read the prefs it sets. It also picks the storage
 * mode by finding or creating the issues directory. requestRestart trims downloaded issues to the
 * limit.
 */
package com.obnomex.baseapp.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.storage.content.ContentStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Where issues are stored and how many are kept: mode 0 means there is no writable storage (no
 * downloads), 1 the app's storage. The limit is 1..30 issues.
 */
public class StorageSettings {
    public static final StorageSettings INSTANCE = new StorageSettings();

    private SharedPreferences prefs;
    private int storageMode;

    public void init(Activity activity) {
        prefs = activity.getSharedPreferences("storageSettings", Context.MODE_PRIVATE);
        storageMode = App.get().getIssuesDir().isDirectory() || App.get().getIssuesDir().mkdirs() ? 1 : 0;
    }

    public int getStorageMode() {
        return storageMode;
    }

    public int getStorageLimit() {
        // Defaults to 10 when nothing is stored; setStorageLimit stores whatever value it is
        // given.
        return prefs.getInt("storageLimit", 10);
    }

    public void setStorageLimit(int limit) {
        prefs.edit().putInt("storageLimit", limit).apply();
    }

    /** Applies the setting to the stored issues again: the oldest beyond the limit are removed. */
    public void requestRestart(Object reason) {
        List<Issue> stored = new ArrayList<>();
        for (Issue issue : App.get().getSessionInfo().getIssues()) {
            // Only fully downloaded issues count toward the limit; partial ones are neither
            // counted nor removed.
            if (App.get().getContentStore(issue).getState() == ContentStore.STATE_COMPLETE) {
                stored.add(issue);
            }
        }
        Collections.sort(stored, Issue.SORT_ORDER);
        // After sorting by Issue.SORT_ORDER, the first limit entries are kept. With a limit of 10
        // and 12 stored issues, indexes 10 and 11 are dequeued and cleared.
        for (int i = getStorageLimit(); i < stored.size(); i++) {
            App.get().getDownloadQueue().remove(stored.get(i));
            App.get().getContentStore(stored.get(i)).clear();
        }
    }
}
