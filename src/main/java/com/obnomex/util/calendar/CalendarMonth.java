/*
 * A plain year and month pair with public final fields, as DateIndex.getDates produces.
 */
package com.obnomex.util.calendar;

/** A month of a year; month is 1 (January) to 12. */
public class CalendarMonth {
    public final int year;
    public final int month;

    public CalendarMonth(int year, int month) {
        this.year = year;
        this.month = month;
    }
}
