/*
 * Gives the bounds of a date's day.
 */
package dates.time.util;

import java.util.Calendar;
import java.util.Date;

import util.date.helper.DateHelper;

public final class DateUtils {

    private DateUtils() {
    }

    /** Same as DateHelper.normalizeDate. */
    public static Date startOfDay(Date date) {
        return DateHelper.normalizeDate(date);
    }

    /** The last millisecond of the date's day. */
    public static Date endOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(startOfDay(date));
        // Works in the default time zone: one calendar day after startOfDay's result, minus one
        // millisecond; if that result is 00:00, this gives 23:59:59.999 of the same day.
        c.add(Calendar.DAY_OF_YEAR, 1);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }
}
