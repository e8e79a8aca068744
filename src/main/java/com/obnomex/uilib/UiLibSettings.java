/*
 * Holds a static, writable bit set of library-wide switches, all off at 0.
 */
package com.obnomex.uilib;

/** Global switches of the UI library (a bit set; none is defined yet). */
public final class UiLibSettings {
    public static int flags = 0;

    private UiLibSettings() {
    }
}
