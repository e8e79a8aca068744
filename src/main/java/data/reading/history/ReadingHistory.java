/*
 * Keeps one process-wide list of Entry records that only grows by appends and is read through
 * copies; both methods lock the instance, so threads can add and read at the same time.
 */
package data.reading.history;

import java.util.ArrayList;
import java.util.List;

/**
 * The articles read in this run of the app, newest last.
 */
public class ReadingHistory {
    public static class Entry {
        public final String type;
        public final String id;
        public final int page;
        public final String category;
        public final String title;
        public final long timeSeconds;
        /**
         * Always holds three slots, any of which may be null; the array reaches callers through
         * the Entry and is not copied.
         */
        public final Integer[] counters;

        Entry(String type, String id, int page, String category, String title, long timeSeconds, Integer[] counters) {
            this.type = type;
            this.id = id;
            this.page = page;
            this.category = category;
            this.title = title;
            this.timeSeconds = timeSeconds;
            this.counters = counters;
        }
    }

    /**
     * Created eagerly with the class, so getInstance never returns null.
     */
    private static final ReadingHistory instance = new ReadingHistory();
    private final List<Entry> entries = new ArrayList<>();

    public static ReadingHistory getInstance() {
        return instance;
    }

    /** An article read at timeSeconds (epoch), with three counters of the reading that start at the given values. */
    public synchronized void addEntry(String type, String id, int page, String category, String title, long timeSeconds,
                                      Integer first, Integer second, Integer third) {
        entries.add(new Entry(type, id, page, category, title, timeSeconds, new Integer[]{first, second, third}));
    }

    public synchronized List<Entry> getEntries() {
        // Returns a copy, so callers may iterate while others add; the Entry objects themselves
        // are shared.
        return new ArrayList<>(entries);
    }
}
