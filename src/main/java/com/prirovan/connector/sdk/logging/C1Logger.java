/*
 * Every public entry point funnels into one synchronized log method, which reads the current
 * settings from C1ConnectorSettingsReference on each call, so a settings change takes effect with
 * the next message. Console output goes to Logcat with the stack trace appended; file output
 * appends a timestamped line to the target's file, using the context from the same reference.
 */
package com.prirovan.connector.sdk.logging;

import android.content.Context;
import android.util.Log;

import com.prirovan.connector.sdk.model.C1LogSettings;
import com.prirovan.connector.sdk.model.C1LogTarget;
import com.prirovan.connector.sdk.util.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log. Each message goes to every enabled target of the log settings whose level
 * accepts it: the console (Logcat) or the target's file in the log directory.
 */
public final class C1Logger {
    private static final String TAG = "C1Connector";
    /**
     * SimpleDateFormat is not thread-safe; here it is used only from writeToFile, which runs
     * inside the synchronized log method.
     */
    private static final SimpleDateFormat LINE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private C1Logger() {
    }

    public static void verbose(String message) {
        log(Log.VERBOSE, message, null);
    }

    public static void info(String message) {
        log(Log.INFO, message, null);
    }

    public static void error(String message) {
        log(Log.ERROR, message, null);
    }

    public static void error(String message, Throwable throwable) {
        log(Log.ERROR, message, throwable);
    }

    private static synchronized void log(int priority, String message, Throwable throwable) {
        C1LogSettings settings = C1ConnectorSettingsReference.getC1ConnectorSettings().getC1LogSettings();
        if (!settings.isEnabled()) {
            return;
        }
        for (C1LogTarget target : settings.getTargets()) {
            // Because of the else-if, a target that passes the console check is never also written
            // to a file.
            if (target.isValidLogCriteria(C1LogTarget.C1LogType.CONSOLE, priority)) {
                Log.println(priority, TAG, throwable == null ? message : message + '\n' + Log.getStackTraceString(throwable));
            } else if (target.isValidLogCriteria(C1LogTarget.C1LogType.FILE, priority)) {
                writeToFile(target.getFileName(), priority, message, throwable);
            }
        }
    }

    private static void writeToFile(String fileName, int priority, String message, Throwable throwable) {
        Context context = C1ConnectorSettingsReference.getContext();
        // Until set has stored a context there is no log directory, so file lines are dropped
        // silently.
        if (context == null) {
            return;
        }
        File directory = FileUtil.getLogDirectory(context);
        directory.mkdirs();
        // The writer opens in append mode, and try-with-resources closes it after each line, so
        // lines from earlier calls stay in the file.
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(directory, fileName), true))) {
            out.println(LINE_TIME.format(new Date()) + " " + C1LogTarget.C1LogLevel.getLogLevel(priority) + " " + message);
            if (throwable != null) {
                throwable.printStackTrace(out);
            }
        } catch (IOException e) {
            // A write failure goes only to Logcat, never back through log, so it cannot recurse.
            Log.e(TAG, "cannot write log file " + fileName, e);
        }
    }
}
