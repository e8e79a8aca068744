/*
 * Collects static helpers that share no state apart from the constant date format and the month
 * table; each method reads what it needs from the app, the config or the system when it is called.
 */
package com.obnomex.baseapp.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.ConnectivityChecker;
import com.obnomex.util.storage.content.ContentStore;

import de.tortano.epaper.android.uni.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

/** The app's small helpers: its date format, grid spacing, month names, stored issues, feedback address, keyboard. */
public class DateFormats {
    /**
     * Prints day and month as two digits each, followed by the four-digit year, separated by dots;
     * day 5 of month 3 starts as "05.03.".
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);

    private static final int[] MONTHS = {R.string.month_january, R.string.month_february, R.string.month_march,
            R.string.month_april, R.string.month_may, R.string.month_june, R.string.month_july, R.string.month_august,
            R.string.month_september, R.string.month_october, R.string.month_november, R.string.month_december};

    /** The gap between and around the columns of a grid of items this wide (pixels) across the screen. */
    public static int getSpacing(Context context, int columnWidth, int columns) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // Splits the width left over after the columns into columns + 1 equal gaps. For example,
        // width 1080 with 3 columns of 300 leaves 180, giving 45. Columns wider than the screen
        // give 0 rather than a negative gap.
        return Math.max(0, (width - columns * columnWidth) / (columns + 1));
    }

    /** The name of the month (1 = January). */
    public static int getMonthNameRes(int month) {
        // Months 1 to 12 map to indices 0 to 11; any other value throws
        // ArrayIndexOutOfBoundsException.
        return MONTHS[month - 1];
    }

    /** The issues whose download is complete. */
    public static int countDownloadedIssues() {
        int count = 0;
        File[] dirs = App.get().getIssuesDir().listFiles();
        // Counts directories on disk rather than the catalogue, so downloads of issues no longer
        // listed are included. Plain files and incomplete stores are skipped, and a null listing
        // counts as 0.
        for (int i = 0; dirs != null && i < dirs.length; i++) {
            if (dirs[i].isDirectory() && new ContentStore(dirs[i]).getState() == ContentStore.STATE_COMPLETE) {
                count++;
            }
        }
        return count;
    }

    /** The config's feedback address for the device's language, else the German one, else the app's. */
    public static String getFeedbackMail() {
        Map<String, String> mails = AppConfig.instance.getFeedbackEmails();
        // The lookup order is the device language, then "de", then the app's own address.
        String mail = mails.get(ConnectivityChecker.getInstance().getLanguage());
        if (mail == null) {
            mail = mails.get("de");
        }
        return mail != null ? mail : App.get().getFeedbackEmail();
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
