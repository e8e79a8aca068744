/*
 * The single date accessor DateIndex needs to file an item by month.
 */
package com.obnomex.util.calendar;

import java.util.Date;

/** Something with a date that DateIndex can file under its year and month. */
public interface DatedItem {
    Date getReleaseDate();
}
