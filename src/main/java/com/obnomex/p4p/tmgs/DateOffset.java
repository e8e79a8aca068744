/*
 * A plain holder: a count, a unit code that defaults to 1, and its own Calendar instance taken
 * when the object is created.
 */
package com.obnomex.p4p.tmgs;

import java.util.Calendar;

/** A length of time: amount units of 1 day, 2 week, 3 month, 4 year; calendar does the arithmetic. */
public class DateOffset {
    public int amount;
    public int unit = 1;
    public final Calendar calendar = Calendar.getInstance();
}
