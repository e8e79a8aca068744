/*
 * Groups dated items into one Entry per month, built once in the constructor. A TreeMap keyed by
 * year * 100 + month keeps the months in date order, so getYears and getDates both come out oldest
 * first.
 */
package com.obnomex.util.calendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

/** Dated items filed by month: the years and months that have items, oldest first. */
public class DateIndex<T extends DatedItem> {

    /** The items of one month. */
    public class Entry {
        protected final List<T> items = new ArrayList<>();

        public List<T> getItems() {
            return items;
        }
    }

    /** year * 100 + month -> entry */
    protected final TreeMap<Integer, Entry> entries = new TreeMap<>();

    public DateIndex(List<T> items) {
        Calendar calendar = Calendar.getInstance();
        for (T item : items) {
            calendar.setTime(item.getReleaseDate());
            // Calendar.MONTH counts from 0, hence the + 1: 15 March 2021 gives 2021 * 100 + 2 + 1
            // = 202103.
            int key = calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH) + 1;
            if (!entries.containsKey(key)) {
                entries.put(key, new Entry());
            }
            entries.get(key).items.add(item);
        }
    }

    public List<Integer> getYears() {
        List<Integer> years = new ArrayList<>();
        for (int key : entries.keySet()) {
            // Keys of one year sit next to each other in the sorted map. The contains check keeps
            // each year only once.
            if (!years.contains(key / 100)) {
                years.add(key / 100);
            }
        }
        return years;
    }

    public List<CalendarMonth> getDates() {
        List<CalendarMonth> dates = new ArrayList<>();
        for (int key : entries.keySet()) {
            // Key 202103 splits back into year 2021 and month 3.
            dates.add(new CalendarMonth(key / 100, key % 100));
        }
        return dates;
    }

    /** The month's items; null for a month without any. */
    public Entry getEntry(int year, int month) {
        return entries.get(year * 100 + month);
    }
}
