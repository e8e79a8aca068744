/*
 * A static text cleanup helper for display strings.
 */
package com.obnomex.util;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Drops soft hyphens, collapses runs of white space (line breaks included) into one space and
     * trims. Null stays null.
     */
    public static String normalize(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("\u00AD", "").replaceAll("\\s+", " ").trim();
    }
}
