/*
 * Locates the log directory, lists its files in descending name order, and reads one file back
 * with each line's JSON payload indented.
 */
package com.prirovan.connector.sdk.util;

import android.content.Context;

import com.prirovan.connector.sdk.model.C1LogSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's log files, in the app's files directory under "logs".
 */
public final class FileUtil {
    private FileUtil() {
    }

    public static File getLogDirectory(Context context) {
        return new File(context.getFilesDir(), C1LogSettings.C1_LOG_DIRECTORY);
    }

    /**
     * The log files, newest name first; none when the directory does not exist.
     */
    public static File[] getLogFiles(Context context) {
        File[] files = getLogDirectory(context).listFiles(File::isFile);
        // listFiles gives null when the directory is missing or cannot be read.
        if (files == null) {
            return new File[0];
        }
        // Descending String order, so log-2.txt sorts before log-1.txt.
        Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
        return files;
    }

    /**
     * The file's text with each line that holds JSON pretty-printed by indentSpaces.
     */
    public static String getFormattedLogFromFile(File file, int indentSpaces) {
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                int start = line.indexOf('{');
                // A '{' anywhere wins over an earlier '[', so in [x] {"a":1} the JSON starts at
                // the brace and [x] stays as the prefix.
                if (start < 0) start = line.indexOf('[');
                String formatted = line;
                if (start >= 0) {
                    try {
                        String json = line.substring(start);
                        // Everything from start to the end of the line must parse; the prefix is
                        // kept, so sent {"a":1} becomes sent followed by the object spread over
                        // indented lines.
                        formatted = line.substring(0, start) + (json.startsWith("{")
                                ? new JSONObject(json).toString(indentSpaces)
                                : new JSONArray(json).toString(indentSpaces));
                    } catch (JSONException e) {
                        // not JSON: keep the line as it is
                    }
                }
                out.append(formatted).append('\n');
            }
        } catch (IOException e) {
            // A read error returns only the exception message and drops any lines already
            // formatted.
            return e.getMessage();
        }
        return out.toString();
    }
}
