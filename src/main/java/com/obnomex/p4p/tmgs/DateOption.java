/*
 * Turns a predefined range choice into start and end dates between minDate and maxDate. It counts
 * back from maxDate with Calendar and normalizes each date through DateHelper; both getters
 * compute their result anew on each call from the final fields.
 */
package com.obnomex.p4p.tmgs;

import java.util.Calendar;
import java.util.Date;

import util.date.helper.DateHelper;

/**
 * A predefined date range of the dates popup, within the search's bounds: type 1 the whole range,
 * 2 today, 3 yesterday, 4..7 the last value days / weeks / months / years up to the latest date.
 * Dates are normalized as the filter's are, so a range matches the filter's with equals.
 */
public class DateOption {

    public final int type;
    public final int value;
    protected final Date minDate;
    protected final Date maxDate;

    public DateOption(int type, int value, Date minDate, Date maxDate) {
        this.type = type;
        this.value = value;
        this.minDate = minDate;
        this.maxDate = maxDate;
    }

    public Date getEndDate() {
        // Yesterday ends one day before maxDate; every other type ends on maxDate itself.
        if (type == 3) {
            return shifted(maxDate, Calendar.DAY_OF_YEAR, 1);
        }
        return DateHelper.normalizeDate(maxDate);
    }

    public Date getStartDate() {
        Date start;
        // Example: type 5 with value 2 and a maxDate on a Wednesday starts on the Wednesday two
        // weeks earlier; any type not listed, including 0, counts back years.
        switch (type) {
            case 1:
                start = minDate;
                break;
            case 2:
                start = maxDate;
                break;
            case 3:
                start = shifted(maxDate, Calendar.DAY_OF_YEAR, 1);
                break;
            case 4:
                start = shifted(maxDate, Calendar.DAY_OF_YEAR, value);
                break;
            case 5:
                start = shifted(maxDate, Calendar.WEEK_OF_YEAR, value);
                break;
            case 6:
                start = shifted(maxDate, Calendar.MONTH, value);
                break;
            default:
                start = shifted(maxDate, Calendar.YEAR, value);
                break;
        }
        // A start before minDate is clamped to it, so a long range never reaches past the search's
        // bounds.
        return DateHelper.normalizeDate(start.before(minDate) ? minDate : start);
    }

    /**
     * Subtracts back units of field, and Calendar rolls over month and year edges: one day back
     * from 1 March gives the last day of February.
     */
    private static Date shifted(Date date, int field, int back) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, -back);
        return DateHelper.normalizeDate(c.getTime());
    }
}
