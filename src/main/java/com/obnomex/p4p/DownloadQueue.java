/*
 * Keeps issue ids in insertion order. In memory they are a set; in prefs they are one comma-joined
 * string, read back in the constructor. Changes reach prefs only when save() is called. Every
 * method locks the instance, and getIds returns a copy, so callers can iterate while others add or
 * remove.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.p4p.model.Issue;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Ids of the issues whose download was started and has not finished; kept across starts by save(). */
public class DownloadQueue {

    protected final SharedPreferences prefs;
    protected final Set<Integer> ids = new LinkedHashSet<>();

    public DownloadQueue(Context context) {
        prefs = context.getSharedPreferences("p4p_download_queue", Context.MODE_PRIVATE);
        // An unset key gives "", which splits into one empty entry that is skipped. For example,
        // "12,7" gives ids 12, then 7.
        for (String id : prefs.getString("ids", "").split(",")) {
            if (!id.isEmpty()) {
                ids.add(Integer.parseInt(id));
            }
        }
    }

    public synchronized void add(Issue issue) {
        // A duplicate id keeps its original position in the order.
        ids.add(issue.getId());
    }

    public synchronized void remove(Issue issue) {
        removeId(issue.getId());
    }

    public synchronized void removeId(int id) {
        ids.remove(id);
    }

    public synchronized List<Integer> getIds() {
        return new ArrayList<>(ids);
    }

    public synchronized void save() {
        StringBuilder sb = new StringBuilder();
        for (Integer id : ids) {
            // Puts a comma before every id but the first, so ids 12 and 7 are stored as "12,7".
            sb.append(sb.length() > 0 ? "," : "").append(id);
        }
        prefs.edit().putString("ids", sb.toString()).apply();
    }
}
