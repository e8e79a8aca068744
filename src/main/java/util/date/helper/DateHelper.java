/*
 * normalizeDate copies the date into a Calendar in the default time zone and clears its time
 * fields through normalizeCalendar, so two dates on the same local day become equal.
 */
package util.date.helper;

import java.util.Calendar;
import java.util.Date;

/** Dates as whole days. */
public final class DateHelper {

    private DateHelper() {
    }

    /** Sets hour, minute, second and millisecond to 0. */
    public static void normalizeCalendar(Calendar calendar) {
        // HOUR_OF_DAY rather than HOUR, so an afternoon time does not keep its PM half.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /** The start of the date's day. */
    public static Date normalizeDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        normalizeCalendar(c);
        return c.getTime();
    }
}
