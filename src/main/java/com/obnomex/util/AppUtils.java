/*
 * Static text and font helpers: a process-wide font cache, HTML rendering to text, and readable
 * byte sizes.
 */
package com.obnomex.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;

import java.util.HashMap;
import java.util.Map;

public final class AppUtils {

    /**
     * Keyed by the requested font name, not by the asset path found. Failed lookups are not
     * stored, so a missing font is searched for again on each call.
     */
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    private AppUtils() {
    }

    /**
     * Loads a font from the assets, under "fonts/" or at the given path; loaded fonts are cached.
     * Null when there is no such font.
     */
    public static Typeface loadTypeface(Context context, String fontName) {
        synchronized (typefaces) {
            Typeface cached = typefaces.get(fontName);
            if (cached != null) {
                return cached;
            }
            for (String path : new String[]{"fonts/" + fontName, fontName}) {
                try {
                    // Opening and closing the asset throws when the path is absent, so the loop
                    // moves on to the bare name before createFromAsset is reached.
                    context.getAssets().open(path).close();
                    Typeface tf = Typeface.createFromAsset(context.getAssets(), path);
                    typefaces.put(fontName, tf);
                    return tf;
                } catch (Exception ignored) {
                }
            }
            return null;
        }
    }

    /** Caption text: HTML entities and markup are rendered; null gives an empty text. */
    public static CharSequence formatText(String text) {
        if (text == null) {
            return "";
        }
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
    }

    /** The text of HTML markup, entities decoded; null gives "". */
    public static String stripHtml(String html) {
        return formatText(html).toString().trim();
    }

    /** A byte count for people: "512 B", "1.5 KB", "16.0 MB", "2.1 GB". */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // The unit is the whole power of 1024 below the count: 1536 bytes gives
        // log(1536)/log(1024) ≈ 1.06, so unit 1 and "1.5 KB".
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        // Locale.US keeps a dot as the decimal mark. charAt(unit - 1) picks K for 1, M for 2 and G
        // for 3.
        return String.format(java.util.Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGT".charAt(unit - 1));
    }
}
